// Stand-in for Minecraft: Inventory (slots 0-35 main, 36-39 armour feet..head, 40 offhand; selected hotbar slot).
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory(Player player) { java.util.Arrays.fill(slots, ItemStack.f_41583_); }

    public int m_6643_() { return slots.length; }
    public ItemStack m_8020_(int i) { return i >= 0 && i < slots.length ? slots[i] : ItemStack.f_41583_; }
    public void m_6836_(int i, ItemStack s) { slots[i] = s; }

    /** Merges into matching stacks, then empty main slots; true when all of it fit (the stack is emptied). */
    public boolean m_36054_(ItemStack s) {
        for (int pass = 0; pass < 2 && !s.m_41619_(); pass++)
            for (int i = 0; i < 36 && !s.m_41619_(); i++) {
                ItemStack cur = slots[i];
                if (pass == 0 && !cur.m_41619_() && ItemStack.isSameItemSameTags(cur, s)) {
                    int n = Math.min(s.m_41613_(), cur.getMaxStackSize() - cur.m_41613_());
                    cur.grow(n); s.m_41774_(n);
                } else if (pass == 1 && cur.m_41619_()) {
                    int n = Math.min(s.m_41613_(), s.getMaxStackSize());
                    slots[i] = s.split(n);
                }
            }
        return s.m_41619_();
    }
}
