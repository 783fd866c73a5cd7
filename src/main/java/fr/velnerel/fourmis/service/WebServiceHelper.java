/*
 * Routes the app's web-service queries through one shared object: each start method cancels the
 * processor already tracked for that query kind, builds a parameter Bundle via QueryContract, and
 * hands it to startService. In normal mode that sends an Intent to ServiceQuery; in test mode no
 * Intent is sent and a canned result is posted to the ResultReceiver after a delay instead.
 * Running processors are tracked in one field per query kind, keyed by the same R.string id used
 * as the query type. setQuery fills these fields and removeProcessor clears them, so a cancel only
 * reaches a processor that was registered through setQuery. Queued work goes through a single
 * AsyncQueryManager built in the constructor.
 */
package fr.velnerel.fourmis.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import fr.velnerel.androkit.network.manager.AsyncQueryManager;
import fr.velnerel.androkit.network.manager.model.QueryPriority;
import fr.velnerel.androkit.network.manager.processor.AbstractProcessorQuery;
import fr.velnerel.androkit.network.manager.processor.IProcessorQuery;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.processor.AbstractStreamProcessorQuery;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

public final class WebServiceHelper {

    private static final String TAG = WebServiceHelper.class.getSimpleName();

    private static final boolean DEBUG = true;

    private static final boolean VERBOSE = true;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile WebServiceHelper mInstance;

    /**
     * Kept for the singleton's lifetime: it resolves the string resources used as Intent extra
     * keys and starts ServiceQuery.
     */
    private final Context mContext;

    private final AsyncQueryManager mAsyncQueryManager;

    /**
     * When true, startService skips the real service and replays mTestModeResult through
     * manageTestMode.
     */
    private boolean mIsTestMode;

    private boolean mPushEnabled = true;

    /**
     * Starts as NONE, which manageTestMode's switch has no branch for, so test mode sends nothing
     * until another result is configured.
     */
    private TestModeResult mTestModeResult;

    /**
     * Each AbstractStreamProcessorQuery field from here on holds at most one processor for one
     * query kind. It is set by setQuery, cleared by removeProcessor, and cancelled and nulled by
     * the matching cancel method before a new query of that kind starts.
     */
    private AbstractStreamProcessorQuery mQueryBadge;

    private AbstractStreamProcessorQuery mQueryAuth;

    private AbstractStreamProcessorQuery mQueryPasse;

    private AbstractStreamProcessorQuery mQueryExpertAuteurs;

    private AbstractStreamProcessorQuery mQueryExpertThematiques;

    private AbstractStreamProcessorQuery mQueryAddBadge;

    private AbstractStreamProcessorQuery mQueryAddUser;

    private AbstractStreamProcessorQuery mQueryExpertCreateQuestion;

    private AbstractStreamProcessorQuery mQueryStats;

    private AbstractStreamProcessorQuery mQueryExpertQuestions;

    private AbstractStreamProcessorQuery mQueryVisites;

    private AbstractStreamProcessorQuery mQueryExpertVisitesQuestions;

    private AbstractStreamProcessorQuery mQueryExpertQuestionsIds;

    private AbstractStreamProcessorQuery mQueryEnregPush;

    private AbstractStreamProcessorQuery mQueryExpertTheme;

    /**
     * Set by setQuery and cleared by removeProcessor under R.string.query_stats_get;
     * cancelQueryStatsSet also cancels whatever it holds, so startQueryStatsSet replaces it.
     */
    private AbstractStreamProcessorQuery mQueryStatsGet;

    private WebServiceHelper(Context context) {
        mContext = context;
        mIsTestMode = false;
        mTestModeResult = new TestModeResult(TestModeResultType.NONE);

        // The manager is built with its cache enabled and the builder's current-task limit set to
        // 5; enqueueQuery is its only producer.
        mAsyncQueryManager = new AsyncQueryManager.Builder(mContext).setEnableCache(true).setMaxNumberOfCurrentTask(5).build();
    }

