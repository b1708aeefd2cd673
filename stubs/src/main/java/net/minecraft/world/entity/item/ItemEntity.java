// Stand-in for Minecraft: ItemEntity (a dropped stack lying in the world).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(EntityType.ITEM, level); setPos(x, y, z); item = stack; }

    public ItemStack getItem() { return item; }
    public String toString() { return super.toString() + " " + item; }

    /** A living player within 1.5 blocks picks the stack up (what fits). */
    public void tick() {
        super.tick();
        if (level instanceof net.minecraft.server.level.ServerLevel l) for (var p : l.m_6907_())
            if (p.m_6084_() && !item.m_41619_() && p.m_20280_(this) <= 2.25) { p.m_150109_().m_36054_(item); if (item.m_41619_()) m_146870_(); }
    }
}
