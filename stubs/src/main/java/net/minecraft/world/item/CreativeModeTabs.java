// Stand-in for Minecraft: CreativeModeTabs, the tab keys the mod compares.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> f_256839_ = ResourceKey.create(REGISTRY, new ResourceLocation("food_and_drinks"));
    public static final ResourceKey<CreativeModeTab> f_256968_ = ResourceKey.create(REGISTRY, new ResourceLocation("ingredients"));
}
