// Stand-in for Minecraft: DifficultyInstance (only carries the difficulty; fed to Mob.finalizeSpawn).
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(Difficulty difficulty) {}
}
