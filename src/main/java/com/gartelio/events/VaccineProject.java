/*
 * Runs a sample-delivery task for the "military" group. The drops listener sometimes adds a sample
 * to special monsters killed by a server player, and the task asks for SAMPLES of them. When this
 * task reaches COMPLETED, the state listener raises a per-player counter under the
 * "PlayerPersisted" compound and hands out a serum on every SERUM_EVERY-th completion. Drinking
 * the serum stores an expiry tick on the drinker, and the applicable listener denies the INFECTED
 * effect until then. init must fill the item register before register calls SAMPLE.get(), and
 * Listener's @SubscribeEvent methods run only once an instance is registered on a bus.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Special infected sometimes drop a sample; delivering three samples to the Military completes the
 *  task, and every third delivery also yields a serum. */
final class VaccineProject {

    static final ResourceLocation TASK = ApiSupport.id("military_vaccine");
    static final ResourceLocation INFECTED = new ResourceLocation("hordes", "infected");
    /**
     * Item count in the deliver objective; the completion counter counts finished tasks, not
     * samples, so one completion equals three samples handed in.
     */
    static final int SAMPLES = 3;
    static final int SERUM_EVERY = 3;       // every N deliveries, the lab hands over the serum
    /**
     * Compared against nextFloat in drops, which lies in [0, 1), so about six in a hundred
     * qualifying kills yield a sample.
     */
    static final float DROP_CHANCE = 0.06F;

    /**
     * Key of the per-player completion counter inside the "PlayerPersisted" compound, read by
     * deliveries and rewritten by completed.
     */
    private static final String DELIVERIES = "GartelioEventsVaccineDeliveries";
    /**
     * Key of a long tick value on the entity's persistent data, written by inject and compared
     * against the level time by immune.
     */
    static final String IMMUNE_UNTIL = "GartelioEventsSerumImmunity";
    /**
     * Added to the level time at injection, which is the one-day span the Serum tooltip promises.
     */
    static final long IMMUNITY_TICKS = 24_000L;

