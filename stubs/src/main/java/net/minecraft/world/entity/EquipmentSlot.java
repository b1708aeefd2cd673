// Stand-in for Minecraft: EquipmentSlot (index = armour slot for armour, hand index for hands).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(false, 0), OFFHAND(false, 1), FEET(true, 0), LEGS(true, 1), CHEST(true, 2), HEAD(true, 3);
    public final boolean armor; public final int index;
    EquipmentSlot(boolean armor, int index) { this.armor = armor; this.index = index; }
}
