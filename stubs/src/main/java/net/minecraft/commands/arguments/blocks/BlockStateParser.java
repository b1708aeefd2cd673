// Stand-in for Minecraft: BlockStateParser, parsing `ns:id[prop=value,...]` against ForgeRegistries.BLOCKS.
package net.minecraft.commands.arguments.blocks;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState f_234748_) {}

    /** Throws IllegalArgumentException for an unknown block, property or value, or for NBT / trailing text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) {
        // This stub never reads allowNbt and signals errors with IllegalArgumentException, where
        // Minecraft throws CommandSyntaxException.
        String s = text.trim();
        int open = s.indexOf('[');
        String id = open < 0 ? s : s.substring(0, open);
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // The blocks lookup passed in is ignored and the id is resolved through
        // ForgeRegistries.BLOCKS, where Minecraft resolves it through that lookup.
        Block block = rl == null ? null : ForgeRegistries.BLOCKS.getValue(rl);
        if (block == null) throw new IllegalArgumentException("Unknown block type '" + id + "'");
        BlockState state = block.m_49966_();
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Expected end of properties in '" + text + "'");
            for (String kv : s.substring(open + 1, s.length() - 1).split(",")) {
                if (kv.isBlank()) continue;
                String[] p = kv.split("=", 2);
                Property prop = block.getProperties().stream().filter(q -> q.getName().equals(p[0].trim())).findFirst().orElse(null);
                if (prop == null || p.length < 2) throw new IllegalArgumentException("Block " + id + " does not have property '" + p[0] + "'");
                Optional v = prop.getValue(p[1].trim());
                if (v.isEmpty()) throw new IllegalArgumentException("Block " + id + " does not accept '" + p[1] + "' for " + p[0]);
                state = state.m_61124_(prop, (Comparable) v.get());
            }
        }
        return new BlockResult(state);
    }
}
