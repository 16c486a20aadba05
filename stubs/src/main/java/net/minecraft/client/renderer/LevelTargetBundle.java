// Stand-in for Minecraft's LevelTargetBundle (no registry serves Minecraft): only the target set this program names.
package net.minecraft.client.renderer;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class LevelTargetBundle {
    public static final Set<Identifier> MAIN_TARGETS = Set.of(PostChain.MAIN_TARGET_ID);

    private LevelTargetBundle() {}
}
