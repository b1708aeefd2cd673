// Stand-in for Minecraft: StairBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class StairBlock extends Block {
    public StairBlock(Properties p) { super(p); }
}
