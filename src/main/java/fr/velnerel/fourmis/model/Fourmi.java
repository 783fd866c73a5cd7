package fr.velnerel.fourmis.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.io.IOException;

/**
 * Fourmi de la collection
 */
public class Fourmi extends OKDatabaseElement {

    //Attribut
    @OKDatabaseColumn("identifier")
    private int mIdentifier;

    @OKDatabaseColumn("isidentified")
    private int mIsIdentified;

    @OKDatabaseColumn("note")
    private String mNote;

    @OKDatabaseColumn("idfiche")
    private int mIdFiche;

    @OKDatabaseColumn("latitude")
    private Double mLatitude;

    @OKDatabaseColumn("longitude")
    private Double mLongitude;

    /**
     Constructeurs
     */
    public Fourmi(Cursor cursor) {
        initFromCursor(cursor);
        // initFromCursor reads a NULL position as 0.0; null stands for "no position".
        if (cursor.isNull(cursor.getColumnIndex("latitude"))) {
            mLatitude = null;
        }
        if (cursor.isNull(cursor.getColumnIndex("longitude"))) {
            mLongitude = null;
        }
    }

    /**
     Accesseurs
     */
    public int getIdentifier() {
        return mIdentifier;
    }

    public int getIsIdentified() {
        return mIsIdentified;
    }

    public String getNote() {
        return mNote;
    }

    public int getIdFiche() {
        return mIdFiche;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    /**
     Methode de parsing d'un objet fourmi ; l'appelant ouvre et ferme l'objet
     @param asJSONReader le JSON issu du reader
     @param cv content value dans lequel il faut insérer les éléments
     */
    public static void parseFromJSONReader(JsonReader asJSONReader, ContentValues cv)
            throws IOException {
        while (asJSONReader.hasNext()) {
            String innerInnerName = asJSONReader.nextName();
            boolean isInnerInnerNull = asJSONReader.peek() == JsonToken.NULL;

            // The JSON keys are the column names.
            if (isInnerInnerNull) {
                // Null coordinates never reach cv, so their columns stay NULL and the constructor
                // reads them back as null.
                asJSONReader.skipValue();
            } else if (innerInnerName.equals("identifier") || innerInnerName.equals("idfiche")
                    || innerInnerName.equals("isidentified")) {
                // nextInt throws NumberFormatException for a value with a fractional part or
                // outside int range.
                cv.put(innerInnerName, asJSONReader.nextInt());
            } else if (innerInnerName.equals("date")) {
                // date is read as a long, so values beyond int range still fit.
                cv.put("date", asJSONReader.nextLong());
            } else if (innerInnerName.equals("latitude") || innerInnerName.equals("longitude")) {
                cv.put(innerInnerName, asJSONReader.nextDouble());
            } else if (innerInnerName.equals("image") || innerInnerName.equals("note")) {
                cv.put(innerInnerName, asJSONReader.nextString());
            } else {
                // Unknown keys are skipped whatever their shape.
                asJSONReader.skipValue();
            }
        }
    }
}
