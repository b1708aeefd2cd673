// Stand-in for Curios' API: an entity's curios inventory.
package top.theillusivec4.curios.api;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public interface ICuriosItemHandler {
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);
}
