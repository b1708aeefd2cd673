// Stand-in for the NPC mod's API: the static entry points (identity, orders, reputation, dialogues, tasks).
package com.gartelio.npcs.api;

import com.gartelio.npcs.api.ApiResult.Status;
import com.gartelio.npcs.api.ai.Activity;
import com.gartelio.npcs.api.ai.Routine;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.Task;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

public final class NpcApi {
    static final String KEY = "LazarusNpc";
    static final Map<ResourceLocation, TaskDefinition> TASKS = new HashMap<>();
    static final List<DialogueDefinition> DIALOGUES = new ArrayList<>();
    /** Each player's single encounter-task slot. */
    static final Map<UUID, Task> SLOTS = new HashMap<>();
    /** NPCs with a follow order, moved beside their player every tick. */
    static final Map<UUID, LivingEntity> FOLLOWERS = new HashMap<>();
    /** The dialogue page each player has open. */
    static final Map<UUID, Open> OPEN = new HashMap<>();
    record Open(LivingEntity npc, List<DialogueOption> options) {}
    static final String[] FIRST = {"Ada", "Ben", "Cole", "Dana", "Eli", "Faye", "Gus", "Hana", "Ivo", "June", "Kurt", "Lena", "Milo", "Nora", "Otis", "Pia"};
    static final String[] LAST = {"Reyes", "Stone", "Marsh", "Kerr", "Vance", "Hale", "Brook", "Moss", "Quinn", "Frost", "Lowe", "Pike", "Dunn", "Wade", "Roth", "Ames"};

    private NpcApi() {}

    static ApiResult ok() { return ApiResult.ok("", null); }

    static ApiResult no(String message) { return ApiResult.fail(Status.REFUSED, message); }

    static <E extends net.minecraftforge.eventbus.api.Event> E post(E event) { MinecraftForge.EVENT_BUS.post(event); return event; }

    /** The child compound under key, created and attached when missing. */
    static CompoundTag sub(CompoundTag tag, String key) {
        if (!tag.m_128441_(key)) tag.m_128365_(key, new CompoundTag());
        return tag.m_128469_(key);
    }

    static CompoundTag data(LivingEntity e) { return sub(e.getPersistentData(), KEY); }

    static long now(LivingEntity e) { return e.m_9236_().m_46467_(); }

    // ---- identity ----

    static String[] defaults(LivingEntity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        if (id == null || !"apocalypsenow".equals(id.m_135827_())) return null;
        String p = id.m_135815_();
        if (p.startsWith("survivor_")) {
            int v;
            try { v = Integer.parseInt(p.substring(9)); } catch (NumberFormatException x) { return null; }
            String f = NpcFactions.ALL.values().stream().filter(d -> d.survivorVariants().contains(v))
                    .map(NpcFactions.Definition::id).findFirst().orElse("independent");
            return new String[] {f, "survivor"};
        }
        if (p.startsWith("looter_")) return new String[] {"independent", "looter"};
        return switch (p) {
            case "soldiers", "soldiers_02" -> new String[] {"independent", "soldier"};
            case "military_01", "military_02" -> new String[] {"military", "soldier"};
            case "military_medic" -> new String[] {"military", "medic"};
            case "cannibal" -> new String[] {"independent", "cannibal"};
            default -> null;
        };
    }

    public static Optional<NpcIdentityView> identity(LivingEntity e) {
        if (e == null || e instanceof Player) return Optional.empty();
        if (!e.getPersistentData().m_128469_(KEY).m_128441_("Faction")) {
            String[] d = defaults(e);
            if (d == null) return Optional.empty();
            data(e).m_128359_("Faction", d[0]);
            data(e).m_128359_("Role", d[1]);
        }
        CompoundTag t = data(e);
        // The name written under the NPC mod's identity compound (a refuge guest's) wins.
        String named = e.getPersistentData().m_128469_("GartelioNpcsIdentity").m_128461_("Name");
        if (!named.isEmpty()) t.m_128359_("Name", named);
        if (!t.m_128441_("Name")) {
            int h = e.m_20148_().hashCode();
            t.m_128359_("Name", FIRST[h & 15] + " " + LAST[(h >>> 4) & 15]);
        }
        return Optional.of(new NpcIdentityView(t.m_128461_("Name"), t.m_128461_("Faction"), t.m_128461_("Role")));
    }

