/*
 * Runs the expert-authors GET query and turns its outcome into a message for the result receiver.
 * A 200 response is handed, with the content resolver, to ParserExpertAuteurs, and the isError
 * flag of the returned Data decides between the ok and the failure codes. Other statuses and
 * thrown failures send the localized ws_error_message, and a failure also clears the
 * WebServiceHelper entry for mId.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserExpertAuteurs;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Liste d'experts, auteurs d'un article..
 */
public class ProcessorExpertAuteurs extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorExpertAuteurs.class.getSimpleName();
    private static final boolean DEBUG = true;

    public ProcessorExpertAuteurs(final Context context, final Bundle params, final Map<String, String> headers) {

        // The GET method, the action from QueryContract, headers, params and the fixed false, 80
        // and DEFAULT_CHARSET arguments all go to the base query.
        super(context, R.string.query_expert_auteurs, HttpMethod.GET, QueryContract.QueryExpertAuteurs.getAction(context), headers, params, false, 80,
                DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // Cancellation suppresses every result, including errors.
        if (!mIsCancelled) {

            // Any status other than 200 skips parsing and is sent as a failure.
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

        ParserExpertAuteurs parser = new ParserExpertAuteurs();
        // ParserExpertAuteurs receives the stream together with the content resolver; only its
        // error state is used here.
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // Sends the error and then sets the query stored under mId to null, in that order.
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
        // Every failure, whatever its cause, carries the same ws_error_message text alongside mId.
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
