/*
 * Started service that turns a start intent into a queued web request. It reads the parameter
 * Bundle, a ResultReceiver and the query type from the intent extras, then picks HTTP headers
 * according to that type. It then asks FactoryQueryStreamProcessor for the matching processor,
 * attaches the receiver to it, and registers and enqueues it with the WebServiceHelper singleton.
 * The type values are the TYPE resource ids from QueryContract, compared as plain ints.
 */
package fr.velnerel.fourmis.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Base64;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.processor.AbstractStreamProcessorQuery;
import fr.velnerel.fourmis.processor.FactoryQueryStreamProcessor;

import java.util.HashMap;
import java.util.Map;

public class ServiceQuery extends Service {

	private static final String TAG = ServiceQuery.class.getSimpleName();
	private static final boolean DEBUG = true;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients start the service with an intent and get results back
		// through the ResultReceiver they place in the extras.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The system can restart a sticky service with a null intent, so a null intent is skipped
		// and no query is built.
		if (intent != null) {

			Bundle bundle = intent.getExtras();
			
			// These defaults reach the factory unchanged for every type other than
			// QueryExpertCreateQuestion, which sets the question id, and QueryEnregistrementPush,
			// which sets the JSON body.
			int idQuestionToSend = 0;
			String bodyJson = null;

			// A missing or empty extras Bundle means no query is created, and the method falls
			// through to the base return.
			if (bundle != null && !bundle.isEmpty()) {
				// Get common parameters for all kind of query
				Bundle params = bundle.getBundle(getString(R.string.intent_extra_parameters));
				ResultReceiver receiver = bundle.getParcelable(getString(R.string.intent_extra_receiver));
				
				
				// Get special parameters for some query
				int type = bundle.getInt(getString(R.string.intent_extra_query_type));
				// The headers stay null for any type that no branch below matches, for example
				// QueryAuth or QueryExpertQuestions.
				Map<String, String> headers = null;
				
				// modification header en fonction de la demande
				if (type == QueryContract.QueryPasse.TYPE || type == QueryContract.QueryBadge.TYPE) {
					
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_borne_value));
				
				} else if (type == QueryContract.QueryAddUser.TYPE) {
					
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_institution_value));
				
				} else if (type == QueryContract.QueryVisites.TYPE){
				
					// The ref extra is concatenated as is, so a missing extra produces the literal
					// text null in the header value.
					String ref = bundle.getString(getString(R.string.intent_extra_ref));
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_ref) + " " + ref );
				
				} else if (type == QueryContract.QueryAddBadge.TYPE){
					
					String ref = bundle.getString(getString(R.string.intent_extra_ref));
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_ref) + " " + ref );
				
				} else if (type == QueryContract.QueryStats.TYPE || type == QueryContract.QueryExpertVisitesQuestions.TYPE){
					
					String ref = bundle.getString(getString(R.string.intent_extra_ref));
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_vref) + " " + ref );
				
				} else if (type == QueryContract.QueryStatsSet.TYPE){
					
				
					String identifiant = getString(R.string.identifiant);
					String motDePasse = getString(R.string.password);
					headers = new HashMap<String, String>();
					String identifiantAndMdp = identifiant + ":" + motDePasse;
					// The credentials are joined as id:password and Base64-encoded with NO_WRAP,
					// because a line break inside the value would break the HTTP header. Prefixing
					// "Basic " gives the standard Basic authorization form.
					String encodeId = Base64.encodeToString(identifiantAndMdp.getBytes(), Base64.NO_WRAP);
					String authorization = "Basic" + " " + encodeId;
					headers.put(getString(R.string.header_authorization), authorization);
					headers.put("Accept", "*/*");
				
				}else if (type == QueryContract.QueryExpertCreateQuestion.TYPE) {
					
					String ref = bundle.getString(getString(R.string.intent_extra_ref));
					headers = new HashMap<String, String>();
					headers.put(getString(R.string.query_header), getString(R.string.query_vref) + " " + ref );
					
					// This question id is read only for the create-question type and defaults to 0
					// when the extra is absent.
					idQuestionToSend = bundle.getInt(getString(R.string.intent_extra_id_questiontosend));
					
				} else if (type == QueryContract.QueryEnregistrementPush.TYPE){
					
					headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					
					String idShowcase =getString(R.string.appid);
					String supersecret = getString(R.string.apptoken);
					String characters = idShowcase + ":" + supersecret;
					// Built the same way as the stats credentials, but from the application id and
					// token resources, and sent alongside a JSON content type.
					String encoded = Base64.encodeToString(characters.getBytes(), Base64.NO_WRAP);
					encoded = "Basic "+ encoded;
					headers.put(getString(R.string.header_authorization), encoded);
				
					// The JSON body is read only for push registration; every other type passes
					// null to the factory.
					bodyJson = bundle.getString(getString(R.string.intent_extra_bodyjson));
				}
				
				// Create a StreamProcessorQuery depending on the type query
				AbstractStreamProcessorQuery query = FactoryQueryStreamProcessor.buildStreamProcessorQuery(getApplicationContext(), type, params, headers, idQuestionToSend , bodyJson);

				// The factory returns null when it has no processor for the type; in that case
				// nothing is stored or queued and the receiver is never called.
				if (query != null) {
					// Sauvegarde de la requete puis ajout dans la file d'attente.
					WebServiceHelper.getInstance(getApplicationContext()).setQuery(type, query);
					query.addResultReceiver(receiver);
					// The receiver is attached before the query is queued, so it is already in
					// place whenever the query delivers its result.
					WebServiceHelper.getInstance(getApplicationContext()).enqueueQuery(query);
				}

			}
		}
		// The restart mode is left to the base Service implementation.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
