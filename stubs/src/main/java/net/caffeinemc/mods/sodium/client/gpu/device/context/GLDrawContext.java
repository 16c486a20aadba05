// Stand-in for Sodium's GLDrawContext (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

/** Sodium's draw context for chunk passes; the program only hooks it by mixin. */
public class GLDrawContext {
}
