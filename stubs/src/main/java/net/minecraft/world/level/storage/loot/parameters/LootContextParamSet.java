// Stand-in for Minecraft: LootContextParamSet, the kind of loot context.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
}
