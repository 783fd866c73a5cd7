/*
 * Registers a push service by sending a caller-supplied JSON body in a PUT request, and reports
 * success only when the server answers 204. prepareQuery replaces the base request building: it
 * makes an HttpPut from mAction, attaches the body and headers, records a hash of the URI, and
 * marks the query ready. No response body is parsed; processQueryResult looks only at the status
 * code. A thrown failure reports an error and clears the query that WebServiceHelper holds for
 * mId.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Enregistrement de services de push.
 */
public class ProcessorEnregistrementPush extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorEnregistrementPush.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * JSON text sent as the PUT entity; it is set once in the constructor and read by
     * prepareQuery.
     */
    private final String mBodyJson;

    public ProcessorEnregistrementPush(final Context context, final Bundle params, final Map<String, String> headers,
            final String bodyJson) {

        super(context, R.string.query_enregistrementpush, HttpMethod.PUT, QueryContract.QueryEnregistrementPush.getAction(context), headers, params,
                false, 80, DEFAULT_CHARSET);

        mBodyJson = bodyJson;
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        if (!mIsCancelled) {

            // Only 204 No Content counts as success, so a 200, even one with a body, is reported
            // as an error.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {

                sendResultSuccess();

            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    @Override
    public void prepareQuery() throws URISyntaxException, UnsupportedEncodingException {

        // A cancelled query is neither built nor marked ready.
        if (!mIsCancelled) {

            // When mAction is null no request is created, yet mIsReady is still set below.
            if (mAction != null) {
                mRequest = new HttpPut();
                // new URI throws URISyntaxException for a malformed action, and the StringEntity
                // constructor throws UnsupportedEncodingException for an unknown charset; both
                // leave the method before mIsReady is set.
                mRequest.setURI(new URI(mAction.toString()));
                ((HttpPut) mRequest).setEntity(new StringEntity(mBodyJson, DEFAULT_CHARSET));

                if (mHeaders != null && !mHeaders.isEmpty()) {
                    // traitement des headers / ajout des headers à la requete
                    Set<String> names = mHeaders.keySet();
                    for (String name : names) {
                        String value = mHeaders.get(name);
                        mRequest.addHeader(name, value);
                    }
                }
                if (mRequest.getURI() != null) {
                    // The hash is the decimal form of String.hashCode on the full URI, so it can
                    // be negative, for example "-1534", and two different URIs can share one
                    // value.
                    mHashQuery = Integer.toString((mRequest.getURI().toString()).hashCode());
                }
            }
            mIsReady = true;
        }
    }
    

    @Override
    protected void processQueryFailure(Throwable e) {

        // The error is reported before the stored query for mId is cleared.
        sendResultError(mContext.getString(R.string.ws_error_message));
        // set null the query
        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    /**
     * Send to the result receiver an error code with the error message.
     * 
     * @param errorMessage
     */
    private void sendResultError(String errorMessage) {

        Bundle resultData = new Bundle();
        resultData.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        resultData.putString(mContext.getString(R.string.receiver_result_data_key_error_message), errorMessage);
        bulkResultReceiverSend(R.integer.query_result_code_failure, resultData);
    }

    /**
     * Send to the result receiver a success code
     */
    private void sendResultSuccess() {

        Bundle resultData = new Bundle();
        resultData.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);

        bulkResultReceiverSend(R.integer.query_result_code_ok, resultData);
    }
}
