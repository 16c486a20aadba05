// Stand-in for Minecraft's BlockParticleOption (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Particle options carrying the block state the particle is made of (e.g. falling dust). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
