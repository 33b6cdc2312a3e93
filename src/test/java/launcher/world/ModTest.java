/*
 * Runs the launcher once with both mixin configs and checks the fix's messages in the captured
 * standard output that start shares. The last test calls nested through Launcher.world, which
 * needs the Mixin transformer that start already set up.
 */
package launcher.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import launcher.Launcher;

import net.minecraft.world.level.biome.BiomeSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class ModTest {

    static String start;

    /**
     * Restores the real standard output in finally, so a run that throws still leaves later
     * printing intact.
     */
    static String output(Executable run) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run.execute();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @BeforeAll
    static void start() throws Throwable {
        start = output(() -> Launcher.main("biolithmcreatorfix.mixins.json", "biolith.mixins.json"));
    }

    @Test
    void loads() {
        assertTrue(start.contains("[BiolithMcreatorFix] Loaded."), start);
    }

    @Test
    void repairsTheWrapperAndTheSourceThatCachedEarlyButNotTheNether() {
        // The early source cached an empty list before being tagged, hence the cleared cache and
        // the overworld entry that World prints; the nether was already tagged, so only two
        // repairs are expected.
        assertTrue(start.contains("repaired ModBiomeSource (was untagged 'undefined')."), start);
        assertTrue(start.contains("(cleared stale cached biome list).\n"), start);
        assertTrue(start.contains("Repaired 2 "), start);
        assertTrue(start.contains("[biolith biomes of minecraft:overworld]"), start);
    }

    @Test
    void reRunsTerraBlenderAfterClearingACache() {
        assertTrue(start.contains("Re-ran TerraBlender's region setup"), start);
    }

    /**
     * The array holds an anonymous ModBiomeSource subclass, so its wrapped source sits in an
     * inherited field, and the list holds the outer source a second time; that makes four distinct
     * sources, and none of them is asked for entries first.
     */
    public static void nested() {
        World.createLevels(World.stem("overworld", new BiomeSource() {
            final BiomeSource[] array = {new World.ModBiomeSource(new World.NoiseBiomeSource()) { }};
            final List<BiomeSource> list = List.of(new World.NoiseBiomeSource(), this);
        }));
    }

    @Test
    void reachesArraysIterablesAndInheritedFieldsOnceEachAndLeavesTerraBlenderWhenNoCacheWasCleared() throws Throwable {
        String out = output(() -> Launcher.world(ModTest.class.getName(), "nested"));
        assertTrue(out.contains("Repaired 4 "), out);
        assertFalse(out.contains("TerraBlender"), out);
    }
}
