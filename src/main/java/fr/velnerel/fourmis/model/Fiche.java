package fr.velnerel.fourmis.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fiche d'une caste ou d'une espèce ; les textes sont des noms de ressources
 */
public class Fiche extends OKDatabaseElement {

    //Attribut
    @OKDatabaseColumn("name")
    private String mName;

    @OKDatabaseColumn("default_photo")
    private String mDefaultPhoto;

    /**
     * Noms des photos, lus dans le blob "photos" de chaînes writeUTF
     */
    private List<String> mPhotos;

    /**
     Constructeurs
     */
    public Fiche(Cursor cursor) {
        // initFromCursor fills only the annotated fields, so photos is decoded here from its blob.
        initFromCursor(cursor);
        int index = cursor.getColumnIndex("photos");
        // A missing column or a NULL value leaves mPhotos null, not empty.
        if (index != -1 && !cursor.isNull(index)) {
            mPhotos = new ArrayList<String>();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(index)));
                // On a byte-array stream, available() is the count of unread bytes, so the loop
                // ends at the end of the blob. Example: "ab" is stored as 00 02 61 62.
                while (in.available() > 0) {
                    mPhotos.add(in.readUTF());
                }
            } catch (IOException e) {
                // blob tronqué : on garde les photos déjà lues
            }
        }
    }

    /**
     Accesseurs
     */
    public String getName() {
        return mName;
    }

    public List<String> getPhotos() {
        return mPhotos;
    }

    public String getDefaultPhoto() {
        return mDefaultPhoto;
    }

    /**
     Methode de parsing d'un objet fiche ; l'appelant ouvre et ferme l'objet
     @param asJSONReader le JSON issu du reader
     @param cv content value dans lequel il faut insérer les éléments
     */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cv)
            throws IOException {
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            // The JSON keys are the column names; "photos" is an array of drawable names stored
            // as a blob of writeUTF strings.
            if (isInnerInnerNull) {
                // A null value leaves the column out of cv entirely.
                asJSONReader.skipValue();
            } else if (innerInnerName.equals("identifier")) {
                // A value that is not an integer throws NumberFormatException.
                cv.put("identifier", asJSONReader.nextInt());
            } else if (innerInnerName.equals("photos")) {
                // Each name is written as a 2-byte length followed by its bytes, the format the
                // cursor constructor reads back.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                asJSONReader.beginArray();
                while (asJSONReader.hasNext()) {
                    out.writeUTF(asJSONReader.nextString());
                }
                asJSONReader.endArray();
                // An empty array stores an empty blob, which the constructor reads as an empty
                // list.
                cv.put("photos", bytes.toByteArray());
            } else if (innerInnerName.equals("name") || innerInnerName.equals("espece")
                    || innerInnerName.equals("biologie") || innerInnerName.equals("texte")
                    || innerInnerName.equals("carte") || innerInnerName.equals("anecdote")
                    || innerInnerName.equals("default_photo") || innerInnerName.equals("descouvriere")
                    || innerInnerName.equals("essaimage") || innerInnerName.equals("habitat")) {
                // The JSON key is used as the column name, so each key listed here must match a
                // fiche column.
                cv.put(innerInnerName, asJSONReader.nextString());
            } else {
                asJSONReader.skipValue();
            }
        }
    }
}
