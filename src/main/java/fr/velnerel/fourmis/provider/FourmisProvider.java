/*
 * Exposes the app's SQLite tables to other components through content uris under the contract's
 * authority. A static UriMatcher turns each path into an int code, and getType, insert and
 * buildSimpleSelection each switch on that code. Query, update and delete all go through
 * buildSimpleSelection, which picks a table, a join or a table filtered by the trailing number,
 * then adds the caller's selection. Insert writes by table name directly. Writes notify the
 * resolver on the request uri, which query cursors watch. applyBatch runs a list of operations in
 * one transaction, each dispatched back into these same methods.
 */
package fr.velnerel.fourmis.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.velnerel.androkit.database.SelectionBuilder;

import java.util.ArrayList;

public class FourmisProvider extends ContentProvider {
    private static final String TAG = FourmisProvider.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Set once in onCreate and shared by every call; each method asks it for a readable or
     * writable database per request rather than keeping a handle.
     */
    private FourmisDatabase mOpenHelper;

    /**
     * Match codes: the hundreds part groups routes by table, and the last digit separates the
     * plain table route from its id, join and link variants. Codes only need to be distinct, since
     * they are just switch labels.
     */
    private static final int QUESTION = 100;
    private static final int QUESTION_BASEID = 101;
    private static final int REPONSE = 200;
    private static final int REPONSE_BASEID = 201;
    private static final int FICHE = 300;
    private static final int FICHE_BASEID = 301;
    private static final int FOURMI = 400;
    private static final int FOURMI_BASEID = 401;
    private static final int FOURMI_FICHE = 402;
    private static final int THEMATIQUE = 500;
    private static final int THEMATIQUE_BASEID = 501;
    private static final int EXPERTQUESTION = 600;
    private static final int EXPERTQUESTION_BASEID = 601;
    private static final int EXPERTQUESTION_THEMATIQUE_ID = 602;
    private static final int EXPERTQUESTION_THEMATIQUE_EXPERTREPONSE = 603;
    private static final int EXPERTQUESTION_EXPERTREPONSE = 604;
    private static final int EXPERTQUESTION_THEMATIQUE = 605;
    private static final int EXPERTREPONSE = 700;
    private static final int EXPERTREPONSE_BASEID = 701;
    private static final int EXPERTREPONSE_AUTEUR = 702;
    private static final int AUTEUR = 800;
    private static final int AUTEUR_BASEID = 801;
    private static final int AUTH = 900;
    private static final int AUTH_BASEID = 901;
    private static final int BADGE = 1100;
    private static final int BADGE_BASEID = 1101;
    private static final int USER = 1200;
    private static final int USER_BASEID = 1201;
    private static final int FOURMIUTILS = 1300;
    private static final int FOURMISUTILS_BASEID = 1301;
    private static final int QUESTIONTOSEND = 1400;
    private static final int QUESTIONTOSEND_BASEID = 1401;

