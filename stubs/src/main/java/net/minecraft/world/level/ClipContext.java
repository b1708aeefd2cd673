// Stand-in for Minecraft: ClipContext, a ray from one point to another and what it stops at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; }

    /** Both stop at blocks with a collision shape. */
    public enum Block { COLLIDER, VISUAL }
    /** Fluids are ignored. */
    public enum Fluid { NONE }
}
