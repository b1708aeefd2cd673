/*
 * Registers three proof items and rolls extra drops when a server player kills a mob recognised as
 * a deserter, looter or cultist: a proof item by group chance and, on a separate roll, a written
 * note. The gang patch carries its gang name in a Gang tag that its tooltip reads back. On
 * interaction, bountyFor picks an offer from the NPC's faction and profession. The bounty page
 * shows only when the player holds enough proof, the Later cooldown has run out and reputation is
 * above -20. Picking the offer calls turnIn to take the items, change reputation and hand out the
 * reward.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.HostileGroups;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcIdentityView;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Proof of kill drops and bounty turn-ins that touch each hostile group's
 * world: the items, drop rules and turn-in dialogue.
 */
final class HostileLore {
    /**
     * No instances: every member is static and is reached through the class.
     */
    private HostileLore() {
    }

    // Chance that a kill also drops a written note.
    static final float NOTE_CHANCE = 0.15f;
    /**
     * Group keys returned by group and used as switch labels in proofChance, proof and note; in
     * those switches the cultist case falls to the default branch, so any key other than the first
     * two is handled as the cult.
     */
    static final String DESERTER = "deserter";
    static final String LOOTER = "looter";
    static final String CULTIST = "cultist";

    /**
     * Builds a plain text line tinted 0x9A9A9A, the shared colour for each proof item's closing
     * tooltip line.
     */
    private static Component grey(String line) {
        return Component.m_237113_(line).m_130938_(
                style -> style.m_178520_(0x9A9A9A));
    }

    /**
     * Id of the bounty dialogue, also passed as the source id of every reputation change made in
     * turnIn.
     */
    private static final ResourceLocation BOUNTY =
            ApiSupport.id("hostile_bounty");
    /**
     * Key, inside the player's PlayerPersisted compound, of the game time before which the bounty
     * page stays hidden after the player picks Something else.
     */
    private static final String LATER = "GartelioEventsBountyLater";

    // Proof items. Deserters trade in dog tags, gang crews in patches,
    // the Hollow in charms.
    static final RegistryObject<Item> DOG_TAGS =
            VaccineProject.ITEMS.register("dog_tags", () ->
                    new Item(new Item.Properties()) {
                        // Adds one fixed tooltip line; the stack itself is not read.
                        @Override
                        public void m_7373_(ItemStack stack,
                                Level level, List<Component> lines,
                                TooltipFlag flag) {
                            lines.add(grey(
                                    "Taken from a deserter. The military pays for these."));
                        }
                    });
    /**
     * Unlike the other two proof items, the patch shows the gang name stored on its own stack.
     */
    static final RegistryObject<Item> GANG_PATCH =
            VaccineProject.ITEMS.register("gang_patch", () ->
                    new Item(new Item.Properties()) {
                        @Override
                        public void m_7373_(ItemStack stack,
                                Level level, List<Component> lines,
                                TooltipFlag flag) {
                            // The name written by patch(String) under the Gang tag; a stack made
                            // without that tag, such as one taken from the creative tab, gives an
                            // empty name.
                            String gang = stack.m_41784_()
                                    .m_128461_("Gang");
                            // Only a non-empty name gets its own coloured line, so untagged
                            // patches show just the grey line.
                            if (!gang.isEmpty()) {
                                lines.add(Component.m_237113_(gang)
                                        .m_130938_(style ->
                                                style.m_178520_(0xD48968)));
                            }
                            lines.add(grey(
                        "Proof of a gang member down. The Wardens pay for these."));
                        }
                    });
    static final RegistryObject<Item> BONE_CHARM =
            VaccineProject.ITEMS.register("bone_charm", () ->
                    new Item(new Item.Properties()) {
                        // Charms carry no tag: the group line is fixed text rather than read from
                        // the stack, unlike the patch.
                        @Override
                        public void m_7373_(ItemStack stack,
                                Level level, List<Component> lines,
                                TooltipFlag flag) {
                            lines.add(Component.m_237113_("The Hollow")
                                    .m_130938_(style ->
                                            style.m_178520_(0xB0A27A)));
                            lines.add(grey(
                        "The Haven wants to know when the Hollow is pushed back."));
                        }
                    });

