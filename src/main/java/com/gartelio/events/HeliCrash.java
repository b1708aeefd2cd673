/*
 * Stages a crashed-helicopter encounter around a player. register sets up a two-step rescue task
 * and two pilot dialogues. find samples random spots until one passes the flat, sky and view
 * checks, and place then builds a rotated wreck on it with a fire, smoking campfires, loot crates,
 * armored zombies and sometimes a wounded pilot. place returns an NBT tag of positions and the
 * next horde time, which tick reads on each call to put out the fire, stop the smoke and send
 * zombie waves at players in range. The dialogues and Listener move the pilot from waiting, to
 * following the player, to rescued.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class HeliCrash {
    /**
     * tick handles only encounters whose type equals this string and skips all others.
     */
    static final String TYPE = "heli_crash";
    /**
     * Game ticks measured from encounter.created; the fire is removed once an encounter reaches
     * this age.
     */
    static final long FIRE_TICKS = 24000L;
    /**
     * Age at which the campfires stop smoking, twice FIRE_TICKS; horde waves also stop at this
     * age.
     */
    static final long SMOKE_TICKS = 48000L;
    /**
     * Upper bound on live horde zombies per encounter; a wave spawns min(1 to 3, HORDE_CAP -
     * alive), so with 11 alive at most one spawns, and with 12 or more the loop does not run.
     */
    static final int HORDE_CAP = 12;
    /**
     * FIRE holds one packed block position and SMOKE an array of two; tick removes each key once
     * handled, so each cleanup happens only once.
     */
    static final String FIRE = "Fire";
    static final String SMOKE = "Smoke";
    /**
     * Game time at which the next horde wave may spawn; tick moves it 2400 ticks ahead each time a
     * wave fires.
     */
    static final String NEXT_HORDE = "NextHorde";
    /**
     * Owner id on every pilot assignment; isPilot matches it together with the encounter id.
     */
    static final ResourceLocation OWNER = ApiSupport.id("heli_pilot");
    static final ResourceLocation TASK = ApiSupport.id("heli_pilot_rescue");
    private static final ResourceLocation PLEA = ApiSupport.id("heli_pilot_plea");
    private static final ResourceLocation THANKS = ApiSupport.id("heli_pilot_thanks");
    private static final ResourceLocation REWARD = ApiSupport.id("heli_pilot_rescued");

    private HeliCrash() {
    }

    /**
     * Registers the rescue task, whose objectives run in sequence: deliver two bandages, then
     * escort. It also registers the plea dialogue, opened on interaction, and the thanks dialogue,
     * opened on task completion. Each registration result goes through ApiSupport.log.
     */
    static void register() {
        ApiSupport.log("pilot task", NpcApi.registerTask(new TaskDefinition(TASK,
                Component.m_237113_("Rescue the pilot"), Component.m_237113_("Bandage the pilot and escort them to safety."),
                TaskObjectives.sequence(
                        TaskObjectives.deliver(List.of(ApiSupport.stack("apocalypsenow:bandage", 2))),
                        TaskObjectives.escort(6)),
                24000L, TaskDefinition.DeathPolicy.PERSIST, true, false,
                ApiSupport.items(MilitaryBaseEncounter.ammo("tacz:556x45", 30),
                        ApiSupport.stack("minecraft:iron_ingot", 4)), null, 0)));
        ApiSupport.log("pilot plea", NpcApi.registerDialogue(new DialogueDefinition(
                PLEA, Set.of(DialogueTrigger.INTERACT), 50, HeliCrash::plea)));
        ApiSupport.log("pilot thanks", NpcApi.registerDialogue(new DialogueDefinition(
                THANKS, Set.of(DialogueTrigger.TASK_COMPLETE), 50, HeliCrash::thanks)));
    }

    /**
     * Checks an 11 by 11 footprint centred on center, one column at a time, and returns false at
     * the first column that fails. The block under each column must either be a floor (solid top
     * face, no fluid) or a dip (clearable, no fluid, with a solid block two below) that level
     * later fills. Heights 0 to 4 must hold no fluid and be clearable, or be a bump block at
     * height 0.
     */
    static boolean flat(ServerLevel level, BlockPos center) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                BlockPos at = center.m_7918_(x, 0, z);
                // Positions four above and two below must be loaded before any block state is
                // read.
                if (!level.m_46749_(at.m_6630_(4)) || !level.m_46749_(at.m_6625_(2))) return false;
                BlockState ground = level.m_8055_(at.m_7495_());
                boolean floor = ground.m_60783_(level, at.m_7495_(), Direction.UP) && ground.m_60819_().m_76178_();
                boolean dip = !floor
                        && EncounterScenery.clearable(ground, true)
                        && ground.m_60819_().m_76178_()
                        && level.m_8055_(at.m_6625_(2)).m_60783_(level, at.m_6625_(2), Direction.UP);
                if (!floor && !dip) return false;
                for (int y = 0; y <= 4; y++) {
                    BlockState state = level.m_8055_(at.m_6630_(y));
                    if (!state.m_60819_().m_76178_())
                        return false;
                    // Height 0 passes true to clearable and is the only height where bump blocks
                    // are also allowed.
                    if (!EncounterScenery.clearable(state, y == 0) && (y != 0 || !bump(state)))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches three block tags and one single block, which may sit at ground level in the
     * footprint without failing flat; level clears them like any other non-air block.
     */
    private static boolean bump(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_204336_(BlockTags.f_13061_);
    }

    /**
     * Assumes flat has already passed for center. It fills each floor block lacking a solid top
     * face, which turns dips into floor, and replaces every non-air block at heights 0 to 4 with
     * air, so the wreck is built on empty space. Flag 3 is the update flag used for every block
     * write in this class.
     */
    private static void level(ServerLevel level, BlockPos center) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                BlockPos at = center.m_7918_(x, 0, z);
                if (!level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP))
                    level.m_7731_(at.m_7495_(), Blocks.f_50546_.m_49966_(), 3);
                for (int y = 0; y <= 4; y++)
                    if (!level.m_8055_(at.m_6630_(y)).m_60795_())
                        level.m_7731_(at.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * pos is null when no attempt succeeded; refused counts rejections by reason, and the TreeMap
     * keeps the reasons sorted by name.
     */
    record Site(BlockPos pos, Map<String, Integer> refused) {
    }

    /**
     * Tries up to 1024 random points on a ring around the player: 14 to 34 blocks when near,
     * otherwise 60 to 120. Each point is rejected for the first failing check, in this order:
     * chunk not loaded, surface more than 8 blocks above or below the player, a recent encounter
     * nearby (far only), flat failing, then no sky at any of nine points 4 above a 5-block grid.
     * Far points are also rejected when in view.
     */
    static Site find(ServerLevel level, ServerPlayer player, EventData data, boolean near) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Map<String, Integer> refused = new TreeMap<>();
        for (int attempt = 0; attempt < 1024; attempt++) {
            double angle = random.nextDouble(2.0D * Math.PI);
            double distance = random.nextDouble(near ? 14.0D : 60.0D, near ? 34.0D : 120.0D);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            String reason = null;
            BlockPos at = null;
            // Shifting by 4 turns block coordinates into chunk coordinates with floor rounding, so
            // x = -1 falls in chunk -1.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) reason = "unloaded";
            else {
                at = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                // The sky test checks all nine grid points and keeps the reason if any of them
                // fails.
                if (Math.abs(at.m_123342_() - player.m_20183_().m_123342_()) > 8) reason = "height";
                else if (!near && data.near(at)) reason = "recent encounter";
                else if (!flat(level, at)) reason = "uneven or blocked";
                else
                    for (int dx : new int[]{-5, 0, 5})
                        for (int dz : new int[]{-5, 0, 5})
                            if (!level.m_45527_(at.m_7918_(dx, 4, dz))) reason = "no open sky";
                // Rejects a far site when the dot product of the look vector and the unit
                // direction to the site exceeds 0.25, roughly within 75 degrees of where the
                // player faces; a site straight behind gives -1 and passes.
                if (reason == null && !near && player.m_20154_().m_82526_(Vec3.m_82512_(at).m_82546_(player.m_146892_()).m_82541_()) > 0.25D)
                    reason = "in view";
            }
            // A successful Site still carries the counts of every earlier rejection.
            if (reason == null) return new Site(at, refused);
            refused.merge(reason, 1, Integer::sum);
        }
        return new Site(null, refused);
    }

    /**
     * Rotates a local offset by quarter turns about the vertical axis through center; floorMod
     * maps turn -1 to 3. For example, offset (2, 3, -1) with turn 1 becomes (1, 3, 2).
     */
    private static BlockPos at(BlockPos center, int turn, int x, int y, int z) {
        return switch (Math.floorMod(turn, 4)) {
            case 1 -> center.m_7918_(-z, y, x);
            case 2 -> center.m_7918_(-x, y, -z);
            case 3 -> center.m_7918_(z, y, -x);
            default -> center.m_7918_(x, y, z);
        };
    }

    private static void put(ServerLevel level, BlockPos center, int turn, int x, int y, int z, BlockState state) {
        level.m_7731_(at(center, turn, x, y, z), state, 3);
    }

    /**
     * Returns null if flat fails or either required crate cannot be placed, otherwise the memory
     * tag that tick reads. All offsets go through at, so turn rotates the whole wreck as one
     * piece.
     */
    static CompoundTag place(ServerLevel level, BlockPos center, int turn, int tier, UUID id, boolean forcePilot) {
        if (!flat(level, center)) return null;
        level(level, center);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        BlockState olive = Blocks.f_50503_.m_49966_(), steel = Blocks.f_50075_.m_49966_(),
                soot = ApiSupport.state("immersive_weathering:charred_planks", Blocks.f_50505_.m_49966_());
        // Roughens the floor at height -1: a one-in-four chance inside the disk x² + z² < 26, plus
        // a fixed trail along z = 0 behind the tail for x below -2.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++)
            if ((x * x + z * z < 26 && random.nextInt(4) == 0) || (z == 0 && x < -2))
                put(level, center, turn, x, -1, z, random.nextBoolean() ? Blocks.f_49994_.m_49966_() : Blocks.f_50546_.m_49966_());
        // Builds the 5 by 3 body with full layers at heights 0 and 2 and only the side walls at
        // height 1, which leaves the middle row at height 1 open.
        for (int x = -2; x <= 2; x++) for (int z = -1; z <= 1; z++) {
            put(level, center, turn, x, 0, z, x == 2 ? steel : olive);
            put(level, center, turn, x, 2, z, x == 2 ? steel : olive);
            if (Math.abs(z) == 1) put(level, center, turn, x, 1, z, x >= 1 ? Blocks.f_50185_.m_49966_() : x == -2 ? steel : olive);
        }
        put(level, center, turn, 3, 0, 0, steel);
        put(level, center, turn, 3, 1, 0, Blocks.f_50185_.m_49966_());
        // Tail boom from x = -5 to -3 at height 1, with a fin rising at x = -5.
        for (int x = -5; x <= -3; x++) put(level, center, turn, x, 1, 0, steel);
        put(level, center, turn, -5, 2, 0, olive);
        put(level, center, turn, -5, 3, 0, Blocks.f_50183_.m_49966_());
        // Two crossing rotor blades at height 3, with the hub set to steel afterwards so it
        // overwrites the crossing block.
        for (int x = -3; x <= 3; x++) put(level, center, turn, x, 3, 0, Blocks.f_50183_.m_49966_());
        for (int z = -3; z <= 3; z++) put(level, center, turn, 0, 3, z, Blocks.f_50183_.m_49966_());
        put(level, center, turn, 0, 3, 0, steel);
        for (int x = -2; x <= 2; x++) put(level, center, turn, x, 0, 4, Blocks.f_50183_.m_49966_());
        put(level, center, turn, 4, 0, -3, soot);
        put(level, center, turn, -4, 0, 3, Blocks.f_50184_.m_49966_());
        put(level, center, turn, 3, 0, 3, Blocks.f_50376_.m_49966_());
        // The fire sits on a block placed at height 2, which replaces that roof block; its
        // position is stored so tick can remove it after FIRE_TICKS.
        BlockPos fire = at(center, turn, 2, 3, -1);
        put(level, center, turn, 2, 2, -1, Blocks.f_50134_.m_49966_());
        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 3);
        // Each campfire replaces the roof block under it and is placed with a boolean property set
        // to true; tick later rewrites these positions with another property set to false.
        BlockPos[] smoke = {at(center, turn, -1, 3, -1), at(center, turn, 1, 3, 1)};
        for (BlockPos camp : smoke) {
            level.m_7731_(camp.m_7495_(), Blocks.f_50335_.m_49966_(), 3);
            level.m_7731_(camp, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51228_, true), 3);
        }
        // Loot tables are named by tier, so tier 2 uses dyairdrop:chests/weaponairdrop2. The
        // second crate is not attempted if the first fails, and either failure aborts placement.
        if (!crate(level, at(center, turn, 1, 0, -3), "weaponairdrop" + tier)
                || !crate(level, at(center, turn, -2, 0, 3), "largeairdrop" + tier))
            return null;
        // Optional medical crate, one chance in four; its result is ignored.
        if (random.nextInt(4) == 0) crate(level, at(center, turn, 4, 0, 3), "medicalairdrop" + tier);
        // Three or four zombies take the first corners of spots, so the index stays within its
        // four entries. The heli_horde tag makes them count toward HORDE_CAP in tick.
        int[][] spots = {{-4, -3}, {4, -4}, {-4, 4}, {4, 4}};
        int count = 3 + random.nextInt(2);
        for (int i = 0; i < count; i++)
            if (GartelioEvents.spawn(level, at(center, turn, spots[i][0], 0, spots[i][1]), "minecraft:zombie", id, false) instanceof Mob zombie) {
                zombie.m_20049_("lazarusevents:heli_horde");
                MilitaryCollapse.equip(zombie, EquipmentSlot.HEAD, "apocalypsenow:usa_armor_helmet");
                MilitaryCollapse.equip(zombie, EquipmentSlot.CHEST, "apocalypsenow:military_bulletprooft_vest_chestplate");
                MilitaryCollapse.equip(zombie, EquipmentSlot.LEGS, "apocalypsenow:usa_armor_leggings");
            }
        CompoundTag memory = new CompoundTag();
        memory.m_128356_(FIRE, fire.m_121878_());
        memory.m_128388_(SMOKE, new long[]{smoke[0].m_121878_(), smoke[1].m_121878_()});
        // The first wave may come 2400 ticks after placement.
        memory.m_128356_(NEXT_HORDE, level.m_46467_() + 2400L);
        // The pilot appears with a 40 percent chance unless forcePilot is set.
        if (forcePilot || random.nextFloat() < 0.4F)
            pilot(level, at(center, turn, 4, 0, 2), id, memory);
        return memory;
    }

    /**
     * Returns false when the table lookup yields LootTable.f_79105_, which is treated as missing,
     * or when neither the crate block nor the barrel fallback gives a lootable container.
     */
    private static boolean crate(ServerLevel level, BlockPos at, String loot) {
        ResourceLocation table = new ResourceLocation("dyairdrop", "chests/" + loot);
        if (level.m_7654_().m_278653_().m_278676_(table) == LootTable.f_79105_) return false;
        BlockState crate = ApiSupport.state("apocalypsenow:military_crate", Blocks.f_50618_.m_49966_());
        level.m_7731_(at, crate, 3);
        RandomizableContainerBlockEntity container;
        if (level.m_7702_(at) instanceof RandomizableContainerBlockEntity found) {
            container = found;
        } else {
            // Fall back to a plain barrel when the crate block has no lootable container
            level.m_7731_(at, Blocks.f_50618_.m_49966_(), 3);
            if (!(level.m_7702_(at) instanceof RandomizableContainerBlockEntity barrel)) return false;
            container = barrel;
        }
        // Only the loot table and a random seed are set here; the container's contents come from
        // that table later.
        container.m_59626_(table, ThreadLocalRandom.current().nextLong());
        return true;
    }

    /**
     * Spawns one of two variants, suffix 1 or 2, at 40 percent of maximum health and with an
     * effect lasting 7 * 24000 = 168000 ticks. It then orders the pilot to wait at its spot. The
     * pilot's UUID is written to memory only when the order succeeds; otherwise a warning is
     * logged.
     */
    private static void pilot(ServerLevel level, BlockPos spot, UUID id, CompoundTag memory) {
        Entity entity = GartelioEvents.spawn(level, spot, "apocalypsenow:military_0" + (1 + ThreadLocalRandom.current().nextInt(2)), id, true);
        if (!(entity instanceof Mob mob)) return;
        mob.m_21153_(mob.m_21233_() * 0.4F);
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 7 * 24000, 2, false, false));
        ApiResult order = NpcApi.assign(mob, new ScenarioAssignment(OWNER, id, ScenarioOrder.WAIT,
                GlobalPos.m_122643_(level.m_46472_(), spot), null, 2, 7 * 24000L, 5));
        if (order.ok()) memory.m_128362_("Pilot", mob.m_20148_());
        else ApiSupport.LOGGER.warn("Helicopter pilot could not wait: {}", order.message());
    }

    /**
     * Runs the timed parts of every loaded heli_crash encounter. Since age counts from created, an
     * encounter unloaded for a while catches up on the first tick it is loaded again.
     */
    static void tick(ServerLevel level, EventData data) {
        long now = level.m_46467_();
        // Iterates over a copy, so changes to data.encounters during the loop do not disturb the
        // iteration.
        for (EventData.Encounter encounter : List.copyOf(data.encounters)) {
            if (!TYPE.equals(encounter.type) || !level.m_46749_(encounter.pos)) continue;
            long age = now - encounter.created;
            // Removes the fire only if that position still holds the placed fire block, then drops
            // the key and marks data as changed.
            if (age >= FIRE_TICKS && encounter.data.m_128441_(FIRE)) {
                BlockPos fire = BlockPos.m_122022_(encounter.data.m_128454_(FIRE));
                if (level.m_8055_(fire).m_60713_(Blocks.f_50083_))
                    level.m_7731_(fire, Blocks.f_50016_.m_49966_(), 3);
                encounter.data.m_128473_(FIRE);
                data.m_77762_();
            }
            if (age >= SMOKE_TICKS && encounter.data.m_128441_(SMOKE)) {
                // Each campfire still in place is rewritten from the default campfire state with
                // one property set to false; positions no longer holding a campfire are left
                // alone.
                for (long packed : encounter.data.m_128467_(SMOKE)) {
                    BlockPos smoke = BlockPos.m_122022_(packed);
                    if (level.m_8055_(smoke).m_60713_(Blocks.f_50683_))
                        level.m_7731_(smoke, Blocks.f_50683_.m_49966_()
                                .m_61124_(CampfireBlock.f_51227_, false), 3);
                }
                encounter.data.m_128473_(SMOKE);
                data.m_77762_();
            }
            // A 4096 squared-distance limit means players within 64 blocks; spectators are
            // excluded. With no player near, NEXT_HORDE is not advanced, so a wave comes as soon
            // as someone arrives.
            if (age < SMOKE_TICKS && now >= encounter.data.m_128454_(NEXT_HORDE)) {
                List<ServerPlayer> near = level.m_6907_().stream()
                        .filter(player -> !player.m_5833_()
                                && player.m_20238_(Vec3.m_82512_(encounter.pos)) <= 4096.0D)
                        .toList();
                if (near.isEmpty()) continue;
                encounter.data.m_128356_(NEXT_HORDE, now + 2400L);
                data.m_77762_();
                // Counts live mobs within 64 blocks that carry both this encounter's tag and the
                // horde tag; for example, 10 alive allows min(1 to 3, 2).
                int alive = level.m_6443_(Mob.class, new AABB(encounter.pos).m_82400_(64.0D),
                        mob -> mob.m_6084_()
                                && mob.m_19880_().contains("lazarusevents:" + encounter.id)
                                && mob.m_19880_().contains("lazarusevents:heli_horde")).size();
                ThreadLocalRandom random = ThreadLocalRandom.current();
                int count = Math.min(1 + random.nextInt(3), HORDE_CAP - alive);
                for (int i = 0; i < count; i++) {
                    // Each zombie spawns at a street spot chosen around a random nearby player; a
                    // null spot is skipped, so a wave can come out smaller. Zombies from later
                    // waves get the horde tag but no armor.
                    BlockPos at = InfestedZone.streetSpot(level, near.get(random.nextInt(near.size())), encounter.pos);
                    if (at == null) continue;
                    Entity zombie = GartelioEvents.spawn(level, at, "minecraft:zombie", encounter.id, false);
                    if (zombie != null) zombie.m_20049_("lazarusevents:heli_horde");
                }
            }
        }
    }

    /**
     * False for a null id; otherwise true only when the NPC's current assignment has OWNER and the
     * same encounter id.
     */
    private static boolean isPilot(LivingEntity npc, UUID id) {
        return id != null && NpcApi.assignment(npc).filter(a -> a.owner().equals(OWNER) && a.encounterId().equals(id)).isPresent();
    }

    /**
     * Offers help only to a waiting pilot of this encounter. get() cannot fail here because
     * isPilot already found the assignment. Choosing help calls offer with the encounter id, and
     * leave does nothing.
     */
    private static Optional<DialoguePage> plea(DialogueContext c) {
        if (!isPilot(c.npc(), c.encounterId())
                || NpcApi.assignment(c.npc()).get().order() != ScenarioOrder.WAIT)
            return Optional.empty();
        // No plea while this player already holds an open task given by this pilot, nor once the
        // pilot is rescued.
        if (NpcApi.encounterTask(c.player()).filter(t -> t.state().open() && t.giverId().equals(c.npc().m_20148_())).isPresent()
                || c.npc().m_19880_().contains("lazarusevents:heli_rescued"))
            return Optional.empty();
        return Optional.of(new DialoguePage(Component.m_237113_("Mayday... my leg is bad. Patch me up and get me clear of the wreck."), List.of(
                new DialogueOption("help", Component.m_237113_("I'll get you out"), ctx -> offer(ctx, c.encounterId())),
                new DialogueOption("leave", Component.m_237113_("Not now"), ctx -> {
                }))));
    }

    /**
     * The safe point lies 40 blocks from the pilot along the horizontal direction toward the
     * player: a player 3 blocks east gives a point 40 blocks east. If the two stand within 1 block
     * horizontally, east is used. If that chunk is not loaded, the player's own position is used.
     */
    private static void offer(DialogueContext c, UUID id) {
        ServerLevel level = c.player().m_284548_();
        Vec3 away = c.player().m_20182_().m_82546_(c.npc().m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (away.m_82556_() < 1.0D) away = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 target = c.npc().m_20182_().m_82549_(away.m_82541_().m_82490_(40.0D));
        int x = (int) Math.floor(target.f_82479_), z = (int) Math.floor(target.f_82481_);
        BlockPos safe = level.m_7726_().m_7131_(x >> 4, z >> 4) == null ? c.player().m_20183_() :
                new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        ApiResult result = NpcApi.offerTask(c.player(), c.npc(), TASK, id, GlobalPos.m_122643_(level.m_46472_(), safe));
        if (!result.ok())
            c.player().m_5661_(Component.m_237113_("The pilot cannot go with you yet: " + result.message()), true);
    }

    /**
     * Checks only that the NPC is this encounter's pilot, not its current order.
     */
    private static Optional<DialoguePage> thanks(DialogueContext c) {
        return isPilot(c.npc(), c.encounterId()) ? Optional.of(new DialoguePage(Component.m_237113_("You got me out. Command will hear about this."),
                List.of(new DialogueOption("bye", Component.m_237113_("Stay safe"), ctx -> {
                })))) : Optional.empty();
    }

    static final class Listener {
        @SubscribeEvent
        public void heliPilotProgress(NpcApiEvents.TaskProgress event) {
            if (!TASK.equals(event.getTaskId()) || !"stage".equals(event.getKey()) || event.getValue() != 1) return;
            ServerPlayer player = event.getPlayer();
            Optional<TaskView> task = NpcApi.encounterTask(player);
            if (task.isEmpty()) return;
            if (!(player.m_284548_().m_8791_(task.get().giverId()) instanceof Mob pilot) || !pilot.m_6084_()) return;
            pilot.m_21195_(MobEffects.f_19597_);
            pilot.m_21153_(Math.max(pilot.m_21223_(), pilot.m_21233_() * 0.7F));
            ApiSupport.log("pilot follow", NpcApi.assign(pilot, new ScenarioAssignment(OWNER, event.getEncounterId(),
                    ScenarioOrder.FOLLOW_PLAYER, GlobalPos.m_122643_(pilot.m_9236_().m_46472_(), pilot.m_20183_()),
                    player.m_20148_(), 4, 24_000L, 5)));
        }

        @SubscribeEvent
        public void heliPilotState(NpcApiEvents.TaskStateChanged event) {
            // pilot is null when the player has no encounter task or its giver is not a living
            // Mob, and then neither branch runs.
            if (!TASK.equals(event.getTaskId())) return;
            ServerPlayer player = event.getPlayer();
            Optional<TaskView> task = NpcApi.encounterTask(player);
            Mob pilot = task.map(t -> player.m_284548_().m_8791_(t.giverId()))
                    .filter(e -> e instanceof Mob mob && mob.m_6084_()).map(e -> (Mob) e).orElse(null);
            // On completion the pilot is marked rescued and waits where it stands, the player gains
            // 3 "military" reputation, and the thanks dialogue opens. An abandoned or expired task
            // goes back to the original 168000-tick wait, except from OFFERED, where this listener
            // never changed the pilot's order.
            if (event.getTo() == TaskState.COMPLETED && pilot != null) {
                // This tag stops plea from offering the rescue again.
                pilot.m_20049_("lazarusevents:heli_rescued");
                NpcApi.assign(pilot, new ScenarioAssignment(OWNER, event.getEncounterId(), ScenarioOrder.WAIT,
                        GlobalPos.m_122643_(pilot.m_9236_().m_46472_(), pilot.m_20183_()), null, 3, 12000L, 5));
                NpcApi.adjustReputation(player, "military", 3, REWARD, event.getEncounterId());
                NpcApi.openDialogue(player, pilot, DialogueTrigger.TASK_COMPLETE);
            } else if ((event.getTo() == TaskState.ABANDONED || event.getTo() == TaskState.EXPIRED)
                    && pilot != null && event.getFrom() != TaskState.OFFERED)
                NpcApi.assign(pilot, new ScenarioAssignment(OWNER, event.getEncounterId(), ScenarioOrder.WAIT,
                        GlobalPos.m_122643_(pilot.m_9236_().m_46472_(), pilot.m_20183_()), null, 2, 7 * 24_000L, 5));
        }
    }
}
