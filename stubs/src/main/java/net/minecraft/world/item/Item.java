// Stand-in for Minecraft: Item (stack size, durability, use hooks the mod overrides); id = ForgeRegistries.ITEMS key.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    public static class Properties {
        int maxStackSize = 64, maxDamage;
        public Properties m_41487_(int n) { maxStackSize = n; return this; }
        /** Stand-in extra: a damageable item (stacks to 1). */
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
    }

    private final int maxStackSize, maxDamage;

    public Item(Properties p) { maxStackSize = p.maxStackSize; maxDamage = p.maxDamage; }

    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    /**
     * Returns the stack unchanged even for food, which Minecraft eats here.
     */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) { return stack; }
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {}
    /**
     * Always 0 here, whereas Minecraft returns the eating time for food.
     */
    public int m_8105_(ItemStack stack) { return 0; }
    public String toString() { return String.valueOf(ForgeRegistries.ITEMS.getKey(this)); }
}
