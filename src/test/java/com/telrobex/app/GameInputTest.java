/*
 * Feeds touch events, key presses and editor actions to the started game's GameView and
 * GameEditText, then compares the engine calls logged through EngineCalls with the expected lists.
 * The log is cleared after each start so that only calls caused by the test are seen. The soft
 * keyboard's state is read from Robolectric's InputMethodManager shadow.
 */
package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import app.ember.MainActivity;
import com.telrobex.EngineCalls;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Touch and text entry from the running game to the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
  private MainActivity activity;
  private GameView view;
  private GameEditText editText;

  @Before
  public void startGame() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    view = activity.gameView;
    editText = activity.editText;
    ShadowLog.clear();
  }

  /** Pointers 0, 1, ... at the given x, y pairs. */
  private static MotionEvent touch(int action, float... xy) {
    // Two floats per pointer: for 10, 20, 30, 40 the count is 2, with pointer 0 at (10, 20) and
    // pointer 1 at (30, 40); each pointer id equals its index.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Both times 0, then meta and button state 0, x and y precision 1, and device id, edge flags,
    // source and flags 0.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  private boolean keyboardVisible() {
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
  }

  /** Sets the text and selection, presses the key, and returns the text with "|" at the cursor. */
  private String press(int keyCode, String text, int start, int end) {
    editText.setText(text);
    editText.setSelection(start, end);
    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // Inserting '|' at the selection start shows where the cursor ended: for "ab" with the cursor
    // at 1, ENTER yields a, a newline, then "|b".
    return new StringBuilder(editText.getText()).insert(editText.getSelectionStart(), '|').toString();
  }

  @Test
  public void everyPointerReachesTheEngine() {
    // The pointer index sits in the action's upper bits; shifting 1 there makes POINTER_DOWN and
    // POINTER_UP refer to pointer index 1.
    int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, 10, 20, 30, 40));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondPointer, 11, 21, 31, 41));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23));
    // POINTER_DOWN and POINTER_UP report only the pointer that changed, MOVE reports every
    // pointer, and each entry reads pointer id, x, y.
    assertEquals(Arrays.asList("touchBegan(0, 10.0, 20.0)", "touchBegan(1, 30.0, 40.0)",
        "touchMoved(0, 11.0, 21.0)", "touchMoved(1, 31.0, 41.0)", "touchEnded(1, 31.0, 41.0)",
        "touchEnded(0, 12.0, 22.0)", "touchCancelled(0, 13.0, 23.0)"), EngineCalls.get());

    // Lifting the last finger while the text field has focus sends its text and closes the keyboard.
    activity.showKeyboard("hi", false, false, 10);
    assertTrue(editText.hasFocus());
    // The press is sent before the log is cleared so that only the lift's calls are compared: with
    // the text field focused, the lift sends the text and an unconfirmed done before touchEnded.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
    ShadowLog.clear();
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
    assertEquals(Arrays.asList("onReplaceText(hi)", "onDoneKeyPressed(false)", "touchEnded(0, 5.0, 5.0)"),
        EngineCalls.get());
    assertFalse(keyboardVisible());
    assertFalse(editText.keyboardShowing);
    assertTrue(view.hasFocus());
  }

  @Test
  public void typedTextReachesTheEngineAndDoneClosesTheKeyboard() {
    activity.showKeyboard("", false, false, 20);
    assertTrue(keyboardVisible());
    assertTrue(editText.keyboardShowing);
    // The text that showKeyboard sets is not sent to the engine.
    assertEquals(Collections.emptyList(), EngineCalls.get());

    // Without the return key the newline is dropped, so the engine gets abc; DONE then confirms
    // with true and hands the focus back to the game view.
    editText.append("ab\nc");
    editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(Arrays.asList("onReplaceText(abc)", "onDoneKeyPressed(true)"), EngineCalls.get());
    assertFalse(keyboardVisible());
    assertTrue(view.hasFocus());
  }

  @Test
  public void enterInsertsANewlineAtTheCursor() {
    assertEquals("a\n|b", press(KeyEvent.KEYCODE_ENTER, "ab", 1, 1));
    assertEquals("ab\n|", press(KeyEvent.KEYCODE_ENTER, "ab", 2, 2));
    assertEquals("\n|", press(KeyEvent.KEYCODE_ENTER, "", 0, 0));
  }

  @Test
  public void backspaceDeletesBeforeTheCursorOrTheSelection() {
    // With a caret, DEL removes the character before it; with a selection from 1 to 3 it removes
    // the selection; at position 0 nothing changes.
    assertEquals("a|c", press(KeyEvent.KEYCODE_DEL, "abc", 2, 2));
    assertEquals("a|", press(KeyEvent.KEYCODE_DEL, "abc", 1, 3));
    assertEquals("|abc", press(KeyEvent.KEYCODE_DEL, "abc", 0, 0));
  }

  @Test
  public void backClosesTheKeyboardWithoutConfirming() {
    activity.showKeyboard("x", false, false, 10);
    // Back is caught before the keyboard handles it, and the engine hears only an unconfirmed
    // done, with no text.
    editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(Arrays.asList("onDoneKeyPressed(false)"), EngineCalls.get());
    assertFalse(keyboardVisible());
    assertFalse(editText.keyboardShowing);
  }

  @Test
  public void withTheReturnKeyShownTextIsSentOnlyWithDone() {
    // With the return key shown, typing sends nothing; DONE sends the done first and then the
    // whole text with its newline kept.
    activity.showKeyboard("", true, false, 20);
    editText.append("a\nb");
    assertEquals(Collections.emptyList(), EngineCalls.get());
    editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(Arrays.asList("onDoneKeyPressed(true)", "onReplaceText(a\nb)"), EngineCalls.get());
  }

  @Test
  public void textIsCutToTheMaximumLength() {
    // A maximum of 3 cuts the appended 12345 to 123, and only the cut text reaches the engine.
    activity.showKeyboard("", false, true, 3);
    editText.append("12345");
    assertEquals("123", editText.getText().toString());
    assertEquals(Arrays.asList("onReplaceText(123)"), EngineCalls.get());
  }
}
