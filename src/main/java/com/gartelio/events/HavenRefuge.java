/*
 * Runs the Haven faction's refuge: one rotating supply-delivery task per base per day, and guest
 * slots filled by rescued survivors. register() adds the four request tasks to NpcApi, and offer()
 * hands out the one today() picks from the day number and base id. When such a task completes,
 * Listener stores the day in the player's persisted data, and doneToday() checks it. On a rescue,
 * the rescue count goes up, welcome() claims the first free guest slot of the Haven base, and the
 * survivor gets a leave time that the tick listener acts on by removing it. A tagged guest's death
 * frees its slot again.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcIdentityView;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Haven refuge: daily supply requests and rescued survivors staying there as guests. */
final class HavenRefuge {
    static final String FACTION = "haven";
    /**
     * Profession value that marks a roster slot as a guest slot rather than a staffed one.
     */
    static final String GUEST = "none";
    /**
     * Key for the day number on which this player last completed a request.
     */
    private static final String REQUEST_DAY = "GartelioEventsHavenRequestDay";
    private static final String RESCUED = "GartelioEventsRescued";
    /**
     * Key in the entity's own persistent data holding the world tick after which it is removed.
     */
    private static final String LEAVE_AT = "GartelioEventsLeaveForRefuge";

    record Request(String kind, Component title, Component description, List<ItemStack> wanted, List<ItemStack> reward, int reputation) {
        /**
         * Derived from kind, so "food" gives haven_request_food; requestDone matches completed
         * tasks against these ids.
         */
        ResourceLocation id() { return ApiSupport.id("haven_request_" + kind); }
    }

    private HavenRefuge() {}

