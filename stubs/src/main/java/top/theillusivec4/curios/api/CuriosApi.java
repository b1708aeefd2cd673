// Stand-in for Curios' API: per-entity lists of worn curios, set by the console host's /equip curio.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

public final class CuriosApi {
    private static final Map<UUID, List<ItemStack>> WORN = new HashMap<>();

    private CuriosApi() {}

    /** Console host hook: puts a stack in the entity's next curio slot. */
    public static void equip(LivingEntity entity, ItemStack stack) {
        WORN.computeIfAbsent(entity.m_20148_(), id -> new ArrayList<>()).add(stack);
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        List<ItemStack> worn = WORN.getOrDefault(entity.m_20148_(), List.of());
        ICuriosItemHandler handler = filter -> {
            for (ItemStack stack : worn) if (!stack.m_41619_() && filter.test(stack)) return Optional.of(new SlotResult(stack));
            return Optional.empty();
        };
        return LazyOptional.of(() -> handler);
    }
}
