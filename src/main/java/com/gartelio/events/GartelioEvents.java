/*
 * Schedules, places and tracks random world encounters, and gives operators commands to inspect
 * and force them. The constructor registers both config specs and every listener. onTick then runs
 * every 100th tick. On each pass it lets the subsystems advance, tells nearby players about
 * undiscovered encounters and, once data.nextAttempt has passed, picks a player and a weighted
 * random type. attempt sends each type to one of several placement paths: open ground through
 * findSpot and place, rooms through attemptBuilding, or the helicopter, natural gas and territory
 * handlers. Each success is recorded in the per-level EventData and announced over the radio.
 * Every spawned actor carries the tag "lazarusevents:" plus the encounter UUID, which removeActors
 * uses to clean up after failures and cancels.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.HostileGroups;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * The instance holds no state of its own. It exists so onTick and commands can be registered on
 * the event bus, and everything else is static configuration or per-level EventData.
 */
@Mod(GartelioEvents.ID)
public final class GartelioEvents {
    /**
     * The command root, the actor tag prefix and the territory config file name spell this same
     * string literally, so changing ID alone does not rename them.
     */
    static final String ID = "lazarusevents";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only the test command reads this list, for validation and suggestions. The timed scheduler
     * picks from the weight map in randomType instead, so an entry here makes a type testable but
     * not scheduled.
     */
    private static final String[] TYPES = {
            "cache", "gunfire", "flare", "military", "rescue", "lastdefense",
            "falseradio", "abandoned", "deserter_camp", "gang_hideout",
            "gang_building_hideout", "hollow_den", "zombie_nest", "infection_zone",
            "military_quarantine", "smuggler_den", "heli_crash", "metro_gas",
            "metro_shelter", "lost_miners", "natural_gas"};
    /**
     * radio compares the registry key of every inventory item with this id. If no item is
     * registered under it, no player matches and radio lines reach nobody.
     */
    private static final ResourceLocation RADIO_ID = new ResourceLocation("ifreq", "walkie_talkie");
    /**
     * Built once in the static block below and registered in the constructor, so all the value
     * fields must be defined before b.build() runs.
     */
    private static final ForgeConfigSpec CONFIG;
    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final ForgeConfigSpec.IntValue MIN_DAYS;
    private static final ForgeConfigSpec.IntValue MAX_DAYS;
    private static final ForgeConfigSpec.IntValue MILITARY_DAY;
    private static final ForgeConfigSpec.IntValue MILITARY_DECLINE_DAY;
    private static final ForgeConfigSpec.IntValue MILITARY_COLLAPSE_DAY;
    private static final ForgeConfigSpec.IntValue MAX_ACTIVE;
    private static final ForgeConfigSpec.BooleanValue CACHE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue GUNFIRE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue FLARE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue MILITARY_ENABLED;
    private static final ForgeConfigSpec.BooleanValue RESCUE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue LAST_DEFENSE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue FALSE_RADIO_ENABLED;
    private static final ForgeConfigSpec.BooleanValue FACTION_EXPEDITIONS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue HIDEOUTS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue NESTS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue GAS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue QUARANTINE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue SMUGGLERS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue HELI_ENABLED;
    private static final ForgeConfigSpec.IntValue HELI_DAY;
    private static final ForgeConfigSpec.IntValue FACTION_EXPEDITION_DAYS;
    private static final ForgeConfigSpec.BooleanValue BOUNTIES_ENABLED;
    private static final ForgeConfigSpec.IntValue BOUNTY_DAYS;
    private static final ForgeConfigSpec.IntValue BASE_FALLBACK_DAY;
    static {
        // Each define call fixes a key and its default, and defineInRange also fixes the accepted
        // range. maximumDays may be set below minimumDays, and nextDelay handles that case.
        var b = new ForgeConfigSpec.Builder();
        ENABLED = b.define("enabled", true);
        MIN_DAYS = b.comment("Minimum days between successful encounters.").defineInRange("minimumDays", 1, 1, 20);
        MAX_DAYS = b.comment("Maximum days between successful encounters; values below minimumDays use minimumDays.").defineInRange("maximumDays", 2, 1, 30);
        MILITARY_DAY = b.comment("First world day with military encounters.").defineInRange("militaryFromDay", 10, 1, 100);
        // Both the decline and collapse days feed militaryWeights and HostileHideouts.weights, so
        // one setting shifts checkpoints and deserter camps together.
        MILITARY_DECLINE_DAY = b.comment("From this world day active military checkpoints halve and abandoned ones appear.")
                .defineInRange("militaryDeclineDay", 21, 1, 365);
        MILITARY_COLLAPSE_DAY = b.comment("From this world day active checkpoints are rare and abandoned ones common.")
                .defineInRange("militaryCollapseDay", 36, 1, 365);
        // The cap counts every stored encounter except natural_gas ones, as checked in onTick;
        // test commands ignore it.
        MAX_ACTIVE = b.defineInRange("maximumActiveEncounters", 4, 1, 16);
        CACHE_ENABLED = b.define("enableCache", true);
        GUNFIRE_ENABLED = b.define("enableGunfire", true);
        FLARE_ENABLED = b.define("enableFlare", true);
        MILITARY_ENABLED = b.define("enableMilitary", true);
        RESCUE_ENABLED = b.comment("Wounded survivor who asks for bandages and an escort (needs Gartelio NPCs).").define("enableRescue", true);
        LAST_DEFENSE_ENABLED = b.comment("Survivors holding a barricade against waves (needs Gartelio NPCs).").define("enableLastDefense", true);
        FALSE_RADIO_ENABLED = b.comment("A fake distress call that is a looter ambush; from day 6, like looters (needs Gartelio NPCs).").define("enableFalseRadio", true);
        HIDEOUTS_ENABLED = b.comment("Deserter camps (from militaryDeclineDay) and gang hideouts (from day 6) held by hostiles.").define("enableHostileHideouts", true);
        NESTS_ENABLED = b.comment("Zombie nests in buildings (from day 8): flesh pustules that spawn infected until destroyed.").define("enableZombieNests", true);
        GAS_ENABLED = b.comment("Infection zones (from day 12): green gas in enclosed spaces; a gas mask or hazmat suit is required.").define("enableInfectionZones", true);
        QUARANTINE_ENABLED = b.comment("Military quarantines (from day 21): a fenced-off infection zone with hazmat infected and a military stash.").define("enableQuarantines", true);
        SMUGGLERS_ENABLED = b.comment("Smuggler dens (from day 6, CityWorld sewers only): a gated stretch of sewer with the gang's best goods.").define("enableSmugglerDens", true);
        HELI_ENABLED = b.comment("Crashed military helicopters under open sky.").define("enableHeliCrashes", true);
        HELI_DAY = b.comment("First world day with helicopter crashes.").defineInRange("heliCrashFromDay", 15, 1, 365);
        FACTION_EXPEDITIONS_ENABLED = b.comment("Rare Rovers or Wardens patrols outside faction bases.").define("enableFactionExpeditions", true);
        FACTION_EXPEDITION_DAYS = b.comment("Minimum days between faction patrol attempts.").defineInRange("factionExpeditionDays", 5, 2, 30);
        // The two strings become two comment lines above enableBounties in the config file.
        BOUNTIES_ENABLED = b.comment("Wanted players: a faction (Rovers, Wardens, Military) or a gang at enemy standing (-40)",
                "sends a squad of hunters after the player. The Haven never hunts.").define("enableBounties", true);
        BOUNTY_DAYS = b.comment("Days between hunts by the same faction or gang.").defineInRange("bountyCooldownDays", 2, 1, 30);
        // 0 is inside the accepted range and, according to the comment text, keeps faction bases
        // in new chunks only.
        BASE_FALLBACK_DAY = b.comment("From this world day, a faction without a base may also build it in already explored,",
                "loaded chunks 72-128 blocks from a player and out of their sight. 0 keeps bases in new chunks only.")
                .defineInRange("factionBaseFallbackDay", 3, 0, 100);
        CONFIG = b.build();
    }

