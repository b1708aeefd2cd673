// Stand-in for Minecraft: IronBarsBlock, a block kind the mod tests with instanceof.
package net.minecraft.world.level.block;


public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties p) { super(p); }
}
