/*
 * Handles GCM's callbacks. A new registration id replaces the one in the token table,
 * unregistering deletes it, and each push message becomes a notification that opens mensaje when
 * tapped. Errors are only logged.
 */
package com.ralrivia.nightstorejj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCM's callbacks: keeps the registration id in the token table, which the registration requests
 * read, and shows each push message as a notification that opens mensaje.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        BaseDatos bd = new BaseDatos(context);
        bd.open();
        // The old token is removed first so that the new id replaces it.
        bd.EliminarToken();
        bd.CrearToken(registrationId);
        bd.close();
        Log.v("GCM", "Token guardado");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        BaseDatos bd = new BaseDatos(context);
        bd.open();
        bd.EliminarToken();
        bd.close();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String texto = intent.getStringExtra("message");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a channel must exist before a notification can be posted to it.
        // Creating the channel again with the same id leaves the existing channel as it is.
        notificationManager.createNotificationChannel(new NotificationChannel("mensajes", "Mensajes", NotificationManager.IMPORTANCE_DEFAULT));
        // Recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        // Tapping opens mensaje, and setAutoCancel then removes the notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, mensaje.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notificacion = new Notification.Builder(context, "mensajes")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(texto)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Because the id is always 1, each new message replaces the previous notification instead
        // of stacking beside it.
        notificationManager.notify(1, notificacion);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("GCM", "Error " + errorId);
    }
}
