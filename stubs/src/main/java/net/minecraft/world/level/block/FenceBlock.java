// Stand-in for Minecraft: FenceBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class FenceBlock extends Block {
    public FenceBlock(Properties p) { super(p); }
}
