// Stand-in for Minecraft: LadderBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class LadderBlock extends Block {
    public LadderBlock(Properties p) { super(p); }
}