    /**
     * Retrieve the singleton instance
     *
     * @return Instance of the singleton
     */
    public static WebServiceHelper getInstance(Context context) {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (WebServiceHelper.class) {
                if (mInstance == null) {
                    // Only the context from the first call is stored; contexts passed on later
                    // calls are ignored.
                    mInstance = new WebServiceHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Sends the configured mock result to the receiver 500 ms after the call, from the Timer's
     * background thread rather than the caller's. Each call creates a new Timer. Nothing is sent
     * if the receiver is null, the type is null, or the type is NONE.
     */
    protected void manageTestMode(final ResultReceiver receiver) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The type is read when the task runs, not when it was scheduled, so a
                // setTestModeResult call during the 500 ms delay changes what is sent.
                if (receiver != null && mTestModeResult.getType() != null) {
                    Bundle resultData = new Bundle();
                    switch (mTestModeResult.getType()) {
                        case NULL:
                            // The codes sent are the R.integer resource ids themselves, not values
                            // read from resources, so receivers must compare resultCode against
                            // the same ids.
                            receiver.send(R.integer.query_result_code_failure, null);
                            break;
                        case EMPTY:
                            // EMPTY forwards the stored bundle, which is Bundle.EMPTY unless the
                            // two-argument constructor supplied another.
                            receiver.send(R.integer.query_result_code_failure, mTestModeResult.getBundle());
                            break;
                        case OK:
                            receiver.send(R.integer.query_result_code_ok, mTestModeResult.getBundle());
                            break;
                        case FAILURE:
                            // Reference comparison: a result built with the one-argument
                            // constructor still holds the Bundle.EMPTY instance and takes this
                            // branch. For example, new TestModeResult(FAILURE) yields a bundle
                            // whose error-message key maps to "Mock test error".
                            if (mTestModeResult.getBundle() == Bundle.EMPTY) {
                                resultData.putString(mContext.getString(R.string.receiver_result_data_key_error_message), "Mock test error");
                                receiver.send(R.integer.query_result_code_failure, resultData);
                            } else {
                                receiver.send(R.integer.query_result_code_failure, mTestModeResult.getBundle());
                            }
                            break;
                    }
                }
            }
        };
        // The task is scheduled once with no repeat period.
        timer.schedule(task, 500);
    }

    public boolean isTestMode() {
        return mIsTestMode;
    }

    public void setTestMode(boolean testMode) {
        mIsTestMode = testMode;
    }

    /**
     * Returns the configured result type, not a boolean as the name suggests.
     */
    public TestModeResultType isTestResultType() {
        return mTestModeResult.getType();
    }

    /**
     * Replaces the canned result without changing whether test mode is on, unlike
     * configureTestMode.
     */
    public void setTestModeResult(TestModeResult testResult) {
        mTestModeResult = testResult;
    }

    /**
     * Turns test mode on and sets its result in one call, so the next start call already uses the
     * new result.
     */
    public void configureTestMode(TestModeResult testResult) {
        mIsTestMode = true;
        mTestModeResult = testResult;
    }

    /**
     * Cancelling first keeps at most one badge query tracked at a time. The ref, question id and
     * body extras are null, 0 and null.
     */
    public void startQueryBadge(ResultReceiver resultReceiver, String token, String id_badge, int id_expo) {
        cancelQueryBadge();
        Bundle parameters = QueryContract.QueryBadge.buildParameters(token, id_badge, id_expo);
        startService(parameters, R.string.query_badge, resultReceiver, null, 0, null);
    }

    /**
     * buildParameters takes udid before apptoken here, unlike the other builders, which take
     * apptoken first.
     */
    public void startQueryExpertTheme(ResultReceiver resultReceiver, String apptoken, String udid, String uid) {
        cancelQueryExpertTheme();
        Bundle parameters = QueryContract.QueryExpertTheme.buildParameters(udid, apptoken, uid);
        startService(parameters, R.string.query_experttheme, resultReceiver, null, 0, null);
    }

    /**
     * The only start method that passes a JSON body as the Intent's bodyjson extra; its parameter
     * bundle is built from no arguments.
     */
    public void startQueryEnregPush(ResultReceiver resultReceiver, String bodyjson) {
        cancelQueryEnregPush();
        Bundle parameters = QueryContract.QueryEnregistrementPush.buildParameters();
        startService(parameters, R.string.query_enregistrementpush, resultReceiver, null, 0, bodyjson);
    }

