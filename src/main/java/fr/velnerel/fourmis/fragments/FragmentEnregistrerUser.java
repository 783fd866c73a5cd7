/*
 * Registers or re-registers the local user from a pseudo and email form by chaining content
 * provider work with a series of web service calls. On start, the stored user row is read to
 * prefill the form and to pick up the push and send-data flags. Pressing the button or IME Done
 * validates the form, then either closes the screen, asks for confirmation, or wipes local user
 * data and sends adduser. Each web service success comes back through onReceiveQuerySuccess, which
 * restarts a loader or sends the next call directly, and onLoadFinished turns each loader result
 * into the next request. A successful addbadge closes the screen, and any failure dismisses the
 * progress dialog.
 */
package fr.velnerel.fourmis.fragments;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.ProgressDialogFragment;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.provider.FourmisContract.Auth;
import fr.velnerel.fourmis.provider.FourmisContract.Badge;
import fr.velnerel.fourmis.provider.FourmisContract.ExpertQuestion;
import fr.velnerel.fourmis.provider.FourmisContract.FourmiUtils;
import fr.velnerel.fourmis.provider.FourmisContract.User;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;

/**
 * Acts as its own listener for clicks, IME actions, dialog buttons, loaders and web service
 * results, so the steps of the chain share state only through the fields below.
 */
