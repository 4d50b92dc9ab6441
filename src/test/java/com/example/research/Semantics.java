package com.example.research;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import android.view.WindowManagerGlobal;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Walks Compose's semantics tree without compose ui-test; shared by the tests and the start command. */
public final class Semantics {
  private Semantics() {}

  static ViewRootForTest composeRoot(View v) {
    if (v instanceof ViewRootForTest r) return r;
    if (v instanceof ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++) {
        ViewRootForTest r = composeRoot(g.getChildAt(i));
        if (r != null) return r;
      }
    return null;
  }

  /** The root, then the other windows (dialogs) of its lifecycle owner; other tests' windows may still be listed. */
  private static List<View> windows(View root) {
    List<View> windows = new ArrayList<>(List.of(root));
    Object owner = owner(root);
    for (View v : WindowManagerGlobal.getInstance().getWindowViews())
      if (v != root && owner != null && owner(v) == owner) windows.add(v);
    return windows;
  }

  private static Object owner(View window) {
    ViewRootForTest r = composeRoot(window);
    return r == null ? null : ViewTreeLifecycleOwner.get(r.getView());
  }

  /** The nodes of the root's window, then those of the other windows (dialogs). */
  public static List<SemanticsNode> nodes(View root) {
    List<SemanticsNode> out = new ArrayList<>();
    for (View w : windows(root)) {
      ViewRootForTest r = composeRoot(w);
      if (r != null) collect(r.getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
    }
    return out;
  }

  private static void collect(SemanticsNode n, List<SemanticsNode> out) {
    out.add(n);
    for (SemanticsNode c : n.getChildren()) collect(c, out);
  }

  private static List<String> textOf(SemanticsNode n) {
    List<String> out = new ArrayList<>();
    List<AnnotatedString> t = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
    if (t != null) for (AnnotatedString s : t) out.add(s.getText());
    List<String> d = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
    if (d != null) out.addAll(d);
    return out;
  }

  /** Every text the screen shows, in tree order. */
  public static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    for (SemanticsNode n : nodes(root)) out.addAll(textOf(n));
    return out;
  }

  /** Clicks the first clickable node that shows, or whose children show, the given text. */
  public static void click(View root, String text) {
    for (SemanticsNode n : nodes(root)) {
      if (!n.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) continue;
      List<String> sub = textOf(n);
      for (SemanticsNode c : n.getChildren()) sub.addAll(textOf(c));
      if (sub.contains(text)) {
        AccessibilityAction<Function0<Boolean>> a = n.getConfig().get(SemanticsActions.INSTANCE.getOnClick());
        a.getAction().invoke();
        return;
      }
    }
    throw new AssertionError("no clickable '" + text + "' in " + texts(root));
  }

  /** Types the text into the first text field. */
  public static void type(View root, String text) {
    for (SemanticsNode n : nodes(root)) {
      if (!n.getConfig().contains(SemanticsActions.INSTANCE.getSetText())) continue;
      AccessibilityAction<Function1<AnnotatedString, Boolean>> a = n.getConfig().get(SemanticsActions.INSTANCE.getSetText());
      a.getAction().invoke(new AnnotatedString(text, List.of(), List.of()));
      return;
    }
    throw new AssertionError("no text field in " + texts(root));
  }

  /** Runs frames, then forces Compose's measure/layout (normally done in dispatchDraw, which nothing triggers here). */
  public static void frames(View decor) {
    resumeComposeDispatcher();
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    for (View w : windows(decor)) {
      ViewRootForTest r = composeRoot(w);
      if (r != null) r.measureAndLayoutForTest();
    }
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /**
   * Robolectric clears the main looper between tests. A callback that Compose's main dispatcher had
   * posted just then is lost, and the dispatcher, still marked as scheduled, never runs its queue
   * again. Running the callback once more takes the queued work up in the current test.
   */
  private static void resumeComposeDispatcher() {
    AndroidUiDispatcher main = (AndroidUiDispatcher) AndroidUiDispatcher.Companion.getMain().get(ContinuationInterceptor.Key);
    try {
      Field callback = AndroidUiDispatcher.class.getDeclaredField("dispatchCallback");
      callback.setAccessible(true);
      ((Choreographer.FrameCallback) callback.get(main)).doFrame(SystemClock.uptimeMillis() * 1_000_000L);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Draws the view into a PNG (needs @GraphicsMode(NATIVE)). */
  public static void shot(View decor, String file) throws IOException {
    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bmp));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