    /**
     * Both items live under the lazarusevents namespace, and their RegistryObjects resolve only
     * after init has attached this register to the mod bus.
     */
    static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "lazarusevents");

    /**
     * Plain item, built with 16 in its properties, whose only override adds one grey tooltip line.
     */
    static final RegistryObject<Item> SAMPLE = ITEMS.register("infected_sample",
            () -> new Item(new Item.Properties().m_41487_(16)) {
                @Override
                public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
                    tip.add(Component.m_237113_("Military researchers pay for these.")
                            .m_130938_(s -> s.m_178520_(0x9A9A9A)));
                }
            });

    static final RegistryObject<Item> SERUM = ITEMS.register("experimental_serum",
            () -> new Serum(new Item.Properties().m_41487_(4)));

    private VaccineProject() {}

    /**
     * Must receive the mod event bus: it attaches the item register and lists both items when the
     * creative tab with key f_256839_ is built.
     */
    static void init(IEventBus mod) {
        ITEMS.register(mod);
        mod.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.f_256839_) {
                event.accept(SAMPLE);
                event.accept(SERUM);
            }
        });
    }

    /**
     * Builds the task from SAMPLE.get(), so item registration must already be done. The time value
     * 3 * 24000L = 72 000, the flags, the reward stacks, the group and the 3 are passed to
     * TaskDefinition as they are, and the result goes to ApiSupport.log.
     */
    static void register() {
        ApiSupport.log("vaccine registration", NpcApi.registerTask(new TaskDefinition(
                TASK, Component.m_237113_("Samples for the lab"),
                Component.m_237113_("The outpost medics are working on a vaccine. Bring three infected samples from the special infected."),
                TaskObjectives.deliver(List.of(new ItemStack(SAMPLE.get(), SAMPLES))),
                3 * 24000L, TaskDefinition.DeathPolicy.PERSIST, false, true,
                ApiSupport.items(ApiSupport.stack("apocalypsenow:antibiotics", 1),
                        ApiSupport.stack("apocalypsenow:bandage", 2)),
                "military", 3)));
    }

    /**
     * Offers the task from giver, anchored at the given block in the player's current dimension.
     */
    static void offer(ServerPlayer player, LivingEntity giver, UUID inEvent, BlockPos at) {
        ApiResult r = NpcApi.offerTask(player, giver, TASK, inEvent,
                GlobalPos.m_122643_(player.m_9236_().m_46472_(), at));
        // Only BUSY gets feedback. A message containing "taken" means someone else holds the task,
        // and any other BUSY means the player has an encounter task open. Other statuses stay
        // silent.
        if (r.status() == ApiResult.Status.BUSY) {
            player.m_5661_(Component.m_237113_(r.message().contains("taken")
                    ? "Someone is already on it."
                    : "Finish or abandon your current encounter task first (journal)."), true);
        }
    }

    /**
     * Reads the same counter that completed increments.
     */
    static int deliveries(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(DELIVERIES);
    }

    /** Called after the task hands over. Tells if a serum came with the counter. */
    static boolean completed(ServerPlayer player) {
        // The compound is fetched, changed and then stored again under the same key, so the new
        // count is kept whether or not the getter returned the live tag.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        int n = persisted.m_128451_(DELIVERIES) + 1;
        persisted.m_128405_(DELIVERIES, n);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        // With SERUM_EVERY 3, counts 1 and 2 return false, and count 3 gives a serum, as do 6, 9
        // and so on.
        if (n % SERUM_EVERY != 0) return false;
        ItemStack serum = new ItemStack(SERUM.get());
        // If m_36054_ reports that the stack was not taken, the same stack goes to m_36176_, so
        // the reward is still handed over.
        if (!player.m_150109_().m_36054_(serum)) player.m_36176_(serum, false);
        return true;
    }

    /**
     * Requires both a registry id in the undead_revamp2 namespace and a Monster instance. A type
     * without a key gives null and counts as not special.
     */
    static boolean special(LivingEntity living) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
        return id != null && "undead_revamp2".equals(id.m_135827_()) && living instanceof Monster;
    }

    /**
     * The comparison is strict, so on the expiry tick itself the entity is already open to
     * infection again.
     */
    static boolean immune(LivingEntity living) {
        return living.getPersistentData().m_128454_(IMMUNE_UNTIL) > living.m_9236_().m_46467_();
    }

    static final class Listener {

        @SubscribeEvent
        public void drops(LivingDropsEvent event) {
            LivingEntity victim = event.getEntity();
            if (victim.m_9236_().m_5776_()) return;
            // The damage source's entity must be a ServerPlayer, so kills by anything else never
            // produce samples.
            if (!(event.getSource().m_7639_() instanceof ServerPlayer)) return;
            if (!special(victim)) return;
            if (ThreadLocalRandom.current().nextFloat() >= DROP_CHANCE) return;

            // One sample is spawned half a block above the victim and added to the event's drop
            // list instead of being placed in the world directly.
            event.getDrops().add(new ItemEntity(victim.m_9236_(),
                    victim.m_20185_(), victim.m_20186_() + 0.5, victim.m_20189_(), new ItemStack(SAMPLE.get())));
        }

        @SubscribeEvent
        public void state(NpcApiEvents.TaskStateChanged event) {
            // Only transitions of this task into COMPLETED count; every other task and state is
            // ignored.
            if (!event.getTaskId().equals(TASK) || event.getTo() != TaskState.COMPLETED) return;
            ServerPlayer player = event.getPlayer();
            // completed both updates the counter and may give the serum, and its result only picks
            // which chat line is sent.
            boolean bonus = completed(player);
            player.m_213846_(Component.m_237113_(bonus
                    ? "\"The lab cooked up a batch. Take one, it might save your life.\""
                    : "\"Good samples. Keep them coming.\"")
                    .m_130938_(s -> s.m_178520_(0xB5C48B)));
        }

        @SubscribeEvent
        public void applicable(MobEffectEvent.Applicable event) {
            // The effect is looked up on each event, so if the hordes effect is not registered the
            // listener does nothing.
            MobEffect infected = ForgeRegistries.MOB_EFFECTS.getValue(INFECTED);
            if (infected == null || event.getEffectInstance().m_19544_() != infected) return;
            // Denying the Applicable event stops the effect from being applied while the stored
            // expiry tick is still ahead of the level time.
            if (immune(event.getEntity())) event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Drinkable serum: use starts through ItemUtils, lasts 40 ticks with the drink animation, and
     * on finish runs inject on the server before shrinking the stack.
     */
    static final class Serum extends Item {

        Serum(Properties props) {
            super(props);
        }

        @Override
        public UseAnim m_6164_(ItemStack stack) {
            return UseAnim.DRINK;
        }

        @Override
        public int m_8105_(ItemStack stack) {
            return 40;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            return ItemUtils.m_150959_(level, player, hand);
        }

        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
            // Effects and the expiry tag are applied only on the server side, while the shrink
            // below runs on both sides so that the stack counts agree.
            if (!level.m_5776_()) {
                inject(living);
            }
            // Players whose f_35937_ ability flag is set keep the stack, and every other entity
            // uses one up.
            if (!(living instanceof Player player && player.m_150110_().f_35937_)) {
                stack.m_41774_(1);
            }
            return stack;
        }

        /** Cures the infection and blocks it for a day, with nausea as a side effect. */
        static void inject(LivingEntity living) {
            MobEffect infected = ForgeRegistries.MOB_EFFECTS.getValue(INFECTED);
            if (infected != null) living.m_21195_(infected);
            // The expiry is written even when the effect is unregistered, and it overwrites
            // instead of extending, so a second dose restarts the 24 000-tick window from now.
            living.getPersistentData().m_128356_(IMMUNE_UNTIL, living.m_9236_().m_46467_() + IMMUNITY_TICKS);
            // 600 ticks of the side effect that the tooltip names.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 600));
            if (living instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237113_("The serum burns. You feel the fever break.")
                        .m_130938_(s -> s.m_178520_(0xB5C48B)), true);
            }
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
            tip.add(Component.m_237113_("Cures infection and blocks it for one day.")
                    .m_130938_(s -> s.m_178520_(0x7FB27F)));
            tip.add(Component.m_237113_("Side effect: nausea.").m_130938_(s -> s.m_178520_(0x9A9A9A)));
        }
    }
}
