/*
 * Loads the TacoGameApp native library once and exposes its functions to Java as static native
 * methods. initNativeLib guards the load with nativeLibLoaded. It tries the normal library lookup,
 * and on failure extracts the armeabi-v7a .so from the APK into the files directory, then the
 * cache directory. After loading, it asks the library whether TACO_SHIP is set, and log and warn
 * check that flag before writing to logcat.
 */
package com.telrobex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class JniApp {
    /**
     * Set before the load attempt, so a failed load is not retried by later calls even though its
     * error propagates to the first caller.
     */
    public static boolean nativeLibLoaded = false;
    /**
     * Stays false until the loaded library reports otherwise; while false, log and warn write to
     * logcat.
     */
    public static boolean TACO_SHIP = false;

    // Loads the native library, falling back to extracting it from the APK if the normal lookup fails.
    private static void _loadTacoGameApp(Context context) throws UnsatisfiedLinkError
    {
        // The fallback only looks under this ABI's folder inside the APK, whatever the device's
        // architecture.
        String architecture = "armeabi-v7a";

        try
        {
            System.loadLibrary("TacoGameApp");
        }
        catch (UnsatisfiedLinkError er)
        {
            // sourceDir is the APK's path, opened as the zip archive to extract from.
            ApplicationInfo appInfo = context.getApplicationInfo();
            String file = "libTacoGameApp.so";
            String outputDirectory = context.getFilesDir().toString();

            try
            {
                // Any earlier copy is deleted first so the load uses the freshly extracted file.
                String fullFile = outputDirectory + File.separator + file;
                (new File(fullFile)).delete();
                // Extracts the entry lib/armeabi-v7a/libTacoGameApp.so into the files directory.
                UnzipUtil.extractFile(appInfo.sourceDir,
                        "lib/" + architecture + "/" + file, outputDirectory);
                // System.load takes an absolute path, unlike loadLibrary's bare name; an
                // UnsatisfiedLinkError here is not caught and propagates instead of er.
                System.load(fullFile);
            }
            catch (IOException e)
            {
                // Reached only when extraction into the files directory threw IOException; the
                // same steps are retried in the cache directory.
                outputDirectory = context.getCacheDir().toString();

                String fullFile = outputDirectory + File.separator + file;
                (new File(fullFile)).delete();

                try
                {
                    UnzipUtil.extractFile(appInfo.sourceDir,
                            "lib/" + architecture + "/" + file, outputDirectory);
                    System.load(fullFile);
                }
                catch (IOException e1)
                {
                    // Extraction failed in both locations; rethrow the original error
                    throw er;
                }
            }
        }
    }

    /**
     * Only the first call does any work, whether that call succeeded or threw.
     */
    public static void initNativeLib(Context context) throws UnsatisfiedLinkError {
        if (!nativeLibLoaded) {
            nativeLibLoaded = true;

            // Loading must come first because tacoShip is itself a native method.
            _loadTacoGameApp(context);

            TACO_SHIP = tacoShip();
        }
    }

    /**
     * Writes a debug line under the TacoGameApp tag unless TACO_SHIP is true; before initNativeLib
     * has run, the flag is false, so messages are logged.
     */
    public static void log(String message) {
        if (!TACO_SHIP) {
            Log.d("TacoGameApp", message);
        }
    }

    /**
     * Same rule as log, at warning level.
     */
    public static void warn(String message) {
        if (!TACO_SHIP) {
            Log.w("TacoGameApp", message);
        }
    }

    // Native methods implemented in the TacoGameApp library
    public static native String tuneConversionKey();
    /**
     * These declarations bind to functions in TacoGameApp; calling any of them before the library
     * has loaded throws UnsatisfiedLinkError.
     */
    public static native String tuneAdvertiserId();
    public static native String gameAnalyticsGameKey();
    public static native String gameAnalyticsSecretKey();
    public static native void restoreGlContext();

    /**
     * Read once by initNativeLib to set TACO_SHIP.
     */
    public static native boolean tacoShip();

    public static native boolean isGPSEnabled();
    public static native String appID();
    public static native int compiledAppVersion();
    public static native String stackTrace();
    public static native void update();
    public static native void reloadFrameBufferAndUICamera(int w, int h);
    public static native void initActivity(Object activity);
    public static native void alertCompleted(int returnCode);
    public static native String locString(String key);
    public static native void googlePlayInAppPurchaseComplete(String productId, String receiptData);
    public static native void amazonInAppPurchaseComplete(String userId, String productId, String receiptId);
    public static native String[] requestIapSkus();
    public static native void reportPurchaseResult(String pid, int result);
    public static native void socialNetworkPostComplete(String socialNetwork, boolean success);
    public static native void touchBegan(int touchId,float x, float y);
    public static native void touchCancelled(int touchId,float x, float y);
    public static native void touchEnded(int touchId,float x, float y);
    public static native void touchMoved(int touchId,float x, float y);
    public static native void onDoneKeyPressed(boolean done);
    public static native void onBackButtonPressed();
    public static native void onKeyPressed(String keyStr);
    public static native void onReplaceText(String text);
    public static native void oneTimeInit(Object assets, String filesDir, int screenWidth, int screenHeight, String lang, String country, String countryName);
    public static native void oneTimeShutdown();
    public static native void onNotificationRecvdInBackground(int id, String category, String title, String bodyText, boolean local);
    public static native void onNotificationRecvdWhileActive(int id, String category, String title, String bodyText, boolean local);
    public static native void onRemoteNotificationRegistrationComplete(String url);
    public static native void onGcmIdRcvd(String gcmId);
    public static native boolean appPreventSleep();
    public static native void googleplusSignInResponse(boolean userSignedIn);
    public static native void onFacebookRequestDialogComplete(String message, boolean success);
    public static native void onFacebookLoginComplete(boolean success, String accessToken, String userId);
    public static native void onLocationProviderStatusChanged(boolean enabled);
    public static native void onLocationUpdated(double latitude, double longitude);
    public static native void onAppSleep();
    public static native void onAppResume();
    public static native void onHyprMediateInventoryAvailable();
    public static native void onHyprMediateAdStarted();
    public static native void onHyprMediateAdFinished();
    public static native void onProductSyncComplete(String sku, String title, String description, String priceLocaleRepresentation, int priceMicros);
    public static native void onPlatformProductSyncComplete();
    public static native void setGooglePlayServicesState(boolean success);
    public static native void setDeviceInfo(String deviceModel, String osVersion, int osVersionInt, float screenInches, int lowMemDevice);
    public static native void onGooglePlayLoginComplete();
    public static native void enableInAppPurchases(boolean enable);

    public static native String appsFlyerDevKey();

    public static native String gcmProjectId();
    public static native String gcmSenderId();

    /**
     * Like the other key getters here, its value comes from native code, so it is available only
     * after initNativeLib has loaded the library.
     */
    public static native String hyprAPIToken();

}
