// Stand-in for Minecraft's FrameGraphBuilder (no registry serves Minecraft): records imported resources and added passes, and runs the passes on execute.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    public final List<ResourceHandle<?>> imported = new ArrayList<>();
    /** Names of the passes added, in order. */
    public final List<String> passes = new ArrayList<>();
    private final List<Runnable> work = new ArrayList<>();
    /** The allocator of the last execute, null before. */
    public GraphicsResourceAllocator executedWith;

    public <T> ResourceHandle<T> importExternal(String name, T resource) {
        ResourceHandle<T> handle = new ResourceHandle<>(name, resource);
        imported.add(handle);
        return handle;
    }

    /** Adds a named pass; its work runs on execute. */
    public void addPass(String name, Runnable pass) {
        passes.add(name);
        work.add(pass);
    }

    public void execute(GraphicsResourceAllocator allocator) {
        executedWith = allocator;
        for (Runnable pass : work) pass.run();
    }
}
