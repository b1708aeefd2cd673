// Stand-in for Minecraft: BlockBehaviour, the base of Block, with its Properties (the facts the mod's checks read).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockBehaviour {
    /** Block facts. Default: a full solid cube, hardness 0. fluid: 0 none, 1 water, 2 lava. */
    public static class Properties {
        public float destroy, resist;
        public boolean air, replaceable, noCollision, partial;
        public int light, fluid;
        public BiFunction<BlockPos, BlockState, BlockEntity> entity;

        public static Properties of() { return new Properties(); }
        public Properties strength(float destroy, float resist) { this.destroy = destroy; this.resist = resist; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties air() { air = replaceable = noCollision = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties noCollission() { noCollision = true; return this; }
        /** Collides, but not as a full cube (slabs, fences, beds...). */
        public Properties partial() { partial = true; return this; }
        public Properties light(int level) { light = level; return this; }
        public Properties fluid(int kind) { fluid = kind; return noCollission().replaceable(); }
        public Properties entity(BiFunction<BlockPos, BlockState, BlockEntity> factory) { entity = factory; return this; }
    }
}
