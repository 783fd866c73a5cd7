/*
 * Posts the stats query with caller-supplied headers and the given bundle as parameters, and only
 * ever reports failures to the result receiver. A 204 response sends nothing. Any other status
 * sends the generic error bundle. The response stream is never read.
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
import java.util.Map;

public class ProcessorStats extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorStats.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorStats(Context context, Bundle bundle, Map<String, String> additionalHeaders) {
        // POST is used here, and the bundle supplies the request parameters.
        super(context, R.string.query_stats, HttpMethod.POST, QueryContract.QueryStats.getAction(context), additionalHeaders, bundle,
                false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        if (!mIsCancelled) {
            // Even a 200 counts as failure. For example, status 200 sends an error bundle, while
            // 204 sends none.
            if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        // A thrown failure is reported even after cancellation. The registered query under mId is
        // then cleared.
        sendResultError(mContext.getString(R.string.ws_error_message));

        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    private void sendResultError(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        // This is the only bundle this processor ever sends.
        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }
}
