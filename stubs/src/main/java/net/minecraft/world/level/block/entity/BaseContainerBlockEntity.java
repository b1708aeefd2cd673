// Stand-in for Minecraft: BaseContainerBlockEntity, a 27-slot container block entity (also the generic one for template cells with a container).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Concrete, with a fixed 27 slots; Minecraft's class is abstract and leaves the slot list to its
 * subclasses.
 */
public class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final ItemStack[] items = new ItemStack[27];

    public BaseContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); Arrays.fill(items, ItemStack.f_41583_); }

    public int m_6643_() { return items.length; }
    public ItemStack m_8020_(int slot) { return items[slot]; }
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }
    @Override public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }

    @Override protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag c = saveItem(items[i]);
            c.m_128344_("Slot", (byte) i);
            list.add(c);
        }
        tag.m_128365_("Items", list);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (!tag.m_128441_("Items")) return;
        own("Items");
        Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            int slot = c.m_128451_("Slot") & 255;
            if (slot < items.length) items[slot] = loadItem(c);
        }
    }

    /** Item as {id, Count, tag}. */
    public static CompoundTag saveItem(ItemStack s) {
        CompoundTag c = new CompoundTag();
        c.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())));
        c.m_128344_("Count", (byte) s.m_41613_());
        if (s.m_41782_()) c.m_128365_("tag", s.m_41783_().m_6426_());
        return c;
    }

    public static ItemStack loadItem(CompoundTag c) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.tryParse(c.m_128461_("id")));
        if (item == null) return ItemStack.f_41583_;
        ItemStack s = new ItemStack(item, c.m_128451_("Count"));
        if (c.m_128441_("tag")) s.m_41784_().m_128391_(c.m_128469_("tag"));
        return s;
    }
}
