// The host's world: a modded server's level stems.
package launcher.world;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

public class World {

    public static class NoiseBiomeSource extends BiomeSource {
    }

    /** An MCreator-style mod's wrapper. */
    public static class ModBiomeSource extends BiomeSource {
        final BiomeSource wrapped;

        public ModBiomeSource(BiomeSource wrapped) {
            this.wrapped = wrapped;
        }
    }

    public static void start() throws Exception {
        BiomeSource early = new NoiseBiomeSource();
        biolith(early, "getBiomeEntries"); // asked for before Biolith stamped it
        BiomeSource nether = new NoiseBiomeSource();
        LevelStem netherStem = stem("the_nether", nether);
        biolith(nether, "setDimensionType", netherStem.f_63975_()); // as Biolith left it
        createLevels(stem("overworld", new ModBiomeSource(early)), netherStem);
        System.out.println("Overworld, wrapped source: " + biolith(early, "getBiomeEntries"));
        System.out.println("Nether: " + biolith(nether, "getBiomeEntries"));
    }

    public static LevelStem stem(String dimension, BiomeSource source) {
        return new LevelStem(new Holder<>(Optional.of(new ResourceKey<>(new ResourceLocation("minecraft", dimension)))), new ChunkGenerator(source));
    }

    public static void createLevels(LevelStem... stems) {
        new MinecraftServer(new RegistryAccess(Map.of(Registries.f_256862_, (Registry<LevelStem>) List.of(stems)::iterator))).m_129815_(new ChunkProgressListener() { });
    }

    /**
     * Looks up Biolith's public biolith$ methods by reflection, since they exist on BiomeSource
     * only once its mixin is applied; when none matches, a fixed message is returned instead of an
     * exception.
     */
    static Object biolith(BiomeSource source, String member, Object... args) throws Exception {
        for (Method method : source.getClass().getMethods()) {
            if (method.getName().equals("biolith$" + member)) {
                return method.invoke(source, args);
            }
        }
        return "not there (Biolith is not installed)";
    }
}
