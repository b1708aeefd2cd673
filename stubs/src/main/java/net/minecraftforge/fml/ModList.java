// Stand-in for Forge: the list of loaded mods (each mod that has a stand-in here).
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("forge", "minecraft", "lazarusevents", "tacz", "curios", "lazarusstealth",
            "lazarusnpcs", "cityworld", "apocalypsenow", "undead_revamp2", "hordes", "ifreq", "dyairdrop");
    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
