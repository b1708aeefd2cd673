/*
 * Runs faction missions: each faction base leader offers a recon task or a theft task aimed at a
 * rival faction's base, and the other staff give profession lines and a services menu. register
 * creates both task kinds per faction and the two interact dialogues. offer stores the chosen
 * rival per task instance in the player's persistent data under TARGETS. The tick, right-click and
 * task-state handlers read that entry back through targetFor and remove it when the task closes.
 * Recon advances from periodic line-of-sight checks. Theft advances when the player takes a tagged
 * package item from the rival depot, and handing the task in consumes that item.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskContext;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjective;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * NPC tasks between an issuing faction and its rival.
 */
final class FactionMissions {
    private static final ResourceLocation DIALOGUE = ApiSupport.id("faction_base_tasks");
    private static final ResourceLocation ROLE_DIALOGUE = ApiSupport.id("faction_base_professions");
    /**
     * NBT key on the package item; its value is the task instance UUID, so packageSlot only
     * matches the package from that instance.
     */
    private static final String PACKAGE = "GartelioFactionMission";
    /**
     * Player persistent-data compound that maps a task instance id string to the target faction
     * name.
     */
    private static final String TARGETS = "GartelioFactionMissionTargets";

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's entry so lastPosition only keeps entries for players who are still
        // online.
        lastPosition.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void clonePlayer(PlayerEvent.Clone event) {
        // Copies the target map only when the clone follows a death and the old data holds
        // TARGETS, so open missions still resolve the same rival base after respawn.
        if (event.isWasDeath() && event.getOriginal().getPersistentData().m_128441_(TARGETS))
            event.getEntity().getPersistentData().m_128365_(TARGETS, event.getOriginal().getPersistentData().m_128469_(TARGETS).m_6426_());
    }


    static void register() {
        // Each faction in the roster gets two tasks, for example "X_recon" and "X_theft", and
        // faction() relies on these suffixes to map a task back to its issuer.
        for (var faction : BaseRoster.factions()) {
        registerTask(mission(faction, false), faction, false);
        registerTask(mission(faction, true), faction, true);
        }
        // The mission dialogue is registered with 45 and the profession dialogue with 44. Both
        // fire on interact and return empty pages whenever their conditions do not hold.
        ApiSupport.log("faction task dialogue", NpcApi.registerDialogue(new DialogueDefinition(
                DIALOGUE, Set.of(DialogueTrigger.INTERACT), 45,
                FactionMissions::dialogue)));
        ApiSupport.log("faction profession dialogue", NpcApi.registerDialogue(new DialogueDefinition(
                ROLE_DIALOGUE, Set.of(DialogueTrigger.INTERACT), 44,
                FactionMissions::professionDialogue)));
    }

    private static void registerTask(ResourceLocation id, String faction, boolean theft) {
        // Recon uses a counter "observed" that needs 5 increments, which observe supplies. Theft
        // uses TheftObjective, keyed on the "stolen" counter that the depot handler sets.
        TaskObjective objective = theft ? new TheftObjective()
                : TaskObjectives.counter("observed", 5, Component.m_237113_("Observation"));
        List<ItemStack> reward = theft
                ? ApiSupport.items(ApiSupport.stack("minecraft:iron_ingot", 3), ApiSupport.stack("apocalypsenow:bandage", 2))
                : ApiSupport.items(ApiSupport.stack("minecraft:bread", 3), ApiSupport.stack("minecraft:compass", 1));
        ApiSupport.log("faction task " + id, NpcApi.registerTask(new TaskDefinition(id,
                Component.m_237113_(theft ? "Recover rival supplies" : "Scout the rival outpost"),
                Component.m_237113_(theft
                        ? "Take the sealed package from the rival depot and return to the giver. The rival may spot you; success affects both factions."
                        : "Observe the rival outpost from 16 to 48 blocks away for five seconds, then report to the giver. Success affects both factions."),
                objective, 72_000L, TaskDefinition.DeathPolicy.FAIL, true, false, reward, faction, theft ? 8 : 4)));
    }

