// Stand-in for Minecraft: LecternBlockEntity, holding one book.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    /**
     * No page is kept or saved here, unlike Minecraft's lectern.
     */
    private ItemStack book = ItemStack.f_41583_;

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public ItemStack getBook() { return book; }
    public void m_59536_(ItemStack stack) { book = stack; m_6596_(); }

    @Override protected void saveAdditional(CompoundTag tag) { if (!book.m_41619_()) tag.m_128365_("Book", BaseContainerBlockEntity.saveItem(book)); }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        own("Book");
        book = tag.m_128441_("Book") ? BaseContainerBlockEntity.loadItem(tag.m_128469_("Book")) : ItemStack.f_41583_;
    }
}
