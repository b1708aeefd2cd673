// Stand-in for Minecraft: ParticleTypes fields the mod names (ids only).
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Minecraft registers these in its particle registry; here they are never registered and keep
     * only an id.
     */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("minecraft:flash");
    public static final SimpleParticleType f_123753_ = new SimpleParticleType("minecraft:item_slime");
    public static final SimpleParticleType f_123763_ = new SimpleParticleType("minecraft:sneeze");
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("minecraft:spore_blossom_air");

    private ParticleTypes() {}
}
