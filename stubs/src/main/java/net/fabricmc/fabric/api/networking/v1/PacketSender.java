// Stand-in for Fabric API's PacketSender (not served by any registry here): handed to connection handlers; the program calls none of its members.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
