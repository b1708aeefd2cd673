// Stand-in for Minecraft: DifficultyInstance (only carries the difficulty; fed to Mob.finalizeSpawn).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) { this.difficulty = difficulty; }
}
