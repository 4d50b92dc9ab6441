/*
 * Robolectric tests of the dictionary download service that deliver START_DOWNLOAD, STOP_DOWNLOAD
 * and other action intents to DictionaryForegroundService and check its notification, the download
 * manager's state and the files left on disk. A local HttpServer answers by path: missing, broken
 * or primary-key paths fail, big.dsl returns a large file, and slow paths send half of DSL and
 * then block on the gate latch until the test releases it. runUntilFinished keeps delivering the
 * service starts the app makes until FINISH_PIPELINE arrives, then checks the notification is gone
 * and the foreground ended. tearDown opens the gate before stopping the server so a blocked
 * handler thread can end.
 */
package com.example.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.example.research.feature.download.service.DictionaryForegroundService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import unnamed.DateSource;
import unnamed.DownloadingState;
import unnamed.ImportingState;
import unnamed.PageEntry;
import unnamed.ProgressCache;
import unnamed.TerminalState;

/** Dictionary downloads through the foreground service, served from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadTest {
  /**
   * Action names are this prefix plus a suffix such as START_DOWNLOAD.
   */
  private static final String PKG = "com.example.research.";
  // 48 bytes: half of it is exactly 50 %.
  private static final byte[] DSL = "#NAME \"T\"\nword\n\tmeaning one\nother\n\tmeaning two.\n".getBytes(StandardCharsets.UTF_8);
  // Large enough that its import still runs while a small download ends.
  private static final byte[] BIG = IntStream.range(0, 200_000).mapToObj(i -> "big" + i + "\n\tmeaning " + i + "\n")
      .collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8);

  /**
   * One count releases every stalled slow response at once; counting down again in tearDown has no
   * further effect.
   */
  private final CountDownLatch gate = new CountDownLatch(1);
  private HttpServer server;
  private ReSearchApplication app;
  private ServiceController<DictionaryForegroundService> service;
  private ShadowNotificationManager notifications;
  /**
   * Incremented before each delivery, so start ids begin at 1 and never repeat within a test.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Today's builds are missing; the fallback (latest) ones are there.
      int status = path.endsWith("missing.dsl") || path.contains(DateSource.primaryKey()) ? 404 : path.endsWith("broken.dsl") ? 500 : 200;
      // Only big.dsl gets the large body; slow paths write DSL themselves below.
      byte[] body = path.endsWith("big.dsl") ? BIG : DSL;
      // A failing status sends length -1, so no body follows and the handler returns before
      // writing.
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (status != 200) return;
        if (!path.contains("slow")) {
          out.write(body);
          return;
        }
        // Half the file, then wait until the test lets the rest through.
        out.write(DSL, 0, DSL.length / 2);
        out.flush();
        try {
          gate.await();
          // The remaining bytes follow only after the gate opens: for the 48-byte DSL that is 24,
          // then 24.
          out.write(DSL, DSL.length / 2, DSL.length - DSL.length / 2);
        } catch (InterruptedException e) {
          // The interrupt flag is restored so the handler thread still sees it.
          Thread.currentThread().interrupt();
        }
      } catch (Exception ignored) {
        // the client went away (a cancelled download)
      }
    });
    server.start();
    app = (ReSearchApplication) RuntimeEnvironment.getApplication();
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // One controller per test; every intent reaches it through deliver.
    service = Robolectric.buildService(DictionaryForegroundService.class).create();
  }

  @After
  public void tearDown() {
    gate.countDown();
    server.stop(0);
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  private void start(String action, String... urls) {
    Intent intent = new Intent(app, DictionaryForegroundService.class).setAction(PKG + action);
    // source_urls is added only when URLs are passed, so a bare START_DOWNLOAD takes its sources
    // from the saved entries.
    if (urls.length > 0) intent.putStringArrayListExtra("source_urls", new ArrayList<>(Arrays.asList(urls)));
    deliver(intent);
  }

  private void deliver(Intent intent) {
    service.withIntent(intent).startCommand(0, ++startId);
  }

  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls for up to 20 seconds, idling the main looper each round so posted work such as
    // notification updates runs between checks.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private int shownProgress() {
    Notification n = notifications.getNotification(1);
    // Notification 1's progress; no notification or an indeterminate bar gives -1, so a wait for a
    // percentage matches neither.
    return n == null || n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS);
  }

  /** Hands the service what the app starts it with (START_IMPORT, FINISH_PIPELINE) until it is told to finish. */
  private void runUntilFinished() throws InterruptedException {
    // A one-element array lets the lambda keep the last delivered action across polls.
    String[] last = {""};
    await("FINISH_PIPELINE", () -> {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        deliver(next);
        last[0] = next.getAction();
      }
      // The wait ends only when the last intent delivered in a round was FINISH_PIPELINE.
      return last[0].equals(PKG + "FINISH_PIPELINE");
    });
    assertNull(notifications.getNotification(1));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  private File dictionaries() {
    return new File(app.getExternalFilesDir(null), "dictionaries");
  }

  private void assertImported(String... names) {
    for (String name : names) {
      // An index named after the file plus .idx in the library folder marks an import, and the
      // downloaded source must then be gone.
      assertTrue(name + " indexed", new File(app.getFilesDir(), "library/" + name + ".idx").isFile());
      assertFalse(name + " source kept", new File(dictionaries(), name).exists());
    }
  }

  private Object downloadState() {
    // Tests cast this to TerminalState to read the run's message.
    return app.getDownloadManager().stateHolder.state.getValue();
  }

  @Test
  public void downloadsShowProgressThenImportAndFinish() throws Exception {
    start("START_DOWNLOAD", url("first.dsl"), url("slow.dsl"));
    // The first file done and half of the second: 75 %.
    await("progress notification", () -> shownProgress() == 75);
    // While downloading, the notification carries exactly one action.
    assertEquals(1, notifications.getNotification(1).actions.length);
    gate.countDown();
    runUntilFinished();
    assertImported("first.dsl", "slow.dsl");
    // The library size is polled rather than read once, since its reload may land after the
    // service has finished.
    await("library reloaded", () -> app.getLocalDictionaryRepository().state.getValue().size() == 2);
  }

  private void save(PageEntry... entries) throws InterruptedException {
    for (PageEntry entry : entries) {
      // Each entry is stored through the suspend preferences call before the next one is saved.
      BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> app.getPreferencesManager().saveDictionaryEntry(entry, c));
    }
  }

  @Test
  public void withoutSourcesTheSelectedSavedEntriesAreDownloaded() throws Exception {
    save(new PageEntry("saved", url("saved.dsl"), "", true));
    start("START_DOWNLOAD");
    runUntilFinished();
    assertImported("saved.dsl");
  }

  @Test
  public void theDefaultDownloadTakesEachSourceUnderTheKeyItIsFoundUnder() throws Exception {
    // A source with a code falls back to the latest build; one without a code is not found, and skipped.
    save(new PageEntry("dated", url("{key}.dsl"), "t", true), new PageEntry("pinned", url("p-{key}.dsl"), "", true));
    start("START_DOWNLOAD");
    runUntilFinished();
    // A null message: the run ended without an error although the pinned source was skipped.
    assertNull(((TerminalState) downloadState()).message);
    // Only latest.dsl is imported, the name the dated source was found under.
    assertImported("latest.dsl");
  }

  @Test
  public void theLibraryIsListedAgainBeforeTheImportEnds() throws Exception {
    // What the library lists each time the import manager's state is set (the screen's events follow it).
    List<Integer> listed = new CopyOnWriteArrayList<>();
    // The unconfined dispatcher runs the collector in the thread that sets the state, so each size
    // is read as the state changes.
    Job watch = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT, (scope, c) ->
        app.getDictionaryImportManager().state.state.collect((state, c2) -> {
          listed.add(app.getLocalDictionaryRepository().state.getValue().size());
          return Unit.INSTANCE;
        }, c));
    start("START_DOWNLOAD", url("first.dsl"), url("second.dsl"));
    runUntilFinished();
    // Cancelled so the GlobalScope watcher does not outlive the test.
    watch.cancel(null);
    // The import ends (idle: the screen's finished event) with both new dictionaries listed.
    assertEquals(2, (int) listed.get(listed.size() - 1));
  }

  @Test
  public void aDownloadThatEndsDuringAnImportIsImportedAfterIt() throws Exception {
    start("START_DOWNLOAD", url("big.dsl"));
    await("the first import", () -> app.getDictionaryImportManager().state.state.getValue() instanceof ImportingState);
    // The second download starts only once the big import is under way.
    start("START_DOWNLOAD", url("first.dsl"));
    runUntilFinished();
    assertImported("big.dsl", "first.dsl");
    // The library folder holds exactly the two sources and their two indexes, sorted by name.
    assertEquals(List.of("big.dsl", "big.dsl.idx", "first.dsl", "first.dsl.idx"),
        Arrays.stream(new File(app.getFilesDir(), "library").list()).sorted().toList());
  }

  @Test
  public void failedDownloadsEndWithTheirMessage() throws Exception {
    // missing.dsl answers 404, ending the run with the not-found message, also shown as a toast.
    start("START_DOWNLOAD", url("missing.dsl"));
    runUntilFinished();
    assertEquals(app.getString(R.string.download_file_not_found), ((TerminalState) downloadState()).message);
    assertEquals(app.getString(R.string.download_file_not_found), ShadowToast.getTextOfLatestToast());
    // broken.dsl answers 500 after first.dsl has arrived, so the run ends with the unknown-error
    // message.
    start("START_DOWNLOAD", url("first.dsl"), url("broken.dsl"));
    runUntilFinished();
    assertEquals(app.getString(R.string.unknown_error), ((TerminalState) downloadState()).message);
    // Nothing is imported from a failed run.
    assertTrue(new File(dictionaries(), "first.dsl").isFile());
    assertFalse(new File(app.getFilesDir(), "library/first.dsl.idx").exists());
  }

  @Test
  public void cancelBroadcastStopsEverything() throws Exception {
    start("START_DOWNLOAD", url("slow.dsl"));
    // 50 means 24 of the 48 bytes arrived before the stall.
    await("progress notification", () -> shownProgress() == 50);
    app.sendBroadcast(new Intent(PKG + "CANCEL_DOWNLOAD").setPackage(app.getPackageName()));
    // Idling the main looper delivers the broadcast, whose receiver starts the service with
    // STOP_DOWNLOAD.
    shadowOf(Looper.getMainLooper()).idle();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(PKG + "STOP_DOWNLOAD", stop.getAction());
    deliver(stop);
    assertNull(notifications.getNotification(1));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    // The stop clears the downloading state, the manager's job reference and the presenter's last
    // progress.
    assertFalse(downloadState() instanceof DownloadingState);
    assertNull(app.getDownloadManager().downloadJob);
    assertEquals(0, app.dictionaryProgressPresenter.notificationState.lastProgress);
    // The partial file is removed and nothing is finished or imported.
    await("cleanup", () -> dictionaries().list().length == 0);
    // Opening the gate after the cancel checks that the late rest of the body starts no service
    // and no notification.
    gate.countDown();
    // The 200 ms pause gives any late work time to show up before the checks.
    Thread.sleep(200);
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(notifications.getNotification(1));
  }

  @Test
  public void stopEndsAStalledDownloadAtOnce() throws Exception {
    start("START_DOWNLOAD", url("slow.dsl"));
    await("progress notification", () -> shownProgress() == 50);
    // Captured before the stop, since the manager's downloadJob reads null after one, as the
    // cancel test checks.
    Job job = app.getDownloadManager().downloadJob;
    long stopped = System.currentTimeMillis();
    start("STOP_DOWNLOAD");
    // The server still stalls: the call ends well before OkHttp's 10 s read timeout.
    await("the end of the download", () -> job.isCompleted() && dictionaries().list().length == 0);
    // The stop must end the blocked call and remove the partial file within 3 seconds.
    assertTrue(System.currentTimeMillis() - stopped < 3_000);
  }

  @Test
  public void trimMemoryClosesIdleConnectionsAndClearsTheProgressCacheFromCritical() throws Exception {
    ProgressCache cache = (ProgressCache) app.getLocalDictionaryRepository().downloadSource.importScope.cache.value;
    // One entry is put in so the cache's clearing can be seen.
    cache.put("url", "state");
    // Reading the body and closing the response returns the connection to OkHttp's pool as one
    // idle connection.
    try (okhttp3.Response r = app.okHttpClient.newCall(new okhttp3.Request.Builder().url(url("first.dsl")).build()).execute()) {
      r.body().string();
    }
    assertEquals(1, app.okHttpClient.connectionPool().idleConnectionCount());
    // 5, 10 and 15 are the running-moderate, running-low and running-critical trim levels:
    // moderate closes nothing, low evicts idle connections but keeps the cache, and critical also
    // empties it.
    app.onTrimMemory(5);
    assertEquals(1, app.okHttpClient.connectionPool().idleConnectionCount());
    app.onTrimMemory(10);
    assertEquals(0, app.okHttpClient.connectionPool().idleConnectionCount());
    assertEquals(1, cache.size());
    app.onTrimMemory(15);
    assertTrue(cache.isEmpty());
  }
}
