// Stand-in for TerraBlender (a mod): sets its regions up for each level stem.
package terrablender.util;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;

public class LevelUtils {

    public static void initializeOnServerStart(MinecraftServer server) {
        for (LevelStem stem : server.m_206579_().m_175515_(Registries.f_256862_)) {
            LogUtils.getLogger().info("[TerraBlender] Set up regions for {}", stem.f_63975_().m_203543_().orElseThrow().m_135782_());
        }
    }
}
