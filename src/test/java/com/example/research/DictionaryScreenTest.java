/*
 * Robolectric tests that drive MainActivity's dictionary screen through typed text, clicks and
 * incoming intents, with Semantics reading the rendered texts. A local HttpServer serves the two
 * small DSL dictionaries, picking the body by the path's ending, so typed source URLs can be
 * checked and downloaded. Every test relies on waitFor: each round it hands started service
 * intents to one DictionaryForegroundService controller, renders frames and polls the texts.
 * lookUp opens a word through a PROCESS_TEXT intent and returns to the list, and importFolder
 * seeds the library before the screen starts.
 */
package com.example.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.example.research.feature.download.service.DictionaryForegroundService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import unnamed.DialogOverlay;
import unnamed.ImportJob;
import unnamed.ImportScope;

/** The dictionary jobs as a user reaches them: typing and clicks on the dictionary screen from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DictionaryScreenTest {
  /**
   * Each holds one headword with one indented definition under a #NAME header; lookups search for
   * part of that definition.
   */
  private static final String BIRDS = "#NAME \"Birds\"\nsparrow\n\ta small bird\n";
  private static final String FISH = "#NAME \"Fish\"\nsalmon\n\ta river fish\n";

  private HttpServer server;
  private ReSearchApplication app;
  private ActivityController<MainActivity> screen;
  private View decor;

  @Before
  public void setUp() throws Exception {
    app = (ReSearchApplication) RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Any path not ending in birds.dsl gets the fish dictionary.
      byte[] body = (exchange.getRequestURI().getPath().endsWith("birds.dsl") ? BIRDS : FISH).getBytes(StandardCharsets.UTF_8);
      boolean head = exchange.getRequestMethod().equals("HEAD");
      // A HEAD request gets length -1, meaning no body follows; a GET gets the exact byte count.
      exchange.sendResponseHeaders(200, head ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (!head) out.write(body);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void start() {
    // setup() runs the activity through create, start and resume, so the screen exists before
    // decor is read; calling start again builds a fresh activity.
    screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    decor = screen.get().getWindow().getDecorView();
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /** Runs frames (and hands the service what the app starts it with) until the screen shows the text. */
  private List<String> waitFor(String text, boolean shown) throws InterruptedException {
    // The controller is built only once the app has started the service, then reused for the rest
    // of this wait.
    ServiceController<DictionaryForegroundService> service = null;
    // Up to 500 rounds, each sleeping about 10 ms; id gives each delivered start command a new
    // start id, 1, 2, 3 and so on.
    for (int i = 0, id = 1; i < 500; i++) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        if (service == null) service = Robolectric.buildService(DictionaryForegroundService.class).create();
        service.withIntent(next).startCommand(0, id++);
      }
      Semantics.frames(decor);
      List<String> texts = Semantics.texts(decor);
      // With shown false the wait ends when no text contains the fragment, as after a delete or
      // after closing the about dialog.
      if (texts.stream().anyMatch(t -> t.contains(text)) == shown) return texts;
      Thread.sleep(10);
    }
    throw new AssertionError("'" + text + "' " + (shown ? "not " : "") + "shown in " + Semantics.texts(decor));
  }

  private void lookUp(String word, String part) throws InterruptedException {
    // newIntent delivers the lookup to the running activity instead of starting another one.
    screen.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, word));
    waitFor(part, true);
    Semantics.click(decor, "Back");
    // Waiting for the dictionaries title confirms the list is back before the next step.
    waitFor(app.getString(R.string.dictionaries), true);
  }

  private void importFolder(String name, String dsl) throws Exception {
    File dir = new File(app.getExternalFilesDir(null), "dictionaries");
    // mkdirs returns false when the folder already exists, so isDirectory accepts that case.
    assertTrue(dir.mkdirs() || dir.isDirectory());
    Files.writeString(new File(dir, name).toPath(), dsl);
    ImportScope scope = new ImportScope(app);
    // runBlocking calls the suspend importFolder from Java, passing its continuation c as the last
    // argument, and waits for the import to end.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> scope.importFolder(Uri.fromFile(dir), null, c));
    // The repository is reloaded so a screen started afterwards lists the imported dictionary.
    app.getLocalDictionaryRepository().load();
  }

  @Test
  public void sourcesAreCheckedDownloadedAndLookedUp() throws Exception {
    start();
    // Each URL ends with a newline, so the field holds two sources, one per line.
    Semantics.type(decor, url("birds.dsl") + "\n" + url("fish.dsl") + "\n");
    waitFor(url("fish.dsl"), true);
    waitFor(url("birds.dsl"), true);
    Semantics.click(decor, "Check");
    waitFor(app.getString(R.string.check_new), true);
    waitFor(app.getString(R.string.available), true);
    // The first source's own button, then the selected sources.
    Semantics.click(decor, app.getString(R.string.download));
    // The count reads 1 after the single source's download, then 2 after the selected ones.
    waitFor("Dictionaries: 1", true);
    Semantics.click(decor, app.getString(R.string.download_selected));
    waitFor("Dictionaries: 2", true);
    waitFor(app.getString(R.string.status_ready), true);
    lookUp("sparrow", "small bird");
    lookUp("salmon", "river fish");
  }

  @Test
  public void pickedFilesAreImportedAndABadNameIsReported() throws Exception {
    start();
    File dir = app.getCacheDir();
    File good = new File(dir, "birds.dsl");
    File bad = new File(dir, "bad\\name.dsl");
    Files.writeString(good.toPath(), BIRDS);
    Files.writeString(bad.toPath(), FISH);
    Semantics.click(decor, app.getString(R.string.import_files));
    Semantics.frames(decor);
    // The import button launches a document picker for a result; the test answers it directly with
    // two file URIs.
    Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Intent picked = new Intent();
    ClipData clip = ClipData.newRawUri("", Uri.fromFile(good));
    // addItem appends the second URI after the first, as a multi-select picker returns them.
    clip.addItem(new ClipData.Item(Uri.fromFile(bad)));
    picked.setClipData(clip);
    shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, picked);
    // The backslashed name is reported as invalid, while birds.dsl beside it is still imported.
    waitFor(app.getString(R.string.import_invalid_file_name, "bad\\name.dsl"), true);
    waitFor("birds.dsl", true);
    lookUp("sparrow", "small bird");
  }

  @Test
  public void aSelectedDictionaryIsDeletedAndItsWordsAreGone() throws Exception {
    importFolder("birds.dsl", BIRDS);
    importFolder("fish.dsl", FISH);
    start();
    waitFor("birds.dsl", true);
    Semantics.click(decor, "birds.dsl");
    // A frame is rendered so the delete button sees the new selection.
    Semantics.frames(decor);
    Semantics.click(decor, app.getString(R.string.delete_selected));
    waitFor("birds.dsl", false);
    // The view model's selection set is emptied once its dictionary is deleted.
    assertTrue(((java.util.Set<?>) ((ImportJob) screen.get().dictionaryViewModel.getValue()).getSelected().getValue()).isEmpty());
    // The deleted dictionary's word is no longer found, while the other one still answers.
    lookUp("sparrow", app.getString(R.string.lookup_not_found, "sparrow"));
    lookUp("salmon", "river fish");
  }

  @Test
  public void aSwitchedFlagExpandsTheListAndIsReadAfterANewStart() throws Exception {
    importFolder("birds.dsl", BIRDS);
    start();
    assertFalse(screen.get().settings.getFirst());
    waitFor("birds.dsl", true);
    Semantics.click(decor, app.getString(R.string.flag_first));
    // With the flag on, the list shows the name after a path separator instead of the bare name.
    waitFor(File.separator + "birds.dsl", true);
    // A second start builds a new activity, whose settings must read the flag back as true.
    start();
    assertTrue(screen.get().settings.getFirst());
  }

  @Test
  public void aboutListsTheLibrariesWhileItsDialogIsOpen() throws Exception {
    start();
    ImportJob job = (ImportJob) screen.get().dictionaryViewModel.getValue();
    Semantics.click(decor, app.getString(R.string.about));
    waitFor("kotlinx.coroutines 1.10.2", true);
    waitFor("Square, Inc.", true);
    waitFor("https://github.com/square/okhttp", true);
    // While the dialog is open the options flow holds DialogOverlay; Back sets it back to null.
    assertEquals(DialogOverlay.INSTANCE, job.getOptionsFlow().getValue());
    Semantics.click(decor, app.getString(R.string.back));
    waitFor("kotlinx.coroutines", false);
    assertNull(job.getOptionsFlow().getValue());
  }
}
