// Stand-in for Minecraft's ChunkAccess (no registry serves Minecraft): a 16-wide column of sections holding block states; only the members this program calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    public int getMinY() { return minY; }

    public int getHeight() { return sections.length << 4; }

    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Stores a state (the host's way to fill a chunk); returns the old state, or null outside the build height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        return sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
