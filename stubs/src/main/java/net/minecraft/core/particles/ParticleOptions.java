// Stand-in for Minecraft: ParticleOptions (particles are no-ops here).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
