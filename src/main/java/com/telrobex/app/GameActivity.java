package com.telrobex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.amazon.device.iap.PurchasingService;
import com.telrobex.JniApp;
import com.telrobex.iap.amazon.AmazonPurchaseListener;

/**
 * Hosts the engine: loads the native library, hands it this activity, and holds the GL view and
 * the text field that the engine's keyboard writes into. The engine calls back into the public
 * methods below.
 */
public abstract class GameActivity extends Activity {
  /**
   * The PushNotificationReceiver subclass that the engine passes to the notification calls. Set by
   * the launcher activity's class.
   */
  public static Class<?> PushHandler;

  private static final String AMAZON_PURCHASE_PREFS = "amazonPurchaseCache";

  protected GameEditText editText;
  protected GameView gameView;

  public abstract String getAppTitle();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getAppTitle());

    JniApp.initNativeLib(this);
    JniApp.initActivity(this);

    DangerousPermissions.init(this);
    PurchasingService.registerListener(getApplicationContext(), new AmazonPurchaseListener(this));

    // The text field lies under the GL view: the engine draws the text it is sent.
    editText = new GameEditText(this, null);
    gameView = new GameView(this);
    FrameLayout layout = new FrameLayout(this);
    layout.addView(editText);
    layout.addView(gameView);
    setContentView(layout);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setActive(true);
    gameView.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    setActive(false);
    gameView.onPause();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    editText.onRestore();
  }

  /**
   * PushNotificationReceiver reads this flag to tell a notification for the running game from one
   * that arrives in the background.
   */
  private void setActive(boolean active) {
    getSharedPreferences("tacoPushSharedPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("active", active).apply();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    DangerousPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Called by the engine, from any thread, to edit text: the text field gets the text and the
   * keyboard opens over it.
   */
  public void showKeyboard(final String text, final boolean showReturnKey, final boolean displayNumpad,
                           final int maxLength) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int inputType = displayNumpad ? InputType.TYPE_CLASS_NUMBER
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        if (showReturnKey) {
          inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        editText.showReturnKey = showReturnKey;
        editText.displayNumpad = displayNumpad;
        editText.setInputType(inputType);
        editText.setMaxLength(maxLength);
        editText.setText(text);
        editText.setSelection(editText.length());
        editText.keyboardShowing = true;
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
      }
    });
  }

  /**
   * Closes the keyboard and gives the focus back to the game view. done tells whether the text was
   * confirmed; the engine has already been told.
   */
  public void hideKeyboard(boolean done) {
    editText.keyboardShowing = false;
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    gameView.requestFocus();
  }

  /**
   * Called by the engine to buy a SKU. The SKU is remembered so that a failure without a receipt
   * can still be reported for it.
   */
  public void startAmazonPurchase(String sku) {
    AmazonPurchaseListener.amazonPurchaseIapSku = sku;
    AmazonPurchaseListener.isRequestingAmazonPurchase = true;
    PurchasingService.purchase(sku);
  }

  /**
   * Asks the store for purchase updates, unless a request is already out.
   */
  public void getAmazonPurchaseUpdates() {
    if (!AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates) {
      AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates = true;
      PurchasingService.getPurchaseUpdates(false);
    }
  }

  /**
   * The one purchase kept until it is fulfilled, in preferences so that it outlives a restart.
   */
  public static class CachedAmazonPurchaseData {
    public String sku;
    public String receiptId;
    public String userId;

    @Override
    public String toString() {
      return "sku: " + sku + ", receiptId: " + receiptId + ", userId: " + userId;
    }
  }

  public void cacheAmazonPurchaseData(String sku, String receiptId, String userId) {
    getSharedPreferences(AMAZON_PURCHASE_PREFS, 0).edit()
        .putString("sku", sku)
        .putString("receiptId", receiptId)
        .putString("userId", userId)
        .apply();
  }

  /**
   * Returns null when no purchase is cached.
   */
  public CachedAmazonPurchaseData getCachedAmazonPurchaseData() {
    SharedPreferences prefs = getSharedPreferences(AMAZON_PURCHASE_PREFS, 0);
    if (!prefs.contains("receiptId")) {
      return null;
    }

    CachedAmazonPurchaseData cpd = new CachedAmazonPurchaseData();
    cpd.sku = prefs.getString("sku", null);
    cpd.receiptId = prefs.getString("receiptId", null);
    cpd.userId = prefs.getString("userId", null);
    return cpd;
  }

  public boolean cachedAmazonPurchaseDataExists(CachedAmazonPurchaseData cpd) {
    return cpd != null;
  }

  public void clearCachedPurchaseData() {
    getSharedPreferences(AMAZON_PURCHASE_PREFS, 0).edit().clear().apply();
  }
}
