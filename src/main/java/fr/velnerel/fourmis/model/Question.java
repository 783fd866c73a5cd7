package fr.velnerel.fourmis.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Question extends OKDatabaseElement {
    //Constante
    private static final String TAG = Question.class.getSimpleName();
    private static final boolean DEBUG = true;

    //Attribut

    @SerializedName("identifier")
    @OKDatabaseColumn("identifier")
    private int mIdentifier;
    @SerializedName("label")
    @OKDatabaseColumn("label")
    private String mLabel;
    @OKDatabaseColumn("idpreviousReponse")
    private int mIdPreviousReponse;
    /**
     * Answers are not a mapped column; they must be loaded and attached separately after
     * initFromCursor.
     */
    private List<Reponse> mReponses = new ArrayList<Reponse>();

    /**
     Constructeurs
     */
    public Question(){}

    public Question(Cursor cursor) {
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

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }
    public int getPreviousReponseId() {
        return mIdPreviousReponse;
    }

    public void setPreviousReponseId(int idpr) {
        this.mIdPreviousReponse = idpr;
    }

    public List<Reponse> getReponses() {
        return mReponses;
    }

    public void setReponses(List<Reponse> reps) {
        this.mReponses = reps;
    }

    public void addReponse(Reponse rep) {
        this.mReponses.add(rep);
    }

    /**
     Fonction pour tester l'egalite de deux questions

     @param o l'objet a tester
     @return boolean true si les deux questions sont egales, sinon false
     */
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o != null && o.getClass() == this.getClass()) {
            Question question = (Question) o;

            // The idPreviousReponse field takes no part in equality.
            if (question.getIdentifier() == this.getIdentifier() && TextUtils.equals(question.getLabel(), getLabel()) && this.getReponses().equals(question.getReponses())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     Methode de parsing du tableau de questions en tableau d'objets
     @param asJSONReader le JSON issu du reader
     @param cv content value dans lequel il faut insérer les éléments
     */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cv)
            throws IOException {

        // The reader must already be inside the question object; the caller opens and closes it.
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();
            // Null values are skipped, so the key stays absent from cv instead of being set to
            // NULL.
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            if (innerInnerName.equals("identifier") && !isInnerInnerNull) {
                cv.put("identifier",
                        asJSONReader.nextInt());
            } else if (innerInnerName.equals("label") && !isInnerInnerNull) {
                cv.put("label", asJSONReader.nextString());
            } else if (innerInnerName.equals("idPreviousReponse") && !isInnerInnerNull) {
                // The JSON key "idPreviousReponse" differs in case from the column name
                // "idpreviousReponse".
                cv.put("idpreviousReponse", asJSONReader.nextInt());
            } else {
                asJSONReader.skipValue();
            }
        }
    }
}
