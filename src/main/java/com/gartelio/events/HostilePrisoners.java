/*
 * Registers a reach task and answers three prisoner events from the NPC API. Interrogate is always
 * offered, and refuge is offered only while HavenRefuge.hasRoom reports space. Interrogating
 * reveals a hideout 80 to 160 blocks from the player through GartelioEvents.reveal and describes
 * its direction and rough distance. It then offers the task pointed at that spot, printing rounded
 * coordinates if the offer fails. Sending a prisoner away grants Haven reputation only when
 * HavenRefuge.welcomeFormer accepts them.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.HostileGroups;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** What happens when a hostile prisoner is interrogated or sent to the Haven refuge. */
final class HostilePrisoners {
    private HostilePrisoners() {
    }

    static final ResourceLocation TASK = ApiSupport.id("hideout_lead");
    /**
     * Source id for the Haven reputation given when a prisoner is sent to the refuge.
     */
    private static final ResourceLocation SPARED =
            ApiSupport.id("prisoner_sent_to_refuge");
    // Distance range in which a revealed hideout is placed.
    static final int MIN_DISTANCE = 80;
    static final int MAX_DISTANCE = 160;

    /**
     * Registers the task that interrogation offers; the registration result is passed to
     * ApiSupport.log.
     */
    static void register() {
        ApiSupport.log("hideout lead task",
                NpcApi.registerTask(new TaskDefinition(TASK,
                        Component.m_237113_("Find the hideout"),
                        Component.m_237113_(
                        "A prisoner gave up where their group hides. Reach the place; what you do there is up to you."),
                        TaskObjectives.reach(24), 48_000L,
                        TaskDefinition.DeathPolicy.PERSIST, false, false,
                        List.of(), null, 0)));
    }

    // Soldiers lead to a deserter camp; anyone else to one of the gang hideouts.
    static String hideoutType(String kind) {
        // Any kind other than exactly soldier, null included, takes the gang branch, where a coin
        // flip picks one of two hideout types.
        return "soldier".equals(kind) ? "deserter_camp"
                : (ThreadLocalRandom.current().nextBoolean()
                        ? "gang_hideout" : "gang_building_hideout");
    }

    /**
     * Sends the line to the player tinted 0xD4C068, the colour shared by all prisoner lines here.
     */
    private static void say(ServerPlayer player, String line) {
        player.m_213846_(Component.m_237113_(line).m_130938_(
                style -> style.m_178520_(0xD4C068)));
    }

    /** The prisoner choices and what each of them leads to. */
    static final class Listener {
        @SubscribeEvent
        public void choices(NpcApiEvents.PrisonerChoices event) {
            event.offer("interrogate");
            if (HavenRefuge.hasRoom(event.getPlayer().m_284548_())) {
                event.offer("refuge");
            }
        }

        @SubscribeEvent
        public void interrogated(NpcApiEvents.PrisonerInterrogated event) {
            ServerPlayer player = event.getPlayer();
            ServerLevel level = player.m_284548_();
            String type = hideoutType(event.getKind());
            GartelioEvents.Revealed hideout =
                    GartelioEvents.reveal(level, player, type,
                            MIN_DISTANCE, MAX_DISTANCE);
            // reveal gives null when no hideout could be placed; the prisoner then reveals nothing
            // and no task is offered.
            if (hideout == null) {
                say(player, "\"I don't know anything. The others moved on, I swear.\""
                        + " (No hideout could be placed nearby.)");
                return;
            }
            // Deserter camps are credited to the unit; other hideouts to the gang that
            // HostileGroups.gang names at the hideout's position.
            String who = "deserter_camp".equals(type) ? "the rest of my unit"
                    : "the " + HostileGroups.gang(level, hideout.pos());
            // Distance is the straight-line distance rounded to the nearest 10: 115 blocks gives
            // 11.5, rounded to 12, so the prisoner says 120.
            say(player, "\"Alright, alright! " + who + " hole up "
                    + FactionMissions.direction(player.m_20183_(),
                            hideout.pos())
                    + " of here, maybe " + Math.round(Math.sqrt(
                            player.m_20183_().m_123331_(hideout.pos()))
                            / 10.0) * 10 + " blocks.\"");
            // Offer a task to reach the hideout; without it, give rough coordinates.
            ApiResult offer = NpcApi.offerTask(player, event.getNpc(),
                    TASK, hideout.id(),
                    GlobalPos.m_122643_(level.m_46472_(), hideout.pos()));
            if (!offer.ok()) {
                // Each coordinate is rounded to the nearest 25: X 137 gives 5.48, rounded to 5, so
                // the player reads 125.
                say(player, "The place is near X "
                        + Math.round(hideout.pos().m_123341_() / 25.0f) * 25
                        + ", Z " + Math.round(hideout.pos().m_123343_() / 25.0f)
                                * 25 + ".");
            }
        }

        @SubscribeEvent
        public void sentAway(NpcApiEvents.PrisonerSentAway event) {
            ServerPlayer player = event.getPlayer();
            // When the refuge does not take the former hostile, nothing happens: no reputation and
            // no message.
            if (!HavenRefuge.welcomeFormer(player.m_284548_())) {
                return;
            }
            // Haven reputation goes up by 2, with a fresh id for each change.
            NpcApi.adjustReputation(player, "haven", 2, SPARED,
                    UUID.randomUUID());
            say(player, "They lay down their colours and head for the Haven"
                    + " refuge to start over.");
        }
    }
}