    /**
     * Package-level accessors let other encounter classes read these settings without exposing the
     * config fields.
     */
    static boolean expeditionsEnabled() { return FACTION_EXPEDITIONS_ENABLED.get(); }
    static boolean enabled() { return ENABLED.get(); }

    /**
     * The registration order matters: configs first, then the global-bus listeners, then the
     * mod-bus init hooks and the setup lambda, which all run during mod construction.
     */
    public GartelioEvents() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CONFIG);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TerritoryConfig.SPEC, "lazarusevents-territories.toml");
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new RescueEncounter.Listener());
        MinecraftForge.EVENT_BUS.register(new LastDefenseEncounter.Listener());
        MinecraftForge.EVENT_BUS.register(new FalseRadioEncounter.Listener());
        MinecraftForge.EVENT_BUS.register(new MilitaryBaseEncounter.Listener());
        MinecraftForge.EVENT_BUS.register(new VaccineProject.Listener());
        MinecraftForge.EVENT_BUS.register(new HavenRefuge.Listener());
        MinecraftForge.EVENT_BUS.register(new HostileLore.Listener());
        MinecraftForge.EVENT_BUS.register(new HostilePrisoners.Listener());
        MinecraftForge.EVENT_BUS.register(new ZombieNest.Listener());
        MinecraftForge.EVENT_BUS.register(new InfestedZone.Listener());
        MinecraftForge.EVENT_BUS.register(new GasZone.Listener());
        MinecraftForge.EVENT_BUS.register(new HeliCrash.Listener());
        MinecraftForge.EVENT_BUS.register(new Bounties.Listener());
        MinecraftForge.EVENT_BUS.register(new NaturalGas());
        // GasGunHook is only instantiated when tacz is loaded, so its class is never used in
        // worlds without that mod.
        if (ModList.get().isLoaded("tacz")) {
            MinecraftForge.EVENT_BUS.register(new GasGunHook());
        }
        // These init calls get the mod event bus, unlike the listeners above, which go on the
        // global bus.
        HostileLore.init(FMLJavaModLoadingContext.get().getModEventBus());
        VaccineProject.init(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.register(new FactionBases());
        MinecraftForge.EVENT_BUS.register(new FactionMissions());
        MinecraftForge.EVENT_BUS.register(new FactionSkirmish());
        MinecraftForge.EVENT_BUS.register(new FactionExpeditions());
        // enqueueWork defers the register calls until common setup, off the constructor. Any new
        // encounter whose register must run at setup belongs in this block.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLCommonSetupEvent event) ->
                event.enqueueWork(() -> { RescueEncounter.register(); HeliCrash.register();
                LastDefenseEncounter.register(); FalseRadioEncounter.register();
                MilitaryBaseEncounter.register(); VaccineProject.register();
                HavenRefuge.register(); HostileLore.register(); Bounties.register();
                HostilePrisoners.register(); FactionMissions.register(); FactionExpeditions.register(); }));
    }

    static int baseFallbackDay() { return BASE_FALLBACK_DAY.get(); }

    /**
     * Days are turned into ticks at the same 24000-per-day scale that day computations in this
     * class use; the L keeps the product long.
     */
    static long expeditionCooldown() { return FACTION_EXPEDITION_DAYS.get() * 24000L; }

    static boolean bountiesEnabled() { return BOUNTIES_ENABLED.get(); }
    static long bountyCooldown() { return BOUNTY_DAYS.get() * 24000L; }

    /**
     * A server-wide tick handler that works on the single level returned by m_129783_, not on
     * every dimension.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick is handled once, and the whole system is
        // inert when enabled is false.
        if (event.phase != TickEvent.Phase.END || !ENABLED.get()) return;
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();
        // Everything below runs only when now is a multiple of 100, so a retry delay of 1200 means
        // twelve passes of this handler.
        if (now % 100 != 0) return;
        EventData data = EventData.get(level);
        // prune gets the same now before any subsystem ticks or before the discovery loop reads
        // data.encounters.
        data.prune(now);
        HostileHideouts.tick(level, data);
        ZombieNest.tick(level, data);
        Quarantine.tick(level, data);
        HeliCrash.tick(level, data);
        TerritoryEvents.tick(level, data);
        // Each undiscovered encounter is announced at most once, to the first non-spectator whose
        // m_20238_ value against the encounter center is at most 576, which is 24 squared,
        // matching the squared form the radio check uses.
        for (EventData.Encounter encounter : data.encounters) {
            if (encounter.discovered) continue;
            for (ServerPlayer player : level.m_6907_()) {
                if (!player.m_5833_() && !(player.m_20238_(Vec3.m_82512_(encounter.pos)) > 576)) {
                    encounter.discovered = true;
                    data.m_77762_();
                    player.m_213846_(Component.m_237113_("You found signs of a recent " + label(encounter.type) + "."));
                    // The break means only that one player gets the message, even when several
                    // stand nearby.
                    break;
                }
            }
        }
        // A nextAttempt of 0 marks data with no schedule yet, so the first automatic attempt comes
        // 24000 ticks, one day, later and not at once.
        if (data.nextAttempt == 0) {
            data.nextAttempt = now + 24000;
            data.m_77762_();
            return;
        }
        // Attempts wait for the scheduled time and stop while the non-natural_gas encounters
        // already reach maximumActiveEncounters, for example 4 caches against the default of 4.
        if (now < data.nextAttempt
                || data.encounters.stream().filter(e -> !"natural_gas".equals(e.type)).count() >= MAX_ACTIVE.get()) return;
        // Spectators and players for whom m_7500_ is true are skipped. If nobody qualifies,
        // nextAttempt is left unchanged, so the check repeats on the next pass 100 ticks later.
        var eligible = level.m_6907_().stream().filter(candidate -> !candidate.m_5833_() && !candidate.m_7500_()).toList();
        if (eligible.isEmpty()) return;
        ServerPlayer player = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        // randomType returns null when the weight map is empty for this day and player, and the
        // scheduler then tries again after 1200 ticks.
        String type = randomType(level, player);
        if (type == null) {
            data.result("No encounter types enabled for this world day");
            data.nextAttempt = now + 1200;
            data.m_77762_();
            return;
        }
        // Scheduled attempts always use near false, the far and unseen search, and testing false,
        // so the military day gate in place applies.
        Outcome outcome = attempt(level, player, type, false, false, data);
        data.result(type + ": " + outcome.message);
        // Only a success advances the schedule by the configured day delay. A failure, such as
        // finding no valid location, retries after 1200 ticks with a freshly rolled player and
        // type.
        if (outcome.success) {
            data.nextAttempt = now + nextDelay();
            data.m_77762_();
            LOGGER.info("Gartelio Events: {}", outcome.message);
        } else {
            data.nextAttempt = now + 1200;
            data.m_77762_();
            LOGGER.debug("Gartelio Events deferred {}: {}", type, outcome.message);
        }
    }

    /**
     * The delay is min days plus a uniform extra of up to the gap. With min 1 and max 2, that is
     * 24000 plus nextLong(24001), which gives 24000 to 48000 ticks inclusive. A max below min is
     * raised to min, which gives a fixed delay.
     */
    private static long nextDelay() {
        int min = MIN_DAYS.get();
        int max = Math.max(min, MAX_DAYS.get());
        return max == min ? 24000L * min : 24000L * min + ThreadLocalRandom.current().nextLong(24000L * (max - min) + 1);
    }

    /**
     * Builds a weight table of the types allowed on the current day, then does a cumulative roll.
     * The LinkedHashMap keeps insertion order, so each type owns a fixed slice of the total.
     */
    private static String randomType(ServerLevel level, ServerPlayer player) {
        // The day here comes from m_46468_, while onTick keeps its schedule on m_46467_.
        long now = level.m_46468_();
        Map<String, Double> weights = new LinkedHashMap<>();
        int day = (int) (now / 24000L);
        if (CACHE_ENABLED.get()) weights.put("cache", 9.0);
        if (GUNFIRE_ENABLED.get()) weights.put("gunfire", 6.0);
        if (FLARE_ENABLED.get()) weights.put("flare", 4.0);
        if (RESCUE_ENABLED.get()) weights.put("rescue", 4.0);
        if (LAST_DEFENSE_ENABLED.get() && day >= 3) weights.put("lastdefense", 3.0);
        if (FALSE_RADIO_ENABLED.get() && day >= 6) weights.put("falseradio", 3.0);
        if (MILITARY_ENABLED.get()) {
            double[] mil = militaryWeights(day);
            if (mil[0] > 0) weights.put("military", mil[0]);
            if (mil[1] > 0) weights.put("abandoned", mil[1]);
        }
        // Hollow dens and smuggler dens are added only inside this block, so turning off
        // enableHostileHideouts also removes them.
        if (HIDEOUTS_ENABLED.get()) {
            double[] hide = HostileHideouts.weights(day, MILITARY_DECLINE_DAY.get(), MILITARY_COLLAPSE_DAY.get());
            if (hide[0] > 0) weights.put("deserter_camp", hide[0]);
            if (hide[1] > 0) weights.put("gang_hideout", hide[1]);
            if (hide[2] > 0) weights.put("gang_building_hideout", hide[2]);
            // For a hollow_den, the remainder within the day must lie between 13000 and 22999.
            long dayTime = now % 24000L;
            if (day >= 12 && dayTime >= 13000 && dayTime < 23000) weights.put("hollow_den", 1.5);
            if (SMUGGLERS_ENABLED.get() && day >= 6 && CityWorldSites.available())
                weights.put("smuggler_den", 1.5);
        }
        if (NESTS_ENABLED.get() && day >= 8) weights.put("zombie_nest", 1.5);
        if (GAS_ENABLED.get() && day >= 12) weights.put("infection_zone", 1.5);
        if (QUARANTINE_ENABLED.get() && day >= 21) weights.put("military_quarantine", 1.0);
        if (HELI_ENABLED.get() && day >= HELI_DAY.get()) weights.put("heli_crash", 1.0);
        // TerritoryEvents.weights may add to or change this map before the roll, based on the
        // player's location.
        TerritoryEvents.weights(weights, level, player);
        if (weights.isEmpty()) return null;
        // Example: with cache 9, gunfire 6 and flare 4, the total is 19. A roll of 12.3 minus 9
        // leaves 3.3, and minus 6 goes below zero, so gunfire is chosen. The null after the loop
        // is reached only if rounding leaves the roll unspent.
        double roll = ThreadLocalRandom.current().nextDouble(weights.values().stream().mapToDouble(Double::doubleValue).sum());
        for (var entry : weights.entrySet()) if ((roll -= entry.getValue()) < 0) return entry.getKey();
        return null;
    }

    /**
     * Index 0 is the weight for active checkpoints and index 1 for abandoned ones, as randomType
     * reads them, and a weight of 0 or less leaves that type out.
     */
    static double[] militaryWeights(int day) {
        return MilitaryCollapse.weights(day, MILITARY_DAY.get(), MILITARY_DECLINE_DAY.get(), MILITARY_COLLAPSE_DAY.get());
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("lazarusevents")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status").executes(context -> {
                    // status always reads the level from m_129783_, whatever dimension the source
                    // is in. It converts the remaining ticks to seconds by dividing by 20 and
                    // clamps at zero, and the command's result is the number of stored encounters.
                    ServerLevel level = context.getSource().m_81377_().m_129783_();
                    EventData data = EventData.get(level);
                    context.getSource().m_288197_(() -> Component.m_237113_("Next attempt: " + Math.max(0, (data.nextAttempt - level.m_46467_()) / 20) + "s; active: "
                            + data.encounters.size() + "; last: " + data.lastResult), false);
                    return data.encounters.size();
                }))
                .then(Commands.m_82127_("test").then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(TYPES, builder))
                        .then(Commands.m_82127_("near").executes(context -> test(context.getSource(),
                                StringArgumentType.getString(context, "type"), true)))
                        .then(Commands.m_82127_("natural").executes(context -> test(context.getSource(),
                                StringArgumentType.getString(context, "type"), false)))))
                .then(Commands.m_82127_("where").executes(context -> where(context.getSource())))
                .then(Commands.m_82127_("scan").executes(context -> scan(context.getSource())))
                .then(Commands.m_82127_("kit")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                        HideoutKits.all(context.getSource().m_81377_()).keySet(), builder))
                                .executes(context -> kit(context.getSource(), StringArgumentType.getString(context, "name"), null))
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                HideoutKits.styled(context.getSource().m_81377_()), builder))
                                        .executes(context -> kit(context.getSource(), StringArgumentType.getString(context, "name"),
                                                StringArgumentType.getString(context, "group"))))))
                .then(Commands.m_82127_("locate").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(context -> locate(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("cancel").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(context -> cancel(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("bounty")
                        .then(Commands.m_82127_("status")
                                .executes(context -> bountyStatus(context.getSource())))
                        .then(Commands.m_82127_("hunt")
                                .then(Commands.m_82129_("target", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                bountyTargets(context.getSource()), builder))
                                        .executes(context -> bountyHunt(context.getSource(),
                                                StringArgumentType.getString(context, "target")))))
                        .then(Commands.m_82127_("gang")
                                .then(Commands.m_82129_("standing", IntegerArgumentType.integer(-100, 100))
                                        .executes(context -> bountyGang(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "standing")))))));
    }

    /**
     * Builds one target string per Bounties faction and per HostileGroups gang. The same list
     * serves as tab suggestions and as the allow-list in bountyHunt, so the two always agree. The
     * source argument is not read.
     */
    private static List<String> bountyTargets(CommandSourceStack source) {
        List<String> targets = new ArrayList<>();
        Bounties.FACTIONS.forEach(faction -> targets.add(Bounties.factionTarget(faction)));
        HostileGroups.GANGS.forEach(gang -> targets.add(Bounties.gangTarget(gang)));
        return targets;
    }

    /**
     * Each status line is sent as its own chat message, and the command always returns 1.
     */
    private static int bountyStatus(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        for (String line : Bounties.status(player)) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * The target must match one of the bountyTargets strings exactly. Hunts are refused outside
     * the Level.f_46428_ dimension.
     */
    private static int bountyHunt(CommandSourceStack source, String target)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!bountyTargets(source).contains(target)) {
            source.m_81352_(Component.m_237113_("Unknown target: " + target));
            return 0;
        }
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237113_("Hunts only happen in the Overworld."));
            return 0;
        }
        // end runs with a null argument before start, so the new hunt begins after any state end
        // clears for this player, and start's text is shown to the player.
        Bounties.end(player.m_284548_(), player, null);
        String result = Bounties.start(player.m_284548_(), player, target);
        source.m_288197_(() -> Component.m_237113_(result), false);
        return 1;
    }

    /**
     * The gang comes from the player's current position through HostileGroups.gang, so standing is
     * set for whichever gang claims the ground underfoot.
     */
    private static int bountyGang(CommandSourceStack source, int standing)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String gang = HostileGroups.gang(player.m_284548_(), player.m_20183_());
        Bounties.setGangStanding(player, gang, standing);
        source.m_288197_(() -> Component.m_237113_("Standing with the " + gang + ": " + standing), false);
        return 1;
    }

    /**
     * A debug report of the player's CityWorld surroundings. Without CityWorld it only reports the
     * territory, as an error, and returns 0.
     */
    private static int where(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        BlockPos pos = player.m_20183_();
        if (!CityWorldSites.available()) {
            source.m_81352_(Component.m_237113_("CityWorld is not loaded: territory is "
                    + CityWorldSites.territory(level, pos)));
            return 0;
        }
        OptionalInt street = CityWorldSites.streetLevel(level);
        List<String> lines = new ArrayList<>();
        lines.add("Territory: " + CityWorldSites.territory(level, pos));
        // Depth is the street Y minus the player's Y, so standing at Y 50 under a street at Y 64
        // reports depth 14, and positive values mean below street level.
        lines.add("Lot: " + CityWorldSites.lotClass(level, pos).orElse("none")
                + (street.isPresent() ? " | street Y " + street.getAsInt()
                + ", depth " + (street.getAsInt() - pos.m_123342_()) : " | not a CityWorld world"));
        lines.add("Metro: " + CityWorldSites.subway(level, pos).map(info ->
                (info.station() ? "station" : "tunnel")
                        + (info.eastWest() ? ", E-W floor Y " + info.eastWestFloorY() : "")
                        + (info.northSouth() ? ", N-S floor Y " + info.northSouthFloorY() : "")
                        + (CityWorldSites.inSubway(level, pos) ? " (you are inside)" : " (below you)")
        ).orElse("none"));
        // The search asks for at most 1 SubwayStationLot within 8 chunks. The distance shown is
        // the square root of m_123331_ to the player, cut to whole blocks.
        var stations = CityWorldSites.findLots(level, pos, "SubwayStationLot", 8, 1);
        lines.add("Nearest station: " + (stations.isEmpty() ? "none within 8 chunks"
                : stations.get(0).m_123341_() + ", " + stations.get(0).m_123343_()
                + " (" + (int) Math.sqrt(stations.get(0).m_123331_(pos)) + " blocks)"));
        // fullInfo entries are appended indented after the summary lines, in the order the map
        // gives.
        CityWorldSites.fullInfo(level, pos).forEach((key, value) -> lines.add("  " + key + ": " + value));
        for (String line : lines) source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Saves a SiteScan around the player's block and reports the absolute file path. An
     * IOException becomes an error message and a result of 0.
     */
    private static int scan(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        try {
            Path file = SiteScan.save(source.m_81372_(), player.m_20183_());
            source.m_288197_(() -> Component.m_237113_("Scan saved: " + file.toAbsolutePath()), false);
            return 1;
        } catch (IOException failure) {
            source.m_81352_(Component.m_237113_("Scan failed: " + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Places a named hideout kit against a wall in front of the player, optionally styled by
     * group. The command's result is the number of blocks placed.
     */
    private static int kit(CommandSourceStack source, String name, String group)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        HideoutKits.Kit kit = HideoutKits.all(source.m_81377_()).get(name);
        if (kit == null) {
            source.m_81352_(Component.m_237113_("Unknown kit: " + name));
            return 0;
        }
        // Anchor: the first wall within 5 blocks ahead of the player. The kit
        // is centered in front of that wall, facing back toward the player.
        Direction facing = player.m_6350_();
        BlockPos cell = player.m_20183_();
        int i = 0;
        // Example: with the third cell ahead blocked, the loop advances twice and stops at the
        // cell just before the wall. If the sixth cell ahead is still passable after five steps,
        // the check below rejects the attempt.
        while (i < 5 && BuildingHideout.passable(level, cell.m_121945_(facing))) {
            cell = cell.m_121945_(facing);
            i++;
        }
        if (BuildingHideout.passable(level, cell.m_121945_(facing))) {
            source.m_81352_(Component.m_237113_("Look at a wall within 5 blocks."));
            return 0;
        }
        Direction front = facing.m_122424_();
        // The spot is moved sideways by half the kit width along front.m_122428_(), so a kit 5
        // wide starts 2 cells to one side and ends 2 to the other.
        HideoutKits.Spot spot = new HideoutKits.Spot(
                cell.m_5484_(front.m_122428_(), -(kit.width() / 2)), front);
        // The fit check and place each get a fresh empty set, so no earlier claims limit a manual
        // kit.
        if (!HideoutKits.fits(level, kit, spot, null, new HashSet<>())) {
            source.m_81352_(Component.m_237113_("Kit " + name + " (" + kit.width() + " wide, " + kit.depth()
                    + " deep, " + kit.layers().size() + " high) does not fit there."));
            return 0;
        }
        // The tier grows one step per 10 days and is capped at 5. Days 0 to 9 give tier 1, days 20
        // to 29 give tier 3, and day 40 or later gives tier 5.
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        int placed = HideoutKits.place(level, kit, spot, tier, new HashSet<>(), group);
        source.m_288197_(() -> Component.m_237113_("Kit " + name + (group == null ? "" : " in " + group + " style")
                + ": " + placed + " blocks " + kit.tags()
                + (kit.groups().isEmpty() ? "" : " for " + kit.groups())), false);
        return placed;
    }

    /**
     * Forces an encounter of a named type through the same attempt path as the scheduler, but with
     * testing true. That bypasses the military day gate and skips the active-encounter cap and
     * schedule.
     */
    private static int test(CommandSourceStack source, String type, boolean near)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Tests are limited to the Level.f_46428_ dimension, and the type must appear in TYPES.
        if (!source.m_81372_().m_46472_().equals(Level.f_46428_)) {
            source.m_81352_(Component.m_237113_("Test events in the Overworld."));
            return 0;
        }
        if (!List.of(TYPES).contains(type)) {
            source.m_81352_(Component.m_237113_("Unknown type: " + type));
            return 0;
        }
        EventData data = EventData.get(source.m_81372_());
        Outcome outcome = attempt(source.m_81372_(), player, type, near, true, data);
        // The "test " prefix in the stored result lets status tell forced results from scheduled
        // ones.
        data.result("test " + type + ": " + outcome.message);
        if (outcome.success) source.m_288197_(() -> Component.m_237113_(outcome.message), false);
        else source.m_81352_(Component.m_237113_(outcome.message));
        return outcome.success ? 1 : 0;
    }

    /**
     * Matches by UUID string prefix, so the first few characters of an id are enough. The first
     * encounter in list order wins, and an empty id would match the first one stored.
     */
    private static int locate(CommandSourceStack source, String id) {
        for (EventData.Encounter encounter : EventData.get(source.m_81377_().m_129783_()).encounters) {
            if (encounter.id.toString().startsWith(id)) {
                source.m_288197_(() -> Component.m_237113_(encounter.type + " " + encounter.id + " at " + encounter.pos.m_123344_()), false);
                return 1;
            }
        }
        source.m_81352_(Component.m_237113_("Encounter not found in this dimension."));
        return 0;
    }

    /**
     * Drops the encounter from data, fails its API tasks with CANCELLED and removes its tagged
     * actors. It leaves placed blocks and loot in the world.
     */
    private static int cancel(CommandSourceStack source, String id) {
        ServerLevel level = source.m_81377_().m_129783_();
        EventData data = EventData.get(level);
        // The loop walks a copy because data.remove changes data.encounters, and it returns after
        // the first prefix match.
        for (EventData.Encounter encounter : List.copyOf(data.encounters)) {
            if (encounter.id.toString().startsWith(id)) {
                data.remove(encounter.id);
                ApiSupport.failTasks(level, encounter.id, ApiSupport.CANCELLED);
                removeActors(level, encounter.id, encounter.pos);
                source.m_288197_(() -> Component.m_237113_("Cancelled " + encounter.id + ". Event actors removed; loot and blocks remain in the world."), false);
                return 1;
            }
        }
        source.m_81352_(Component.m_237113_("Encounter not found in this dimension."));
        return 0;
    }

    /**
     * Sends a type to its placement path and returns an Outcome whose message feeds both logs and
     * command replies. A failed placement removes any actors tagged with the new id before
     * returning.
     */
    private static Outcome attempt(ServerLevel level, ServerPlayer player, String type, boolean near, boolean testing, EventData data) {
        if ("heli_crash".equals(type)) {
            HeliCrash.Site site = HeliCrash.find(level, player, data, near);
            if (site.pos() == null) return new Outcome(false, "No crash site: " + site.refused());
            BlockPos pos = site.pos();
            UUID id = UUID.randomUUID();
            int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
            // Helicopter crashes get a random rotation from 0 to 3. A null memory tag means
            // placement failed, and the data.add call is reached only when memory is non-null.
            CompoundTag memory = HeliCrash.place(level, pos, ThreadLocalRandom.current().nextInt(4), tier, id, false);
            if (memory == null) {
                removeActors(level, id, pos);
                return new Outcome(false, "Could not place helicopter crash at " + pos.m_123344_());
            }
            // The memory tag is applied to the new encounter's data with m_128391_, so the
            // subsystem that ticks crashes later can read it.
            data.add(id, type, pos, level.m_46467_()).data.m_128391_(memory);
            data.m_77762_();
            radioMessage(level, pos, type);
            return new Outcome(true, "Placed " + type + " " + id + " at " + pos.m_123344_());
        }
        if ("natural_gas".equals(type)) {
            // Natural gas is released at the player's own position whatever near says. No
            // encounter is added here and no radio call is made.
            boolean released = NaturalGas.release(level, player, player.m_20183_(), true);
            return new Outcome(released, released ? "Released natural gas around you" : "No enclosed air volume available (or a pocket is already here)");
        }
        if (TerritoryEvents.handles(type)) {
            String failure = TerritoryEvents.attempt(level, player, type, near, data);
            if (failure != null) return new Outcome(false, failure);
            // On success the new encounter is read from the end of data.encounters, which relies
            // on TerritoryEvents.attempt having appended it last.
            EventData.Encounter placed = data.encounters.get(data.encounters.size() - 1);
            return new Outcome(true, "Placed " + type + " " + placed.id + " at " + placed.pos.m_123344_());
        }
        // Types not listed here, and not gassed, need an open-ground spot with sky above. The
        // building, den, nest, gas and sewer types go through room placement instead.
        if (!"gang_building_hideout".equals(type) && !"hollow_den".equals(type)
                && !"zombie_nest".equals(type) && !GasZone.gassed(type)
                && !"smuggler_den".equals(type)) {
            // findSpot with near picks the 14 to 34 block band that may be in view, and without
            // near the 40 to 78 block band that must be out of view.
            Search search = findSpot(level, player, type, near, data);
            if (search.pos == null) return new Outcome(false, "No valid location (" + search.failures + ")");
            BlockPos pos = search.pos;
            UUID id = UUID.randomUUID();
            if (!place(level, pos, type, search.rotation, testing, id)) {
                removeActors(level, id, pos);
                return new Outcome(false, "Placement failed at " + pos.m_123344_() + " for " + type);
            }
            EventData.Encounter encounter = data.add(id, type, pos, level.m_46467_());
            String message = "Placed " + type + " " + encounter.id + " at " + pos.m_123344_();
            radioMessage(level, pos, type);
            return new Outcome(true, message);
        }
        return attemptBuilding(level, player, type, near, data);
    }

    /** Nests go into a sewer 60% of the time when one is found, otherwise into a building. */
    private static BuildingHideout.Room nestRoom(ServerLevel level, ServerPlayer player, EventData data) {
        // If no sewer room turns up, the nest falls back to a building, so the real share of sewer
        // nests is below 60 percent.
        if (ThreadLocalRandom.current().nextDouble() < 0.6) {
            BuildingHideout.Room sewer = CityWorldSites.findSewer(level, player, data, 160, 12);
            if (sewer != null) return sewer;
        }
        return BuildingHideout.find(level, player, data);
    }

    /**
     * Places room-based encounters. It picks a room, adjusts it for quarantines, furnishes it by
     * type and records the result with any per-type data.
     */
    private static Outcome attemptBuilding(ServerLevel level, ServerPlayer player,
                                           String type, boolean near, EventData data) {
        boolean gas = GasZone.gassed(type);
        // A near smuggler den requires the player to stand where CityWorldSites reports SEWER
        // territory. A natural smuggler den searches for a sewer within 80 instead, using the same
        // findSewer helper as nests.
        if ("smuggler_den".equals(type) && near
                && CityWorldSites.territory(level, player.m_20183_()) != CityWorldSites.Territory.SEWER)
            return new Outcome(false, "Stand in a sewer (/lazarusevents where must say SEWER)");
        BuildingHideout.Room room = "smuggler_den".equals(type)
                ? (near ? SmugglerDen.space(level, player.m_20183_())
                : CityWorldSites.findSewer(level, player, data, 80, 10))
                : gas ? (near ? GasZone.space(level, player.m_20183_())
                        : "military_quarantine".equals(type)
                        // Quarantines take the gas space of a regular building interior.
                        ? GasZone.space(level, BuildingHideout.find(level, player, data))
                        : GasZone.find(level, player, data))
                : (near ? BuildingHideout.room(level, player.m_20183_())
                : "zombie_nest".equals(type) ? nestRoom(level, player, data)
                : BuildingHideout.find(level, player, data));
        // Every branch of the room choice can yield null, and all of them are caught by this
        // single check.
        if (room == null) return new Outcome(false, near ? "Stand inside a building: no enclosed room around you"
                : "No building interior found nearby");
        if ("military_quarantine".equals(type)) {
            // A quarantine needs a street door before anything is changed, so a room without one
            // is rejected untouched.
            if (Quarantine.streetDoor(level, room) == null)
                return new Outcome(false, "The quarantine needs a building with a door to the street");
            // Clear the room, then measure the gas space around its center again.
            Quarantine.clear(level, room);
            // Clearing the room can change its enclosed volume, so the room is measured again from
            // its old center and may come back null.
            room = GasZone.space(level, room.center());
            if (room == null) return new Outcome(false, "The room fell apart while clearing it");
        }
        UUID id = UUID.randomUUID();
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        // Nest pustules and the quarantine tag are produced before the placed expression, so that
        // expression only checks them for null.
        List<BlockPos> pustules = "zombie_nest".equals(type) ? ZombieNest.place(level, room) : null;
        CompoundTag quarantine = "military_quarantine".equals(type)
                ? Quarantine.place(level, room, tier, id) : null;
        // The quarantine test comes before gas in this chain, so a gassed quarantine is furnished
        // by Quarantine.place, not GasZone.place. GasZone.record still runs for it below.
        boolean placed = "smuggler_den".equals(type) ? SmugglerDen.place(level, room, tier, id)
                : "military_quarantine".equals(type) ? quarantine != null
                : gas ? GasZone.place(level, room) : "zombie_nest".equals(type) ? pustules != null
                : "hollow_den".equals(type) ? HollowDen.place(level, room, id)
                : BuildingHideout.place(level, room, tier, id);
        if (!placed) {
            removeActors(level, id, room.center());
            return new Outcome(false, "Could not furnish the room at " + room.center().m_123344_());
        }
        // The encounter is stored at the room center, and the nest, gas and quarantine data are
        // attached to that same record before it is marked changed.
        EventData.Encounter encounter = data.add(id, type, room.center(), level.m_46467_());
        if (pustules != null) ZombieNest.record(encounter, pustules, level.m_46467_());
        if (gas) GasZone.record(encounter, room, level.m_46467_());
        if (quarantine != null) encounter.data.m_128391_(quarantine);
        data.m_77762_();
        String message = "Placed " + type + " " + encounter.id + " at " + room.center().m_123344_();
        radioMessage(level, room.center(), type);
        return new Outcome(true, message);
    }

    private static Search findSpot(ServerLevel level, ServerPlayer player, String type, boolean near, EventData data) {
        return near
                ? findSpot(level, player, type, 14, 34, true, data)
                : findSpot(level, player, type, 40, 78, false, data);
    }

    /**
     * The id and position of an encounter placed by reveal, for callers outside this class.
     */
    record Revealed(UUID id, BlockPos pos) {}

    /**
     * Lets other code place a hideout or open-ground encounter within a given distance band.
     * Visibility is always allowed, and no radio message is sent. It returns null when no spot is
     * found or furnishing fails, after removing any actors already tagged with the new id.
     */
    static Revealed reveal(ServerLevel level, ServerPlayer player, String type, int minDistance, int maxDistance) {
        EventData data = EventData.get(level);
        UUID id = UUID.randomUUID();
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        BlockPos pos;
        if ("gang_building_hideout".equals(type)) {
            BuildingHideout.Room room = BuildingHideout.find(level, player, data, minDistance, maxDistance);
            if (room == null) return null;
            if (!BuildingHideout.place(level, room, tier, id)) {
                removeActors(level, id, room.center());
                return null;
            }
            pos = room.center();
        } else {
            Search search = findSpot(level, player, type, minDistance, maxDistance, true, data);
            if (search.pos == null) return null;
            if (!place(level, search.pos, type, search.rotation, false, id)) {
                removeActors(level, id, search.pos);
                return null;
            }
            pos = search.pos;
        }
        data.add(id, type, pos, level.m_46467_());
        return new Revealed(id, pos);
    }

    /**
     * Samples up to 1024 random points around the player and returns the first that passes every
     * check. It also counts each rejection by reason, and the failure message prints that tally in
     * the declaration order of Reject.
     */
    private static Search findSpot(ServerLevel level, ServerPlayer player, String type,
                                   int minDistance, int maxDistance,
                                   boolean seenAllowed, EventData data) {
        Map<Reject, Integer> failures = new EnumMap<>(Reject.class);
        int attempts = 1024;
        for (int i = 0; i < attempts; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
            // The radius is drawn uniformly, not by area, so per block of ground, points near
            // minDistance come up more often than points near maxDistance.
            double radius = ThreadLocalRandom.current().nextDouble(minDistance, maxDistance);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            // Only already loaded chunks: never load or generate one here.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                failures.merge(Reject.UNLOADED, 1, Integer::sum);
                continue;
            }
            BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // The spot must sit more than one block above the floor from m_141937_, more than 6
            // below the limit from m_151558_, and within 8 blocks of the player's Y, so cliffs and
            // caves far from the player's level are skipped.
            if (pos.m_123342_() <= level.m_141937_() + 1 || pos.m_123342_() >= level.m_151558_() - 5 - 1
                    || Math.abs(pos.m_123342_() - player.m_20183_().m_123342_()) > 8) {
                failures.merge(Reject.HEIGHT, 1, Integer::sum);
                continue;
            }
            if (data.near(pos)) { failures.merge(Reject.RECENT, 1, Integer::sum); continue; }
            // The rotation chosen here is returned with the spot and used by place, so the actor
            // and signal cells checked now are the ones used later.
            int rotation = ThreadLocalRandom.current().nextInt(4);
            BlockPos actors = EncounterScenery.offset(pos, rotation, 4, 1);
            BlockPos signal = EncounterScenery.offset(pos, rotation, 2, 1);
            String scenery = scenery(type);
            // Military scenery skips the actor-cell check, and only flare scenery, which rescue
            // also uses, needs its signal cell clear. Any failed check counts as GROUND.
            if (!safe(level, pos) || !scenery.equals("military") && !safe(level, actors)
                    || scenery.equals("flare") && !safe(level, signal)
                    || !EncounterScenery.canPlace(level, pos, scenery, rotation)) {
                failures.merge(Reject.GROUND, 1, Integer::sum);
                continue;
            }
            if (!seenAllowed) {
                // Without seenAllowed, a candidate is rejected when the dot product of m_20154_()
                // and the normalized vector from m_146892_() to the spot is above 0.25.
                Vec3 toward = Vec3.m_82512_(pos).m_82546_(player.m_146892_()).m_82541_();
                if (player.m_20154_().m_82526_(toward) > 0.25D) {
                    failures.merge(Reject.VISIBLE, 1, Integer::sum);
                    continue;
                }
            }
            return new Search(pos, rotation, failures);
        }
        return new Search(null, 0, failures);
    }

    /**
     * A spot is usable when pos, the cell above and the cell two below are loaded. The space and
     * the cell above must be clearable and fluid-free, and the ground must be fluid-free,
     * supported and none of the four listed blocks.
     */
    static boolean safe(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_()) || !level.m_46749_(pos.m_6625_(2))) return false;
        BlockState space = level.m_8055_(pos), above = level.m_8055_(pos.m_7494_()), ground = level.m_8055_(pos.m_7495_());
        return EncounterScenery.clearable(space, true) && EncounterScenery.clearable(above, false)
                && space.m_60819_().m_76178_() && ground.m_60819_().m_76178_()
                && !ground.m_60713_(Blocks.f_50126_) && !ground.m_60713_(Blocks.f_50354_)
                && !ground.m_60713_(Blocks.f_50568_) && !ground.m_60713_(Blocks.f_50449_)
                // Supported ground below and open sky above.
                && EncounterScenery.supported(level, pos.m_7495_())
                && level.m_45527_(pos);
    }

    /**
     * Builds an open-ground encounter at pos. It returns false on any failure, and most later
     * branches first remove the chest placed at pos. Actors already spawned before a failure are
     * left for the caller's removeActors.
     */
    private static boolean place(ServerLevel level, BlockPos pos, String type, int rotation, boolean testing, UUID id) {
        int day = (int) (level.m_46468_() / 24000L);
        int tier = Math.min(5, 1 + day / 10);
        BlockPos actors = EncounterScenery.offset(pos, rotation, 4, 1);
        // Rescue and last-defense encounters are fully delegated, and their own place decides
        // success.
        if (type.equals("rescue")) return RescueEncounter.place(level, pos, rotation, id);
        if (type.equals("lastdefense")) return LastDefenseEncounter.place(level, pos, rotation, id);
        if (type.equals("gunfire")) {
            // Gunfire needs its soldiers entity to spawn at pos. The four walkers go to the actors
            // cell, and at least one must spawn before the scenery is built.
            if (!spawn(level, pos, "apocalypsenow:soldiers", id)) return false;
            int spawned = 0;
            for (int i = 0; i < 4; i++) if (spawn(level, actors, "apocalypsenow:walker_" + (i + 1), id)) spawned++;
            if (spawned == 0 || !EncounterScenery.build(level, pos, type, rotation)) return false;
            level.m_5594_(null, pos, SoundEvents.f_11928_, SoundSource.HOSTILE, 6, .55f);
            return true;
        }
        if (type.equals("flare")) {
            int spawned = 0;
            for (int i = 0; i < 3; i++) if (spawn(level, actors, "apocalypsenow:walker_" + (i + 1), id)) spawned++;
            if (spawned == 0 || !EncounterScenery.build(level, pos, type, rotation)) return false;
            BlockPos signal = EncounterScenery.offset(pos, rotation, 2, 1);
            // The rocket carries a single explosion of type 0 with one colour and a flight value
            // of 1. It is spawned 2 blocks above the signal cell's center.
            ItemStack rocket = new ItemStack(Items.f_42688_);
            CompoundTag fireworks = rocket.m_41698_("Fireworks");
            CompoundTag burst = new CompoundTag();
            burst.m_128344_("Type", (byte) 0);
            burst.m_128385_("Colors", new int[]{14823729});
            ListTag explosions = new ListTag();
            explosions.add(burst);
            fireworks.m_128365_("Explosions", explosions);
            fireworks.m_128344_("Flight", (byte) 1);
            level.m_7967_(new FireworkRocketEntity(level, signal.m_123341_() + .5, signal.m_123342_() + 2,
                    signal.m_123343_() + .5, rocket));
            level.m_8767_(ParticleTypes.f_123747_, pos.m_123341_() + .5, pos.m_123342_() + 2,
                    pos.m_123343_() + .5, 5, .5d, .4d, .5d, 0);
            level.m_5594_(null, pos, SoundEvents.f_11932_, SoundSource.AMBIENT, 6, 1);
            return true;
        }
        // Outside tests, a military placement before militaryFromDay fails here, before any block
        // is changed.
        if (type.equals("military") && !testing && day < MILITARY_DAY.get()) return false;
        boolean checkpoint = scenery(type).equals("military");
        // Checkpoint sceneries, meaning military, abandoned and deserter_camp, use weaponairdrop
        // loot and the rest use smallairdrop, with the tier appended. A tier-3 cache, for example,
        // asks for dyairdrop:chests/smallairdrop3.
        ResourceLocation table = new ResourceLocation("dyairdrop", "chests/" + (checkpoint ? "weaponairdrop" : "smallairdrop") + tier);
        // A table that resolves to LootTable.f_79105_ ends the placement before any block is set.
        if (level.m_7654_().m_278653_().m_278676_(table) == LootTable.f_79105_) return false;
        if (!level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3)) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        // If the block at pos holds no randomizable container, the block is removed again so no
        // empty block is left behind.
        if (!(blockEntity instanceof RandomizableContainerBlockEntity chest)) { level.m_7471_(pos, false); return false; }
        chest.m_59626_(table, ThreadLocalRandom.current().nextLong());
        // Hideout and false-radio types keep the chest as their stash and remove it only if their
        // own placement fails.
        if (HostileHideouts.is(type)) {
            if (HostileHideouts.place(level, pos, type, rotation, tier, id)) return true;
            level.m_7471_(pos, false); return false;
        }
        if (type.equals("falseradio")) {
            if (FalseRadioEncounter.place(level, pos, rotation, id)) return true;
            level.m_7471_(pos, false); return false;
        }
        if (type.equals("abandoned")) {
            // Supplies only, infected instead of soldiers, and a left-behind log.
            if (!EncounterScenery.build(level, pos, "military", rotation)) { level.m_7471_(pos, false); return false; }
            // Abandoned checkpoints stock only the supply barrel. Missing infected or a missing
            // log is logged as a warning but does not fail the placement.
            stockMilitaryCheckpoint(level, pos, rotation, tier, true);
            if (MilitaryCollapse.infest(level, pos, rotation, id) == 0)
                LOGGER.warn("Abandoned checkpoint at {} has no infected", pos);
            if (!MilitaryCollapse.log(level, pos, rotation))
                LOGGER.warn("Abandoned checkpoint at {} has no room for its log", pos);
            return true;
        }
        if (type.equals("military")) {
            if (!EncounterScenery.build(level, pos, type, rotation)) { level.m_7471_(pos, false); return false; }
            stockMilitaryCheckpoint(level, pos, rotation, tier, false);
            List<Mob> staff = new ArrayList<>();
            // The arguments are grid offsets in the checkpoint layout. Only the soldiers that
            // actually spawn as Mob are stationed, and if none do, the checkpoint still counts as
            // placed.
            spawnMilitary(level, pos, rotation, 5, 9, "apocalypsenow:military_01", id, staff);
            spawnMilitary(level, pos, rotation, 10, 9, "apocalypsenow:military_02", id, staff);
            spawnMilitary(level, pos, rotation, 15, 4, "apocalypsenow:military_01", id, staff);
            spawnMilitary(level, pos, rotation, 17, 4, "apocalypsenow:military_medic", id, staff);
            if (staff.isEmpty()) {
                LOGGER.warn("Military checkpoint at {} has no stationed soldiers", pos);
            } else {
                MilitaryBaseEncounter.station(
                        level, MilitaryBaseEncounter.center(pos, rotation), id, staff);
            }
            return true;
        }
        // Cache and any other remaining type get two walkers at the actors cell, and at least one
        // must spawn before the scenery is built.
        int count = 2;
        int spawned = 0;
        for (int i = 0; i < count; i++) if (spawn(level, actors, "apocalypsenow:walker_" + (i + 1), id)) spawned++;
        if (spawned == 0) { level.m_7471_(pos, false); return false; }
        if (!EncounterScenery.build(level, pos, type, rotation)) { level.m_7471_(pos, false); return false; }
        return true;
    }

    /** Package access to the checkpoint stocking for other encounters. */
    static void stockCheckpoint(ServerLevel level, BlockPos origin, int rotation, int tier, boolean abandoned) {
        stockMilitaryCheckpoint(level, origin, rotation, tier, abandoned);
    }

    /**
     * Fills the supply barrel, fridge and generator at fixed layout positions. Each missing or
     * unsuitable container is logged and skipped, so partial stocking never fails a placement.
     */
    private static void stockMilitaryCheckpoint(ServerLevel level, BlockPos origin, int rotation, int tier, boolean abandoned) {
        BlockPos supplies = EncounterScenery.militaryPosition(origin, rotation, 8, 3, 2);
        BlockEntity secondBarrel = level.m_7702_(supplies);
        ResourceLocation suppliesTable = new ResourceLocation("dyairdrop", "chests/smallairdrop" + tier);
        if (!(secondBarrel instanceof RandomizableContainerBlockEntity barrel)
                || level.m_7654_().m_278653_().m_278676_(suppliesTable) == LootTable.f_79105_) {
            LOGGER.warn("Military supply barrel unavailable at {}", supplies);
        } else {
            barrel.m_59626_(suppliesTable, ThreadLocalRandom.current().nextLong());
        }
        if (abandoned) return; // abandoned checkpoints get no fridge food and no generator fuel
        BlockPos fridgePos = EncounterScenery.militaryPosition(origin, rotation, 11, 2, 1);
        BlockEntity fridge = level.m_7702_(fridgePos);
        // The fridge needs at least 4 slots, because slots 0 to 3 are overwritten with fixed
        // stacks, replacing whatever was there.
        if (!(fridge instanceof Container inventory) || inventory.m_6643_() < 4) {
            LOGGER.warn("Military fridge inventory unavailable at {}", fridgePos);
        } else {
            inventory.m_6836_(0, new ItemStack(Items.f_42406_, 4));
            inventory.m_6836_(1, new ItemStack(Items.f_42580_, 3));
            inventory.m_6836_(2, new ItemStack(Items.f_42619_, 6));
            inventory.m_6836_(3, new ItemStack(Items.f_42410_, 3));
            fridge.m_6596_();
        }
        BlockPos generatorPos = EncounterScenery.militaryPosition(origin, rotation, 14, 1, 1);
        BlockEntity generator = level.m_7702_(generatorPos);
        if (!(generator instanceof Container fuel) || fuel.m_6643_() <= 0) {
            LOGGER.warn("Military generator inventory unavailable at {}", generatorPos);
        } else {
            fuel.m_6836_(0, new ItemStack(Items.f_42413_, 4));
            // The generator's tag is read, its Enabled, Energy and TotalEnergy keys are set, and
            // the tag is loaded back. m_7260_ is then called with the same state as old and new,
            // with flag 3.
            CompoundTag state = generator.m_187482_();
            state.m_128379_("Enabled", true);
            state.m_128405_("Energy", 1600);
            state.m_128405_("TotalEnergy", 1600);
            generator.m_142466_(state);
            generator.m_6596_();
            level.m_7260_(generatorPos, level.m_8055_(generatorPos), level.m_8055_(generatorPos), 3);
        }
    }

    /**
     * Spawns one persistent actor at a layout offset and adds it to staff only when the spawned
     * entity is a Mob.
     */
    private static void spawnMilitary(ServerLevel level, BlockPos origin, int rotation, int x, int z,
                                      String entityId, UUID encounterId, List<Mob> staff) {
        BlockPos at = EncounterScenery.militaryPosition(origin, rotation, x, 1, z);
        if (spawn(level, at, entityId, encounterId, true) instanceof Mob mob) {
            staff.add(mob);
        }
    }

    /**
     * Non-persistent spawn that reports only success or failure.
     */
    private static boolean spawn(ServerLevel level, BlockPos pos, String id, UUID encounterId) {
        return spawn(level, pos, id, encounterId, false) != null;
    }

    /** Returns the spawned entity, or null. */
    static Entity spawn(ServerLevel level, BlockPos pos, String id,
                        UUID encounterId, boolean persistent) {
        // Returns null when the cell is unloaded, the id is not registered (for example, when
        // apocalypsenow is absent), creation fails or the level refuses the entity.
        if (!level.m_46749_(pos)) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        entity.m_7678_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5,
                ThreadLocalRandom.current().nextFloat(360), 0);
        if (entity instanceof Mob mob) {
            // Mobs are finished with MobSpawnType.EVENT and the local difficulty at pos before
            // they are added. Other entities skip this step.
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            if (persistent) mob.m_21530_(); // persistent actors never despawn
        }
        // This tag links the actor to its encounter and is the only thing removeActors matches on.
        entity.m_20049_("lazarusevents:" + encounterId);
        return level.m_7967_(entity) ? entity : null;
    }

    /**
     * Removes every entity tagged for the encounter inside a box of sizes 128, 32 and 128 around
     * the center of pos. Tagged actors that have wandered out of that box are not touched.
     */
    private static void removeActors(ServerLevel level, UUID id, BlockPos pos) {
        String tag = "lazarusevents:" + id;
        for (Entity entity : level.m_6249_(null,
                AABB.m_165882_(Vec3.m_82512_(pos), 128, 32, 128),
                candidate -> candidate.m_19880_().contains(tag))) {
            entity.m_146870_();
        }
    }

    private static void radioMessage(ServerLevel level, BlockPos pos, String type) {
        // Hideout types get their text from HostileHideouts, and all other types use the fixed
        // lines in radioLine.
        radio(level, pos, HostileHideouts.is(type) ? HostileHideouts.radio(level, pos, type) : radioLine(type));
    }

    /** Players within 192 blocks carrying a walkie-talkie hear the line. */
    static void radio(ServerLevel level, BlockPos pos, String line) {
        for (ServerPlayer player : level.m_6907_()) {
            // 36864 is 192 squared, the same squared-distance form as the discovery check.
            if (player.m_5833_() || player.m_20238_(Vec3.m_82512_(pos)) > 36864) continue;
            boolean radio = false;
            // Every inventory slot is scanned, and the first stack whose item key equals RADIO_ID
            // is enough to deliver the message and play the sound.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                if (RADIO_ID.equals(ForgeRegistries.ITEMS.getKey(player.m_150109_().m_8020_(i).m_41720_()))) {
                    radio = true;
                    break;
                }
            if (radio) {
                player.m_213846_(radioText(line, pos));
                player.m_6330_(SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, .5f, 1.6f);
            }
        }
    }

    /** Radio chat line with the position rounded to 25 blocks. */
    static Component radioText(String line, BlockPos pos) {
        // The position is rounded to the nearest multiple of 25. X 137 gives 137/25 = 5.48, which
        // rounds to 5 and shows as 125. Z -38 gives -1.52, which rounds to -2 and shows as -50.
        return Component.m_237119_()
                .m_7220_(Component.m_237113_("[RADIO] ").m_130938_(style -> style.m_178520_(0x7FD47F).m_131136_(true)))
                .m_7220_(Component.m_237113_("kssh... ").m_130938_(style -> style.m_178520_(0x5E7A5E).m_131155_(true)))
                .m_7220_(Component.m_237113_(line).m_130938_(style -> style.m_178520_(0xCDE8C8).m_131155_(true)))
                .m_7220_(Component.m_237113_(" | near X " + Math.round(pos.m_123341_() / 25F) * 25
                        + ", Z " + Math.round(pos.m_123343_() / 25F) * 25)
                        .m_130938_(style -> style.m_178520_(0xE8D27A)));
    }

    /**
     * Maps an encounter type to the scenery layout EncounterScenery builds for it. findSpot's
     * ground checks and place's loot-table choice both depend on this, so remapping a type changes
     * both.
     */
    static String scenery(String type) {
        return switch (type) {
            case "rescue" -> "flare";
            case "lastdefense" -> "gunfire";
            case "falseradio" -> "cache";
            case "abandoned", "deserter_camp" -> "military";
            case "gang_hideout" -> "cache";
            default -> type;
        };
    }

    /**
     * Readable names for discovery messages. Unlisted types fall through to the type plus "
     * encounter", so cache reads "cache encounter".
     */
    static String label(String type) {
        return switch (type) {
            case "rescue", "falseradio" -> "distress call";
            case "lastdefense" -> "last stand";
            case "abandoned" -> "abandoned checkpoint";
            case "deserter_camp", "gang_hideout", "gang_building_hideout", "hollow_den",
                    "smuggler_den" -> HostileHideouts.label(type);
            case "zombie_nest" -> "zombie nest";
            case "infection_zone" -> "chemical leak";
            case "military_quarantine" -> "military quarantine";
            case "heli_crash" -> "helicopter crash";
            case "metro_gas" -> "metro chemical leak";
            case "metro_shelter" -> "fallen platform shelter";
            case "lost_miners" -> "lost mining crew";
            default -> type + " encounter";
        };
    }

    /**
     * Fixed radio text per type. Types without a line here, and not routed to HostileHideouts,
     * broadcast the type followed by " signal".
     */
    private static String radioLine(String type) {
        return switch (type) {
            case "rescue", "falseradio" -> "Someone is begging for help";
            case "lastdefense" -> "Defenders under attack, asking for anyone with a gun";
            case "cache" -> "Someone is talking about a supply cache left behind";
            case "gunfire" -> "Shots fired, a soldier is holding a roadblock alone";
            case "flare" -> "A red flare went up, medical drop on the ground";
            case "military" -> "Military checkpoint on the emergency band, still operational";
            case "abandoned" -> "An automated military beacon is still transmitting";
            case "zombie_nest" -> "Military band: biological growth reported inside a building, avoid the area";
            case "infection_zone" -> "Military band: chemical leak detected underground, masks mandatory";
            case "military_quarantine" -> "Military band, automated loop: quarantine zone breached, containment team lost. Do not enter";
            case "heli_crash" -> "Mayday, mayday, we're going down... we're going down";
            default -> type + " signal";
        };
    }

    /**
     * The declaration order sets the iteration order of the EnumMap, and with it the order of
     * reasons in failure messages.
     */
    private enum Reject { UNLOADED, HEIGHT, RECENT, GROUND, VISIBLE }

    // Rejected candidates are counted by reason for the failure message.
    private record Search(BlockPos pos, int rotation, Map<Reject, Integer> failures) {}
    /**
     * The message is shown to command users and stored with data.result, which status reports as
     * the last result.
     */
    private record Outcome(boolean success, String message) {}
}
