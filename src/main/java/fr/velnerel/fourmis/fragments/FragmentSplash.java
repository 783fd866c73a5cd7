package fr.velnerel.fourmis.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivitySplash;
import fr.velnerel.fourmis.parser.ParserDatas;
import fr.velnerel.fourmis.parser.ParserExpertAuteurs;
import fr.velnerel.fourmis.parser.ParserExpertQuestions;
import fr.velnerel.fourmis.parser.ParserExpertThematiques;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;

@SuppressLint("NewApi")
public class FragmentSplash extends AbstractFragmentFourmi implements IReceiver, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FragmentSplash.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String START_PARSE = "start parse";

    private static final int END_SPLASH = 10;

    // Constantes des Loader (query)
    private static final int LOADER_AUTH = 0;
    private static final int LOADER_BADGE = 1;
    private static final int LOADER_FICHE = 2;
    private static final int LOADER_EXPERTSQUESTIONS = 3;
    private static final int LOADER_QUESTIONNAIRE = 4;
    private static final int LOADER_QUESTIONSTOSEND = 6;
    private static final int LOADER_DATELOADQUESTIONS = 8;
    private static final int LOADER_AUTEURS = 9;
    private static final int LOADER_THEMATIQUES = 10;

    private static final String mAliasMaxDate = "lastdate";

    private Context mContext;

    /**
     * Set once the user step is settled: the Auth row was read, the badge or auth request failed,
     * or no network was available to create a badge.
     */
    private boolean mIsLoadInfosUserFinished = false;
    /**
     * Set only by the END_SPLASH message, so the splash always lasts at least 2000 ms, even when
     * every load ends sooner.
     */
    private boolean mIsEndTime = false;
    private boolean mIsFicheParse = false;
    private boolean mIsExpertQuestionsParse = false;
    private boolean mIsQuestionsParse = false;
    private boolean mIsAuteursParse = false;
    private boolean mIsThematiquesParse = false;
    /**
     * Set when the send queue is empty, or right away when offline, since queued questions can
     * only be sent over the network.
     */
    private boolean mIsSendSaveQuestions = false;
    /**
     * Set when the experttheme request ends (success or failure), or right away when offline,
     * because no local loader exists for it.
     */
    private boolean mExpertThemeEnd = false;
    /**
     * Saved in onSaveInstanceState so that, after the fragment is recreated, the expert questions
     * are not parsed and inserted a second time.
     */
    private boolean mIsStartParseExpertQuestions = false;

    private String mBadge = null;
    private String mVref = null;
    private int mExpoId;

    /**
     * Queue of questions waiting to be sent, keyed by their QuestionToSend _id. Questions are sent
     * one at a time, always the entry at index 0. Each success removes that key and sends the next
     * one, until the queue is empty.
     */
    private final SparseArray<String> mQuestionsToSend = new SparseArray<String>();

    private ResultReceiverFourmis mReceiver;

    // //////////////////////////// ANDROID OVERRIDE METHODS //////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results are posted through a Handler built on this thread, so the IReceiver callbacks
        // run on the main thread, where loaders and flags can be touched.
        mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Récuperation de la vue
        View v = inflater.inflate(R.layout.layout_splash, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Only this flag is restored. The other completion flags start false again and are
            // rebuilt by the loaders restarted below.
            mIsStartParseExpertQuestions = savedInstanceState.getBoolean(START_PARSE);
        }
        // Used by AsyncTaskRemoveQuestion and the dateload update, which may run after
        // getActivity() is no longer usable.
        mContext = getActivity();

        // Chargement de l'User
        getLoaderManager().restartLoader(LOADER_AUTH, null, this);

        // Chargement des données Fiche de l'expert
        getLoaderManager().restartLoader(LOADER_FICHE, null, this);
        // Chargement des questions de l'arbre expert
        getLoaderManager().restartLoader(LOADER_EXPERTSQUESTIONS, null, this);
        // Chargement des questions de l'arbre
        getLoaderManager().restartLoader(LOADER_QUESTIONNAIRE, null, this);


        // Téléchargement des données expert si le téléphone est connecté, sinon chargement local
        if (FourmisUtils.checkConnection(getActivity())) {
            // Téléchargement des auteurs
            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertAuteurs(mReceiver, "expertauteurs",
                    "v3", "fourmi");
            // Téléchargement des thematiques
            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertThematique(mReceiver, "expertthematiques",
                    "v3", "fourmi");
            // Téléchargement des expertsthemes
            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertTheme(mReceiver, "experttheme",
                    "v3", "fourmi");
        } else {
            // Chargement des auteurs
            getLoaderManager().restartLoader(LOADER_AUTEURS, null, this);
            // Chargement des thematiques
            getLoaderManager().restartLoader(LOADER_THEMATIQUES, null, this);
            // On considére les propositions de question comme traitée
            mIsSendSaveQuestions = true;
            // Offline, authors and thematiques come from local tables through loaders. The two
            // flags that depend on the network are set here, or finSplash would wait for them
            // forever.
            mExpertThemeEnd = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // message qui met fin au splash
        mHandler.sendEmptyMessageDelayed(END_SPLASH, 2000);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeMessages(END_SPLASH);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super, so the flag is in the bundle that super passes on.
        outState.putBoolean(START_PARSE, mIsStartParseExpertQuestions);
        super.onSaveInstanceState(outState);
    }

    // //////////////////////////// IRECEIVER METHODS //////////////////////////////////
    @Override
    public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
        switch (queryType) {
            // La création du badge a réussi, on charge les valeurs à intégrer en BD
            case R.string.query_badge:
                // The badge was created on the server and stored locally. Reading it back starts
                // the passe request with that badge value.
                getLoaderManager().restartLoader(LOADER_BADGE, null, this);
                break;
            // Récupération des données de l'user effectuée, on recharge l'User depuis la BD
            case R.string.query_auth:
                getLoaderManager().restartLoader(LOADER_AUTH, null, this);
                break;
            // récupération de la passe en réussite, maintenant on récupére l'user
            case R.string.query_passe:
                // On lance la requête auth afin de récupérer l'User
                if (mBadge != null) {
                    // Chain: creebadge, then LOADER_BADGE, then passe, then auth, then LOADER_AUTH
                    // again. On that second read the Auth table has a row, so the user step can
                    // finish.
                    WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryAuth(mReceiver, "auth",
                            "v3", mBadge);
                }
                break;
            case R.string.query_expert_auteurs:
                mIsAuteursParse = true;
                finSplash();
                break;
            case R.string.query_expert_thematiques:
                mIsThematiquesParse = true;
                finSplash();
                break;
            case R.string.query_expertcreatequestion:
                // On supprime la question qui vient d'étre envoyer de la BD et de la map
                int id = resultData.getInt(getString(R.string.intent_extra_id_questiontosend));
                // Removed from memory here, and from the table in the background. If the delete
                // were skipped, the question would be read and sent again on the next start.
                mQuestionsToSend.remove(id);
                // From API 11 on, execute() runs tasks one after another. The thread pool lets the
                // delete run alongside the parse tasks.
                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new AsyncTaskRemoveQuestion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                } else {
                    new AsyncTaskRemoveQuestion().execute(id);
                }
                // On renvoie une question
                sendQuestion();
                break;
            case R.string.query_experttheme:
                mExpertThemeEnd = true;
                finSplash();
                break;
        }
    }

    @Override
    public void onReceiveQueryFailure(int queryType, String errorMessage) {
        switch (queryType) {
            case R.string.query_badge:
                // If the badge, passe or auth request fails, the user step is still marked done, so
                // the splash can continue without a user; without a visit no queued question can be
                // sent either.
                mIsLoadInfosUserFinished = true;
                mIsSendSaveQuestions = true;
                finSplash();
                break;
            case R.string.query_passe:
            case R.string.query_auth:
                mIsLoadInfosUserFinished = true;
                mIsSendSaveQuestions = true;
                finSplash();
                break;
            case R.string.query_expert_auteurs:
                // Le parse des auteurs est finc, même échouer donc on autorise le main a se lancer
                mIsAuteursParse = true;
                finSplash();
                break;
            case R.string.query_expert_thematiques:
                // Le parse des thematiques est fini, même échouer donc on autorise le main a se lancer
            	mIsThematiquesParse = true;
                finSplash();
                break;
            case R.string.query_expertcreatequestion:
                // L'envoi de la question a échouer, même échouer donc on autorise le main a se lancer
            	mIsSendSaveQuestions = true;
                finSplash();
                break;
            case R.string.query_experttheme:
                // Le parse des experttheme est fini, même échouer donc on autorise le main a se lancer
            	mExpertThemeEnd = true;
                finSplash();
                break;
        }
    }

    // //////////////////////////// LOADER METHODS ///////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Définition des paramétres
        Loader<Cursor> loader = null;
        Uri uri;
        if (id == LOADER_AUTH) {
            // Récupére l'User
            uri = FourmisContract.Auth.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if (id == LOADER_BADGE) {
            // Récupére le badge
            uri = FourmisContract.Badge.CONTENT_URI;
            // Only the "badge" column is needed; onLoadFinished reads it by name.
            String[] select = new String[] { "badge" };
            loader = new CursorLoader(getActivity(), uri, select, null, null, null);
        } else if (id == LOADER_FICHE) {
            // Récupération de la table Fiche
            uri = FourmisContract.Fiche.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if (id == LOADER_EXPERTSQUESTIONS) {
            // Récupération de la table ExpertQuestion
            uri = FourmisContract.ExpertQuestion.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if (id == LOADER_QUESTIONNAIRE) {
            // Récupération de la table Question
            uri = FourmisContract.Question.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if(id ==LOADER_QUESTIONSTOSEND){
            // récupération de la table QuestionToSend
            uri= FourmisContract.QuestionToSend.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if (id == LOADER_DATELOADQUESTIONS) {
            // Récupération de la max date des questions
            uri = FourmisContract.ExpertQuestion.CONTENT_URI;
            // The aggregate is aliased to mAliasMaxDate so onLoadFinished can find the column by
            // that name.
            String[] select = { "Max(lastmod) " + mAliasMaxDate };
            loader = new CursorLoader(getActivity(), uri, select, null, null, null);
        } else if (id == LOADER_AUTEURS) {
            // Récupération de la table Auteurs
            uri = FourmisContract.Auteur.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        } else if (id == LOADER_THEMATIQUES) {
            // Récupération de la table Thematiques
            uri = FourmisContract.Thematique.CONTENT_URI;
            loader = new CursorLoader(getActivity(), uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_AUTH) {
            if (cursor != null) {
                // Cas ou l'user n'éxiste pas, on creer le badge
                if (cursor.getCount() == 0) {
                    // on vérifie que le téléphone est connecté
                    if (FourmisUtils.checkConnection(getActivity())) {
                        // On creer le badge
                        WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryBadge(mReceiver, "creebadge",
                                "v3", 21);
                    }// On ne peut pas chercher le badge
                    else {
                        mIsLoadInfosUserFinished = true;
                        finSplash();
                    }
                } else {
                    // Recherche des colonnes d'id
                    int idExpoId = cursor.getColumnIndex("expoid");
                    int idVRef = cursor.getColumnIndex("vref");
                    // If either column is missing, no queue is loaded.
                    if (idExpoId != -1 && idVRef != -1) {
                        // On recupére le vref et l'expoid en table
                        cursor.moveToFirst();
                        mVref = cursor.getString(idVRef);
                        mExpoId = cursor.getInt(idExpoId);
                        // Queued questions are loaded only when a vref exists, because each send
                        // needs it.
                        if (mVref != null) {
                            getLoaderManager().restartLoader(LOADER_QUESTIONSTOSEND, null, this);
                        }

                    }
                    // Without a vref there is no queue to send
                    if (mVref == null) {
                        mIsSendSaveQuestions = true;
                    }
                    mIsLoadInfosUserFinished = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsLoadInfosUserFinished = true;
                finSplash();
            }
        } else
        // Récupére le Badge en local, on envoie une requete passe pour 1 BG1/card
        if (loader.getId() == LOADER_BADGE) {
            // Without a badge row, the user step ends here. With a null badge value nothing is
            // sent and the flag stays unset.
            if (cursor != null && cursor.moveToFirst()) {
                mBadge = cursor.getString(cursor.getColumnIndex("badge"));
                // On envoie au WebService la passe, afin d'avoir les informations du BGA
                if (mBadge != null) {
                    WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryPasse(mReceiver, "passe",
                            "v3", 21, mBadge, "couleur");
                }
                cursor.close();
            } else {
                mIsLoadInfosUserFinished = true;
                finSplash();
            }
        } else
        // si loader docexpert finit et exécute le parse de la table fiche
        if (loader.getId() == LOADER_FICHE) {
            if (cursor != null) {
                // An empty table means first launch, so the bundled raw JSON is parsed into it. A
                // table that already has rows counts as loaded at once.
                if (!cursor.moveToFirst()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncParseJsonFiche().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncParseJsonFiche().execute();
                    }
                } else {
                    mIsFicheParse = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsFicheParse = true;
                finSplash();
            }
        } else

        // si loader docexpertquestion finit et exécute le parse de la table des questions d'expertises
        if (loader.getId() == LOADER_EXPERTSQUESTIONS) {
            if (cursor != null) {

                if (!cursor.moveToFirst()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncParseJsonExpertQuestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncParseJsonExpertQuestions().execute();
                    }
                } else {
                    mIsExpertQuestionsParse = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsExpertQuestionsParse = true;
                finSplash();
            }
        } else

        // si loader docques finit et exécute le parse de la table question
        if (loader.getId() == LOADER_QUESTIONNAIRE) {
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncParseJsonQuestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncParseJsonQuestions().execute();
                    }
                } else {
                    mIsQuestionsParse = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsQuestionsParse = true;
                finSplash();
            }
        } else if (loader.getId() == LOADER_QUESTIONSTOSEND) {
            if (cursor != null && cursor.moveToFirst()) {
                // On recupére les colonnes spécifiques de la base de donnée
                int idcolumn = cursor.getColumnIndex("_id");
                int questiontosend = cursor.getColumnIndex("questiontosend");
                if (idcolumn != -1 && questiontosend != -1) {
                    // Each row becomes one queue entry. With duplicate _id keys, append leaves the
                    // last value read.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        mQuestionsToSend.append(cursor.getInt(idcolumn), cursor.getString(questiontosend));
                    }
                }
                cursor.close();
                LoaderManager lm = getLoaderManager();
                // Destroyed so the loader does not fire again when the table changes as sent
                // questions are deleted. That would load them into the queue again and send them
                // twice.
                lm.destroyLoader(LOADER_QUESTIONSTOSEND);
                sendQuestion();
            } else {
                mIsSendSaveQuestions = true;
                finSplash();
            }
        } else
        // Cas ou l'on récupére le max de lastmod dans la table ExpertQuestion
        if (loader.getId() == LOADER_DATELOADQUESTIONS) {
            if (cursor != null) {
                // On récupère la dernière date
                int maxLastModColumn = cursor.getColumnIndex(mAliasMaxDate);
                String maxLastMod;
                // MAX over an empty table gives one row holding null. In that case null is stored
                // as dateload.
                if (cursor.moveToFirst() && maxLastModColumn != -1) {
                    maxLastMod = cursor.getString(maxLastModColumn);
                    ContentValues cv = new ContentValues();
                    cv.put("dateload", maxLastMod);
                    // Et on la sauvegarde en base
                    mContext.getContentResolver().update(FourmisContract.FourmiUtils.CONTENT_URI, cv, null, null);
                }
                cursor.close();
                LoaderManager lm = getLoaderManager();
                // Destroyed for the same reason: later writes to ExpertQuestion must not fire this
                // again.
                lm.destroyLoader(LOADER_DATELOADQUESTIONS);
                // The expert questions flag is already set in onPostExecute, so this call only
                // checks whether every other step is done.
                finSplash();
            } else {
                finSplash();
            }
        } else
        // Cas ou l'on veut parser les auteurs
        if (loader.getId() == LOADER_AUTEURS) {
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncParseJsonAuteurs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncParseJsonAuteurs().execute();
                    }
                } else {
                    mIsAuteursParse = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsAuteursParse = true;
                finSplash();
            }
        } else
        // Cas ou l'on veut parser les thematiques
        if (loader.getId() == LOADER_THEMATIQUES) {
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncParseJsonThematiques().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncParseJsonThematiques().execute();
                    }
                } else {
                    mIsThematiquesParse = true;
                    finSplash();
                }
                cursor.close();
            } else {
                mIsThematiquesParse = true;
                finSplash();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    // //////////////////////////// PRIVATE METHODS //////////////////////////////////

    // Fonction qui lance l'activité principale
    private void finSplash() {
        // On vérifie que les chargements sont terminés ainsi que l'animation
        // On vérifie que l'on est attaché pour éviter un crash sur getActivity()
        if (mIsLoadInfosUserFinished && mIsEndTime && mIsFicheParse && mIsQuestionsParse
                && mIsAuteursParse && mIsThematiquesParse && mIsSendSaveQuestions && mIsExpertQuestionsParse && mExpertThemeEnd && getActivity()!=null) {
            ((ActivitySplash) getActivity()).startMainActivity();
        }
    }

    private void sendQuestion(){
        // Permet de regarder si un question est présente dans la table, afin de la sendre
        if(mQuestionsToSend.size()==0){
            // pas de question à envoyer, on execute la suite du parcours
            mIsSendSaveQuestions=true;
            finSplash();
        }
        else{
            // On doit envoyer des question au serveur
            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertCreateQuestion(
                    mReceiver, "expertcreatequestion", "v3", "fourmi",
                    mExpoId, mQuestionsToSend.valueAt(0),mVref,mQuestionsToSend.keyAt(0));
        }
    }

    // méthode appelée après le parse des questions expert, charge la date max des questions
    private void loadDateQuestions(){
        // If the fragment is detached, the max date is not saved, and only the completion check
        // runs.
        if(isFragmentAttached()){
            getLoaderManager().restartLoader(LOADER_DATELOADQUESTIONS, null, this);
        }
        else
        {
            finSplash();
        }
    }

    // //////////////////////////// PRIVATE INNER CLASS //////////////////////////////
    private class AsyncParseJsonFiche extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The parse runs only while attached, because it needs getActivity() for the resolver
            // and raw resources. If detached, the flag is still set in onPostExecute.
            if (isFragmentAttached()) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                ParserDatas parser = new ParserDatas();
                InputStream dataIS = getActivity().getApplicationContext().getResources().openRawResource(R.raw.fourmis);
                parser.parseAndInsert(dataIS, contentResolver);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so flags are set and finSplash is called
            // there, never from the background thread.
            mIsFicheParse = true;
            finSplash();
        }
    }

    private class AsyncParseJsonExpertQuestions extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The flag is set before parsing starts. A second task, for example after a
            // recreation, then skips the insert instead of doubling the rows.
            if (isFragmentAttached()&&!mIsStartParseExpertQuestions) {
                mIsStartParseExpertQuestions = true;
                ContentResolver contentResolver = getActivity().getContentResolver();
                ParserExpertQuestions parser = new ParserExpertQuestions();
                InputStream dataIS = getActivity().getApplicationContext().getResources().openRawResource(R.raw.fourmis_questions);
                parser.parseAndInsert(dataIS, contentResolver);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mIsExpertQuestionsParse = true;
            // The max date is saved only after the insert, so it reflects the questions that were
            // just parsed.
            loadDateQuestions();
        }
    }

    private class AsyncParseJsonQuestions extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (isFragmentAttached()) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                ParserDatas parser = new ParserDatas();
                InputStream dataIS = getActivity().getApplicationContext().getResources().openRawResource(R.raw.tree);
                parser.parseAndInsert(dataIS, contentResolver);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mIsQuestionsParse = true;
            finSplash();
        }
    }

    // Classe qui permet de parser les auteurs
    private class AsyncParseJsonAuteurs extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (isFragmentAttached()) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                ParserExpertAuteurs parser = new ParserExpertAuteurs();
                InputStream dataIS = getActivity().getApplicationContext().getResources().openRawResource(R.raw.fourmis_auteurs);
                parser.parseAndInsert(dataIS, contentResolver);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mIsAuteursParse = true;
            finSplash();
        }
    }

    private class AsyncParseJsonThematiques extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (isFragmentAttached()) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                ParserExpertThematiques parser = new ParserExpertThematiques();
                InputStream dataIS = getActivity().getApplicationContext().getResources().openRawResource(R.raw.fourmis_thematiques);
                parser.parseAndInsert(dataIS, contentResolver);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mIsThematiquesParse = true;
            finSplash();
        }
    }

    private class AsyncTaskRemoveQuestion extends AsyncTask<Integer,Void,Void>{

        @Override
        protected Void doInBackground(Integer... ints) {
        	// mContext is used rather than getActivity(), because the delete can still be running
        	// after the fragment has been detached.
        	if(mContext!=null){
                if(ints.length>0){
        	        // Only the first argument is used. The row whose _id matches it is deleted.
        	        int id = ints[0];
        	        String selection = "_id=?";
        	        String[] selectionArgs = { String.valueOf(id) };
        	        mContext.getContentResolver()
        	 				.delete(FourmisContract.QuestionToSend.CONTENT_URI, selection, selectionArgs);
                }
        	}
            return null;
        }
    }

    /**
     * Handler for the delayed END_SPLASH message sent from onStart. It runs on the main thread,
     * where the fragment was created.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only END_SPLASH is handled. It marks the minimum display time as over.
            if (msg.what == END_SPLASH) {
                mIsEndTime = true;
                finSplash();
            }
        }
    };
}
