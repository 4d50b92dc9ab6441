package com.example.research;

import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): boots the app from its manifest (ReSearchApplication, then
 * MainActivity), optionally with -Dtext=... as a PROCESS_TEXT intent, lets the main looper run,
 * writes target/start.png and prints the texts the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    String text = System.getProperty("text", "");
    Intent intent = new Intent(Intent.ACTION_MAIN);
    if (!text.isEmpty()) {
      intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    View decor = activity.getWindow().getDecorView();
    for (int i = 0; i < 10; i++) Semantics.frames(decor);
    Semantics.shot(decor, "target/start.png");
    System.out.println("SCREEN " + decor.getWidth() + "x" + decor.getHeight() + " -> target/start.png");
    for (String s : Semantics.texts(decor)) System.out.println("TEXT " + s);
  }
}
