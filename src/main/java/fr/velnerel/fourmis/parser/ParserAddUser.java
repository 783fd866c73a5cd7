/*
 * Reads a JSON response whose top-level object may hold a "status" object and a "results" value.
 * It fills a Data with the status description and code, and turns each result object into one user
 * insert. The inserts are gathered in a list and applied in one batch through the resolver only
 * after the whole object has been read, so a read error stops before anything is stored.
 * parseAndInsert and parse differ only in whether a resolver is passed.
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

public class ParserAddUser {
    private static final String TAG = ParserAddUser.class.getSimpleName();
    /**
     * Only decides whether the close failure is also logged; the stack trace is printed either
     * way.
     */
    private static final boolean DEBUG = true;

    public Data parseAndInsert(InputStream in, ContentResolver cr) {
        return parse(in, cr);
    }

    public Data parse(InputStream in) {
        return parse(in, null);
    }

    /**
     * A ContentResolver is needed only when "results" is present. Any parse or batch failure gives
     * a Data that reports an error.
     */
    private Data parse(InputStream in, ContentResolver cr) {
        Data data = new Data();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        JsonReader jsonReader = new JsonReader(br);
        try {
            // Operations are only queued while reading; nothing is written until the loop has
            // finished.
            ArrayList<ContentProviderOperation> listProviderOperation = new ArrayList<ContentProviderOperation>();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                // Peeked before the branch, so a null "status" or "results" goes to skipValue
                // instead of failing in beginObject.
                boolean isNull = (jsonReader.peek() == JsonToken.NULL);

                if (key.equals("status") && !isNull) {
                    // The status object is read by position, not by name: the first member must be
                    // the description string and the second the integer code. Any other order or
                    // type throws, and the catch sets status 0.
                    jsonReader.beginObject();
                    jsonReader.nextName();
                    data.setErreurDesc(jsonReader.nextString());
                    jsonReader.nextName();
                    data.setStatus(jsonReader.nextInt());
                    jsonReader.endObject();

                } else if (key.equals("results") && !isNull) {
                    // Objects are read one after another until the enclosing container ends, and
                    // each one yields exactly one insert.
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        ContentValues cv = new ContentValues();
                        while (jsonReader.hasNext()) {
                            String key2 = jsonReader.nextName();
                            boolean isNull2 = (jsonReader.peek() == JsonToken.NULL);

                            // Only "ref" is copied. Every other member, and a null ref, is
                            // skipped, so a row can hold nothing but pushmine.
                            if (key2.equals("ref") && !isNull2) {
                                String ref = jsonReader.nextString();
                                cv.put("ref", ref);
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        // Every queued user row gets pushmine set to 1, whether or not a ref was
                        // found.
                        cv.put("pushmine", 1);
                        listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.User.CONTENT_URI).withValues(cv).build());
                        jsonReader.endObject();
                    }
                } else {
                    jsonReader.skipValue();
                }
            }
            // With nothing queued, cr is never touched, so a status-only response parses without a
            // resolver.
            if (listProviderOperation.size() > 0) {
                cr.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
            }
        } catch (Exception e) {
            // A response that could not be read or stored is not a success
            data.setStatus(0);
        } finally {
            // Closing the JsonReader also closes the wrapped readers and the caller's InputStream,
            // on success and on failure alike.
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (DEBUG) {
                    Log.e(TAG, "parse exception=" + e.getMessage());
                }
            }
        }

        return data;
    }

}
