/*
 * Hands the activity's purchase listener purchase, update and product data responses, then checks
 * the engine calls, the purchase that GameActivity caches in preferences and the requests the SDK
 * logs under the Kiwi tag. The purchase flags are static on AmazonPurchaseListener and outlive a
 * test.
 */
package com.telrobex.iap.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ember.MainActivity;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.telrobex.EngineCalls;
import com.telrobex.app.GameActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Amazon purchases through the running game's registered listener. No store answers here, so the
 * store's responses are made with the SDK's own builders.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseListenerTest {
  /**
   * One user for every response; its id turns up as the cached userId and in the engine call.
   */
  private static final UserData USER = new UserDataBuilder().setUserId("user1").setMarketplace("US").build();

  private MainActivity activity;
  private AmazonPurchaseListener listener;

  @Before
  public void startGame() {
    // Cleared first because getAmazonPurchaseUpdates sends nothing while this static flag is set,
    // and an earlier test may have left it set.
    AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates = false;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The listener that the activity registered with the SDK.
    listener = (AmazonPurchaseListener) com.amazon.device.iap.internal.d.e().a();
    ShadowLog.clear();
  }

  private static Receipt receipt(String receiptId, String sku, boolean cancelled) {
    // A cancelled receipt gets a cancel date; otherwise the date is null.
    return new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(ProductType.CONSUMABLE)
        .setPurchaseDate(new Date()).setCancelDate(cancelled ? new Date() : null).build();
  }

  private void purchaseUpdates(Receipt... receipts) {
    listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
        .setReceipts(Arrays.asList(receipts)).setHasMore(false).build());
  }

  /** The SDK logs each request that it sends to the store. */
  private static boolean storeAskedFor(String request) {
    return ShadowLog.getLogsForTag("Kiwi").stream().anyMatch(item -> item.msg.endsWith(": " + request));
  }

  private String cachedReceiptId() {
    GameActivity.CachedAmazonPurchaseData cpd = activity.getCachedAmazonPurchaseData();
    // Null when nothing is cached, since getCachedAmazonPurchaseData returns null without a stored
    // receiptId.
    return cpd == null ? null : cpd.receiptId;
  }

  @Test
  public void aSuccessfulPurchaseIsCachedAndReachesTheEngine() {
    // The SKU and the purchase flag are set before the store is asked, so a response without a
    // receipt can still name the SKU.
    activity.startAmazonPurchase("coins_small");
    assertEquals("coins_small", AmazonPurchaseListener.amazonPurchaseIapSku);
    assertTrue(AmazonPurchaseListener.isRequestingAmazonPurchase);
    assertTrue(storeAskedFor("sendPurchaseRequest"));

    // A successful response caches SKU, receipt and user, reports them to the engine in that order
    // and clears the purchase flag.
    listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
        .setReceipt(receipt("receipt1", "coins_small", false)).build());
    assertEquals("receipt1", cachedReceiptId());
    assertEquals("coins_small", activity.getCachedAmazonPurchaseData().sku);
    assertEquals("user1", activity.getCachedAmazonPurchaseData().userId);
    assertEquals(Arrays.asList("amazonInAppPurchaseComplete(coins_small, receipt1, user1)"), EngineCalls.get());
    assertFalse(AmazonPurchaseListener.isRequestingAmazonPurchase);
  }

  @Test
  public void aFailedPurchaseIsReportedForTheRememberedSku() {
    activity.startAmazonPurchase("coins_large");
    // A failed response has no receipt, so the engine gets the SKU remembered by
    // startAmazonPurchase with 4. Nothing is cached, and the listener asks the store for purchase
    // updates.
    listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build());
    assertEquals(Arrays.asList("reportPurchaseResult(coins_large, 4)"), EngineCalls.get());
    assertNull(cachedReceiptId());
    assertTrue(storeAskedFor("sendGetPurchaseUpdates"));
  }

  @Test
  public void purchaseUpdatesKeepOneCachedPurchase() {
    // Of r1 cancelled and r2 and r3 live, r2 is cached and r3 skipped, as only one purchase is
    // kept; the updates flag is cleared once the response is handled.
    purchaseUpdates(receipt("r1", "a", true), receipt("r2", "b", false), receipt("r3", "c", false));
    assertEquals("r2", cachedReceiptId());
    assertFalse(AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates);

    // When the cached r2 comes back cancelled it is dropped, and the live r4 takes its place.
    purchaseUpdates(receipt("r2", "b", true), receipt("r4", "d", false));
    assertEquals("r4", cachedReceiptId());

    // While r4 is cached, the new r5 does not replace it.
    purchaseUpdates(receipt("r5", "e", false));
    assertEquals("r4", cachedReceiptId());

    activity.clearCachedPurchaseData();
    // After clearing, a batch holding only a cancelled receipt caches nothing.
    purchaseUpdates(receipt("r6", "f", true));
    assertNull(cachedReceiptId());
  }

  @Test
  public void theCachedPurchaseOutlivesARestart() {
    activity.cacheAmazonPurchaseData("coins_small", "receipt1", "user1");
    // The cache sits in shared preferences, so a new activity reads what the first one stored.
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("receipt1", restarted.getCachedAmazonPurchaseData().receiptId);
  }

  @Test
  public void productDataIsFetchedForTheEngineSkusAndFollowedByUserData() {
    // fetchIapData first asks the engine for its SKUs and then sends the product data request.
    AmazonPurchaseListener.fetchIapData();
    assertEquals(Arrays.asList("requestIapSkus()"), EngineCalls.get());
    assertTrue(storeAskedFor("sendGetProductDataRequest"));
    ShadowLog.clear();

    // coins_large is unavailable and coins_small costs $4.99; the listener logs each available
    // product with its price string and parsed value, then asks for user data.
    listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
        .setUnavailableSkus(Collections.singleton("coins_large"))
        .setProductData(Collections.singletonMap("coins_small", new ProductBuilder().setSku("coins_small")
            .setProductType(ProductType.CONSUMABLE).setPrice("$4.99").setTitle("Coins").setDescription("Coins")
            .setSmallIconUrl("icon").build()))
        .build());
    assertTrue(ShadowLog.getLogsForTag("TacoGameApp").stream()
        .anyMatch(item -> item.msg.equals("Amazon: Product: coins_small - $4.99 - 4.99")));
    assertTrue(storeAskedFor("sendGetUserData"));
  }

  @Test
  public void extractPriceReadsTheFirstNumber() {
    // In these cases a separator followed by two digits is read as the decimal point and one
    // followed by three as a thousands mark, whether comma, dot or space; text with no digits
    // gives 0.
    Pattern price = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)");
    assertEquals(4.99, listener.extractPrice("$4.99", price), 0);
    assertEquals(4.99, listener.extractPrice("4,99 €", price), 0);
    assertEquals(1234.56, listener.extractPrice("1,234.56", price), 0);
    assertEquals(1234.5, listener.extractPrice("1 234,50", price), 0);
    assertEquals(1234567, listener.extractPrice("1,234,567", price), 0);
    assertEquals(0.0, listener.extractPrice("Free", price), 0);
  }
}
