/*
 * Checks that SimulationRun behaves as an immutable value whose state, percentage and phase follow
 * an elapsed time, with completion at 6000 ms. It also checks that SimulationStore saves single
 * runs and batches, looks runs up by id and lists a package's history. The store test runs under
 * Robolectric to get an application context.
 */
package dev.lansalor.app.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimulationRulesTest {
    private static SimulationRun run() {
        return new SimulationRun("r", "p", "P", "freeze", List.of("Freeze"), SimulationRun.State.RUNNING, 0, 0);
    }

    @Test
    public void runAdvancesThroughItsPhasesAndCompletesAtSixSeconds() {
        // 2500 of 6000 ms gives 41 percent, from 2500 * 100 / 6000 = 41.67 rounded down. The phase
        // is 2 here and 5 at 5999 ms, both matching the whole seconds elapsed.
        SimulationRun run = run().advance(2500);
        assertEquals(41, run.progress());
        assertEquals(2, run.phase());
        // advance takes the total elapsed time, not an increment: 5999 on a run already at 2500 is
        // still RUNNING.
        assertEquals(SimulationRun.State.RUNNING, run.advance(5999).state);
        assertEquals(5, run.advance(5999).phase());
        // Going past 6000 ms completes the run and caps progress at 100.
        SimulationRun done = run.advance(9000);
        assertEquals(SimulationRun.State.COMPLETED, done.state);
        assertEquals(100, done.progress());
        // Completed runs are terminal: advance and cancel both return the same instance.
        assertSame(done, done.advance(100));
        assertSame(done, done.cancel());
    }

    @Test
    public void cancelKeepsTheProgressReached() {
        // Cancelling at 3000 ms keeps the 50 percent reached, and a later advance changes nothing.
        SimulationRun cancelled = run().advance(3000).cancel();
        assertEquals(SimulationRun.State.CANCELLED, cancelled.state);
        assertEquals(50, cancelled.progress());
        assertSame(cancelled, cancelled.advance(6000));
    }

    @Test
    public void storeSavesBatchesFindsRunsAndListsNewestFirst() {
        // The store is closed by try-with-resources when the test ends.
        try (SimulationStore store = new SimulationStore(RuntimeEnvironment.getApplication())) {
            SimulationRun first = store.start("a.one", "One", "freeze", List.of("x", "y"));
            List<SimulationRun> batch = store.startBatch(List.of("a.one", "b.two"), List.of("One", "Two"), "backup_apk", List.of("Backup"));
            assertEquals(2, batch.size());
            store.saveBatch(List.of(batch.get(0).advance(6000), batch.get(1).advance(3000).cancel()));
            // first is saved after the batch, yet still lists second in its package's history
            // below.
            store.save(first.advance(1200));
            assertEquals(1200, store.find(first.id).elapsedMs);
            assertEquals(List.of("x", "y"), store.find(first.id).options);
            assertEquals(SimulationRun.State.CANCELLED, store.find(batch.get(1).id).state);
            // find returns null for a null id and for an id never stored.
            assertNull(store.find(null));
            assertNull(store.find("unknown"));
            List<SimulationRun> history = store.history("a.one");
            // The batch run is listed first even though first was saved last, so the history
            // follows start order, newest first.
            assertEquals(List.of(batch.get(0).id, first.id), List.of(history.get(0).id, history.get(1).id));
            assertEquals(SimulationRun.State.COMPLETED, history.get(0).state);
            // A null package lists the runs of every package: one single run plus two batch runs.
            assertEquals(3, store.history(null).size());
        }
    }
}
