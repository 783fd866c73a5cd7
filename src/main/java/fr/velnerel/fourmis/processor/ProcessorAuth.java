/*
 * Handles the authentication GET query: the constructor registers it with no extra headers, and
 * the inherited query machinery then calls either processQueryResult or processQueryFailure. Each
 * path ends by building a Bundle tagged with mId and handing it to bulkResultReceiverSend. A 200
 * response is read by ParserDatas, and the parsed object's isError flag picks the success or the
 * failure code.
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

/**
 * Authentication.
 */
public class ProcessorAuth extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorAuth.class.getSimpleName();
    private static final boolean DEBUG = true;

    public ProcessorAuth(final Context context, final Bundle params) {

        // Headers are passed as null, so only params shape this request; false, 80 and
        // DEFAULT_CHARSET go unchanged to the base query.
        super(context, R.string.query_auth, HttpMethod.GET, QueryContract.QueryAuth.getAction(context), null, params, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // A cancelled query returns without sending anything, so the receiver gets neither a
        // success nor a failure.
        if (!mIsCancelled) {

            // Only 200 leads to parsing; any other status, such as 201 or 204, is reported as a
            // failure without reading the stream.
            if (statusCode == HttpURLConnection.HTTP_OK) {

                ErrorInterface errorCheck = processInputStream(streamResult);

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
        // The parser gets the content resolver along with the stream; the returned Data is used
        // here only through its ErrorInterface side.
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // The error is sent first, then the query stored under mId in the shared WebServiceHelper
        // is set to null; the Throwable itself is not passed on.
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
        // The failure bundle carries mId plus the message, while the success bundle below carries
        // only mId.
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
