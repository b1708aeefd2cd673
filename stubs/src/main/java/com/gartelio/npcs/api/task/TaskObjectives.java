// Stand-in for the NPC mod's API: the built-in task objectives.
package com.gartelio.npcs.api.task;

import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskObjectives {
    private TaskObjectives() {}

    /** Built-in objectives also react to a hand-in at the giver and to the player's kills. */
    public abstract static class Hook implements TaskObjective {
        public boolean handIn(Task task) { return false; }
        public void killed(Task task, LivingEntity victim) {}
    }

    static boolean near(TaskContext c, Entity e, int radius) {
        return e != null && c.destination().filter(d -> d.m_122640_().equals(e.m_9236_().m_46472_())
                && e.m_20183_().m_123314_(d.m_122646_(), radius)).isPresent();
    }

    static String where(TaskContext c) {
        return c.destination().map(d -> " at " + d.m_122646_().m_123341_() + " " + d.m_122646_().m_123342_() + " "
                + d.m_122646_().m_123343_()).orElse("");
    }

    public static TaskObjective reach(int radius) {
        return new Hook() {
            public boolean complete(TaskContext c) { return near(c, c.player(), radius); }
            public Component progress(TaskContext c) { return Component.m_237113_("Reach the place" + where(c)); }
        };
    }

    public static TaskObjective escort(int radius) {
        return new Hook() {
            public boolean complete(TaskContext c) { return c instanceof Task t && near(c, t.giverEntity(), radius); }
            public Component progress(TaskContext c) { return Component.m_237113_("Bring them safely to the point" + where(c)); }
        };
    }

    public static TaskObjective deliver(List<ItemStack> items) {
        return new Hook() {
            public boolean complete(TaskContext c) { return c.counter("delivered") > 0; }
            public Component progress(TaskContext c) {
                return Component.m_237113_(complete(c) ? "Delivered" : "Bring " + items.stream()
                        .map(s -> s.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(s.m_41720_()).m_135815_())
                        .collect(Collectors.joining(", ")) + " to the giver");
            }
            public boolean handIn(Task t) {
                Inventory inv = t.player().m_150109_();
                if (complete(t) || items.stream().anyMatch(s -> inv.m_18947_(s.m_41720_()) < s.m_41613_())) return false;
                for (ItemStack s : items) {
                    int owed = s.m_41613_();
                    for (int i = 0; i < inv.m_6643_() && owed > 0; i++) {
                        ItemStack held = inv.m_8020_(i);
                        if (held.m_150930_(s.m_41720_())) {
                            int taken = Math.min(owed, held.m_41613_());
                            held.m_41774_(taken);
                            owed -= taken;
                        }
                    }
                }
                t.addCounter("delivered", 1);
                return true;
            }
        };
    }

    public static TaskObjective counter(String key, int needed, Component label) {
        return new Hook() {
            public boolean complete(TaskContext c) { return c.counter(key) >= needed; }
            public Component progress(TaskContext c) {
                return Component.m_237113_(label.getString() + ": " + Math.min(needed, c.counter(key)) + "/" + needed);
            }
        };
    }

    /** Counts the player's kills that the filter accepts (victim, encounter id) under "kills". */
    public static TaskObjective kill(int needed, BiPredicate<LivingEntity, UUID> filter, Component label) {
        TaskObjective kills = counter("kills", needed, label);
        return new Hook() {
            public boolean complete(TaskContext c) { return kills.complete(c); }
            public Component progress(TaskContext c) { return kills.progress(c); }
            public void killed(Task t, LivingEntity victim) { if (filter.test(victim, t.encounterId())) t.addCounter("kills", 1); }
        };
    }

    /** Stages in order; counter "stage" holds the index of the current stage. */
    public static TaskObjective sequence(TaskObjective... stages) {
        return new Hook() {
            TaskObjective current(TaskContext c) { return stages[Math.min(c.counter("stage"), stages.length - 1)]; }
            public void tick(TaskContext c) { if (c.counter("stage") < stages.length) current(c).tick(c); }
            public boolean complete(TaskContext c) {
                while (c.counter("stage") < stages.length && current(c).complete(c)) c.addCounter("stage", 1);
                return c.counter("stage") >= stages.length;
            }
            public Component progress(TaskContext c) { return current(c).progress(c); }
            public boolean turnIn(TaskContext c) { return stages[stages.length - 1].turnIn(c); }
            public boolean handIn(Task t) { return current(t) instanceof Hook h && h.handIn(t); }
            public void killed(Task t, LivingEntity victim) { if (current(t) instanceof Hook h) h.killed(t, victim); }
        };
    }
}