    private static ResourceLocation mission(String faction, boolean theft) {
        return ApiSupport.id(faction + (theft ? "_theft" : "_recon"));
    }

    private static String faction(ResourceLocation task) {
        // Only lazarusevents ids count. Both suffixes are 6 characters, so "north_recon" yields
        // "north". The name is returned only if BaseRoster has a profile for it, and any other id
        // gives null.
        if (!"lazarusevents".equals(task.m_135827_())) return null;
        String path = task.m_135815_();
        String name = path.endsWith("_theft") ? path.substring(0, path.length() - 6)
                : path.endsWith("_recon") ? path.substring(0, path.length() - 6) : "";
        return BaseRoster.profile(name) == null ? null : name;
    }

    private static boolean theft(ResourceLocation task) {
        // Also requires a recognised faction, so a foreign task whose path happens to end in
        // "_theft" does not count as a theft mission.
        return faction(task) != null && task.m_135815_().endsWith("_theft");
    }

    private static FactionBaseData.Base rivalBase(FactionBaseData data, String faction) {
        NpcFactions.Definition definition = NpcFactions.get(faction);
        if (definition == null) return null;
        // Rivals are sorted before the first one with a base in this data is taken, so the choice
        // is stable. The result is null when the faction is undefined or no rival has a base.
        return definition.rivals().stream().sorted().map(data::faction).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Per-player position from the previous observe pass, used only to log jumps of more than 64
     * blocks between passes.
     */
    private final Map<UUID, BlockPos> lastPosition = new HashMap<>();

    private static void rememberTarget(ServerPlayer player, ApiResult result,
                                       FactionBaseData.Base target) {
        // Nothing is stored for a failed offer or a result without an instance id, so targetFor
        // then falls back to rivalBase.
        if (!result.ok() || result.id() == null) return;
        CompoundTag targets = player.getPersistentData().m_128469_(TARGETS);
        targets.m_128359_(result.id().toString(), target.faction);
        player.getPersistentData().m_128365_(TARGETS, targets);
    }

    private static FactionBaseData.Base targetFor(ServerPlayer player, FactionBaseData data, TaskView task) {
        String issuer = faction(task.taskId());
        if (issuer == null) return null;
        CompoundTag targets = player.getPersistentData().m_128469_(TARGETS);
        String saved = targets.m_128461_(task.instanceId().toString());
        // A stored entry pins the task to the rival chosen at offer time even if the rival list
        // changes later. An empty value, meaning nothing was stored, falls back to the current
        // rivalBase.
        return saved.isEmpty() ? rivalBase(data, issuer) : data.faction(saved);
    }

    private static Optional<DialoguePage> dialogue(DialogueContext c) {
        // Only encounter-bound NPCs in a server level qualify, because the base lookup below needs
        // the encounter id and FactionBaseData.
        if (c.encounterId() == null || !(c.npc().m_9236_() instanceof ServerLevel level)) return Optional.empty();
        FactionBaseData data = FactionBaseData.get(level);
        FactionBaseData.Base issuer = data.bases.stream().filter(b -> b.id.equals(c.encounterId())).findFirst().orElse(null);
        // Only the first staff entry acts as the issuer. A player with reputation of -20 or below
        // gets no mission page from this dialogue.
        if (issuer == null || issuer.staff.isEmpty() || !issuer.staff.get(0).equals(c.npc().m_20148_())
                || NpcApi.reputation(c.player(), issuer.faction) <= -20) return Optional.empty();
        // While leaderReadyAt is still ahead of the level's current value, no mission page is
        // produced.
        if (issuer.leaderReadyAt > level.m_46467_()) return Optional.empty();
        FactionBaseData.Base target = rivalBase(data, issuer.faction);
        if (target == null) return Optional.empty();
        // Do not interrupt an active/offered mission with a second assignment.
        if (NpcApi.encounterTask(c.player()).filter(t -> t.state().open()).isPresent()) return Optional.empty();
        // direction can return an empty string when the bases are within 24 blocks on both axes.
        String direction = direction(issuer.pos, target.pos);
        return Optional.of(new DialoguePage(Component.m_237113_("Rival activity lies " + direction + ". Can you investigate for " + issuer.faction + "?"), List.of(
                new DialogueOption("recon", Component.m_237113_("Scout their outpost"), ctx -> offer(ctx, issuer, false)),
                new DialogueOption("theft", Component.m_237113_("Recover their supplies"), ctx -> offer(ctx, issuer, true)),
                new DialogueOption("menu", Component.m_237113_("Trade and services"), ctx -> NpcApi.openNpcMenu(ctx.player(), ctx.npc())))));
    }

    private static Optional<DialoguePage> professionDialogue(DialogueContext c) {
        if (c.encounterId() == null || !(c.npc().m_9236_() instanceof ServerLevel level)) return Optional.empty();
        // Matches a base whose encounter id equals this dialogue's and whose staff list contains
        // this NPC in any position.
        FactionBaseData.Base base = FactionBaseData.get(level).bases.stream()
                .filter(b -> b.id.equals(c.encounterId()) && b.staff.contains(c.npc().m_20148_()))
                .findFirst().orElse(null);
        if (base == null) return Optional.empty();
        // Stays silent while this same NPC has an open task with the player, leaving that
        // interaction to whatever handles the task.
        if (NpcApi.encounterTask(c.player()).filter(t -> t.state().open() && t.giverId().equals(c.npc().m_20148_())).isPresent())
            return Optional.empty();
        if (NpcApi.reputation(c.player(), base.faction) <= -20)
            return Optional.of(new DialoguePage(Component.m_237113_("You're not welcome at this outpost."), List.of(new DialogueOption("leave", Component.m_237113_("Leave"), ctx -> {}))));
        String profession = NpcApi.profession(c.npc()).map(ResourceLocation::m_135815_).orElse("");
        // A faction that is defined but has no rivals is treated as a refuge, which switches the
        // leader, guard and default lines.
        boolean refuge = NpcFactions.get(base.faction) != null && NpcFactions.get(base.faction).rivals().isEmpty();
        String line = switch (profession) {
            case "leader" -> base.leaderReadyAt > level.m_46467_()
                    ? "I'm holding this place together. Give us a day to settle the succession."
                    : refuge ? HavenRefuge.leaderLine(c.player())
                    : "I coordinate this outpost. Ask me about work against our rivals.";
            case "guard" -> refuge ? "I keep an eye on the gate. Walkers come out of the trees at dusk."
                    : "I watch the approaches. Speak to our leader about faction work.";
            case "armorer" -> "I keep weapons and protection ready. Check my stock if you have supplies to trade.";
            case "trader" -> "Food, medicine and travel supplies are scarce. Have a look at what I can spare.";
            case "medic" -> "Bring bandages and clean water and I can patch you up. Check my services.";
            case "expedition_soldier" -> "We range out with the next patrol. Until then, we rest and keep our kit ready.";
            default -> refuge ? "You got me out of there, " + c.player().m_36316_().getName() + ". I won't forget it."
                    : "State your business.";
        };
        // Only a refuge leader past leaderReadyAt gets the extra request option, which hands off
        // to HavenRefuge.offer with this base.
        if (refuge && "leader".equals(profession) && base.leaderReadyAt <= level.m_46467_())
            return Optional.of(new DialoguePage(Component.m_237113_(line), List.of(
                    new DialogueOption("request", Component.m_237113_("What does the refuge need today?"), ctx -> HavenRefuge.offer(ctx.player(), ctx.npc(), base)),
                    new DialogueOption("menu", Component.m_237113_("Talk and services"), ctx -> NpcApi.openNpcMenu(ctx.player(), ctx.npc())))));
        return Optional.of(new DialoguePage(Component.m_237113_(line), List.of(new DialogueOption("menu", Component.m_237113_("Talk and services"), ctx -> NpcApi.openNpcMenu(ctx.player(), ctx.npc())))));
    }

    private static void offer(DialogueContext c, FactionBaseData.Base issuer, boolean theft) {
        // The option can be chosen after the page was built, so leadership, readiness and rival
        // existence are all checked again here.
        if (!(c.player().m_9236_() instanceof ServerLevel level)) return;
        if (issuer.staff.isEmpty() || !issuer.staff.get(0).equals(c.npc().m_20148_())) return;
        if (issuer.leaderReadyAt > level.m_46467_()) return;
        FactionBaseData.Base target = rivalBase(FactionBaseData.get(level), issuer.faction);
        if (target == null) return;
        ApiResult result = NpcApi.offerTask(c.player(), c.npc(), mission(issuer.faction, theft),
                issuer.id, destination(level, target, theft));
        // The rival is stored before the result message is shown, so the target is already in
        // persistent data once the task exists.
        rememberTarget(c.player(), result, target);
        // Distance is rounded to a multiple of 50. For a squared distance of 30000: sqrt gives
        // about 173.2, divided by 50 gives 3.46, rounded to 3, times 50 gives 150 blocks.
        if (!result.ok()) c.player().m_213846_(Component.m_237113_(result.message()));
        else c.player().m_213846_(Component.m_237113_("Last report: rival outpost "
                + direction(issuer.pos, target.pos) + ", roughly "
                + Math.round(Math.sqrt(issuer.pos.m_123331_(target.pos)) / 50.0) * 50
                + " blocks away. The journal tracks your task."));
    }

    /** Offers the nearby base leader's mission to the player. */
    static boolean offerTest(ServerPlayer player, boolean theft) {
        ServerLevel level = player.m_284548_();
        FactionBaseData data = FactionBaseData.get(level);
        // The issuer is the base found within 20 of the player's block position. The rival check
        // below fails if that faction has no rival base.
        FactionBaseData.Base issuer = data.near(player.m_20183_(), 20);
        if (issuer == null || rivalBase(data, issuer.faction) == null) {
            player.m_213846_(Component.m_237113_("Stand near a faction base; both bases must exist."));
            return false;
        }
        if (issuer.leaderReadyAt > level.m_46467_()) {
            player.m_213846_(Component.m_237113_("The new leader is still settling into command."));
            return false;
        }
        // With no staff, leader is null, the predicate below never matches, and the check reports
        // that no base NPC was found.
        UUID leader = issuer.staff.isEmpty() ? null : issuer.staff.get(0);
        // Searches a box around the player's block centre grown by 14, then requires the leader to
        // be within 16 by m_20270_.
        var giver = level.m_6443_(Mob.class,
                        new AABB(Vec3.m_82512_(player.m_20183_()), Vec3.m_82512_(player.m_20183_())).m_82400_(14),
                        mob -> mob.m_20148_().equals(leader)).stream().findFirst().orElse(null);
        if (giver == null || giver.m_20270_(player) > 16) {
            player.m_213846_(Component.m_237113_("No base NPC is loaded within 16 blocks."));
            return false;
        }
        FactionBaseData.Base target = rivalBase(data, issuer.faction);
        // This path skips the reputation and open-task checks that the dialogue applies, and
        // relies on offerTask's own result.
        ApiResult result = NpcApi.offerTask(player, giver, mission(issuer.faction, theft), issuer.id,
                destination(level, target, theft));
        rememberTarget(player, result, target);
        if (!result.ok()) player.m_213846_(Component.m_237113_(result.message()));
        return result.ok();
    }

    static GlobalPos destination(ServerLevel level, FactionBaseData.Base target, boolean theft) {
        // Theft missions point at the rival's depot block and recon missions at the base origin,
        // both in the caller's level.
        return GlobalPos.m_122643_(level.m_46472_(), theft ? depot(target) : target.pos);
    }

    static String direction(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        // An axis is named only when its offset exceeds 24 blocks. For dx=30 and dz=-10 the result
        // is "east". For dx=-30 and dz=40 it is "south-west". It is empty when both offsets are 24
        // or less.
        String ns = Math.abs(dz) > 24 ? (dz < 0 ? "north" : "south") : "";
        String ew = Math.abs(dx) > 24 ? (dx < 0 ? "west" : "east") : "";
        return ns.isEmpty() ? ew : ew.isEmpty() ? ns : ns + "-" + ew;
    }

    @SubscribeEvent
    public void observe(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, and only when m_129921_ modulo 20 equals 3. That is one pass
        // in 20, so five passes are needed to fill the recon counter.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 3) return;
        // Only players in the level returned by m_129783_ are observed.
        ServerLevel level = event.getServer().m_129783_();
        FactionBaseData data = FactionBaseData.get(level);
        for (ServerPlayer player : level.m_6907_()) {
            // put returns the previous position. The value 4096 is 64 squared, matching the logged
            // "64 blocks".
            BlockPos old = lastPosition.put(player.m_20148_(), player.m_20183_());
            if (old != null && old.m_123331_(player.m_20183_()) > 4_096)
                ApiSupport.LOGGER.info("Faction mission observer {} moved over 64 blocks in one second (teleport or fast travel)",
                        player.m_20148_());
            Optional<TaskView> mine = NpcApi.encounterTask(player);
            // Only an ACTIVE recon task continues. Offered, finished and theft tasks are skipped.
            if (mine.isEmpty() || mine.get().state() != TaskState.ACTIVE || theft(mine.get().taskId())) continue;
            FactionBaseData.Base target = targetFor(player, data, mine.get());
            if (target == null || player.m_5833_()) continue;
            // The value is compared against 256 and 2304, which are 16 and 48 squared.
            double distance = player.m_20238_(Vec3.m_82512_(target.pos));
            // Observation counts only from 16 to 48 blocks away with line of sight to the outpost top.
            if (distance < 256 || distance > 2_304) continue;
            // The sight line is aimed at the base origin raised by the layout height, so the top
            // of the outpost must be visible.
            if (visible(level, player, target.pos.m_6630_(BaseRoster.layout(target).height())))
                NpcApi.progressTask(player, mine.get().instanceId(), "observed", 1);
        }
    }

    private static boolean visible(ServerLevel level, ServerPlayer player, BlockPos target) {
        Vec3 end = Vec3.m_82512_(target);
        BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A clear ray counts as visible. So does a ray blocked near the target point (under 81 by
        // m_82557_), which lets blocks close to the outpost top not spoil the check.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(end) < 81;
    }

    @SubscribeEvent
    public void depot(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        Optional<TaskView> mine = NpcApi.encounterTask(player);
        if (mine.isEmpty() || mine.get().state() != TaskState.ACTIVE
                || !theft(mine.get().taskId())) return;
        FactionBaseData.Base target = targetFor(player, FactionBaseData.get(level), mine.get());
        // Only a right-click on the exact depot block of the task's own target base is handled.
        // Other clicks pass through untouched.
        if (target == null || !event.getPos().equals(depot(target))) return;
        // Cancelled before the stock and inventory checks, so the depot block's own interaction
        // never runs, even when no package is given.
        event.setCanceled(true);
        if (target.stock <= 0) { player.m_213846_(Component.m_237113_("The rival depot is empty.")); return; }
        UUID missionId = mine.get().instanceId();
        ItemStack packet = new ItemStack(Items.f_42516_);
        packet.m_41714_(Component.m_237113_("Sealed " + target.faction + " supplies"));
        // Tags the item with the mission instance UUID so packageSlot, turnIn and removePackage
        // find this exact package.
        packet.m_41784_().m_128362_(PACKAGE, missionId);
        if (!player.m_150109_().m_36054_(packet)) {
            player.m_213846_(Component.m_237113_("Make room in your inventory before taking the package.")); return;
        }
        ApiResult result = NpcApi.progressTask(player, missionId, "stolen", 1);
        // If the task rejects the progress, the package just added is removed again, so no stray
        // package stays in the inventory.
        if (!result.ok()) { removePackage(player, missionId); return; }
        FactionBaseData data = FactionBaseData.get(level);
        // Stock falls by 10 with a floor of 0: stock 7 becomes 0 and stock 25 becomes 15. The
        // check above only requires stock above 0.
        target.stock = Math.max(0, target.stock - 10);
        data.m_77762_();
        // Staff mobs in a box grown by 16 around the base origin count as witnesses when within
        // the 144 threshold of m_20280_ and passing m_142582_ for the player.
        boolean spotted = level.m_6443_(Mob.class, new AABB(Vec3.m_82512_(target.pos), Vec3.m_82512_(target.pos)).m_82400_(16),
                mob -> target.staff.contains(mob.m_20148_())).stream().anyMatch(mob -> mob.m_20280_(player) < 144 && mob.m_142582_(player));
        if (spotted) {
            // The penalty falls on the target faction and carries the mission id. The theft itself
            // still counts.
            NpcApi.adjustReputation(player, target.faction, -5, ApiSupport.id("caught_stealing"), missionId);
            player.m_213846_(Component.m_237113_("A guard spotted the theft. " + target.faction + " standing -5."));
        }
        player.f_36095_.m_38946_();
        player.m_213846_(Component.m_237113_("Package secured. Return to the mission giver."));
    }

    private static BlockPos depot(FactionBaseData.Base base) {
        // Resolves the layout's depot offset against the base origin. The depot handler and
        // destination both use it, so the marker and the clickable block match.
        return BaseRoster.layout(base).at(base.pos, BaseRoster.layout(base).depot());
    }

    private static int packageSlot(ServerPlayer player, UUID id) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            CompoundTag tag = stack.m_41783_();
            // A slot matches only when it holds the package item kind and carries a PACKAGE UUID
            // equal to the instance id. Packages from other missions are ignored.
            if (stack.m_150930_(Items.f_42516_) && tag != null && tag.m_128403_(PACKAGE)
                    && tag.m_128342_(PACKAGE).equals(id)) return i;
        }
        // -1 means no matching package. Callers treat it as nothing to remove, or as a refused
        // turn-in.
        return -1;
    }