    /**
     * Built once when the class loads and only read afterwards, so all provider calls share the
     * same matcher.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Registers every path under one authority; any uri whose path is not listed here matches
     * UriMatcher.NO_MATCH and falls to the default branch of each switch.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = FourmisContract.CONTENT_AUTHORITY;

        // Question
        matcher.addURI(authority, "question", QUESTION);
        // The # wildcard accepts only digits, so question/baseid/42 maps to QUESTION_BASEID (101)
        // while question/baseid/abc matches nothing.
        matcher.addURI(authority, "question/baseid/#", QUESTION_BASEID);
        // Reponse
        matcher.addURI(authority, "reponse", REPONSE);
        matcher.addURI(authority, "reponse/baseid/#", REPONSE_BASEID);
        // Fiche
        matcher.addURI(authority, "fiche", FICHE);
        matcher.addURI(authority, "fiche/baseid/#", FICHE_BASEID);
        // Fourmi
        matcher.addURI(authority, "fourmi", FOURMI);
        matcher.addURI(authority, "fourmi/baseid/#", FOURMI_BASEID);
        // A fixed path with no id that selects the fourmi and fiche join in buildSimpleSelection;
        // it has no insert branch and no getType case.
        matcher.addURI(authority, "fourmi/fiche", FOURMI_FICHE);

        // Thematique
        matcher.addURI(authority, "thematique", THEMATIQUE);
        matcher.addURI(authority, "thematique/baseid/#", THEMATIQUE_BASEID);
        // ExpertQuestion
        matcher.addURI(authority, "expertquestion", EXPERTQUESTION);
        matcher.addURI(authority, "expertquestion/baseid/#", EXPERTQUESTION_BASEID);
        // Same prefix as the EXPERTQUESTION_THEMATIQUE route registered below, but the trailing
        // number makes it a separate code (602) that filters the link table; without the number
        // the path gives 605, a join.
        matcher.addURI(authority, "expertquestion/thematique/#", EXPERTQUESTION_THEMATIQUE_ID);
        // This path and the two other join paths that follow serve reads, updates and deletes
        // only: insert has no branch for them and getType throws for them.
        matcher.addURI(authority, "expertquestion/thematiquequestion/expertreponse", EXPERTQUESTION_THEMATIQUE_EXPERTREPONSE);
        matcher.addURI(authority, "expertquestion/expertreponse", EXPERTQUESTION_EXPERTREPONSE);
        matcher.addURI(authority, "expertquestion/thematique", EXPERTQUESTION_THEMATIQUE);
        // ExpertReponse
        matcher.addURI(authority, "expertreponse", EXPERTREPONSE);
        matcher.addURI(authority, "expertreponse/baseid/#", EXPERTREPONSE_BASEID);
        matcher.addURI(authority, "expertreponse/auteur", EXPERTREPONSE_AUTEUR);
        // Auteur
        matcher.addURI(authority, "auteur", AUTEUR);
        matcher.addURI(authority, "auteur/baseid/#", AUTEUR_BASEID);
        // Auth
        matcher.addURI(authority, "auth", AUTH);
        matcher.addURI(authority, "auth/baseid/#", AUTH_BASEID);
        // Badge
        matcher.addURI(authority, "badge", BADGE);
        matcher.addURI(authority, "badge/baseid/#", BADGE_BASEID);
        // User
        matcher.addURI(authority, "user", USER);
        matcher.addURI(authority, "user/baseid/#", USER_BASEID);
        // FourmisUtils
        matcher.addURI(authority, "dateloadquestions", FOURMIUTILS);
        matcher.addURI(authority, "dateloadquestions/baseid/#", FOURMISUTILS_BASEID);
        // QuestionToSend
        matcher.addURI(authority, "questiontosend", QUESTIONTOSEND);
        matcher.addURI(authority, "questiontosend/baseid/#", QUESTIONTOSEND_BASEID);
        return matcher;
    }

    /**
     * Only builds the helper and reports success; no table is opened until a request calls
     * getReadableDatabase or getWritableDatabase.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new FourmisDatabase(getContext());
        return true;
    }

    /**
     * Maps a matched uri to the MIME type declared in the contract. Every plain table and id route
     * returns the contract's CONTENT_ITEM_TYPE for that table; only the link-table route returns a
     * CONTENT_TYPE.
     */
    @Override
    public String getType(Uri uri) {
        // The empty start value is never returned: every listed case overwrites it and every other
        // code throws below.
        String baseType = "";
        switch (URI_MATCHER.match(uri)) {
            case QUESTION:
            case QUESTION_BASEID:
                baseType = FourmisContract.Question.CONTENT_ITEM_TYPE;
                break;
            case REPONSE:
            case REPONSE_BASEID:
                baseType = FourmisContract.Reponse.CONTENT_ITEM_TYPE;
                break;
            case FICHE:
            case FICHE_BASEID:
                baseType = FourmisContract.Fiche.CONTENT_ITEM_TYPE;
                break;
            case FOURMI:
            case FOURMI_BASEID:
                baseType = FourmisContract.Fourmi.CONTENT_ITEM_TYPE;
                break;
            case EXPERTQUESTION:
            case EXPERTQUESTION_BASEID:
                baseType = FourmisContract.ExpertQuestion.CONTENT_ITEM_TYPE;
                break;
            // The one route typed as CONTENT_TYPE, because it selects all link rows sharing one
            // idexpertquestion rather than one row by _id.
            case EXPERTQUESTION_THEMATIQUE_ID:
                baseType = FourmisContract.ExpertQuestion.CONTENT_TYPE;
                break;
            case EXPERTREPONSE:
            case EXPERTREPONSE_BASEID:
                baseType = FourmisContract.ExpertReponse.CONTENT_ITEM_TYPE;
                break;
            case THEMATIQUE:
            case THEMATIQUE_BASEID:
                baseType = FourmisContract.Thematique.CONTENT_ITEM_TYPE;
                break;
            case AUTEUR:
            case AUTEUR_BASEID:
                baseType = FourmisContract.Auteur.CONTENT_ITEM_TYPE;
                break;
            case AUTH:
            case AUTH_BASEID:
                baseType = FourmisContract.Auth.CONTENT_ITEM_TYPE;
                break;
            case BADGE:
            case BADGE_BASEID:
                baseType = FourmisContract.Badge.CONTENT_ITEM_TYPE;
                break;
            case USER:
            case USER_BASEID:
                baseType = FourmisContract.User.CONTENT_ITEM_TYPE;
                break;
            case FOURMIUTILS:
            case FOURMISUTILS_BASEID:
                baseType = FourmisContract.FourmiUtils.CONTENT_ITEM_TYPE;
                break;
            case QUESTIONTOSEND:
            case QUESTIONTOSEND_BASEID:
                baseType = FourmisContract.QuestionToSend.CONTENT_ITEM_TYPE;
                break;
            // Reached by unknown paths and also by the join routes (fourmi/fiche, the
            // expertquestion joins, expertreponse/auteur), which are matched elsewhere but have no
            // type here.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return baseType;
    }

    /**
     * Only plain table routes and the link-table route insert; id routes, join routes and unknown
     * uris fall out of the switch and return null without touching the database. For example,
     * inserting on question stores a row and returns Question.buildBaseIdUri with the new row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        long _id;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case QUESTION:
                // insertOrThrow raises an SQLException on a constraint failure instead of
                // returning -1, so a failed insert sends no notification and returns no uri.
                _id = db.insertOrThrow("question", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Question.buildBaseIdUri(_id);
                break;
            case REPONSE:
                _id = db.insertOrThrow("reponse", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Reponse.buildBaseIdUri(_id);
                break;
            case FICHE:
                _id = db.insertOrThrow("fiche", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Fiche.buildBaseIdUri(_id);
                break;
            case FOURMI:
                _id = db.insertOrThrow("fourmi", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Fourmi.buildBaseIdUri(_id);
                break;
            case THEMATIQUE:
                _id = db.insertOrThrow("thematique", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Thematique.buildBaseIdUri(_id);
                break;
            case EXPERTQUESTION:
                _id = db.insertOrThrow("expertquestion", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.ExpertQuestion.buildBaseIdUri(_id);
                break;
            // Inserts into the link table rather than expertquestion, sends no change
            // notification, and builds the returned uri from the idexpertquestion value, the id
            // this route is queried with, instead of the new row id.
            case EXPERTQUESTION_THEMATIQUE_ID:
                // The new row id is kept in _id here but plays no part in the returned uri.
                _id = db
                        .insertOrThrow("thematique_expertquestion", null, values);
                insertedUri = FourmisContract.ExpertQuestion.buildThematiqueUri(values
                        .getAsString("idexpertquestion"));
                break;
            case EXPERTREPONSE:
                _id = db.insertOrThrow("expertreponse", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.ExpertReponse.buildBaseIdUri(_id);
                break;
            case AUTEUR:
                _id = db.insertOrThrow("auteur", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Auteur.buildBaseIdUri(_id);
                break;
            case AUTH:
                _id = db.insertOrThrow("auth", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Auth.buildBaseIdUri(_id);
                break;
            case BADGE:
                _id = db.insertOrThrow("badge", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.Badge.buildBaseIdUri(_id);
                break;
            case USER:
                _id = db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.User.buildBaseIdUri(_id);
                break;
            case FOURMIUTILS:
                _id = db.insertOrThrow("fourmisutils", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.FourmiUtils.buildBaseIdUri(_id);
                break;
            case QUESTIONTOSEND:
                _id = db.insertOrThrow("questiontosend", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                insertedUri = FourmisContract.QuestionToSend.buildBaseIdUri(_id);
                break;
        }
        return insertedUri;
    }

    /**
     * Deletes whatever buildSimpleSelection plus the caller's selection selects, so an id route
     * such as badge/baseid/3 limits the delete to the row with _id 3.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int rowsAffected = builder.where(selection, selectionArgs).delete(db);
        // Notifies on the request uri even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    /**
     * Cursors from join routes return columns from both tables; a projection column whose name
     * exists in both joined tables has to be qualified by table name, or SQLite rejects it as
     * ambiguous.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        builder.where(selection, selectionArgs);
        final Cursor cursor = builder.query(db, projection, sortOrder);
        // Ties the cursor to the request uri so that observers registered through it are told when
        // a write on that uri calls notifyChange.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Updates rows chosen the same way as delete; the values are applied by SelectionBuilder to
     * the table or join chosen for the route.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int rowsAffected = builder.where(selection, selectionArgs).update(db, values);
        // As in delete, the notification is sent whatever the affected count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    /**
     * Shared by query, update and delete so the three agree on which rows each uri addresses. Id
     * routes bind the number taken from the uri through the contract's getBaseIdUri as a ?
     * argument instead of joining it into the SQL text.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case QUESTION:
                return builder.table("question");
            case QUESTION_BASEID:
                // For question/baseid/42 this yields table question with the clause _id=? bound to
                // 42.
                String questionId = FourmisContract.Question.getBaseIdUri(uri);
                return builder.table("question").where("_id=?", questionId);
            case REPONSE:
                return builder.table("reponse");
            case REPONSE_BASEID:
                String reponseId = FourmisContract.Reponse.getBaseIdUri(uri);
                return builder.table("reponse").where("_id=?", reponseId);
            case FICHE:
                return builder.table("fiche");
            case FICHE_BASEID:
                String ficheId = FourmisContract.Fiche.getBaseIdUri(uri);
                return builder.table("fiche").where("_id=?", ficheId);
            case FOURMI:
                return builder.table("fourmi");
            case FOURMI_BASEID:
                String fourmiId = FourmisContract.Fourmi.getBaseIdUri(uri);
                return builder.table("fourmi").where("_id=?", fourmiId);
            case FOURMI_FICHE:
                // LEFT OUTER keeps every fourmi row; a fourmi whose idfiche matches no
                // fiche.identifier gets null fiche columns.
                return builder
                        .table("fourmi LEFT OUTER JOIN fiche ON fiche.identifier=fourmi.idfiche");
            case THEMATIQUE:
                return builder.table("thematique");
            case THEMATIQUE_BASEID:
                String thematiqueId = FourmisContract.Thematique.getBaseIdUri(uri);
                return builder.table("thematique")
                        .where("_id=?", thematiqueId);
            case EXPERTQUESTION:
                return builder.table("expertquestion");
            case EXPERTQUESTION_BASEID:
                String expertquestionId = FourmisContract.ExpertQuestion.getBaseIdUri(uri);
                return builder.table("expertquestion")
                        .where("_id=?", expertquestionId);
            case EXPERTQUESTION_THEMATIQUE_ID:
                String expertquestionUid = FourmisContract.ExpertQuestion.getBaseIdUri(uri);
                // Filters the link table by idexpertquestion, not _id, so
                // expertquestion/thematique/7 selects every link row whose idexpertquestion is 7.
                return builder.table("thematique_expertquestion").where("idexpertquestion=?", expertquestionUid);
            case EXPERTQUESTION_THEMATIQUE_EXPERTREPONSE:
                // Combines expertquestion with both the link table and expertreponse, with the
                // condition tying the question's identifier to idexpertquestion and to idquestion.
                return builder
                        .table("expertquestion LEFT OUTER JOIN thematique_expertquestion, expertreponse ON expertquestion.identifier=thematique_expertquestion.idexpertquestion AND expertreponse.idquestion=expertquestion.identifier");
            case EXPERTQUESTION_EXPERTREPONSE:
                return builder
                        .table("expertquestion LEFT OUTER JOIN expertreponse ON expertreponse.idquestion=expertquestion.identifier");
            case EXPERTQUESTION_THEMATIQUE:
                return builder
                        .table("expertquestion LEFT OUTER JOIN thematique_expertquestion ON expertquestion.identifier=thematique_expertquestion.idexpertquestion");
            case EXPERTREPONSE:
                return builder.table("expertreponse");
            case EXPERTREPONSE_BASEID:
                String expertReponseId = FourmisContract.ExpertReponse.getBaseIdUri(uri);
                return builder.table("expertreponse").where("_id=?", expertReponseId);
            case EXPERTREPONSE_AUTEUR:
                // Links each expert answer to its author through idauteur and auteur.identifier;
                // answers with no matching author keep null author columns.
                return builder
                        .table("expertreponse LEFT OUTER JOIN auteur ON expertreponse.idauteur=auteur.identifier");
            case AUTEUR:
                return builder.table("auteur");
            case AUTEUR_BASEID:
                String auteurId = FourmisContract.Auteur.getBaseIdUri(uri);
                return builder.table("auteur")
                        .where("_id=?", auteurId);
            case AUTH:
                return builder.table("auth");
            case AUTH_BASEID:
                String authId = FourmisContract.Auth.getBaseIdUri(uri);
                return builder.table("auth")
                        .where("_id=?", authId);
            case BADGE:
                return builder.table("badge");
            case BADGE_BASEID:
                String badgeId = FourmisContract.Badge.getBaseIdUri(uri);
                return builder.table("badge").where("_id=?", badgeId);
            case USER:
                return builder.table("user");
            case USER_BASEID:
                String userId = FourmisContract.User.getBaseIdUri(uri);
                return builder.table("user").where("_id=?", userId);
            case FOURMIUTILS:
                return builder.table("fourmisutils");
            case FOURMISUTILS_BASEID:
                String fourmiUtilsId = FourmisContract.FourmiUtils.getBaseIdUri(uri);
                return builder.table("fourmisutils").where("_id=?", fourmiUtilsId);
            case QUESTIONTOSEND:
                return builder.table("questiontosend");
            case QUESTIONTOSEND_BASEID:
                String questionToSendId = FourmisContract.QuestionToSend.getBaseIdUri(uri);
                return builder.table("questiontosend").where("_id=?", questionToSendId);
            // Unknown codes get a builder with no table set, and the caller's selection is still
            // added to it.
            default:
                return builder;
        }
    }

    /**
     * Runs all operations in one transaction so either all of them are committed or none are. Each
     * operation calls back into this provider's insert, update or delete, and these reach the same
     * transaction through mOpenHelper.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        System.currentTimeMillis();
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the results filled so far lets an operation use back references to
                // earlier results, such as the uri returned by a previous insert at index i-1.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when no operation threw; if one does throw, this is skipped and
            // endTransaction rolls back every earlier operation in the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and failure alike so the transaction is always closed. Change
            // notifications were already sent by each operation as it ran, before this commit.
            db.endTransaction();
            System.currentTimeMillis();
        }
    }
}
