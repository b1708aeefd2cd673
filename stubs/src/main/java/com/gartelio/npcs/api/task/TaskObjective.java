// Stand-in for the NPC mod's API: what a task asks for.
package com.gartelio.npcs.api.task;

import net.minecraft.network.chat.Component;

public interface TaskObjective {
    /** Called once a second while the task is active. */
    default void tick(TaskContext context) {}

    boolean complete(TaskContext context);

    Component progress(TaskContext context);

    /** Called at the giver when the task is turned in; false refuses the turn-in. */
    default boolean turnIn(TaskContext context) { return true; }
}
