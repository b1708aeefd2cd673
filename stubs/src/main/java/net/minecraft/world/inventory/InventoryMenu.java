// Stand-in for Minecraft: InventoryMenu (nothing to sync in the console).
package net.minecraft.world.inventory;

public class InventoryMenu {
    public void m_38946_() {}
}
