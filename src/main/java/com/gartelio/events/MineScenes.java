/*
 * Finds a spot underground for the miners scene. First it tries the fixed layout at candidate
 * positions near an anchor. If that fails, it builds a layout fitted to the open gallery around a
 * candidate. A candidate is a block for which GasVolumes reports both a floor and a roof.
 * Candidates are tried nearest first, and the first scene that TerritoryEvents.fits accepts is
 * returned. The gallery fallback flood-fills the open cells, lays three rails in a line, and
 * places three furniture blocks only where the remaining cells stay connected. The three nearest
 * cells left over become actor spots.
 */
package com.gartelio.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

final class MineScenes
{
    private MineScenes(){}

    /** Nearest allowed spot that fits the miners scene, or else an adapted gallery. */
    static TerritoryEvents.Scene find(ServerLevel level,BlockPos anchor,int below,Predicate<BlockPos> allowed)
    {
        List<BlockPos> candidates=new ArrayList<>();
        // Scans a box 49 by 49 blocks wide, from below blocks under the anchor to 8 above it, so
        // (below+9)*2401 positions are checked.
        for(int dy=-below;dy<=8;dy++)
            for(int dx=-24;dx<=24;dx++)
                for(int dz=-24;dz<=24;dz++)
                {
                    BlockPos at=anchor.m_7918_(dx,dy,dz);
                    if(GasVolumes.floor(level,at)&&GasVolumes.roof(level,at))
                        candidates.add(at);
                }
        // Candidates are sorted by squared distance from the anchor, so the nearest fitting spot
        // wins.
        candidates.sort(Comparator.comparingDouble(anchor::m_123331_));
        Set<String> searched=new HashSet<>();
        for(BlockPos at:candidates)
        {
            if(!allowed.test(at))
                continue;
            // At each allowed candidate, the fixed miners layout is tried east-west first, then
            // north-south.
            for(boolean eastWest : new boolean[]{true,false})
            {
                TerritoryEvents.Scene scene=TerritoryEvents.miners(at,eastWest);
                if(TerritoryEvents.fits(level,scene))
                    return scene;
            }
            // The adapted gallery is tried once per 8x8 column group on each y level. For example,
            // x 16 to 23 all give 2, and the shift floors negative x (-1 gives -1). This keeps
            // neighboring candidates from repeating the same flood fill.
            String bucket=(at.m_123341_()>>3)+":"+at.m_123342_()+":"+(at.m_123343_()>>3);
            if(!searched.add(bucket))
                continue;
            TerritoryEvents.Scene adapted=gallery(level,at);
            if(adapted!=null)
                return adapted;
        }
        return null;
    }

