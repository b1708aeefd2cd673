// Stand-in for Curios' API: one worn curio (the live stack, changed in place by callers).
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(ItemStack stack) {}
