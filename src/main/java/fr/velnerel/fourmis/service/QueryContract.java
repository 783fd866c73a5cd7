/*
 * Collects, per kind of server request, what is needed to issue it: each nested final class holds
 * a string resource id for its base URL, a buildParameters method that packs its arguments into a
 * Bundle under short shared keys, and a getAction method that resolves the URL through a Context.
 * All but one class also expose a public TYPE resource id. ServiceQuery compares the intent's
 * query type against these ids to choose HTTP headers, while callers such as GcmIntentService
 * build a Bundle here and pass it straight to a processor. Every class has a private constructor,
 * so everything is used statically.
 */
package fr.velnerel.fourmis.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.MainActivity;

public class QueryContract {

    private static final String TAG = QueryContract.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * The private constructor keeps the outer class from being instantiated; only its constants
     * and nested classes are meant to be used.
     */
    private QueryContract() {
    }

    // Constant request parameters
    private static final String API = "api";
    /**
     * These keys are shared by all the nested classes, and one key can carry different data
     * depending on the query: ID holds a user type id in one class, an author reference or a name
     * in others, and a long in QueryStatsSet, so a reader must know the query kind before choosing
     * the getter.
     */
    private static final String QUERY = "q";
    private static final String TIMESTAMP = "q";
    private static final String EXPO = "expo";
    private static final String ID = "i";
    private static final String NOMTHEME = "i";
    private static final String EXPOID = "expoid";
    private static final String BADGE = "badge";
    /**
     * NUMPAGE is stored as an int and NBQUESTBYPAGE as a String, and only QueryExpertQuestions
     * uses either of them.
     */
    private static final String NUMPAGE = "p";
    private static final String NBQUESTBYPAGE = "n";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";
    private static final String DATE = "l";
    private static final String QUESTION = "question";
    private static final String NOMDATA = "nomdata";
    private static final String PRENOM = "prenom";
    private static final String ESPECE = "e";
    private static final String MAIL = "mail";
    // Result codes ===============================================================================

    public static final int QUERY_RESULT_OK = R.integer.query_result_code_ok;
    /**
     * These are the same resource ids that ResultReceiverFourmis compares the delivered result
     * code against to choose between its success and failure callbacks.
     */
    public static final int QUERY_RESULT_FAILURE = R.integer.query_result_code_failure;

    /**
     * Request sent to the private URL. ServiceQuery gives it the same header value as QueryBadge,
     * chosen in the same branch.
     */
    public static final class QueryPasse {

        /**
         * ACTION is a string resource id rather than the URL itself, so getAction needs a Context
         * to read the actual address.
         */
        private final static int ACTION = R.string.query_url_private;
        public final static int TYPE = R.string.query_passe;

        private QueryPasse() {
        }

        /**
         * The expo id is stored with putInt under EXPO, so it must be read back with getInt. The
         * badge and data name are Strings and may be null if the caller passes null.
         */
        public static Bundle buildParameters(String query, String api, int expoId, String badge,
                                             String nomData) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            requestParameters.putInt(EXPO, expoId);
            requestParameters.putString(BADGE, badge);
            requestParameters.putString(NOMDATA, nomData);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Request sent to the visitor URL with a first name and a mail address. ServiceQuery attaches
     * the institution header value to this type.
     */
    public static final class QueryAddUser {

        private final static int ACTION = R.string.query_url_visiteur;
        public final static int TYPE = R.string.query_add_user;

        private QueryAddUser() {
        }

