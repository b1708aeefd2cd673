// Stand-in for Minecraft: FenceGateBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties p) { super(p); }
}
