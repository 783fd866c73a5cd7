/*
 * Reads a JSON response whose "status" object gives an error text and a code and whose "results"
 * array holds integer ids, and returns them in a DataExpertQuestionsIds. Any other top-level key
 * is skipped. If reading throws, the status is set to 0 and the ids are never stored.
 */
package fr.velnerel.fourmis.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.DataExpertQuestionsIds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ParserExpertQuestionsIds {
	
	private static final String TAG = ParserExpertQuestionsIds.class.getSimpleName();

	public DataExpertQuestionsIds parseDatas(InputStream is) {
		return parse(is);
    }

	private DataExpertQuestionsIds parse(InputStream is) {
		DataExpertQuestionsIds data = new DataExpertQuestionsIds();
		
		String fieldName;
		boolean isNull;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		
		BufferedReader br = null;
		JsonReader jsonReader = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(is));
			jsonReader = new JsonReader(br);
			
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
					
					// The key names inside status are not checked. The first value is read as the
					// error text and the second as an int code, so the server must send them in
					// that order.
					jsonReader.nextName();
					data.setErreurDesc(jsonReader.nextString());
					
					jsonReader.nextName();
					data.setStatus(jsonReader.nextInt());
					
					jsonReader.endObject();
					
				} else if (fieldName.equals("results") && !isNull) {
					jsonReader.beginArray();

					// Each element must be a number or a numeric string, since nextInt accepts
					// both; anything else throws and ends in status 0.
					while(jsonReader.hasNext()) {
						while (jsonReader.hasNext()) {
							ids.add(jsonReader.nextInt());
						}
					}
					
					jsonReader.endArray();
					
				} else {
					// ignore
					jsonReader.skipValue();
				}
			}
			
			data.setIds(ids);
			
			jsonReader.close();
			
		} catch (Exception e) {
			// A response that could not be read or stored is not a success
			data.setStatus(0);
		}
		
		return data;
	}
}
