package dev.dorravo.visual;

/**
 * Particle kind marker, spawn position and wind tick.
 */
public interface ParticleKindAccess {
    int  dorravo$getParticleKind();
    void dorravo$setParticleKind(int kind);

    float dorravo$getSpawnX();
    float dorravo$getSpawnY();
    float dorravo$getSpawnZ();
    /**
     * All three spawn coordinates are written in one call but read back one axis at a time.
     */
    void  dorravo$setSpawn(float x, float y, float z);

    long dorravo$getWindTick();
    void dorravo$setWindTick(long tick);
}
