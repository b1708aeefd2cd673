// Stand-in for Minecraft: WallBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class WallBlock extends Block {
    public WallBlock(Properties p) { super(p); }
}
