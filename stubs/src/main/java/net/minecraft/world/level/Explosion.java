// Stand-in for Minecraft: Explosion; breaks blocks by explosion resistance and hurts living entities in range.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damage;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damage, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level; this.source = source; this.damage = damage; this.x = x; this.y = y; this.z = z;
        this.radius = radius; this.fire = fire; this.interaction = interaction;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /**
     * Entities: each living entity within 2*radius takes ((v*v+v)/2*7*2r+1) damage, v = 1 - distance/(2r).
     * Blocks: a block at distance d breaks when radius*(0.7..1.3) - 0.75*d > (resistance+0.3)*0.3.
     */
    public void explode() {
        double diameter = radius * 2;
        Vec3 c = getPosition();
        // Unlike Minecraft, only living entities are hit, and damage is not scaled by how much of
        // each entity the blast can see. Entities are not pushed back either.
        DamageSource src = damage != null ? damage : level.m_269111_().m_269036_(source, source);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(x - diameter, y - diameter, z - diameter, x + diameter, y + diameter, z + diameter), null)) {
            double v = 1 - Math.sqrt(e.m_20238_(c)) / diameter;
            if (v > 0) e.m_6469_(src, (float) ((v * v + v) / 2 * 7 * diameter + 1));
        }
        if (interaction == Level.ExplosionInteraction.NONE) return;
        int r = (int) Math.ceil(radius * 1.3);
        // Blocks are picked by a cube scan with one random roll per block, not by rays cast from
        // the centre as in Minecraft, so a wall does not shield the blocks behind it.
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = BlockPos.m_274561_(x + dx, y + dy, z + dz);
            BlockState s = level.m_8055_(p);
            if (s.m_60795_() || !s.m_60819_().m_76178_()) continue;
            double d = Math.sqrt(Vec3.m_82512_(p).m_82557_(c));
            float res = s.m_60734_().getExplosionResistance();
            if (radius * (0.7 + 0.6 * level.f_46441_.nextFloat()) - 0.75 * d > (res + 0.3) * 0.3) toBlow.add(p);
        }
        // Broken blocks become air without dropping any items, while Minecraft drops some of them.
        for (BlockPos p : toBlow) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        if (fire) for (BlockPos p : toBlow)
            if (level.f_46441_.nextInt(3) == 0 && level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP))
                level.m_7731_(p, Blocks.f_50083_.m_49966_(), 3);
    }
}
