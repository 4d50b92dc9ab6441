package com.example.research.feature.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.research.feature.download.service.DictionaryForegroundService;
import kotlin.jvm.internal.Intrinsics;


/**
 * BroadcastReceiver que escucha la acción de cancelación de descarga
 * y detiene el servicio foreground.
 */
public final class DownloadCancelReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and an intent with no action compares unequal, so it does
        // nothing.
        if (Intrinsics.areEqual(intent.getAction(), "com.example.research.CANCEL_DOWNLOAD")) {
            // Enviar acción de stop al servicio foreground
            Intent stopIntent = new Intent(context, DictionaryForegroundService.class);
            // This string is the service's stop action, so the service cancels all work and stops
            // itself.
            stopIntent.setAction("com.example.research.STOP_DOWNLOAD");
            context.startService(stopIntent);
        }
    }
}
