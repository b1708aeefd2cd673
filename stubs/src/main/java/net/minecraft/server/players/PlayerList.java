// Stand-in for Minecraft: PlayerList (online players; login, logout and respawn for the console host).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> offline = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }

    /** Applies a player's saved data (the server's playerdata) to a new player before it joins; set by the console host. */
    public java.util.function.Consumer<ServerPlayer> loadPlayerData = p -> {};

    /** Logs a player in (the same player object again after a logout), at the world spawn the first time; posts PlayerLoggedInEvent. */
    public ServerPlayer login(GameProfile profile) {
        ServerPlayer p = offline.remove(profile.getId());
        if (p == null) {
            p = new ServerPlayer(server, server.m_129783_(), profile);
            toSpawn(p);
            loadPlayerData.accept(p);
        } else p.unsetRemoved();
        players.add(p);
        p.m_9236_().m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** Posts PlayerLoggedOutEvent and takes the player out of the level (kept for the next login). */
    public void logout(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        players.remove(p);
        p.m_146870_();
        offline.put(p.m_20148_(), p);
    }

    /** Replaces a dead player by a fresh one at spawn; copies Forge's "PlayerPersisted" data and posts PlayerEvent.Clone. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), old.m_36316_());
        p.permissionLevel = old.permissionLevel;
        CompoundTag data = old.getPersistentData();
        if (data.m_128441_("PlayerPersisted")) p.getPersistentData().m_128365_("PlayerPersisted", data.m_128469_("PlayerPersisted").m_6426_());
        toSpawn(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, true));
        players.set(players.indexOf(old), p);
        old.m_146870_();
        p.m_9236_().m_7967_(p);
        return p;
    }

    private static void toSpawn(ServerPlayer p) {
        BlockPos s = p.m_284548_().m_220360_();
        p.m_7678_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5, 0, 0);
    }
}
