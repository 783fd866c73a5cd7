/*
 * Posts the stats-set query with caller-supplied headers. Like the stats processor, it reports
 * only failures: any status but 204 sends the generic error bundle, and 204 sends nothing.
 * prepareQuery is overridden to build mRequest from mMethod, mAction, mHeaders and mParams. It
 * also stores a hash of the request URI in mHashQuery and then marks the processor ready.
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
import java.net.URISyntaxException;
import java.util.Map;

public class ProcessorStatsSet extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorStatsSet.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorStatsSet(Context context, Bundle bundle, Map<String, String> additionalHeaders) {
        super(context, R.string.query_stats_get, HttpMethod.POST, QueryContract.QueryStatsSet.getAction(context), additionalHeaders,
                bundle, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        if (!mIsCancelled) {
            // For example, a 200 response sends an error bundle here.
            if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        sendResultError(mContext.getString(R.string.ws_error_message));

        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    @Override
    public void prepareQuery() throws URISyntaxException, UnsupportedEncodingException {
        if (!mIsCancelled) {
            if (mAction != null) {
                mRequest = buildRequest(mMethod, mAction, mHeaders, mParams);
                // The hash is taken only when the built request has a URI, so mHashQuery is left
                // unchanged otherwise.
                if (mRequest.getURI() != null) {
                    // The key is the decimal text of the URI string's hashCode; for example, a
                    // hash of -123 becomes "-123". Requests with equal URIs therefore get equal
                    // keys.
                    mHashQuery = Integer.toString(mRequest.getURI().toString().hashCode());
                }
            }
            mIsReady = true;
        }
    }

    private void sendResultError(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }

}
