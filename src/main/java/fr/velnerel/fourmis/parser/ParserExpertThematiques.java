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

/**
 * Reads thematiques from "results" and replaces each stored row that has the same identifier with
 * the fresh values.
 */
public class ParserExpertThematiques {
	
	private static final String TAG = ParserExpertThematiques.class.getSimpleName();

	public Data parseAndInsert(InputStream is, ContentResolver contentResolver) {
		return parse(is, contentResolver);
    }
	
	public Data parse(InputStream is) {
		return parse(is, null);
	}
	
	private Data parse(InputStream is, ContentResolver contentResolver) {
		Data data = new Data();
		
		String fieldName;
		ContentValues cv;
		boolean isNull;
		ArrayList<ContentProviderOperation> listProviderOperation;
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		JsonReader jsonReader = new JsonReader(br);
		// Lenient mode lets the reader accept JSON that strict mode would reject.
		jsonReader.setLenient(true);
		
		try {
			listProviderOperation = new ArrayList<ContentProviderOperation>();
			
			// précession d'un objet json
			jsonReader.beginObject();
			
			// parcours de chaque propriété de l'objet json
			while (jsonReader.hasNext()) {
				fieldName = jsonReader.nextName();
				
				isNull = false;
				if (jsonReader.peek() == JsonToken.NULL) {
					isNull = true;
				}
				// json->status : état de la récupération du flux (description d'erreur et code de statut)
				if (fieldName.equals("status") && !isNull) {
					jsonReader.beginObject();
					// informations d'erreur du serveur
					jsonReader.nextName();
					data.setErreurDesc(jsonReader.nextString());
					
					jsonReader.nextName();
					data.setStatus(jsonReader.nextInt());
					
					jsonReader.endObject();
					
				} else if (fieldName.equals("results") && !isNull) {
					jsonReader.beginArray();

					// parcours du tableau json
					// on parcours chaque objet json et on récupère les informations qui nous interresse
					while(jsonReader.hasNext()) {
						
						// ouverture objet json
						jsonReader.beginObject();
						
						cv = new ContentValues();
						
						while (jsonReader.hasNext()) {
							// informations que l'on souhaite recupérer
							String nomFieldName = jsonReader.nextName();
							
							isNull = false;
							if (jsonReader.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							if (nomFieldName.equals("intitule") && !isNull) {
								cv.put("intitule", jsonReader.nextString());
							} else if (nomFieldName.equals("id") && !isNull) {
								cv.put("identifier", jsonReader.nextString());
							} else {
								// ignore
								jsonReader.skipValue();
							}
							
						}
						
						// suppression de la thématique existante avant sa réinsertion
						String mSelection = "identifier=?";
						String[] mSelectionArgs = {cv.getAsString("identifier")};
						// The delete waits for the batch at the end with the insert, so if parsing
						// fails the row stays. The batch needs a non-null resolver, which the
						// parse(InputStream) overload does not supply.
						listProviderOperation.add(ContentProviderOperation.newDelete(FourmisContract.Thematique.CONTENT_URI).withSelection(mSelection, mSelectionArgs).build());
						
						listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.Thematique.CONTENT_URI).withValues(cv).build());
						
						// fermeture objet json
						jsonReader.endObject();
					}
					
					// fermeture tableau json
					jsonReader.endArray();
					
				} else {
					// ignore
					jsonReader.skipValue();
				}
			}
			
			// fermeture objet json
			jsonReader.endObject();
			
			if(listProviderOperation.size() > 0) {
				// All inserts are applied in a single batch, only after the whole document has
				// been read without error.
				contentResolver.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
			}
			
		} catch (Exception e) {
			// A response that could not be read or stored is not a success
			data.setStatus(0);
		} finally {
			// The reader is closed here on both the normal and the failure path.
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e( TAG, "parse exception="+e.getMessage());
				}
			}
		}
		
		return data;
	}
	
}
