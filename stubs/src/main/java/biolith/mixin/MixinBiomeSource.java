// Stand-in for Biolith (a mod): tags biome sources with their dimension type, caches their biome entries.
package biolith.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BiomeSource.class)
public abstract class MixinBiomeSource {

    private Holder<DimensionType> biolith$dimensionType;

    private List<String> biolith$biomeEntries;

    public Object biolith$getDimensionType() {
        return biolith$dimensionType == null ? "undefined" : biolith$dimensionType;
    }

    public void biolith$setDimensionType(Holder<DimensionType> dimensionType) {
        biolith$dimensionType = dimensionType;
    }

    public List<String> biolith$getBiomeEntries() {
        if (biolith$biomeEntries == null) {
            biolith$biomeEntries = biolith$dimensionType == null ? List.of()
                    : List.of("biolith biomes of " + biolith$dimensionType.m_203543_().orElseThrow().m_135782_());
        }
        return biolith$biomeEntries;
    }
}
