package fr.velnerel.fourmis.model;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.io.IOException;

/**
 * Thematique
 */
public class Thematique extends OKDatabaseElement {
    //Attribut
    @OKDatabaseColumn("identifier")
    private int mIdentifier;

    @OKDatabaseColumn("intitule")
    private String mIntitule;

    /**
     Accesseurs et modifieurs
     */
    public int getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(int identifier) {
        this.mIdentifier = identifier;
    }

    public String getIntitule() {
        return mIntitule;
    }

    public void setIntitule(String intitule) {
        this.mIntitule = intitule;
    }

    /**
     Fonction pour tester l'egalite de deux thematiques
     @param o Object testee
     @return true si les deux sont egales, sinon false!
     */
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o != null && o.getClass() == this.getClass()) {
            Thematique categorie = (Thematique) o;

            // A null intitule on this object throws NullPointerException instead of returning
            // false.
            if (categorie.getIdentifier() == this.getIdentifier() && categorie.getIntitule().equals(getIntitule())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
      Methode de parsing d'un objet thematique
      @param asJSONReader le JSON issu du reader
      @param cvTh content value dans lequel il faut insérer les éléments
       */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cvTh)
            throws IOException {
            // Unlike the Question and Reponse parsers, this one opens and closes the object
            // itself, so the caller must not.
            asJSONReader.beginObject();
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            // The JSON key "thematique" fills the "intitule" column and "tid" fills "identifier".
            if (innerInnerName.equals("thematique") && !isInnerInnerNull) {
                cvTh.put("intitule",
                        asJSONReader.nextString());
            } else if (innerInnerName.equals("tid") && !isInnerInnerNull) {
                cvTh.put("identifier",
                        asJSONReader.nextInt());
            } else {
                asJSONReader.skipValue();
            }
        }
        asJSONReader.endObject();

    }
}
