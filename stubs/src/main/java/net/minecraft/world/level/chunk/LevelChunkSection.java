// Stand-in for Minecraft's LevelChunkSection (no registry serves Minecraft): the 16x16x16 block states of one chunk section; only the members this program calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    private int nonAir;

    public LevelChunkSection() {
        java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) { return states[index(x, y, z)]; }

    /** Local coordinates 0..15; returns the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** True when any block state in the section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (BlockState s : states) {
            if (predicate.test(s)) return true;
        }
        return false;
    }
}
