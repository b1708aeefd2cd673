package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/** Small helpers shared by the event classes. */
final class ApiSupport {
    static final Logger LOGGER = LogUtils.getLogger();
    static final ResourceLocation CANCELLED = id("cancelled");

    private ApiSupport() {}

    static ResourceLocation id(String path) {
        return new ResourceLocation("lazarusevents", path);
    }

    /** Resolves an item registry id; unknown ids give an empty stack. */
    static ItemStack stack(String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Unknown ids give the empty stack, which items() drops.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
    }

    /** Unknown ids and air fall back rather than placing air. */
    static BlockState state(String id, BlockState fallback) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        return block == null || block == Blocks.f_50016_ ? fallback : block.m_49966_();
    }

    static List<ItemStack> items(ItemStack... stacks) {
        return List.of(stacks).stream().filter(stack -> !stack.m_41619_()).toList();
    }

    /** Logs a warning when an API request was rejected. */
    static void log(String what, ApiResult result) {
        if (!result.ok()) LOGGER.warn("Gartelio Events {}: {}", what, result.message());
    }

    /** Living mobs near the point that carry this encounter's tag. */
    static List<Mob> actors(ServerLevel level, UUID encounterId, Vec3 near, double radius) {
        // The tag carries the encounter id, so mobs of other encounters in the same area are never
        // returned.
        String tag = "lazarusevents:" + encounterId;
        return level.m_6443_(Mob.class, new AABB(near, near).m_82400_(radius),
                mob -> mob.m_6084_() && mob.m_19880_().contains(tag));
    }

    /** Surface position on a ring around {@code center}; null when its chunk is not loaded or the height differs by more than 10. */
    static BlockPos ring(ServerLevel level, BlockPos center, double distance, double angle) {
        // floor rather than a cast so negative values round down: -0.5 gives -1, where a cast
        // gives 0.
        int x = (int) Math.floor(center.m_123341_() + Math.cos(angle) * distance);
        int z = (int) Math.floor(center.m_123343_() + Math.sin(angle) * distance);
        // Shifting by 4 turns block coordinates into chunk coordinates and also rounds negatives
        // down, so x = -1 is in chunk -1.
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
        BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // Keeps points within 10 blocks of the centre's height: a centre at y 64 accepts 54 to 74.
        return Math.abs(pos.m_123342_() - center.m_123342_()) > 10 ? null : pos;
    }

    /** Finishes every player's open task of this encounter with the given outcome. */
    static void failTasks(ServerLevel level, UUID encounterId, ResourceLocation outcome) {
        for (var player : level.m_7654_().m_6846_().m_11314_()) {
            // Only each player's single encounter task is checked; closed tasks and tasks of other
            // encounters are left alone.
            NpcApi.encounterTask(player)
                    .filter(task -> task.state().open() && task.encounterId().equals(encounterId))
                    .ifPresent(task -> NpcApi.finishTask(player, task.instanceId(), outcome));
        }
    }
}