    /**
     * Builds a new list on every call; today() indexes into it, so adding or reordering entries
     * shifts which request each day gets.
     */
    static List<Request> requests() { return List.of(
            new Request("food", Component.m_237113_("Food for the refuge"), Component.m_237113_("The refuge is short on food. Bring four canned meals to the leader."),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:canned_food", 4)),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:antibiotics", 1)), 3),
            new Request("water", Component.m_237113_("Water for the refuge"), Component.m_237113_("The well water needs boiling and there's no fuel. Bring three canned waters."),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:canned_water", 3)),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:bandage", 2)), 3),
            new Request("medicine", Component.m_237113_("Medicine for the infirmary"), Component.m_237113_("The medics are out of supplies. Bring two bandages and a medical kit."),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:bandage", 2), ApiSupport.stack("apocalypsenow:medicalkit", 1)),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:canned_food", 2)), 4),
            new Request("cloth", Component.m_237113_("Cloth for bedding"), Component.m_237113_("Winter is coming and the bunks have no blankets. Bring six pieces of cloth."),
                    ApiSupport.items(ApiSupport.stack("apocalypsenow:cloth", 6)),
                    ApiSupport.items(new ItemStack(Items.f_42404_, 8), ApiSupport.stack("apocalypsenow:canned_food", 1)), 2)); }

    static void register() {
        // Each request becomes a delivery task with its own wanted items, reward, Haven reputation
        // and the 24000 value; the API result is passed to the log.
        for (Request request : requests())
            ApiSupport.log("haven request " + request.kind(), NpcApi.registerTask(new TaskDefinition(request.id(), request.title(), request.description(),
                    TaskObjectives.deliver(request.wanted()), 24000L, TaskDefinition.DeathPolicy.PERSIST, false, true,
                    request.reward(), FACTION, request.reputation())));
    }
    static boolean refuge(FactionBaseData.Base base) { return FACTION.equals(base.faction); }
    /**
     * floorMod keeps the index in 0..3 even when the sum is negative, e.g. day 10 with a hashCode
     * of -15 gives -5 and index 3, the cloth request. Adding the base id's hash offsets each
     * base's rotation.
     */
    static Request today(FactionBaseData.Base base, long day) { List<Request> all = requests(); return all.get(Math.floorMod(day + base.id.hashCode(), all.size())); }
    /**
     * A day is 24000 ticks, so ticks 0 to 23999 are day 0.
     */
    static long day(ServerLevel level) { return level.m_46468_() / 24000L; }
    static boolean doneToday(ServerPlayer player) { var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // The presence check stops a player with no record from counting as done on day 0, since
        // an absent long reads as zero.
        return persisted.m_128441_(REQUEST_DAY) && persisted.m_128454_(REQUEST_DAY) == day(player.m_284548_()); }
    static int rescued(ServerPlayer player) { return player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(RESCUED); }
    /**
     * With add set, value is added to the stored number, as with the rescue count; otherwise it
     * replaces it, as with the request day. The compound is written back so that a newly created
     * one is kept.
     */
    private static void bump(ServerPlayer player, String key, long value, boolean add) {
        var persisted = player.getPersistentData().m_128469_("PlayerPersisted"); persisted.m_128356_(key, add ? persisted.m_128454_(key) + value : value);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted); }

    static void offer(ServerPlayer player, LivingEntity leader, FactionBaseData.Base base) {
        // Once today's request is done, the leader only thanks the player and offers no task.
        if (doneToday(player)) { player.m_5661_(Component.m_237113_("\"That's everything we needed today. Thank you.\""), false); return; }
        // The task is tied to this base id and anchored at the leader's position in the player's
        // dimension.
        var result = NpcApi.offerTask(player, leader, today(base, day(player.m_284548_())).id(), base.id, GlobalPos.m_122643_(player.m_9236_().m_46472_(), leader.m_20183_()));
        // Only a BUSY result gets feedback; any other failure passes silently.
        if (result.status() == ApiResult.Status.BUSY) player.m_5661_(Component.m_237113_("Finish or abandon your current encounter task first (journal)."), true);
    }
    /**
     * For example, 0 gives the welcome line, 1 gives "1 person" and 3 gives "3 people".
     */
    static String leaderLine(ServerPlayer player) { int saved = rescued(player);
        return saved == 0 ? "Welcome to the refuge. Everyone here pulls their weight, and we're glad of any help."
                : "You've brought " + saved + (saved == 1 ? " person" : " people") + " out alive. The refuge won't forget it."; }

    /** Adds a rescued survivor to a free guest slot of the refuge. */
    static boolean welcome(ServerLevel level, Mob survivor) {
        var key = ForgeRegistries.ENTITY_TYPES.getKey(survivor.m_6095_());
        // Only entity types whose path starts with survivor_ are accepted; an unregistered type
        // gives a null key and is rejected.
        if (key == null || !key.m_135815_().startsWith("survivor_")) return false;
        // Without an NPC name the empty string is stored, and name() then leaves the guest
        // unnamed.
        return welcome(level, NpcApi.identity(survivor).map(NpcIdentityView::name).orElse(""), key);
    }

    static boolean welcomeFormer(ServerLevel level) {
        // Picks a variant from 1 to 8 inclusive.
        int variant = 1 + ThreadLocalRandom.current().nextInt(8);
        return welcome(level, "", new ResourceLocation("apocalypsenow", "survivor_" + variant));
    }

    /**
     * Same slot search as welcome(), but it claims nothing.
     */
    static boolean hasRoom(ServerLevel level) { FactionBaseData.Base base = FactionBaseData.get(level).faction(FACTION);
        if (base == null) return false; for (BaseRoster.Slot slot : BaseRoster.layout(base).slots()) if (GUEST.equals(slot.profession())
                && !base.guests.containsKey(slot.id())) return true; return false; }

    private static boolean welcome(ServerLevel level, String name, ResourceLocation type) {
        FactionBaseData data = FactionBaseData.get(level); FactionBaseData.Base base = data.faction(FACTION); if (base == null) return false;
        // The first free guest slot in layout order wins; a slot counts as taken while its id is a
        // key in base.guests.
        for (BaseRoster.Slot slot : BaseRoster.layout(base).slots())
            if (GUEST.equals(slot.profession()) && !base.guests.containsKey(slot.id())) {
                CompoundTag entry = new CompoundTag(); entry.m_128359_("Name", name); entry.m_128359_("Type", type.toString());
                // Stores the entry, resets lastStaffCheck to zero and calls the data's m_77762_
                // before reporting success.
                base.guests.put(slot.id(), entry); base.lastStaffCheck = 0L; data.m_77762_(); return true; }
        return false;
    }

    /**
     * An empty stored name leaves the guest's identity untouched.
     */
    static void name(Mob guest, CompoundTag entry) { if (entry.m_128461_("Name").isEmpty()) return;
        CompoundTag identity = guest.getPersistentData().m_128469_("GartelioNpcsIdentity");
        identity.m_128359_("Name", entry.m_128461_("Name")); guest.getPersistentData().m_128365_("GartelioNpcsIdentity", identity); }

    static void guestDied(ServerLevel level, UUID id) {
        FactionBaseData data = FactionBaseData.get(level); FactionBaseData.Base base = data.faction(FACTION); if (base == null) return;
        // The guest's seat is its index in base.staff, read as a position in the layout's slots;
        // the bounds check handles -1 for an unknown UUID and a staff list longer than the layout.
        int seat = base.staff.indexOf(id); var slots = BaseRoster.layout(base).slots();
        // Only a seat that is a guest slot frees its entry; staffed seats are left alone.
        if (seat >= 0 && seat < slots.length && GUEST.equals(slots[seat].profession())) {
            base.guests.remove(slots[seat].id()); data.m_77762_(); }
    }

    static final class Listener {
        @SubscribeEvent public void requestDone(NpcApiEvents.TaskStateChanged event) {
            // Ignores every transition except to COMPLETED, and every task other than the four
            // Haven requests.
            if (event.getTo() != TaskState.COMPLETED || requests().stream().noneMatch(r -> r.id().equals(event.getTaskId()))) return;
            // Overwrites rather than adds, so doneToday stays true until the day number changes.
            bump(event.getPlayer(), REQUEST_DAY, day(event.getPlayer().m_284548_()), false);
            event.getPlayer().m_213846_(Component.m_237113_("\"This will keep us going. Come back tomorrow.\"")
                    .m_130938_(style -> style.m_178520_(0x8FCB91))); }

        // Entities marked by sendOff or rescued despawn once their leave time has passed.
        @SubscribeEvent public void leaving(LivingEvent.LivingTickEvent event) {
            // Runs for each entity only every 20 ticks of its age, and only on the server.
            if (event.getEntity().f_19797_ % 20 != 0 || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
            long at = event.getEntity().getPersistentData().m_128454_(LEAVE_AT);
            // Unmarked entities read 0 and are skipped; marked ones are removed once the world
            // time reaches the stored tick.
            if (at > 0 && level.m_46467_() >= at) event.getEntity().m_146870_(); }

        /**
         * Only entities carrying the lazarusevents:base_guest tag release a slot when they die.
         */
        @SubscribeEvent public void died(LivingDeathEvent event) { if (event.getEntity().m_9236_() instanceof ServerLevel level
                && event.getEntity().m_19880_().contains("lazarusevents:base_guest")) guestDied(level, event.getEntity().m_20148_()); }
    }

    /** Marks a survivor to leave for the refuge 200 ticks from now, unless it is already marked. */
    static void sendOff(Mob survivor) {
        // A zero value means the survivor is not yet marked, so any existing leave time is kept.
        if (survivor.getPersistentData().m_128454_(LEAVE_AT) == 0L)
            survivor.getPersistentData().m_128356_(LEAVE_AT, survivor.m_9236_().m_46467_() + 200L);
    }

    /** Counts the rescue, then sends the survivor to the refuge if a guest slot is free. */
    static void rescued(ServerPlayer player, Mob survivor) {
        // The rescue is counted even when no guest slot is free; in that case the survivor gets no
        // leave time and no message.
        bump(player, RESCUED, 1L, true); if (!welcome(player.m_284548_(), survivor)) return;
        // Unlike sendOff, this replaces any leave time already set.
        survivor.getPersistentData().m_128356_(LEAVE_AT, player.m_284548_().m_46467_() + 200L);
        player.m_213846_(Component.m_237113_(NpcApi.identity(survivor).map(NpcIdentityView::name).orElse("The survivor")
                + " will head for the Haven refuge.").m_130938_(style -> style.m_178520_(0x8FCB91))); }
}
