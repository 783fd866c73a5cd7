/*
 * Runs the expert-thematics GET query and reports its outcome to the result receiver. A 200
 * response is read by ParserExpertThematiques with the content resolver, and the isError flag of
 * the returned Data picks success or failure. Any other status or a thrown failure sends the
 * localized ws_error_message, and a thrown failure also sets the WebServiceHelper query for mId to
 * null. Every bundle carries mId under the query-type key.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserExpertThematiques;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Liste des thématiques
 */
public class ProcessorExpertThematique extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorExpertThematique.class.getSimpleName();
    private static final boolean DEBUG = true;

    public ProcessorExpertThematique(final Context context, final Bundle params, final Map<String, String> headers) {

        // GET with caller headers and params; false, 80 and DEFAULT_CHARSET are passed to the base
        // query as they are.
        super(context, R.string.query_expert_thematiques, HttpMethod.GET, QueryContract.QueryExpertThematiques.getAction(context), headers, params,
                false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // When cancelled, the method does nothing, so the receiver hears nothing from this query.
        if (!mIsCancelled) {

            // Statuses other than 200 are not parsed and count as failures.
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

        ParserExpertThematiques parser = new ParserExpertThematiques();
        // The stream is parsed with the content resolver; only the error state of the Data is
        // checked afterwards.
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // The error message is sent before the stored query is cleared.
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
        // On success only mId is sent, with the ok result code resource.
        bulkResultReceiverSend(R.integer.query_result_code_ok, resultData);
    }
}
