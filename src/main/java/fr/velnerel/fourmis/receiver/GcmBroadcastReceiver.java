/*
 * Forwards each received push message to GcmIntentService while holding a wake lock, so the device
 * stays awake until the service handles it.
 */
package fr.velnerel.fourmis.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import fr.velnerel.fourmis.service.GcmIntentService;

/**
 * Reçoit les messages push et les confie à GcmIntentService en gardant l'appareil éveillé
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component in this app's package sends the intent only to GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Reports success to the sender of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
