package fr.velnerel.fourmis.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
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
 * Stores the message and mstatus values from "results" into the FourmiUtils table, one row for the
 * whole table.
 */
public class ParserExpertTheme {
	
	private static final String TAG = ParserExpertTheme.class.getSimpleName();
	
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
							
							if (nomFieldName.equals("message") && !isNull) {
								cv.put("message", jsonReader.nextString());
							} else if (nomFieldName.equals("mstatus") && !isNull) {
								cv.put("mstatus", jsonReader.nextString());
							} else {
								// ignore
								jsonReader.skipValue();
							}
							
						}
						// insertion si aucune ligne n'existe encore, mise à jour sinon
						Cursor c = contentResolver.query(FourmisContract.FourmiUtils.CONTENT_URI, null, null, null, null);
						if(c != null) {
							if(!c.moveToFirst()) {
								listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.FourmiUtils.CONTENT_URI).withValues(cv).build());
							} else {
								// The update has no selection either, so it rewrites every row in
								// the table.
								listProviderOperation.add(ContentProviderOperation.newUpdate(FourmisContract.FourmiUtils.CONTENT_URI).withValues(cv).build());
							}
							c.close();
						}
						
						// fermeture objet json
						jsonReader.endObject();
					}
					
				} else {
					// ignore
					jsonReader.skipValue();
				}
			}
			
			// Operations are applied only once the whole stream has been parsed; a parse error
			// drops them all.
			if(listProviderOperation.size() > 0) {
				contentResolver.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
			}
			
		} catch (Exception e) {
			// A response that could not be read or stored is not a success
			data.setStatus(0);
		} finally {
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
