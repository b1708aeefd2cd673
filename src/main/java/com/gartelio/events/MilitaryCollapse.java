/*
 * Builds the decayed state of the military outpost. It provides a pair of weights chosen by day
 * bands, spawns zombies in military armor at fixed yard spots, and places a lectern holding one of
 * the outpost's log books. The lectern sits at the same relative spot that MilitaryBaseEncounter
 * uses as the base center. Book text comes from LOGS, where each entry is laid out as title,
 * author, then pages.
 */
package com.gartelio.events;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decayed state of the military outpost: day-based weights, armored
 * zombies in the yard and log books left on a lectern.
 */
final class MilitaryCollapse
{
    static final String ABANDONED="abandoned";

    private MilitaryCollapse(){}

    /** Two weights that shift as the day passes the military, decline and collapse thresholds. */
    static double[] weights(int day,int militaryDay,int declineDay,int collapseDay)
    {
        // The day bands are checked in order. Before militaryDay the weights are {0, 0}; before
        // declineDay, {1, 0}; before collapseDay, {0.5, 1}; from then on, {0.15, 1.5}.
        if(day < militaryDay)
            return new double[]{0.0,0.0};
        if(day<declineDay)
            return new double[]{1.0,0.0};
        if(day<collapseDay)
            return new double[]{0.5,1.0};
        return new double[]{0.15,1.5};
    }

    /** Spawns two to four zombies in military armor at fixed yard spots. */
    static int infest(ServerLevel level,BlockPos origin,int rotation,UUID encounterId)
    {
        // The spots are relative (x, z) offsets in the outpost layout, used in this order. A count
        // of 2 uses only the first two.
        int[][] spots={{5,9},{10,9},{15,4},{17,4}};
        // nextInt(3) yields 0 to 2, so 2 to 4 zombies are attempted.
        int count=2+ThreadLocalRandom.current().nextInt(3);
        int spawned=0;
        for(int i=0;i<count;i++)
        {
            BlockPos at=EncounterScenery.militaryPosition(origin,rotation,spots[i][0],1,spots[i][1]);
            // A failed spawn is skipped without trying a spare spot, so the returned count can be
            // lower than count.
            if(!(GartelioEvents.spawn(level,at,"minecraft:zombie",encounterId,false) instanceof Mob zombie))
                continue;
            equip(zombie,EquipmentSlot.HEAD,"apocalypsenow:usa_armor_helmet");
            equip(zombie,EquipmentSlot.CHEST,"apocalypsenow:military_bulletprooft_vest_chestplate");
            equip(zombie,EquipmentSlot.LEGS,"apocalypsenow:usa_armor_leggings");
            spawned++;
        }
        return spawned;
    }

    static void equip(Mob mob,EquipmentSlot slot,String item)
    {
        ItemStack stack=ApiSupport.stack(item,1);
        if(stack.m_41619_())
            return; // item not available: leave the slot as it is
        mob.m_8061_(slot,stack);
        // A 5% drop chance per armor piece keeps the gear mostly with the zombie.
        mob.m_21409_(slot,0.05F);
    }

    static boolean log(ServerLevel level,BlockPos origin,int rotation)
    {
        return log(level,origin,rotation,
                book(ThreadLocalRandom.current().nextInt(LOGS.size())));
    }

    static boolean log(ServerLevel level,BlockPos origin,int rotation,ItemStack book)
    {
        BlockPos at=EncounterScenery.militaryPosition(origin,rotation,11,1,6);
        // The lectern needs an air block and a supported block beneath it; otherwise nothing is
        // placed.
        if(!level.m_8055_(at).m_60795_()||!EncounterScenery.supported(level,at.m_7495_()))
            return false;
        // The lectern's facing comes from the rotation as a horizontal direction index.
        BlockState lectern=Blocks.f_50624_.m_49966_()
                .m_61124_(LecternBlock.f_54465_,Direction.m_122407_(rotation));
        // Flag 3 updates neighbors and notifies clients. If the block cannot be set, no book is
        // attempted.
        if(!level.m_7731_(at,lectern,3))
            return false;
        // The result depends on the book actually being put on the lectern.
        return LecternBlock.m_269125_(null,level,at,lectern,book);
    }

    static ItemStack book(int index)
    {
        // floorMod wraps any index into range; for example, -1 picks the last log and 6 picks the
        // first.
        return written(LOGS.get(Math.floorMod(index,LOGS.size())));
    }

    /** A written book from log text laid out as [title, author, pages...]. */
    static ItemStack written(String[] log)
    {
        ItemStack book=new ItemStack(Items.f_42615_);
        CompoundTag tag=book.m_41784_();
        tag.m_128359_("title",log[0]);
        tag.m_128359_("author",log[1]);
        // "resolved" is set because the pages are already JSON text components, built from each
        // page string below.
        tag.m_128379_("resolved",true);
        ListTag pages=new ListTag();
        for(int i=2;i<log.length;i++)
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(log[i]))));
        tag.m_128365_("pages",pages);
        return book;
    }

    static final List<String[]> LOGS=List.of(
            new String[]{"Duty Log, Day 14","Sgt. Hale",
                    "Evac buses left at dawn. We were told a second convoy would come for the stragglers.",
                    "No convoy. Radio says hold position. Hold it with what?"},
            new String[]{"Checkpoint Orders","Lt. Moreno",
                    "Screen every civilian for bites. Anyone with a fever is turned away. No exceptions.",
                    "Command, I can't keep turning away children. Requesting new orders. (No reply logged.)"},
            new String[]{"Radio Transcript","Signals",
                    "...all units fall back to the airfield. Repeat, all units...",
                    "That was four days ago. The airfield stopped answering yesterday."},
            new String[]{"Supply Count","Cpl. Iwata",
                    "Rations: 3 days. Water: 2 days. Ammo: enough to make a point, not enough to win one.",
                    "Two men left last night with the truck. I hope they made it. I hope they rot."},
            new String[]{"Medical Note","Medic Ruiz",
                    "Private Dunn was scratched on patrol. He says it's from the fence.",
                    "His fever started at noon. I locked the infirmary. God forgive me."},
            new String[]{"Last Entry","Unknown",
                    "They came over the north fence at night. We fired until the guns went quiet.",
                    "If you're reading this, take what's left. We won't need it."});
}
