/*
 * Finds, builds and maintains at most one base per faction in the overworld, driven by Forge
 * events and a pass every 200 ticks. Freshly generated chunks whose seeded hash picks a faction
 * are queued in FactionBaseData.pending. The tick pass takes one loaded queued chunk, checks
 * global spacing, grid-searches nearby columns with survey, and on success terraforms, places the
 * structure template, stocks barrels and staffs slots. FactionBaseData is the shared state: bases,
 * their staff UUID lists indexed by BaseRoster slot, and timers such as lastStaffCheck. After
 * creation, staff refills residents on an interval, renewOrders reapplies routines and orders,
 * join and death events update slots, and lazarusbase commands list, inspect, check and create
 * bases.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.ai.Activity;
import com.gartelio.npcs.api.ai.Routine;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Places faction bases in newly generated or explored overworld terrain,
 * terraforms the site, stocks and staffs the base, and keeps the residents'
 * professions, routines and scenario orders current.
 */
final class FactionBases {
    /**
     * Owner id put on every scenario assignment and patrol route issued here; renewOrders compares
     * a resident's stored owner against it to tell whether the order still belongs to this base.
     */
    static final ResourceLocation OWNER = ApiSupport.id("faction_base");
    /**
     * Ticks between staffing passes of a base. died restarts this wait at the moment of death, and
     * promote uses it as the delay stored in leaderReadyAt.
     */
    private static final long STAFF_RESPAWN = 24_000;
    /**
     * Passed with every ScenarioAssignment built in order and promote.
     */
    private static final long ORDER_RENEWAL = 120_000;
    /**
     * Marks a staff slot with no resident; list, inspect and roles skip or print it as vacant, and
     * staff treats it as a slot to fill.
     */
    private static final UUID VACANT = new UUID(0L, 0L);
    /**
     * Largest height in blocks that a column's ground may stand above the chosen floor; MAX_FILL
     * is the same limit below it, so survey accepts deltas from -4 to +3.
     */
    private static final int MAX_CUT = 3;
    private static final int MAX_FILL = 4;
    /**
     * Terraform budget in blocks per 100 footprint columns: a 10 by 12 footprint allows 120 * 80 /
     * 100 = 96 blocks of total cut and fill.
     */
    private static final int MAX_TERRAFORM_PER_100 = 80;
    /**
     * Tree budget on the same scale: the same 120-column footprint tolerates up to 36 tree blocks
     * before survey rejects it.
     */
    private static final int MAX_TREES_PER_100 = 30;
    /**
     * Flag value passed with every block change that terraform makes.
     */
    private static final int TERRAFORM_FLAGS = 18;

