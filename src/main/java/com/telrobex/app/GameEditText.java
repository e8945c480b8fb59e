/*
 * Provides the text field the game uses for keyboard input, and forwards its text and done events
 * to the native side through JniApp. Enter and backspace are applied by hand on key down. When no
 * return key is wanted, each edit is sent while the keyboard shows; otherwise the text is sent
 * only when editing is confirmed through callDone. The owning GameActivity hides the keyboard, and
 * the protected flags choose which path is taken.
 */
package com.telrobex.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telrobex.JniApp;

class GameEditText extends EditText {
  public GameEditText(GameActivity activity, AttributeSet editTextAttributeSet) {
    // The view is built on the application context; the activity is kept in a field for the
    // hideKeyboard calls.
    super(activity.getApplication(), editTextAttributeSet);

    this.activity = activity;

    this.setId(0);
    this.setCursorVisible(true);
    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
    this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    this.setBackgroundColor(Color.WHITE);
    this.setTextColor(Color.BLACK);
    this.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean retVal = true;

        // Down events for Enter and backspace are always consumed, even when nothing changes, so
        // the default key handling never runs for them.
        if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER ) {
          // The typed newline replaces any selected range; with no selection, start equals end and
          // it is inserted at the cursor.
          int selectionStart = getSelectionStart();
          int selectionEnd = getSelectionEnd();

          String text = getText().toString();

          String nline = "\n";

          if(text.length() == 0) {
            setText(nline);
            setSelection(nline.length());
          } else {
            text = text.substring(0, selectionStart) + nline + text.substring(selectionEnd, text.length());
            setText(text);
            selectionStart += nline.length();
            // Example: "ab" with the cursor at 2 becomes "ab\n" (length 3) with the cursor at 3,
            // after the new newline.
            if (selectionStart > text.length()) {
              selectionStart = text.length();
            }
            setSelection(selectionStart);
          }
        } else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
          if(getText().length() > 0) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();

            StringBuilder newstr = new StringBuilder(getText().toString());

            //Backspace with nothing selected
            if (selectionStart == selectionEnd) {
              selectionStart--;
            }

            // With no selection and the cursor at 0, selectionStart is now -1 but selectionEnd is
            // 0, so nothing is removed. Example: "abc" with the cursor at 2 loses "b" and the
            // cursor moves to 1.
            if (selectionEnd > 0) {
              newstr.replace(selectionStart, selectionEnd, "");

              setText(newstr.toString());
              setSelection(selectionStart);
            }
          }
        } else if(event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_HENKAN) {
          // The Henkan key is swallowed; everything else is passed on
          retVal = false;
        }

        return retVal;
      }
    });

    this.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // With a return key shown, the text is sent only in callDone, so partial edits are not
        // forwarded.
        if(keyboardShowing && !showReturnKey) {
          String str = _removeNewLines(getText().toString());
          JniApp.onReplaceText(str);
        }
      }
    });

    this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        if(actionId == EditorInfo.IME_ACTION_DONE ||
          actionId == EditorInfo.IME_ACTION_NEXT) {
          callDone();
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Builds a fresh field that keeps the keyboard and dirty state of an old one; showReturnKey and
   * displayNumpad start false again.
   */
  public GameEditText(GameEditText editText, GameActivity activity, AttributeSet editTextAttributeSet) {
    this(activity, editTextAttributeSet);

    this.keyboardShowing = editText.keyboardShowing;
    this.dirty = editText.dirty;
  }

  public void setMaxLength(int maxLength) {
    // Replaces any filters already set with this one length filter.
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
    this.setFilters(FilterArray);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    boolean retValue = true;
    // Only the key-up is intercepted; the key-down goes to the default handling.
    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      //Back key closes the keyboard without confirming the text
      JniApp.onDoneKeyPressed(false);
      activity.hideKeyboard(false);
    } else {
      retValue = super.onKeyPreIme(keyCode, event);
    }

    return retValue;
  }

  public void onRestore() {
    keyboardShowing = false;
    dirty = false;
    JniApp.onDoneKeyPressed(false);
  }

  /**
   * Reached from the Done or Next editor action. The done event is sent before the text when a
   * return key is shown, and the keyboard is hidden last with true, unlike the back-key and touch
   * paths, which pass false.
   */
  public void callDone() {
    dirty = false;
    JniApp.onDoneKeyPressed(true);
    if(showReturnKey) {
      _replaceText();
    }

    activity.hideKeyboard(true);
  }

  public String _removeNewLines(String str) {
    String retString = str;
    if(!showReturnKey) {
      // The CRLF pair is matched first so it goes as one unit; a lone CR or LF is removed too.
      // Example: "a\r\nb\nc" becomes "abc".
      retString = str.replaceAll("\\r\\n|\\r|\\n", "");
    }
    return retString;
  }

  public void _replaceText() {
    String str = _removeNewLines(getText().toString());
    JniApp.onReplaceText(str);
  }

  protected boolean keyboardShowing = false;
  protected boolean showReturnKey = false;
  protected boolean displayNumpad = false;
  protected boolean dirty = false;

  private GameActivity activity;
}
