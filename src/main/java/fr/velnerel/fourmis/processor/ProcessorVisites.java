/*
 * Runs a GET query for visits and parses a 200 body with ParserVisites into a DataVisites. On
 * success it sends the list of visit references to the result receiver. No content resolver is
 * involved here. The sent list is also stored in mVrefs, so getVrefsVisitesProcessor returns it
 * once a success has been sent and null before that.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.DataVisites;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserVisites;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessorVisites extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorVisites.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Visit references from the last successful result. This is null until sendResultSuccess runs.
     */
    private List<String> mVrefs;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorVisites(Context context, Bundle bundle, Map<String, String> additionalHeaders) {
        super(context, R.string.query_visites, HttpMethod.GET, QueryContract.QueryVisites.getAction(context), additionalHeaders,
                bundle, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        if (!mIsCancelled) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The cast holds because processInputStream always builds a DataVisites. getVrefs
                // is cast to ArrayList because putStringArrayList takes an ArrayList.
                DataVisites error = (DataVisites) processInputStream(is);
                if (error.isError()) {
                    sendResultError(mContext.getString(R.string.ws_error_message));
                } else {
                    sendResultSuccess((ArrayList<String>) error.getVrefs());
                }
            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    /**
     * parseDatas only returns the parsed DataVisites and writes nothing to storage.
     */
    private ErrorInterface processInputStream(InputStream is) {
        ParserVisites parser = new ParserVisites();
        DataVisites data = parser.parseDatas(is);
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        // This runs even after cancellation. It then clears the query registered under mId in
        // WebServiceHelper.
        sendResultError(mContext.getString(R.string.ws_error_message));

        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    private void sendResultError(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }

    private void sendResultSuccess(ArrayList<String> vrefs) {
        // The field is assigned before the bundle is sent, so the same list object is both stored
        // and sent.
        mVrefs = vrefs;

        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        // The list goes under the datavisites vrefs key. The receiver reads it back with
        // getStringArrayList under that key.
        bundle.putStringArrayList(mContext.getString(R.string.receiver_result_datavisites_vrefs), vrefs);

        bulkResultReceiverSend(R.integer.query_result_code_ok, bundle);
    }

    /**
     * Returns the stored list, not a copy. Changes made by a caller are seen by later callers.
     */
    public List<String> getVrefsVisitesProcessor() {
        return mVrefs;
    }
}
