package com.gartelio.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/** Natural gas: mining may release a gas pocket that harms players breathing in it. A flame in or next
 *  to the pocket, a player holding an igniting item or burning inside it, or a lighter used on it lights
 *  a short fuse, after which the pocket explodes. */
final class NaturalGas {

    static final String TYPE = "natural_gas";
    /** Persistent-data key holding the game time of a player's next possible release. */
    private static final String COOLDOWN = "GartelioGasNext";

    /** A mined block whose release roll runs once the game time reaches {@code due}. */
    private record Break(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState before, long due) {}

    private final List<Break> pending = new ArrayList<>();

    // ---------------------------------------------------------------- firedamp blast

    /** Explosion damage source marking the gas blast, so its damage can be scaled ({@link #blastDamage}). */
    private static final class GasBlastSource extends DamageSource {
        GasBlastSource(ServerLevel level, Vec3 at) {
            super(level.m_269111_().m_269036_(null, null).m_269150_(), at);
        }
    }

    /** Scales the damage dealt by the gas blast. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void blastDamage(LivingHurtEvent event) {
        // Runs at the highest priority so later listeners see the scaled amount.
        if (event.getSource() instanceof GasBlastSource)
            event.setAmount(event.getAmount() * TerritoryConfig.BLAST_DAMAGE.get().floatValue());
    }

    /** Detonates the pocket with a block-breaking explosion centred on the given position. */
    static void explode(ServerLevel level, BlockPos at) {
        Vec3 c = Vec3.m_82512_(at);
        level.m_254877_(null, new GasBlastSource(level, c),
                null, c.f_82479_, c.f_82480_, c.f_82481_, TerritoryConfig.BLAST_POWER.get().floatValue(), false,
                Level.ExplosionInteraction.BLOCK);
    }

    /** Whether every chunk within the blast's reach (twice its power plus one block) is loaded. */
    static boolean blastLoaded(ServerLevel level, BlockPos at) {
        // Radius in blocks, e.g. power 4 gives ceil(8) + 1 = 9. Shifting by 4 turns block
        // coordinates into chunk coordinates, so x = 0 checks chunks -1 to 0.
        int r = (int) Math.ceil(TerritoryConfig.BLAST_POWER.get() * 2) + 1;
        for (int x = (at.m_123341_() - r) >> 4; x <= (at.m_123341_() + r) >> 4; x++)
            for (int z = (at.m_123343_() - r) >> 4; z <= (at.m_123343_() + r) >> 4; z++)
                if (level.m_7726_().m_7131_(x, z) == null) return false;
        return true;
    }

    // ------------------------------------------------------ release

    /** Blocks whose mining may release gas: the block tag or any block in the forge ores tag. */
    static boolean mineable(BlockState state) {
        return state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(TagKey.m_203882_(Registries.f_256747_,
                        new ResourceLocation("forge", "ores")));
    }

