package com.gartelio.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

final class GasCurios {

    private GasCurios() {
    }

    /** The first gas mask worn in a curio slot, or an empty stack. */
    static ItemStack mask(ServerPlayer player) {
        // Only the first matching curio is returned. A player with no curios inventory also gets
        // the empty stack.
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(stack -> stack.m_204117_(GasZone.GAS_MASKS)))
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }
}
