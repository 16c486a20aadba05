// Stand-in for Minecraft's CustomPacketPayload (no registry serves Minecraft): a payload that names its type, only the members this program calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload type is its channel identifier. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
