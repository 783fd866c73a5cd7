/*
 * Parses a JSON response of visitor questions and writes them through a ContentResolver, reading a
 * "status" object into the returned Data and a "results" array of question objects. For each
 * question, its fields are gathered into ContentValues and its "reponses" into a list. Each row is
 * queued as an insert when a query finds no match, or as an update otherwise. All operations are
 * applied in one batch at the end, so nothing is written if parsing throws first; the catch then
 * sets the status to 0.
 */
package fr.velnerel.fourmis.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ExpertReponse;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParserExpertVisitesQuestions {
	
	private static final boolean DEBUG = true;

	private static final String TAG = ParserExpertVisitesQuestions.class.getSimpleName();

	public Data parseAndInsert(InputStream is, ContentResolver contentResolver) {
		return parse(is, contentResolver);
    }

	public Data parse(InputStream is) {
		return parse(is, null);
    }

	/**
	 * Needs a non-null resolver once results contain an entry, because each entry queries it.
	 */
	private Data parse(InputStream is, ContentResolver contentResolver) {
		Data data = new Data();
		
		String temp;
		String fieldName;
		ContentValues cv;
		boolean isNull;
		
		BufferedReader br = null;
		JsonReader jsonReader = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(is));
			jsonReader = new JsonReader(br);
			
			ArrayList<ContentProviderOperation> listProviderOperation = new ArrayList<ContentProviderOperation>();
			
			// précession d'un objet json
			jsonReader.beginObject();
			
			// parcours de chaque propriété de l'objet json
			while (jsonReader.hasNext()) {
				fieldName = jsonReader.nextName();
				
				isNull = false;
				if (jsonReader.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (fieldName.equals("status") && !isNull) {
					jsonReader.beginObject();
					
					// The two status values are taken by position, not by key: first the error
					// text, then the int code.
					jsonReader.nextName();
					data.setErreurDesc(jsonReader.nextString());
					
					jsonReader.nextName();
					data.setStatus(jsonReader.nextInt());
					
					jsonReader.endObject();
					
				} else if (fieldName.equals("results") && !isNull) {
					jsonReader.beginArray();
					
					while(jsonReader.hasNext()) {
						jsonReader.beginObject();
						
						List<ContentValues> valuesReponses = new ArrayList<ContentValues>();
						String idQuestion = null;
						cv = new ContentValues();
						
						while (jsonReader.hasNext()) {
							fieldName = jsonReader.nextName();
							
							isNull = false;
							if (jsonReader.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							// informations que l'on souhaite recupérer
							if (fieldName.equals("status") && !isNull) {
								temp = jsonReader.nextString();
								// Known status words become numeric codes; for example "attente"
								// becomes "2" and "repondu" becomes "6". Any other text is stored
								// unchanged.
								if (temp.equals("repondu")) temp = "6";
								else if (temp.equals("modvalide")) temp = "5";
								else if (temp.equals("reponseattente")) temp = "4";
								else if (temp.equals("attenteexpert")) temp = "3";
								else if (temp.equals("attente")) temp = "2";
								else if (temp.equals("horssujet")) temp = "1";
								else if (temp.equals("modsupprime")) temp = "0";
		
								cv.put("status", temp);
							} else if (fieldName.equals("reformulation") && !isNull) {
								cv.put("reformulation", jsonReader.nextString());
							} else if (fieldName.equals("lastmod") && !isNull) {
								cv.put("lastmod", jsonReader.nextString());
							} else if (fieldName.equals("question") && !isNull) {
								cv.put("question", jsonReader.nextString());
							} else if (fieldName.equals("reponses") && !isNull) {
								jsonReader.beginArray();
								
								ContentValues cvrep;
								
								// Each call to parseFromJSONReader must consume exactly one array
								// element, or this loop would never reach the end of the array.
								while (jsonReader.hasNext()) {
									cvrep = new ContentValues();
									ExpertReponse.parseFromJSONReader(jsonReader, cvrep);
									valuesReponses.add(cvrep);
								}
								
								jsonReader.endArray();
							} else if (fieldName.equals("id") && !isNull) {
								idQuestion = jsonReader.nextString();
								cv.put("identifier", idQuestion);
							} else {
								// ignore
								jsonReader.skipValue();
							}
						}
						// Every question row gets this fixed type, whatever the JSON holds.
						cv.put("type", "question visiteur");
						
						// Responses are stored only when the question had an id and at least one
						// response. The id links each response back to its question.
						if(idQuestion != null && !valuesReponses.isEmpty()) {
							for(ContentValues value : valuesReponses) {
								value.put("idquestion", idQuestion);
								value.put("deleteReponse", 0);
								
								// A response matches an existing row only when both its identifier
								// and its question id agree, so the same response id under two
								// questions gives two rows.
								Cursor c = contentResolver.query(FourmisContract.ExpertReponse.CONTENT_URI, null, "identifier=?" +
										" AND " + "idquestion=?", new String[] {value.getAsString("identifier"), idQuestion}, null);
								if(c != null) {
									if(!c.moveToFirst()) {
										listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.ExpertReponse.CONTENT_URI).withValues(value).build());
									} else {
										listProviderOperation.add(ContentProviderOperation.newUpdate(FourmisContract.ExpertReponse.CONTENT_URI).withValues(value).withSelection(
												"identifier=?" + " AND " + "idquestion=?",
												new String[] {value.getAsString("identifier"), idQuestion}).build());
									}
								}
								c.close();
							}
						}
						// The queries run before the batch is applied, so they see the database as
						// it was before this response. Two entries with the same id in one
						// response would both be queued as inserts.
						cv.put("deleteQuestion", 0);
						Cursor c = contentResolver.query(FourmisContract.ExpertQuestion.CONTENT_URI, null, "identifier=?"
								, new String[] {String.valueOf(idQuestion)}, null);
						if(c != null) {
							if(!c.moveToFirst()) {
								listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.ExpertQuestion.CONTENT_URI).withValues(cv).build());
							} else {
								listProviderOperation.add(ContentProviderOperation.newUpdate(FourmisContract.ExpertQuestion.CONTENT_URI).withValues(cv).withSelection(
										"identifier=?", new String[] {String.valueOf(idQuestion)}).build());
							}
						}
						c.close();
						
						jsonReader.endObject();
					}
					
					jsonReader.endArray();
					
				} else {
					// ignore
					jsonReader.skipValue();
				}
			}
			
			// An empty or missing results array queues nothing, so no batch is sent.
			if(listProviderOperation.size() > 0) {
				contentResolver.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
			}
			
		} catch (Exception e) {
			// A response that could not be read or stored is not a success
			data.setStatus(0);
		}
		
		return data;
	}
}
