package fr.velnerel.fourmis.model;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * Réponse d'un expert à une question
 */
public class ExpertReponse {

    /**
     Methode de parsing d'un objet réponse d'expert
     @param asJSONReader le JSON issu du reader
     @param cv content value dans lequel il faut insérer les éléments
     */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cv)
            throws IOException {
        // Like the Thematique parser, this one opens and closes the object itself.
        asJSONReader.beginObject();
        // Null values and unknown keys are skipped, so every value is consumed and the reader
        // stays in step.
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            // The JSON key "id" fills "identifier", "reponse" the column spelled "repopnse", and
            // "auteur" the author id "idauteur".
            if (innerInnerName.equals("id") && !isInnerInnerNull) {
                // nextString also accepts a JSON number, so a numeric id is stored as its text.
                cv.put("identifier", asJSONReader.nextString());
            } else if (innerInnerName.equals("reponse") && !isInnerInnerNull) {
                cv.put("repopnse", asJSONReader.nextString());
            } else if (innerInnerName.equals("reformulation") && !isInnerInnerNull) {
                cv.put("reformulation", asJSONReader.nextString());
            } else if (innerInnerName.equals("auteur") && !isInnerInnerNull) {
                cv.put("idauteur", asJSONReader.nextString());
            } else {
                // skipValue also consumes nested objects and arrays whole.
                asJSONReader.skipValue();
            }
        }
        // endObject needs every name to have been read, which the loop above ensures.
        asJSONReader.endObject();
    }
}
