// Stand-in for Minecraft's Level (no registry serves Minecraft): a world that holds block states in chunks, entities, time, weather and light as the host sets them; no game simulation. Only the members this program calls plus the host's setters.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements BlockGetter {
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final ChunkSource chunkSource = new ChunkSource();
    private final List<Entity> entities = new ArrayList<>();
    private final LightEngine blockLight = new LightEngine();
    private final LightEngine skyLight = new LightEngine();
    private final LevelLightEngine lightEngine = new LevelLightEngine(blockLight, skyLight);
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    private Holder<Biome> biome = Holder.direct(new Biome(0.8f));
    private long gameTime;
    private boolean raining;
    private boolean thundering;

    /** minY and height are multiples of 16, e.g. -64 and 384. */
    public Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public int getMinY() { return minY; }

    public int getHeight() { return height; }

    public boolean isOutsideBuildHeight(int y) { return y < minY || y >= minY + height; }

    public long getGameTime() { return gameTime; }

    /** Host side: the tick clock. */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public boolean isRaining() { return raining; }

    /** Host side. */
    public void setRaining(boolean raining) { this.raining = raining; }

    public boolean isThundering() { return thundering; }

    /** Host side. */
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    public RandomSource getRandom() { return random; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    /** Host side: the one biome of the whole level. */
    public void setBiome(Biome biome) { this.biome = Holder.direct(biome); }

    public ChunkSource getChunkSource() { return chunkSource; }

    /** The loaded chunk; throws IllegalStateException when it is not loaded. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunkSource.getChunkNow(x, z);
        if (chunk == null) throw new IllegalStateException("Chunk not loaded: " + x + ", " + z);
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Inside the build height and in a loaded chunk. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Air outside loaded chunks and the build height. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!isLoaded(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isLoaded(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /** Stores the state in its loaded chunk, then calls setBlocksDirty; false when the chunk is not loaded. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isLoaded(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state);
        if (old == null) return false;
        setBlocksDirty(pos, old, state);
        return true;
    }

    /** A block changed; the stand-in has nothing to redraw. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Host side: adds an entity to the level. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** Host side. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Host side: the entities in the level, for the host's tick. */
    public List<Entity> entities() { return entities; }

    /** Entities other than except whose box intersects the box and that match the predicate. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public int getBrightness(LightLayer layer, BlockPos pos) { return lightEngine.getBrightness(layer, pos); }

    /** Walks the blocks along the segment and returns the first hit on a collision box, or a miss at the end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(from, dx, dy, dz, pos);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction back = Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, back, BlockPos.containing(to.x, to.y, to.z));
    }

    /** Slab test of the segment against each collision box of the block; null when none is hit within the segment. */
    private BlockHitResult clipBlock(Vec3 from, double dx, double dy, double dz, BlockPos pos) {
        VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB b = box.move(pos);
            double tMin = 0.0, tMax = 1.0;
            Direction face = null;
            double[][] axes = {{from.x, dx, b.minX, b.maxX}, {from.y, dy, b.minY, b.maxY}, {from.z, dz, b.minZ, b.maxZ}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                double o = axes[a][0], d = axes[a][1], lo = axes[a][2], hi = axes[a][3];
                if (Math.abs(d) < 1.0e-12) {
                    if (o < lo || o > hi) miss = true;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                Direction f = d > 0 ? faces[a][0] : faces[a][1];
                if (t1 > t2) {
                    double t = t1;
                    t1 = t2;
                    t2 = t;
                }
                if (t1 > tMin) {
                    tMin = t1;
                    face = f;
                }
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) miss = true;
            }
            if (!miss && tMin < bestT) {
                bestT = tMin;
                Vec3 at = new Vec3(from.x + dx * tMin, from.y + dy * tMin, from.z + dz * tMin);
                best = new BlockHitResult(at, face == null ? Direction.UP : face, pos, false);
            }
        }
        return best;
    }
}
