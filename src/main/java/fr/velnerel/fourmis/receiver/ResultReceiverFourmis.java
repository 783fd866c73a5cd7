package fr.velnerel.fourmis.receiver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import fr.velnerel.fourmis.R;

public class ResultReceiverFourmis extends ResultReceiver {

	
	private static final boolean DEBUG = true; 
	private static final String TAG = ResultReceiverFourmis.class.getSimpleName();
	
	private Context mContext;
	private IReceiver mReceiver;
	
	/**
	 * Create a new ResultReceive to receive results.  Your
	 * {@link #onReceiveResult} method will be called from the thread running
	 * <var>handler</var> if given, or from an arbitrary thread if null.
	 *
	 * @param handler
	 */
	public ResultReceiverFourmis(Context context, IReceiver receiver, Handler handler) {
		super(handler);
		mContext = context;
		mReceiver = receiver;
	}

	/**
	 * Override to receive results delivered to this object.  This will be 
	 * called through a Handler Object.
	 *
	 * @param resultCode Arbitrary result code delivered by the sender, as
	 * per {@link #send(int, Bundle)}.
	 * @param resultData Any additional data provided by the sender, as
	 * per {@link #send(int, Bundle)}.
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive after the fragment is detached or in the back stack are dropped
		// here, so late replies never touch a dead view.
		if(null != mReceiver && mReceiver.isFragmentAlive()){
			
			// The type key and result codes come from resources, so sender and receiver must use
			// the same resource names.
			int type = resultData.getInt(mContext.getString(R.string.receiver_result_data_key_query_type));
			
			// Result codes are compared with resource ids, not resource values; any other code is
			// ignored silently.
			if(resultCode == R.integer.query_result_code_ok){
				this.onReceiveQuerySuccess(type, resultData);
			}else if(resultCode == R.integer.query_result_code_failure){
				// The error message may be absent, in which case the receiver gets null.
				String message = resultData.getString(mContext.getString(R.string.receiver_result_data_key_error_message));
				onReceiveQueryFailure(type, message);
			}
		}
		
	}
	
	/**
	 * Call the receiver's onReceiveQuerySuccess method with its expected parameters.
	 * 
	 * @param type : Type of the request 
	 * @param resultData : Data returned by the request
	 */
	private void onReceiveQuerySuccess(int type, Bundle resultData) {
		// Kept even though the caller already checked, so these helpers stay safe if called from
		// elsewhere.
		if (null != mReceiver) {
			mReceiver.onReceiveQuerySuccess(type, resultData);
		}
	}

	/**
	 * Call the receiver's onReceiveQueryFailure method with its expected parameters.
	 * 
	 * @param type : Type of the request 
	 * @param errorMessage : Message to be displayed.
	 */
	private void onReceiveQueryFailure(int type, String errorMessage) {
		if (null != mReceiver) {
			mReceiver.onReceiveQueryFailure(type, errorMessage);
		}
	}
	

}
