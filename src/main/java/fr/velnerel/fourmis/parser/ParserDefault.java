/*
 * Reads only the "status" object of a JSON response into a Data, skips every other member, and
 * then closes the reader. A missing or null status leaves the Data as it was constructed. A
 * malformed status, or a stream that is not a JSON object, sets status 0.
 */
package fr.velnerel.fourmis.parser;

import android.content.ContentResolver;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ParserDefault {
    private static final String TAG = ParserDefault.class.getSimpleName();

    public Data parse(InputStream in) {
        return parse(in, null);
    }

    /**
     * Nothing here writes through cr, so the null passed by the one-argument parse causes no
     * failure.
     */
    public Data parse(InputStream in, ContentResolver cr) {
        Data data = new Data();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        JsonReader jsonReader = new JsonReader(br);
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                boolean isNull = (jsonReader.peek() == JsonToken.NULL);

                if (key.equals("status") && !isNull) {
                    // Read by position: the description string first and the integer code second.
                    // Any other layout throws and is reported as status 0.
                    jsonReader.beginObject();
                    jsonReader.nextName();
                    data.setErreurDesc(jsonReader.nextString());
                    jsonReader.nextName();
                    data.setStatus(jsonReader.nextInt());
                    jsonReader.endObject();
                } else {
                    jsonReader.skipValue();
                }
            }
        } catch (Exception e) {
            // A response that could not be read or stored is not a success
            data.setStatus(0);
        } finally {
            // Closing the JsonReader closes the caller's stream as well, whether parsing succeeded
            // or not.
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
