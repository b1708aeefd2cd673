// Stand-in for Minecraft: Blocks, every block the mod names (plus the flat world's terrain), registered under its vanilla id.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.BlockBehaviour.Properties;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    private Blocks() {}
    private static <B extends Block> B reg(String id, B b) { return ForgeRegistries.BLOCKS.register("minecraft:" + id, b); }
    private static Properties p(float hardness, float resistance) { return Properties.of().strength(hardness, resistance); }
    private static Block b(String id, float h, float r) { return reg(id, new Block(p(h, r))); }
    private static Block part(String id, float h, float r) { return reg(id, new Block(p(h, r).partial())); }

    public static final Block f_50016_ = reg("air", new Block(Properties.of().air()));
    public static final Block STONE = b("stone", 1.5F, 6), BEDROCK = b("bedrock", -1, 3600000), GRASS_BLOCK = b("grass_block", 0.6F, 0.6F);
    /**
     * Water and lava have no LEVEL property here, unlike Minecraft's liquid blocks.
     */
    public static final Block f_49990_ = reg("water", new Block(p(100, 100).fluid(1)));
    public static final Block f_49991_ = reg("lava", new Block(p(100, 100).fluid(2).light(15)));
    public static final Block f_49994_ = b("gravel", 0.6F, 0.6F), f_50493_ = b("dirt", 0.5F, 0.5F), f_50546_ = b("coarse_dirt", 0.5F, 0.5F);
    public static final Block f_152481_ = part("dirt_path", 0.65F, 0.65F);
    public static final Block f_50033_ = reg("cobweb", new Block(p(4, 4).noCollission()));
    public static final Block f_50041_ = b("white_wool", 0.8F, 0.8F), f_50101_ = b("gray_wool", 0.8F, 0.8F), f_50109_ = b("black_wool", 0.8F, 0.8F);
    public static final Block f_50065_ = b("note_block", 0.8F, 0.8F);
    /**
     * Beds, skulls and campfires get a plain BlockEntity here, not their own block entity types as
     * in Minecraft.
     */
    public static final Block f_50066_ = reg("white_bed", new BedBlock(p(0.2F, 0.2F).partial().entity(BlockEntity::new)));
    public static final Block f_50075_ = b("iron_block", 5, 6);
    public static final Block f_50081_ = reg("torch", new Block(p(0, 0).noCollission().light(14))), f_50082_ = reg("wall_torch", new HorizontalDirectionalBlock(p(0, 0).noCollission().light(14)));
    public static final Block f_50139_ = reg("soul_torch", new Block(p(0, 0).noCollission().light(10))), f_50140_ = reg("soul_wall_torch", new HorizontalDirectionalBlock(p(0, 0).noCollission().light(10)));
    public static final Block f_50083_ = reg("fire", new Block(p(0, 0).noCollission().replaceable().light(15)));
    /**
     * Chest and barrel both get RandomizableContainerBlockEntity instead of Minecraft's
     * ChestBlockEntity and BarrelBlockEntity. The chest also lacks Minecraft's TYPE and
     * WATERLOGGED properties, and the barrel lacks FACING and OPEN.
     */
    public static final Block f_50087_ = reg("chest", new HorizontalDirectionalBlock(p(2.5F, 2.5F).partial().entity(RandomizableContainerBlockEntity::new)));
    public static final Block f_50618_ = reg("barrel", new Block(p(2.5F, 2.5F).entity(RandomizableContainerBlockEntity::new)));
    public static final Block f_50095_ = reg("oak_sign", new StandingSignBlock(p(1, 1).noCollission().entity(SignBlockEntity::new)));
    /**
     * Snow has no LAYERS property here, so every snow state is a single layer.
     */
    public static final Block f_50125_ = reg("snow", new Block(p(0.1F, 0.1F).partial().replaceable()));
    public static final Block f_50126_ = b("ice", 0.5F, 0.5F), f_50127_ = b("snow_block", 0.2F, 0.2F), f_50354_ = b("packed_ice", 0.5F, 0.5F);
    public static final Block f_50449_ = b("frosted_ice", 0.5F, 0.5F), f_50568_ = b("blue_ice", 2.8F, 2.8F);
    public static final Block f_50128_ = part("cactus", 0.4F, 0.4F), f_50129_ = b("clay", 0.6F, 0.6F);
    public static final Block f_50132_ = reg("oak_fence", new FenceBlock(p(2, 3).partial())), f_50479_ = reg("spruce_fence", new FenceBlock(p(2, 3).partial()));
    public static final Block f_50133_ = b("pumpkin", 1, 1), f_50186_ = b("melon", 1, 1), f_50134_ = b("netherrack", 0.4F, 0.4F);
    public static final Block f_50141_ = reg("glowstone", new Block(p(0.3F, 0.3F).light(15)));
    public static final Block f_50156_ = reg("rail", new RailBlock(p(0.7F, 0.7F).noCollission()));
    public static final Block f_50180_ = b("brown_mushroom_block", 0.2F, 0.2F), f_50181_ = b("red_mushroom_block", 0.2F, 0.2F), f_50182_ = b("mushroom_stem", 0.2F, 0.2F);
    public static final Block f_50183_ = reg("iron_bars", new IronBarsBlock(p(5, 6).partial())), f_50185_ = reg("glass_pane", new IronBarsBlock(p(0.3F, 0.3F).partial()));
    public static final Block f_50184_ = part("chain", 5, 6);
    /**
     * The lamp has no LIT property and never gives light here, while Minecraft's lamp gives light
     * 15 when lit.
     */
    public static final Block f_50261_ = b("redstone_lamp", 0.3F, 0.3F);
    public static final Block f_50310_ = reg("skeleton_skull", new Block(p(1, 1).partial().entity(BlockEntity::new)));
    public static final Block f_50335_ = b("hay_block", 0.5F, 0.5F);
    public static final Block f_50336_ = part("white_carpet", 0.1F, 0.1F), f_50348_ = part("brown_carpet", 0.1F, 0.1F), f_152543_ = part("moss_carpet", 0.1F, 0.1F);
    public static final Block f_50376_ = reg("iron_trapdoor", new TrapDoorBlock(p(5, 5).partial()));
    public static final Block f_50399_ = reg("spruce_slab", new SlabBlock(p(2, 3).partial())), f_50405_ = reg("smooth_stone_slab", new SlabBlock(p(2, 6).partial()));
    public static final Block f_50406_ = reg("sandstone_slab", new SlabBlock(p(2, 6).partial()));
    public static final Block f_50451_ = b("nether_wart_block", 1, 1), f_50453_ = b("bone_block", 2, 2);
    public static final Block f_50484_ = reg("spruce_door", new DoorBlock(p(3, 3).partial()));
    public static final Block f_50498_ = b("light_gray_concrete", 1.8F, 1.8F), f_50503_ = b("green_concrete", 1.8F, 1.8F), f_50505_ = b("black_concrete", 1.8F, 1.8F);
    public static final Block f_50571_ = part("bamboo", 1, 1);
    public static final Block f_50609_ = reg("stone_brick_wall", new WallBlock(p(1.5F, 6).partial())), f_50613_ = reg("sandstone_wall", new WallBlock(p(0.8F, 0.8F).partial()));
    public static final Block f_50624_ = reg("lectern", new LecternBlock(p(2.5F, 2.5F).partial().entity(LecternBlockEntity::new)));
    public static final Block f_50681_ = reg("lantern", new LanternBlock(p(3.5F, 3.5F).partial().light(15)));
    public static final Block f_50683_ = reg("campfire", new CampfireBlock(p(2, 2).partial().light(15).entity(BlockEntity::new)));
    public static final Block f_50741_ = b("spruce_planks", 2, 3);
    public static final Block f_50005_ = reg("stripped_spruce_log", new RotatedPillarBlock(p(2, 2)));
    public static final Block f_152476_ = reg("water_cauldron", new LayeredCauldronBlock(p(2, 2).partial()));
    public static final Block f_152482_ = reg("candle", new CandleBlock(p(0.1F, 0.1F).partial()));
}
