// Stand-in for Minecraft: RandomSource, a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    public RandomSource() {}

    public double m_188500_() { return nextDouble(); }
    public int m_188503_(int bound) { return nextInt(bound); }
    public long m_188505_() { return nextLong(); }
}
