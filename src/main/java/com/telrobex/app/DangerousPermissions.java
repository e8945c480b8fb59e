/*
 * Keeps the grant state of four Android runtime permissions and asks the user for them. init fills
 * two static maps, one keyed by request code and one by permission name, with the same Permission
 * objects, so a change made through either lookup shows in both. request asks for one permission,
 * requestAll asks for all missing ones in a single prompt, and onRequestPermissionsResult writes
 * the user's answers back into allowed. init has to run before the other methods, since the maps
 * stay null until then.
 */
package com.telrobex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telrobex.JniApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DangerousPermissions {
    /**
     * Keyed by the Codes constants; the same code is passed to the system as the request code, so
     * the answer comes back under it.
     */
    static HashMap<Integer, Permission> permissions;
    static HashMap<String, Permission> permissionsByString; //Just so we can handle multi permission requests
    /**
     * Set on each init call and read by addPermission for the grant check.
     */
    static Context context = null;

    /**
     * Called only from init, after context is set and both maps exist. Above API 22, permissions
     * are checked at run time and requested starts equal to allowed, so request() never prompts for
     * a permission that was already granted. At or below it, every permission is treated as granted
     * and already requested.
     */
    static void addPermission(String name, int code, String title, String rationale) {
        Permission permission = new Permission();

        permission.name = name;
        permission.title = title;
        permission.rationale = rationale;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permission.allowed = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
            permission.requested = permission.allowed;
        } else {
            permission.requested = true;
            permission.allowed = true;
        }

        permissions.put(code, permission);
        permissionsByString.put(name, permission);
    }

    /**
     * Only the first call builds the maps and reads the current grant state; later calls just
     * replace the stored context, so grant state is not read from the system again.
     */
    public static void init(Context _context) {
        context = _context;

        if(permissions == null) {
            permissions = new HashMap<Integer, DangerousPermissions.Permission>();
            permissionsByString = new HashMap<String, DangerousPermissions.Permission>();

            addPermission(Manifest.permission.ACCESS_FINE_LOCATION, Codes.ACCESS_FINE_LOCATION, "Use location services", "To grant hometown bonus based on in-game location.");
            addPermission(Manifest.permission.GET_ACCOUNTS, Codes.GET_ACCOUNTS, "Read accounts on Device", "Pls.");
            addPermission(Manifest.permission.READ_PHONE_STATE, Codes.READ_PHONE_STATE, "", "");
            addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Codes.WRITE_EXTERNAL_STORAGE, "Write to a local file", "To save game data locally. (Improves load times)");
        }
    }

    public static Permission get(int code) {
        return permissions.get(code);
    }

    /**
     * Returns true only when a prompt is started, either the system dialog or the rationale dialog
     * that leads to it. It returns false for an unknown code, for a permission already granted, or
     * for one already asked for in this process.
     */
    public static boolean request(final int code, final Activity currentActivity) {
        boolean requestSent = true;

        Permission permission = permissions.get(code);

        if(permission != null && !permission.allowed && !permission.requested) {
            // Marked before prompting, so if the rationale dialog is closed without pressing OK,
            // no request is sent and later calls for this code still return false.
            permission.requested = true;

            final String[] permissionRequests = { permission.name };

            // Explain why the permission is needed before asking again
            if(ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission.name)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(permission.rationale);
                builder.setTitle(permission.title);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request code is the permission's own code, which sends the answer to
                        // the single-permission branch of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(currentActivity, permissionRequests, code);
                    }
                });
                builder.show();
            } else {
                //Simply show permissions modal
                ActivityCompat.requestPermissions(currentActivity, permissionRequests, code);
            }
        } else {
            requestSent = false;
        }

        return requestSent;

    }

    /**
     * A REQUEST_ALL response covers several permissions, so results are matched by name. Any other
     * code is looked up as a single permission and only results[0] is read. An empty answer, from an
     * interrupted prompt, changes nothing.
     */
    public static void onRequestPermissionsResult(int permsRequestCode, String requests[], int[] results) {
        JniApp.log("onRequestPermissionsResult()");
        JniApp.log("permsRequestCode: " + permsRequestCode);
        JniApp.log("Codes.REQUEST_ALL: " + Codes.REQUEST_ALL);
        if(permsRequestCode == Codes.REQUEST_ALL) {
            JniApp.log("handling response from DangerousPermissions.requestAll()");

            for(int i = 0; i < requests.length; i++) {
                JniApp.log("trying to handle response for " + requests[i]);
                Permission permission = permissionsByString.get(requests[i]);
                if(permission != null) {
                    JniApp.log("found a permission name " + requests[i]);
                    // results[i] is the answer for requests[i]; names not in the map are skipped.
                    permission.allowed = (results[i] == PackageManager.PERMISSION_GRANTED);
                    JniApp.log("permission is now allowed? " + permission.allowed);
                }
            }
        } else {
            Permission permission = permissions.get(permsRequestCode);

            if(permission != null && results.length > 0) {
                permission.allowed = (results[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    /*!
    Requests every known permission that is not granted yet in a single request.
    **/
    public static boolean requestAll(Activity currentActivity) {
        boolean bRequestSent;

        try {
            // These are the four codes init registers, so each lookup finds a Permission once init
            // has run.
            int allCodes[] = {
                    Codes.GET_ACCOUNTS,
                    Codes.ACCESS_FINE_LOCATION,
                    Codes.READ_PHONE_STATE,
                    Codes.WRITE_EXTERNAL_STORAGE };

            List<String> list = new ArrayList<String>();

            for(int code : allCodes) {
                Permission permission = permissions.get(code);
                if(!permission.allowed) {
                    list.add(permission.name);
                }
                // Set even for granted permissions, so after this call request() returns false for
                // every code.
                permission.requested = true;
            }

            if(list.size() != 0) {
                bRequestSent = true;
                String permissionRequests[] = list.toArray(new String[list.size()]);
                // REQUEST_ALL as the code makes the result handler match answers by name. Example:
                // with location granted and the other three not, the array holds three names in
                // loop order: accounts, phone state, storage.
                ActivityCompat.requestPermissions(currentActivity, permissionRequests, Codes.REQUEST_ALL);
            } else {
                bRequestSent = false;
            }

        } catch (Exception e) {
            JniApp.warn("----------------------------------------------------");
            JniApp.warn("Exception while connecting to google play services");
            JniApp.warn(e.getMessage());
            JniApp.warn("----------------------------------------------------");
            bRequestSent = false;
        }

        return bRequestSent;
    }

    public static class Permission {
        public String name;
        public String title;
        public String rationale;
        /**
         * Last known grant state, from the check in addPermission or from a later result.
         */
        public boolean allowed;
        /**
         * Whether this process has already asked, or needs no asking; request() skips the
         * permission once this is true.
         */
        public boolean requested;
    }

    public static class Codes {
        public static final int GET_ACCOUNTS = 1;
        public static final int ACCESS_FINE_LOCATION = 2;
        public static final int READ_PHONE_STATE = 3;
        public static final int WRITE_EXTERNAL_STORAGE = 4;
        /**
         * Differs from the four single codes so onRequestPermissionsResult can tell a combined
         * answer from a single one.
         */
        public static final int REQUEST_ALL = 5;
    }
}
