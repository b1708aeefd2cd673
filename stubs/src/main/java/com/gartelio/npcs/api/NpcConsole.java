// Stand-in for the NPC mod's API: its Forge listeners and the player's side as console commands.
package com.gartelio.npcs.api;

import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.Task;
import com.gartelio.npcs.api.task.TaskState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * /talk &lt;uuid-prefix|nearest&gt;, /pick &lt;n&gt;, /accept, /turnin, /abandon, /journal, /standing,
 * /captive &lt;uuid-prefix|nearest&gt;, /choose &lt;id&gt;.
 */
public final class NpcConsole {
    static final Set<String> HOSTILE = Set.of("looter", "soldier", "cannibal");
    /** Per player: the prisoner taken and the choices offered for it. */
    static final Map<UUID, NpcApiEvents.PrisonerChoices> CAPTIVES = new HashMap<>();

    public static void install() { MinecraftForge.EVENT_BUS.register(new NpcConsole()); }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) NpcApi.tick(event.getServer());
    }

    @SubscribeEvent
    public void death(LivingDeathEvent event) { NpcApi.died(event.getEntity(), event.getSource()); }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("talk").then(Commands.m_82129_("npc", StringArgumentType.word()).executes(c -> talk(c))));
        d.register(Commands.m_82127_("pick").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 99))
                .executes(c -> say(c, NpcApi.pick(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "n"))))));
        d.register(Commands.m_82127_("accept").executes(c -> say(c, NpcApi.accept(c.getSource().m_81375_()))));
        d.register(Commands.m_82127_("turnin").executes(c -> say(c, NpcApi.turnIn(c.getSource().m_81375_()))));
        d.register(Commands.m_82127_("abandon").executes(c -> say(c, NpcApi.abandon(c.getSource().m_81375_()))));
        d.register(Commands.m_82127_("journal").executes(c -> journal(c)));
        d.register(Commands.m_82127_("standing").executes(c -> standing(c)));
        d.register(Commands.m_82127_("captive").then(Commands.m_82129_("npc", StringArgumentType.word()).executes(c -> captive(c))));
        d.register(Commands.m_82127_("choose").then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> choose(c))));
    }

    static int say(CommandContext<CommandSourceStack> c, ApiResult result) {
        if (!result.ok()) c.getSource().m_81352_(Component.m_237113_(result.message()));
        else if (!result.message().isEmpty()) c.getSource().m_288197_(() -> Component.m_237113_(result.message()), false);
        return result.ok() ? 1 : 0;
    }

    /** The nearest living mob within 8 blocks that passes the filter and whose UUID starts with the argument (or any, for "nearest"). */
    static LivingEntity find(ServerPlayer player, String arg, Predicate<Mob> filter) {
        return player.m_284548_().m_6443_(Mob.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(8),
                        m -> m.m_6084_() && filter.test(m) && ("nearest".equals(arg) || m.m_20148_().toString().startsWith(arg)))
                .stream().filter(m -> m.m_20270_(player) <= 8)
                .min(Comparator.comparingDouble(m -> m.m_20280_(player))).orElse(null);
    }

    static int talk(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        LivingEntity npc = find(player, StringArgumentType.getString(c, "npc"), m -> NpcApi.identity(m).isPresent());
        if (npc == null) return say(c, NpcApi.no("No NPC to talk to within 8 blocks"));
        if (!NpcApi.openDialogue(player, npc, DialogueTrigger.INTERACT).ok())
            System.out.println("[npc " + NpcApi.name(npc) + "] (has nothing to say)");
        Task t = NpcApi.SLOTS.get(player.m_20148_());
        if (t != null && t.giver.equals(npc.m_20148_()) && (t.state == TaskState.ACTIVE || t.state == TaskState.READY))
            System.out.println("  (/turnin: hand over or report to " + NpcApi.name(npc) + ")");
        return 1;
    }

    static int journal(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Task t = NpcApi.SLOTS.get(c.getSource().m_81375_().m_20148_());
        if (t == null) return say(c, ApiResult.ok("Journal: no encounter task", null));
        List<String> lines = new ArrayList<>(List.of("Journal: " + t.def.title().getString() + " [" + t.state.name().toLowerCase(Locale.ROOT) + "]",
                "  " + t.def.description().getString(), "  Progress: " + t.def.objective().progress(t).getString()));
        t.destination().ifPresent(d -> lines.add("  Destination: " + d.m_122646_().m_123341_() + " " + d.m_122646_().m_123342_() + " " + d.m_122646_().m_123343_()));
        if (t.state == TaskState.READY) lines.add("  Report to the giver (/turnin)");
        if (t.expires != Long.MAX_VALUE) lines.add("  Time left: " + Math.max(0, (t.expires - NpcApi.now(t.player())) / 20) + " s");
        lines.forEach(l -> c.getSource().m_288197_(() -> Component.m_237113_(l), false));
        return 1;
    }

    /** The player's reputation (and political standing) with each faction. */
    static int standing(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String text = new TreeSet<>(NpcFactions.ALL.keySet()).stream().map(f -> f + " " + NpcApi.reputation(p, f)
                + " (political " + NpcApi.standing(p, "Political").m_128451_(f) + ")").reduce((a, b) -> a + ", " + b).orElse("");
        return say(c, ApiResult.ok("Standing: " + text, null));
    }

    /** Takes a hostile human NPC prisoner: it surrenders, and the listeners offer the choices. */
    static int captive(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        LivingEntity npc = find(player, StringArgumentType.getString(c, "npc"), m -> NpcApi.identity(m)
                .filter(i -> "independent".equals(i.faction()) && HOSTILE.contains(i.role())).isPresent());
        if (npc == null) return say(c, NpcApi.no("No hostile human NPC within 8 blocks"));
        NpcApi.sub(npc.getPersistentData(), "GartelioHumanEncounter").m_128379_("Surrendered", true);
        if (npc instanceof Mob mob) mob.m_6710_(null);
        NpcApiEvents.PrisonerChoices choices = NpcApi.post(new NpcApiEvents.PrisonerChoices(player, npc,
                NpcApi.identity(npc).get().role()));
        CAPTIVES.put(player.m_20148_(), choices);
        System.out.println("[npc " + NpcApi.name(npc) + "] (surrenders; /choose one)");
        choices.choices.forEach(id -> System.out.println("  [" + id + "]"));
        return 1;
    }

    static int choose(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "id");
        NpcApiEvents.PrisonerChoices taken = CAPTIVES.get(player.m_20148_());
        if (taken == null || !taken.choices.contains(id) || !taken.getNpc().m_6084_()) return say(c, NpcApi.no("No such prisoner choice: " + id));
        CAPTIVES.remove(player.m_20148_());
        if ("refuge".equals(id)) {
            NpcApi.post(new NpcApiEvents.PrisonerSentAway(player, taken.getNpc(), taken.getKind()));
            taken.getNpc().m_146870_();
        } else if ("interrogate".equals(id)) {
            NpcApi.post(new NpcApiEvents.PrisonerInterrogated(player, taken.getNpc(), taken.getKind()));
        }
        return 1;
    }
}