    /**
     * bodyjson goes into the parameter Bundle rather than the bodyjson extra, and the query type
     * sent is R.string.query_stats_get, the same id whose tracked processor cancelQueryStatsSet
     * clears.
     */
    public void startQueryStatsSet(ResultReceiver resultReceiver, long visit_id, String session, double lat, double lng, String bodyjson) {
        cancelQueryStatsSet();
        Bundle parameters = QueryContract.QueryStatsSet.buildParameters(visit_id, session, lat, lng, bodyjson);
        startService(parameters, R.string.query_stats_get, resultReceiver, null, 0, null);
    }

    /**
     * ref_id_visit is not part of the parameters; it travels as the ref extra. For example, "v42"
     * is sent as ref "v42", with idQuestion 0 and bodyjson null.
     */
    public void startQueryVisites(ResultReceiver resultReceiver, String apitoken, String udid, String ref_id_visit) {
        cancelQueryVisites();
        Bundle parameters = QueryContract.QueryVisites.buildParameters(apitoken, udid);
        startService(parameters, R.string.query_visites, resultReceiver, ref_id_visit, 0, null);
    }

    public void startQueryExpertQuestionsIds(ResultReceiver resultReceiver, String uid, String apptoken, String udid) {
        cancelQueryExpertQuestionsIds();
        Bundle parameters = QueryContract.QueryExpertQuestionsIds.buildParameters(uid, apptoken, udid);
        startService(parameters, R.string.query_expertquestionsids, resultReceiver, null, 0, null);
    }

    /**
     * The only start method that passes a non-zero question id extra; idQuestion and ref_id_visit
     * travel outside the parameter Bundle.
     */
    public void startQueryExpertCreateQuestion(ResultReceiver resultReceiver, String apptoken, String udid, String uid, int expoid, String questionAuth, String ref_id_visit, int idQuestion) {
        cancelQueryExpertCreateQuestion();
        Bundle parameters = QueryContract.QueryExpertCreateQuestion.buildParameters(apptoken, udid, uid, expoid, questionAuth);
        startService(parameters, R.string.query_expertcreatequestion, resultReceiver, ref_id_visit, idQuestion, null);
    }

    /**
     * Public, unlike the other cancel methods, so callers can also stop this query without
     * starting a new one.
     */
    public void startQueryExpertVisitesQuestion(ResultReceiver resultReceiver, String apptoken, String udid, int expoId, String uid, String ref_id_visit) {
        cancelQueryExpertVisitesQuestions();
        Bundle parameters = QueryContract.QueryExpertVisitesQuestions.buildParameters(apptoken, udid, uid, expoId);
        startService(parameters, R.string.query_expertvisitesquestions, resultReceiver, ref_id_visit, 0, null);
    }

    public void startQueryStats(ResultReceiver resultReceiver, String apptoken, String udid, int id_expo, String ref_id_visit) {
        cancelQueryStats();
        Bundle parameters = QueryContract.QueryStats.buildParameters(apptoken, udid, id_expo);
        startService(parameters, R.string.query_stats, resultReceiver, ref_id_visit, 0, null);
    }

    public void startQueryAddUser(ResultReceiver resultReceiver, String apptoken, String udid, String name, String email) {
        cancelQueryAddUser();
        Bundle parameters = QueryContract.QueryAddUser.buildParameters(apptoken, udid, name, email);
        startService(parameters, R.string.query_add_user, resultReceiver, null, 0, null);
    }

    public void startQueryAddBadge(ResultReceiver resultReceiver, String apptoken, String udid, String code, String ref_id_visit) {
        cancelQueryAddBadge();
        Bundle parameters = QueryContract.QueryAddBadge.buildParameters(apptoken, udid, code);
        startService(parameters, R.string.query_add_badge, resultReceiver, ref_id_visit, 0, null);
    }

    public void startQueryAuth(ResultReceiver resultReceiver, String apptoken, String udid, String name) {
        cancelQueryAuth();
        Bundle parameters = QueryContract.QueryAuth.buildParameters(apptoken, udid, name);
        startService(parameters, R.string.query_auth, resultReceiver, null, 0, null);
    }

    public void startQueryPasse(ResultReceiver resultReceiver, String apptoken, String udid, int expoid, String name, String password) {
        cancelQueryPasse();
        Bundle parameters = QueryContract.QueryPasse.buildParameters(apptoken, udid, expoid, name, password);
        startService(parameters, R.string.query_passe, resultReceiver, null, 0, null);
    }

