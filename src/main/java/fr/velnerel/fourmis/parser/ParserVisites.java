/*
 * Reads a JSON response with a "status" object and a "results" array of visit objects, and returns
 * in a DataVisites the "vref" values of the visits whose "expoid" is 21. Other keys and other
 * visits are skipped, and a parse failure sets the status to 0.
 */
package fr.velnerel.fourmis.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.DataVisites;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParserVisites {
	
	private static final String TAG = ParserVisites.class.getSimpleName();

	public DataVisites parseDatas(InputStream is) {
		return parse(is);
    }

	private DataVisites parse(InputStream is) {
		DataVisites data = new DataVisites();
		
		String fieldName;
		boolean isNull;
		int expoid = 0;
		List<String> vrefs = new ArrayList<String>();
		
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
					
					// The two status values are taken by position: first the error text, then the
					// int code.
					jsonReader.nextName();
					data.setErreurDesc(jsonReader.nextString());
					
					jsonReader.nextName();
					data.setStatus(jsonReader.nextInt());
					
					jsonReader.endObject();
					
				} else if (fieldName.equals("results") && !isNull) {
					jsonReader.beginArray();

					while(jsonReader.hasNext()) {
						jsonReader.beginObject();

						// Reset for each visit so that one object's expoid does not carry over to
						// the next.
						expoid = 0;
						while (jsonReader.hasNext()) {
							fieldName = jsonReader.nextName();
							
							isNull = false;
							if (jsonReader.peek() == JsonToken.NULL) {
								isNull = true;
							}

							// The id is read as a string and then parsed, so both "21" and 21 are
							// accepted. Non-numeric text throws, and the status becomes 0.
							if (fieldName.equals("expoid") && !isNull) {
								expoid =  Integer.parseInt(jsonReader.nextString());
							} else if (fieldName.equals("vref") && !isNull) {
								// The filter depends on key order. {"expoid":"21","vref":"a"}
								// keeps "a", but {"vref":"a","expoid":"21"} drops it, because
								// expoid is still 0 when vref is read.
								if (expoid == 21)	vrefs.add(jsonReader.nextString()); // seules les visites de l'expo 21 sont retenues
								else jsonReader.skipValue();
							} else {
								// ignore
								jsonReader.skipValue();
							}
						}
						
						jsonReader.endObject();
					}
					
					jsonReader.endArray();
					
				} else {
					// ignore
					jsonReader.skipValue();
				}
			}
			
			// On an exception the list is never set, and the data reports an error.
			data.setVrefs(vrefs);
			
			jsonReader.close();

			
		} catch (Exception e) {
			// A response that could not be read or stored is not a success
			data.setStatus(0);
		}
		
		return data;
	}
}
