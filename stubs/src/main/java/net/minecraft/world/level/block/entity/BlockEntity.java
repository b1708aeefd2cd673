// Stand-in for Minecraft: BlockEntity (generic: keeps any saved keys), with Forge's persistent data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected BlockState blockState;
    protected Level level;
    /** Saved keys this class does not interpret (e.g. another mod's machine data), kept as loaded. */
    protected CompoundTag extra = new CompoundTag();
    private CompoundTag persistentData;

    public BlockEntity(BlockPos pos, BlockState state) { worldPosition = pos.m_7949_(); blockState = state; }

    public BlockPos getBlockPos() { return worldPosition; }
    public void setBlockState(BlockState s) { blockState = s; }
    public void setLevel(Level l) { level = l; }
    public CompoundTag getPersistentData() { return persistentData == null ? persistentData = new CompoundTag() : persistentData; }
    public void m_6596_() {}

    protected void saveAdditional(CompoundTag tag) {}

    public CompoundTag m_187482_() {
        CompoundTag t = extra.m_6426_();
        saveAdditional(t);
        if (persistentData != null && !persistentData.m_128456_()) t.m_128365_("ForgeData", persistentData.m_6426_());
        return t;
    }

    public void m_142466_(CompoundTag tag) {
        extra = tag.m_6426_();
        for (String k : new String[] {"x", "y", "z", "id", "ForgeData"}) extra.m_128473_(k);
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
    }

    /** Reads one of this class's keys out of the loaded tag, so it is not kept as an extra key too. */
    protected CompoundTag own(String key) { extra.m_128473_(key); return extra; }
}
