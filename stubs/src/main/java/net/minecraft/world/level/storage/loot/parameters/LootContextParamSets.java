// Stand-in for Minecraft: LootContextParamSets (chest).
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    private LootContextParamSets() {}
    /**
     * Carries no parameter list, unlike Minecraft's.
     */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet();
}
