// Stand-in for Minecraft's ResourceHandle (no registry serves Minecraft): a named resource imported into a frame graph.
package com.mojang.blaze3d.resource;

public final class ResourceHandle<T> {
    public final String name;
    private final T resource;

    public ResourceHandle(String name, T resource) {
        this.name = name;
        this.resource = resource;
    }

    public T get() { return resource; }
}
