// Stand-in for Minecraft's MinecraftServer; createLevels creates nothing.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.progress.ChunkProgressListener;

public record MinecraftServer(RegistryAccess m_206579_) {

    public void m_129815_(ChunkProgressListener listener) {
    }
}