public class FragmentEnregistrerUser extends AbstractFragmentFourmi implements View.OnClickListener, IReceiver, LoaderManager.LoaderCallbacks<Cursor>,
		DialogInterface.OnClickListener, TextView.OnEditorActionListener {
	private static final String		TAG				= FragmentEnregistrerUser.class.getSimpleName();
	private static final boolean	DEBUG			= true;

	/**
	 * LOADER_ADDUSER and LOADER_USER query the same User table, but onLoadFinished gives them
	 * different work: the first continues registration after adduser, and the second only prefills
	 * the form.
	 */
	private static final int		LOADER_ADDUSER	= 0;
	private static final int		LOADER_ADDBADGE	= 1;
	private static final int		LOADER_BADGE	= 2;
	private static final int		LOADER_USER		= 3;

	/**
	 * Captured from the form when registration starts; the background save writes these values,
	 * not whatever the fields hold later.
	 */
	private String					mPseudo;
	private String					mEmail;

	private EditText				mEditTextMail;
	private EditText				mEditTextPseudo;
	private Button					mButtonEnregistrer;

	private ProgressBar				mProgressBar;
	private LinearLayout			mLinearLayoutInfos;

	/**
	 * Read from the stored user row by LOADER_USER, where they are only ever set to true; they are
	 * sent with the push registration and written back after it succeeds.
	 */
	private boolean					mIsPushAll		= false;
	private boolean					mIsPushMine		= false;
	private boolean					mIsSendData		= false;

	/**
	 * Badge value read by LOADER_BADGE; passe and auth need it, and the push registration falls
	 * back to it when the ref is null.
	 */
	private String					mBadge			= null;
	/**
	 * Reference read from the first User row after adduser; it selects the row to update and is
	 * sent with addbadge.
	 */
	private String					mRef;
	/**
	 * Email and pseudo stored before the screen opened; checkDonnees compares the form against
	 * them to tell a first registration from a change.
	 */
	private String					mDataBaseEmail;
	private String					mDataBasePseudo;

	/**
	 * Decides whether checkDonnees shows the confirmation dialog before registering.
	 */
	private boolean					mIsNewDonnees	= false;

	private ProgressDialogFragment	mDialog;
	private ResultReceiverFourmis	mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created in onCreate, which runs on the main thread, so it is bound to the
		// main looper.
		mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
		// Built once and reused: enregistrerDonnees shows it, and closeActivity and the failure
		// handler dismiss it.
		mDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.enregistrement_user));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_enregistrer_user, container, false);

		mEditTextMail = (EditText) v.findViewById(R.id.edittext_enregistrer_user_email);
		mEditTextPseudo = (EditText) v.findViewById(R.id.edittext_enregistrer_user_pseudo);
		mButtonEnregistrer = (Button) v.findViewById(R.id.button_enregistrer_user);

		mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar_enregistreruser);
		mLinearLayoutInfos = (LinearLayout) v.findViewById(R.id.linearlayout_enregistreruser);
		// The form stays hidden behind the progress bar until LOADER_USER has delivered the stored
		// user.
		mLinearLayoutInfos.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);

		mEditTextPseudo.setOnEditorActionListener(this);
		mButtonEnregistrer.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader discards any earlier loader with this id, so the stored user is queried
		// again each time the activity is created.
		getLoaderManager().restartLoader(LOADER_USER, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonEnregistrer) {
			checkDonnees();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action starts validation; returning false leaves the action to the
		// framework's normal handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			checkDonnees();
		}
		return false;
	}

	@Override
	public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
		// Each success moves the registration chain forward one step: either a loader is restarted
		// and its onLoadFinished sends the next call, or the next call is sent here.
		switch (queryType) {
		case R.string.query_auth:
			// Re-runs the badge lookup: if a badge row is found, addbadge is sent; otherwise
			// creebadge is started again.
			getLoaderManager().restartLoader(LOADER_ADDBADGE, null, this);
			break;

		case R.string.query_add_user:
			getLoaderManager().restartLoader(LOADER_ADDUSER, null, this);
			break;

		case R.string.query_badge:
			getLoaderManager().restartLoader(LOADER_BADGE, null, this);
			break;
		case R.string.query_passe:
			// Auth is only attempted when LOADER_BADGE has found a badge value.
			if (mBadge != null)
				WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryAuth(mReceiver, "auth",
						"v3", mBadge);
			break;
		case R.string.query_add_badge:
			// Addbadge is the last step of the chain, so the screen closes.
			Toast.makeText(getActivity(), getString(R.string.infos_enregistrees), Toast.LENGTH_LONG).show();
			closeActivity();
			break;
		case R.string.query_enregistrementpush:
			// The push flags sent with the registration are now stored locally as 0 or 1.
			ContentValues cv = new ContentValues();
			if (mIsPushAll) {
				cv.put("pushall", 1);
			} else {
				cv.put("pushall", 0);
			}
			if (mIsPushMine) {
				cv.put("pushmine", 1);
			} else {
				cv.put("pushmine", 0);
			}
			// They go into the user row that adduser created, the one every reader takes.
			AsyncInsertPushs asyncinsert = new AsyncInsertPushs(getActivity().getContentResolver());
			// The update runs off the main thread, and its null selection applies it to every User
			// row; disabling the button stops the form from being submitted again.
			asyncinsert.startUpdate(1, null, User.CONTENT_URI, cv, null, null);
			mButtonEnregistrer.setEnabled(false);
			break;
		default:
			break;
		}

	}

	@Override
	public void onReceiveQueryFailure(int queryType, String message) {
		Toast t = null;
		// Every listed failure dismisses the progress dialog so the form can be used again; only a
		// failed push registration does so without a toast.
		switch (queryType) {
		case R.string.query_add_user:
			t = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_options), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			mDialog.dismiss();
			break;
		case R.string.query_badge:
		case R.string.query_passe:
		case R.string.query_auth:
		case R.string.query_add_badge:
			t = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_options), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			mDialog.dismiss();
			break;

		case R.string.query_enregistrementpush:
			mDialog.dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle b) {
		CursorLoader loader = null;

		// Both User loaders run the same query: all columns, all rows, default order.
		if (id == LOADER_ADDUSER || id == LOADER_USER) {
			return new CursorLoader(getActivity(), User.CONTENT_URI, null, null, null, null);

		} else if (id == LOADER_ADDBADGE) {
			loader = new CursorLoader(getActivity(), Badge.CONTENT_URI, null, null, null, null);
		} else if (id == LOADER_BADGE) {
			Uri uriBadge = Badge.CONTENT_URI;
			// Only the badge column is projected, so the index lookup in onLoadFinished finds it.
			String[] select = new String[] { "badge" };
			loader = new CursorLoader(getActivity(), uriBadge, select, null, null, null);
		}

		// An id outside the four constants yields a null loader.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		int column;

		if (loader.getId() == LOADER_ADDUSER) {
			// Only the first User row is read; its ref is the key for the background update and
			// for addbadge.
			if (c != null && c.moveToFirst()) {
				column = c.getColumnIndex("ref");
				if (column != -1) {
					mRef = c.getString(column);
					// Two branches start here and run side by side: the background save followed
					// by push registration, and the badge lookup that leads to addbadge.
					new AsynSaveInfos().execute();
					getLoaderManager().restartLoader(LOADER_ADDBADGE, null, this);
					c.close();
					// Destroying the loader means a later change to the User table, such as the
					// background save, cannot deliver another cursor here and start the chain a
					// second time.
					getLoaderManager().destroyLoader(LOADER_ADDUSER);
				}
			}
		} else if (loader.getId() == LOADER_ADDBADGE) {
			if (c != null && c.moveToFirst()) {
				// A stored badge is linked to mRef with addbadge; an empty Badge table goes
				// through creebadge, passe and auth first.
				column = c.getColumnIndex("badge");

				if (column != -1) {
					String badge = c.getString(column);
					if (badge != null) {
						WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryAddBadge(mReceiver,
								"addbadge", "v3", badge, mRef);
						c.close();
					}
				}
			} else {
				WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryBadge(mReceiver, "creebadge",
						"v3", 21);
			}
			// Destroyed on both branches, so the restart after auth runs a fresh query.
			getLoaderManager().destroyLoader(LOADER_ADDBADGE);
		} else if (loader.getId() == LOADER_BADGE) {
			if (c != null && c.moveToFirst()) {
				// Kept in a field because passe and, after it succeeds, auth both use it.
				mBadge = c.getString(c.getColumnIndex("badge"));
				if (mBadge != null) {
					WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryPasse(mReceiver, "passe",
							"v3", 21, mBadge, "couleur");
				}
				c.close();
			}
		} else if (loader.getId() == LOADER_USER) {
			// With no stored row, the fields stay empty and the flags stay false, but the form is
			// still revealed below.
			if (c != null && c.moveToFirst()) {
				int colEmail = c.getColumnIndex("email");
				int colPseudo = c.getColumnIndex("pseudo");

				if (colEmail != -1 && colPseudo != -1) {
					mDataBaseEmail = c.getString(colEmail);
					mDataBasePseudo = c.getString(colPseudo);
					// Both values must be non-blank to prefill the form, so a half-filled row
					// leaves both fields empty; the raw values are still kept for checkDonnees.
					if (mDataBasePseudo != null && mDataBasePseudo.trim().length() > 0 && mDataBaseEmail != null
							&& mDataBaseEmail.trim().length() > 0) {
						mEditTextMail.setText(mDataBaseEmail);
						mEditTextPseudo.setText(mDataBasePseudo);
					}
				}

				int indexPushAll = c.getColumnIndex("pushall");
				if (indexPushAll != -1) {
					// Any value other than 1 leaves the flag at its default of false.
					if (c.getInt(indexPushAll) == 1) {
						mIsPushAll = true;
					}
				}

				int indexPushMine = c.getColumnIndex("pushmine");
				if (indexPushMine != -1) {
					if (c.getInt(indexPushMine) == 1) {
						mIsPushMine = true;
					}
				}

				int indexSenddata = c.getColumnIndex("senddata");
				if (indexSenddata != -1) {
					if (c.getInt(indexSenddata) == 1) {
						mIsSendData = true;
					}
				}
			}
			mLinearLayoutInfos.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive confirms the changed pseudo or email and starts registration; negative only
		// closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			enregistrerDonnees();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}

	/**
	 * Checks the pseudo first, then that the email is present, then its pattern, showing one
	 * centered toast for the first failure. For example, empty stored values start registration at
	 * once; a form equal to the stored values closes the screen; any difference asks for
	 * confirmation.
	 */
	private void checkDonnees() {
		String editTextPseudo = mEditTextPseudo.getText().toString();
		String editTextMail = mEditTextMail.getText().toString();

		if (editTextPseudo.trim().equals("")) {
			Toast t = Toast.makeText(getActivity(), getString(R.string.error_enregistrer_fourmi_pseudo), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

		} else if (editTextMail.trim().equals("")) {
			Toast t = Toast.makeText(getActivity(), getString(R.string.error_enregistrer_fourmi_mail), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

		} else if (!isValidEmailAdress(editTextMail)) {
			Toast t = Toast.makeText(getActivity(), getString(R.string.error_enregistrer_fourmi_mail_invalide), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {
			boolean connectUser = false;
			// Both stored values empty means no user is registered locally, so connectUser is set.
			if (TextUtils.isEmpty(mDataBaseEmail) && TextUtils.isEmpty(mDataBasePseudo)) {
				// Ajout de l'utilisateur dans le cas d'une déconnexion, email et pseudo nuls dans la base
				connectUser = true;

			} else {
				// The comparison is exact and untrimmed, so a change of case or an added space
				// counts as new data.
				if (editTextMail.equals(mDataBaseEmail) && editTextPseudo.equals(mDataBasePseudo)) {
					// Si le pseudo et l'adresse mail n'ont pas changé on ne fait rien
					mIsNewDonnees = false;
				} else {
					// si l'adresse mail ou le pseudo ont changé on affiche le dialog pour confirmer les changements
					mIsNewDonnees = true;
				}
			}

			if (mIsNewDonnees) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.dialog_text_confirmer_enregistrer_user));
				builder.setPositiveButton(R.string.continuer, this);
				builder.setNegativeButton(R.string.annuler, this);
				builder.create().show();
			} else if (connectUser) {
				enregistrerDonnees();
			} else {
				closeActivity();
			}
		}
	}

	/**
	 * Hides the keyboard from whichever field is attached to a window, shows the progress dialog,
	 * clears local state, then sends adduser.
	 */
	private void enregistrerDonnees() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mEditTextMail.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(mEditTextMail.getWindowToken(), 0);
		} else if (mEditTextPseudo.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(mEditTextPseudo.getWindowToken(), 0);
		}

		// Not cancelable, so the screen cannot be left while the chain runs.
		mDialog.setCancelable(false);
		mDialog.show(getFragmentManager(), getResources().getString(R.string.progress_dialog));
		mPseudo = mEditTextPseudo.getText().toString();
		mEmail = mEditTextMail.getText().toString();

		//On supprime le user, l'auth, le badge et toutes les questions d'experts privées
		getActivity().getContentResolver().delete(User.CONTENT_URI, null, null);
		getActivity().getContentResolver().delete(Auth.CONTENT_URI, null, null);
		getActivity().getContentResolver().delete(Badge.CONTENT_URI, null, null);
		String where = "type=?";
		String[] args = { "question visiteur" };
		getActivity().getContentResolver().delete(ExpertQuestion.CONTENT_URI, where, args);

		WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryAddUser(mReceiver, "adduser",
				"v3", mPseudo, mEmail);

	}

	private boolean isValidEmailAdress(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void closeActivity() {
		mDialog.dismiss();
		// On a tablet this screen sits inside ActivityMainTablet, so item 6 is selected there
		// instead of finishing the activity.
		if (getResources().getBoolean(R.bool.isTablet)) {
			((ActivityMainTablet) getActivity()).selectItem(6);
		} else {
			getActivity().finish();
		}
	}

	//===============================================================================================
	//===============================================================================================
	//								Classes

	private class AsyncInsertPushs extends AsyncQueryHandler {
		/**
		 * startUpdate runs the update on a worker thread; onInsertComplete only calls the base
		 * class, and no completion callback is overridden for the update.
		 */
		public AsyncInsertPushs(ContentResolver cr) {
			super(cr);

		}

		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			super.onInsertComplete(token, cookie, uri);
		}
	}

	/**
	 * Writes the captured pseudo, email and send-data flag into the row with mRef and marks the
	 * first connection, then sends the push registration from the main thread.
	 */
	private class AsynSaveInfos extends AsyncTask<Void, Void, Void> {

		// The screen may close (addbadge succeeded) before this task ends.
		private final Context mAppContext = getActivity().getApplicationContext();

		@Override
		protected Void doInBackground(Void... params) {
			// Without a ref nothing is written, and onPostExecute falls back to the badge.
			if (mRef != null) {
				ContentValues cv = new ContentValues();
				cv.put("pseudo", mPseudo);
				cv.put("email", mEmail);
				if (mIsSendData) {
					cv.put("senddata", 1);
				} else {
					cv.put("senddata", 0);
				}
				Uri uri = User.CONTENT_URI;
				String where = "ref=?";
				String[] args = new String[] { mRef };
				mAppContext.getContentResolver().update(uri, cv, where, args);

				uri = FourmiUtils.CONTENT_URI;
				// Sets firstconnect to 1: an empty table gets one inserted row, otherwise every
				// existing row is updated.
				Cursor c = mAppContext.getContentResolver().query(uri, null, null, null, null);
				if (c != null) {
					cv = new ContentValues();
					cv.put("firstconnect", 1);
					if (!c.moveToFirst()) {
						mAppContext.getContentResolver().insert(uri, cv);
					} else {
						mAppContext.getContentResolver().update(uri, cv, null, null);
					}
					c.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String json;
			if (mRef != null) {
				// The body carries the identifier name and value plus both push flags; when it
				// succeeds, onReceiveQuerySuccess stores the flags locally.
				json = FourmisUtils.getBodyJsonEnregistrement(mAppContext, "ref", mRef, mIsPushAll, mIsPushMine);
				WebServiceHelper.getInstance(mAppContext).startQueryEnregPush(mReceiver, json);
			} else if (mBadge != null) {
				json = FourmisUtils.getBodyJsonEnregistrement(mAppContext, "badge", mBadge, mIsPushAll, mIsPushMine);
				WebServiceHelper.getInstance(mAppContext).startQueryEnregPush(mReceiver, json);
			}

		}
	}

}