    /**
     * Must be given the mod event bus; the listener adds the three proof items to one creative
     * tab, matched by key, and leaves every other tab as it is.
     */
    static void init(IEventBus modBus) {
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.f_256968_) {
                event.accept(DOG_TAGS);
                event.accept(GANG_PATCH);
                event.accept(BONE_CHARM);
            }
        });
    }

    /**
     * Registers the bounty page as a dialogue opened on interaction; the registration result is
     * passed to ApiSupport.log under the given label.
     */
    static void register() {
        ApiSupport.log("hostile bounty dialogue",
                NpcApi.registerDialogue(new DialogueDefinition(BOUNTY,
                        Set.of(DialogueTrigger.INTERACT), 60,
                        HostileLore::bounty)));
    }

    // ------------------------------------------------------------------
    // Drops
    // ------------------------------------------------------------------

    /** The group a hostile mob belongs to, or null for anything else. */
    static String group(LivingEntity mob) {
        // Mobs are recognised only by their entity type's registry id; a type with no id or with
        // another namespace gives null.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null || !"apocalypsenow".equals(id.m_135827_())) {
            return null;
        }
        String path = id.m_135815_();
        // Paths map as: soldiers and soldiers_02 to deserter, any path starting with looter_ to
        // looter, cannibal to cultist; for example looter_2 gives looter and soldiers_03 gives
        // null.
        if (path.equals("soldiers") || path.equals("soldiers_02")) {
            return DESERTER;
        }
        if (path.startsWith("looter_")) {
            return LOOTER;
        }
        if (path.equals("cannibal")) {
            return CULTIST;
        }
        return null;
    }

    /**
     * Chance of a proof drop per qualifying kill: 0.60 deserter, 0.30 looter, 0.40 otherwise. The
     * group must be non-null; the listener returns before calling this when group gives null.
     */
    static float proofChance(String group) {
        return switch (group) {
            case DESERTER -> 0.60f;
            case LOOTER -> 0.30f;
            default -> 0.40f;
        };
    }

    /**
     * Deserters and cultists get a plain item; a looter's patch is tagged with the gang that
     * Bounties.gangOf reports for the corpse.
     */
    static ItemStack proof(ServerLevel level, LivingEntity corpse,
            String group) {
        return switch (group) {
            case DESERTER -> new ItemStack(DOG_TAGS.get());
            case LOOTER -> patch(Bounties.gangOf(level, corpse));
            default -> new ItemStack(BONE_CHARM.get());
        };
    }

    /**
     * Variant that names the gang by a block position, through HostileGroups.gang, instead of by
     * corpse.
     */
    static ItemStack patch(ServerLevel level, BlockPos spot) {
        return patch(HostileGroups.gang(level, spot));
    }

    /**
     * The gang name is stored on the stack's tag under Gang, exactly as given, and the patch
     * tooltip reads it back from there.
     */
    static ItemStack patch(String gang) {
        ItemStack stack = new ItemStack(GANG_PATCH.get());
        stack.m_41784_().m_128359_("Gang", gang);
        return stack;
    }

    // Picks one of the group's notes, wrapping the index into range.
    static ItemStack note(String group, int which) {
        List<String[]> set =
                switch (group) {
                    case DESERTER -> DESERTER_NOTES;
                    case LOOTER -> GANG_NOTES;
                    default -> CULT_NOTES;
                };
        // With five notes, which 7 gives index 2 and which -1 gives index 4; the chosen array goes
        // to MilitaryCollapse.written to build the stack.
        return MilitaryCollapse.written(
                set.get(Math.floorMod(which, set.size())));
    }

    /**
     * Reads the Surrendered flag inside the mob's GartelioHumanEncounter compound; a mob without
     * that data counts as not surrendered, so its kill can still drop proof.
     */
    static boolean surrendered(LivingEntity mob) {
        return mob.getPersistentData()
                .m_128469_("GartelioHumanEncounter")
                .m_128471_("Surrendered");
    }

    // ------------------------------------------------------------------
    // Bounties
    // ------------------------------------------------------------------

    /** One bounty a faction pays for proof: the item, the price and the reward. */
    record Bounty(String key, Item item, int needed, String faction,
                  int reputation, List<ItemStack> reward, String line,
                  String option) {
    }

    /**
     * Checks in order: any military NPC pays for three dog tags, a wardens leader or guard for
     * three patches, a haven leader only for two charms. Anything else, including an entity with
     * no identity, gets no bounty.
     */
    static Optional<Bounty> bountyFor(LivingEntity talker) {
        NpcIdentityView identity = NpcApi.identity(talker).orElse(null);
        if (identity == null) {
            return Optional.empty();
        }
        // Profession is reduced to its path; with no profession it is empty, which matches neither
        // leader nor guard.
        String profession = NpcApi.profession(talker)
                .map(ResourceLocation::m_135815_).orElse("");
        if ("military".equals(identity.faction())) {
            return Optional.of(new Bounty("tags", DOG_TAGS.get(), 3,
                    "military", 2,
                    ApiSupport.items(MilitaryBaseEncounter.ammo(
                            "tacz:556x45", 30)),
                    "Those are our people's tags. Deserters or not, their families deserve to know.",
                    "Turn in dog tags"));
        }
        if ("wardens".equals(identity.faction()) && ("leader".equals(profession)
                || "guard".equals(profession))) {
            return Optional.of(new Bounty("patches", GANG_PATCH.get(), 3,
                    "wardens", 2,
                    ApiSupport.items(
                            ApiSupport.stack("apocalypsenow:canned_food", 2),
                            ApiSupport.stack("apocalypsenow:bandage", 1)),
                    "Gang colours. Every patch you bring is one less toll on our roads.",
                    "Report gang activity"));
        }
        if ("haven".equals(identity.faction())
                && "leader".equals(profession)) {
            return Optional.of(new Bounty("charms", BONE_CHARM.get(), 2,
                    "haven", 3,
                    ApiSupport.items(
                            ApiSupport.stack("apocalypsenow:antibiotics", 1)),
                    "The Hollow... Our people sleep easier knowing someone fights back.",
                    "We dealt with the Hollow"));
        }
        return Optional.empty();
    }

    /** Takes the needed proof and pays the reward, or returns false if the player lacks it. */
    static boolean turnIn(ServerPlayer player, Bounty bounty) {
        // The total across the whole inventory is checked first, so slots are only emptied when
        // the full amount is there and a turn-in never takes part of the proof.
        if (player.m_150109_().m_18947_(bounty.item()) < bounty.needed()) {
            return false;
        }
        int remaining = bounty.needed();
        // Walks slots in order, taking from each matching stack until the count is met: needing 3
        // with stacks of 2 and 5 takes 2 from the first and 1 from the second, leaving 4.
        for (int slot = 0;
                slot < player.m_150109_().m_6643_()
                        && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(bounty.item())) {
                int taken = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(taken);
                remaining -= taken;
            }
        }
        // A fresh random id goes with each payout, so no two turn-ins share one.
        UUID payout = UUID.randomUUID();
        // Wardens reputation is changed through the political call, every other faction through
        // the plain reputation call.
        if ("wardens".equals(bounty.faction())) {
            NpcApi.adjustPoliticalReputation(player, bounty.faction(),
                    bounty.reputation(), BOUNTY, payout);
        } else {
            NpcApi.adjustReputation(player, bounty.faction(),
                    bounty.reputation(), BOUNTY, payout);
        }
        for (ItemStack reward : bounty.reward()) {
            // Copies are handed out, so the bounty's reward list is never changed. When the
            // inventory add reports false, what is left of the copy is dropped at the player.
            ItemStack copy = reward.m_41777_();
            if (!player.m_150109_().m_36054_(copy)) {
                player.m_36176_(copy, false);
            }
        }
        // The faction's line is sent to the player in quotes as confirmation.
        player.m_5661_(Component.m_237113_(
                "\"" + bounty.line() + "\""), false);
        return true;
    }

    /**
     * Gives the page only when the NPC has a bounty and the player holds at least the needed
     * count. The Later cooldown must also have passed and the player's reputation with that
     * faction must be above -20; otherwise the result is empty and no bounty page is shown.
     */
    private static Optional<DialoguePage> bounty(DialogueContext context) {
        Optional<Bounty> offer = bountyFor(context.npc());
        if (offer.isEmpty() || context.player().m_150109_()
                .m_18947_(offer.get().item()) < offer.get().needed()) {
            return Optional.empty();
        }
        CompoundTag data = context.player().getPersistentData()
                .m_128469_("PlayerPersisted");
        // The stored value is an absolute game time; a player who never chose Later has none
        // stored, which reads as 0 and never blocks.
        if (data.m_128454_(LATER) > context.player().m_9236_().m_46467_()) {
            return Optional.empty();
        }
        // At -20 or below the faction will not trade; -19 still sees the page.
        if (NpcApi.reputation(context.player(), offer.get().faction())
                <= -20) {
            return Optional.empty();
        }
        // The bounty option looks the offer up again from the NPC when clicked and relies on
        // turnIn's own count check, so a player who lost the items in between gets nothing,
        // without a message.
        return Optional.of(new DialoguePage(
                Component.m_237113_("You've got something for us?"), List.of(
                new DialogueOption("bounty", Component.m_237113_(offer.get()
                        .option() + " (" + offer.get().needed() + ")"),
                        ctx -> bountyFor(ctx.npc())
                                .ifPresent(found -> turnIn(ctx.player(), found))),
                new DialogueOption("later", Component.m_237113_("Something else"),
                        ctx -> {
                            CompoundTag persisted =
                                    ctx.player().getPersistentData()
                                            .m_128469_(
                                                    "PlayerPersisted");
                            // Hides the page for 1,200 ticks from the current game time, one
                            // minute at the normal 20 ticks per second.
                            persisted.m_128356_(LATER, ctx.player().m_9236_()
                                    .m_46467_() + 1_200L);
                            // The compound is put back under PlayerPersisted so the cooldown is
                            // kept even when the player had no such compound before.
                            ctx.player().getPersistentData().m_128365_(
                                    "PlayerPersisted", persisted);
                            ctx.player().m_5661_(Component.m_237113_(
                                    "Talk to them again for the rest."), true);
                        }))));
    }

    /** Glues the proof drops onto killed hostiles. */
    static final class Listener {
        /**
         * Being an instance method, this fires only once a Listener object has been registered on
         * the event bus.
         */
        @SubscribeEvent
        public void hostileProofDrops(LivingDropsEvent event) {
            LivingEntity victim = event.getEntity();
            // Only kills on a server level whose damage source has a server player as its entity
            // count; deaths by mobs or the environment, and deaths of surrendered mobs, drop
            // nothing extra.
            if (!(victim.m_9236_() instanceof ServerLevel level)
                    || !(event.getSource()
                            .m_7639_() instanceof ServerPlayer)
                    || surrendered(victim)) {
                return;
            }
            String group = group(victim);
            if (group == null) {
                return;
            }
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Proof and note use separate rolls, so a kill can drop both: for a deserter, 0.60 ×
            // 0.15 = 0.09 chance of both.
            if (random.nextFloat() < proofChance(group)) {
                drop(event, victim, proof(level, victim, group));
            }
            if (random.nextFloat() < NOTE_CHANCE) {
                // nextInt(5) gives 0 to 4, matching the five notes in each list; note would wrap
                // larger values anyway.
                drop(event, victim, note(group, random.nextInt(5)));
            }
        }

        /**
         * Adds the item to the event's own drop list, half a block above the corpse's position, so
         * it falls together with the mob's normal loot.
         */
        private static void drop(LivingDropsEvent event, LivingEntity corpse,
                ItemStack stack) {
            event.getDrops().add(new ItemEntity(corpse.m_9236_(), corpse.m_20185_(),
                    corpse.m_20186_() + 0.5D, corpse.m_20189_(), stack));
        }
    }

    // ------------------------------------------------------------------
    // Notes
    // ------------------------------------------------------------------

    static final List<String[]> DESERTER_NOTES = List.of(
            new String[] {"Folded Letter", "Pvt. Kowalski",
                "Ma, we left the checkpoint. The orders stopped coming and the radio just hissed.",
                "Sgt says we're not deserters if there's no army left to desert. I don't believe him."},
            new String[] {"Route Card", "Unknown",
                "Avoid the highway, the Wardens watch it. Take the rail line east.",
                "Toll anyone with a backpack. Nobody walks free anymore."},
            new String[] {"Duty Roster (crossed out)", "Cpl. Mendes",
                "Watch: Mendes, Ortiz, Hale. Hale is gone. Ortiz is gone.",
                "Next week it will just be my name on this list."},
            new String[] {"Confession", "Lt. Brandt",
                "I gave the order to take the truck. Thirty civilians were waiting for that truck.",
                "If anyone finds this: they were at the school on the hill. I'm sorry."},
            new String[] {"Torn Map Note", "Unknown",
                "Old outpost to the north still has ammo. Military never came back for it.",
                "Don't go at night. Something else lives there now."});

    /**
     * Same four-string layout as DESERTER_NOTES, five entries, handed unchanged to
     * MilitaryCollapse.written.
     */
    static final List<String[]> GANG_NOTES = List.of(
            new String[] {"Toll List", "Unknown",
                "Main street: 2 cans. Bridge: 3 cans or a weapon. Pharmacy: everything.",
                "Anyone who argues pays double. Anyone who runs pays with their boots."},
            new String[] {"Turf Warning", "Unknown",
                "These blocks belong to us. The next crew that paints over our mark loses a finger.",
                "Tell the Rovers the price went up."},
            new String[] {"Boss's Orders", "The Boss",
                "Stop hitting the Haven people. They have nothing, and they patch up our wounded.",
                "Hit the Rover caravans instead. They can afford it."},
            new String[] {"Scribbled Note", "Danny",
                "Got a patch today. Finally one of them.",
                "Mom would hate it. Mom isn't here."},
            new String[] {"Stash Record", "Unknown",
                "Under the stairs of the burned laundromat: food, two pistols, the good whiskey.",
                "If you're not crew and you read this, keep walking."});

    /**
     * Used for cultists and, through the default branch in note, for any group other than deserter
     * and looter.
     */
    static final List<String[]> CULT_NOTES = List.of(
            new String[] {"Bloodied Page", "The Hollow",
                "The sleepers walk because the world is hungry. We feed it so it does not feed on us.",
                "Hollow out your heart and you will not fear the night."},
            new String[] {"Hunting Marks", "The Hollow",
                "Old farm: two. Gas station: one, limping. Refuge: too many guns.",
                "Wait for the moon to hide."},
            new String[] {"Prayer", "Unknown",
                "Take the flesh, keep the bone. The bone remembers.",
                "Wear the charm and the dead will pass you by."},
            new String[] {"Child's Drawing", "Unknown",
                "A drawing of a family, one figure scratched out and redrawn with empty eyes.",
                "On the back: they said I could stay if I am quiet."},
            new String[] {"Warning", "A Haven scout",
                "If you find a ring of bones by a fire, leave. Do not look for whoever made it.",
                "We lost Marta that way."});
}