    /**
     * Here ref_id_visit goes inside the parameter Bundle, and the ref extra sent is null.
     */
    public void startQueryExpertQuestions(ResultReceiver resultReceiver, String apptoken, String udid_expo, String udid_visit, String type, int id_question_to_recover, String ref_id_visit) {
        cancelQueryExpertQuestions();
        Bundle parameters = QueryContract.QueryExpertQuestions.buildParameters(apptoken, udid_expo, udid_visit, type, id_question_to_recover, ref_id_visit);
        startService(parameters, R.string.query_expert_questions, resultReceiver, null, 0, null);
    }

    public void startQueryExpertAuteurs(ResultReceiver resultReceiver, String apptoken, String udid, String uid) {
        cancelQueryExpertAuteurs();
        Bundle parameters = QueryContract.QueryExpertAuteurs.buildParameters(apptoken, udid, uid);
        startService(parameters, R.string.query_expert_auteurs, resultReceiver, null, 0, null);
    }

    public void startQueryExpertThematique(ResultReceiver resultReceiver, String apptoken, String udid, String uid) {
        cancelQueryExpertThematiques();
        Bundle parameters = QueryContract.QueryExpertThematiques.buildParameters(apptoken, udid, uid);
        startService(parameters, R.string.query_expert_thematiques, resultReceiver, null, 0, null);
    }

    /**
     * Each cancel method follows the same order: cancel the manager's entry by the processor's
     * query hash and the current time, then the processor itself, then null the field. Nulling
     * makes a second call a no-op and lets the next start proceed with nothing tracked.
     */
    private void cancelQueryBadge() {
        if (mQueryBadge != null) {
            mAsyncQueryManager.cancel(mQueryBadge.getHashQuery(), System.currentTimeMillis());
            mQueryBadge.cancel();
            mQueryBadge = null;
        }
    }

    private void cancelQueryExpertTheme() {
        if (mQueryExpertTheme != null) {
            mAsyncQueryManager.cancel(mQueryExpertTheme.getHashQuery(), System.currentTimeMillis());
            mQueryExpertTheme.cancel();
            mQueryExpertTheme = null;
        }
    }

    private void cancelQueryEnregPush() {
        if (mQueryEnregPush != null) {
            mAsyncQueryManager.cancel(mQueryEnregPush.getHashQuery(), System.currentTimeMillis());
            mQueryEnregPush.cancel();
            mQueryEnregPush = null;
        }
    }

    /**
     * Acts on mQueryStatsGet, the field that setQuery fills for R.string.query_stats_get.
     */
    private void cancelQueryStatsSet() {
        if (mQueryStatsGet != null) {
            mAsyncQueryManager.cancel(mQueryStatsGet.getHashQuery(), System.currentTimeMillis());
            mQueryStatsGet.cancel();
            mQueryStatsGet = null;
        }
    }

    private void cancelQueryVisites() {
        if (mQueryVisites != null) {
            mAsyncQueryManager.cancel(mQueryVisites.getHashQuery(), System.currentTimeMillis());
            mQueryVisites.cancel();
            mQueryVisites = null;
        }
    }

    private void cancelQueryExpertQuestionsIds() {
        if (mQueryExpertQuestionsIds != null) {
            mAsyncQueryManager.cancel(mQueryExpertQuestionsIds.getHashQuery(), System.currentTimeMillis());
            mQueryExpertQuestionsIds.cancel();
            mQueryExpertQuestionsIds = null;
        }
    }

    private void cancelQueryExpertCreateQuestion() {
        if (mQueryExpertCreateQuestion != null) {
            mAsyncQueryManager.cancel(mQueryExpertCreateQuestion.getHashQuery(), System.currentTimeMillis());
            mQueryExpertCreateQuestion.cancel();
            mQueryExpertCreateQuestion = null;
        }
    }

    /**
     * The only public cancel method; the same pattern as the private ones.
     */
    public void cancelQueryExpertVisitesQuestions() {
        if (mQueryExpertVisitesQuestions != null) {
            mAsyncQueryManager.cancel(mQueryExpertVisitesQuestions.getHashQuery(), System.currentTimeMillis());
            mQueryExpertVisitesQuestions.cancel();
            mQueryExpertVisitesQuestions = null;
        }
    }

    private void cancelQueryStats() {
        if (mQueryStats != null) {
            mAsyncQueryManager.cancel(mQueryStats.getHashQuery(), System.currentTimeMillis());
            mQueryStats.cancel();
            mQueryStats = null;
        }
    }

