/*
 * Checks that building a crash report's details decides whether the working set is trimmed by
 * looking at the failure's cause chain. A failure thrown from TransmissionLogic, even when
 * wrapped, reports "kept" and leaves the PsApi trim counter unchanged, while an unrelated failure
 * reports "trimmed" and raises it.
 */
package dev.ralvebex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvebex.Game;
import dev.ralvebex.gear.TransmissionLogic;
import dev.uncandango.alltheleaks.AllTheLeaks;
import dev.uncandango.alltheleaks.api.windows.PsApi;

import net.minecraft.CrashReport;

import org.junit.jupiter.api.Test;

class CrashReportTest {
    private static String details(Throwable failure) {
        var text = new StringBuilder();
        // The details text is the only output; asking the report for its details is what runs the
        // working-set check in this test.
        new CrashReport("Ticking block entity", failure).getDetails(text);
        return text.toString();
    }

    /** Job 31: a crash caused by the mod's own code keeps AllTheLeaks from trimming the working set; other crashes trim. */
    @Test
    void ownCrashSkipsWorkingSetTrim() {
        try (Game game = new Game()) {
            new AllTheLeaks();
            // assertThrows hands back the real exception from automaticGear, so its stack frames
            // come from the mod's own code rather than from the test.
            Throwable own = assertThrows(IllegalArgumentException.class,
                    () -> TransmissionLogic.automaticGear(1, 0, 64, 1, new float[] {1}));
            // The counter is read before the first report so each assertion compares against a
            // known baseline.
            int trims = PsApi.trims;
            // Wrapping the mod's exception as a cause shows the check walks the cause chain and
            // does not stop at the outer RuntimeException.
            assertTrue(details(new RuntimeException("wrapped", own)).contains("AllTheLeaks working set: kept"));
            assertEquals(trims, PsApi.trims);
            assertTrue(details(new IllegalStateException("elsewhere")).contains("AllTheLeaks working set: trimmed"));
            assertTrue(PsApi.trims > trims);
        }
    }
}
