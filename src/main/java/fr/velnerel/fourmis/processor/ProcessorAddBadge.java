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
import java.util.Map;

public class ProcessorAddBadge extends AbstractStreamProcessorQuery {

    private static final boolean DEBUG = true;
    private static final String TAG = ProcessorAddBadge.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    /**
     * @param context
     * @param params
     * @param headers
     */
    public ProcessorAddBadge(final Context context, final Bundle params, Map<String, String> headers) {
        // Requête POST en http sur le port 80
        super(context, R.string.query_add_badge, HttpMethod.POST, QueryContract.QueryAddBadge.getAction(context), headers, params, false, 80,
                DEFAULT_CHARSET);
    }

    /**
     * Parse the stream and send the query result to the receivers
     * 
     * @see fr.velnerel.fourmis.processor.AbstractStreamProcessorQuery#processQueryResult(int, java.io.InputStream)
     */
    @Override
    protected void processQueryResult(final int code, final InputStream inputStream) {
        if (!mIsCancelled) {
            // Only an exact 200 counts as success. Any other status, including -1 when no response
            // was read, reports the same generic error as a server-side error flag.
            if (200 == code) {
                // The parsed Data is used only for its error flag, and nothing from it is passed
                // to the receivers.
                ErrorInterface  error  = processInputStream(inputStream);
                if (error.isError()) {
                    final String msg = mContext.getString(R.string.ws_error_message);
                            sendResultError(msg);
                } else {
                    sendResultSuccess();
                }
            } else {
                final String msg = mContext.getString(R.string.ws_error_message);
                sendResultError(msg);
            }
        }
    }

    // ----
    // --- Stream processing

    /**
     * Process the handler's query with success
     * 
     * @param inputStream
     *            the input stream to process
     */
    private ErrorInterface processInputStream(final InputStream inputStream) {
        // Construit les objets métiers à partir du flux d'entrée
        final ParserDefault parser = new ParserDefault();
        Data data = parser.parse(inputStream);
        return data;
    }

    /**
     * Traitement en cas d'erreur lors de l'exécution de la query. Correspond au catch des exceptions possibles
     *
     * @param throwable
     */
    @Override
    protected void processQueryFailure(Throwable throwable) {
        String msg = mContext.getString(R.string.ws_error_message);
        sendResultError(msg);
        // Remove the pending query
       WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    // ----
    // --- Send result to receivers

    /**
     * Notify the receivers of a failure
     * 
     * @param errorMessage
     */
    private void sendResultError(final String errorMessage) {
        final Bundle resultData = new Bundle();

        // Notify other entities
        // Put the query id and the error message in the Bundle
        resultData.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        resultData.putString(mContext.getString(R.string.receiver_result_data_key_error_message), errorMessage);

        bulkResultReceiverSend(R.integer.query_result_code_failure, resultData);
    }

    /**
     * Notify the receivers of a success
     */
    private void sendResultSuccess() {
        final Bundle resultData = new Bundle();

        // Notify other entities
        // Put the query id in the Bundle
        resultData.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);


        bulkResultReceiverSend(R.integer.query_result_code_ok, resultData);
    }
}
