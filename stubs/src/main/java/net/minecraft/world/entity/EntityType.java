// Stand-in for Minecraft: EntityType (registry id + factory; create(level) gives a working entity).
// Console host: register the modpack's entities with EntityType.modpack("apocalypsenow:walker_1", "zombie")
// (kind "zombie" -> Zombie, a Monster; kind "human" -> HumanMob, a PathfinderMob). Vanilla types below
// register themselves in ForgeRegistries.ENTITY_TYPES on class init (EntityType.bootstrap() forces it).
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static final EntityType<Player> PLAYER = register("minecraft:player", null);
    public static final EntityType<ItemEntity> ITEM = register("minecraft:item", ItemEntity::new);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("minecraft:firework_rocket", FireworkRocketEntity::new);
    public static final EntityType<Minecart> MINECART = register("minecraft:minecart", Minecart::new);
    public static final EntityType<Zombie> ZOMBIE = register("minecraft:zombie", Zombie::new);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) { this.factory = factory; }

    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory) {
        EntityType<T> t = new EntityType<>(factory);
        ForgeRegistries.ENTITY_TYPES.register(id, t);
        return t;
    }

    /** Registers a modpack entity by kind: "zombie" or "human". */
    public static EntityType<?> modpack(String id, String kind) {
        return switch (kind) {
            case "zombie" -> register(id, Zombie::new);
            case "human" -> register(id, HumanMob::new);
            default -> throw new IllegalArgumentException("unknown entity kind " + kind);
        };
    }

    public static void bootstrap() {}

    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }
    public String toString() { return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(this)); }
}