    private void cancelQueryAddUser() {
        if (mQueryAddUser != null) {
            mAsyncQueryManager.cancel(mQueryAddUser.getHashQuery(), System.currentTimeMillis());
            mQueryAddUser.cancel();
            mQueryAddUser = null;
        }
    }

    private void cancelQueryAddBadge() {
        if (mQueryAddBadge != null) {
            mAsyncQueryManager.cancel(mQueryAddBadge.getHashQuery(), System.currentTimeMillis());
            mQueryAddBadge.cancel();
            mQueryAddBadge = null;
        }
    }

    private void cancelQueryAuth() {
        if (mQueryAuth != null) {
            mAsyncQueryManager.cancel(mQueryAuth.getHashQuery(), System.currentTimeMillis());
            mQueryAuth.cancel();
            mQueryAuth = null;
        }
    }

    private void cancelQueryPasse() {
        if (mQueryPasse != null) {
            mAsyncQueryManager.cancel(mQueryPasse.getHashQuery(), System.currentTimeMillis());
            mQueryPasse.cancel();
            mQueryPasse = null;
        }
    }

    private void cancelQueryExpertQuestions() {
        if (mQueryExpertQuestions != null) {
            mAsyncQueryManager.cancel(mQueryExpertQuestions.getHashQuery(), System.currentTimeMillis());
            mQueryExpertQuestions.cancel();
            mQueryExpertQuestions = null;
        }
    }

    private void cancelQueryExpertAuteurs() {
        if (mQueryExpertAuteurs != null) {
            mAsyncQueryManager.cancel(mQueryExpertAuteurs.getHashQuery(), System.currentTimeMillis());
            mQueryExpertAuteurs.cancel();
            mQueryExpertAuteurs = null;
        }
    }

    private void cancelQueryExpertThematiques() {
        if (mQueryExpertThematiques != null) {
            mAsyncQueryManager.cancel(mQueryExpertThematiques.getHashQuery(), System.currentTimeMillis());
            mQueryExpertThematiques.cancel();
            mQueryExpertThematiques = null;
        }
    }

    /**
     * queryType is an R.string id that ServiceQuery reads back as an int extra, and it is the same
     * id that setQuery and removeProcessor switch on. In test mode, parameters, ref, idQuestion
     * and bodyjson are all ignored; only the receiver is used.
     */
    private void startService(Bundle parameters, int queryType, ResultReceiver resultReceiver, String ref, int idQuestion, String bodyjson) {
        if (mIsTestMode) {
            manageTestMode(resultReceiver);
        } else {
            Intent intent = new Intent(mContext, ServiceQuery.class);
            // Every extra key is a string resource, so the receiving service must read the extras
            // through the same resource ids.
            intent.putExtra(mContext.getString(R.string.intent_extra_parameters), parameters);
            intent.putExtra(mContext.getString(R.string.intent_extra_query_type), queryType);
            intent.putExtra(mContext.getString(R.string.intent_extra_receiver), resultReceiver);
            intent.putExtra(mContext.getString(R.string.intent_extra_ref), ref);
            intent.putExtra(mContext.getString(R.string.intent_extra_id_questiontosend), idQuestion);
            intent.putExtra(mContext.getString(R.string.intent_extra_bodyjson), bodyjson);
            mContext.startService(intent);
        }
    }

    /**
     * Registers the running processor for a query kind so that the next start of that kind can
     * cancel it. An id that matches no case is ignored, and a second call for the same id
     * overwrites the earlier processor without cancelling it.
     */
    public void setQuery(int idQuery, AbstractStreamProcessorQuery query) {
        switch (idQuery) {
            case R.string.query_badge:
                mQueryBadge = query;
                break;
            case R.string.query_auth:
                mQueryAuth = query;
                break;
            case R.string.query_passe:
                mQueryPasse = query;
                break;
            case R.string.query_expert_auteurs:
                mQueryExpertAuteurs = query;
                break;
            case R.string.query_expert_thematiques:
                mQueryExpertThematiques = query;
                break;
            case R.string.query_add_user:
                mQueryAddUser = query;
                break;
            case R.string.query_add_badge:
                mQueryAddBadge = query;
                break;
            case R.string.query_expertcreatequestion:
                mQueryExpertCreateQuestion = query;
                break;
            case R.string.query_stats:
                mQueryStats = query;
                break;
            case R.string.query_expertvisitesquestions:
                mQueryExpertVisitesQuestions = query;
                break;
            case R.string.query_expert_questions:
                mQueryExpertQuestions = query;
                break;
            case R.string.query_visites:
                mQueryVisites = query;
                break;
            case R.string.query_expertquestionsids:
                mQueryExpertQuestionsIds = query;
                break;
            case R.string.query_stats_get:
                mQueryStatsGet = query;
                break;
            case R.string.query_enregistrementpush:
                mQueryEnregPush = query;
                break;
            case R.string.query_experttheme:
                mQueryExpertTheme = query;
                break;
        }
    }

