// Stand-in for Minecraft: Player (inventory, abilities, profile, dropping items, messages).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile profile;
    public final InventoryMenu f_36095_ = new InventoryMenu();

    protected Player(Level level, GameProfile profile) { super(EntityType.PLAYER, level); this.profile = profile; setUUID(profile.getId()); }

    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public GameProfile m_36316_() { return profile; }
    public abstract boolean m_7500_();
    /**
     * The message is dropped, whereas Minecraft shows it to the player.
     */
    public void m_5661_(Component c, boolean actionBar) {}
    /**
     * No sound is played.
     */
    public void m_6330_(SoundEvent s, SoundSource src, float volume, float pitch) {}

    /**
     * Creative and spectator players are immune to all damage here, even damage that Minecraft
     * lets bypass invulnerability.
     */
    protected boolean isInvulnerableTo(DamageSource s) { return super.isInvulnerableTo(s) || m_7500_() || m_5833_(); }

    private int slot(EquipmentSlot s) { return s.armor ? 36 + s.index : s == EquipmentSlot.OFFHAND ? 40 : inventory.selected; }
    public ItemStack m_6844_(EquipmentSlot s) { return inventory.m_8020_(slot(s)); }
    public void m_8061_(EquipmentSlot s, ItemStack st) { inventory.m_6836_(slot(s), st); }

    /** Throws the stack from the player's eyes into the level. */
    public ItemEntity m_36176_(ItemStack s, boolean withName) {
        if (s.m_41619_()) return null;
        // The item gets no throw motion or pickup delay, unlike Minecraft.
        ItemEntity e = new ItemEntity(level, x, y + 1.32, z, s);
        level.m_7967_(e);
        return e;
    }

    /** A player drops the whole inventory on death. */
    protected List<ItemStack> dropStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) if (!inventory.m_8020_(i).m_41619_()) out.add(inventory.m_8020_(i));
        // The keepInventory game rule is not checked here.
        inventory.m_6211_();
        return out;
    }
}
