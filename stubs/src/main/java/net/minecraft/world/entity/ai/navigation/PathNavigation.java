// Stand-in for Minecraft: PathNavigation (stores the target; the mob walks straight toward it, no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean m_26519_(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }

    /** Steps 0.25 * speed blocks per tick toward the target. */
    public void tick() {
        if (target == null) return;
        Vec3 d = target.m_82546_(mob.m_20182_());
        double len = Math.sqrt(d.m_82556_()), step = 0.25 * speed;
        if (len <= step) { mob.setPos(target.f_82479_, target.f_82480_, target.f_82481_); target = null; }
        else { Vec3 p = mob.m_20182_().m_82549_(d.m_82490_(step / len)); mob.setPos(p.f_82479_, p.f_82480_, p.f_82481_); }
    }
}
