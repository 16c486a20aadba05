// Stand-in for Minecraft's MinecraftServer (no registry serves Minecraft): a running game server; the host sets one on Minecraft.singleplayerServer for single player. Only the members this program calls.
package net.minecraft.server;

public class MinecraftServer {
}
