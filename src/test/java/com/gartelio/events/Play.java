package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test support for the bounty, prisoner, refuge and vaccine jobs: reading /entities lines. */
final class Play {
    private static final Pattern LINE = Pattern.compile("^\\s+\\S+ ([0-9a-f]{8}) .* at (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)");

    /** "x y z" (block) of the first /entities line containing mark. */
    static String at(String out, String mark) {
        for (String line : out.split("\n")) {
            Matcher m = LINE.matcher(line);
            if (line.contains(mark) && m.find())
                return (int) Math.floor(Double.parseDouble(m.group(2))) + " " + m.group(3).replaceAll("\\..*", "") + " "
                        + (int) Math.floor(Double.parseDouble(m.group(4)));
        }
        return fail("no entity with " + mark + " in:\n" + out);
    }

    /** UUID prefixes of the /entities lines containing mark. */
    static List<String> ids(String out, String mark) {
        List<String> ids = new ArrayList<>();
        for (String line : out.split("\n")) {
            Matcher m = LINE.matcher(line);
            if (line.contains(mark) && m.find()) ids.add(m.group(1));
        }
        return ids;
    }

    /** Runs /tp to each entity, /kill on it and /entities 1, so that its drops land at the player and show. */
    static String killAt(String entities, List<String> ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) out.append(Host.run("/tp " + at(entities, id), "/kill " + id, "/entities 1"));
        return out.toString();
    }
}
