/*
 * Defines a Forge config spec with two groups: switches for three territory features under
 * territories, and naturalGas settings for how deep, how often, how long and how strong natural
 * gas releases are. Every value is defined once in the static initializer and read through the
 * static fields, and SPEC holds the built result.
 */
package com.gartelio.events;

import net.minecraftforge.common.ForgeConfigSpec;

final class TerritoryConfig {
    static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue METRO_GAS, SHELTER, MINERS, NATURAL;
    static final ForgeConfigSpec.IntValue MAX_Y, CHANCE, COOLDOWN, DURATION;
    static final ForgeConfigSpec.DoubleValue BLAST_POWER, BLAST_DAMAGE;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.push("territories");
        METRO_GAS = b.define("metroGas", true);
        SHELTER = b.define("metroShelter", true);
        MINERS = b.define("lostMiners", true);
        // pop closes territories before naturalGas is pushed, so the two groups are siblings
        // rather than nested.
        b.pop().push("naturalGas");
        NATURAL = b.define("enabled", true);
        MAX_Y = b.comment("Mining below this Y can release gas.").defineInRange("belowY", 0, -64, 320);
        // The default of 400 means one success in 400 qualifying breaks, a 0.25% chance each.
        CHANCE = b.comment("One chance in this many successfully broken stone/ore blocks.").defineInRange("chanceOneIn", 400, 1, 1000000);
        COOLDOWN = b.comment("Minimum seconds between successful releases per player; persists across relogs.").defineInRange("cooldownSeconds", 600, 0, 86400);
        DURATION = b.defineInRange("durationSeconds", 180, 10, 3600);
        BLAST_POWER = b.comment("Explosion power; previously 2.5. Blocks are destroyed using vanilla resistance rules.").defineInRange("explosionPower", 5.0d, 2.5d, 12.0d);
        // The default equals the minimum of 4.0, so this multiplier can only be raised.
        BLAST_DAMAGE = b.comment("Damage multiplier for natural gas explosions only; applied before armor.").defineInRange("explosionDamageMultiplier", 4.0d, 4.0d, 16.0d);
        b.pop();
        SPEC = b.build();
    }

    private TerritoryConfig() {}
}
