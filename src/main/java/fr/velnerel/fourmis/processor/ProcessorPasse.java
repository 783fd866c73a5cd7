/*
 * Sends a GET query for the Passe action with caller-supplied headers. A 200 body is run through
 * ParserDatas, which writes through the content resolver. Success or failure is then reported to
 * the result receiver. Success is judged by the status value held in the parsed Data, not by
 * isError: only a Data status of 204 counts as success.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserDatas;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class ProcessorPasse extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorPasse.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorPasse(Context context, Bundle params, Map<String, String> additionalHeaders) {
        // The headers map is passed on as given. The bundle becomes the query parameters.
        super(context, R.string.query_passe, HttpMethod.GET, QueryContract.QueryPasse.getAction(context), additionalHeaders, params,
                false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        if (!mIsCancelled) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ErrorInterface error = processInputStream(is);

                // The cast holds because processInputStream always builds a Data. For example, a
                // Data status of 200 sends a failure, while 204 sends success.
                if (((Data) error).getStatus() != HttpURLConnection.HTTP_NO_CONTENT) {
                    sendResultError(mContext.getString(R.string.ws_error_message));
                } else {
                    sendResultSuccess();
                }

            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    private ErrorInterface processInputStream(InputStream is) {
        ParserDatas parser = new ParserDatas();
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        // This runs whether or not the query was cancelled. It then clears the query stored under
        // mId in WebServiceHelper.
        sendResultError(mContext.getString(R.string.ws_error_message));
        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    private void sendResultError(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        // Failures use the same keys and result code as the other processors, so one receiver can
        // handle them all by query type.
        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }

    private void sendResultSuccess() {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);

        bulkResultReceiverSend(R.integer.query_result_code_ok, bundle);
    }

}
