// Stand-in for the NPC mod's API: the faction definitions.
package com.gartelio.npcs.api;

import java.util.List;
import java.util.Map;

public final class NpcFactions {
    public record Definition(String id, String label, List<String> rivals, List<Integer> survivorVariants, boolean professions) {
        public String variant(int index) {
            return String.valueOf(survivorVariants.get(Math.floorMod(index, survivorVariants.size())));
        }
    }

    static final Map<String, Definition> ALL = Map.of(
            "rovers", new Definition("rovers", "Rovers", List.of("wardens"), List.of(1, 2, 3), true),
            "wardens", new Definition("wardens", "Wardens", List.of("rovers"), List.of(4, 5, 6), true),
            "haven", new Definition("haven", "Haven", List.of(), List.of(7, 8), true),
            "military", new Definition("military", "Military", List.of(), List.of(), false));

    private NpcFactions() {}

    public static Definition get(String id) { return id == null ? null : ALL.get(id); }

    public static boolean rivals(String a, String b) {
        Definition d = get(a);
        return d != null && d.rivals().contains(b);
    }
}
