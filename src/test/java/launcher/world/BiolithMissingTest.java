/*
 * Starts the launcher with the fix's mixin config but not Biolith's, then checks that the captured
 * output asks once whether Biolith is installed and never reports a repair.
 */
package launcher.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import launcher.Launcher;

import org.junit.jupiter.api.Test;

public class BiolithMissingTest {

    @Test
    void warnsOnceAndRepairsNothing() throws Throwable {
        String out = ModTest.output(() -> Launcher.main("biolithmcreatorfix.mixins.json"));
        assertEquals(2, out.split("is Biolith installed\\?").length, out);
        assertFalse(out.toLowerCase().contains("repaired"), out);
    }
}
