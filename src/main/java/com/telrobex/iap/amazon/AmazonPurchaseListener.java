/*
 * Handles Amazon Appstore in-app purchase callbacks and passes their results to the native game
 * layer (JniApp) and to the single cached purchase that GameActivity holds. fetchIapData asks the
 * SDK for product data. onProductDataResponse stores the products, logs their parsed prices and
 * then requests user data, which onUserDataResponse stores. onPurchaseResponse caches and reports
 * a successful purchase; on failure it reports the failure and asks the activity for purchase
 * updates. onPurchaseUpdatesResponse checks those receipts against the cached purchase. The static
 * flags, pending SKU, product map and user data are shared state that these callbacks reset or
 * fill.
 */
package com.telrobex.iap.amazon;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPurchaseListener implements PurchasingListener {

    /**
     * Cleared at the top of onPurchaseUpdatesResponse, before any status is checked, so every
     * outcome ends the pending request.
     */
    public static boolean isRequestingAmazonPurchaseUpdates = false;
    /**
     * Cleared at the top of onPurchaseResponse whether the purchase succeeded or failed.
     */
    public static boolean isRequestingAmazonPurchase = false;
    // Store the SKU of the IAP that was pressed by the player so we know what IAP
    // was started if the transaction failed.
    public static String amazonPurchaseIapSku = null;
    /**
     * Stays null until a successful product data response replaces it with the SDK's map, keyed by
     * SKU.
     */
    public static Map<String, Product> amazonProducts = null;
    /**
     * Stays null until a successful user data response; a failed response leaves the previous
     * value in place.
     */
    public static UserData amazonUserData = null;
    /**
     * Every caching and clearing of the pending purchase goes through this activity.
     */
    GameActivity gameActivity;

    public AmazonPurchaseListener(GameActivity baseActivity) {
        JniApp.log("Amazon: AmazonPurchaseListener ctor - Appstore SDK mode = " + LicensingService.getAppstoreSDKMode());
        gameActivity = baseActivity;
    }

    /**
     * Linear search by receipt id that returns the first match, or null when no receipt matches.
     */
    private static com.amazon.device.iap.model.Receipt _findCachedAmazonReceiptInResponse(
            PurchaseUpdatesResponse response,
            GameActivity.CachedAmazonPurchaseData cpd) {
        JniApp.log("Amazon: _findCachedAmazonReceiptInResponse");
        com.amazon.device.iap.model.Receipt cachedReceipt = null;
        for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
            if (receipt.getReceiptId().equals(cpd.receiptId)) {
                cachedReceipt = receipt;
                break;
            }
        }

        return cachedReceipt;
    }

    /**
     * Only the first non-canceled receipt is cached, even if the response holds several valid
     * ones. Returns true when something was cached and false when every receipt is canceled or the
     * list is empty.
     */
    private boolean _cacheFirstReceiptInResponseIfAny(PurchaseUpdatesResponse response) {
        JniApp.log("Amazon: _cacheFirstReceiptInResponseIfAny");
        for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                gameActivity.cacheAmazonPurchaseData(receipt.getSku(), receipt.getReceiptId(),
                        response.getUserData().getUserId());
                JniApp.log(String.format("Amazon: Cached an unfulfilled IAP so we'll try to fulfill it in the future:\n%s",
                        receipt.toString()));
                return true;
            }
        }
        JniApp.log("No uncancelled, unfulfilled IAPs reported - doing nothing.");
        return false;
    }

    /**
     * Logs only; canceled receipts never change the cache here.
     */
    private static void _reportCanceledReceipts(PurchaseUpdatesResponse response) {
        JniApp.log("Amazon: _reportCanceledReceipts");
        for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
            if (receipt.isCanceled()) {
                JniApp.log(String.format("Amazon: Received cancelled IAP in `onPurchaseUpdatesResponse`\nreceipt='%s'",
                        receipt.toString()));
            }
        }
    }

    /**
     * Counts non-canceled receipts; with receipts [canceled, valid, valid] it returns 2.
     */
    private static int _numValidReceipts(PurchaseUpdatesResponse response) {
        int len = 0;
        for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                len++;
            }
        }
        JniApp.log("Amazon: _numValidReceipts: " + Integer.toString(len));
        return len;
    }

    /**
     * Handles three cases. If the cached receipt is listed as canceled, it is dropped and replaced
     * by the first valid receipt. If it is listed as valid, or not listed at all, the cache is
     * left untouched so a later fulfilment attempt can deliver it.
     */
    private void _validateCachedIap(PurchaseUpdatesResponse response, GameActivity.CachedAmazonPurchaseData cpd) {
        JniApp.log("Amazon: _validateCachedIap");
        com.amazon.device.iap.model.Receipt cachedReceipt = _findCachedAmazonReceiptInResponse(response, cpd);
        if (cachedReceipt != null) {
            // Amazon is asking us to verify that our cached IAP is complete.
            // If it's actually cancelled, clear it and cache an active one (if any).
            // Otherwise, leave it alone and then hopefully we're able to deliver it later.
            if (cachedReceipt.isCanceled()) {
                JniApp.log(String.format("Amazon: Detected cached IAP that is cancelled, removing it.\nreceipt='%s'",
                        cachedReceipt.toString()));
                // The clear must come before the re-cache; doing it after would wipe the receipt
                // that was just stored.
                gameActivity.clearCachedPurchaseData();
                // Cache an active IAP if one is reported.
                _cacheFirstReceiptInResponseIfAny(response);
            } else {
                JniApp.log(String.format("Amazon: Detected cached IAP, doing nothing so it can complete when we next try to complete cached IAPs.\n%s",
                        cpd.toString()));
            }
        } else {
            JniApp.log(String.format("Amazon: Detected cached IAP that is not listed in the `PurchaseUpdatesResponse` we've received. doing nothing so it can complete when we next try to complete cached IAPs.\n\n%s\n\nResponse:\n%s",
                    cpd.toString(),
                    response.toString()));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        isRequestingAmazonPurchaseUpdates = false;
        JniApp.log("Amazon: onPurchaseUpdatesResponse:\n--------\n" + response.toString() + "\n--------");

        final PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {
        case SUCCESSFUL:
            _reportCanceledReceipts(response);
            final GameActivity.CachedAmazonPurchaseData cpd = gameActivity.getCachedAmazonPurchaseData();
            // Whether the cache counts as present is decided by the activity, not by a null check
            // here.
            final boolean cpdExists = gameActivity.cachedAmazonPurchaseDataExists(cpd);
            if (cpdExists) {
                _validateCachedIap(response, cpd);
            } else {
                JniApp.log("Amazon: No cached IAP found");
                // With nothing cached, the first valid receipt becomes the cached purchase so it
                // can be fulfilled later.
                _cacheFirstReceiptInResponseIfAny(response);
            }
            break;

        default:
            // Non-successful statuses are only logged; a null user data object gets a warning
            // instead of the full response dump.
            if (response.getUserData() != null) {
                JniApp.log(String.format("Amazon: onPurchaseUpdatesResponse - requeststatus: '%s'\nIAP info:\n%s",
                        requestStatus.toString(),
                        response.toString()));
            } else {
                // This seems to happen if the user is signed into an Amazon device
                // but not signed into their Amazon account with that device.
                JniApp.warn(
                        "Amazon: onPurchaseUpdatesResponse failed with null userId - this device might not be signed into an Amazon account (educated guess).");
            }
            break;
        }
    }

    /**
     * Returns 0.0 when the pattern finds nothing. Spaces are removed first. If the match has a dot
     * or more than one comma, commas are treated as thousands separators and removed: "$1,299.99"
     * gives 1299.99 and "1,234,567" gives 1234567. A single comma with no dot is treated as a
     * decimal separator: "4,99" gives 4.99 and "12 345,67" gives 12345.67. A match such as
     * "1.000.000" reaches parseDouble unchanged and throws NumberFormatException.
     */
    double extractPrice(final String price, final Pattern patternPrice) {
        double priceToReturn = 0.0;
        final Matcher matcher = patternPrice.matcher(price);

        if (matcher.find()) {
            final String priceString = matcher.group();
            //
            // Cleaning the value.
            //
            String cleanedPriceString = priceString;

            if (cleanedPriceString.contains(" ")) {
                cleanedPriceString = cleanedPriceString.replace(" ", "");
            }
            if (cleanedPriceString.contains(",")) {

                // The length difference equals the number of commas, since each removed comma
                // shortens the string by one.
                if (cleanedPriceString.contains(".") || cleanedPriceString.length()
                        - cleanedPriceString.replace(",", "").length() > 1) {
                    cleanedPriceString = cleanedPriceString.replace(",", "");
                } else {
                    // Must be a comma decimal separator instead of a dot.
                    cleanedPriceString = cleanedPriceString.replace(",", ".");
                }
            }
            priceToReturn = Double.parseDouble(cleanedPriceString);
        }
        return priceToReturn;
    }

    /**
     * The set removes duplicate SKUs from the native list; the answer arrives asynchronously in
     * onProductDataResponse.
     */
    public static void fetchIapData() {
        final String[] iapSkus = JniApp.requestIapSkus();
        final Set<String> productSkus = new HashSet<String>();
        final ArrayList<String> skuList = new ArrayList<String>();
        for (String sku : iapSkus) {
            productSkus.add(sku);
        }
        JniApp.log("Amazon: call getProductData()");
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        // Only SUCCESSFUL and FAILED are handled; any other status does nothing here, yet user
        // data is still requested after the switch.
        switch (status) {
        case SUCCESSFUL:
            for (final String unavailableSku : response.getUnavailableSkus()) {
                JniApp.log("Amazon: Unavailable SKU:" + unavailableSku);
            }
            // Replaces any earlier map outright, so products missing from this response are no
            // longer available.
            amazonProducts = response.getProductData();
            // regex to extract double number from string.
            // alternatively you could just strip out non [0-9.,] chars since we only care
            // about finding a string that is a number in human-formatted currency
            final Pattern patternPrice = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)");
            for (final String key : amazonProducts.keySet()) {
                final Product product = amazonProducts.get(key);
                JniApp.log(String.format("Amazon: Product: %s - %s - %s",
                        product.getSku(),
                        product.getPrice(),
                        extractPrice(product.getPrice(), patternPrice)));
            }
            break;
        case FAILED:
            JniApp.log("Amazon: ProductDataRequestStatus: FAILED");
            break;
        }

        // Request the user data once the product data response has arrived.
        PurchasingService.getUserData();
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            // On FAILED or NOT_SUPPORTED this field keeps whatever value it already had.
            amazonUserData = response.getUserData();
            JniApp.log("Amazon: onUserDataResponse userId - " + amazonUserData.getUserId());
            JniApp.log("Amazon: onUserDataResponse marketplace - " + amazonUserData.getMarketplace());
            break;
        case FAILED:
            JniApp.log("Amazon: onUserDataResponse FAILED");
            break;
        case NOT_SUPPORTED:
            JniApp.log("Amazon: onUserDataResponse NOT_SUPPORTED");
            break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        isRequestingAmazonPurchase = false;
        JniApp.log("Amazon: onPurchaseResponse:\n--------\n" + response.toString() + "\n--------");

        final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        // Every status other than SUCCESSFUL takes the failure branch.
        if (requestStatus.equals(PurchaseResponse.RequestStatus.SUCCESSFUL)) {
            JniApp.log("Amazon: onPurchaseResponse SUCCESSFUL");
            final com.amazon.device.iap.model.Receipt receipt = response.getReceipt();
            final String sku = receipt.getSku();
            final String receiptId = receipt.getReceiptId();
            final String userId = response.getUserData().getUserId();
            // Cached before being reported, so onPurchaseUpdatesResponse can later match this
            // receipt id if fulfilment does not complete.
            gameActivity.cacheAmazonPurchaseData(sku, receiptId, userId);
            JniApp.amazonInAppPurchaseComplete(sku, receiptId, userId);
            // Cleared on both branches so the next purchase starts without a stale SKU.
            amazonPurchaseIapSku = null;
        } else {
            JniApp.log("Amazon: onPurchaseResponse FAILURE");
            final com.amazon.device.iap.model.Receipt receipt = response.getReceipt();
            // A failed response may carry no receipt; the SKU stored when the purchase started is
            // used instead.
            final String sku = receipt != null ? receipt.getSku() : amazonPurchaseIapSku;
            JniApp.reportPurchaseResult(sku, 4);
            amazonPurchaseIapSku = null;
            // Asks the activity for purchase updates, so a purchase that went through despite the
            // failure can be reconciled with the cache.
            gameActivity.getAmazonPurchaseUpdates();
        }
    }
}
