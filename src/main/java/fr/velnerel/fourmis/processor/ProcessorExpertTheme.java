/*
 * Runs a GET query for the expert-theme action. A 200 body is parsed by ParserExpertTheme and
 * written through the content resolver. The outcome goes back as a Bundle through
 * bulkResultReceiverSend. processQueryResult handles a received status and stream, and
 * processQueryFailure handles a Throwable. Every result bundle carries mId under the query-type
 * key, and failures also carry the generic web-service error message.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserExpertTheme;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ProcessorExpertTheme extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorExpertTheme.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorExpertTheme(Context context, Bundle params) {
        // null sits where the other processors pass additionalHeaders, so this query adds no extra
        // headers. The values false, 80 and DEFAULT_CHARSET are passed on unchanged to
        // AbstractStreamProcessorQuery.
        super(context, R.string.query_experttheme, HttpMethod.GET,
                QueryContract.QueryExpertTheme.getAction(context), null, params, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        // Once mIsCancelled is set, this method sends nothing at all, neither success nor error.
        if (!mIsCancelled) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ErrorInterface error = processInputStream(is);
                // A 200 response can still fail when the parsed Data reports isError. That case
                // sends the same failure bundle as a non-200 status.
                if (error.isError()) {
                    sendResultError(mContext.getString(R.string.ws_error_message));
                } else {
                    sendResultSuccess();
                }
            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    /**
     * Parsing and insertion happen in one parseAndInsert call. The returned Data also serves as
     * the ErrorInterface that decides success.
     */
    private ErrorInterface processInputStream(InputStream is) {
        ParserExpertTheme parser = new ParserExpertTheme();
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        // Unlike processQueryResult, this reports even when the query was cancelled. It then
        // clears the query registered under mId in WebServiceHelper by setting it to null.
        sendResultError(mContext.getString(R.string.ws_error_message));
        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    private void sendResultError(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        // The result code passed is the R.integer resource id itself, so the receiver must compare
        // against the same id.
        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }

    private void sendResultSuccess() {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);

        bulkResultReceiverSend(R.integer.query_result_code_ok, bundle);
    }

}
