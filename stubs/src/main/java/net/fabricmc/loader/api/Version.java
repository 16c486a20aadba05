// Stand-in for Fabric Loader's Version (not served by any registry here): a version string.
package net.fabricmc.loader.api;

public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() { return text; }

    @Override
    public String toString() { return text; }
}
