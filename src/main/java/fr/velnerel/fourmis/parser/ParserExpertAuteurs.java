/*
 * Reads an author list response. The status object fills the returned Data. Each object in the
 * "results" array becomes a delete of any stored author with the same identifier, followed by an
 * insert of the new values. All these pairs are applied together in one batch through the resolver
 * after the top-level object is read, so a stream error stops before anything is written.
 */
package fr.velnerel.fourmis.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ParserExpertAuteurs {
    private static final String TAG = ParserExpertAuteurs.class.getSimpleName();

    public Data parseAndInsert(InputStream in, ContentResolver cr) {
        return parse(in, cr);
    }

    public Data parse(InputStream in) {
        return parse(in, null);
    }

    /**
     * cr must be non-null whenever "results" holds entries, because the batch is applied through it.
     */
    private Data parse(InputStream in, ContentResolver cr) {
        Data data = new Data();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        JsonReader jsonReader = new JsonReader(br);
        try {
            ArrayList<ContentProviderOperation> listProviderOperation = new ArrayList<ContentProviderOperation>();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                // Checked first so a null status or results value is skipped instead of being
                // opened.
                boolean keyIsNull = (jsonReader.peek() == JsonToken.NULL);

                if (key.equals("status") && !keyIsNull) {
                    // The description string must be the first member and the integer code the
                    // second. Any other layout throws and is reported as status 0.
                    jsonReader.beginObject();
                    jsonReader.nextName();
                    data.setErreurDesc(jsonReader.nextString());
                    jsonReader.nextName();
                    data.setStatus(jsonReader.nextInt());
                    jsonReader.endObject();

                } else if (key.equals("results") && !keyIsNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        // Members are mapped to column names: "nom" becomes name, "id" becomes
                        // identifier and "bio" stays bio. Other or null members are skipped, so a
                        // row may lack any of these columns.
                        while (jsonReader.hasNext()) {
                            String key2 = jsonReader.nextName();
                            boolean isNull2 = (jsonReader.peek() == JsonToken.NULL);
                            if (key2.equals("nom") && !isNull2) {
                                cv.put("name", jsonReader.nextString());
                            } else if (key2.equals("id") && !isNull2) {
                                cv.put("identifier", jsonReader.nextString());
                            } else if (key2.equals("bio") && !isNull2) {
                                cv.put("bio", jsonReader.nextString());
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        // The delete goes in the batch with the insert, so a failed response keeps
                        // the old author rows. If "id" was missing, the selection argument is null.
                        listProviderOperation.add(ContentProviderOperation.newDelete(FourmisContract.Auteur.CONTENT_URI).withSelection("identifier=?", new String[]{cv.getAsString("identifier")}).build());
                        // Queued right after its delete, so in batch order the old row is removed
                        // before the new one is written. For example, an author with id "7" gives
                        // a delete for identifier=7 and then an insert.
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Auteur.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            // Runs only after the whole object is read. With no results nothing is applied and cr
            // is not used.
            if (listProviderOperation.size() > 0) {
                cr.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
            }
        } catch (Exception e) {
            // A response that could not be read or stored is not a success
            data.setStatus(0);
        } finally {
            // Closing the JsonReader also closes the caller's stream, on both the success and the
            // failure path.
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "parse exception=" + e.getMessage());
            }
        }
        return data;
    }
}