    /**
     * Enqueues with QueryPriority.NOW, the current time, 0L and true. The encoding and URI errors
     * declared by enqueue are caught with an empty handler, so this method returns normally
     * whether or not the processor was queued.
     */
    public void enqueueQuery(IProcessorQuery processor) {
        try {
            mAsyncQueryManager.enqueue(processor, System.currentTimeMillis(), QueryPriority.NOW, 0L, true);
        } catch (UnsupportedEncodingException | URISyntaxException e) {
        }
    }

    /**
     * Clears the tracked field whose R.string id equals the processor's getId, without cancelling
     * anything. It clears that field even if it now holds a newer processor than the one passed
     * in; unknown ids are ignored.
     */
    public void removeProcessor(AbstractProcessorQuery processor) {
        switch (processor.getId()) {
            case R.string.query_badge:
                mQueryBadge = null;
                break;
            case R.string.query_auth:
                mQueryAuth = null;
                break;
            case R.string.query_passe:
                mQueryPasse = null;
                break;
            case R.string.query_expert_auteurs:
                mQueryExpertAuteurs = null;
                break;
            case R.string.query_expert_thematiques:
                mQueryExpertThematiques = null;
                break;
            case R.string.query_add_user:
                mQueryAddUser = null;
                break;
            case R.string.query_add_badge:
                mQueryAddBadge = null;
                break;
            case R.string.query_expertcreatequestion:
                mQueryExpertCreateQuestion = null;
                break;
            case R.string.query_stats:
                mQueryStats = null;
                break;
            case R.string.query_expertvisitesquestions:
                mQueryExpertVisitesQuestions = null;
                break;
            case R.string.query_expert_questions:
                mQueryExpertQuestions = null;
                break;
            case R.string.query_visites:
                mQueryVisites = null;
                break;
            case R.string.query_expertquestionsids:
                mQueryExpertQuestionsIds = null;
                break;
            case R.string.query_stats_get:
                mQueryStatsGet = null;
                break;
            case R.string.query_enregistrementpush:
                mQueryEnregPush = null;
                break;
            case R.string.query_experttheme:
                mQueryExpertTheme = null;
                break;
        }
    }

    /**
     * Only stores the flag, which starts as true; nothing else shown here reads it.
     */
    public void setPushEnable(boolean enable) {
        mPushEnabled = enable;
    }

    public boolean isPushEnable() {
        return mPushEnabled;
    }

    /**
     * The canned outcome manageTestMode replays: a type choosing the result code, plus the Bundle
     * sent as result data.
     */
    public static class TestModeResult {
        private TestModeResultType mType;

        /**
         * Defaults to Bundle.EMPTY so the FAILURE case can tell, by reference, that no custom
         * bundle was given.
         */
        private Bundle mBundle = Bundle.EMPTY;

        public TestModeResult(TestModeResultType type) {
            mType = type;
        }

        /**
         * The bundle is stored as given, including null, which the EMPTY, OK and custom FAILURE
         * branches then send as result data.
         */
        public TestModeResult(TestModeResultType type, Bundle bundle) {
            mType = type;
            mBundle = bundle;
        }

        public TestModeResultType getType() {
            return mType;
        }

        public Bundle getBundle() {
            return mBundle;
        }
    }

    /**
     * NONE sends nothing; NULL sends failure with null data; EMPTY sends failure with the stored
     * bundle; OK sends success with it; FAILURE sends failure with the default message or the
     * custom bundle.
     */
    public enum TestModeResultType {
        NONE, NULL, EMPTY, OK, FAILURE
    }
}