    private static void removePackage(ServerPlayer player, UUID id) {
        int slot = packageSlot(player, id);
        // Shrinks the first matching stack by one. A missing package is silently ignored.
        if (slot >= 0) player.m_150109_().m_8020_(slot).m_41774_(1);
    }

    private static final class TheftObjective implements TaskObjective {
        @Override
        public boolean complete(TaskContext context) {
            // Complete as soon as the depot handler has recorded any progress on "stolen", even
            // before the player returns.
            return context.counter("stolen") > 0;
        }

        @Override
        public Component progress(TaskContext context) {
            return Component.m_237113_(complete(context)
                    ? "Return with the sealed package" : "Take the rival depot package");
        }

        @Override
        public boolean turnIn(TaskContext context) {
            // Turn-in is refused if the tagged package has left the inventory, even though
            // complete already reports true.
            int slot = packageSlot(context.player(), context.instanceId());
            if (slot < 0) return false;
            context.player().m_150109_().m_8020_(slot).m_41774_(1);
            context.player().f_36095_.m_38946_();
            return true;
        }
    }

    @SubscribeEvent
    public void taskState(NpcApiEvents.TaskStateChanged event) {
        // For any faction mission that leaves an open state, its TARGETS entry is removed so the
        // map does not keep closed instances.
        if (faction(event.getTaskId()) != null && !event.getTo().open()) {
            CompoundTag targets = event.getPlayer().getPersistentData().m_128469_(TARGETS);
            targets.m_128473_(event.getInstanceId().toString());
            event.getPlayer().getPersistentData().m_128365_(TARGETS, targets);
        }
        // A theft mission that closes other than COMPLETED, such as failing or timing out, loses
        // its package here. A completed one has already had its package consumed in turnIn.
        if (!theft(event.getTaskId()) || event.getTo().open() || event.getTo() == TaskState.COMPLETED) return;
        removePackage(event.getPlayer(), event.getInstanceId());
    }
}
