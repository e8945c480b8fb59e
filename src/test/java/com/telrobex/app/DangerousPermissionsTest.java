/*
 * Drives request, requestAll and the activity's onRequestPermissionsResult, with Robolectric's
 * shadows recording each prompt and granting permissions in advance. request returns true when it
 * prompts or shows a rationale, and false for an unknown code, a granted permission or one already
 * asked for; answers are read back with get(code).allowed.
 */
package com.telrobex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ember.MainActivity;
import com.telrobex.app.DangerousPermissions.Codes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Run-time permissions asked for by the engine and answered to the running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DangerousPermissionsTest {
  private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

  @Before
  public void forgetEarlierGames() {
    // The table is static and built once a process; each test starts the game anew.
    DangerousPermissions.permissions = null;
  }

  /**
   * Each call builds and fully sets up a new activity, so every test starts from fresh state after
   * the table reset above.
   */
  private MainActivity startGame() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void aGrantedRequestIsRecorded() {
    MainActivity activity = startGame();
    assertTrue(DangerousPermissions.request(Codes.ACCESS_FINE_LOCATION, activity));
    ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {LOCATION}, prompt.requestedPermissions);
    // Android answers an interrupted prompt with empty arrays.
    activity.onRequestPermissionsResult(prompt.requestCode, new String[0], new int[0]);
    assertFalse(DangerousPermissions.get(Codes.ACCESS_FINE_LOCATION).allowed);

    // A grant for the same request code marks location allowed, after which request has nothing
    // left to ask and returns false.
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(DangerousPermissions.get(Codes.ACCESS_FINE_LOCATION).allowed);
    assertFalse(DangerousPermissions.request(Codes.ACCESS_FINE_LOCATION, activity));
  }

  @Test
  public void theRationaleIsShownFirstWhereAndroidAsksForIt() {
    MainActivity activity = startGame();
    // With the rationale flag set, request shows a dialog instead of prompting and still returns
    // true; the prompt, under the location code, comes only after the positive button is clicked
    // and the main looper has run its queued tasks.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
    assertTrue(DangerousPermissions.request(Codes.ACCESS_FINE_LOCATION, activity));
    assertNull(shadowOf(activity).getLastRequestedPermission());

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Codes.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void unknownGrantedAndRequestedPermissionsAreNotAskedFor() {
    // GET_ACCOUNTS is granted before the game starts and 99 is no known code, so neither is asked
    // for; READ_PHONE_STATE is asked once, and a second request while that prompt is open returns
    // false.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    MainActivity activity = startGame();
    assertFalse(DangerousPermissions.request(99, activity));
    assertFalse(DangerousPermissions.request(Codes.GET_ACCOUNTS, activity));
    assertTrue(DangerousPermissions.request(Codes.READ_PHONE_STATE, activity));
    assertFalse(DangerousPermissions.request(Codes.READ_PHONE_STATE, activity));
  }

  @Test
  public void requestAllAsksForThoseNotGrantedAndRecordsTheAnswersByName() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    MainActivity activity = startGame();
    // requestAll prompts once under REQUEST_ALL with only the permissions not yet granted, here
    // the three listed in this order; a single request for one of them is then refused as already
    // asked for.
    assertTrue(DangerousPermissions.requestAll(activity));
    ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Codes.REQUEST_ALL, prompt.requestCode);
    assertArrayEquals(new String[] {LOCATION, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE}, prompt.requestedPermissions);
    assertFalse(DangerousPermissions.request(Codes.ACCESS_FINE_LOCATION, activity));

    int granted = PackageManager.PERMISSION_GRANTED;
    // Results are recorded per permission name: granted, denied, granted map to location, phone
    // state and storage.
    activity.onRequestPermissionsResult(Codes.REQUEST_ALL, prompt.requestedPermissions,
        new int[] {granted, PackageManager.PERMISSION_DENIED, granted});
    assertTrue(DangerousPermissions.get(Codes.ACCESS_FINE_LOCATION).allowed);
    assertFalse(DangerousPermissions.get(Codes.READ_PHONE_STATE).allowed);
    assertTrue(DangerousPermissions.get(Codes.WRITE_EXTERNAL_STORAGE).allowed);

    // A later answer naming only READ_PHONE_STATE grants it, so with every permission allowed
    // requestAll has nothing to ask and returns false.
    activity.onRequestPermissionsResult(Codes.REQUEST_ALL, new String[] {Manifest.permission.READ_PHONE_STATE},
        new int[] {granted});
    assertFalse(DangerousPermissions.requestAll(activity));
  }
}