        public static Bundle buildParameters(String query, String api, String prenom, String mail) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(PRENOM, prenom);
            requestParameters.putString(MAIL, mail);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));

        }
    }

    /**
     * Builds the same three keys as QueryAuth and points at the same URL. The two differ only by
     * TYPE, and that difference matters: ServiceQuery adds a ref header for this type but leaves
     * the headers null for QueryAuth.
     */
    public static final class QueryAddBadge {

        private final static int ACTION = R.string.query_url_visiteur;
        public final static int TYPE = R.string.query_add_badge;

        private QueryAddBadge() {
        }

        public static Bundle buildParameters(String query, String api, String badge) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(QUERY, query);
            requestParameters.putString(API, api);
            requestParameters.putString(BADGE, badge);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));

        }
    }

    /**
     * Authentication by badge on the visitor URL. No header branch in ServiceQuery matches this
     * TYPE, so the request goes out with null headers.
     */
    public static final class QueryAuth {

        private final static int ACTION = R.string.query_url_visiteur;
        public final static int TYPE = R.string.query_auth;

        private QueryAuth() {
        }

        public static Bundle buildParameters(String query, String api, String badge) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(QUERY, query);
            requestParameters.putString(API, api);
            requestParameters.putString(BADGE, badge);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Request sent to the private URL with the expo id stored as an int under EXPO, the same key
     * that QueryPasse uses.
     */
    public static final class QueryBadge {

        private final static int ACTION = R.string.query_url_private;
        public final static int TYPE = R.string.query_badge;

        private QueryBadge() {
        }

        public static Bundle buildParameters(String query, String api, int expoId) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(QUERY, query);
            requestParameters.putString(API, api);
            requestParameters.putInt(EXPO, expoId);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * The only query here that targets its own stats URL and carries neither the QUERY nor the API
     * key. ServiceQuery sends it with a Basic authorization header and an Accept header instead of
     * the query header.
     */
    public static final class QueryStatsSet {

        private final static int ACTION = R.string.query_url_stats_set;
        public final static int TYPE = R.string.query_stats_get;

        private QueryStatsSet() {
        }

        /**
         * The module or rubrique id is stored with putLong and the coordinates with putDouble, so
         * a reader has to use the matching typed getters. A mismatched getter on a Bundle returns
         * the default value rather than the stored one.
         */
        public static Bundle buildParameters(long idModuleOrRubrique, String timestamp, double latitude,
                                             double longitude, String especeActivated) {
            Bundle requestParameters = new Bundle();
            requestParameters.putLong(ID, idModuleOrRubrique);
            requestParameters.putString(TIMESTAMP, timestamp);
            requestParameters.putDouble(LATITUDE, latitude);
            requestParameters.putDouble(LONGITUDE, longitude);
            requestParameters.putString(ESPECE, especeActivated);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Registers the device for push. Its data does not travel in the parameter Bundle: the
     * registration id is placed in the URL, and the JSON body comes through a separate intent
     * extra that ServiceQuery reads.
     */
    public static final class QueryEnregistrementPush {
	   
	   private final static int ACTION = R.string.query_url_enregistrement_push;
	   public final static int TYPE = R.string.query_enregistrementpush;

	   private QueryEnregistrementPush() {
	   }

	   /**
	    * Returns an empty Bundle so that this query still fits the same parameters-plus-action
	    * path as the others.
	    */
	   public static Bundle buildParameters() {
		   Bundle requestParameters = new Bundle();
		   return requestParameters;
	   }

	   // The registration id is appended to the base url
	   public static Uri getAction(Context context) {
		   // The registration id is appended with plain string concatenation, so any separator the
		   // URL needs must already be part of the resource string.
		   return Uri.parse(context.getString(ACTION) + MainActivity.getRegistrationId(context));
	   }
    }

    /**
     * Takes its arguments in the order app, query, id, whereas QueryExpertQuestionsIds takes
     * query, app, id while writing the same keys. Swapping the two arguments silently exchanges
     * the API and QUERY values.
     */
    public static final class QueryExpertTheme {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_experttheme;

        private QueryExpertTheme() {
        }

        public static Bundle buildParameters(String app, String query, String modUserId) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, app);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, modUserId);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Same keys and URL as QueryExpertTheme; only the argument order and the TYPE differ.
     */
    public static final class QueryExpertQuestionsIds {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_expertquestionsids;

        private QueryExpertQuestionsIds() {
        }

        public static Bundle buildParameters(String query, String app, String modUserId) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, app);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, modUserId);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Paged question list. For example, GcmIntentService calls buildParameters("expertquestions",
     * "v3", "fourmi", "all", 1, null), which yields q="expertquestions", api="v3", i="fourmi",
     * n="all", an int p=1, and no date key at all.
     */
    public static final class QueryExpertQuestions {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_expert_questions;

        private QueryExpertQuestions() {
        }

        public static Bundle buildParameters(String query, String app, String modUserTypeId, String nbQuestsByPage, int numpage, String lastDate) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, app);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, modUserTypeId);
            requestParameters.putString(NBQUESTBYPAGE, nbQuestsByPage);
            requestParameters.putInt(NUMPAGE, numpage);
            // The date filter is optional and is left out of the Bundle entirely when null, so a
            // reader should test for the key rather than expect a null value.
            if (lastDate != null) {
                requestParameters.putString(DATE, lastDate);
            }
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }


    }

    /**
     * Looks up an author; the author reference is stored under the shared ID key.
     */
    public static final class QueryExpertAuteurs {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_expert_auteurs;

        private QueryExpertAuteurs() {
        }

        public static Bundle buildParameters(String query, String app, String refAuteur) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, app);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, refAuteur);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Unlike the other classes, this one defines no TYPE constant, so it provides only a URL and a
     * parameter builder and gives callers no id to put in the intent's query type.
     */
    public static final class QueryExpertThematiques {

        private final static int ACTION = R.string.query_url_cybercarnet;

        private QueryExpertThematiques() {
        }

        public static Bundle buildParameters(String query, String app, String nom) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, app);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, nom);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Only the api and query keys are set here; the user's identity is sent through the ref
     * header. GcmIntentService builds this header itself, and ServiceQuery builds it from the
     * intent's ref extra.
     */
    public static final class QueryVisites {

        private final static int ACTION = R.string.query_url_visiteur;
        public final static int TYPE = R.string.query_visites;

        private QueryVisites() {
        }

        public static Bundle buildParameters(String query, String api) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }
    }

    /**
     * Stores the expo id under EXPOID, not EXPO. It shares a header branch with QueryStats in
     * ServiceQuery, which sends the vref header. GcmIntentService calls this with
     * ("expertvisitequestions", "v3", "fourmi", expoid) once for each vref.
     */
    public static final class QueryExpertVisitesQuestions {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_expertvisitesquestions;

        private QueryExpertVisitesQuestions() {
        }

        public static Bundle buildParameters(String query, String api, String modUserTypeId, int expoId) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, modUserTypeId);
            requestParameters.putInt(EXPOID, expoId);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }

    }

    /**
     * Statistics request keyed by expo id under EXPOID, sent with the vref header.
     */
    public static final class QueryStats {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_stats;

        private QueryStats() {
        }

        public static Bundle buildParameters(String query, String api, int expoId) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            requestParameters.putInt(EXPOID, expoId);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));
        }

    }

    /**
     * Posts a new question; the text is stored under QUESTION. ServiceQuery also reads the id of
     * the question to send from the intent and passes it to the factory separately.
     */
    public static final class QueryExpertCreateQuestion {

        private final static int ACTION = R.string.query_url_cybercarnet;
        public final static int TYPE = R.string.query_expertcreatequestion;

        private QueryExpertCreateQuestion() {
        }

        public static Bundle buildParameters(String query, String api, String modUserTypeId, int expoId, String question) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString(API, api);
            requestParameters.putString(QUERY, query);
            requestParameters.putString(ID, modUserTypeId);
            requestParameters.putInt(EXPOID, expoId);
            requestParameters.putString(QUESTION, question);
            return requestParameters;
        }

        public static Uri getAction(Context context) {
            return Uri.parse(context.getString(ACTION));

        }
    }
}
