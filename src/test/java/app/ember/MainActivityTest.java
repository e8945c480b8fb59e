/*
 * Starts the launcher activity under Robolectric and checks its title, its two views and that the
 * engine got the activity. It then calls the GL view's callbacks directly and compares the engine
 * calls logged through EngineCalls.
 */
package app.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telrobex.EngineCalls;
import com.telrobex.app.GameView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start, as the host starts it; README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheGameAndDrivesTheEngineFromTheGlThread() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals("Rooster", activity.getTitle());
    assertTrue(EngineCalls.get().contains("initActivity()"));
    assertTrue(activity.findViewById(0) instanceof EditText);
    GameView view = activity.findViewById(1);
    assertTrue(view.getKeepScreenOn());

    // The GL thread's part: the first surface change, a later one, then frames.
    ShadowLog.clear();
    // Only the first surface change runs the one-time set-up, with 720 by 1280 among its
    // arguments; the second, swapped to 1280 by 720, only reloads the frame buffer and UI camera.
    view.onSurfaceChanged(null, 720, 1280);
    view.onSurfaceChanged(null, 1280, 720);
    view.onDrawFrame(null);
    view.onDrawFrame(null);

    List<String> calls = EngineCalls.get();
    // Each call is cut at its first '(' so that only names are compared here; the arguments of the
    // set-up and reload calls are checked on their own below.
    assertEquals(Arrays.asList("setDeviceInfo", "oneTimeInit", "reloadFrameBufferAndUICamera", "update", "update"),
        calls.stream().map(call -> call.substring(0, call.indexOf('('))).collect(Collectors.toList()));
    assertTrue(calls.get(1), calls.get(1).contains(", 720, 1280, "));
    assertEquals("reloadFrameBufferAndUICamera(1280, 720)", calls.get(2));
  }
}
