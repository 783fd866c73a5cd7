/*
 * Runs the badge GET query with caller-supplied headers and reports its outcome to the result
 * receiver. A 200 body goes through ParserDatas, which is also handed the content resolver, and
 * its isError flag selects the ok or the failure result code. Any other status, a thrown failure
 * or a parse error all send the same localized ws_error_message. Both outcomes put mId into the
 * Bundle under the query-type key.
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

/**
 * Badges.
 */
public class ProcessorBadge extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorBadge.class.getSimpleName();
    private static final boolean DEBUG = true;

    public ProcessorBadge(final Context context, final Bundle params, final Map<String, String> headers) {

        // Headers and params reach the base query in that order, after the GET method and the
        // badge action resolved from the context.
        super(context, R.string.query_badge, HttpMethod.GET, QueryContract.QueryBadge.getAction(context), headers, params, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // When the query was cancelled, nothing is parsed and no result is sent.
        if (!mIsCancelled) {

            if (statusCode == HttpURLConnection.HTTP_OK) {

                ErrorInterface errorCheck = processInputStream(streamResult);

                // The status alone is not enough: a 200 whose parsed body reports an error still
                // ends as a failure.
                if (errorCheck.isError()) {
                    // Error

                    sendResultError(mContext.getString(R.string.ws_error_message));

                } else {
                    // Success
                    sendResultSuccess();
                }
            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    /**
     * Parse the result of request return by inputStream.
     * 
     * @param is
     *            input stream to parse
     */
    private ErrorInterface processInputStream(InputStream is) {

        ParserDatas parser = new ParserDatas();
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // After reporting, the query registered under mId in the WebServiceHelper singleton is set
        // to null.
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