    static String name(LivingEntity e) {
        return identity(e).map(NpcIdentityView::name).orElseGet(() -> String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())));
    }

    public static ApiResult assignFaction(LivingEntity mob, String faction) {
        if (NpcFactions.get(faction) == null) return no("Unknown faction " + faction);
        String[] d = defaults(mob);
        CompoundTag t = data(mob);
        t.m_128359_("Faction", faction);
        if (!t.m_128441_("Role")) t.m_128359_("Role", d == null ? "survivor" : d[1]);
        identity(mob);
        return ok();
    }

    public static ApiResult assignProfession(LivingEntity mob, ResourceLocation profession, UUID encounterId) {
        if (!"lazarusnpcs".equals(profession.m_135827_())) return no("Unknown profession " + profession);
        if (identity(mob).isEmpty()) return no("Not an NPC");
        data(mob).m_128359_("Profession", profession.toString());
        if (encounterId != null) data(mob).m_128362_("ProfessionEncounter", encounterId);
        return ok();
    }

    public static Optional<ResourceLocation> profession(LivingEntity e) {
        String p = e.getPersistentData().m_128469_(KEY).m_128461_("Profession");
        return p.isEmpty() ? Optional.empty() : Optional.of(new ResourceLocation(p));
    }

    public static ApiResult setRoutine(LivingEntity mob, Routine routine) {
        if (identity(mob).isEmpty()) return no("Not an NPC");
        CompoundTag r = new CompoundTag();
        r.m_128362_("Owner", routine.owner());
        r.m_128359_("Night", routine.night().name());
        if (routine.bed() != null) r.m_128356_("Bed", routine.bed().m_121878_());
        r.m_128356_("Shelter", routine.shelter().m_121878_());
        r.m_128356_("Defense", routine.defense().m_121878_());
        r.m_128359_("Kinds", routine.activities().stream().map(a -> a.kind().name()).collect(Collectors.joining(",")));
        r.m_128388_("Spots", routine.activities().stream().mapToLong(a -> a.pos().m_121878_()).toArray());
        r.m_128388_("Weights", routine.activities().stream().mapToLong(Activity::weight).toArray());
        data(mob).m_128365_("Routine", r);
        return ok();
    }

    // ---- scenario orders ----

    public static ApiResult assign(LivingEntity mob, ScenarioAssignment a) {
        Optional<ScenarioAssignment> current = assignment(mob);
        if (current.isPresent() && !current.get().owner().equals(a.owner()) && current.get().priority() > a.priority())
            return no("Busy with a higher-priority order from " + current.get().owner());
        CompoundTag o = new CompoundTag();
        o.m_128359_("Owner", a.owner().toString());
        if (a.encounterId() != null) o.m_128362_("Encounter", a.encounterId());
        o.m_128359_("Order", a.order().name());
        o.m_128356_("Anchor", a.anchor().m_122646_().m_121878_());
        if (a.followPlayer() != null) o.m_128362_("Follow", a.followPlayer());
        o.m_128405_("Radius", a.radius());
        o.m_128356_("Duration", a.durationTicks());
        o.m_128405_("Priority", a.priority());
        o.m_128356_("Expires", now(mob) + a.durationTicks());
        data(mob).m_128365_("Order", o);
        if (a.order() == ScenarioOrder.FOLLOW_PLAYER && a.followPlayer() != null) FOLLOWERS.put(mob.m_20148_(), mob);
        else FOLLOWERS.remove(mob.m_20148_());
        return ok();
    }

    /** The NPC's current order; empty once it has expired. */
    public static Optional<ScenarioAssignment> assignment(LivingEntity e) {
        CompoundTag o = e.getPersistentData().m_128469_(KEY).m_128469_("Order");
        if (!o.m_128441_("Order")) return Optional.empty();
        if (now(e) >= o.m_128454_("Expires")) {
            data(e).m_128473_("Order");
            return Optional.empty();
        }
        if (o.m_128403_("Follow") && "FOLLOW_PLAYER".equals(o.m_128461_("Order"))) FOLLOWERS.putIfAbsent(e.m_20148_(), e);
        return Optional.of(new ScenarioAssignment(new ResourceLocation(o.m_128461_("Owner")),
                o.m_128403_("Encounter") ? o.m_128342_("Encounter") : null, ScenarioOrder.valueOf(o.m_128461_("Order")),
                GlobalPos.m_122643_(e.m_9236_().m_46472_(), BlockPos.m_122022_(o.m_128454_("Anchor"))),
                o.m_128403_("Follow") ? o.m_128342_("Follow") : null, o.m_128451_("Radius"), o.m_128454_("Duration"),
                o.m_128451_("Priority")));
    }

    static boolean holds(LivingEntity mob, ResourceLocation owner, UUID encounterId) {
        return assignment(mob).filter(a -> a.owner().equals(owner) && Objects.equals(a.encounterId(), encounterId)).isPresent();
    }

    public static ApiResult clearAssignment(LivingEntity mob, ResourceLocation owner, UUID encounterId) {
        if (!holds(mob, owner, encounterId)) return no("No order from " + owner);
        data(mob).m_128473_("Order");
        FOLLOWERS.remove(mob.m_20148_());
        return ok();
    }

    static ApiResult route(LivingEntity mob, ResourceLocation owner, UUID encounterId, String kind, List<BlockPos> points) {
        if (!holds(mob, owner, encounterId)) return no("No order from " + owner);
        data(mob).m_128469_("Order").m_128388_(kind, points.stream().mapToLong(BlockPos::m_121878_).toArray());
        return ok();
    }

    public static ApiResult setPatrolRoute(LivingEntity mob, ResourceLocation owner, UUID encounterId, List<BlockPos> points) {
        return route(mob, owner, encounterId, "Patrol", points);
    }

    public static ApiResult setTravelRoute(LivingEntity mob, ResourceLocation owner, UUID encounterId, List<BlockPos> points) {
        return route(mob, owner, encounterId, "Travel", points);
    }

    /** Puts a weapon in the actor's main hand. */
    public static ApiResult armScenarioActor(Mob mob, ResourceLocation owner, UUID encounterId) {
        if (!holds(mob, owner, encounterId)) return no("No order from " + owner);
        if (mob.m_21205_().m_41619_()) mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        return ok();
    }

    /** The NPC leaves the player alone for that many ticks. */
    public static ApiResult grantPassage(ServerPlayer player, LivingEntity npc, long ticks, ResourceLocation reason) {
        sub(data(npc), "Passage").m_128356_(player.m_20148_().toString(), now(npc) + ticks);
        if (npc instanceof Mob mob && mob.m_5448_() == player) mob.m_6710_(null);
        return ok();
    }

    /** The NPC's scenario id: its order's encounter, else its profession's, else its routine's owner. */
    static UUID encounterOf(LivingEntity npc) {
        CompoundTag t = npc.getPersistentData().m_128469_(KEY);
        return assignment(npc).map(ScenarioAssignment::encounterId)
                .orElse(t.m_128403_("ProfessionEncounter") ? t.m_128342_("ProfessionEncounter")
                        : t.m_128469_("Routine").m_128403_("Owner") ? t.m_128469_("Routine").m_128342_("Owner") : null);
    }

    // ---- reputation (kept in the player's PlayerPersisted data) ----

    static CompoundTag standing(ServerPlayer p, String key) {
        return sub(sub(sub(p.getPersistentData(), "PlayerPersisted"), "LazarusNpcs"), key);
    }

    public static int reputation(ServerPlayer player, String faction) { return standing(player, "Reputation").m_128451_(faction); }

    public static ApiResult adjustReputation(ServerPlayer player, String faction, int delta, ResourceLocation reason, UUID source) {
        return adjust(player, faction, delta, reason, source, false);
    }

    /** Political standing: tallied apart, and it moves the faction's reputation too. */
    public static ApiResult adjustPoliticalReputation(ServerPlayer player, String faction, int delta, ResourceLocation reason, UUID source) {
        return adjust(player, faction, delta, reason, source, true);
    }

    static ApiResult adjust(ServerPlayer p, String faction, int delta, ResourceLocation reason, UUID source, boolean political) {
        if (NpcFactions.get(faction) == null) return no("Unknown faction " + faction);
        if (Math.abs(delta) > 10) return no("A reputation change is limited to 10 at a time");
        if (source != null) {
            CompoundTag seen = standing(p, "Applied");
            String key = (political ? "political|" : "") + faction + "|" + reason + "|" + source;
            if (seen.m_128441_(key)) return ApiResult.fail(Status.DUPLICATE, "Already applied: " + reason);
            seen.m_128379_(key, true);
        }
        for (String k : political ? List.of("Reputation", "Political") : List.of("Reputation")) {
            CompoundTag t = standing(p, k);
            t.m_128405_(faction, Math.max(-100, Math.min(100, t.m_128451_(faction) + delta)));
        }
        return ok();
    }

    // ---- dialogues ----

    public static ApiResult registerDialogue(DialogueDefinition definition) {
        if (DIALOGUES.stream().anyMatch(d -> d.id().equals(definition.id()))) return ApiResult.fail(Status.DUPLICATE, "Dialogue " + definition.id() + " exists");
        DIALOGUES.add(definition);
        DIALOGUES.sort(Comparator.comparingInt(d -> -d.priority()));
        return ok();
    }

    /** Asks the trigger's dialogues by priority and shows the first page that answers. */
    public static ApiResult openDialogue(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger) {
        DialogueContext context = new DialogueContext(player, npc, encounterOf(npc));
        for (DialogueDefinition d : List.copyOf(DIALOGUES)) {
            if (!d.triggers().contains(trigger)) continue;
            Optional<DialoguePage> page = d.pages().apply(context);
            if (page.isPresent()) {
                OPEN.put(player.m_20148_(), new Open(npc, page.get().options()));
                System.out.println("[npc " + name(npc) + "] " + page.get().text().getString());
                for (int i = 0; i < page.get().options().size(); i++)
                    System.out.println("  [" + (i + 1) + "] " + page.get().options().get(i).label().getString());
                return ok();
            }
        }
        return no("Nothing to say");
    }

    /** Runs the picked option of the open page with a fresh context; the page closes. */
    static ApiResult pick(ServerPlayer player, int number) {
        Open open = OPEN.get(player.m_20148_());
        if (open == null || number < 1 || number > open.options().size()) return no("No dialogue option " + number);
        OPEN.remove(player.m_20148_());
        open.options().get(number - 1).action().accept(new DialogueContext(player, open.npc(), encounterOf(open.npc())));
        return ok();
    }

    public static ApiResult openNpcMenu(ServerPlayer player, LivingEntity npc) {
        System.out.println("[npc " + name(npc) + "] (trade and services menu)");
        return ok();
    }

    // ---- tasks ----

    public static ApiResult registerTask(TaskDefinition definition) {
        if (TASKS.putIfAbsent(definition.id(), definition) != null) return ApiResult.fail(Status.DUPLICATE, "Task " + definition.id() + " exists");
        return ok();
    }

    /** The player's single encounter task; it stays readable while its last change is posted. */
    public static Optional<TaskView> encounterTask(ServerPlayer player) { return Optional.ofNullable(SLOTS.get(player.m_20148_())); }

    public static ApiResult offerTask(ServerPlayer player, LivingEntity giver, ResourceLocation taskId, UUID encounterId, GlobalPos destination) {
        TaskDefinition def = TASKS.get(taskId);
        if (def == null) return no("Unknown task " + taskId);
        for (Task t : SLOTS.values())
            if (!t.playerId.equals(player.m_20148_()) && t.state.open() && (t.giver.equals(giver.m_20148_())
                    || t.def.id().equals(taskId) && t.encounter.equals(encounterId)))
                return ApiResult.fail(Status.BUSY, "This task is taken by another player");
        Task mine = SLOTS.get(player.m_20148_());
        if (mine != null && mine.state.open()) {
            if (mine.state != TaskState.OFFERED) return ApiResult.fail(Status.BUSY, "You already have an encounter task");
            change(mine, TaskState.ABANDONED, "replaced by a new offer");
        }
        Task t = new Task(def, player, giver.m_20148_(), encounterId, destination);
        SLOTS.put(player.m_20148_(), t);
        player.m_213846_(Component.m_237113_("Task offered: " + def.title().getString() + " - " + def.description().getString()
                + " (/accept to take it)"));
        change(t, TaskState.OFFERED, "offered");
        return ApiResult.ok("Offered", t.instance);
    }

    static void change(Task t, TaskState to, Object reason) {
        TaskState from = t.state == to && to == TaskState.OFFERED ? null : t.state;
        t.state = to;
        ServerPlayer p = t.player();
        if (from == TaskState.OFFERED && to == TaskState.ACTIVE && t.def.limitTicks() > 0) t.expires = now(p) + t.def.limitTicks();
        if (from != null) p.m_213846_(Component.m_237113_("Task \"" + t.def.title().getString() + "\": " + to.name().toLowerCase(Locale.ROOT)));
        post(new NpcApiEvents.TaskStateChanged(p, t.def.id(), t.encounter, t.instance, from, to, reason));
        if (!to.open() && SLOTS.get(t.playerId) == t) SLOTS.remove(t.playerId);
    }

    static ApiResult accept(ServerPlayer player) {
        Task t = SLOTS.get(player.m_20148_());
        if (t == null || t.state != TaskState.OFFERED) return no("No task is offered to you");
        change(t, TaskState.ACTIVE, "accepted");
        check(t);
        return ok();
    }

    static ApiResult abandon(ServerPlayer player) {
        Task t = SLOTS.get(player.m_20148_());
        if (t == null || !t.state.open()) return no("You have no encounter task");
        change(t, TaskState.ABANDONED, "abandoned");
        return ok();
    }

    /** Objective done: READY when it goes back to the giver, else COMPLETED. */
    static void check(Task t) {
        if (t.state == TaskState.ACTIVE && t.def.objective().complete(t) && t.state == TaskState.ACTIVE) {
            if (t.def.giverBound() || t.def.turnIn()) change(t, TaskState.READY, "objective complete");
            else complete(t);
        }
    }

    static void complete(Task t) {
        ServerPlayer p = t.player();
        for (ItemStack reward : t.def.rewards()) {
            ItemStack copy = reward.m_41777_();
            if (!p.m_150109_().m_36054_(copy)) p.m_36176_(copy, false);
        }
        if (t.def.faction() != null && t.def.reputation() != 0)
            adjustReputation(p, t.def.faction(), t.def.reputation(), t.def.id(), t.instance);
        change(t, TaskState.COMPLETED, "completed");
    }

    /** At the giver: hands over what the objective asks for, and turns a READY task in. */
    static ApiResult turnIn(ServerPlayer player) {
        Task t = SLOTS.get(player.m_20148_());
        if (t == null || t.state != TaskState.ACTIVE && t.state != TaskState.READY) return no("You have nothing to turn in");
        LivingEntity giver = t.giverEntity();
        if (giver == null || giver.m_20270_(player) > 6) return no("The one who gave you this task is not within reach");
        boolean handed = t.state == TaskState.ACTIVE && t.def.objective() instanceof TaskObjectives.Hook h && h.handIn(t);
        check(t);
        if (t.state == TaskState.READY) {
            if (!t.def.objective().turnIn(t)) return no("They won't take it: " + t.def.objective().progress(t).getString());
            complete(t);
            return ok();
        }
        return handed || !t.state.open() ? ok() : no(t.def.objective().progress(t).getString());
    }

    public static ApiResult progressTask(ServerPlayer player, UUID instanceId, String counter, int amount) {
        Task t = SLOTS.get(player.m_20148_());
        if (t == null || !t.instance.equals(instanceId) || t.state != TaskState.ACTIVE) return no("No such active task");
        t.addCounter(counter, amount);
        check(t);
        return ok();
    }

    /** Ends the open task as a failure with that outcome. */
    public static ApiResult finishTask(ServerPlayer player, UUID instanceId, ResourceLocation outcome) {
        Task t = SLOTS.get(player.m_20148_());
        if (t == null || !t.instance.equals(instanceId) || !t.state.open()) return no("No such open task");
        change(t, TaskState.FAILED, outcome);
        return ok();
    }

    // ---- ticking and deaths (NpcConsole's listeners) ----

    static void tick(net.minecraft.server.MinecraftServer server) {
        for (Iterator<LivingEntity> it = FOLLOWERS.values().iterator(); it.hasNext(); ) {
            LivingEntity npc = it.next();
            Optional<ScenarioAssignment> a = npc.m_6084_() && !npc.m_213877_() ? assignment(npc) : Optional.empty();
            if (a.isEmpty() || a.get().order() != ScenarioOrder.FOLLOW_PLAYER) { it.remove(); continue; }
            ServerPlayer p = server.m_6846_().m_11259_(a.get().followPlayer());
            if (p != null && p.m_9236_() == npc.m_9236_() && npc.m_20270_(p) > 3)
                npc.m_7678_(p.m_20185_() + 1.5, p.m_20186_(), p.m_20189_(), 0, 0);
        }
        if (server.m_129921_() % 20 != 0) return;
        for (Task t : List.copyOf(SLOTS.values())) {
            if (t.state == TaskState.OFFERED || server.m_6846_().m_11259_(t.playerId) == null) continue;
            if (now(t.player()) >= t.expires) change(t, TaskState.EXPIRED, "time limit");
            else if (t.state == TaskState.ACTIVE) {
                t.def.objective().tick(t);
                check(t);
            }
        }
    }

    static void died(LivingEntity dead, net.minecraft.world.damagesource.DamageSource source) {
        assignment(dead).ifPresent(a -> post(new NpcApiEvents.ScenarioActorDied(dead, a)));
        FOLLOWERS.remove(dead.m_20148_());
        for (Task t : List.copyOf(SLOTS.values())) {
            if (!t.state.open()) continue;
            if (t.playerId.equals(dead.m_20148_()) && t.state != TaskState.OFFERED && t.def.deathPolicy() == TaskDefinition.DeathPolicy.FAIL)
                change(t, TaskState.FAILED, "died");
            else if (t.def.giverBound() && t.giver.equals(dead.m_20148_())) change(t, TaskState.FAILED, "the giver died");
        }
        if (source != null && source.m_7639_() instanceof ServerPlayer killer) {
            Task t = SLOTS.get(killer.m_20148_());
            if (t != null && t.state == TaskState.ACTIVE && t.def.objective() instanceof TaskObjectives.Hook h) {
                h.killed(t, dead);
                check(t);
            }
        }
    }
}
