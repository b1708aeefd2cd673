// Stand-in for Minecraft: FireworkRocketEntity (rises one block per tick, then vanishes after its flight time).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private final int lifetime = 26;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }
    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
    }

    public void tick() {
        super.tick();
        y += 1;
        if (f_19797_ > lifetime) m_146870_();
    }
}
