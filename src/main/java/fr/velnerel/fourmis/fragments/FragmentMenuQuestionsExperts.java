/*
 * Shows the three expert-question menu items and sends their clicks to the host activity, which
 * must be an ActivityMainTablet on tablets and a MainActivity otherwise. Loader 0 reads the
 * utility row to show the user-registration dialog once and to learn whether the exhibition is
 * closed. When a connection exists, pending questions are sent in a chain: an asynchronous query
 * checks whether any wait, the questions loader copies them into mQuestionsToSend, the auth loader
 * supplies the expo id and vref, and then sendQuestion posts the first entry. Each success removes
 * that entry and calls sendQuestion again until the map is empty, while the progress dialog stays
 * shown.
 */
package fr.velnerel.fourmis.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.ProgressDialogFragment;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;

/**
 * Contient les items pour poser une question, suivre ses questions et consulter les réponses.
 * Envoie aussi les questions en attente d'envoi lorsqu'une connexion est disponible.
 */
@SuppressLint("NewApi") public class FragmentMenuQuestionsExperts extends AbstractFragmentFourmi implements
         View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener, IReceiver{


    private final static String TAG = FragmentMenuQuestionsExperts.class.getSimpleName();
    private final static boolean DEBUG = true;

    /**
     * Loader ids. LOADER_AUTH is also passed as the token of the AsyncQueryHandler query, and
     * onQueryComplete ignores that token.
     */
    private static final int LOADER_FOURMISUTILS = 0;
    private static final int LOADER_AUTH = 1;
    private static final int LOADER_QUESTIONSTOSEND = 2;

    private FourmisItem mFourmisItemPoserQuestion;
    private FourmisItem mFourmisItemSuiviMesQuestions;
    private FourmisItem mFourmisItemConsulterReponses;

    /**
     * Starts true and is only ever set to false, when the utility row's mstatus equals the
     * fin_expo string. While it is false, the ask item shows mMessageExpo in a toast instead of
     * opening the question screen.
     */
    private boolean mIsExpoOpen = true;
    private String mMessageExpo = null;

    /**
     * Pending questions keyed by their _id in the QuestionToSend table. SparseArray keeps its keys
     * in ascending order, so index 0 holds the lowest id: with rows 4 and 7, question 4 is sent
     * first, then 7.
     */
    private final SparseArray<String> mQuestionsToSend = new SparseArray<>();


    /**
     * Both are read from the auth row and passed with every request. The sending chain only starts
     * once mVref is non-null.
     */
    private String mVref = null;
    private int mExpoId;

    private ResultReceiverFourmis mReceiver;
    private ProgressDialogFragment mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created on the thread running onCreate, which is the main thread. Web
        // service results therefore reach onReceiveQuerySuccess and onReceiveQueryFailure on that
        // thread.
        mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
        mDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.envoie_questions));
        // Not cancelable, so the user cannot close it during the chain. It is dismissed only by
        // sendQuestion when the map is empty, or by onReceiveQueryFailure.
        mDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_menu_questions_experts, container, false);

        mFourmisItemPoserQuestion = (FourmisItem) v.findViewById(R.id.item_poser_question);
        mFourmisItemSuiviMesQuestions = (FourmisItem) v.findViewById(R.id.item_suivi_questions);
        mFourmisItemConsulterReponses = (FourmisItem) v.findViewById(R.id.item_consulter_reponses);

        mFourmisItemPoserQuestion.setOnClickListener(this);
        mFourmisItemConsulterReponses.setOnClickListener(this);
        mFourmisItemSuiviMesQuestions.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader drops any earlier loader with this id, so the utility row is read again
        // each time the activity is created.
        getLoaderManager().restartLoader(LOADER_FOURMISUTILS, null, this);
        // Offline, pending questions stay in the table until a later onActivityCreated finds a
        // connection.
        if (FourmisUtils.checkConnection(getActivity())) {

            //Vérifie s'il reste des questions à envoyer
            Uri uriquery = FourmisContract.QuestionToSend.CONTENT_URI;
            AsyncQueryQuestionsToSend asyncquery = new AsyncQueryQuestionsToSend(getActivity().getContentResolver());
            // Runs off the main thread. Only the presence of a first row matters here, because the
            // rows themselves are read again by the questions loader.
            asyncquery.startQuery(LOADER_AUTH, null, uriquery, null, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {

        //Poser une question
        if(v == mFourmisItemPoserQuestion){
            // On tablets the host activity switches to another item; on phones it starts the
            // question activity. Either cast fails if the host is of the other type.
            if(mIsExpoOpen){
                //Si expo ouverte
                if (getResources().getBoolean(R.bool.isTablet)) {
                    ((ActivityMainTablet) getActivity()).selectItem(17);
                } else {
                    ((MainActivity) getActivity()).startActivityPoserQuestion();
                }
            } else {
                //Si expo fermée
                Toast toast = Toast.makeText(getActivity(),
                        mMessageExpo,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        //Mes questions
        else if(v == mFourmisItemSuiviMesQuestions){
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(16);
            } else {
                ((MainActivity) getActivity()).startActivityMesQuestions();
            }
        }

        //Consulter les réponses
        else if(v == mFourmisItemConsulterReponses){
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(8);
            } else {
                ((MainActivity) getActivity()).startActivityConsulterReponses();
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        // Returns null for an id other than the three constants.
        if (id == LOADER_FOURMISUTILS) {
            Uri uriFourmisUtils = FourmisContract.FourmiUtils.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uriFourmisUtils, null, null, null, null);
        } else if(id == LOADER_AUTH) {
            Uri uriAuth = FourmisContract.Auth.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uriAuth, null, null, null, null);
        } else if(id == LOADER_QUESTIONSTOSEND) {
            loader = new CursorLoader(getActivity(),
                    FourmisContract.QuestionToSend.CONTENT_URI,
                    null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // 0 is the value of LOADER_FOURMISUTILS.
        if(loader.getId() == 0) {
            if(cursor != null) {
                //Dialog d'enregistrement
                if(cursor.moveToFirst()){
                    int columnFirstConnect = cursor.getColumnIndex("firstconnect");
                    if (columnFirstConnect != -1) {
                        int first = cursor.getInt(columnFirstConnect);
                        // The flag is written as 1 before the dialog is shown, so the dialog
                        // appears only once. If the table has no row yet, the else branch below
                        // inserts one instead of updating.
                        if (first == 0) {
                            Uri uri = FourmisContract.FourmiUtils.CONTENT_URI;
                            ContentValues cv = new ContentValues();
                            cv.put("firstconnect", 1);
                            getActivity().getContentResolver().update(uri, cv, null, null);
                            showDialog();
                        }
                    }

                    //Expo ouverte ou fermée
                    int columnStatusExpo = cursor.getColumnIndex("mstatus");
                    if (columnStatusExpo != -1) {
                        String status = cursor.getString(columnStatusExpo);
                        // A null status leaves mIsExpoOpen unchanged.
                        if ((status != null) && (status.equals(getString(R.string.fin_expo)))) {
                            mIsExpoOpen = false;
                        }
                    }

                    //Récupérer le message de l'expo pour le cas ou elle serait fermé
                    int columnMessage = cursor.getColumnIndex("message");
                    if (columnMessage != -1) {
                        mMessageExpo = cursor.getString(columnMessage);
                    }

                }else {
                    Uri uri = FourmisContract.FourmiUtils.CONTENT_URI;
                    ContentValues cv = new ContentValues();
                    cv.put("firstconnect", 1);
                    getActivity().getContentResolver().insert(uri, cv);
                    showDialog();
                }
            }

        } else if(loader.getId() == LOADER_AUTH) {
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    //Recupere id de l'expo
                    int columnExpoid = cursor.getColumnIndex("expoid");

                    //Récupere le vref
                    int columnVref = cursor.getColumnIndex("vref");
                    // Both columns must exist before either value is read. A null vref stops here
                    // without sending, and the progress dialog stays shown.
                    if (columnExpoid != -1 && columnVref != -1) {
                        cursor.moveToFirst();
                        mVref = cursor.getString(columnVref);
                        mExpoId = cursor.getInt(columnExpoid);
                        if (mVref != null) {
                            sendQuestion();
                        }
                    }
                }
                cursor.close();
            }

        } else if(loader.getId() == LOADER_QUESTIONSTOSEND) {
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    int colId = cursor.getColumnIndex("_id");
                    int colQuestion = cursor.getColumnIndex("questiontosend");
                    if (colId != -1 && colQuestion != -1) {
                        // Copies every row into the map. An _id that is already present has its
                        // text replaced.
                        for(int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            mQuestionsToSend.append(cursor.getInt(colId), cursor.getString(colQuestion));
                        }
                    }
                    cursor.close();
                    // The loader is destroyed once its rows are copied, so this cursor can no
                    // longer deliver rows for it. The auth loader is then restarted so vref and
                    // the expo id are read after the map is filled, which sendQuestion needs.
                    getLoaderManager().destroyLoader(LOADER_QUESTIONSTOSEND);
                    //Puis on recupere le vref
                    getLoaderManager().restartLoader(LOADER_AUTH, null, this);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    //Show dialog
    private void showDialog() {
        // Asks whether the user wants to register. Both buttons are handled by
        // onClick(DialogInterface, int).
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.text_dialog_enregistrer_user));
        builder.setPositiveButton(R.string.oui_button, this);
        builder.setNegativeButton(R.string.non_button, this);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes opens the registration screen, using the same tablet/phone split as the menu items.
        // No only closes the dialog.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            //Envoyer vers l'enregistrement de l'utilisateur
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(12);
            } else {
                ((MainActivity) getActivity()).startActivityEnregisterUser();
            }
        }else if(which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
        switch (queryType) {
            case R.string.query_expertcreatequestion:
                //Suppression de la question
                int id = resultData.getInt(getString(R.string.intent_extra_id_questiontosend));
                // The id comes back in the result bundle, as passed by sendQuestion. It is removed
                // from the map right away, so the next sendQuestion picks the next-lowest id while
                // the row is deleted in the background.
                mQuestionsToSend.remove(id);
                //Suppression en base
                if (Build.VERSION.SDK_INT > 11) {
                    new AsyncTaskRemoveQuestion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                } else {
                    new AsyncTaskRemoveQuestion().execute(id);
                }

                sendQuestion();
                break;
        }
    }

    /**
     * On failure the chain stops: the question stays in the map and in the database, and the
     * dialog goes.
     */
    @Override
    public void onReceiveQueryFailure(int queryType, String error) {
        // The isFragmentAttached check comes before any getActivity or getString call.
        if (queryType == R.string.query_expertcreatequestion && isFragmentAttached()) {
            Toast.makeText(getActivity(), getString(R.string.question_non_envoyee), Toast.LENGTH_LONG).show();
            mDialog.dismiss();
        }
    }

    //Envoie une question
    private void sendQuestion() {
        // Once detached, nothing is sent and the chain stops.
        if (isFragmentAttached()) {
            // An empty map ends the chain: with rows 4 and 7, the third call, made after both
            // successes, lands here and dismisses the dialog.
            if(mQuestionsToSend.size() == 0) {
                if(mDialog != null) {
                    mDialog.dismiss();
                }
            } else {
                // Sends only the first entry: its text is valueAt(0), and keyAt(0) is the id
                // returned on success. The receiver routes the answer back to this fragment.
                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertCreateQuestion(mReceiver
                        , "expertcreatequestion"
                        , "v3"
                        , "fourmi"
                        , mExpoId
                        , mQuestionsToSend.valueAt(0)
                        , mVref
                        , mQuestionsToSend.keyAt(0));
            }
        }
    }

    //Recupère les questions à envoyer
    private void startLoaderQuestionsToSend() {
        // Restarting rather than reusing the loader rereads the table each time a pass starts.
        getLoaderManager().restartLoader(LOADER_QUESTIONSTOSEND, null, this);
    }

    private class AsyncQueryQuestionsToSend extends AsyncQueryHandler {

        public AsyncQueryQuestionsToSend(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The dialog is shown and the questions loader started only when at least one row
            // exists and the fragment is attached. The cursor is closed whether or not it had
            // rows.
            super.onQueryComplete(token, cookie, cursor);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    if (isFragmentAttached()) {
                        mDialog.show(getFragmentManager(), getResources().getString(R.string.progress_dialog));
                        startLoaderQuestionsToSend();
                    }
                }
                cursor.close();
            }
        }
    }

    private class AsyncTaskRemoveQuestion extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // If the fragment is detached when the task runs, no delete happens, and the row is
            // found again by a later load of the table.
            if (isFragmentAttached() && getActivity() != null && params.length > 0) {
                int id = params[0];

                //Suppression en base
                Uri uri = FourmisContract.QuestionToSend.CONTENT_URI;
                // Deletes only the row whose _id matches the sent question.
                String where = "_id=?";
                String[] selectionArgs = new String[] {String.valueOf(id)};
                getActivity().getContentResolver().delete(uri, where, selectionArgs);
            }
            return null;
        }
    }
}
