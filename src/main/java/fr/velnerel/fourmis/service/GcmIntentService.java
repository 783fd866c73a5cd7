package fr.velnerel.fourmis.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityDetailQuestionAllPush;
import fr.velnerel.fourmis.activities.ActivityDetailQuestionMinePush;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.processor.ProcessorExpertQuestions;
import fr.velnerel.fourmis.processor.ProcessorExpertVisiteQuestions;
import fr.velnerel.fourmis.processor.ProcessorVisites;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.GcmBroadcastReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This {@code IntentService} does the actual handling of the GCM message. {@code GcmBroadcastReceiver} (a
 * {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    //Caracteristiques de la notfication
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = GcmIntentService.class.getSimpleName();
    private static final boolean DEBUG = true;

    //Managers pour la notification
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        // The name is used for the worker thread, which handles one intent at a time in order.
        super("GcmIntentService");
    }

    /**
     * Recet la notification, et s'occuper de generer un log, de recuperer des donnees, et d'envoyer une notification
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Calling isEmpty forces the Bundle to unparcel; a message with no extras skips all
        // handling but still releases the wake lock below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new
             * message types, just ignore any message types you're not interested in, or that you don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // The wake lock is released here and again at the end of the method, so these two
                // message types trigger the release twice.
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Only "suivi" and "tous" trigger a refresh; any other or missing type still
                // produces a notification.
                String type = extras.getString("type");

                if (null != type) {

                    // Loading runs synchronously on the service thread before the notification, so
                    // the local data is refreshed when the user opens it.
                    if (type.equals("suivi")) {
                        //On charge les questions suiviis
                        loadMineQuestions();

                    } else if (type.equals("tous")) {
                        //On charge les questions tous
                        loadAllQuestions();

                    }

                }

                //On envoie la notification a l'utilisateur avec les parametres correspondant
                sendNotification(extras);

                Log.i(TAG, "Received: " + extras.toString());

            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Send la notification correspndante
     */
    private void sendNotification(Bundle b) {

        String msg = b.getString("message");
        String type = b.getString("type");

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent;


        // Creates an explicit intent for an Activity in your app
        intent = new Intent(this, MainActivity.class);

        // Recupere le contenu pour le lancer dans le cas ou l'utilisateur clique


        PendingIntent contentIntent;

        // Unknown or empty types open MainActivity with no back stack; the two known types open a
        // detail screen with its parent stack.
        if (TextUtils.isEmpty(type) || !(type.equals("suivi") || type.equals("tous"))) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        } else {

            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (type.equals("suivi")) {
                stackBuilder.addParentStack(ActivityDetailQuestionMinePush.class);
                intent = new Intent(this, ActivityDetailQuestionMinePush.class);
            } else {
                stackBuilder.addParentStack(ActivityDetailQuestionAllPush.class);
                intent = new Intent(this, ActivityDetailQuestionAllPush.class);
            }
            String stringIdQuestion = b.getString("link");
            if (!TextUtils.isEmpty(stringIdQuestion)) {
                // Integer.parseInt throws NumberFormatException on a non-numeric "link", which
                // aborts the notification.
                int idQuestion = Integer.parseInt(stringIdQuestion);
                //On passe l'identifiant de la question a l'activité qui va se lancer
                intent.putExtra("identifiant question", idQuestion);
            }

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            // Gets a PendingIntent containing the entire back stack
            contentIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setTicker(msg)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // A fixed NOTIFICATION_ID means each new push replaces the previous notification rather
        // than stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void loadAllQuestions() {

        // Asks for the first page of all questions with no last date, so the date parameter is
        // left out of the bundle.
        Bundle extras = QueryContract.QueryExpertQuestions.buildParameters("expertquestions", "v3", "fourmi",  "all", 1, null);
        ProcessorExpertQuestions processor = new ProcessorExpertQuestions(getApplicationContext(), extras, null);
        processor.processQuery();

    }

    private void loadMineQuestions() {

        //On va chercher cette information dans FourmisContract.Auth.CONTENT_URI
        Uri uri = FourmisContract.Auth.CONTENT_URI;
        // Only the first Auth row is read; a null cursor or empty table leaves vref null and
        // expoid -1, and then nothing is loaded.
        Cursor c = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
        int indexVref;
        int indexexpoid;
        String vref = null;
        String ref = null;
        int expoid = -1;
        if (c != null && c.moveToFirst()) {

            indexVref = c.getColumnIndex("vref");
            indexexpoid = c.getColumnIndex("expoid");
            int colRef;
            // getColumnIndex returns -1 for a missing column, so both columns must exist before
            // reading.
            if (indexVref != -1 && indexexpoid != -1) {
                vref = c.getString(indexVref);
                expoid = c.getInt(indexexpoid);

                if (null != vref) {

                    //On va chercher cette information dans FourmisContract.User.CONTENT_URI
                    uri = FourmisContract.User.CONTENT_URI;
                    Cursor c1 = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                    if (c1 != null) {
                        if (c1.moveToFirst()) {
                            colRef = c1.getColumnIndex("ref");
                            if (colRef != -1) {
                                ref = c1.getString(colRef);
                            }
                        }
                        c1.close();
                    }

                }

            }
            c.close();
        } else if (c != null) {
            c.close();
        }

        // A user ref takes priority: it fetches all visits and loads questions for each vref;
        // otherwise the single vref from Auth is used.
        if (ref != null && expoid != -1)
            visites(ref, expoid);
        else if (vref != null && expoid != -1)
            expertVisitesQuestions(vref, expoid);

    }

    /**
     * Requete visites
     */
    private void visites(String ref, int expoid) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(getString(R.string.query_header), getString(R.string.query_ref) + " " + ref);
        Bundle extras = QueryContract.QueryVisites.buildParameters("visites", "v3");
        ProcessorVisites processVisites = new ProcessorVisites(getApplicationContext(), extras, headers);
        processVisites.processQuery();

        // This relies on processQuery being synchronous, so the list is filled once it returns.
        List<String> vrefs = processVisites.getVrefsVisitesProcessor();

        if (null != vrefs && !vrefs.isEmpty()) {
            for (String vref : vrefs) {
                expertVisitesQuestions(vref, expoid);
            }
        }


    }

    /**
     * Requete expertVisitesQuestions
     */
    private void expertVisitesQuestions(String vref, int expoid) {

        Map<String, String> headers = new HashMap<String, String>();

        Bundle extras;
        extras = QueryContract.QueryExpertVisitesQuestions.buildParameters(
                "expertvisitequestions", "v3", "fourmi", expoid);

        headers.put(getString(R.string.query_header), getString(R.string.query_vref) + " " + vref);
        ProcessorExpertVisiteQuestions processor = new ProcessorExpertVisiteQuestions(getApplicationContext(), extras, headers);
        processor.processQuery();

    }

}
