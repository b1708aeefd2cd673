// Stand-in for Minecraft: Abilities (creative building flag).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35937_;
}
