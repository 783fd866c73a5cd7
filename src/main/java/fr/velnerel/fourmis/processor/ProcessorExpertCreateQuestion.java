/*
 * Sends a POST that creates an expert question and reports the result to the receiver along with
 * the question id the caller supplied. A 200 body is read by ParserDefault, which gets only the
 * stream and no content resolver, and its isError flag chooses the outcome. On success the bundle
 * carries both mId and mIdQuestionToSend; every error path sends the same ws_error_message, and a
 * thrown failure also clears the WebServiceHelper entry for mId.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserDefault;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Création d'une question.
 */
public class ProcessorExpertCreateQuestion extends AbstractStreamProcessorQuery {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ProcessorExpertCreateQuestion.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Id given by the caller, stored only to be echoed back in the success bundle; it plays no
     * part in the request.
     */
    private int mIdQuestionToSend;

    public ProcessorExpertCreateQuestion(final Context context, final Bundle params, final Map<String, String> headers, final int idQuestionToSend) {

        // POST with caller headers and params; the id passed to the constructor is kept apart from
        // the request.
        super(context, R.string.query_expertcreatequestion, HttpMethod.POST, QueryContract.QueryExpertCreateQuestion.getAction(context), headers,
                params, false, 80, DEFAULT_CHARSET);

        mIdQuestionToSend = idQuestionToSend;
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream streamResult) {

        if (!mIsCancelled) {

            if (statusCode == HttpURLConnection.HTTP_OK) {

                // A 200 whose body parses with an error is still reported as a failure, so the
                // question id is sent back only on true success.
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

        ParserDefault parser = new ParserDefault();
        // Unlike the sibling processors, this parse call receives no content resolver, only the
        // stream.
        Data data = parser.parse(is);
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {

        // The error goes out before the stored query is set to null; the question id is not
        // included in error bundles.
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
        // The caller's id returns under the intent_extra_id_questiontosend key so the receiver can
        // match it to the question it asked to send.
        resultData.putInt(mContext.getString(R.string.intent_extra_id_questiontosend), mIdQuestionToSend);
        bulkResultReceiverSend(R.integer.query_result_code_ok, resultData);
    }
}
