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

/**
 * Each method forwards its arguments unchanged to exactly one constructor or platform call and
 * returns its result.
 */
public final class TvActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * i2 is the foreground service type, passed to the three-argument startForeground overload.
     */
    public static void startForeground(WindowServiceNew windowServiceNew, int i, Notification notification, int i2) {
        windowServiceNew.startForeground(i, notification, i2);
    }

    public static Notification.BubbleMetadata.Builder newBubbleMetadataBuilder(PendingIntent pendingIntent, Icon icon) {
        return new Notification.BubbleMetadata.Builder(pendingIntent, icon);
    }

    public static Notification.BubbleMetadata.Builder newBubbleMetadataBuilder() {
        return new Notification.BubbleMetadata.Builder();
    }

    public static Notification.Builder newNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static void setImportantForAutofill(FlutterView flutterView, int i) {
        flutterView.setImportantForAutofill(i);
    }

    /**
     * j is the message timestamp passed to the Message constructor.
     */
    public static Notification.MessagingStyle.Message newMessage(CharSequence charSequence, long j, Person person) {
        return new Notification.MessagingStyle.Message(charSequence, j, person);
    }

    public static Notification.MessagingStyle newMessagingStyle(Person person) {
        return new Notification.MessagingStyle(person);
    }

    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    /**
     * i is the flags argument of the four-argument registerReceiver overload; the result is
     * whatever that call returns.
     */
    public static Intent registerReceiver(KioskForegroundService kioskForegroundService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return kioskForegroundService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static LocusId newLocusId(String str) {
        return new LocusId(str);
    }

    /**
     * These overloads differ only in the component that issues startForegroundService.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(AutoRestartService autoRestartService, Intent intent) {
        return autoRestartService.startForegroundService(intent);
    }

    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    public static ComponentName startForegroundService(WakeMonitorService wakeMonitorService, Intent intent) {
        return wakeMonitorService.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(TvActivity tvActivity, Intent intent) {
        return tvActivity.startForegroundService(intent);
    }

    /**
     * Both bodies are empty, so calling them has no effect.
     */
    public static void noOp() {
    }

    public static void noOpAlternate() {
    }
}
