// Stand-in for the NPC mod's API: the states of a task.
package com.gartelio.npcs.api.task;

public enum TaskState {
    OFFERED, ACTIVE, READY, COMPLETED, FAILED, ABANDONED, EXPIRED;

    public boolean open() { return this == OFFERED || this == ACTIVE || this == READY; }
}
