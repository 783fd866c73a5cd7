package fr.velnerel.fourmis;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialogue de progression indéterminée avec un message
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	/**
	 * The message travels in the arguments bundle so it survives the fragment being recreated.
	 */
	public static ProgressDialogFragment newInstance(final String pMessage) {
		ProgressDialogFragment aFragment = new ProgressDialogFragment();
		Bundle aArgs = new Bundle();
		aArgs.putString(ARG_MESSAGE, pMessage);
		aFragment.setArguments(aArgs);
		return aFragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle pSavedInstanceState) {
		ProgressDialog aDialog = new ProgressDialog(getActivity());
		aDialog.setMessage(getArguments().getString(ARG_MESSAGE));
		// The dialog shows no percentage, only that work is in progress.
		aDialog.setIndeterminate(true);
		return aDialog;
	}

	/**
	 * A dialog that was never shown has no fragment manager and is left as it is.
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null) {
			super.dismiss();
		}
	}
}
