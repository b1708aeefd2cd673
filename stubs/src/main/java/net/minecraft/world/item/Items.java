// Stand-in for Minecraft: Items, the vanilla items the mod names, registered under their vanilla ids on class init.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item f_42000_ = block("torch", Blocks.f_50081_);
    public static final Item f_42053_ = block("soul_torch", Blocks.f_50139_);
    public static final Item f_42383_ = item("iron_sword", new Item.Properties().durability(250));
    public static final Item f_42385_ = item("iron_pickaxe", new Item.Properties().durability(250));
    /**
     * Seeds and carrot are plain items here, not the planting items Minecraft uses.
     */
    public static final Item f_42404_ = item("wheat_seeds", new Item.Properties());
    /**
     * None of these foods have food properties, so unlike in Minecraft they cannot be eaten.
     */
    public static final Item f_42406_ = item("bread", new Item.Properties());
    public static final Item f_42409_ = item("flint_and_steel", new Item.Properties().durability(64));
    public static final Item f_42410_ = item("apple", new Item.Properties());
    public static final Item f_42413_ = item("coal", new Item.Properties());
    public static final Item f_42416_ = item("iron_ingot", new Item.Properties());
    public static final Item f_42468_ = item("iron_helmet", new Item.Properties().durability(165));
    public static final Item f_42516_ = item("paper", new Item.Properties());
    public static final Item f_42522_ = item("compass", new Item.Properties());
    public static final Item f_42580_ = item("cooked_beef", new Item.Properties());
    public static final Item f_42613_ = item("fire_charge", new Item.Properties());
    public static final Item f_42615_ = item("written_book", new Item.Properties().m_41487_(16));
    public static final Item f_42619_ = item("carrot", new Item.Properties());
    public static final Item f_42688_ = item("firework_rocket", new Item.Properties());

    private static Item item(String id, Item.Properties p) { return ForgeRegistries.ITEMS.register("minecraft:" + id, new Item(p)); }
    private static Item block(String id, Block b) { return ForgeRegistries.ITEMS.register("minecraft:" + id, new BlockItem(b, new Item.Properties())); }
}
