/*
 * Defines the shared vocabulary between the app's content provider and its callers: one authority,
 * one URI path segment per entity, column-name interfaces, and MIME type strings. Each nested
 * entity class pairs one column interface with BaseColumns. It derives its CONTENT_URI by
 * appending one path constant to BASE_CONTENT_URI, and its list and item MIME types by appending
 * the same path to the shared prefixes. Single-row URIs take the shape <entity>/baseid/<id>:
 * buildBaseIdUri builds them and getBaseIdUri reads back only the last path segment as a string. A
 * few classes add extra builders for fixed sub-paths under their entity. Every field is a static
 * constant and every method is a static pure builder or reader, so no state changes after class
 * initialization.
 */
package fr.velnerel.fourmis.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class FourmisContract {

    /**
     * ContentResolver routes a URI to a provider by this host part, so it must equal the authority
     * the provider declares; it is also embedded in both MIME prefixes below.
     */
    public static final String CONTENT_AUTHORITY = "fr.velnerel.fourmis.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Each top-level PATH_ constant is both a URI segment appended to BASE_CONTENT_URI and the
     * suffix of that entity's MIME types, so renaming one changes the URI and the type string
     * together.
     */
    public static final String PATH_FICHE = "fiche";

    public static final String PATH_FOURMI = "fourmi";

    /**
     * Segment under which ThematiqueQuestion builds its CONTENT_URI.
     */
    public static final String PATH_THEMATIQUE_EXPERTQUESTION = "thematique_expertquestion";

    public static final String PATH_THEMATIQUE = "thematique";

    public static final String PATH_EXPERTQUESTION = "expertquestion";

    public static final String PATH_EXPERTREPONSE = "expertreponse";

    public static final String PATH_USER = "user";

    public static final String PATH_QUESTION = "question";

    public static final String PATH_REPONSE = "reponse";

    public static final String PATH_AUTH = "auth";

    public static final String PATH_BADGE = "badge";

    public static final String PATH_AUTEUR = "auteur";

    /**
     * Same text as QuestionToSendColumns.QUESTION; here it is a URI segment, there a column name.
     */
    public static final String PATH_QUESTION_TO_SEND = "questiontosend";

    /**
     * The FourmiUtils entity lives under the segment dateloadquestions, not under its class name,
     * and its MIME types end with that same text.
     */
    public static final String PATH_FOURMIUTILS = "dateloadquestions";

    /**
     * Column interfaces hold only string constants. An entity class implements one of them
     * together with BaseColumns, which adds _ID and _COUNT, so callers write Fiche.NAME or
     * Fiche._ID from one type.
     */
    public interface FicheColumns {
        String IDENTIFIER = "identifier";
        String NAME = "name";
        String TYPE = "type";
        String ESPECE = "espece";
        String BIOLOGIE = "biologie";
        String TEXTE = "texte";
        String CARTE = "carte";
        String ANECDOTE = "anecdote";
        String PHOTOS = "photos";
        String DEFAULTPHOTO = "default_photo";
        String DESCOUVRIERE = "descouvriere";
        String ESSAIMAGE = "essaimage";
        String HABITAT = "habitat";
    }

    public interface FourmiColumns {
        String IDENTIFIER = "identifier";
        String DATE = "date";
        String IMAGE = "image";
        /**
         * Same column text as ReponseColumns.IDFICHE.
         */
        String IDFICHE = "idfiche";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String NOTE = "note";
        String ISIDENTIFIED = "isidentified";
        /**
         * The constant name and the stored column text differ: IMAGEGALLERY maps to fourmigallery.
         */
        String IMAGEGALLERY = "fourmigallery";
    }

    public interface ThematiqueExpertQuestionsColumns {
        String IDTHEMATIQUE = "idthematique";
        String IDEXPERTQUESTION = "idexpertquestion";
        String TID = "tid";
    }

    public interface ThematiqueColumns {
        String IDENTIFIER = "identifier";
        String INTITULE = "intitule";
    }

    public interface ExpertQuestionColumns {
        String IDENTIFIER = "identifier";
        String TYPE = "type";
        String QUESTION = "question";
        String REFORMULATION = "reformulation";
        String STATUS = "status";
        String LASTMOD = "lastmod";
        /**
         * DELETE has different texts here and in ExpertReponseColumns (deleteQuestion vs
         * deleteReponse), while REFORMULATION has the same text in both.
         */
        String DELETE = "deleteQuestion";
    }

    public interface ExpertReponseColumns {
        String IDENTIFIER = "identifier";
        String IDQUESTION = "idquestion";
        String REPONSE = "repopnse";
        String IDAUTEUR = "idauteur";
        String REFORMULATION = "reformulation";
        String DELETE = "deleteReponse";
    }

    public interface AuteurColumns {
        String NAME = "name";
        String BIO = "bio";
        String IDENTIFIER = "identifier";

    }

    public interface UserColumns {
        String REF = "ref";
        String EMAIL = "email";
        String PSEUDO = "pseudo";
        String PUSHMINE = "pushmine";
        String PUSHALL = "pushall";
        String SENDDATA = "senddata";
    }

    public interface QuestionColumns {
        String LABEL = "label";
        String IDENTIFIER = "identifier";
        String IDPREVIOUSREPONSE = "idpreviousReponse";
    }

    public interface QuestionToSendColumns {
        String QUESTION = "questiontosend";
    }

    public interface ReponseColumns {
        String IDENTIFIER = "identifier";
        String LABEL = "label";
        String IDFICHE = "idfiche";
        String IMAGE = "image";
        String IDPREVIOUSQUESTION = "idpreviousquestion";
        String IDNEXTQUESTION = "idnextquestion";
        String IDQUESTION = "idquestion";

    }

    public interface AuthColumns {
        String EXPOID = "expoid";
        String URL = "url";
        String VREF = "vref";
    }

    public interface BadgeColumns {
        String BADGE = "badge";
    }

    /**
     * DATELOADQUESTIONS is the column dateload, which is distinct from the URI segment
     * PATH_FOURMIUTILS whose text is dateloadquestions.
     */
    public interface FourmisUtilsColumns {
        String MSTATUS = "mstatus";
        String DATELOADQUESTIONS = "dateload";
        String FIRSTCONNECT = "firstconnect";
        String MESSAGE = "message";
    }

    /**
     * MIME type prefixes built from the platform cursor types, e.g.
     * "vnd.android.cursor.dir/vnd.fr.velnerel.fourmis.provider." plus the entity path for a list
     * and the "item" form for a single row.
     */
    private static final String CONTENT_TYPE_FORMAT = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY + ".";
    private static final String CONTENT_ITEM_TYPE_FORMAT = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY + ".";

    /**
     * Each entity class below repeats this pattern: a fixed CONTENT_URI, list and item MIME types,
     * the baseid marker, and a builder/reader pair for single-row URIs; only the path, the column
     * interface and a few extra sub-paths vary.
     */
    public static class FourmiUtils implements FourmisUtilsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FOURMIUTILS).build();
        /**
         * Yields vnd.android.cursor.dir/vnd.fr.velnerel.fourmis.provider.dateloadquestions; both
         * type strings are compile-time constants because every part is a constant string.
         */
        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_FOURMIUTILS;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_FOURMIUTILS;
        /**
         * Marker segment placed between the entity path and the row id, so a matcher can tell
         * .../dateloadquestions/baseid/7 apart from other sub-paths of the same entity.
         */
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_FOURMIUTILS;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        /**
         * Returns the raw last segment as a String, so the caller must parse it. On a baseid URI
         * this is the id, but on CONTENT_URI itself it is dateloadquestions, and on a URI without
         * path segments getLastPathSegment gives null.
         */
        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class User implements UserColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_USER;

        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_USER;

        public static final String PATH_BASEID = "baseid";

        private static final String PATH = PATH_USER;

        /**
         * Gives .../user/baseid/<id>, in the same shape as the other entities.
         */
        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }


        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Fiche implements FicheColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FICHE).build();
        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_FICHE;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_FICHE;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_FICHE;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Fourmi implements FourmiColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FOURMI).build();
        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_FOURMI;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_FOURMI;
        public static final String PATH_BASEID = "baseid";
        /**
         * Inside Fourmi this name refers to this field, not to the outer PATH_FICHE; the two share
         * the text fiche only because both literals say so.
         */
        public static final String PATH_FICHE = "fiche";
        private static final String PATH = PATH_FOURMI;



        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static Uri buildUriFiche() {
            return CONTENT_URI.buildUpon().appendPath(PATH_FICHE).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }

    }

    public static class Thematique implements ThematiqueColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_THEMATIQUE).build();
        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_THEMATIQUE;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_THEMATIQUE;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = FourmisContract.PATH_THEMATIQUE;
        /**
         * Must stay qualified: an unqualified PATH_EXPERTQUESTION in this initializer would name
         * the field being declared and would not compile.
         */
        public static final String PATH_EXPERTQUESTION = FourmisContract.PATH_EXPERTQUESTION;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }


        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }

        public static Uri buildExpertQuestionUri(long idExpertQuestion) {
            return CONTENT_URI.buildUpon().appendPath(PATH_EXPERTQUESTION).appendPath(Long.toString(idExpertQuestion)).build();
        }

        /**
         * Same body as getBaseIdUri; for the URI above it returns the string 5.
         */
        public static String getExpertQuestionUri(Uri uri) {
            return uri.getLastPathSegment();
        }

    }

    public static class ThematiqueQuestion implements ThematiqueExpertQuestionsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_THEMATIQUE_EXPERTQUESTION).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_THEMATIQUE_EXPERTQUESTION;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_THEMATIQUE_EXPERTQUESTION;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_THEMATIQUE_EXPERTQUESTION;


        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class ExpertQuestion implements ExpertQuestionColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXPERTQUESTION).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_EXPERTQUESTION;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_EXPERTQUESTION;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_EXPERTQUESTION;
        /**
         * Within ExpertQuestion, PATH_REPONSE means expertreponse, not the outer PATH_REPONSE
         * whose text is reponse.
         */
        public static final String PATH_REPONSE = PATH_EXPERTREPONSE;
        /**
         * The text thematiquequestion differs from the top-level segment thematique_expertquestion
         * that ThematiqueQuestion uses.
         */
        public static final String PATH_THEMATIQUEQUESTION = "thematiquequestion";
        public static final String PATH_THEMATIQUE = "thematique";

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }

        public static Uri buildThematiqueUri(String idThematique) {
            return CONTENT_URI.buildUpon().appendPath("thematique").appendPath(idThematique).build();
        }

        /**
         * Appends two fixed segments, giving .../expertquestion/thematiquequestion/expertreponse
         * with no id.
         */
        public static Uri buildUriThematiqueReponse() {
            return CONTENT_URI.buildUpon().appendPath(PATH_THEMATIQUEQUESTION).appendPath(PATH_EXPERTREPONSE).build();
        }

        /**
         * The literal equals this class's PATH_REPONSE, so the result is
         * .../expertquestion/expertreponse.
         */
        public static Uri buildUriReponse() {
            return CONTENT_URI.buildUpon().appendPath("expertreponse").build();
        }

        /**
         * Gives .../expertquestion/thematique without an id; buildThematiqueUri adds the id
         * segment to this same prefix.
         */
        public static Uri buildUriThematique() {
            return CONTENT_URI.buildUpon().appendPath(PATH_THEMATIQUE).build();
        }

        /**
         * For a URI from buildThematiqueUri this returns the thematique id; for the result of
         * buildUriThematique it returns the word thematique itself.
         */
        public static String getThematiqueUri(Uri uri) {
            return uri.getLastPathSegment();
        }

    }

    public static class ExpertReponse implements ExpertReponseColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXPERTREPONSE).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_EXPERTREPONSE;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_EXPERTREPONSE;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_EXPERTREPONSE;
        /**
         * Same text as the outer PATH_AUTEUR; buildUriAuteur uses it to yield
         * .../expertreponse/auteur.
         */
        public static final String PATH_AUTEUR = "auteur";

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static Uri buildUriAuteur() {
            return CONTENT_URI.buildUpon().appendPath(PATH_AUTEUR).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Auteur implements AuteurColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUTEUR).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_AUTEUR;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_AUTEUR;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_AUTEUR;


        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Question implements QuestionColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_QUESTION).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_QUESTION;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_QUESTION;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_QUESTION;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    /**
     * Lists the interfaces in the reverse order from the other classes; the order does not change
     * which constants are inherited.
     */
    public static class QuestionToSend implements BaseColumns, QuestionToSendColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_QUESTION_TO_SEND).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_QUESTION_TO_SEND;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_QUESTION_TO_SEND;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_QUESTION_TO_SEND;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Reponse implements ReponseColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REPONSE).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_REPONSE;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_REPONSE;
        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_REPONSE;
        /**
         * Qualified for the same reason as in Thematique. Within this class it is only exposed,
         * and no builder here appends it.
         */
        public static final String PATH_QUESTION = FourmisContract.PATH_QUESTION;

        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Auth implements AuthColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUTH).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_AUTH;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_AUTH;

        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_AUTH;


        /**
         * Auth rows are addressed like the others, as .../auth/baseid/<id>.
         */
        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static class Badge implements BadgeColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BADGE).build();

        public static final String CONTENT_TYPE = CONTENT_TYPE_FORMAT + PATH_BADGE;
        public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_FORMAT + PATH_BADGE;

        public static final String PATH_BASEID = "baseid";
        private static final String PATH = PATH_BADGE;

        /**
         * Gives .../badge/baseid/<id>; the single badge column shares its text with this entity's
         * segment.
         */
        public static Uri buildBaseIdUri(long _id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_BASEID).appendPath(Long.toString(_id)).build();
        }

        public static String getBaseIdUri(Uri uri) {
            return uri.getLastPathSegment();
        }
    }
}
