// Stand-in for Minecraft: SimpleParticleType, a particle named by its id.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    public final String id;
    public SimpleParticleType(String id) { this.id = id; }
    @Override public String toString() { return id; }
}
