// Stand-in for Minecraft's GPU device (no registry serves Minecraft): creates in-memory buffers and command encoders, only the members this program calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
    /** Every buffer created, in order. */
    public final List<GpuBuffer> buffers = new ArrayList<>();
    private final DeviceInfo deviceInfo = new DeviceInfo();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, size);
        buffers.add(buffer);
        return buffer;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() { return deviceInfo; }

    public static class DeviceInfo {
        /** Whether clip-space depth runs 0..1; settable by the host. */
        public boolean zZeroToOne;

        public boolean isZZeroToOne() { return zZeroToOne; }
    }
}
