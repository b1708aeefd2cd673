// Stand-in for Minecraft: MobEffectInstance (effect, remaining ticks, amplifier, flags).
package net.minecraft.world.effect;

/**
 * Unlike Minecraft's MobEffectInstance, tick here only counts the duration down and never applies
 * the effect itself.
 */
public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible;

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible;
    }

    public MobEffect m_19544_() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public MobEffectInstance copy() { return new MobEffectInstance(effect, duration, amplifier, ambient, visible); }
    /** One tick passes; false once it has run out. */
    public boolean tick() { return --duration > 0; }
    public String toString() { return effect + " x" + (amplifier + 1) + " " + duration + "t"; }
}
