package com.cytevia.biolithmcreatorfix.mixin;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the start of {@code createLevels}, re-stamps Biolith's {@code DimensionType} onto
 * every level stem's biome source (and any nested sources) and clears stale cached
 * biome entries.
 * <p>
 * Biolith is accessed only through reflection, so this jar has no compile-time
 * dependency on it.
 */
@Mixin(MinecraftServer.class)
public class MixinMinecraftServer {

    @Unique private static final Logger biolithmcreatorfix$LOGGER = LogUtils.getLogger();

    /** Guards the "Biolith is not installed" warning so it prints once, not per dimension. */
    @Unique private static boolean biolithmcreatorfix$loggedMissingBiolith = false;

    /**
     * Set by clearEntriesCache and reset at the start of each createLevels run; it alone decides
     * whether TerraBlender is re-run.
     */
    @Unique private static boolean biolithmcreatorfix$clearedAnyCache = false;

    @Inject(method = "createLevels", at = @At("HEAD"))
    private void biolithmcreatorfix$repairDimensionTypes(ChunkProgressListener listener, CallbackInfo ci) {
        final Registry<LevelStem> stems;
        try {
            // Any failure reading the level-stem registry skips the whole repair silently.
            stems = ((MinecraftServer) (Object) this).m_206579_().m_175515_(Registries.f_256862_);
        } catch (Throwable t) {
            // Registry unavailable - nothing to repair.
            return;
        }

        int fixed = 0;
        // Static state outlives one server start in the same JVM, so it must be reset before this
        // run's stems are processed.
        biolithmcreatorfix$clearedAnyCache = false;
        for (LevelStem stem : stems) {
            ResourceKey<DimensionType> dimKey = stem.f_63975_().m_203543_().orElse(null);
            // dimName only labels log messages and may be null.
            ResourceLocation dimName = dimKey == null ? null : dimKey.m_135782_();
            // A new identity set per stem: a source shared by two stems is stamped once for each
            // stem, so the last stem's dimension wins. Identity rather than equals keeps distinct
            // sources apart.
            Set<BiomeSource> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            fixed += biolithmcreatorfix$process(stem.f_63976_().m_62218_(), stem.f_63975_(), dimName, visited);
        }

        if (fixed > 0) {
            biolithmcreatorfix$LOGGER.info(
                    "[BiolithMcreatorFix] Repaired {} biome source(s) that mods had swapped, wrapped, or " +
                            "cached before Biolith was ready; Biolith biomes will now generate.", fixed);
        }

        // The cleared biome lists get rebuilt without TerraBlender's regions, so re-run
        // TerraBlender's setup whenever any cache was cleared.
        if (biolithmcreatorfix$clearedAnyCache) {
            biolithmcreatorfix$reinitTerraBlender((MinecraftServer) (Object) this);
        }
    }

    @Unique
    private static int biolithmcreatorfix$process(BiomeSource source, Holder<DimensionType> dim,
                                         ResourceLocation dimName, Set<BiomeSource> visited) {
        // Guards against null fields and against cycles or shared wrappers reached twice within
        // one stem.
        if (source == null || !visited.add(source)) return 0;
        int fixed = 0;

        String before = biolithmcreatorfix$getDimensionType(source);
        boolean stamped = biolithmcreatorfix$setDimensionType(source, dim);
        // Counted as untagged only if the stamp succeeded and the earlier value's text contained
        // "undefined". If the read failed, before is null and nothing counts.
        boolean wasUntagged = stamped && before != null && before.toLowerCase().contains("undefined");
        // Runs even when stamping failed, so a stale cache can still be cleared.
        boolean cleared = biolithmcreatorfix$clearEntriesCache(source);

        if (wasUntagged || cleared) {
            biolithmcreatorfix$LOGGER.info("[BiolithMcreatorFix] {}: repaired {}{}{}.",
                    dimName, source.getClass().getSimpleName(),
                    wasUntagged ? " (was untagged '" + before + "')" : "",
                    cleared ? " (cleared stale cached biome list)" : "");
            // One count per source, even if it was both untagged and cleared.
            fixed++;
        }

        // Recurse into anything that keeps a (possibly wrapped/delegated) BiomeSource,
        // so a fix reaches the real terrain source even when the outer one is mod-defined.
        for (BiomeSource nested : biolithmcreatorfix$nestedSources(source)) {
            fixed += biolithmcreatorfix$process(nested, dim, dimName, visited);
        }
        return fixed;
    }

