package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;

/** Test support for the faction jobs: bases made with /lazarusbase create, and output parsing. */
final class Bases {
    /** The first group of the first match of regex in out. */
    static String find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), "no " + regex + " in:\n" + out);
        return m.group(1);
    }

    /** Creates the faction's base from x 64 z (flat ground: the base lands at x-16, 64, z-16) and returns its position. */
    static BlockPos create(String faction, int x, int z) {
        String out = Host.run("/tp " + x + " 64 " + z, "/lazarusbase create " + faction);
        String[] at = find(out, "Created " + faction + " base \\S+ at (-?\\d+, -?\\d+, -?\\d+)").split(", ");
        return new BlockPos(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    /** The resident's uuid in a slot, from /lazarusbase roles run at the base. */
    static String slot(String roles, String slot) { return find(roles, "(?m)^" + slot + " \\(\\w+\\): ([0-9a-f-]{36})"); }

    static String tp(BlockPos p, int dx, int dz) { return "/tp " + (p.m_123341_() + dx) + " " + p.m_123342_() + " " + (p.m_123343_() + dz); }
}
