/*
 * Robolectric tests that start MainActivity with launch or process-text intents and check what its
 * Compose screen shows, what its Controller view model holds and how it asks for the notification
 * permission. importAnimals writes the DSL text into the app's external "dictionaries" folder,
 * runs ImportScope.importFolder to completion and reloads the application's local dictionary
 * repository. It has to run before the activity is built whenever a test expects "cat" or "dog" to
 * be found. waitForText then pumps frames through Semantics until the expected text appears, and
 * controller reads state and queryState from the activity's view model.
 */
package com.example.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import unnamed.ComposeHostView;
import unnamed.Controller;
import unnamed.EdgeToEdgeMarkerView;
import unnamed.IllegalStateHelper;
import unnamed.ImportScope;
import unnamed.RegistryObserver;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {
  /**
   * Compared with the first requested permission, and granted in advance in
   * grantedNotificationPermissionIsNotAsked.
   */
  private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
  /**
   * Two headwords with one definition each; the tests wait for "feline" or "canine" to know which
   * lookup has been rendered.
   */
  private static final String DSL = "#NAME \"Animals\"\n\ncat\n\t[m1]a small [b]feline[/b][/m]\ndog\n\t[m1]a loyal [i]canine[/i][/m]\n";

  /**
   * The extra name is a parameter, so a test can send the text as EXTRA_PROCESS_TEXT or as
   * EXTRA_PROCESS_TEXT_READONLY.
   */
  private static Intent processText(String extra, String text) {
    return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(extra, text);
  }

  private static void importAnimals() throws Exception {
    importAnimals("animals.dsl");
  }

  private static void importAnimals(String name) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(app.getExternalFilesDir(null), "dictionaries");
    // mkdirs returns false when the folder already exists, so isDirectory lets a second import in
    // the same test, such as birds.dsl, pass.
    assertTrue(dir.mkdirs() || dir.isDirectory());
    Files.writeString(new File(dir, name).toPath(), DSL);
    ImportScope scope = new ImportScope(app);
    // runBlocking holds the test thread until the folder import finishes, so the repository load
    // below only runs after it.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> scope.importFolder(Uri.fromFile(dir), null, c));
    ((ReSearchApplication) app).getLocalDictionaryRepository().load();
  }

  /** Runs frames until a shown text contains the part (lookups read files on the IO dispatcher). */
  private static List<String> waitForText(MainActivity activity, String part) throws InterruptedException {
    View decor = activity.getWindow().getDecorView();
    // At most 200 rounds with a 10 ms sleep each, so a missing text fails after at least two
    // seconds instead of hanging.
    for (int i = 0; i < 200; i++) {
      Semantics.frames(decor);
      List<String> texts = Semantics.texts(decor);
      // Returns the whole list so callers can assert on other entries, such as "cat" shown beside
      // "feline".
      if (texts.stream().anyMatch(t -> t.contains(part))) return texts;
      Thread.sleep(10);
    }
    throw new AssertionError("'" + part + "' not shown in " + Semantics.texts(decor));
  }

  private static Controller controller(MainActivity activity) {
    // The activity's textViewModel value is cast to Controller; in these tests its state is null
    // on the root screen and queryState holds the looked-up text.
    return (Controller) activity.textViewModel.getValue();
  }

  /**
   * A plain launch must show the app name from exactly one ComposeHostView under
   * android.R.id.content. It needs exactly one EdgeToEdgeMarkerView among the decor view's direct
   * children, the activity as the decor's lifecycle owner, no document state and non-null
   * settings.
   */
  @Test
  public void startShowsRootScreenInOneHostEdgeToEdge() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    waitForText(activity, activity.getString(R.string.app_name));
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    ViewGroup content = decor.findViewById(android.R.id.content);
    assertEquals(1, content.getChildCount());
    assertTrue(content.getChildAt(0) instanceof ComposeHostView);
    int markers = 0;
    for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof EdgeToEdgeMarkerView) markers++;
    assertEquals(1, markers);
    assertSame(activity, ViewTreeLifecycleOwner.get(decor));
    assertNull(controller(activity).state.getValue());
    assertNotNull(activity.settings);
  }

  /**
   * Both extras are present: the editable "cat" must win over the read-only "dog", which shows as
   * "feline" appearing and queryState holding "cat".
   */
  @Test
  public void processTextAtLaunchShowsTheEditableTextsLookup() throws Exception {
    importAnimals();
    Intent intent = processText(Intent.EXTRA_PROCESS_TEXT, "cat").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, "dog");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    List<String> texts = waitForText(activity, "feline");
    assertTrue(texts.toString(), texts.contains("cat"));
    assertEquals("cat", controller(activity).queryState.getValue());
  }

  /**
   * A running activity given only the read-only extra must replace the "cat" article with the
   * "dog" one, so "feline" must be gone once "canine" shows.
   */
  @Test
  public void processTextThroughOnNewIntentShowsTheNewLookup() throws Exception {
    importAnimals();
    ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, processText(Intent.EXTRA_PROCESS_TEXT, "cat")).setup();
    waitForText(started.get(), "feline");
    started.newIntent(processText(Intent.EXTRA_PROCESS_TEXT_READONLY, "dog"));
    List<String> texts = waitForText(started.get(), "canine");
    assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.contains("feline")));
  }

  /**
   * After Back from the article the dictionaries list shows; importing birds.dsl while it is shown
   * must not reopen the closed article.
   */
  @Test
  public void aClosedArticleStaysClosedWhenTheDictionariesChange() throws Exception {
    importAnimals();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, processText(Intent.EXTRA_PROCESS_TEXT, "cat")).setup().get();
    waitForText(activity, "feline");
    Semantics.click(activity.getWindow().getDecorView(), "Back");
    waitForText(activity, activity.getString(R.string.dictionaries));
    importAnimals("birds.dsl");
    waitForText(activity, "birds.dsl");
    // Twenty more frame rounds give any late state change time to happen before state is checked.
    for (int i = 0; i < 20; i++) Semantics.frames(activity.getWindow().getDecorView());
    assertNull(controller(activity).state.getValue());
  }

  /**
   * No dictionary is imported, yet the "zebra" query is shown. An ACTION_PROCESS_TEXT without text
   * and an ACTION_SEND carrying the extra must both leave the same state object and the same query
   * in place.
   */
  @Test
  public void intentsWithoutProcessTextChangeNothing() throws Exception {
    ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, processText(Intent.EXTRA_PROCESS_TEXT, "zebra")).setup();
    MainActivity activity = started.get();
    waitForText(activity, "zebra");
    Object shown = controller(activity).state.getValue();
    started.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT));
    started.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_PROCESS_TEXT, "yak"));
    Semantics.frames(activity.getWindow().getDecorView());
    assertSame(shown, controller(activity).state.getValue());
    assertEquals("zebra", controller(activity).queryState.getValue());
  }

  /**
   * The first start requests POST_NOTIFICATIONS, and the denial fed back through
   * onRequestPermissionsResult must reach the result-registry callback as FALSE. A second
   * activity, which reads the same activity preferences, must not ask again.
   */
  @Test
  public void notificationPermissionIsAskedOnlyOnFirstStartAndAnsweredThroughTheRegistry() {
    MainActivity first = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
    assertNotNull(request);
    assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);
    first.onRequestPermissionsResult(request.requestCode, new String[] {NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    // Takes the first registered callback and its first observer, so the permission launcher must
    // be that entry.
    RegistryObserver observer = (RegistryObserver) first.activityResultRegistry.keyToCallback.values().iterator().next().observers.get(0);
    assertEquals(Boolean.FALSE, ((IllegalStateHelper) observer.getCallback()).result);

    MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    assertNull(shadowOf(second).getLastRequestedPermission());
  }

  /**
   * With the permission already granted nothing is requested, and the
   * "notification_permission_requested" flag stays false.
   */
  @Test
  public void grantedNotificationPermissionIsNotAsked() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertFalse(activity.getPreferences(0).getBoolean("notification_permission_requested", false));
  }
}
