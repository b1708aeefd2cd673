// Stand-in for Minecraft: SoundEvent, a sound named by its id (sounds are no-ops here).
package net.minecraft.sounds;

public record SoundEvent(String id) {
}
