// Stand-in for Minecraft: BlockTags, the block tags the mod names, each with a set of vanilla block ids.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Members are held as block ids; BlockState.is(tag) asks tag.contains(blockId) (see TagKey), which reads members(tag id). */
public final class BlockTags {
    /**
     * Fixed in code in this stub, while Minecraft fills block tags only from data-pack tag files;
     * TagKey adds classpath tag files on top of these sets.
     */
    private static final Map<ResourceLocation, Set<ResourceLocation>> MEMBERS = new HashMap<>();
    private static final String COLORS = "white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown green red black";
    private static final String WOODS = "oak spruce birch jungle acacia dark_oak mangrove cherry";

    public static final TagKey<Block> f_13029_ = tag("sand", "sand red_sand suspicious_sand");
    public static final TagKey<Block> f_13047_ = tag("ice", "ice packed_ice blue_ice frosted_ice");
    public static final TagKey<Block> f_13061_ = tag("base_stone_overworld", "stone granite diorite andesite tuff deepslate");
    public static final TagKey<Block> f_13076_ = tag("fire", "fire soul_fire");
    public static final TagKey<Block> f_13106_ = tag("logs", each(WOODS, "%s_log %s_wood stripped_%s_log stripped_%s_wood")
            + each("crimson warped", "%s_stem %s_hyphae stripped_%s_stem stripped_%s_hyphae"));
    public static final TagKey<Block> f_144274_ = tag("dirt", "dirt grass_block podzol coarse_dirt mycelium rooted_dirt moss_block mud muddy_mangrove_roots");
    public static final TagKey<Block> f_198156_ = tag("terracotta", "terracotta " + each(COLORS, "%s_terracotta"));
    public static final TagKey<Block> f_215838_ = tag("wool_carpets", each(COLORS, "%s_carpet"));
    public static final TagKey<Block> f_215839_ = tag("overworld_natural_logs", each(WOODS, "%s_log"));

    private BlockTags() {}

    public static Set<ResourceLocation> members(ResourceLocation tag) { return MEMBERS.getOrDefault(tag, Set.of()); }

    private static String each(String names, String pattern) {
        StringBuilder b = new StringBuilder();
        for (String n : names.split(" ")) b.append(pattern.replace("%s", n)).append(' ');
        return b.toString();
    }

    private static TagKey<Block> tag(String name, String ids) {
        Set<ResourceLocation> set = new LinkedHashSet<>();
        for (String id : ids.trim().split(" +")) set.add(new ResourceLocation(id));
        ResourceLocation key = new ResourceLocation(name);
        MEMBERS.put(key, Set.copyOf(set));
        return TagKey.m_203882_(Registries.f_256747_, key);
    }
}
