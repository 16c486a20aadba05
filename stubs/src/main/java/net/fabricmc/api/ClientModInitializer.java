// Stand-in for Fabric Loader's ClientModInitializer (not served by any registry here): the client entrypoint the host calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
