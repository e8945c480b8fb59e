/*
 * Called by Firebase when the instance ID token changes; the new token is only written to the log.
 */
package com.telrobex.app;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telrobex.JniApp;

public class TacoFirebaseInstanceIdService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

    JniApp.log("EPNS: Refreshed firebase token: " + refreshedToken);
  }
}
