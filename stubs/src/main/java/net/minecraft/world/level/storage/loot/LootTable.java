// Stand-in for Minecraft: LootTable; pools of weighted item entries (rolls and set_count as number or {min,max}).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new JsonObject());
    private final JsonArray pools;

    public LootTable(JsonObject json) { pools = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray(); }

    public List<ItemStack> m_287195_(LootParams params) { return roll(params.getLevel().f_46441_); }

    public List<ItemStack> roll(Random random) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement pe : pools) {
            JsonObject pool = pe.getAsJsonObject();
            JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            int total = 0;
            for (JsonElement e : entries) total += weight(e.getAsJsonObject());
            int rolls = number(pool.get("rolls"), random, 1);
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = random.nextInt(total);
                for (JsonElement ee : entries) {
                    JsonObject e = ee.getAsJsonObject();
                    if ((pick -= weight(e)) >= 0) continue;
                    ItemStack s = entry(e, random);
                    if (!s.m_41619_()) out.add(s);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Minecraft adds quality times luck to this weight; the weight is used alone here.
     */
    private static int weight(JsonObject e) { return e.has("weight") ? e.get("weight").getAsInt() : 1; }

    private static int number(JsonElement n, Random random, int dflt) {
        if (n == null) return dflt;
        if (n.isJsonPrimitive()) return (int) Math.floor(n.getAsFloat());
        JsonObject o = n.getAsJsonObject();
        if (o.has("value")) return number(o.get("value"), random, dflt);
        int min = number(o.get("min"), random, 0), max = number(o.get("max"), random, min);
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    /**
     * Only item entries and set_count are honoured; conditions, other functions and other entry
     * types, which Minecraft applies, are ignored here.
     */
    private static ItemStack entry(JsonObject e, Random random) {
        String type = e.has("type") ? e.get("type").getAsString() : "minecraft:item";
        if (!type.endsWith("item") || !e.has("name")) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.tryParse(e.get("name").getAsString()));
        if (item == null) return ItemStack.f_41583_;
        int count = 1;
        if (e.has("functions")) for (JsonElement f : e.getAsJsonArray("functions")) {
            JsonObject fo = f.getAsJsonObject();
            if (fo.has("function") && fo.get("function").getAsString().endsWith("set_count")) count = number(fo.get("count"), random, 1);
        }
        return count <= 0 ? ItemStack.f_41583_ : new ItemStack(item, count);
    }

    /** Rolls with the seed and puts each stack into a random empty slot. */
    public void fill(Container container, LootParams params, long seed) {
        Random random = seed == 0 ? params.getLevel().f_46441_ : new Random(seed);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) empty.add(i);
        Collections.shuffle(empty, random);
        // Whole stacks go into slots; Minecraft splits stacks over the empty slots and logs when
        // the container overflows.
        for (ItemStack s : roll(random)) {
            if (empty.isEmpty()) break;
            container.m_6836_(empty.remove(empty.size() - 1), s);
        }
    }
}