    /**
     * Queues chunks that candidateFaction assigns to a faction still without a base, so tick can
     * try them later.
     */
    @SubscribeEvent
    public void chunkLoaded(ChunkEvent.Load event) {
        // Only freshly generated overworld chunks can nominate a base.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
            || level.m_46472_() != Level.f_46428_) return;
        int x = event.getChunk().m_7697_().f_45578_;
        int z = event.getChunk().m_7697_().f_45579_;
        String faction = candidateFaction(level.m_7328_(), x, z);
        if (faction == null) return;
        // pending stores this packed key; tick unpacks its low 32 bits as x and its high 32 bits
        // as z.
        long key = event.getChunk().m_7697_().m_45588_();
        // Saved data is read and changed only inside this task on the server's executor. The queue
        // is capped at 128, the set ignores duplicate keys, and the data is marked changed only
        // when a key was really added.
        level.m_7654_().execute(() -> {
            FactionBaseData data = FactionBaseData.get(level);
            if (data.faction(faction) == null && data.pending.size() < 128
                && data.pending.add(key)) data.m_77762_();
        });
    }

    /**
     * Runs once per server tick on the level from m_129783_ and drives base creation, fallback
     * placement, staffing, order renewal and first-visit greetings.
     */
    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();
        // Everything below runs once every 200 ticks of game time, so the 1_200 and 2_400
        // schedules further down must be multiples of 200 to ever match.
        if (now % 200 != 0) return;
        FactionBaseData data = FactionBaseData.get(level);

        // Handle at most one loaded pending chunk per pass.
        for (long chunkKey : List.copyOf(data.pending)) {
            // Unpacks the key written in chunkLoaded: x from the low 32 bits, z from the high 32.
            int x = (int) chunkKey;
            int z = (int) (chunkKey >>> 32);
            // When the chunk lookup returns null, the key stays queued and the next key is tried
            // within the same pass.
            if (level.m_7726_().m_7131_(x, z) == null) continue;
            String faction = candidateFaction(level.m_7328_(), x, z);
            // Rechecking drops keys whose faction gained a base in the meantime; that still uses
            // up the pass's single handled chunk.
            if (faction == null || data.faction(faction) != null) {
                data.pending.remove(chunkKey);
                data.m_77762_();
                break;
            }
            // Block coordinates of the chunk's centre column: chunk x 3 gives block x 3 * 16 + 8 =
            // 56. The Y of 64 only matters for the loaded check in search, because the heightmap
            // supplies each column's start height.
            BlockPos hint = new BlockPos((x << 4) + 8, 64, (z << 4) + 8);
            String problem = globalProblem(level, data, hint, faction);
            // search is null exactly when a global rule already blocks the spot, so the log below
            // reads problem in that case and search.summary() otherwise.
            Search search = problem == null ? search(level, hint, 12, 6, faction) : null;
            if (search == null || search.best() == null) {
                // A search that failed only on unloaded columns keeps its key queued when
                // data.retry allows it. Any other failure, or a refused retry, is logged and the
                // key is removed below.
                if (search != null && search.onlyUnloaded() && data.retry(chunkKey)) {
                    data.m_77762_();
                    break;
                }
                ApiSupport.LOGGER.debug("Base candidate {} {} {} rejected: {}",
                    faction, x, z, problem != null ? problem : search.summary());
            } else {
                // The key is removed after a successful creation too, since the faction now has a
                // base.
                create(level, data, search.best(), faction, "new_chunk");
            }
            data.pending.remove(chunkKey);
            data.m_77762_();
            break;
        }

        // Combined with the 200-tick gate, this fires at game times 1200, 3600, 6000 and so on,
        // once every 2400 ticks.
        if (now % 2_400 == 1_200) fallback(level, data);

        // Only bases whose anchor position is loaded get staffing, order renewal or greetings.
        for (FactionBaseData.Base base : data.bases) {
            if (!level.m_46749_(base.pos)) continue;
            // A base with lastStaffCheck 0 is staffed on its first loaded pass. Otherwise staffing
            // waits STAFF_RESPAWN ticks, and in between orders are renewed every 1200 ticks.
            if (base.lastStaffCheck == 0 || now - base.lastStaffCheck >= STAFF_RESPAWN) staff(level, data, base);
            else if (now % 1_200 == 0) renewOrders(level, base);

            // Greets each qualifying player within 28 blocks of the anchor, compared squared as
            // 784, once per base through a persistent flag named by seenKey. The first such player
            // also marks the base discovered.
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_()
                    || player.m_20238_(Vec3.m_82512_(base.pos)) > 28.0 * 28.0) continue;
                if (!base.discovered) {
                    base.discovered = true;
                    data.m_77762_();
                }
                String key = seenKey(base);
                if (player.getPersistentData().m_128471_(key)) continue;
                player.getPersistentData().m_128379_(key, true);
                // Reputation picks the tone: -20 or lower warns the player off, 20 or higher
                // welcomes them, and -19 to 19 gets the neutral line. A reputation of exactly 20
                // therefore reads "Welcome back."
                int reputation = NpcApi.reputation(player, base.faction);
                String tone = reputation <= -20 ? "Keep your distance."
                    : reputation >= 20 ? "Welcome back." : "State your business.";
                player.m_213846_(Component.m_237113_(
                    "[" + base.faction + " outpost] " + tone));
            }
        }
    }

    /**
     * Places bases for factions still without one near a random living player once the configured
     * day is reached; a setting of 0 or less turns this off.
     */
    private static void fallback(ServerLevel level, FactionBaseData data) {
        int days = GartelioEvents.baseFallbackDay();
        // Day count is the level time divided by 24000 plus one. With days = 3 the fallback starts
        // at time 48000, since 48000 / 24000 + 1 = 3.
        if (days <= 0 || level.m_46468_() / 24_000L + 1 < days) return;
        List<ServerPlayer> players = level.m_6907_().stream()
            .filter(player -> !player.m_5833_() && player.m_6084_()).toList();
        if (players.isEmpty()) return;
        // Each faction without a base gets one attempt per fallback pass, each around an
        // independently drawn player.
        for (String faction : BaseRoster.factions()) {
            if (data.faction(faction) != null) continue;
            ServerPlayer anchor = players.get(level.f_46441_.m_188503_(players.size()));
            // The look vector is flattened to the horizontal plane and normalized. atan2 of its
            // negation gives the heading directly behind the player, and the random draw minus
            // 0.5, times π, turns it by up to a quarter turn each way for draws between 0 and 1.
            Vec3 look = anchor.m_20154_().m_82542_(1, 0, 1).m_82541_();
            double angle = Math.atan2(-look.f_82481_, -look.f_82479_)
                + (level.f_46441_.m_188500_() - 0.5) * Math.PI;
            // The hint lies 72 blocks plus a random draw bounded by 57 from the player, which is
            // 72 to 128 blocks when the draw ranges from 0 to 56.
            double distance = 72 + level.f_46441_.m_188503_(57);
            BlockPos hint = BlockPos.m_274561_(
                anchor.m_20185_() + Math.cos(angle) * distance, 64,
                anchor.m_20189_() + Math.sin(angle) * distance);
            if (globalProblem(level, data, hint, faction) != null) continue;
            // The hint takes each player's own Y before measuring, so the 56-block exclusion is
            // horizontal only. A site is abandoned if any player is that close.
            boolean nearbyPlayer = players.stream().anyMatch(player -> player
                .m_20238_(Vec3.m_82512_(hint).m_193103_(Direction.Axis.Y,
                    player.m_20186_())) < 56.0 * 56.0);
            if (nearbyPlayer) continue;
            // Uses the same 12-block radius and 6-block step as the new-chunk path, which is 25
            // grid positions.
            Search search = search(level, hint, 12, 6, faction);
            if (search.best() != null) create(level, data, search.best(), faction, "explored_fallback");
            else ApiSupport.LOGGER.debug("Fallback base {} near {} rejected: {}",
                faction, hint, search.summary());
        }
    }

    /**
     * The flag name depends only on base.id, so each player is greeted at most once per base.
     */
    static String seenKey(FactionBaseData.Base base) {
        return "GartelioFactionBaseSeen_" + base.id;
    }

    /**
     * Deterministic per world seed and chunk, so tick can recheck a queued key and get the same
     * faction. The seed is combined with the scaled chunk coordinates and scrambled by two
     * xor-shift steps around a multiply.
     */
    private static String candidateFaction(long seed, int x, int z) {
        long mixed = seed ^ x * 341_873_128_712L ^ z * 132_897_987_541L;
        mixed ^= mixed >>> 33;
        mixed *= -49_064_778_989_728_563L;
        mixed ^= mixed >>> 33;
        // Only results whose floorMod by 8 is 0 nominate a faction, roughly one chunk in eight.
        if (Math.floorMod(mixed, 8) != 0) return null;
        // Bits from 8 upward choose the faction index. floorMod keeps the index in range when the
        // int is negative: -3 with 4 factions gives index 1.
        return BaseRoster.factions().get(Math.floorMod((int) (mixed >>> 8),
            BaseRoster.factions().size()));
    }

    /**
     * Returns the first rule that forbids any base at pos for this faction, or null. The rules are
     * one base per faction, at least 256 blocks from world spawn (compared squared), and
     * data.occupiedNear with 256.0.
     */
    private static String globalProblem(ServerLevel level, FactionBaseData data,
        BlockPos pos, String faction) {
        if (data.faction(faction) != null) return "faction already has a base";
        if (pos.m_123331_(level.m_220360_()) < 256.0 * 256.0)
            return "too close to world spawn";
        if (data.occupiedNear(pos, 256.0)) return "too close to another base";
        return null;
    }

    /**
     * The default search surveys each column from its heightmap surface.
     */
    static Search search(ServerLevel level, BlockPos hint, int radius, int step,
        String faction) {
        return search(level, hint, radius, step, faction, true);
    }

    /**
     * Evaluates a grid around a hint. With {@code useHeightmap} each column is
     * surveyed from its surface height, otherwise from the hint's height.
     */
    static Search search(ServerLevel level, BlockPos hint, int radius, int step,
        String faction, boolean useHeightmap) {
        // Failures are counted per reason prefix, the text before the first colon, in a TreeMap,
        // so summary lists them alphabetically.
        Map<String, Integer> failures = new TreeMap<>();
        Site best = null;
        Site hintSite = null;
        int tested = 0;
        // Grid offsets run from -radius to radius in steps of step. Radius 12 with step 6 gives 5
        // by 5 = 25 positions; radius 16 with step 4 gives 9 by 9 = 81.
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                int x = hint.m_123341_() + dx;
                int z = hint.m_123343_() + dz;
                // Columns whose position at the hint's Y is not loaded are skipped and not counted
                // in tested.
                if (!level.m_46749_(new BlockPos(x, hint.m_123342_(), z))) continue;
                int startY = useHeightmap
                    ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                    : hint.m_123342_();
                Site candidate = survey(level, new BlockPos(x, startY, z), faction);
                ++tested;
                if (dx == 0 && dz == 0) hintSite = candidate;
                if (candidate.problem() == null) {
                    // The lowest terraform cost wins. On a tie, the earlier position in x-then-z
                    // order is kept.
                    if (best == null || candidate.cost() < best.cost()) best = candidate;
                } else failures.merge(candidate.problem().split(":", 2)[0], 1, Integer::sum);
            }
        }
        // If the centre column was skipped, a failure with reason "chunk not loaded: center" is
        // recorded so summary can always report the centre.
        if (hintSite == null) hintSite = Site.fail(hint, "chunk not loaded: center");
        return new Search(best, failures, tested, hintSite);
    }

    /**
     * Result of surveying one position. anchor is the base origin one block above floor, cost is
     * the total cut and fill, and a non-null problem marks a rejected site.
     */
    record Site(BlockPos anchor, int floor, int cost, String problem) {
        /**
         * Failed sites get cost Integer.MAX_VALUE and a floor one below the given position.
         */
        static Site fail(BlockPos pos, String reason) {
            return new Site(pos, pos.m_123342_() - 1, Integer.MAX_VALUE, reason);
        }
    }

    /**
     * closest holds the site at the search centre, not the nearest valid one, and tried counts
     * only loaded columns.
     */
    record Search(Site best, Map<String, Integer> reasons, int tried, Site closest) {
        /**
         * True when nothing fitted and either no column was loaded or every counted failure had
         * the prefix "chunk not loaded". tick uses this to keep a key for a retry instead of
         * discarding it.
         */
        boolean onlyUnloaded() {
            return best == null && (tried == 0
                || reasons.keySet().equals(Set.of("chunk not loaded")));
        }

        /**
         * Example output: "no valid site among 25 positions: obstacle x4; too steep x21; here ->
         * too steep: ...".
         */
        String summary() {
            StringBuilder summary = new StringBuilder(
                "no valid site among " + tried + " positions:");
            reasons.forEach((reason, count) -> summary.append(' ').append(reason)
                .append(" x").append(count).append(';'));
            return summary + " here -> " + closest.problem();
        }
    }

    /** Returns why a base could not stand at the hint, or null if it fits. */
    static String footprintProblem(ServerLevel level, BlockPos hint, String faction) {
        // Runs the same survey as the grid search, at one exact position and height.
        return survey(level, hint, faction).problem();
    }

    /**
     * Tests one footprint, placed by the layout's anchor offsets at the hint. Each column is first
     * scanned down from hint Y + 8 to find ground. The median ground height then becomes the
     * floor, and each column is checked for cut, fill, clearance and trees. The first problem
     * found comes back as a failed Site.
     */
    static Site survey(ServerLevel level, BlockPos hint, String faction) {
        BaseRoster.Layout layout = BaseRoster.layout(faction, BaseRoster.CURRENT_MODEL);
        int width = layout.width();
        int depth = layout.depth();
        int interior = layout.height();
        int scanTop = hint.m_123342_() + 8;
        // The downward scan stops 12 blocks below the hint, or sooner at the level's lower bound.
        int minimumY = Math.max(hint.m_123342_() - 12, level.m_141937_() + 1);
        // Rejects hints too near the lower bound, or where the scan top plus the interior height
        // would reach the upper bound.
        if (hint.m_123342_() - 4 - 2 < level.m_141937_() || scanTop + interior >= level.m_151558_())
            return Site.fail(hint, "invalid height: " + hint.m_123342_());
        if (level.m_215082_().m_230407_(layout.template()).isEmpty())
            return Site.fail(hint, "missing structure template: " + layout.template());
        // minX and minZ are the footprint's low corner, chosen so that the layout's anchor column
        // lands on the hint.
        int minX = hint.m_123341_() - layout.anchorX();
        int minZ = hint.m_123343_() - layout.anchorZ();
        // ground[x * depth + z] holds each column's ground Y.
        int[] ground = new int[width * depth];
        int trees = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = 0; x < width; ++x) for (int z = 0; z < depth; ++z) {
            int top = Integer.MIN_VALUE;
            // Fluid anywhere in the scan fails the site. Tree blocks are counted and passed,
            // removable blocks are passed, and the first remaining block decides the column.
            for (int y = scanTop; y >= minimumY; --y) {
                pos.m_122178_(minX + x, y, minZ + z);
                if (!level.m_46749_(pos)) return Site.fail(hint, "chunk not loaded: " + pos.m_123344_());
                BlockState state = level.m_8055_(pos);
                if (!state.m_60819_().m_76178_()) return Site.fail(hint,
                    "water or lava: " + pos.m_123344_());
                if (treeBlock(state)) { ++trees; continue; }
                if (removable(level, pos, state)) continue;
                // A solid block at scanTop itself is an obstacle. Lower down, a block that passes
                // the block-entity and first tag checks becomes ground only if m_60783_ holds for
                // its upward face and it lacks the second tag; otherwise the column is unsupported
                // ground.
                if (y != scanTop && !state.m_155947_() && !state.m_204336_(BlockTags.f_13106_)) {
                    if (state.m_60783_(level, pos, Direction.UP)
                        && !state.m_204336_(BlockTags.f_13047_)) { top = y; break; }
                    return Site.fail(hint, "unsupported ground: " + describe(state) + " at " + pos.m_123344_());
                }
                return Site.fail(hint, "obstacle: " + describe(state) + " at " + pos.m_123344_());
            }
            // Reaching minimumY without finding ground rejects the site.
            if (top == Integer.MIN_VALUE) return Site.fail(hint, "no ground: " + (minX + x) + ", " + (minZ + z));
            ground[x * depth + z] = top;
        }

        // The floor is the median ground height, the upper middle one for even counts: heights 63,
        // 64, 64, 66 sort to index 2, so the floor is 64.
        int[] sorted = ground.clone();
        Arrays.sort(sorted);
        int floorY = sorted[sorted.length / 2];
        int cost = 0;
        for (int x = 0; x < width; ++x) for (int z = 0; z < depth; ++z) {
            int terrain = ground[x * depth + z];
            int delta = terrain - floorY;
            // Blocks that would be cut must be natural terrain; any other block here is reported
            // as an obstacle.
            for (int y = floorY + 1; y <= terrain; ++y) {
                BlockState state = level.m_8055_(pos.m_122178_(minX + x, y, minZ + z));
                if (!naturalTerrain(state)) return Site.fail(hint,
                    "obstacle: " + describe(state) + " at " + pos.m_123344_());
            }
            // With floor 64, a column at 67 (delta 3) or at 60 (delta -4) passes, while 68 or 59
            // fails as too steep.
            if (delta > MAX_CUT || delta < -MAX_FILL) return Site.fail(hint,
                "too steep: " + (minX + x) + ", " + terrain + ", " + (minZ + z)
                    + " is " + delta + " from floor " + floorY);
            // Clearance is checked up to floorY + interior - 1. Blocks from the ground up to
            // scanTop were already scanned in the first pass, so this loop starts above whichever
            // is higher.
            for (int y = Math.max(terrain, scanTop) + 1; y < floorY + interior; ++y) {
                BlockState state = level.m_8055_(pos.m_122178_(minX + x, y, minZ + z));
                if (treeBlock(state)) ++trees;
                else if (!removable(level, pos, state))
                    return Site.fail(hint, "obstacle: " + describe(state) + " at " + pos.m_123344_());
            }
            // Each cut or filled block adds one to cost: deltas of 2, -1 and 0 add 3.
            cost += Math.abs(delta);
        }
        // Trees counted in both scans share one budget; a 120-column footprint fails at 37 tree
        // blocks.
        if (trees > width * depth * MAX_TREES_PER_100 / 100)
            return Site.fail(hint, "too many trees: " + trees + " trunk blocks");
        if (cost > width * depth * MAX_TERRAFORM_PER_100 / 100)
            return Site.fail(hint, "too much terraforming: " + cost + " blocks");
        // The anchor keeps the hint's x and z and sits on the first layer above the floor.
        return new Site(new BlockPos(hint.m_123341_(), floorY + 1, hint.m_123343_()), floorY, cost, null);
    }

    /**
     * Decides whether a block may be cleared. Air passes; states rejected by the fluid,
     * block-entity or negative m_60800_ checks stay. Leaves pass only when their
     * LeavesBlock.f_54419_ property is false, and anything else passes only through the listed
     * checks, slabs, one tag or the named blocks.
     */
    private static boolean removable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return true;
        if (!state.m_60819_().m_76178_() || state.m_155947_()
            || state.m_60800_(level, pos) < 0) return false;
        if (state.m_60734_() instanceof LeavesBlock) return !state.m_61143_(LeavesBlock.f_54419_);
        return state.m_247087_() || state.m_60812_(level, pos).m_83281_()
            || state.m_60734_() instanceof SlabBlock || state.m_204336_(BlockTags.f_215838_)
            || state.m_60713_(Blocks.f_152543_) || state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50133_)
            || state.m_60713_(Blocks.f_50186_) || state.m_60713_(Blocks.f_50571_);
    }

    /**
     * Blocks counted as tree: one tag plus three specific blocks. survey limits their number and
     * terraform clears them.
     */
    private static boolean treeBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_215839_) || state.m_60713_(Blocks.f_50182_)
            || state.m_60713_(Blocks.f_50180_) || state.m_60713_(Blocks.f_50181_);
    }

    /**
     * Only these tagged or listed blocks without a block entity may be cut away; survey fails the
     * site on any other block between the floor and a column's ground.
     */
    private static boolean naturalTerrain(BlockState state) {
        return !state.m_155947_() && (state.m_204336_(BlockTags.f_144274_)
            || state.m_204336_(BlockTags.f_13029_) || state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(BlockTags.f_198156_)
            || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
            || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152481_));
    }

    /**
     * Registry name for messages; String.valueOf turns a missing key into "null" rather than
     * failing.
     */
    private static String describe(BlockState state) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    /**
     * Reshapes the footprint checked by survey: it clears the interior, strips tree remains above
     * the roof and fills low columns. It relies on the floor and anchor of a valid Site computed
     * for the same faction layout.
     */
    static void terraform(ServerLevel level, Site site, String faction) {
        BaseRoster.Layout layout = BaseRoster.layout(faction, BaseRoster.CURRENT_MODEL);
        int width = layout.width();
        int depth = layout.depth();
        int interior = layout.height();
        int floorY = site.floor();
        int minX = site.anchor().m_123341_() - layout.anchorX();
        int minZ = site.anchor().m_123343_() - layout.anchorZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < width; ++x) for (int z = 0; z < depth; ++z) {
            // From floorY + interior + 1 down to floorY + 1, every non-air block below floorY +
            // interior is cleared; the top two layers lose only removable or tree blocks.
            for (int y = floorY + interior + 1; y > floorY; --y) {
                BlockState state = level.m_8055_(pos.m_122178_(minX + x, y, minZ + z));
                if (!state.m_60795_() && (y < floorY + interior || removable(level, pos, state)
                    || treeBlock(state)))
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), TERRAFORM_FLAGS);
            }
            // Above that, up to 22 more layers of trunk and eligible leaves are cleared. Air is
            // passed over, and the first other block ends the sweep for that column.
            for (int y = floorY + interior + 2; y < floorY + interior + 24; ++y) {
                BlockState state = level.m_8055_(pos.m_122178_(minX + x, y, minZ + z));
                if (treeBlock(state) || state.m_60734_() instanceof LeavesBlock
                    && !state.m_61143_(LeavesBlock.f_54419_))
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), TERRAFORM_FLAGS);
                else if (!state.m_60795_()) break;
            }
            // Fills from floorY downward until the first block that is neither removable nor tree,
            // for at most five layers. A column whose ground is at floor - 4 gets floorY - 3
            // through floorY filled, four blocks, which matches MAX_FILL.
            for (int y = floorY; y >= floorY - 4; --y) {
                BlockState state = level.m_8055_(pos.m_122178_(minX + x, y, minZ + z));
                if (!removable(level, pos, state) && !treeBlock(state)) break;
                level.m_7731_(pos, Blocks.f_50493_.m_49966_(), TERRAFORM_FLAGS);
            }
        }
    }

    /**
     * Turns a surveyed Site into a base: it checks the template, terraforms, places the template
     * at the layout's start corner, then records, stocks and staffs the base. Returns null when
     * the template is missing or placement reports failure; data gains the base only after
     * placement succeeds.
     */
    private static FactionBaseData.Base create(ServerLevel level, FactionBaseData data,
        Site site, String faction, String origin) {
        BlockPos pos = site.anchor();
        BaseRoster.Layout layout = BaseRoster.layout(faction, BaseRoster.CURRENT_MODEL);
        BlockPos min = layout.start(pos);
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(layout.template());
        if (template.isEmpty()) return null;
        terraform(level, site, faction);
        if (!template.get().m_230328_(level, min, min, new StructurePlaceSettings()
            .m_74392_(true), level.m_213780_(), 3)) return null;
        FactionBaseData.Base base = data.add(faction, pos, 0, origin);
        stock(level, base);
        staff(level, data, base);
        ApiSupport.LOGGER.info("Faction base {} {} placed at {}", base.id, faction, pos);
        return base;
    }

    /**
     * For each barrel marker holding a container, slots 0 to 2 are replaced. Slot 0 gets the
     * amount from the profile's bread(), slot 1 two items, and slot 2 a bandage when the stack
     * check passes. Markers without a container are skipped.
     */
    private static void stock(ServerLevel level, FactionBaseData.Base base) {
        for (int[] marker : BaseRoster.layout(base).barrels()) {
            BlockEntity entity = level.m_7702_(BaseRoster.layout(base).at(base.pos, marker));
            if (!(entity instanceof Container container)) continue;
            // Keeps NPCs from scavenging the base stockpile.
            entity.getPersistentData().m_128379_("GartelioNpcNoScavenge", true);
            container.m_6836_(0, new ItemStack(Items.f_42406_,
                BaseRoster.profile(base.faction).bread()));
            container.m_6836_(1, new ItemStack(Items.f_42416_, 2));
            ItemStack bandage = ApiSupport.stack("apocalypsenow:bandage", 1);
            if (!bandage.m_41619_()) container.m_6836_(2, bandage);
            entity.m_6596_();
        }
    }

    /**
     * Re-staffs a base whose staffing interval is due and whose surroundings are loaded;
     * lastStaffCheck is updated only when the pass runs to the end.
     */
    private static void staff(ServerLevel level, FactionBaseData data, FactionBaseData.Base base) {
        long now = level.m_46467_();
        if (base.lastStaffCheck != 0 && now - base.lastStaffCheck < STAFF_RESPAWN) return;
        BaseRoster.Slot[] slots = BaseRoster.layout(base).slots();
        // Every chunk within 24 blocks of the anchor must be present: for anchor x 100 that is
        // chunk columns 76 >> 4 = 4 through 124 >> 4 = 7. A missing chunk ends the pass early, so
        // staffing is retried on the next 200-tick pass.
        for (int cx = base.pos.m_123341_() - 24 >> 4; cx <= base.pos.m_123341_() + 24 >> 4; ++cx)
            for (int cz = base.pos.m_123343_() - 24 >> 4; cz <= base.pos.m_123343_() + 24 >> 4; ++cz)
                if (level.m_7726_().m_7131_(cx, cz) == null) return;

        String survivor = "apocalypsenow:survivor_";
        NpcFactions.Definition baseFaction = NpcFactions.get(base.faction);
        // Without a faction definition or survivor variants, nothing is spawned and the interval
        // is not reset.
        if (baseFaction == null || baseFaction.survivorVariants().isEmpty()) return;
        while (base.staff.size() < slots.length) base.staff.add(VACANT);
        // Tracks UUIDs already kept in this pass. A mob recorded in two slots stays only in the
        // first, and the later slot is refilled.
        Set<UUID> encountered = new HashSet<>();

        for (int index = 0; index < slots.length; ++index) {
            UUID id = base.staff.get(index);
            // Slots without a profession are only filled by a recorded guest.
            CompoundTag refugee = "none".equals(slots[index].profession())
                ? base.guests.get(slots[index].id()) : null;
            // A guest slot with no recorded guest is emptied.
            if ("none".equals(slots[index].profession()) && refugee == null) {
                base.staff.set(index, VACANT);
                continue;
            }
            // A recorded resident is kept when its UUID has not been seen yet, resolves to a
            // living Mob and has an NPC identity of this base's faction; it only gets its
            // profession and routine reapplied.
            if (!VACANT.equals(id) && encountered.add(id)
                && level.m_8791_(id) instanceof Mob existing && existing.m_6084_()
                && NpcApi.identity(existing).filter(identity -> base.faction.equals(identity.faction())).isPresent()) {
                profession(base, existing, index);
                routine(base, existing, index);
                continue;
            }
            // Any other recorded UUID is cleared before spawning, so a failed spawn leaves the
            // slot vacant.
            if (!VACANT.equals(id)) base.staff.set(index, VACANT);
            BlockPos spawnAt = BaseRoster.layout(base).at(base.pos, slots[index].post());
            Mob mob = null;
            // Up to three spawn attempts at the slot's post. The type comes from the guest
            // record's Type, or from the survivor prefix plus the faction's variant for this
            // index.
            for (int attempt = 0; attempt < 3 && mob == null; ++attempt) {
                if (GartelioEvents.spawn(level, spawnAt, refugee != null
                    ? refugee.m_128461_("Type") : survivor
                        + baseFaction.variant(index),
                    base.id, true) instanceof Mob spawned) mob = spawned;
            }
            if (mob == null) {
                ApiSupport.LOGGER.warn("Could not spawn {} resident at {} in base {}", slots[index].id(), spawnAt, base.id);
                continue;
            }
            // A resident only stays if it can be assigned to the base's faction.
            ApiResult assigned = NpcApi.assignFaction(mob, base.faction);
            // A mob that cannot join the faction is given up on, and the slot stays vacant until
            // the next pass.
            if (!assigned.ok()) {
                ApiSupport.LOGGER.warn("Could not assign {} resident at {} to {}: {}",
                    slots[index].id(), spawnAt, base.faction, assigned.message());
                mob.m_146870_();
                continue;
            }
            if (refugee != null) HavenRefuge.name(mob, refugee);
            base.staff.set(index, mob.m_20148_());
            profession(base, mob, index);
            routine(base, mob, index);
            // Slot 0 gets the contact marker, guest slots the guest marker and every other slot
            // its profession.
            mob.m_20049_("lazarusevents:base_" + (index == 0 ? "contact"
                : refugee != null ? "guest" : slots[index].profession()));
            // Only newly spawned residents get their order here; kept residents rely on
            // renewOrders.
            order(level, base, mob);
        }
        base.lastStaffCheck = now;
        data.m_77762_();
    }

    /** Reapplies profession and routine to loaded residents and reissues orders that drifted. */
    private static void renewOrders(ServerLevel level, FactionBaseData.Base base) {
        BaseRoster.Slot[] slots = BaseRoster.layout(base).slots();
        // Bounded by both lists, so neither a shorter staff list nor a smaller layout is indexed
        // past its end.
        for (int index = 0; index < Math.min(base.staff.size(), slots.length); ++index) {
            if (!(level.m_8791_(base.staff.get(index)) instanceof Mob mob)
                || !mob.m_6084_()) continue;
            profession(base, mob, index);
            routine(base, mob, index);
            var stored = NpcApi.assignment(mob);
            BlockPos expectedAnchor = BaseRoster.layout(base).at(base.pos, slots[index].post());
            ScenarioOrder expectedOrder = slots[index].guard()
                ? ScenarioOrder.GUARD_AREA : ScenarioOrder.WAIT;
            // The order is reissued when no assignment is stored or when its owner, base id, order
            // type or anchor position differs. When it still matches, patrol-duty residents only
            // get their route reapplied, since order would set it as well.
            if (stored.isEmpty() || !stored.get().owner().equals(OWNER)
                || !stored.get().encounterId().equals(base.id)
                || stored.get().order() != expectedOrder
                || !stored.get().anchor().m_122646_().equals(expectedAnchor))
                order(level, base, mob);
            else if (slots[index].duty() == BaseRoster.Duty.PATROL)
                patrol(base, mob, index);
        }
    }

    /**
     * Slots whose profession is "none" are skipped. Others are assigned lazarusnpcs:<profession>
     * under the base id, and a refusal is only logged.
     */
    private static void profession(FactionBaseData.Base base, Mob mob, int slot) {
        String profession = BaseRoster.layout(base).slots()[slot].profession();
        if ("none".equals(profession)) return;
        ApiResult result = NpcApi.assignProfession(mob,
            new ResourceLocation("lazarusnpcs", profession), base.id);
        if (!result.ok()) ApiSupport.LOGGER.warn(
            "Cannot assign {} to base {} member {}: {}",
            profession, base.id, mob.m_20148_(), result.message());
    }

    /**
     * Builds one Activity per post listed in the slot, cycling a three-step pattern: guards use
     * LOOKOUT, PATROL, LOOKOUT and others WORK, SOCIAL, EAT. A non-guard with four posts therefore
     * gets WORK, SOCIAL, EAT, WORK. The first activity gets 5 as its last argument and the rest
     * get 2.
     */
    private static void routine(FactionBaseData.Base base, Mob mob, int slot) {
        BaseRoster.Layout layout = BaseRoster.layout(base);
        BaseRoster.Slot role = layout.slots()[slot];
        List<Activity> activities = new ArrayList<>();
        Activity.Kind[] daily = role.guard()
            ? new Activity.Kind[]{Activity.Kind.LOOKOUT, Activity.Kind.PATROL, Activity.Kind.LOOKOUT}
            : new Activity.Kind[]{Activity.Kind.WORK, Activity.Kind.SOCIAL, Activity.Kind.EAT};
        for (int index = 0; index < role.activities().length; ++index) activities.add(new Activity(
            daily[index % daily.length], layout.at(base.pos, role.activities()[index]),
            index == 0 ? 5 : 2));
        // Defense posts are shared round-robin by slot: slot 5 with three posts uses post 5 % 3 =
        // 2.
        int[] defense = layout.defensePosts()[slot % layout.defensePosts().length];
        ApiResult result = NpcApi.setRoutine(mob,
            new Routine(base.id, activities, role.night(),
                role.bed() == null ? null : layout.at(base.pos, role.bed()),
                layout.at(base.pos, layout.shelter()),
                layout.at(base.pos, defense)));
        if (!result.ok()) ApiSupport.LOGGER.warn("Routine rejected for base {} slot {}: {}",
            base.id, role.id(), result.message());
    }

    /**
     * Issues this base's order at the slot's post: GUARD_AREA for guard slots and WAIT otherwise,
     * with radius 5 for sentries and 10 for everyone else.
     */
    private static void order(ServerLevel level, FactionBaseData.Base base, Mob mob) {
        BaseRoster.Slot[] slots = BaseRoster.layout(base).slots();
        // The slot comes from the mob's position in staff. An unlisted mob (index -1) is treated
        // as slot 0, and an index past the layout as the last slot.
        int slot = Math.min(Math.max(0, base.staff.indexOf(mob.m_20148_())), slots.length - 1);
        BaseRoster.Slot role = slots[slot];
        BlockPos anchor = BaseRoster.layout(base).at(base.pos, role.post());
        int radius = role.duty() == BaseRoster.Duty.SENTRY ? 5 : 10;
        NpcApi.assign(mob, new ScenarioAssignment(OWNER, base.id,
            role.guard() ? ScenarioOrder.GUARD_AREA : ScenarioOrder.WAIT,
            GlobalPos.m_122643_(level.m_46472_(), anchor), null, radius,
            ORDER_RENEWAL, 4));
        if (role.duty() == BaseRoster.Duty.PATROL) patrol(base, mob, slot);
    }

    /**
     * Converts the slot's route points into world positions relative to the base anchor and hands
     * them to NpcApi under OWNER and the base id; a refusal is only logged.
     */
    private static void patrol(FactionBaseData.Base base, Mob mob, int slot) {
        BaseRoster.Layout layout = BaseRoster.layout(base);
        ApiResult result = NpcApi.setPatrolRoute(mob, OWNER, base.id,
            Arrays.stream(layout.slots()[slot].route()).map(point -> layout.at(base.pos, point)).toList());
        if (!result.ok()) ApiSupport.LOGGER.warn(
            "Patrol route rejected for base {} slot {}: {}", base.id, slot, result.message());
    }

    /**
     * When a recorded resident joins the overworld, its routine is reapplied in a later server
     * task, after checking that it is still alive and in the base's faction. Only the first base
     * listing the UUID is used.
     */
    @SubscribeEvent
    public void residentLoaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || level.m_46472_() != Level.f_46428_
            || !(event.getEntity() instanceof Mob mob)) return;
        for (FactionBaseData.Base base : FactionBaseData.get(level).bases) {
            int slot = base.staff.indexOf(mob.m_20148_());
            // UUIDs at staff positions past the layout's slots are ignored.
            if (slot < 0 || slot >= BaseRoster.layout(base).slots().length) continue;
            level.m_7654_().execute(() -> {
                if (mob.m_6084_() && NpcApi.identity(mob).filter(identity -> base.faction.equals(identity.faction())).isPresent()) routine(base, mob, slot);
            });
            return;
        }
    }

    /**
     * Frees the dead entity's slot in the first base that lists it. Setting lastStaffCheck to the
     * death time makes the replacement wait a full STAFF_RESPAWN, 24000 ticks, from this death.
     */
    @SubscribeEvent
    public void died(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
            || level.m_46472_() != Level.f_46428_) return;
        FactionBaseData data = FactionBaseData.get(level);
        for (FactionBaseData.Base base : data.bases) {
            int slot = base.staff.indexOf(event.getEntity().m_20148_());
            if (slot < 0) continue;
            base.staff.set(slot, VACANT);
            // Losing slot 0 tries to move a living guard into it at once.
            if (slot == 0) promote(level, base);
            base.lastStaffCheck = level.m_46467_();
            data.m_77762_();
            return;
        }
    }

    /**
     * The candidate must be a loaded, living Mob in a guard slot from index 1 up and must accept a
     * WAIT assignment at the leader's post with radius 9. Its old slot becomes vacant for the next
     * staffing pass, and leaderReadyAt is set STAFF_RESPAWN ticks ahead.
     */
    private static void promote(ServerLevel level, FactionBaseData.Base base) {
        // The first living guard that accepts the leader's post takes over slot 0.
        if (base.staff.isEmpty() || !VACANT.equals(base.staff.get(0))) return;
        BaseRoster.Slot[] slots = BaseRoster.layout(base).slots();
        for (int index = 1; index < Math.min(slots.length, base.staff.size()); ++index) {
            if (!slots[index].guard()) continue;
            UUID id = base.staff.get(index);
            if (!(level.m_8791_(id) instanceof Mob mob) || !mob.m_6084_()) continue;
            BlockPos leaderPost = BaseRoster.layout(base).at(base.pos, slots[0].post());
            var assigned = NpcApi.assign(mob, new ScenarioAssignment(
                OWNER, base.id, ScenarioOrder.WAIT,
                GlobalPos.m_122643_(level.m_46472_(), leaderPost), null, 9,
                ORDER_RENEWAL, 4));
            if (!assigned.ok()) continue;
            base.staff.set(0, id);
            base.staff.set(index, VACANT);
            base.leaderReadyAt = level.m_46467_() + STAFF_RESPAWN;
            profession(base, mob, 0);
            routine(base, mob, 0);
            return;
        }
    }

    /**
     * Registers /lazarusbase behind source.m_6761_(2). list, locate, inspect, roles and check only
     * report; create, expedition and mission recon or theft change the world or start events.
     * Faction arguments are single words with faction name suggestions.
     */
    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("lazarusbase")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
            .then(Commands.m_82127_("locate").then(Commands.m_82129_("faction", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(BaseRoster.factions(), b))
                .executes(c -> locate(c.getSource(), StringArgumentType.getString(c, "faction")))))
            .then(Commands.m_82127_("inspect").executes(c -> inspect(c.getSource())))
            .then(Commands.m_82127_("roles").executes(c -> roles(c.getSource())))
            .then(Commands.m_82127_("expedition").executes(c -> expedition(c.getSource())))
            .then(Commands.m_82127_("mission")
                .then(Commands.m_82127_("recon").executes(c -> mission(c.getSource(), false)))
                .then(Commands.m_82127_("theft").executes(c -> mission(c.getSource(), true))))
            .then(Commands.m_82127_("check").then(Commands.m_82129_("faction", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(BaseRoster.factions(), b))
                .executes(c -> check(c.getSource(), StringArgumentType.getString(c, "faction")))))
            .then(Commands.m_82127_("create").then(Commands.m_82129_("faction", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(BaseRoster.factions(), b))
                .executes(c -> createCommand(c.getSource(), StringArgumentType.getString(c, "faction"))))));
    }

    /**
     * Prints one line per base with its non-vacant staff count and stock. The command result is
     * the number of bases.
     */
    private static int list(CommandSourceStack source) {
        FactionBaseData data = FactionBaseData.get(source.m_81377_().m_129783_());
        if (data.bases.isEmpty()) source.m_288197_(() -> Component.m_237113_("No faction bases yet."), false);
        for (FactionBaseData.Base base : data.bases) source.m_288197_(() -> Component.m_237113_(
            base.faction + " " + base.id + " at " + base.pos.m_123344_()
                + "; garrison " + base.staff.stream().filter(id -> !VACANT.equals(id)).count()
                + "; stock " + base.stock), false);
        return data.bases.size();
    }

    /**
     * Returns 1 when the faction has a registered base, and 0 with an error message otherwise.
     */
    private static int locate(CommandSourceStack source, String faction) {
        FactionBaseData.Base base = FactionBaseData.get(source.m_81377_().m_129783_()).faction(faction);
        if (base == null) {
            source.m_81352_(Component.m_237113_("No registered base for " + faction + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(faction + " base " + base.id
            + " at " + base.pos.m_123344_()), false);
        return 1;
    }

    /**
     * Looks up the base within 32 blocks of the source. assigned counts non-vacant staff entries,
     * while loaded counts only those whose UUID currently resolves to a Mob in the level.
     */
    private static int inspect(CommandSourceStack source) {
        FactionBaseData.Base base = FactionBaseData.get(source.m_81377_().m_129783_())
            .near(BlockPos.m_274446_(source.m_81371_()), 32.0);
        if (base == null) {
            source.m_81352_(Component.m_237113_("No base within 32 blocks."));
            return 0;
        }
        long loaded = base.staff.stream().filter(id -> !VACANT.equals(id)
            && source.m_81377_().m_129783_().m_8791_(id) instanceof Mob).count();
        source.m_288197_(() -> Component.m_237113_(base.faction + " " + base.id
            + "; template v" + base.model + "; position " + base.pos.m_123344_()
            + "; origin " + base.origin + "; assigned "
            + base.staff.stream().filter(id -> !VACANT.equals(id)).count()
            + "; loaded " + loaded + "; stock " + base.stock
            + "; leader ready at " + base.leaderReadyAt), false);
        return 1;
    }

    /**
     * The player lookup throws CommandSyntaxException for non-player sources; that becomes an
     * error message and result 0.
     */
    private static int expedition(CommandSourceStack source) {
        try {
            return FactionExpeditions.force(source.m_81375_()) ? 1 : 0;
        } catch (CommandSyntaxException ex) {
            source.m_81352_(Component.m_237113_("A player must run this command."));
            return 0;
        }
    }

    /**
     * theft selects the theft mission test, otherwise recon; non-player sources get the same error
     * as expedition.
     */
    private static int mission(CommandSourceStack source, boolean theft) {
        try {
            return FactionMissions.offerTest(source.m_81375_(), theft) ? 1 : 0;
        } catch (CommandSyntaxException ex) {
            source.m_81352_(Component.m_237113_("A player must run this command."));
            return 0;
        }
    }

    /**
     * Lists every layout slot with its resident UUID. Slots past the end of the staff list print
     * as vacant.
     */
    private static int roles(CommandSourceStack source) {
        FactionBaseData.Base base = FactionBaseData.get(source.m_81377_().m_129783_())
            .near(BlockPos.m_274446_(source.m_81371_()), 32.0);
        if (base == null) {
            source.m_81352_(Component.m_237113_("No base within 32 blocks."));
            return 0;
        }
        BaseRoster.Slot[] slots = BaseRoster.layout(base).slots();
        for (int index = 0; index < slots.length; ++index) {
            // Copies the loop index into an effectively final variable for the message lambda.
            int slot = index;
            UUID id = index < base.staff.size() ? base.staff.get(index) : VACANT;
            source.m_288197_(() -> Component.m_237113_(slots[slot].id() + " ("
                + slots[slot].profession() + "): " + (VACANT.equals(id) ? "vacant" : id)), false);
        }
        return 1;
    }

    /**
     * Operator creation at the source position. It applies the same global rules as automatic
     * placement but searches a wider grid: radius 16 with step 4, 81 positions.
     */
    private static int createCommand(CommandSourceStack source, String faction) {
        if (BaseRoster.profile(faction) == null) {
            source.m_81352_(Component.m_237113_("Choose a faction with a base profile: "
                + BaseRoster.factions()));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        if (level.m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237113_("Bases only belong in the Overworld."));
            return 0;
        }
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());
        FactionBaseData data = FactionBaseData.get(level);
        String problem = globalProblem(level, data, pos, faction);
        if (problem != null) {
            source.m_81352_(Component.m_237113_("Base rejected at " + pos.m_123344_()
                + ": " + problem));
            return 0;
        }
        Search search = search(level, pos, 16, 4, faction);
        if (search.best() == null) {
            source.m_81352_(Component.m_237113_("Base rejected near " + pos.m_123344_()
                + ": " + search.summary()));
            return 0;
        }
        FactionBaseData.Base base = create(level, data, search.best(), faction, "operator");
        // create runs terraform before placing the template, so the area is already reshaped when
        // this failure is reported.
        if (base == null) {
            source.m_81352_(Component.m_237113_("Structure placement failed; no base was registered."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Created " + faction + " base " + base.id
            + " at " + base.pos.m_123344_() + " (terraformed "
            + search.best().cost() + " blocks)"), false);
        return 1;
    }

    /**
     * Reports the global rules and runs the same search even when a rule blocks placement. Returns
     * 1 only when a site fits and no global rule blocks it.
     */
    private static int check(CommandSourceStack source, String faction) {
        if (BaseRoster.profile(faction) == null) {
            source.m_81352_(Component.m_237113_("Choose a faction with a base profile: "
                + BaseRoster.factions()));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());
        String global = level.m_46472_() != Level.f_46428_
            ? "bases only belong in the Overworld"
            : globalProblem(level, FactionBaseData.get(level), pos, faction);
        Search search = search(level, pos, 16, 4, faction);
        if (global != null) source.m_81352_(Component.m_237113_("Placement blocked: " + global));
        if (search.best() == null) {
            source.m_81352_(Component.m_237113_("Terrain near " + pos.m_123344_()
                + ": " + search.summary()));
            return 0;
        }
        // The rejected count is the sum of the per-reason failures: with 81 positions tried and 60
        // rejected, 21 sites fitted.
        source.m_288197_(() -> Component.m_237113_("Best " + faction + " site at "
            + search.best().anchor().m_123344_() + ": terraform " + search.best().cost()
            + " blocks; "
            + search.reasons().values().stream().mapToInt(Integer::intValue).sum()
            + " of " + search.tried() + " positions rejected "
            + search.reasons()), false);
        return global == null ? 1 : 0;
    }
}
