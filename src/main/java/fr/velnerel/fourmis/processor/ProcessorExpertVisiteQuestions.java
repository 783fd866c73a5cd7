/*
 * Runs a GET query for expert visit questions using caller-supplied extra headers. A 200 body is
 * parsed by ParserExpertVisitesQuestions into the content resolver, and the outcome is reported
 * through bulkResultReceiverSend. Each result bundle also carries a reference taken from the
 * request header named by R.string.query_header, so a receiver can match the result to its
 * request. processQueryResult keeps only the second space-separated token of that header, while
 * processQueryFailure sends the raw header value.
 */
package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ErrorInterface;
import fr.velnerel.fourmis.parser.ParserExpertVisitesQuestions;
import fr.velnerel.fourmis.service.QueryContract;
import fr.velnerel.fourmis.service.WebServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class ProcessorExpertVisiteQuestions extends AbstractStreamProcessorQuery {


    // TAG
    private final static String TAG = ProcessorExpertVisiteQuestions.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Version
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param context {@link android.content.Context}
     */
    public ProcessorExpertVisiteQuestions(Context context, Bundle params, Map<String, String> additionalHeaders) {
        // additionalHeaders must include the header named by R.string.query_header for the result
        // bundles to carry a non-null reference.
        super(context, R.string.query_expertvisitesquestions, HttpMethod.GET,
                QueryContract.QueryExpertVisitesQuestions.getAction(context), additionalHeaders, params, false, 80, DEFAULT_CHARSET);
    }

    @Override
    protected void processQueryResult(int statusCode, InputStream is) {
        // The header is read before the cancel check. For a header value "Ref 42", the split gives
        // ["Ref", "42"] and vref becomes "42". When the header is absent, vref stays null.
        String vref = getHeaders().get(mContext.getString(R.string.query_header));
        if (vref != null) {
            String[] split = vref.split(" ");
            vref = split[1];
        }

        if (!mIsCancelled) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ErrorInterface error = processInputStream(is);
                // A parse error after a 200 is reported like a non-200 status, and both cases
                // attach vref.
                if (error.isError()) {
                    sendResultError(mContext.getString(R.string.ws_error_message), vref);
                } else {
                    sendResultSuccess(vref);
                }
            } else {
                sendResultError(mContext.getString(R.string.ws_error_message), vref);
            }
        }
    }

    private ErrorInterface processInputStream(InputStream is) {
        ParserExpertVisitesQuestions parser = new ParserExpertVisitesQuestions();
        Data data = parser.parseAndInsert(is, mContext.getContentResolver());
        return data;
    }

    @Override
    protected void processQueryFailure(Throwable e) {
        // Here the header value is sent whole rather than split, so a failing result carries "Ref
        // 42" where a received one would carry "42".
        String vref = getHeaders().get(mContext.getString(R.string.query_header));
        sendResultError(mContext.getString(R.string.ws_error_message), vref);
        WebServiceHelper.getInstance(mContext).setQuery(mId, null);
    }

    private void sendResultError(String message, String vref) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        bundle.putString(mContext.getString(R.string.receiver_result_data_key_error_message), message);

        // vref may be null. Bundle.putString stores null, and the receiver then reads null for
        // this key.
        bundle.putString(mContext.getString(R.string.receiver_result_vref), vref);

        bulkResultReceiverSend(R.integer.query_result_code_failure, bundle);
    }

    private void sendResultSuccess(String vref) {
        Bundle bundle = new Bundle();
        bundle.putInt(mContext.getString(R.string.receiver_result_data_key_query_type), mId);
        // The success bundle has no error-message key, only the query type and the reference.
        bundle.putString(mContext.getString(R.string.receiver_result_vref), vref);

        bulkResultReceiverSend(R.integer.query_result_code_ok, bundle);
    }

}
