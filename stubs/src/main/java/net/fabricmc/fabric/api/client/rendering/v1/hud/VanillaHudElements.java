// Stand-in for Fabric API's VanillaHudElements (not served by any registry here): ids of the vanilla HUD layers the program attaches to.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {
    }

    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
}
