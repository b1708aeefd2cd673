// Stand-in for Minecraft: ExplosionDamageCalculator (only passed as null by the mod).
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
