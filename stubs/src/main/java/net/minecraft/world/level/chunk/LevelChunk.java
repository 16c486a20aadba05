// Stand-in for Minecraft's LevelChunk (no registry serves Minecraft): a chunk of a level, holding block states in sections; only the members this program calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return super.getBlockState(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    /** The block entity at the position, or null. */
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Host side: puts a block entity at its position. */
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }

    /** Host side. */
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }
}
