/*
 * Reads a full data response and turns it into provider inserts. The "questions", "reponses" and
 * "fourmis" arrays each go to their own table, "castes" and "especes" both go to the fiche table
 * tagged with a type, and "results" is handed to Result along with the same operation list. For
 * each element this code opens the object, the model class's parseFromJSONReader fills a fresh
 * ContentValues from its members, and this code then closes it, so those methods must stop at the
 * element's end. All operations are applied in one batch after the whole top-level object is read,
 * and a failure at any point sets status 0.
 */
package fr.velnerel.fourmis.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.Fiche;
import fr.velnerel.fourmis.model.Fourmi;
import fr.velnerel.fourmis.model.Question;
import fr.velnerel.fourmis.model.Reponse;
import fr.velnerel.fourmis.model.Result;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ParserDatas {
    private static final String TAG = ParserDatas.class.getSimpleName();

    /**
     * cr must be non-null whenever any operation gets queued, because the batch is applied through
     * it.
     */
    public Data parseAndInsert(InputStream in, ContentResolver cr) {
        return parse(in, cr);
    }

    public Data parse(InputStream in) {
        return parse(in, null);
    }

    /**
     * With the one-argument parse, cr is null. Any response that queues operations then fails at
     * applyBatch, and the data reports an error.
     */
    private Data parse(InputStream in, ContentResolver cr) {
        Data data = new Data();
        try {
            // Built inside the try, so a null stream is also caught and reported as status 0.
            JsonReader jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(in)));
            // Lenient mode makes the reader accept input that strict JSON rejects, such as
            // unquoted names or single-quoted strings, instead of throwing.
            jsonReader.setLenient(true);
            // Every branch appends to this one list, so the batch keeps the order in which
            // sections and elements appear in the response.
            ArrayList<ContentProviderOperation> listProviderOperation = new ArrayList<ContentProviderOperation>();

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                // Peeked first so a null section is skipped rather than opened as an array or
                // object.
                boolean isNull = (jsonReader.peek() == JsonToken.NULL);

                if (key.equals("status") && !isNull) {
                    // Read by position: the description string must come first and the integer
                    // code second. Otherwise an exception ends the parse with status 0.
                    jsonReader.beginObject();
                    jsonReader.nextName();
                    data.setErreurDesc(jsonReader.nextString());
                    jsonReader.nextName();
                    data.setStatus(jsonReader.nextInt());
                    jsonReader.endObject();
                } else if (key.equals("results") && !isNull) {
                    // Result consumes the whole "results" value itself and may append its own
                    // operations to the shared list.
                    Result.parseFromJSONReader(jsonReader, listProviderOperation);
                } else if (key.equals("questions") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        // The insert is built only after Question returns, so cv holds exactly
                        // this element's values.
                        Question.parseFromJSONReader(jsonReader, cv);
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Question.CONTENT_URI).withValues(cv).build());

                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else if (key.equals("reponses") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        Reponse.parseFromJSONReader(jsonReader, cv);
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Reponse.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else if (key.equals("fourmis") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        Fourmi.parseFromJSONReader(jsonReader, cv);
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Fourmi.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else if (key.equals("castes") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        Fiche.parseFromJSONReader(jsonReader, cv);
                        // Castes and species share the fiche table, and this type column is what
                        // tells them apart. Because it is put after parsing, it overrides any
                        // "type" value the parser had already put in cv.
                        cv.put("type", "caste");
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Fiche.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else if (key.equals("especes") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        Fiche.parseFromJSONReader(jsonReader, cv);
                        // Same table as the castes, tagged "espece" instead.
                        cv.put("type", "espece");
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Fiche.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else {
                    // Unknown keys and null sections are skipped whole, nested arrays and objects
                    // included.
                    jsonReader.skipValue();
                }
            }
            // The batch runs only after the top-level object has been fully read, so an error
            // mid-stream writes nothing. An empty list never reaches the resolver.
            if (listProviderOperation.size() > 0) {
                cr.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
            }
        } catch (Exception e) {
            // A response that could not be read or stored is not a success
            data.setStatus(0);
        }
        return data;
    }
}
