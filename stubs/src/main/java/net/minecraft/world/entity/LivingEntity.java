// Stand-in for Minecraft: LivingEntity (health, hurt/death with Forge events and drops, effects, equipment, item use).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Health is kept between 0 and a fixed 20, whereas Minecraft takes maximum health from an
 * attribute.
 */
public abstract class LivingEntity extends Entity {
    protected float health = 20;
    protected final float maxHealth = 20;
    protected boolean dead;
    protected final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    protected final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_}, armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    protected InteractionHand usingHand;
    protected int useTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    protected double eyeHeight() { return 1.62; }
    public float m_21223_() { return health; }
    public float m_21233_() { return maxHealth; }
    public void m_21153_(float h) { health = Math.max(0, Math.min(h, maxHealth)); }
    public boolean m_6084_() { return !m_213877_() && health > 0; }

    protected boolean isInvulnerableTo(DamageSource s) { return isInvulnerable(); }

    /**
     * Damage goes straight to health, with no armour reduction and no invulnerability ticks,
     * unlike Minecraft.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_() || isInvulnerableTo(source)) return false;
        LivingHurtEvent e = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(e) || e.getAmount() <= 0) return false;
        m_21153_(health - e.getAmount());
        if (health <= 0) die(source);
        return true;
    }

    /** Posts LivingDeathEvent, then LivingDropsEvent with the equipment; non-players are removed. */
    public void die(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : dropStacks()) if (!s.m_41619_()) drops.add(new ItemEntity(level, x, y, z, s));
        // The looting level is always passed as 0.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, source.m_7639_() instanceof Player)))
            for (ItemEntity d : drops) level.m_7967_(d);
        // Non-players are removed at once, with no dying ticks as in Minecraft.
        if (!(this instanceof Player)) m_146870_();
    }

    /** Equipment stacks dropped on death (removed from this entity). */
    protected List<ItemStack> dropStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = m_6844_(s);
            if (!st.m_41619_() && dropChance(s) > java.util.concurrent.ThreadLocalRandom.current().nextFloat()) { out.add(st); m_8061_(s, ItemStack.f_41583_); }
        }
        return out;
    }
    protected float dropChance(EquipmentSlot s) { return 1; }

    public ItemStack m_6844_(EquipmentSlot s) { return s.armor ? armor[s.index] : hands[s.index]; }
    public void m_8061_(EquipmentSlot s, ItemStack st) { if (s.armor) armor[s.index] = st; else hands[s.index] = st; }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    /** The one hand there is: the main hand. */
    public ItemStack getItemInHand(InteractionHand h) { return m_21205_(); }
    /**
     * The hand argument is ignored, so an off-hand write lands in the main hand.
     */
    public void setItemInHand(InteractionHand h, ItemStack st) { m_8061_(EquipmentSlot.MAINHAND, st); }
    /**
     * Does nothing here, whereas Minecraft sends the break effect to nearby clients.
     */
    public void m_21166_(EquipmentSlot s) {}

    /** Posts MobEffectEvent.Applicable; DENY refuses. Keeps the stronger (or, same amplifier, longer) instance. */
    public boolean m_7292_(MobEffectInstance in) {
        MobEffectEvent.Applicable ev = new MobEffectEvent.Applicable(this, in);
        MinecraftForge.EVENT_BUS.post(ev);
        if (ev.getResult() == Event.Result.DENY) return false;
        MobEffectInstance old = effects.get(in.m_19544_());
        if (old != null && (in.getAmplifier() < old.getAmplifier() || in.getAmplifier() == old.getAmplifier() && in.getDuration() <= old.getDuration())) return false;
        effects.put(in.m_19544_(), in.copy());
        return true;
    }
    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }

    /**
     * Unlike Minecraft, calling this while an item is in use restarts the use rather than being
     * ignored.
     */
    public void startUsingItem(InteractionHand h) {
        ItemStack s = getItemInHand(h);
        if (!s.m_41619_()) { usingHand = h; useTicks = s.m_41720_().m_8105_(s); }
    }
    public boolean isUsingItem() { return usingHand != null; }

    public boolean m_142582_(Entity e) {
        if (e.m_9236_() != level || m_20280_(e) > 128 * 128) return false;
        return level.m_45547_(new ClipContext(m_146892_(), e.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        if (!m_6084_()) return;
        for (MobEffectInstance in : new ArrayList<>(effects.values())) {
            int k = 25 >> in.getAmplifier();
            if (in.m_19544_() == MobEffects.f_19614_ && health > 1 && (k <= 0 || in.getDuration() % k == 0)) m_6469_(m_269291_().m_269425_(), 1);
            if (!in.tick() && effects.get(in.m_19544_()) == in) effects.remove(in.m_19544_());
        }
        if (remainingFireTicks > 0 && remainingFireTicks % 20 == 0) m_6469_(m_269291_().onFire(), 1);
        if (usingHand != null && --useTicks <= 0) {
            InteractionHand h = usingHand; usingHand = null;
            ItemStack s = getItemInHand(h);
            if (!s.m_41619_()) setItemInHand(h, s.m_41720_().m_5922_(s, level, this));
        }
    }
}