    /** Queues an overworld break below the configured height by a survival player for a release roll. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void mining(BlockEvent.BreakEvent event) {
        if (!GartelioEvents.enabled() || !TerritoryConfig.NATURAL.get()
                || !(event.getPlayer() instanceof ServerPlayer p)
                || p.m_7500_() || p.m_5833_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || event.getPos().m_123342_() >= TerritoryConfig.MAX_Y.get()
                || !mineable(event.getState())) return;
        // The roll runs on the next tick; at most one pending break per player.
        if (pending.stream().anyMatch(b -> b.player == p)) return;
        pending.add(new Break(level, p, event.getPos().m_7949_(),
                event.getState(), level.m_46467_() + 1));
    }

    /**
     * Starts a gas pocket at the start position. Returns false while the player's cooldown runs,
     * once 16 gas pockets exist, or when the pocket is empty or shares a cell with an existing
     * pocket. A forced release ignores the cooldown and does not set it.
     */
    static boolean release(ServerLevel level, ServerPlayer player, BlockPos start, boolean forced) {
        long now = level.m_46467_();
        var persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!forced && now < persistent.m_128454_(COOLDOWN)) return false;
        var data = EventData.get(level);
        if (data.encounters.stream().filter(e -> TYPE.equals(e.type)).count() >= 16) return false;
        Set<Long> cells = GasVolumes.pocket(level, start);
        if (cells.isEmpty() || data.encounters.stream().filter(e -> TYPE.equals(e.type))
                .anyMatch(e -> !Collections.disjoint(cells, GasZone.cells(e)))) return false;
        var e = data.add(UUID.randomUUID(), TYPE, start, now);
        e.discovered = true;
        e.data.m_128388_("Cells", cells.stream().mapToLong(Long::longValue).toArray());
        // Expiry and cooldown are configured in seconds and stored in ticks, e.g. 300 seconds
        // becomes 6000 ticks.
        e.data.m_128356_("Expires", now + TerritoryConfig.DURATION.get() * 20L);
        if (!forced) {
            persistent.m_128356_(COOLDOWN, now + TerritoryConfig.COOLDOWN.get() * 20L);
            // The compound is put back under its key so the cooldown persists.
            player.getPersistentData().m_128365_("PlayerPersisted", persistent);
        }
        data.m_77762_();
        level.m_5594_(null, start, SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1.0F, 0.6F);
        return true;
    }

    // ---------------------------------------------------------------- the breath

    /** Whether the entity's feet or eyes are in one of the gas cells. */
    static boolean inside(Set<Long> cells, LivingEntity entity) {
        return cells.contains(entity.m_20183_().m_121878_())
                || cells.contains(BlockPos.m_274446_(entity.m_146892_()).m_121878_());
    }

    /** Applies the gas effects and, every third second, one point of damage, unless the breath is protected. */
    static void breathe(ServerPlayer player, long second) {
        if (GasZone.protectedBreath(player, second)) return;
        // The effects last 100 and 80 ticks, longer than the one-second refresh, so they stay on
        // while the player remains inside.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, false));
        if (second % 3 == 0) player.m_6469_(player.m_269291_().m_269425_(), 1.0F);
    }

    // ------------------------------------------------------ ignition

    /** Lights the fuse once: the pocket explodes at the spark position three seconds later. */
    static void ignite(ServerLevel level, EventData.Encounter e, BlockPos spark) {
        // Once lit, later sparks neither move the spark point nor restart the fuse.
        if (e.data.m_128441_("Ignites")) return;
        // 60 ticks at 20 ticks per second.
        e.data.m_128356_("Ignites", level.m_46467_() + 60); // 3s fuse
        e.data.m_128356_("Spark", spark.m_121878_());
        EventData.get(level).m_77762_();
        level.m_5594_(null, spark, SoundEvents.f_11837_,
                SoundSource.BLOCKS, 1.2F, 0.6F);
    }

    /** Ignites every overworld gas pocket containing the given position. */
    static void spark(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return;
        for (var e : EventData.get(level).encounters) {
            // Cells are packed block positions, so only the exact block counts.
            if (!TYPE.equals(e.type) || !GasZone.cells(e).contains(pos.m_121878_())) continue;
            ignite(level, e, pos);
        }
    }

    /** Using a lighter item on a block sparks the space in front of the clicked face. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void lighter(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var stack = event.getItemStack();
        if (!stack.m_150930_(Items.f_42409_) && !stack.m_150930_(Items.f_42613_)) return;
        // With no clicked face the space above the block is used.
        spark(level, event.getPos().m_121945_(event.getFace() == null
                ? Direction.UP : event.getFace()));
    }

    /** Blocks that count as an open flame. */
    static boolean flame(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50139_) || state.m_60713_(Blocks.f_50140_)
                || (state.m_60734_() instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_))
                || (state.m_60734_() instanceof CandleBlock && state.m_61143_(CandleBlock.f_152791_));
    }

    /** Whether the player holds one of the igniting items in either hand. */
    static boolean torch(ServerPlayer p) {
        return p.m_21205_().m_150930_(Items.f_42000_) || p.m_21206_().m_150930_(Items.f_42000_)
                || p.m_21205_().m_150930_(Items.f_42053_)
                || p.m_21206_().m_150930_(Items.f_42053_);
    }

    /** A non-spectator inside the pocket who holds an igniting item or is on fire ignites it at their feet. */
    static void playerIgnition(ServerLevel level, EventData.Encounter e, Set<Long> cells,
                               ServerPlayer p) {
        if (p.m_5833_()) return;
        BlockPos feet = p.m_20183_();
        if (inside(cells, p) && (torch(p) || p.m_6060_()))
            ignite(level, e, feet);
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Deferred release rolls for breaks whose block actually changed.
        for (Break b : List.copyOf(pending)) {
            // A break is rolled only once its due tick is reached, one tick after the break event,
            // so the level already shows whether the block really changed.
            if (b.level.m_46467_() < b.due) continue;
            // Removed before rolling, so each break is rolled at most once; iterating a copy keeps
            // the removal legal.
            pending.remove(b);
            ServerPlayer p = b.player;
            // An unchanged block state at the position means the break did not happen, so no gas
            // is released.
            if (p.m_213877_() || p.m_9236_() != b.level || p.m_7500_() || p.m_5833_()
                    || !b.level.m_46805_(b.pos)
                    || b.level.m_8055_(b.pos).equals(b.before)
                    || !GartelioEvents.enabled() || !TerritoryConfig.NATURAL.get()
                    || ThreadLocalRandom.current()
                            .nextInt(TerritoryConfig.CHANCE.get()) != 0) continue;
            release(b.level, p, b.pos, false);
        }
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();
        var data = EventData.get(level);
        // Breathing runs once per player per second, even when the player stands in several
        // overlapping pockets.
        Set<UUID> breathed = new HashSet<>();
        blasts: for (var e : List.copyOf(data.encounters)) {
            if (!TYPE.equals(e.type)) continue;
            // A lit fuse is checked before expiry, so a pocket whose fuse is lit outlives its
            // Expires time until it blasts.
            if (e.data.m_128441_("Ignites") && now >= e.data.m_128454_("Ignites")) {
                BlockPos at = BlockPos.m_122022_(e.data.m_128454_("Spark"));
                // Wait until the whole blast area is loaded.
                if (!blastLoaded(level, at)) continue;
                // Removed before the blast, so the pocket explodes only once.
                data.remove(e.id);
                explode(level, at);
                continue;
            }
            if (now >= e.data.m_128454_("Expires") && !e.data.m_128441_("Ignites")) {
                data.remove(e.id);
                continue;
            }
            // Particles, breathing and flame checks run once per second, at tick 7 of each second.
            if (now % 20 != 7) continue;
            Set<Long> cells = GasZone.cells(e);
            if (cells.isEmpty()) { data.remove(e.id); continue; }
            // Dust particles at randomly chosen cells.
            List<Long> list = new ArrayList<>(cells);
            // Up to 24 cells are drawn with replacement, so a small pocket can get the same cell
            // several times.
            for (int i = 0; i < Math.min(24, list.size()); i++) {
                BlockPos q = BlockPos.m_122022_(list.get(ThreadLocalRandom.current().nextInt(list.size())));
                if (level.m_46805_(q)) level.m_8767_(
                        new DustParticleOptions(new Vector3f(0.45F, 0.52F, 0.37F), 1.5F),
                        q.m_123341_() + 0.5, q.m_123342_() + 0.5, q.m_123343_() + 0.5,
                        2, 0.4, 0.4, 0.4, 0.0);
            }
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_() || !inside(cells, player)) continue;
                // Creative players are spared the breath effects but still ignite the pocket with
                // a torch or fire.
                if (!player.m_7500_() && breathed.add(player.m_20148_()))
                    breathe(player, now / 20);
                playerIgnition(level, e, cells, player);
            }
            if (e.data.m_128441_("Ignites")) continue; // the fuse is already lit
            // A flame in a gas cell or next to one lights the pocket.
            for (long cell : cells) {
                BlockPos p = BlockPos.m_122022_(cell);
                if (level.m_46805_(p) && flame(level.m_8055_(p))) {
                    ignite(level, e, p);
                    break;
                }
                for (Direction d : Direction.values()) {
                    BlockPos n = p.m_121945_(d);
                    if (level.m_46805_(n) && flame(level.m_8055_(n))) {
                        // A flame beside the pocket sets the spark at the gas cell next to it, not
                        // at the flame.
                        ignite(level, e, p);
                        continue blasts;
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        // Pending breaks hold level and player references, so they are dropped when the server
        // stops.
        pending.clear();
    }
}
