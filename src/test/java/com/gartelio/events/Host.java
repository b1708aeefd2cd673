package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import console.ConsoleHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Starts the console host once per test JVM (each test class gets its own JVM) and runs commands as the player. */
final class Host {
    /** "Placed <type> <id> at x, y, z": groups type, id, x, y, z. */
    private static final Pattern PLACED = Pattern.compile("Placed (\\w+) ([0-9a-f-]{36}) at (-?\\d+), (-?\\d+), (-?\\d+)");
    private static File dir;
    private static MinecraftServer server;

    /** The server directory: config, world and the CityWorld layout file live here. */
    static synchronized File dir() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("lazarusevents").toFile();
                ConsoleHost.start(dir);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return dir;
    }

    /** The running server, caught from its tick event (the first call runs one /tick). */
    static synchronized MinecraftServer server() {
        if (server == null) {
            dir();
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, e -> server = e.getServer());
            run("/tick 1");
        }
        return server;
    }

    static ServerLevel level() { return server().m_129783_(); }

    static ServerPlayer player() { return server().m_6846_().m_11314_().get(0); }

    /** The first "Placed ..." line of out, matched: groups type, id, x, y, z. */
    static Matcher placed(String out) {
        Matcher m = PLACED.matcher(out);
        assertTrue(m.find(), out);
        return m;
    }

    /** Runs each command line (with its slash) and returns all that was printed meanwhile. */
    static synchronized String run(String... commands) {
        dir();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String command : commands) {
                ConsoleHost.run(command.substring(1));
            }
        } finally {
            System.setOut(console);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        console.print(text);
        return text;
    }
}
