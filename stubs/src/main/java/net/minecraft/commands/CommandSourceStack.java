// Stand-in for Minecraft: CommandSourceStack (who runs a command: server, level, position, entity, permission; output to the console).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 pos;
    private final Entity entity;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 pos, Entity entity, int permission) {
        this.server = server; this.level = level; this.pos = pos; this.entity = entity; this.permission = permission;
    }

    /**
     * The broadcast flag is ignored and the text always goes to standard output; in Minecraft the
     * message goes to the source and, when broadcast is true, also to online operators.
     */
    public void m_288197_(Supplier<Component> text, boolean broadcast) { System.out.println(text.get().getString()); }
    public void m_81352_(Component text) { System.out.println("[error] " + text.getString()); }
    public boolean m_6761_(int level) { return permission >= level; }
    public Vec3 m_81371_() { return pos; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
}
