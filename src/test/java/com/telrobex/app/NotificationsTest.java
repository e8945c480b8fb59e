/*
 * Schedules, fires and cancels local notifications through PushNotificationReceiver with
 * Robolectric's alarm and notification manager shadows, and hands remote messages to the Firebase
 * services. An alarm is fired by sending its PendingIntent and running the main looper, so that
 * the broadcast reaches the receiver. Whether the game is paused or resumed at that moment decides
 * which engine call is logged and whether a notification is posted.
 */
package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.ember.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rallavel.rooster.R;
import com.telrobex.EngineCalls;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Local notifications scheduled by the engine, and remote push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

  private ActivityController<MainActivity> game;

  @Before
  public void startGame() {
    game = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLog.clear();
  }

  /**
   * The engine sees these as category daily, then Rooster, then Come back, with the given id.
   */
  private void schedule(int id, int repeat) {
    PushNotificationReceiver.scheduleLocalNotification(app, GameActivity.PushHandler, 60, "daily", "Come back",
        "Rooster", id, repeat);
  }

  private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void anAlarmReachesTheEngineAndNotifiesInTheBackground() throws Exception {
    schedule(7, 0);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

    // While paused the game is inactive, so the alarm takes the background path and posts
    // notification 7 with the launcher icon, and tapping it opens MainActivity.
    game.pause();
    ShadowLog.clear();
    fire(alarm);
    assertTrue(EngineCalls.get().contains("onNotificationRecvdInBackground(7, daily, Rooster, Come back, true)"));
    Notification notification = notifications.getNotification(7);
    assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

    // After resume the same alarm takes the active path, and the count of shown notifications
    // stays at 1.
    game.resume();
    ShadowLog.clear();
    fire(alarm);
    assertTrue(EngineCalls.get().contains("onNotificationRecvdWhileActive(7, daily, Rooster, Come back, true)"));
    assertEquals(1, notifications.size());
  }

  @Test
  public void repeatsAreDailyWeeklyOrEveryThirtyDays() {
    // Ids equal the repeat values, so the four alarms are kept apart; sorted, their intervals in
    // ms are none, one day, one week and thirty days.
    for (int repeat = 0; repeat <= 3; repeat++) {
      schedule(repeat, repeat);
    }
    List<Long> intervals = alarms.getScheduledAlarms().stream()
        .map(ShadowAlarmManager.ScheduledAlarm::getIntervalMs).sorted().collect(Collectors.toList());
    assertEquals(Arrays.asList(0L, 86400000L, 604800000L, 2592000000L), intervals);
  }

  @Test
  public void cancellingRemovesTheAlarmOrTheNotificationsShown() throws Exception {
    schedule(3, 1);
    // Cancelling by id removes the alarm before it fires.
    PushNotificationReceiver.cancelLocalNotification(app, GameActivity.PushHandler, 3);
    assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());

    schedule(4, 0);
    game.pause();
    fire(alarms.getNextScheduledAlarm());
    assertEquals(1, notifications.size());
    // Cancelling all removes the notifications already shown.
    PushNotificationReceiver.cancelAllLocalNotifications(app);
    assertEquals(0, notifications.size());
  }

  @Test
  public void aBroadcastWithoutExtrasIsIgnored() {
    // An intent without extras makes neither an engine call nor a notification.
    new MainActivity.PushHandler().onReceive(app, new Intent());
    assertEquals(Collections.emptyList(), EngineCalls.get());
    assertEquals(0, notifications.size());
  }

  @Test
  public void aRemoteMessageReachesTheEngine() {
    TacoFirebaseMessagingService service = Robolectric.setupService(TacoFirebaseMessagingService.class);
    // The data's category and the notification's title and body reach the engine as an active
    // notification with id 0; the last argument is false here, where local ones give true.
    service.onMessageReceived(new RemoteMessage(Collections.singletonMap("category", "news"),
        new RemoteMessage.Notification("Hello", "World")));
    assertEquals(Arrays.asList("onNotificationRecvdWhileActive(0, news, Hello, World, false)"), EngineCalls.get());

    // A token refresh logs a TacoGameApp line ending in the current token.
    Robolectric.setupService(TacoFirebaseInstanceIdService.class).onTokenRefresh();
    String token = FirebaseInstanceId.getInstance().getToken();
    assertTrue(ShadowLog.getLogsForTag("TacoGameApp").stream().anyMatch(item -> item.msg.endsWith(token)));
  }

  @Test
  public void aRemoteMessageWithoutNotificationOrCategory() {
    TacoFirebaseMessagingService service = Robolectric.setupService(TacoFirebaseMessagingService.class);
    // A message without a notification makes no engine call, and one without a category sends an
    // empty category.
    service.onMessageReceived(new RemoteMessage(Collections.singletonMap("category", "news"), null));
    service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification("Hi", "There")));
    assertEquals(Arrays.asList("onNotificationRecvdWhileActive(0, , Hi, There, false)"), EngineCalls.get());
  }
}
