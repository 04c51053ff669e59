/*
 * Static pass-through helpers, each non-empty one making a single platform call (a constructor, or
 * a method on the object passed in) and returning its result unchanged. They group calls to newer
 * SDK APIs, such as notification channels, bubbles, LocusId, startForegroundService and flagged
 * receiver registration. The helpers themselves do no version check, so each must only be reached
 * on an SDK level where its API exists. The four startForegroundService overloads differ only in
 * which component makes the call.
 */
package net.gardavo.display_lab_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Person;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;

import in.jvapps.system_alert_window.services.WindowServiceNew;

import io.flutter.embedding.android.FlutterView;

public final class TvActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * foregroundServiceType is passed to the three-argument startForeground overload.
     */
    public static void startForeground(WindowServiceNew windowServiceNew, int id, Notification notification, int foregroundServiceType) {
        // The three-argument startForeground overload exists from API 29.
        windowServiceNew.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * The platform builder takes the intent that the bubble opens and the icon shown for it.
     */
    public static Notification.BubbleMetadata.Builder newBubbleMetadataBuilder(PendingIntent pendingIntent, Icon icon) {
        return new Notification.BubbleMetadata.Builder(pendingIntent, icon);
    }

    public static Notification.BubbleMetadata.Builder newBubbleMetadataBuilder() {
        return new Notification.BubbleMetadata.Builder();
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        // The channel-id constructor exists from API 26, and the channel must be created before it
        // is posted to.
        return new Notification.Builder(context, channelId);
    }

    public static void setImportantForAutofill(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    /**
     * timestamp is the message time passed to the Message constructor.
     */
    public static Notification.MessagingStyle.Message newMessage(CharSequence text, long timestamp, Person person) {
        return new Notification.MessagingStyle.Message(text, timestamp, person);
    }

    public static Notification.MessagingStyle newMessagingStyle(Person person) {
        return new Notification.MessagingStyle(person);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        // NotificationChannel exists from API 26; importance is one of the NotificationManager
        // importance constants.
        return new NotificationChannel(id, name, importance);
    }

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    /**
     * flags is the last argument of the four-argument registerReceiver overload; the result is
     * whatever that call returns.
     */
    public static Intent registerReceiver(KioskForegroundService kioskForegroundService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // The service is the context doing the registration, so the receiver is tied to that
        // service instance.
        return kioskForegroundService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static LocusId newLocusId(String id) {
        // LocusId exists from API 29.
        return new LocusId(id);
    }

    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        // startForegroundService exists from API 26; the result is the ComponentName the platform
        // returns for the started service.
        return mainActivity.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(AutoRestartService autoRestartService, Intent intent) {
        return autoRestartService.startForegroundService(intent);
    }

    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    public static ComponentName startForegroundService(WakeMonitorService wakeMonitorService, Intent intent) {
        return wakeMonitorService.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(TvActivity tvActivity, Intent intent) {
        return tvActivity.startForegroundService(intent);
    }

    /**
     * Empty body: calling this or noOpAlternate has no effect.
     */
    public static void noOp() {
    }

    public static void noOpAlternate() {
    }
}
