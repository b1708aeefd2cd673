// Stand-in for Minecraft: MinecraftServer (one overworld, players, data packs, loot, task queue, ticking).
package net.minecraft.server;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final File directory;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resources = new ResourceManager();
    private final LootDataManager loot = new LootDataManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** The server directory (world/ and config/ live under it); creates the overworld. */
    public MinecraftServer(File directory) { this.directory = directory; overworld = new ServerLevel(this); }

    public ServerLevel m_129783_() { return overworld; }
    public int m_129921_() { return tickCount; }
    public ResourceManager m_177941_() { return resources; }
    public LootDataManager m_278653_() { return loot; }
    public File m_6237_() { return directory; }
    public PlayerList m_6846_() { return playerList; }

    /** Queues a task; it runs at the end of the current (or next) tick, or on runAllTasks(). */
    public void execute(Runnable task) { tasks.add(task); }
    public void runAllTasks() { for (Runnable r; (r = tasks.poll()) != null; ) r.run(); }

    /** One game tick: ServerTickEvent START, overworld tick, END, tick count + 1, then queued tasks. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
        runAllTasks();
    }

    /** The server console as a command source (operator level, at the world spawn). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld, Vec3.m_82512_(overworld.m_220360_()), null, 4); }
}
