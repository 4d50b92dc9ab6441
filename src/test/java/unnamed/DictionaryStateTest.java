/*
 * Drives the dictionary screen's ImportJob through a real MainActivity and checks how typed source
 * text and import events shape its state. Setup creates one imported dictionary, en-ru.idx, so the
 * EN source matches it and DE matches nothing. Each test then types text or posts events, waiting
 * on the main looper until the screen state catches up. The status, pending keys, hint, toggle,
 * cancelled flag and refresh flag are then read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import androidx.compose.runtime.snapshots.Snapshot;
import com.example.research.MainActivity;
import com.example.research.ReSearchApplication;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DictionaryStateTest {
    private static final String EN = "http://host/en-ru.dsl.gz";
    private static final String DE = "http://host/de-ru.dsl.gz";
    private ImportJob job;

    @Before
    public void openDictionaryScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File library = new File(app.getFilesDir(), "library");
        // Library folder under the app's files dir, filled before the activity starts so the job
        // sees the dictionary on its first scan.
        library.mkdirs();
        // One imported dictionary, made from the EN source.
        new File(library, "en-ru.idx").createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        job = (ImportJob) activity.dictionaryViewModel.getValue();
        // Tests start only once the job has reached ready, so later status changes come from their
        // own steps.
        await(() -> job.getStatusFlow().getValue() == ReadyStatus.INSTANCE);
    }

    @Test
    public void importEventsDriveStatusPendingDeletionsAndHint() {
        type(EN + "\n" + DE + "\n");
        // Two lines become two entries, and typing starts one task on the screen.
        await(() -> entries().size() == 2 && screen().getTasks().size() == 1);
        event(StartedEvent.INSTANCE);
        assertFalse(screen().getHintVisible());
        // Clearing the text during an import doesn't delete entries at once; their keys wait in
        // the pending set.
        type("");
        await(() -> job.getPendingKeys().size() == 2);
        event(FinishedEvent.INSTANCE);
        // The DE entry is deleted; EN is kept, since the imported en-ru dictionary matches it.
        await(() -> entries().size() == 1);
        assertEquals(EN, entries().get(0).url);
        assertTrue(job.getPendingKeys().isEmpty());
        assertEquals(ReadyStatus.INSTANCE, job.getStatusFlow().getValue());
        assertTrue(screen().getHintVisible());
        assertEquals("en-ru", screen().getSourceName());
    }

    @Test
    public void finishedPostsOnceTheStatusOfTheListedDictionaries() {
        event(StartedEvent.INSTANCE);
        // A started import flags a later refresh and shows loading.
        assertTrue(job.getNeedsRefresh());
        assertEquals(LoadingStatus.INSTANCE, job.getCurrentStatus());
        // Forced back to pending so the finished event's move to ready is visible.
        job.getStatusUpdates().setValue(PendingStatus.INSTANCE);
        event(FinishedEvent.INSTANCE);
        // Ready: the en-ru dictionary is listed, though no saved source matches it.
        await(() -> job.getStatusFlow().getValue() == ReadyStatus.INSTANCE);
        assertTrue(job.getFinished());
        assertFalse(job.getNeedsRefresh());
        // Another run under the same finished event posts nothing and deletes nothing.
        job.getStatusUpdates().setValue(PendingStatus.INSTANCE);
        job.getPendingKeys().add("k");
        // Changing the overlay forces a new screen state, so waiting for it ensures the job has
        // handled everything posted before.
        job.getOptionsFlow().setValue(MenuOverlay.INSTANCE);
        await(() -> screen().getOverlay() == MenuOverlay.INSTANCE);
        assertEquals(PendingStatus.INSTANCE, job.getStatusFlow().getValue());
        assertTrue(job.getPendingKeys().contains("k"));
        assertFalse(screen().getHintVisible());
        // An idle event resets the guard.
        event(IdleEvent.INSTANCE);
        assertFalse(job.getFinished());
        event(FinishedEvent.INSTANCE);
        await(() -> job.getPendingKeys().isEmpty());
    }

    @Test
    public void cancelDeletesAllPendingAndStopsCollectorsUntilResumed() throws Exception {
        type(EN + "\n");
        await(() -> entries().size() == 1);
        event(StartedEvent.INSTANCE);
        type("");
        await(() -> job.getPendingKeys().size() == 1);
        event(CancelledEvent.INSTANCE);
        // Deleted although the en-ru dictionary still matches it.
        await(() -> entries().isEmpty());
        assertTrue(job.getCancelled());
        assertTrue(job.getPendingKeys().isEmpty());
        // While cancelled, collectors are stopped: after 30 idle rounds the new text has added no
        // entry and the toggle stays off.
        type(DE + "\n");
        for (int i = 0; i < 30; i++) idle();
        assertTrue(entries().isEmpty());
        assertFalse(screen().getToggle().getChecked());
        event(ResumedEvent.INSTANCE);
        assertFalse(job.getCancelled());
        // The relaunched collectors take the text typed while cancelled.
        await(() -> entries().size() == 1 && entries().get(0).url.equals(DE));
        // A trailing partial line turns the toggle on.
        type(DE + "\nmore");
        await(() -> screen().getToggle().getChecked());
    }

    @Test
    public void leavingTheSessionRefreshesOnceAndClearedDropsPending() {
        event(StartedEvent.INSTANCE);
        job.getPendingKeys().add("k");
        // Cleared drops pending keys without going through a finished event, and the hint stays
        // hidden.
        event(ClearedEvent.INSTANCE);
        await(() -> job.getPendingKeys().isEmpty());
        assertFalse(screen().getHintVisible());
        // The first time the text is cleared after the session, pending becomes ready and the
        // refresh flag drops. The second time, the status stays pending.
        job.getStatusUpdates().setValue(PendingStatus.INSTANCE);
        type("draft");
        await(() -> screen().getToggle().getChecked());
        type("");
        await(() -> job.getStatusFlow().getValue() == ReadyStatus.INSTANCE);
        assertFalse(job.getNeedsRefresh());
        job.getStatusUpdates().setValue(PendingStatus.INSTANCE);
        type("again");
        await(() -> screen().getToggle().getChecked());
        type("");
        await(() -> !screen().getToggle().getChecked());
        assertEquals(PendingStatus.INSTANCE, job.getStatusFlow().getValue());
    }

    private ScreenState screen() {
        return job.getUiState().getValue();
    }

    private List<PageEntry> entries() {
        return screen().getEntries();
    }

    /**
     * Waiting until the screen shows this exact event makes the job's reaction visible to the
     * assertions that follow.
     */
    private void event(ImportEvent event) {
        job.getEvents().setValue(event);
        await(() -> screen().getCurrentEvent() == event);
    }

    @Test
    public void importManagerStatesBecomeTheJobsEvents() {
        DownloadRepository manager = ((ReSearchApplication) RuntimeEnvironment.getApplication()).getDictionaryImportManager();
        // An importing state becomes a started event. Back to idle while importJob is set, it
        // becomes finished.
        manager.state.updateState(null, new ImportingState(0f));
        await(() -> job.getEvents().getValue() == StartedEvent.INSTANCE);
        manager.importJob = kotlinx.coroutines.JobKt.Job(null);
        manager.state.updateState(null, ImportIdleState.INSTANCE);
        await(() -> job.getEvents().getValue() == FinishedEvent.INSTANCE);
        // The service's stop clears importJob before it resets the state: a cancel, then a resume.
        manager.state.updateState(null, new ImportingState(0.5f));
        await(() -> job.getEvents().getValue() == StartedEvent.INSTANCE);
        manager.importJob = null;
        manager.state.updateState(null, ImportIdleState.INSTANCE);
        await(() -> job.getEvents().getValue() == CancelledEvent.INSTANCE && job.getCancelled());
        manager.state.updateState(null, new ImportingState(0f));
        await(() -> job.getEvents().getValue() == ResumedEvent.INSTANCE && !job.getCancelled());
    }

    private void type(String text) {
        job.getSourceText().setValue(text);
        // Sending apply notifications makes snapshot observers see a write made outside
        // composition; without it the job would not react to the text.
        Snapshot.Companion.sendApplyNotifications();
    }

    private static void idle() {
        // Runs queued main looper tasks, then sleeps so work on other dispatchers can progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) {
        // Up to 1000 idle rounds; the final assertion fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) idle();
        assertTrue(condition.getAsBoolean());
    }
}
