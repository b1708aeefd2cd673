package com.gartelio.events;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Text plan view of the blocks around a position: one horizontal slice per Y level, with a legend
 * mapping symbols to block ids in order of first appearance.
 */
final class SiteScan {
    static final int RADIUS = 8;   // 17x17 grid
    /**
     * Ten slices, from three below the feet to six above, each with 289 cells.
     */
    static final int BELOW = 3;
    static final int ABOVE = 6;
    /**
     * Index 0 ('#') is never handed out, so the first new block id gets 'a'. Of these 72
     * characters, 71 ids get their own symbol and any further ids all get '?'. 'P' (the player)
     * and '?' are not among them.
     */
    private static final String SYMBOLS = "#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOQRSTUVWXYZ0123456789@$%&*+=<>!";

    private SiteScan() {}

    /** Renders the scan around a position as text. */
    static String text(ServerLevel level, BlockPos center) {
        // Insertion order makes the legend list ids by first appearance. It is only complete after
        // every layer is scanned, which is why the header is built last.
        Map<String, Character> legend = new LinkedHashMap<>();
        List<String> layers = new ArrayList<>();
        for (int dy = -BELOW; dy <= ABOVE; dy++) {
            StringBuilder layer = new StringBuilder("y=" + (center.m_123342_() + dy)
                    + (dy == 0 ? "  (feet; P = you)" : "") + "\n");
            // dz is the outer loop so each row is one Z, starting from the north, and columns run
            // west to east.
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // The feet cell is always 'P', whatever block is there, and never enters the
                    // legend.
                    if (dx == 0 && dz == 0 && dy == 0) {
                        layer.append('P');
                    } else {
                        layer.append(symbol(level, pos, legend));
                    }
                }
                layer.append('\n');
            }
            layers.add(layer.toString());
        }
        StringBuilder out = new StringBuilder();
        out.append("Gartelio scan at ").append(center.m_123344_())
                .append(" | territory ").append(CityWorldSites.territory(level, center))
                .append(" | lot ").append(CityWorldSites.lotClass(level, center).orElse("none"));
        CityWorldSites.streetLevel(level).ifPresent(street -> out.append(" | street Y ").append(street));
        out.append("\nRows run north (top) to south, columns west (left) to east. ' ' = air, '~' = water.\n\nLegend:\n");
        legend.forEach((id, c) -> out.append(c).append(" = ").append(id).append('\n'));
        out.append('\n');
        layers.forEach(layerText -> out.append(layerText).append('\n'));
        return out.toString();
    }

    private static char symbol(ServerLevel level, BlockPos pos, Map<String, Character> legend) {
        BlockState state = level.m_8055_(pos);
        // Checked before air, so fluid cells never get a legend entry. A fluid-holding block with
        // a collision shape keeps its own symbol.
        boolean waterColumn = !level.m_6425_(pos).m_76178_() && state.m_60812_(level, pos).m_83281_();
        if (waterColumn) {
            // Fluid in a block without a collision shape is drawn as water.
            return '~';
        }
        if (state.m_60795_()) {
            return ' ';
        }
        // String.valueOf turns a missing key into "null" instead of throwing.
        String id = String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
        // Size is read before the new entry is added, so the nth distinct id gets index n.
        return legend.computeIfAbsent(id, key -> legend.size() + 1 < SYMBOLS.length()
                ? SYMBOLS.charAt(legend.size() + 1)
                : '?');
    }

    /** Writes the scan to a timestamped file under gartelio_scans. */
    static Path save(ServerLevel level, BlockPos center) throws IOException {
        Path folder = level.m_7654_().m_6237_().toPath().resolve("gartelio_scans");
        Files.createDirectories(folder);
        Path file = folder.resolve("scan_" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".txt");
        Files.writeString(file, text(level, center), StandardCharsets.UTF_8);
        return file;
    }
}
