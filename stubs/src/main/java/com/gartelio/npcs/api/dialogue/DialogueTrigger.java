// Stand-in for the NPC mod's API: what opens a dialogue.
package com.gartelio.npcs.api.dialogue;

public enum DialogueTrigger { INTERACT, TASK_COMPLETE, THREAT }
