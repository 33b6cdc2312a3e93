package com.cytevia.biolithmcreatorfix;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Re-stamps Biolith's dimension type onto biome sources that other mods have
 * swapped, wrapped or cached before Biolith was ready, so Biolith biomes generate.
 * The work is done by {@code MixinMinecraftServer} at the start of {@code createLevels}.
 */
@Mod(Biolithmcreatorfix.MODID)
public class Biolithmcreatorfix {

    public static final String MODID = "biolithmcreatorfix";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only logs at construction; all repair work happens in the server mixin, so nothing is
     * registered here.
     */
    public Biolithmcreatorfix() {
        LOGGER.info("[BiolithMcreatorFix] Loaded. Will re-stamp Biolith dimension types after MCreator-style biome-source swaps so Biolith biomes generate.");
    }
}
