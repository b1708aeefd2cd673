// Stand-in for Minecraft: ServerPlayer (always survival mode; permission, chat/action-bar lines printed to the console).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** Command permission level (4 = operator). */
    public int permissionLevel = 4;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); f_8924_ = server; }

    public ServerLevel m_284548_() { return (ServerLevel) level; }
    public MinecraftServer m_20194_() { return f_8924_; }
    public void m_213846_(Component c) { m_5661_(c, false); }
    public void m_5661_(Component c, boolean actionBar) { System.out.println((actionBar ? "[actionbar] " : "[chat] ") + c.getString()); }

    /** Not creative, not spectator: nothing sets another game mode. */
    public boolean m_7500_() { return false; }
    public boolean m_5833_() { return false; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(f_8924_, m_284548_(), m_20182_(), this, permissionLevel); }
}
