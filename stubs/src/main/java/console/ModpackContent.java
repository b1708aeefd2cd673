// Stand-in for the modpack's mods: registers their blocks, items, effects and entities from modpack_content.json.
package console;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModpackContent {
    private ModpackContent() {}

    /** Blocks get a plain Block and a BlockItem, items a plain Item (with the max damage "durability" gives), effects a plain MobEffect, entities their kind's factory. */
    public static void load() {
        try (Reader in = new InputStreamReader(Objects.requireNonNull(ModpackContent.class.getResourceAsStream("/modpack_content.json"),
                "modpack_content.json is missing from the classpath"), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            if (root.has("blocks")) root.getAsJsonArray("blocks").forEach(e -> {
                Block block = ForgeRegistries.BLOCKS.register(e.getAsString(), new Block(BlockBehaviour.Properties.of().strength(2.0f)));
                ForgeRegistries.ITEMS.register(e.getAsString(), new BlockItem(block, new Item.Properties()));
            });
            JsonObject durability = root.has("durability") ? root.getAsJsonObject("durability") : new JsonObject();
            if (root.has("items")) root.getAsJsonArray("items").forEach(e -> ForgeRegistries.ITEMS.register(e.getAsString(), new Item(durability.has(e.getAsString())
                    ? new Item.Properties().durability(durability.get(e.getAsString()).getAsInt()) : new Item.Properties())));
            if (root.has("effects")) root.getAsJsonArray("effects").forEach(e -> ForgeRegistries.MOB_EFFECTS.register(e.getAsString(), new MobEffect()));
            if (root.has("entities")) root.getAsJsonObject("entities").entrySet().forEach(e -> EntityType.modpack(e.getKey(), e.getValue().getAsString()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read modpack_content.json", e);
        }
    }
}
