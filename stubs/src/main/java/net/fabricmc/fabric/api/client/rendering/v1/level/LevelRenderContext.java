// Stand-in for Fabric API's level render context (not served by any registry here): the frame's level state and submit collector, handed to COLLECT_SUBMITS handlers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    LevelRenderState levelState();

    SubmitNodeCollector submitNodeCollector();
}
