// Stand-in for Minecraft's ResourceManagerReloadListener (no registry serves Minecraft): called with the resource manager after a resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
