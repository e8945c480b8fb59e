/*
 * Hosts the OpenGL ES 2 surface the native game draws on, and feeds it frames, size changes and
 * touches through JniApp. The first surface change in the process sends device details and does
 * the one-time native init; later ones only resize the frame buffer and UI camera. Touches are
 * passed on per pointer, and lifting the last finger also commits and closes any open text entry
 * in the activity's GameEditText.
 */
package com.telrobex.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.telrobex.JniApp;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

@SuppressLint("FloatMath")
public class GameView extends GLSurfaceView {
  /**
   * Indicates if JniApp.oneTimeInit has been called before.
   */
  private static boolean tacoInited = false;

  public GameView(GameActivity activity) {
    super(activity.getApplication());

    this.activity = activity;

    this.setId(1);
    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
    this.requestFocus();

    setSystemVisibilitySettings();

    // The client version has to be set before setRenderer, which starts the render thread.
    this.setEGLContextClientVersion(2);
    this.setRenderer(new GameRenderer(this));

    if (JniApp.appPreventSleep()) {
      this.setKeepScreenOn(true);
    }

    //Not available on every platform, so guard the call
    try {
      this.setPreserveEGLContextOnPause(true);
    } catch(Throwable ex) {
      JniApp.warn("Unable to call setPreserveEGLContextOnPause");
    }
  }

  public void onDrawFrame(GL10 gl) {
    // Called for every frame on the render thread; all per-frame work is left to JniApp.update.
    JniApp.update();
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    if (!tacoInited) {
      tacoInited = true;

      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(memoryInfo);

      // Bytes to megabytes (1048576 = 1024 * 1024). availMem is the fallback for older systems; on
      // API 16 and up the total size replaces it.
      long totalDeviceRAM = memoryInfo.availMem / 1048576L;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        totalDeviceRAM = memoryInfo.totalMem / 1048576L;
      }

      JniApp.log("Available Device RAM: " + totalDeviceRAM);
      int lowMemDevice = 0;
      // Example: a 1024 MB device counts as low memory and a 2048 MB one does not.
      if(totalDeviceRAM <= 1024L) {
        lowMemDevice = 1;
      }

      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      // Diagonal in inches from pixels over dots per inch. Example: 1080 by 1920 pixels at 480 dpi
      // gives 2.25 and 4 inches, and a diagonal of about 4.59.
      double x = Math.pow(dm.widthPixels/dm.xdpi,2);
      double y = Math.pow(dm.heightPixels/dm.ydpi,2);
      float screenInches = (float)Math.sqrt(x+y);

      JniApp.setDeviceInfo(Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, screenInches, lowMemDevice);

      Context appContext = activity.getApplication();
      String lang = Locale.getDefault().getLanguage().toLowerCase();
      String country = Locale.getDefault().getCountry();
      String countryName = Locale.getDefault().getDisplayCountry();
      JniApp.oneTimeInit(appContext.getAssets(), appContext.getFilesDir().getAbsolutePath(), width, height, lang, country, countryName);
    } else {
      JniApp.reloadFrameBufferAndUICamera(width, height);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    this.requestFocus();
    JniApp.log("GameView.onResume");
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    //Forward every pointer of a multitouch event
    int action = ev.getActionMasked();
    // The action index names the pointer that went down or up; only that pointer is reported for
    // POINTER_DOWN and POINTER_UP, while every pointer is reported for the other actions.
    int pointerIndex = ev.getActionIndex();
    int pointerId = ev.getPointerId(pointerIndex);

    for(int i = 0; i < ev.getPointerCount(); i++) {
      int id = ev.getPointerId(i);

      switch(action) {
        case MotionEvent.ACTION_DOWN:
          JniApp.touchBegan(id, ev.getX(i), ev.getY(i));
          break;
        case MotionEvent.ACTION_MOVE:
          JniApp.touchMoved(id, ev.getX(i), ev.getY(i));
          break;
        case MotionEvent.ACTION_UP:
        {
          // If the text field has focus, its text is sent with newlines stripped unless a return
          // key is shown, done is reported as not confirmed and the keyboard is hidden, all before
          // the touch end is passed on.
          if(activity.editText.hasFocus()) {
            String repString = activity.editText.getText().toString();
            if(!activity.editText.showReturnKey) {
              repString = repString.replaceAll("\\r\\n|\\r|\\n", "");
            }
            JniApp.log("MotionEvent.ACTION_UP: '" + repString + "'");
            JniApp.onReplaceText(repString);
            JniApp.onDoneKeyPressed(false);
            activity.hideKeyboard(false);
          }
          JniApp.touchEnded(id, ev.getX(i), ev.getY(i));
        }
        break;
        case MotionEvent.ACTION_POINTER_UP:
          if(id == pointerId) {
            JniApp.touchEnded(id, ev.getX(i), ev.getY(i));
          }
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          if(id == pointerId) {
            JniApp.touchBegan(id, ev.getX(i), ev.getY(i));
          }
          break;
        case MotionEvent.ACTION_CANCEL:
          JniApp.touchCancelled(id, ev.getX(i), ev.getY(i));
          break;
      }
    }
    // Every event is consumed, including actions not handled above.
    return true;
  }

  /**
   * Each flag is added only at or above its API level. On API 19 and up the result is 0x1706.
   */
  private void setSystemVisibilitySettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      int view_flags = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        view_flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        view_flags |= (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        view_flags |= (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }

      this.setSystemUiVisibility(view_flags);
    }
  }

  private GameActivity activity;
}
