// Stand-in for Minecraft's LevelRenderer (no registry serves Minecraft): records which chunk sections were marked for a remesh; no renderer. Only the members this program calls.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LevelRenderer {
    /** Sections marked dirty, as {x, y, z, important ? 1 : 0}, in order (read by the host). */
    public final List<int[]> dirtySections = new CopyOnWriteArrayList<>();

    /** Found and called by name through reflection (HangingLanternIndex). */
    private void setSectionDirty(int x, int y, int z, boolean important) {
        dirtySections.add(new int[] {x, y, z, important ? 1 : 0});
    }
}
