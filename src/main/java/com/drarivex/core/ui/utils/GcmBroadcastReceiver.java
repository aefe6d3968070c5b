/*
 * Turns an incoming Google Cloud Messaging broadcast into a system notification. onReceive handles
 * only regular message-type broadcasts that carry extras. It passes the "default" extra to
 * sendNotification, which builds a notification that opens MainActivity and posts it under a fixed
 * ID. Other message types and empty broadcasts are ignored.
 */
package com.drarivex.core.ui.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.meldelio.Meldelio;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;

public class GcmBroadcastReceiver extends BroadcastReceiver {
  /*
   ***************************

     Data Members

   ***************************
   */
  private static final int NOTIFICATION_ID = 1;

  /*
   ***************************
   
     Methods
   
   ***************************
   */

  @Override
  public void onReceive(Context context, Intent intent) {
    Meldelio.evaluateEvent(this, "onReceive", new Object[]{context, intent});
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    // Both checks must pass. A null or empty extras bundle stops here before the message type is
    // compared, so nothing is posted.
    if (extras != null && !extras.isEmpty()) {
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
        .equals(messageType)) {
        // Only the "default" extra becomes the notification text; other keys are dropped.
        sendNotification(context, extras.getString("default"));
      }
    }
  }

  // Put the message into a notification and post it.
  private void sendNotification(Context context, String msg) {
    Meldelio.evaluateEvent(this, "sendNotification", new Object[]{context, msg});
    NotificationManager notificationManager 
      = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(context, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and clears activities
    // above it, rather than stacking a new copy.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent intent = PendingIntent.getActivity(context, 0,
      notificationIntent, 0);

    Resources res = context.getResources();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.notification_icon_small)
            .setContentTitle(context.getResources().getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

    // The accent color is set only on Lollipop and later; older devices keep the builder's default
    // look.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      builder = builder.setColor(res.getColor(R.color.notification_background_colour));
    }

    Notification notification = builder.build();
    // With the fixed ID 1, each new message replaces the notification already shown instead of
    // adding another. setAutoCancel removes it when tapped.
    notificationManager.notify(NOTIFICATION_ID, notification);
  }
}
