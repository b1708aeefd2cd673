// Stand-in for Minecraft: ItemStack (item, count, NBT tag with damage and display name).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.AIR || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.AIR : item; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void setCount(int n) { if (this != f_41583_) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void m_41774_(int n) { setCount(count - n); }
    public ItemStack split(int n) { n = Math.min(n, count); ItemStack s = m_41777_(); s.count = n; m_41774_(n); return s; }
    public int getMaxStackSize() { return m_41720_().getMaxStackSize(); }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.m_6426_();
        return s;
    }
    public boolean m_150930_(Item i) { return m_41720_() == i; }
    public boolean m_204117_(TagKey<Item> t) { return t.contains(ForgeRegistries.ITEMS.getKey(m_41720_())); }
    /**
     * An empty tag counts as no tag here, whereas Minecraft compares the tags as stored.
     */
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41782_() ? a.tag : null, b.m_41782_() ? b.tag : null);
    }

    public boolean m_41782_() { return tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public void setTag(CompoundTag t) { if (this != f_41583_) tag = t; }
    public CompoundTag m_41784_() { if (tag == null) setTag(new CompoundTag()); return tag == null ? new CompoundTag() : tag; }
    public CompoundTag m_41698_(String key) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_(key, 10)) t.m_128365_(key, new CompoundTag());
        return t.m_128469_(key);
    }

    public int getDamageValue() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
    public int m_41776_() { return m_41720_().getMaxDamage(); }
    public boolean m_41763_() { return !m_41619_() && m_41776_() > 0; }
    public boolean m_41768_() { return m_41763_() && getDamageValue() > 0; }
    /** Adds damage (not for creative players); when worn out calls onBroken and uses one item up. */
    public <T extends LivingEntity> void m_41622_(int amount, T user, Consumer<T> onBroken) {
        // Unbreaking is never rolled and the client side is not excluded, so every point of amount
        // is added, unlike Minecraft.
        if (!m_41763_() || user instanceof Player p && p.m_150110_().f_35937_) return;
        int d = getDamageValue() + amount;
        m_41721_(d);
        if (d >= m_41776_()) { onBroken.accept(user); m_41774_(1); m_41721_(0); }
    }

    public ItemStack m_41714_(Component name) { m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name)); return this; }
    /** The custom display name's plain text, else the item id. */
    public Component getHoverName() {
        // With no custom name this gives the registry id, where Minecraft gives the item's
        // translated name.
        String json = tag == null ? "" : tag.m_128469_("display").m_128461_("Name");
        return Component.m_237113_(json.isEmpty() ? String.valueOf(ForgeRegistries.ITEMS.getKey(m_41720_())) : plain(JsonParser.parseString(json)));
    }
    private static String plain(JsonElement e) {
        if (!e.isJsonObject()) return e.getAsString();
        StringBuilder b = new StringBuilder(e.getAsJsonObject().has("text") ? e.getAsJsonObject().get("text").getAsString() : "");
        if (e.getAsJsonObject().has("extra")) for (JsonElement x : e.getAsJsonObject().getAsJsonArray("extra")) b.append(plain(x));
        return b.toString();
    }

    /**
     * Adds the custom name and damage to the text, where Minecraft prints only count and item.
     */
    public String toString() {
        if (m_41619_()) return "empty";
        String id = String.valueOf(ForgeRegistries.ITEMS.getKey(item)), name = getHoverName().getString();
        return count + " " + id + (name.equals(id) ? "" : " \"" + name + "\"") + (m_41763_() ? " (damage " + getDamageValue() + "/" + m_41776_() + ")" : "");
    }
}
