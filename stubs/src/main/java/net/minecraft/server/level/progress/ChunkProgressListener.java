// Stand-in for Minecraft's ChunkProgressListener.
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}
