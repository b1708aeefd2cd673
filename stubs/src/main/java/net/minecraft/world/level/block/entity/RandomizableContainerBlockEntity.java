// Stand-in for Minecraft: RandomizableContainerBlockEntity (chest/barrel), filled from its loot table when first read or opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public void m_59626_(ResourceLocation table, long seed) { lootTable = table; lootTableSeed = seed; }

    /** Rolls the pending loot table into the slots (as opening or reading the container does). */
    public void unpackLootTable() {
        // Takes no player, unlike Minecraft's version, so no player luck or entity goes into the
        // roll.
        if (lootTable == null || !(level instanceof ServerLevel sl)) return;
        ResourceLocation id = lootTable;
        lootTable = null;
        sl.m_7654_().m_278653_().m_278676_(id).fill(this, new LootParams.Builder(sl)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(worldPosition)).m_287235_(LootContextParamSets.f_81411_), lootTableSeed);
        m_6596_();
    }

    @Override public ItemStack m_8020_(int slot) { unpackLootTable(); return super.m_8020_(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { unpackLootTable(); super.m_6836_(slot, stack); }
    @Override public boolean m_7983_() { unpackLootTable(); return super.m_7983_(); }

    @Override protected void saveAdditional(CompoundTag tag) {
        if (lootTable == null) { super.saveAdditional(tag); return; }
        tag.m_128359_("LootTable", lootTable.toString());
        if (lootTableSeed != 0) tag.m_128356_("LootTableSeed", lootTableSeed);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        own("LootTable"); own("LootTableSeed");
        if (tag.m_128441_("LootTable")) m_59626_(ResourceLocation.tryParse(tag.m_128461_("LootTable")), tag.m_128454_("LootTableSeed"));
    }
}
