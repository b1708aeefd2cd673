package com.gartelio.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Layered block kits: pieces are stamped from text grids, by layer (Y), then
 * row (along the spot's front direction), then column (sideways). Each
 * character is a palette entry; ' ' leaves the cell alone and '.' keeps the
 * cell clear without placing a block. Kits live in data/lazarusevents/kits/,
 * one file per kit, and can carry chest loot (a name rolled as
 * dyairdrop:chests/&lt;name&gt;&lt;tier&gt;, or any full table id).
 *
 * A style swaps blocks for a group: data/lazarusevents/kit_styles/
 * &lt;group&gt;.json has a "replace" object mapping block ids to the group's own
 * state ({"minecraft:oak_planks": "minecraft:acacia_planks", "minecraft:oak_door":
 * "minecraft:oak_door[facing=front]"}). Unmapped blocks stay as the kit has
 * them, so every kit works with no styles at all.
 *
 * A kit carries tags (the uses it serves) and groups (the groups it suits; a
 * kit with no groups suits any).
 */
final class HideoutKits {

    /** One kit: palette chars map to a block entry -- a block state, a list of
     *  alternatives, a "random" pick, or a block with loot. */
    record Kit(String name, Set<String> tags, Set<String> groups,
               Map<Character, JsonElement> palette, List<List<String>> layers) {
        /**
         * Grids may be ragged. depth is the most rows in any layer and width the longest row
         * anywhere; at() pads short rows and layers with ' '. Example: layers of 2 and 3 rows,
         * with rows up to 4 and 5 characters, give depth 3 and width 5.
         */
        int depth() { return layers.stream().mapToInt(List::size).max().orElse(0); }
        int width() { return layers.stream().flatMap(List::stream).mapToInt(String::length).max().orElse(0); }

        /**
         * Only row and column are bounds-checked here; y must be below layers().size(), as every
         * caller's loop keeps it.
         */
        char at(int y, int row, int column) {
            List<String> layer = layers.get(y);
            return (row < layer.size() && column < layer.get(row).length()) ? layer.get(row).charAt(column) : ' ';
        }
    }

    /** Where a kit is stamped: its origin cell and the direction its rows run. */
    record Spot(BlockPos origin, Direction front) {}

    /** Relative facing or rotation in a block state string. */
    private static final Pattern FACING =
            Pattern.compile("(facing|rotation)=(front|back|left|right)");

    private record Piece(BlockState state, String loot) {}

    /**
     * Kits and styles are cached together and reloaded when a different server instance asks.
     * styles is only set in all(), so every reader calls all() first.
     */
    private static Map<String, Kit> kits;
    private static Map<String, JsonObject> styles;
    private static MinecraftServer loadedFor;

    private HideoutKits() {}

    static Map<String, Kit> all(MinecraftServer server) {
        if (kits == null || loadedFor != server) {
            kits = load(server);
            styles = loadStyles(server);
            loadedFor = server;
        }
        return kits;
    }

    static List<Kit> tagged(MinecraftServer server, String tag) {
        return all(server).values().stream()
                .filter(kit -> kit.tags().contains(tag))
                .toList();
    }

    /**
     * The kits tagged for a use, best fit first: kits specific to the group,
     * then the group-agnostic ones, shuffled within each band. Kits of other
     * groups are left out.
     */
    static List<Kit> forUse(MinecraftServer server, String use, String group) {
        List<Kit> exact = new ArrayList<>();
        List<Kit> free = new ArrayList<>();
        // A kit with groups is dropped when group is null, since only group-agnostic kits remain.
        for (Kit kit : tagged(server, use)) {
            if (kit.groups().isEmpty()) {
                free.add(kit);
            } else if (group != null && kit.groups().contains(group)) {
                exact.add(kit);
            }
        }
        Collections.shuffle(exact, ThreadLocalRandom.current());
        Collections.shuffle(free, ThreadLocalRandom.current());
        exact.addAll(free);
        return exact;
    }

    /** The groups that have a style file. */
    static Set<String> styled(MinecraftServer server) {
        all(server);
        return styles.keySet();
    }

    /** Style files, one per group, each with a "replace" object:
     *  {"minecraft:oak_planks": "minecraft:polished_granite", "minecraft:acacia_stairs":
     *  "minecraft:dark_oak_stairs[facing=front]", ...}. One entry per mapped
     *  block; everything else stays as the kit has it. */
    private static Map<String, JsonObject> loadStyles(MinecraftServer server) {
        Map<String, JsonObject> found = new TreeMap<>();
        server.m_177941_()
                .m_214159_("kit_styles", id -> id.m_135827_().equals("lazarusevents") && id.m_135815_().endsWith(".json"))
                .forEach((id, resource) -> {
            // The group is the path between "kit_styles/" and ".json": "kit_styles/desert.json"
            // gives "desert", and a subfolder stays in the name, as in "a/b".
            String group = id.m_135815_().substring("kit_styles/".length(), id.m_135815_().length() - ".json".length());
            try (Reader reader = resource.m_215508_()) {
                found.put(group, GsonHelper.m_13930_(
                        GsonHelper.m_13859_(reader), "replace"));
            } catch (Exception failure) {
                // A style that fails to read or lacks "replace" is logged and skipped; the other
                // groups still load.
                ApiSupport.LOGGER.warn("Gartelio Events: kit style {} could not be read: {}", group, failure.toString());
            }
        });
        return found;
    }

    private static Map<String, Kit> load(MinecraftServer server) {
        Map<String, Kit> found = new TreeMap<>();
        server.m_177941_()
                .m_214159_("kits", id -> id.m_135827_().equals("lazarusevents") && id.m_135815_().endsWith(".json"))
                .forEach((id, resource) -> {
            String name = id.m_135815_().substring("kits/".length(), id.m_135815_().length() - ".json".length());
            try (Reader reader = resource.m_215508_()) {
                Kit kit = parse(name, GsonHelper.m_13859_(reader));
                // parse returns null for an unknown symbol or no layers; such kits are left out of
                // the map.
                if (kit != null) {
                    found.put(name, kit);
                }
            } catch (Exception failure) {
                ApiSupport.LOGGER.warn("Gartelio Events: kit {} could not be read: {}", name, failure.toString());
            }
        });
        return found;
    }

    static Kit parse(String name, JsonObject json) {
        Set<String> tags = new HashSet<>();
        Set<String> groups = new HashSet<>();
        for (JsonElement tag : GsonHelper.m_13832_(json, "tags", new JsonArray())) {
            tags.add(tag.getAsString());
        }
        for (JsonElement group : GsonHelper.m_13832_(json, "groups", new JsonArray())) {
            groups.add(group.getAsString());
        }
        Map<Character, JsonElement> palette = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : GsonHelper.m_13930_(json, "palette").entrySet()) {
            // Only the first character of each palette key is used. "ab" and "ax" collide and the
            // later one wins. An empty key throws, which drops the kit in load.
            palette.put(entry.getKey().charAt(0), entry.getValue());
        }
        List<List<String>> layers = new ArrayList<>();
        for (JsonElement layer : GsonHelper.m_13933_(json, "layers")) {
            List<String> rows = new ArrayList<>();
            for (JsonElement row : layer.getAsJsonArray()) {
                for (char c : row.getAsString().toCharArray()) {
                    // ' ' and '.' need no palette entry; any other unknown symbol rejects the
                    // whole kit, not just that row.
                    if (c != ' ' && c != '.' && !palette.containsKey(c)) {
                        ApiSupport.LOGGER.warn("Gartelio Events: kit {} uses '{}' with no palette entry", name, c);
                        return null;
                    }
                }
                rows.add(row.getAsString());
            }
            layers.add(rows);
        }
        // A kit needs at least one layer, but a layer with no rows is kept as an empty slice.
        return layers.isEmpty() ? null : new Kit(name, tags, groups, palette, layers);
    }

    /** World position of layer y, row and column for a spot: rows run along
     *  the front direction, columns sideways from it. */
    static BlockPos at(Spot spot, int y, int row, int column) {
        return spot.origin().m_5484_(spot.front(), row)
                .m_5484_(spot.front().m_122428_(), column).m_6630_(y);
    }

    /** A kit fits a spot if every non-empty cell is loaded, free and passable;
     *  layer 0 must also lie on the floor cells when a floor is given. */
    static boolean fits(ServerLevel level, Kit kit, Spot spot,
                        Collection<BlockPos> floor, Set<BlockPos> taken) {
        for (int y = 0; y < kit.layers().size(); y++) {
            for (int row = 0; row < kit.depth(); row++) {
                for (int column = 0; column < kit.width(); column++) {
                    char symbol = kit.at(y, row, column);
                    // ' ' cells are neither checked nor reserved. '.' cells are, so they must be
                    // free and passable like any block cell.
                    if (symbol == ' ') {
                        continue;
                    }
                    BlockPos pos = at(spot, y, row, column);
                    if (taken.contains(pos) || !level.m_46749_(pos) || !BuildingHideout.passable(level, pos)) {
                        return false;
                    }
                    // Only layer 0 is held to the floor; upper layers may reach over cells outside
                    // it.
                    if (y == 0 && floor != null && !floor.contains(pos)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** A random spot on the floor with its back against a wall where the kit
     *  fits, or null if there is none. */
    static Spot find(ServerLevel level, Kit kit, Collection<BlockPos> floor,
                     Set<BlockPos> taken) {
        // A Set is reused as is; anything else is copied once, so the many floor lookups in fits
        // stay cheap.
        Set<BlockPos> cells = floor instanceof Set<BlockPos> set ? set : new HashSet<>(floor);
        List<Spot> spots = new ArrayList<>();
        for (BlockPos cell : cells) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (BuildingHideout.passable(level, cell.m_121945_(side.m_122424_()))) {
                    continue; // no wall behind the cell on this side
                }
                // The kit's origin is slid sideways by 0 to width-1, so any column of the kit can
                // be the one on the wall-backed cell. A width-3 kit yields three candidate spots
                // per wall side of each cell.
                for (int shift = 0; shift < kit.width(); shift++) {
                    spots.add(new Spot(cell.m_5484_(side.m_122428_(), -shift), side));
                }
            }
        }
        // Candidates are tried in random order and the first that fits wins, so repeated calls on
        // the same floor spread kits around.
        Collections.shuffle(spots, ThreadLocalRandom.current());
        for (Spot spot : spots) {
            // The candidate cells are passed as the floor, so layer 0 must lie entirely on this
            // floor.
            if (fits(level, kit, spot, cells, taken)) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Stamp a kit. Two passes -- all blocks first, then each placed block's
     * shape is updated from its neighbors so stairs, fences and panes connect.
     * Returns the number of blocks placed.
     */
    static int place(ServerLevel level, Kit kit, Spot spot, int tier, Set<BlockPos> taken) {
        return place(level, kit, spot, tier, taken, null);
    }

    static int place(ServerLevel level, Kit kit, Spot spot, int tier,
                     Set<BlockPos> taken, String group) {
        all(level.m_7654_());
        JsonObject style = group == null ? null : styles.get(group);
        List<BlockPos> placed = new ArrayList<>();
        // One Piece per symbol per stamp: a "random" or list entry is resolved once, so every cell
        // with that symbol gets the same block, and the next stamp may roll differently. A null
        // result is not stored, so an unresolvable symbol is retried at each of its cells and
        // those cells get no block.
        Map<Character, Piece> chosen = new LinkedHashMap<>();
        for (int y = 0; y < kit.layers().size(); y++) {
            for (int row = 0; row < kit.depth(); row++) {
                for (int column = 0; column < kit.width(); column++) {
                    char symbol = kit.at(y, row, column);
                    if (symbol == ' ') {
                        continue;
                    }
                    BlockPos pos = at(spot, y, row, column);
                    // Every non-' ' cell is reserved, including '.' cells and cells whose block
                    // failed to set, so later kits and walkways stay off the whole footprint.
                    taken.add(pos);
                    if (symbol != '.') {
                        Piece piece = chosen.computeIfAbsent(symbol, key -> styled(level,
                                resolve(level, kit.palette().get(key), spot.front()), style, spot.front()));
                        if (piece != null && level.m_7731_(pos, piece.state(), 3)) {
                            placed.add(pos);
                            if (piece.loot() != null
                                    && level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
                                // A loot name with ':' is used as a full table id. Otherwise the
                                // tier is appended: loot "food" at tier 2 rolls
                                // dyairdrop:chests/food2.
                                ResourceLocation table =
                                        piece.loot().contains(":")
                                                ? new ResourceLocation(piece.loot())
                                                : new ResourceLocation("dyairdrop",
                                                        "chests/" + piece.loot() + tier);
                                // Only roll tables the datapack actually has.
                                if (level.m_7654_().m_278653_().m_278676_(table)
                                        != LootTable.f_79105_) {
                                    // Each container gets its own random seed, so two chests from
                                    // the same kit roll differently.
                                    container.m_59626_(table,
                                            ThreadLocalRandom.current().nextLong());
                                }
                            }
                        }
                    }
                }
            }
        }
        // The second pass runs only once every block of the kit exists, so each shape update sees
        // its final neighbours. It covers only blocks that were actually set.
        for (BlockPos pos : placed) {
            level.m_7731_(pos, Block.m_49931_(
                    level.m_8055_(pos), level, pos), 3);
        }
        return placed.size();
    }

    static boolean furnish(ServerLevel level, Kit kit, Collection<BlockPos> floor,
                           Set<BlockPos> taken, int tier) {
        return furnish(level, kit, floor, taken, tier, null);
    }

    /** Pick a spot on the floor and stamp the kit there; false when none fits. */
    static boolean furnish(ServerLevel level, Kit kit, Collection<BlockPos> floor,
                           Set<BlockPos> taken, int tier, String group) {
        Spot spot = find(level, kit, floor, taken);
        if (spot == null) {
            return false;
        }
        // The placed-block count is not checked, so this reports true even when no block could be
        // set.
        place(level, kit, spot, tier, taken, group);
        return true;
    }

    /** Palette symbols (and the group's style swaps) that do not resolve to a
     *  block state right now. */
    static List<String> unresolved(ServerLevel level, Kit kit, String group) {
        all(level.m_7654_());
        List<String> missing = new ArrayList<>();
        kit.palette().forEach((c, entry) -> {
            // NORTH is only a placeholder front: relative facing words parse with any direction,
            // so this checks ids and properties only. A "random" entry counts as resolved if any
            // option resolves.
            if (resolve(level, entry, Direction.NORTH) == null) {
                missing.add(kit.name() + ":" + c);
            }
        });
        JsonObject style = group == null ? null : styles.get(group);
        if (style != null) {
            style.entrySet().forEach(swap -> {
                if (resolve(level, swap.getValue(), Direction.NORTH) == null) {
                    missing.add(group + ":" + swap.getKey());
                }
            });
        }
        return missing;
    }

    /** Swap a resolved piece's block for the style's replacement, keyed by
     *  block id, keeping the piece's loot. Unmapped or unresolvable swaps
     *  leave the piece as it is. */
    private static Piece styled(ServerLevel level, Piece piece, JsonObject style, Direction front) {
        if (piece == null || style == null) {
            return piece;
        }
        // The lookup key is the block's registry id, such as "minecraft:oak_planks". The original
        // state's properties are not carried over; the swap's own state text, with relative
        // facing, sets them.
        JsonElement swap = style.get(String.valueOf(
                ForgeRegistries.BLOCKS.getKey(piece.state().m_60734_())));
        if (swap == null) {
            return piece;
        }
        Piece replaced = resolve(level, swap, front);
        // The loot always comes from the kit's piece; loot written on the swap entry is ignored.
        return replaced == null ? piece : new Piece(replaced.state(), piece.loot());
    }

    /** A palette entry is a block state string, a list of alternatives (first
     *  that resolves wins), a "random" pick, or a "block" with optional "loot". */
    private static Piece resolve(ServerLevel level, JsonElement entry, Direction front) {
        if (entry == null) {
            return null;
        }
        if (entry.isJsonPrimitive()) {
            BlockState state = state(level, entry.getAsString(), front);
            return state == null ? null : new Piece(state, null);
        }
        if (entry.isJsonArray()) {
            for (JsonElement alternative : entry.getAsJsonArray()) {
                Piece piece = resolve(level, alternative, front);
                if (piece != null) {
                    return piece;
                }
            }
            return null;
        }
        // Anything that is not a string, list or "random" object is read as an object with a
        // "block" entry.
        JsonObject object = entry.getAsJsonObject();
        if (object.has("random")) {
            // Options are tried in random order; the first that resolves wins.
            List<JsonElement> options = new ArrayList<>();
            object.getAsJsonArray("random").forEach(options::add);
            Collections.shuffle(options,
                    ThreadLocalRandom.current());
            for (JsonElement option : options) {
                Piece piece = resolve(level, option, front);
                if (piece != null) {
                    return piece;
                }
            }
            return null;
        }
        // The "block" entry may itself be a list or a "random" pick; its own loot is ignored in
        // favour of this object's "loot".
        Piece block = resolve(level, object.get("block"), front);
        if (block == null) {
            return null;
        }
        return new Piece(block.state(), GsonHelper.m_13851_(object, "loot", null));
    }

    /** "block[state]" relative to the stamp: "facing=front" becomes the real
     *  horizontal direction, "rotation=front" the matching rotation segment. */
    static BlockState state(ServerLevel level, String text, Direction front) {
        Matcher matcher = FACING.matcher(text);
        StringBuilder out = new StringBuilder();
        // Each relative facing or rotation word is rewritten in place and the rest of the text
        // kept. "left" is the default branch, since the pattern allows only four words.
        while (matcher.find()) {
            Direction facing = switch (matcher.group(2)) {
                case "front" -> front;
                case "back" -> front.m_122424_();
                case "right" -> front.m_122428_();
                default -> front.m_122427_();
            };
            matcher.appendReplacement(out, matcher.group(1).equals("rotation")
                    ? "rotation=" + RotationSegment.m_245225_(facing)
                    : "facing=" + facing.m_122433_());
        }
        matcher.appendTail(out);
        // A parse failure yields null, which every caller treats as an unresolved entry.
        try {
            return BlockStateParser.m_245437_(
                    level.m_246945_(Registries.f_256747_),
                    out.toString(), false).f_234748_();
        } catch (Exception missing) {
            return null; // unknown block or state
        }
    }
}
