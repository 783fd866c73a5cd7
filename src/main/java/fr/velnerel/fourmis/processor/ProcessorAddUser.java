package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserAddUser;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Création d'utilisateurs.
 */
public class ProcessorAddUser extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorAddUser.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Builds a POST query for the add-user action with the given headers and params; the trailing
     * false, 80 and the default charset are passed unchanged to the base query.
     */
    public ProcessorAddUser(final Context context, final Bundle params, final Map<String, String> headers) {

        super(context, R.string.query_add_user, HttpMethod.POST, QueryContract.QueryAddUser.getAction(context), headers, params, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // A cancelled query sends no result at all, neither success nor error.
        if (!mIsCancelled) {

            // Only HTTP 200 leads to parsing; any other status goes straight to the error result
            // without reading the stream.
            if (statusCode == HttpURLConnection.HTTP_OK) {

                ErrorInterface errorCheck = processInputStream(streamResult);

                // The parser may answer 200 with an error payload, so success is decided by
                // isError() and not by the status alone.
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

        ParserAddUser parser = new ParserAddUser();
        // Parsing and inserting through the content resolver happen together, so rows may already
        // be written before the caller learns of success.
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // The error is sent first, then the query slot for mId is cleared in the helper.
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
        // Every result carries mId under the query-type key so the receiver can tell which query
        // answered.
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
