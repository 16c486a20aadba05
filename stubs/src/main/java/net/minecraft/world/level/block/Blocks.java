// Stand-in for Minecraft's Blocks (no registry serves Minecraft): the blocks this program and its host name, with plain settings; only the members this program calls plus the ones a host needs to build a scene.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", Properties.of().air());
    public static final Block STONE = new Block("stone", Properties.of().strength(1.5f));
    public static final Block DIRT = new Block("dirt", Properties.of().strength(0.5f));
    public static final Block GRASS_BLOCK = new Block("grass_block", Properties.of().strength(0.6f));
    public static final Block OAK_PLANKS = new Block("oak_planks", Properties.of().strength(2.0f));
    public static final Block OAK_LOG = new Block("oak_log", Properties.of().strength(2.0f), BlockStateProperties.AXIS);
    public static final Block WATER = new Block("water", Properties.of().strength(100f).liquid(Fluids.WATER.defaultFluidState()));
    public static final Block LAVA = new Block("lava", Properties.of().strength(100f).lightLevel(15).liquid(Fluids.LAVA.defaultFluidState()));
    public static final Block SHORT_GRASS = new Block("short_grass", Properties.of().noCollision());
    public static final Block TALL_GRASS = new Block("tall_grass", Properties.of().noCollision(), BlockStateProperties.DOUBLE_BLOCK_HALF);
    public static final Block FIRE = new Block("fire", Properties.of().noCollision().lightLevel(15));
    public static final Block CAMPFIRE = new Block("campfire", Properties.of().strength(2.0f).lightLevel(15),
        BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING);
    /**
     * Minecraft's candle also has a waterlogged property, but this one holds only candles and lit,
     * so asking it for waterlogged throws IllegalArgumentException.
     */
    public static final Block CANDLE = new Block("candle", Properties.of().strength(0.1f).lightLevel(3),
        BlockStateProperties.CANDLES, BlockStateProperties.LIT);
    public static final Block LANTERN = new LanternBlock("lantern", Properties.of().strength(3.5f).lightLevel(15), BlockStateProperties.HANGING);
    public static final Block SOUL_LANTERN = new LanternBlock("soul_lantern", Properties.of().strength(3.5f).lightLevel(10), BlockStateProperties.HANGING);
    public static final Block IRON_CHAIN = new ChainBlock("iron_chain", Properties.of().strength(5.0f), BlockStateProperties.AXIS);
    public static final Block OAK_HANGING_SIGN = new CeilingHangingSignBlock("oak_hanging_sign", Properties.of().noCollision().strength(1.0f),
        BlockStateProperties.ROTATION_16);
    public static final Block OAK_WALL_HANGING_SIGN = new WallHangingSignBlock("oak_wall_hanging_sign", Properties.of().strength(1.0f),
        BlockStateProperties.HORIZONTAL_FACING);
    public static final Block VINE = new Block("vine", Properties.of().noCollision().strength(0.2f),
        BlockStateProperties.UP, BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST);
    public static final Block WEEPING_VINES = new Block("weeping_vines", Properties.of().noCollision());
    public static final Block WEEPING_VINES_PLANT = new Block("weeping_vines_plant", Properties.of().noCollision());
    public static final Block TWISTING_VINES = new Block("twisting_vines", Properties.of().noCollision());
    public static final Block CAVE_VINES = new Block("cave_vines", Properties.of().noCollision());
    public static final Block PALE_HANGING_MOSS = new Block("pale_hanging_moss", Properties.of().noCollision());
    public static final Block WHITE_BANNER = new BannerBlock("white_banner", Properties.of().noCollision().strength(1.0f),
        BlockStateProperties.ROTATION_16);
    public static final Block WHITE_WALL_BANNER = new WallBannerBlock("white_wall_banner", Properties.of().noCollision().strength(1.0f),
        BlockStateProperties.HORIZONTAL_FACING);

    static {
        // Chains and logs stand upright unless placed otherwise.
        IRON_CHAIN.registerDefault(IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        OAK_LOG.registerDefault(OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        // Minecraft places a candle unlit by default, but this stub makes the lit state the
        // default, so a candle made from defaultBlockState() gives off light right away.
        CANDLE.registerDefault(CANDLE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        CAMPFIRE.registerDefault(CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
    }

    private Blocks() {
    }
}
