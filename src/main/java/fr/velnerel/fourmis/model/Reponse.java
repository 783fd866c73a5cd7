/*
 * Holds one answer row: its own id, image, label, and the ids of its form ("fiche"), its question,
 * and the next and previous questions. The same fields are mapped twice: to JSON keys for Gson and
 * to database columns through OKDatabaseElement. The static parser copies the JSON members
 * straight into a ContentValues under the column names. That ContentValues then holds the same
 * keys as getContentValues.
 */
package fr.velnerel.fourmis.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.io.IOException;

/**
 * Réponse
 */
public class Reponse extends OKDatabaseElement {
    //Constante
    private static final String TAG = Reponse.class.getSimpleName();
    private static final boolean DEBUG = true;

    //Attribut
    @SerializedName("identifier")
    @OKDatabaseColumn("identifier")
    private int mIdentifier;

    /**
     * SerializedName gives the Gson key and OKDatabaseColumn the column name; for image and label
     * the two are the same.
     */
    @SerializedName("image")
    @OKDatabaseColumn("image")
    private String mImage;

    @SerializedName("label")
    @OKDatabaseColumn("label")
    private String mLabel;

    /**
     * JSON key and column name differ here: "ficheId" in JSON, "idfiche" in the database.
     */
    @SerializedName("ficheId")
    @OKDatabaseColumn("idfiche")
    private int mIdFiche;

    @SerializedName("nextQuestionId")
    @OKDatabaseColumn("idnextquestion")
    private int mIdNextQuestion;

    @SerializedName("previousQuestionId")
    @OKDatabaseColumn("idpreviousquestion")
    private int mIdPreviousQuestion;

    /**
     * This field has no SerializedName, so Gson uses the field name mIdQuestion, while the
     * streaming parser below reads the key "idquestion".
     */
    @OKDatabaseColumn("idquestion")
    private int mIdQuestion;

    /**
     Constructeurs
     */
    public Reponse(){}

    /**
     * Fills every annotated field from the row the cursor currently points at.
     */
    public Reponse(Cursor cursor) {
        initFromCursor(cursor);
    }

    /**
     Accesseurs et modifieurs
     */
    public int getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(int identifier) {
        this.mIdentifier = identifier;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public int getIdFiche() {
        return mIdFiche;
    }

    public void setIdFiche(int idfiche) {
        this.mIdFiche = idfiche;
    }

    public int getIdNextQuestion() {
        return mIdNextQuestion;
    }

    public void setIdNextQuestion(int idnextQuestion) {
        this.mIdNextQuestion = idnextQuestion;
    }

    public int getIdPreviousQuestion() {
        return mIdPreviousQuestion;
    }

    public void setIdPreviousQuestion(int idpreviousQuestion) {
        this.mIdPreviousQuestion = idpreviousQuestion;
    }

    public int getIdQuestion() {
        return mIdQuestion;
    }

    public void setIdQuestion(int idquestion) {
        this.mIdQuestion = idquestion;
    }

    /**
     Fonction pour tester l'egalite de deux réponses

     @param o l'objet a tester
     @return boolean true si les deux réponses sont egales, sinon false
     */
    public boolean equals(Object o) {
        // Two answers are equal only when all five ids match and the image and label match;
        // TextUtils.equals counts two null strings as equal.
        boolean isEqual = false;

        if (o != null && o.getClass() == this.getClass()) {
            Reponse reponse = (Reponse) o;

            // Every id field must match, then image and label.
            if (reponse.getIdentifier() == this.getIdentifier() && reponse.getIdFiche() == this.getIdFiche()
                    && reponse.getIdNextQuestion() == this.getIdNextQuestion()
                    && reponse.getIdPreviousQuestion() == this.getIdPreviousQuestion()
                    && reponse.getIdQuestion() == this.getIdQuestion()
                    && TextUtils.equals(reponse.getImage(), getImage())
                    && TextUtils.equals(reponse.getLabel(), getLabel())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     Methode de parsing du tableau de réponses en tableau d'objets
     @param asJSONReader le JSON issu du reader
     @param cv normalement un content value, à remplir à partir des éléments trouver.
     */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cv)
            throws IOException {

        // The caller must already have opened the answer object with beginObject and must close it
        // with endObject after this returns; the loop stops at the object's end.
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();

            // A null member falls through to skipValue, so its column is absent from cv rather
            // than set to null.
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            if (innerInnerName.equals("identifier") && !isInnerInnerNull) {
                cv.put("identifier",
                        asJSONReader.nextInt());
            } else if (innerInnerName.equals("ficheId") && !isInnerInnerNull) {
                // Each JSON key is renamed to the column name used by the annotations, for example
                // ficheId to idfiche, so cv can be passed to an insert on the same table.
                cv.put("idfiche",
                        asJSONReader.nextInt());
            } else if (innerInnerName.equals("previousQuestionId") && !isInnerInnerNull) {
                cv.put("idpreviousquestion",
                        asJSONReader.nextInt());
            } else if (innerInnerName.equals("nextQuestionId") && !isInnerInnerNull) {
                cv.put("idnextquestion",
                        asJSONReader.nextInt());
            } else if (innerInnerName.equals("label") && !isInnerInnerNull) {
                cv.put("label",
                        asJSONReader.nextString());
            } else if (innerInnerName.equals("image") && !isInnerInnerNull) {
                cv.put("image",
                        asJSONReader.nextString());
            } else if (innerInnerName.equals("idquestion") && !isInnerInnerNull) {
                cv.put("idquestion",
                        asJSONReader.nextInt());
            } else {
                // Unknown keys are skipped with their whole value, nested objects or arrays
                // included.
                asJSONReader.skipValue();
            }
        }
    }
}
