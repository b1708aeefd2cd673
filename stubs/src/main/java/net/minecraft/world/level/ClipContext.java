// Stand-in for Minecraft: ClipContext, a ray from one point to another and what it stops at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public final Vec3 from, to;
    public final Block block;
    public final Fluid fluid;
    public final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    /** COLLIDER and VISUAL stop at blocks with a collision shape, OUTLINE at any non-air block. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    /** NONE ignores fluids; SOURCE_ONLY and ANY stop at water and lava. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
