/*
 * Fetches the ids of an expert's questions with a GET query and returns them to the result
 * receiver as an integer list. Unlike the sibling processors, the parsed result is carried in the
 * message: ParserExpertQuestionsIds builds a DataExpertQuestionsIds, whose isError flag decides
 * the outcome and whose getIds list fills the success bundle. Non-200 statuses and thrown failures
 * send ws_error_message, and a thrown failure also clears the WebServiceHelper query for mId.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.DataExpertQuestionsIds;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserExpertQuestionsIds;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

/**
 * Liste des identifiants des questions de l'expert.
 */
public class ProcessorExpertQuestionsIds extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorExpertQuestionsIds.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Headers come before params in this constructor, the reverse of the sibling processors, so
     * callers must pass them in this order.
     */
    public ProcessorExpertQuestionsIds(final Context context, final Map<String, String> headers, final Bundle params) {

        super(context, R.string.query_expertquestionsids, HttpMethod.GET, QueryContract.QueryExpertQuestionsIds.getAction(context), headers, params,
                false, 80, DEFAULT_CHARSET);

    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        // Cancellation suppresses both the id list and any error message.
        if (!mIsCancelled) {

            if (statusCode == HttpURLConnection.HTTP_OK) {

                // The cast holds because processInputStream returns the DataExpertQuestionsIds
                // built by parseDatas, even though its declared type is ErrorInterface.
                DataExpertQuestionsIds errorCheck = (DataExpertQuestionsIds) processInputStream(streamResult);

                if (errorCheck.isError()) {
                    // Error

                    sendResultError(mContext.getString(R.string.ws_error_message));

                } else {
                    // Success
                    sendResultSuccess(errorCheck.getIds());
                }
            } else {
                sendResultError(mContext.getString(R.string.ws_error_message));
            }
        }
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // Error first, then the query stored under mId is set to null.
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
     * 
     * @param ids
     */
    private void sendResultSuccess(ArrayList<Integer> ids) {

        Bundle resultData = new Bundle();
        resultData.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        // The list goes under the receiver_result_ids_questionsexperts key next to mId; it is put
        // as returned by getIds.
        resultData.putIntegerArrayList(mContext.getString(R.string.receiver_result_ids_questionsexperts), ids);
        bulkResultReceiverSend(R.integer.query_result_code_ok, resultData);
    }

    /**
     * Parse the result of the request return by the inputstream.
     * 
     * @param is
     *            input stream to parse.
     */
    private ErrorInterface processInputStream(InputStream is) {

        ParserExpertQuestionsIds parser = new ParserExpertQuestionsIds();
        // parseDatas receives only the stream and no content resolver; its result is returned as
        // the ErrorInterface the caller casts back.
        DataExpertQuestionsIds data = parser.parseDatas(is);
        return data;
    }

}
