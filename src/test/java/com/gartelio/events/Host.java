package com.gartelio.events;

import console.ConsoleHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the console host once per test JVM (each test class gets its own JVM) and runs commands as the player. */
final class Host {
    private static File dir;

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
