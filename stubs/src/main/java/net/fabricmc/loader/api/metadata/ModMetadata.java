// Stand-in for Fabric Loader's ModMetadata (not served by any registry here): a mod's id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final Version version;

    public ModMetadata(String id, Version version) {
        this.id = id;
        this.version = version;
    }

    public String getId() { return id; }

    public Version getVersion() { return version; }
}
