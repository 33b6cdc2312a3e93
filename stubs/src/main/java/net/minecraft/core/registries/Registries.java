// Stand-in for Minecraft's Registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;

public final class Registries {

    public static final ResourceKey<Registry<LevelStem>> f_256862_ = new ResourceKey<>(new ResourceLocation("minecraft", "dimension"));
}
