// Stand-in for the NPC mod's API: a registered task.
package com.gartelio.npcs.api.task;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * giverBound: the giver must live, and the task is reported back to the giver (READY, then turn-in).
 * turnIn: the task is turned in at the giver once its objective is done (READY, then turn-in).
 */
public record TaskDefinition(ResourceLocation id, Component title, Component description, TaskObjective objective,
        long limitTicks, DeathPolicy deathPolicy, boolean giverBound, boolean turnIn, List<ItemStack> rewards,
        String faction, int reputation) {
    public enum DeathPolicy { PERSIST, FAIL }
}
