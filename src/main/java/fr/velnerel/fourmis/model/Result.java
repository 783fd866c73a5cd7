/*
 * Turns a stream of small JSON objects into insert operations, appended to the caller's list. An
 * object whose first member is "badge" gives one insert into the Badge table. An object whose
 * first member is "vref" gives one insert into the Auth table, with its expoid and url when those
 * follow in that order.
 */
package fr.velnerel.fourmis.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.IOException;
import java.util.List;

public class Result extends OKDatabaseElement {
    /**
     * Parse les badges et les authentifications en opérations d'insertion
     */
    public static void parseFromJSONReader(JsonReader jsonReader, List<ContentProviderOperation> listCpOperation) throws IOException {

        // The caller must have opened the enclosing array; each pass consumes exactly one object
        // from it.
        while (jsonReader.hasNext()) {
            // on commence l'objet
            jsonReader.beginObject();

            // on va regarder le nom
            String innerInnerName = jsonReader.nextName();

            //On regarde si la valeur est nulle
            boolean isInnerInnerNull = jsonReader.peek() == JsonToken.NULL;

            if (innerInnerName.equals("badge") && !isInnerInnerNull) {
                ContentValues cv = new ContentValues();
                cv.put("badge", jsonReader.nextString());
                listCpOperation.add(ContentProviderOperation.newInsert(FourmisContract.Badge.CONTENT_URI)
                        .withValues(cv)
                        .build());
            } else if (innerInnerName.equals("vref") && !isInnerInnerNull) {
                ContentValues cv = new ContentValues();
                cv.put("vref", jsonReader.nextString());
                // Names are read in a fixed order after vref; if the next member is not expoid,
                // its value is left unread and the next nextName call throws.
                if (jsonReader.nextName().equals("expoid")) {
                    cv.put("expoid", jsonReader.nextString());
                }
                if (jsonReader.nextName().equals("url")) {
                    cv.put("url", jsonReader.nextString());
                }
                listCpOperation.add(ContentProviderOperation.newInsert(FourmisContract.Auth.CONTENT_URI)
                        .withValues(cv)
                        .build());
            } else {
                // Only the first member's value is skipped; endObject then expects the object to
                // end, so an extra member makes it throw.
                jsonReader.skipValue();
            }

            // on ferme l'objet
            jsonReader.endObject();
        }
    }
}