    /**
     * Flood-fills the open cells around start and fits a three-rail track,
     * three furniture blocks that keep the rest walkable, and three actor
     * spots into them.
     */
    static TerritoryEvents.Scene gallery(ServerLevel level,BlockPos start)
    {
        if(!GasVolumes.floor(level,start)||!GasVolumes.roof(level,start))
            return null;
        Set<BlockPos> cells=new HashSet<>();
        ArrayDeque<BlockPos> queue=new ArrayDeque<>();
        cells.add(start);
        queue.add(start);
        // The fill stays on start's y level, moves only horizontally, and stops after 192 cells or
        // 8 blocks away from start on either axis.
        while(!queue.isEmpty()&&cells.size()<192)
        {
            BlockPos current=queue.remove();
            for(Direction direction : Direction.Plane.HORIZONTAL)
            {
                BlockPos next=current.m_121945_(direction);
                if(Math.abs(next.m_123341_()-start.m_123341_())>8
                        ||Math.abs(next.m_123343_()-start.m_123343_())>8
                        ||cells.contains(next)
                        ||!GasVolumes.floor(level,next)
                        ||!GasVolumes.roof(level,next))
                    continue;
                cells.add(next);
                queue.add(next);
            }
        }
        // Fewer than 10 open cells is too small for three rails, three furniture blocks and three
        // actors.
        if(cells.size()<10)
            return null;
        // Cells are ordered by distance from start, with ties broken by packed position, so the
        // result does not depend on HashSet order.
        List<BlockPos> ordered=cells.stream()
                .sorted(Comparator.<BlockPos>comparingDouble(start::m_123331_)
                        .thenComparingLong(BlockPos::m_121878_))
                .toList();
        // Only the 24 nearest cells are tried as the first rail, running east or south for three
        // blocks that must all be open.
        for(BlockPos rail : ordered.stream().limit(24).toList())
            for(Direction along : new Direction[]{Direction.EAST,Direction.SOUTH})
            {
                List<BlockPos> rails=List.of(rail,rail.m_121945_(along),rail.m_5484_(along,2));
                if(!cells.containsAll(rails))
                    continue;
                // The rails stay in the walking set, so the furniture can never cut them off from
                // the rest of the gallery.
                Set<BlockPos> walking=new HashSet<>(cells);
                List<BlockPos> furniture=new ArrayList<>();
                for(BlockPos candidate : ordered)
                {
                    if(rails.contains(candidate)||candidate.equals(start))
                        continue;
                    // Each candidate is removed for a trial and put back if its removal would
                    // split the walkable cells. This greedily takes the nearest cells that leave
                    // the rest connected.
                    walking.remove(candidate);
                    if(!connected(walking))
                    {
                        walking.add(candidate);
                        continue;
                    }
                    furniture.add(candidate);
                    if(furniture.size()==3)
                        break;
                }
                if(furniture.size()!=3)
                    continue;
                // The actor spots are the three nearest cells that are neither rail nor furniture,
                // so start itself, at distance 0, is always the first.
                List<BlockPos> actors=ordered.stream()
                        .filter(cell->!furniture.contains(cell)&&!rails.contains(cell))
                        .limit(3)
                        .toList();
                if(actors.size()<3)
                    continue;
                // Insertion order is kept: the three rails first, then the three furniture blocks.
                LinkedHashMap<BlockPos,BlockState> blocks=new LinkedHashMap<>();
                for(BlockPos p : rails)
                    blocks.put(p,Blocks.f_50156_.m_49966_().m_61124_(
                            RailBlock.f_55392_,along==Direction.EAST?RailShape.EAST_WEST:RailShape.NORTH_SOUTH));
                blocks.put(furniture.get(0),Blocks.f_50087_.m_49966_());
                blocks.put(furniture.get(1),Blocks.f_50624_.m_49966_());
                blocks.put(furniture.get(2),Blocks.f_50261_.m_49966_());
                TerritoryEvents.Scene scene=new TerritoryEvents.Scene(start,along==Direction.EAST,blocks,actors,
                        List.of(furniture.get(0)),furniture.get(1),rails.get(1),0,start);
                // If fits rejects this layout, the next rail placement is tried. After all 24
                // starts in both directions have failed, null is returned.
                if(TerritoryEvents.fits(level,scene))
                    return scene;
            }
        return null;
    }

    private static boolean connected(Set<BlockPos> cells)
    {
        // An empty set counts as not connected, so removing the last walkable cell is always
        // refused.
        if(cells.isEmpty())
            return false;
        Set<BlockPos> seen=new HashSet<>();
        ArrayDeque<BlockPos> queue=new ArrayDeque<>();
        // The fill starts from any element. The set is connected exactly when every cell is
        // reached through horizontal neighbors inside it.
        BlockPos start=cells.iterator().next();
        seen.add(start);
        queue.add(start);
        while(!queue.isEmpty())
        {
            BlockPos current=queue.remove();
            for(Direction direction : Direction.Plane.HORIZONTAL)
            {
                BlockPos next=current.m_121945_(direction);
                if(cells.contains(next)&&seen.add(next))
                    queue.add(next);
            }
        }
        return seen.size()==cells.size();
    }
}