    /** Reflective read of Biolith's {@code biolith$getDimensionType()}; {@code null} if absent. */
    @Unique
    private static String biolithmcreatorfix$getDimensionType(BiomeSource source) {
        try {
            // getMethod finds public methods only, including inherited ones. A null result becomes
            // the string "null", so null is returned only when the call fails.
            Object dimType = source.getClass().getMethod("biolith$getDimensionType").invoke(source);
            return String.valueOf(dimType);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reflective call to Biolith's {@code biolith$setDimensionType(Holder<DimensionType>)}.
     *
     * @return {@code true} if Biolith was found and the source accepted the dimension.
     */
    @Unique
    private static boolean biolithmcreatorfix$setDimensionType(BiomeSource source, Holder<DimensionType> dim) {
        try {
            source.getClass().getMethod("biolith$setDimensionType", Holder.class).invoke(source, dim);
            return true;
        } catch (NoSuchMethodException e) {
            // Static flag: warns once per JVM, not once per server start.
            if (!biolithmcreatorfix$loggedMissingBiolith) {
                biolithmcreatorfix$loggedMissingBiolith = true;
                biolithmcreatorfix$LOGGER.warn(
                        "[BiolithMcreatorFix] Biolith interface not found on biome sources; is Biolith installed? This mod will do nothing.");
            }
            return false;
        } catch (Throwable t) {
            // An exception thrown by the setter itself also yields false, with no log.
            return false;
        }
    }

    /**
     * Nulls every field (declared or inherited) whose name contains both "biolith" and
     * "biomeentries", so the cached biome entries are recomputed after the stamp.
     *
     * @return {@code true} if a stale cache was cleared.
     */
    @Unique
    private static boolean biolithmcreatorfix$clearEntriesCache(BiomeSource source) {
        boolean cleared = false;
        // getDeclaredFields omits inherited fields, so each superclass is walked explicitly.
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String n = f.getName().toLowerCase();
                // Case-insensitive substring match; a field named "biolith$biomeEntries"
                // lowercases to "biolith$biomeentries" and matches.
                if (n.contains("biolith") && n.contains("biomeentries")) {
                    try {
                        f.setAccessible(true);
                        // An already-null cache is not counted, so an unbuilt cache is never
                        // reported as cleared.
                        if (f.get(source) != null) {
                            f.set(source, null);
                            cleared = true;
                            biolithmcreatorfix$clearedAnyCache = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return cleared;
    }

    /**
     * Reflectively re-runs TerraBlender's {@code LevelUtils#initializeOnServerStart}.
     * Reflective so there is no compile-time dependency on TerraBlender: absent -> silent no-op.
     */
    @Unique
    private static void biolithmcreatorfix$reinitTerraBlender(MinecraftServer server) {
        Method m;
        try {
            m = Class.forName("terrablender.util.LevelUtils").getMethod("initializeOnServerStart", MinecraftServer.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Only an absent class or method means no-op; a failure inside the call is logged
            // below.
            return; // TerraBlender not installed - nothing to preserve
        }
        try {
            // The method is static, so the receiver is null.
            m.invoke(null, server);
            biolithmcreatorfix$LOGGER.info(
                    "[BiolithMcreatorFix] Re-ran TerraBlender's region setup on the rebuilt biome " +
                            "lists; TerraBlender/Regions Unexplored biomes will generate alongside Biolith's.");
        } catch (Throwable t) {
            biolithmcreatorfix$LOGGER.warn(
                    "[BiolithMcreatorFix] Could not re-run TerraBlender's region setup; " +
                            "TerraBlender biomes may not generate.", t);
        }
    }

    /**
     * Biome sources held in non-static declared or inherited fields, either directly or
     * inside arrays and iterables.
     */
    @Unique
    private static List<BiomeSource> biolithmcreatorfix$nestedSources(BiomeSource source) {
        List<BiomeSource> out = new ArrayList<>();
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields are class-wide, not children of this instance.
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                // The filter uses the declared type, so a BiomeSource held in a field declared as
                // Object or Map is not found.
                if (!BiomeSource.class.isAssignableFrom(t)
                        && !t.isArray()
                        && !Iterable.class.isAssignableFrom(t)) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(source);
                    if (v instanceof BiomeSource) {
                        out.add((BiomeSource) v);
                    } else if (v instanceof Object[]) {
                        for (Object o : (Object[]) v) {
                            if (o instanceof BiomeSource) out.add((BiomeSource) o);
                        }
                    } else if (v instanceof Iterable<?>) {
                        for (Object o : (Iterable<?>) v) {
                            if (o instanceof BiomeSource) out.add((BiomeSource) o);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return out;
    }
}
