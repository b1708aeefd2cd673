/*
 * Sets up the military outpost encounter. It registers a kill task and a gate dialogue with the
 * NPC API, gives the outpost staff their posts, and reacts to task events. Each staff order is
 * tagged with OWNER and the encounter id. The gate dialogue only answers for an NPC that holds
 * such an order, and it uses that order's anchor as the base center for the perimeter task, the
 * vaccine offer and the supply drop. When the task turns active, and again at one third and two
 * thirds of the kills, the listener spawns attack waves around a center. That center comes from
 * the task giver's order, or else from the stored encounter list.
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

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class MilitaryBaseEncounter
{
    /**
     * OWNER marks scenario orders as belonging to this base; order() only accepts assignments that
     * carry it together with the matching encounter id.
     */
    static final ResourceLocation OWNER=ApiSupport.id("military_base"),TASK=ApiSupport.id("military_perimeter");
    private static final ResourceLocation GATE=ApiSupport.id("military_gate");
    /**
     * KILLS also sets the wave points in baseProgress: 12/3 gives 4 kills and 2*12/3 gives 8
     * kills. FRIENDLY is the military reputation needed for the friendly greeting and for the
     * supply drop.
     */
    static final int KILLS=12,FRIENDLY=10,DROP_FOOD=3,DROP_COST=4;
    /**
     * 72,000 ticks is three 24,000-tick days between supply drops.
     */
    static final long DROP_COOLDOWN=72_000L;
    private static final String DROP_KEY="GartelioEventsSupplyDrop";
    private static final ResourceLocation DROP_REASON=ApiSupport.id("supply_drop");
    /**
     * Order length given to each staff assignment: 168,000 ticks, which is seven 24,000-tick days.
     */
    private static final long ORDER_TICKS=168_000L;

    private MilitaryBaseEncounter(){}

    static void register()
    {
        // A kill counts only if the victim carries the entity tag "lazarusevents:<encounterId>"
        // and has no NPC identity. Spawned attackers from this encounter count, while identified
        // NPCs never do. The reward list holds 30 ammo and 2 bandages.
        ApiSupport.log("military base registration",NpcApi.registerTask(new TaskDefinition(
                TASK,Component.m_237113_("Secure the perimeter"),Component.m_237113_("Infected keep hitting the outpost fence. Kill twelve of the attackers, then report to the soldier who sent you."),
                TaskObjectives.kill(KILLS,(victim,encounterId)->victim.m_19880_().contains("lazarusevents:"+encounterId)&&NpcApi.identity(victim).isEmpty(),Component.m_237113_("Attackers killed")),
                12_000L,TaskDefinition.DeathPolicy.PERSIST,false,true,
                ApiSupport.items(ammo("tacz:556x45",30),ApiSupport.stack("apocalypsenow:bandage",2)),"military",3)));
        // The gate dialogue fires on interaction at priority 50. When gate returns empty, the page
        // is left to other dialogues.
        ApiSupport.log("military base registration",NpcApi.registerDialogue(new DialogueDefinition(
                GATE,Set.of(DialogueTrigger.INTERACT),50,MilitaryBaseEncounter::gate)));
    }

    /** TaCZ ammo stack tagged with the given ammo id. */
    static ItemStack ammo(String ammoId,int count)
    {
        // The ammo id is written only when the stack resolved to a real item, so an unavailable
        // item comes back as an untagged empty stack.
        ItemStack stack=ApiSupport.stack("tacz:ammo",count);
        if(!stack.m_41619_())
            stack.m_41784_().m_128359_("AmmoId",ammoId);
        return stack;
    }

    static BlockPos center(BlockPos origin,int rotation)
    {
        // This is the same relative offset (11, 1, 6) where MilitaryCollapse places its log
        // lectern.
        return EncounterScenery.militaryPosition(origin,rotation,11,1,6);
    }

    static int station(ServerLevel level,BlockPos center,UUID encounterId,List<Mob> staff)
    {
        int assigned=0;
        for(Mob npc:staff)
        {
            // A medic gets WAIT, anchored at its own current block, with 3 in the field where
            // guards get 12. Every other NPC gets GUARD_AREA anchored at the base center.
            boolean medic=NpcApi.identity(npc)
                    .map(view->view.role().equals("medic"))
                    .orElse(false);
            ApiResult order=NpcApi.assign(npc,new ScenarioAssignment(
                    OWNER,encounterId,medic?ScenarioOrder.WAIT:ScenarioOrder.GUARD_AREA,
                    GlobalPos.m_122643_(level.m_46472_(),medic?npc.m_20183_():center),
                    null,medic?3:12,ORDER_TICKS,5));
            // Only successful orders are counted. A failed order is logged with the NPC's UUID and
            // is not retried.
            if(order.ok())
                assigned++;
            else
                ApiSupport.LOGGER.warn("Military base: {} not assigned: {}",npc.m_20148_(),order.message());
        }
        return assigned;
    }

    private static Optional<ScenarioAssignment> order(LivingEntity npc,UUID encounterId)
    {
        // A null encounter id never matches, so NPCs without an encounter context get no order.
        return encounterId==null
                ? Optional.empty()
                : NpcApi.assignment(npc)
                .filter(assignment->assignment.owner().equals(OWNER)
                        &&assignment.encounterId().equals(encounterId));
    }

    private static Optional<DialoguePage> gate(DialogueContext context)
    {
        // The NPC must hold this base's order for the same encounter; otherwise the gate stays
        // silent.
        Optional<ScenarioAssignment> order=order(context.npc(),context.encounterId());
        if(order.isEmpty())
            return Optional.empty();
        UUID encounterId=context.encounterId();
        // Only an open task belonging to this same encounter changes the page.
        Optional<TaskView> mine=NpcApi.encounterTask(context.player())
                .filter(task->task.state().open()&&task.encounterId().equals(encounterId));
        if(mine.isPresent())
        {
            boolean giver=mine.get().giverId().equals(context.npc().m_20148_());
            boolean samples=mine.get().taskId().equals(VaccineProject.TASK);
            // The giver of a READY task, or the giver of the vaccine sample task, is left to the
            // dialogue that handles turn-in. Any other staff member just sends the player back to
            // work.
            if(giver&&(mine.get().state()==TaskState.READY||samples))
                return Optional.empty(); // left to other dialogue
            return Optional.of(new DialoguePage(
                    Component.m_237113_(samples?"Take the samples to whoever asked for them.":"Keep them off the fence! Report back when it's done."),
                    List.of(new DialogueOption("ok",Component.m_237113_("On it"),ctx->{}))));
        }
        // Reputation sets the page. At -20 or below the player only gets the leave option. From
        // -19 to 9 the page is neutral with the perimeter and vaccine options. At 10 or more the
        // page is friendly and adds the supply drop.
        int standing=NpcApi.reputation(context.player(),"military");
        List<DialogueOption> options=new ArrayList<>();
        Component line;
        if(standing<=-20)
        {
            line=Component.m_237113_("Turn around. You're not welcome at this outpost.");
        }
        else
        {
            line=Component.m_237113_(standing>=FRIENDLY
                    ?"Good to see a friendly face. The infected keep hitting our fence; we could use another rifle."
                    :"Restricted area. This outpost doesn't open for drifters. You want in, you earn it.");
            // For a medic, the anchor is the medic's own position, so tasks offered by a medic are
            // centered there rather than on the yard.
            BlockPos center=order.get().anchor().m_122646_();
            options.add(new DialogueOption("perimeter",
                    Component.m_237113_(standing>=FRIENDLY?"I'll clear the perimeter":"I can help with the perimeter"),
                    ctx->{
                        ApiResult offer=NpcApi.offerTask(ctx.player(),ctx.npc(),TASK,encounterId,
                                GlobalPos.m_122643_(ctx.player().m_9236_().m_46472_(),center));
                        // On BUSY, a message containing "taken" means another player holds this
                        // task; any other message means the player already has an encounter task.
                        if(offer.status()==ApiResult.Status.BUSY)
                            ctx.player().m_5661_(Component.m_237113_(offer.message().contains("taken")
                                    ?"Someone is already on it."
                                    :"Finish or abandon your current encounter task first (journal)."),true);
                    }));
            options.add(new DialogueOption("vaccine",
                    Component.m_237113_("Ask about the vaccine research"),
                    ctx->VaccineProject.offer(ctx.player(),ctx.npc(),encounterId,center)));
            if(standing>=FRIENDLY)
                options.add(new DialogueOption("supply",
                        Component.m_237113_("Request a supply drop (3 canned food)"),
                        ctx->ctx.player().m_5661_(requestDrop(ctx.player(),encounterId),false)));
        }
        options.add(new DialogueOption("leave",Component.m_237113_(standing<=-20?"Leave":"Carry on"),ctx->{}));
        return Optional.of(new DialoguePage(line,options));
    }

    /**
     * Trades canned food and military reputation for a flare gun,
     * with a cooldown stored in the player's persisted data.
     */
    static Component requestDrop(ServerPlayer player,UUID encounterId)
    {
        // The drop cooldown lives under a "PlayerPersisted" compound inside the entity's
        // persistent data.
        CompoundTag persisted=player.getPersistentData().m_128469_("PlayerPersisted");
        long now=player.m_284548_().m_46467_();
        long ready=persisted.m_128454_(DROP_KEY);
        // The days left are rounded up. For example, 30,000 ticks left gives
        // (30,000+23,999)/24,000 = 2 days; Math.max keeps a few leftover ticks from showing 0.
        if(now<ready)
            return Component.m_237113_("\"Command won't authorize another drop yet. Try again in "
                    +Math.max(1L,(ready-now+23_999L)/24_000L)+" day(s).\"");
        // Reputation is checked again at click time, because the option was shown when the page
        // opened.
        if(NpcApi.reputation(player,"military")<FRIENDLY)
            return Component.m_237113_("\"Drops are for friends of the outpost.\"");
        ItemStack flare=ApiSupport.stack("dyairdrop:flaregun0",1);
        ItemStack food=ApiSupport.stack("apocalypsenow:canned_food",1);
        // Both the flare gun and the canned food must resolve to items; otherwise nothing is taken
        // or changed.
        if(flare.m_41619_()||food.m_41619_())
            return Component.m_237113_("\"Radio's dead. No drops today.\"");
        // The whole inventory is counted before anything is removed, so the player never loses
        // part of the food on a refusal.
        if(player.m_150109_().m_18947_(food.m_41720_())<DROP_FOOD)
            return Component.m_237113_("\"Bring "+DROP_FOOD+" canned food for the pilots and we'll talk.\"");
        // Food is taken across stacks in slot order. For example, 2 cans in one slot and 5 in a
        // later slot gives up 2, then 1.
        int owed=DROP_FOOD;
        for(int slot=0;slot<player.m_150109_().m_6643_()&&owed>0;slot++)
        {
            ItemStack stack=player.m_150109_().m_8020_(slot);
            if(stack.m_150930_(food.m_41720_()))
            {
                int taken=Math.min(owed,stack.m_41613_());
                stack.m_41774_(taken);
                owed-=taken;
            }
        }
        // Each drop costs 4 reputation. A player at exactly 10 falls to 6, below FRIENDLY, and
        // cannot request again until the standing is earned back.
        NpcApi.adjustReputation(player,"military",-DROP_COST,DROP_REASON,encounterId);
        // The cooldown is set only after payment, so refusals never start it.
        persisted.m_128356_(DROP_KEY,now+DROP_COOLDOWN);
        // The compound is put back so the new cooldown is stored even if getCompound handed back a
        // fresh tag that was not yet attached.
        player.getPersistentData().m_128365_("PlayerPersisted",persisted);
        // If the inventory cannot take the flare gun, it is dropped at the player instead.
        if(!player.m_150109_().m_36054_(flare))
            player.m_36176_(flare,false);
        return Component.m_237113_("\"Fire this somewhere open. The crate draws the infected, so be quick.\"");
    }

    private static Optional<BlockPos> center(ServerPlayer player,UUID encounterId)
    {
        // The player's encounter task is not filtered by id here. order() rejects a giver whose
        // assignment belongs to another encounter, and then the stored encounter position for
        // encounterId is used instead.
        return NpcApi.encounterTask(player)
                .map(task->player.m_284548_().m_8791_(task.giverId()))
                .filter(entity->entity instanceof LivingEntity)
                .map(entity->(LivingEntity)entity)
                .flatMap(npc->order(npc,encounterId))
                .map(assignment->assignment.anchor().m_122646_())
                .or(()->EventData.get(player.m_20194_().m_129783_()).encounters.stream()
                        .filter(encounter->encounter.id.equals(encounterId))
                        .map(encounter->encounter.pos)
                        .findFirst());
    }

    static final class Listener
    {
        @SubscribeEvent
        public void baseState(NpcApiEvents.TaskStateChanged event)
        {
            // Reacts only to the perimeter task: wave 1 plus a warning on ACTIVE, and messages on
            // READY and COMPLETED.
            if(!event.getTaskId().equals(TASK))
                return;
            ServerPlayer player=event.getPlayer();
            if(event.getTo()==TaskState.ACTIVE)
            {
                // If no center can be found, the warning is still sent but no wave spawns.
                center(player,event.getEncounterId()).ifPresent(center->
                        LastDefenseEncounter.wave(player.m_284548_(),center,event.getEncounterId(),1));
                player.m_213846_(Component.m_237113_("Contact on the perimeter! Infected incoming.")
                        .m_130938_(style->style.m_178520_(0xD48968)));
            }
            else if(event.getTo()==TaskState.READY)
                player.m_213846_(Component.m_237113_(
                        "Perimeter clear. Report to the soldier who sent you."));
            else if(event.getTo()==TaskState.COMPLETED)
                player.m_213846_(Component.m_237113_("\"Good work. The outpost owes you one.\"")
                        .m_130938_(style->style.m_178520_(0xB5C48B)));
        }

        @SubscribeEvent
        public void baseProgress(NpcApiEvents.TaskProgress event)
        {
            // Only progress on the "kills" key of this task can trigger a wave.
            if(!event.getTaskId().equals(TASK)||!"kills".equals(event.getKey()))
                return;
            // With KILLS at 12, a value of 4 maps to wave 2 and 8 maps to wave 3. Any other value,
            // including 12, spawns nothing.
            int wave=event.getValue()==KILLS/3?2:event.getValue()==2*KILLS/3?3:0;
            if(wave==0)
                return;
            ServerPlayer player=event.getPlayer();
            center(player,event.getEncounterId()).ifPresent(center->
                    LastDefenseEncounter.wave(player.m_284548_(),center,event.getEncounterId(),wave));
            player.m_213846_(Component.m_237113_(wave==2
                            ?"More of them on the north fence!"
                            :"Last push, hold the line!")
                    .m_130938_(style->style.m_178520_(0xD48968)));
        }
    }
}
