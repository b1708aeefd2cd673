// Stand-in for Minecraft: LecternBlock, with FACING and HAS_BOOK; places books into its LecternBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlock extends Block {
    public static final DirectionProperty f_54465_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;
    /**
     * Lacks Minecraft's POWERED property.
     */
    public LecternBlock(Properties p) { super(p); addProperty(f_54465_, Direction.NORTH); addProperty(HAS_BOOK, false); }
    public static boolean m_269125_(Entity entity, Level level, BlockPos pos, BlockState state, ItemStack book) {
        if (state.m_61143_(HAS_BOOK) || !(level.m_7702_(pos) instanceof LecternBlockEntity be)) return false;
        ItemStack one = book.m_41777_();
        one.m_41774_(one.m_41613_() - 1);
        book.m_41774_(1);
        be.m_59536_(one);
        m_269306_(entity, level, pos, state, true);
        return true;
    }
    public static void m_269306_(Entity entity, Level level, BlockPos pos, BlockState state, boolean hasBook) {
        // Sets only HAS_BOOK; Minecraft also clears POWERED, updates the block below and emits a
        // game event.
        level.m_7731_(pos, state.m_61124_(HAS_BOOK, hasBook), 3);
    }
}
