/*
 * Passes incoming Firebase messages that carry a notification part to the game as a notification
 * received while active. Messages with only data are dropped. The category comes from the data map
 * and defaults to empty, and the id is 0 with false for the last flag, where local notifications
 * pass true.
 */
package com.telrobex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telrobex.JniApp;

public class TacoFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMsg) {
    RemoteMessage.Notification msg = remoteMsg.getNotification();
    if(msg == null) {
      JniApp.log("EPNS: TacoFirebaseMessagingService onMessageReceived - MSG WAS NULL");
      return;
    }

    String category = "";
    if(remoteMsg.getData() != null && remoteMsg.getData().get("category") != null) {
      category = remoteMsg.getData().get("category");
    }

    JniApp.log("EPNS: firebase message received ["+ remoteMsg.getNotification().getTitle() + "-" + category + "]" + remoteMsg.getNotification().getBody());
    JniApp.onNotificationRecvdWhileActive(0, category, remoteMsg.getNotification().getTitle(), remoteMsg.getNotification().getBody(), false);
  }

}
