/*
 * Shows system notifications and hands tapped ones to the native engine. showNotification builds a
 * notification, creating its channel first on API 26 and later if it does not exist yet, and posts
 * it under the id the caller passes; getNotificationId hands out distinct ids from a process-wide
 * counter. An intent given to processStartingIntent or processNewIntent is forwarded to
 * NativeProcessNotification with its text, base, data and local extras and the tapped flag set,
 * but only when it carries both text and base.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Уведомления: показ системных уведомлений и передача нажатых уведомлений платформе
 */
public class PushNotificationService
{
/**
 * Shared across threads; incrementAndGet makes the first id 1 and keeps concurrent callers from
 * getting the same id.
 */
static AtomicInteger sNotificationId = new AtomicInteger();

//Проверка загрузки платформы: выбрасывает исключение, пока она не загружена
public static native void NativeFake();

public static native void NativeProcessNotification(String aBase, String aText, String aData, boolean aLocal,
    boolean aTapped);

static int getNotificationId()
{
    return sNotificationId.incrementAndGet();
}

static void showNotification(Context aContext, String aText, String aTitle, String aChannelId, int aPriority,
    PendingIntent aIntent, Bitmap aLargeIcon, int aId)
{
    NotificationManager aManager = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder aBuilder;
    // From API 26 a notification must name an existing channel, so a missing one is created once,
    // with its id also used as its visible name and default importance.
    if (Build.VERSION.SDK_INT >= 26)
    {
        if (aManager.getNotificationChannel(aChannelId) == null)
            aManager.createNotificationChannel(new NotificationChannel(aChannelId, aChannelId,
                NotificationManager.IMPORTANCE_DEFAULT));
        aBuilder = new Notification.Builder(aContext, aChannelId);
    }
    else
    {
        aBuilder = new Notification.Builder(aContext);
    }
    // Auto-cancel removes the notification when it is tapped, after its content intent is sent.
    aBuilder.setSmallIcon(aContext.getApplicationInfo().icon)
        .setContentTitle(aTitle)
        .setContentText(aText)
        .setPriority(aPriority)
        .setContentIntent(aIntent)
        .setAutoCancel(true);
    if (aLargeIcon != null)
        aBuilder.setLargeIcon(aLargeIcon);
    aManager.notify(aId, aBuilder.build());
}

static void processStartingIntent(Intent aIntent)
{
    processNewIntent(aIntent);
}

/**
 * Передача платформе нажатого уведомления (text, base, data, local, runid в extras)
 */
static void processNewIntent(Intent aIntent)
{
    // An intent without both text and base is not a tapped notification and is ignored; a missing
    // data extra is passed as null and a missing local flag as false.
    if (aIntent == null || !aIntent.hasExtra("text") || !aIntent.hasExtra("base"))
        return;
    NativeProcessNotification(aIntent.getStringExtra("base"), aIntent.getStringExtra("text"),
        aIntent.getStringExtra("data"), aIntent.getBooleanExtra("local", false), true);
}
}
