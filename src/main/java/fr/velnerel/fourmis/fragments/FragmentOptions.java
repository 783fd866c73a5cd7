/*
 * Options screen that loads the user row and the badge row from the content provider through two
 * cursor loaders, fills three checkboxes and two text views from them, and keeps the form hidden
 * behind a progress bar until loading ends. Toggling either push checkbox sends a registration
 * request through WebServiceHelper with a ResultReceiverFourmis that reports back to this
 * fragment. Success saves the push flags to the user table in a background task, and failure
 * restores the last stored values. The identification checkbox only writes its flag to the
 * database. mCheckAll and mCheckMine are shared by the loader, checkbox and receiver callbacks as
 * the rollback point.
 */
package fr.velnerel.fourmis.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.ProgressDialogFragment;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.utils.StatsHelper;

/**
 * The fragment is its own listener for checkbox changes, loader results, clicks on the visit row
 * and web service results.
 */
public class FragmentOptions extends AbstractFragmentFourmi implements CompoundButton.OnCheckedChangeListener,
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, IReceiver {

	private static final String TAG = FragmentOptions.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Loader ids let onCreateLoader and onLoadFinished tell the user cursor from the badge cursor.
	 */
	private static final int LOADER_USER = 0;
	private static final int LOADER_BADGE = 1;

	// Items dans la vue
	private LinearLayout mLinearLayoutVisite;
	private CheckBox mCheckBoxAllQuestions;
	private CheckBox mCheckBoxMesQuestions;
	private CheckBox mCheckBoxIdentification;
	private TextView mTextViewEmail, mTextViewNumeroVisite;
	private LinearLayout mLinearLayoutInfosUser;
	private ProgressBar mProgressBar;

	// Utilisé pour mettre en DB si l'utilisateur à choisie ou non d'envoyer les data
	private Context mContext;

	/**
	 * Identifier sent in the registration body: the user's "ref" if present, otherwise the badge.
	 * mIdentifiantKey records which of the two was used. Both stay null if neither row has a
	 * value.
	 */
	private String mIdentifiantPush = null;
	private String mIdentifiantKey = null;

	/**
	 * Last push values known to be stored, set after loading and after a successful request, and
	 * used to roll the checkboxes back.
	 */
	private boolean mCheckAll;
	private boolean mCheckMine;

	// Elements pour intéragir avec le web service
	private ResultReceiverFourmis mReceiver;
	/**
	 * Built once in onCreate and not cancelable, so the user waits until the request fails or the
	 * database update finishes.
	 */
	private ProgressDialogFragment mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_options, container, false);

		mCheckBoxAllQuestions = (CheckBox) v.findViewById(R.id.checkbox_push_all_questions);
		mCheckBoxMesQuestions = (CheckBox) v.findViewById(R.id.checkbox_push_mes_questions);
		mCheckBoxIdentification = (CheckBox) v.findViewById(R.id.checkbox_envoyer_infos_identification);

		mTextViewEmail = (TextView) v.findViewById(R.id.textview_options_email);
		mTextViewNumeroVisite = (TextView) v.findViewById(R.id.textview_options_numvisite);

		mLinearLayoutVisite = (LinearLayout) v.findViewById(R.id.linearlayout_options_mail);
		mLinearLayoutInfosUser = (LinearLayout) v.findViewById(R.id.linearlayout_options);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress_options);

		mLinearLayoutVisite.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for the background tasks, which skip all database work while it is null.
		mContext = getActivity();

		// The form stays hidden until a loader result reveals it.
		mProgressBar.setVisibility(View.VISIBLE);
		mLinearLayoutInfosUser.setVisibility(View.GONE);

		// restartLoader rather than initLoader, so each activity creation queries fresh rows.
		getLoaderManager().restartLoader(LOADER_USER, null, this);
		getLoaderManager().restartLoader(LOADER_BADGE, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Handler is bound to the thread running onCreate, so receiver callbacks arrive on the
		// main thread and can touch the views.
		mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
		mDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.enregistrement_user));
		mDialog.setCancelable(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Both push boxes share one path: log the stat, then send both current states in a single
		// request.
		if (buttonView == mCheckBoxAllQuestions || buttonView == mCheckBoxMesQuestions) {
			if (buttonView == mCheckBoxAllQuestions) {
				StatsHelper.onOptionAction(StatsHelper.VALUE_OPTION_PUSH_ALL, mCheckBoxAllQuestions.isChecked() ? StatsHelper.VALUE_OPTION_ON : StatsHelper.VALUE_OPTION_OFF);
			} else if (buttonView == mCheckBoxMesQuestions) {
				StatsHelper.onOptionAction(StatsHelper.VALUE_OPTION_PUSH_MINE, mCheckBoxMesQuestions.isChecked() ? StatsHelper.VALUE_OPTION_ON : StatsHelper.VALUE_OPTION_OFF);
			}

			if (FourmisUtils.checkConnection(getActivity())) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Any dialog already shown with the same tag is removed first, so only one
				// progress dialog is on screen.
				Fragment prev = getFragmentManager().findFragmentByTag(getResources().getString(R.string.progress_dialog));
				if (prev != null) {
					ft.remove(prev);
				}
				mDialog.show(ft, getResources().getString(R.string.progress_dialog));

				// The body always carries both flags, not only the one that changed.
				String json = FourmisUtils.getBodyJsonEnregistrement(getActivity(), mIdentifiantKey, mIdentifiantPush,
						mCheckBoxAllQuestions.isChecked(), mCheckBoxMesQuestions.isChecked());
				WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryEnregPush(mReceiver, json);
			} else {
				Toast t = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_options), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();

				// Remet les valeurs par défauts et enleve le changement
				mCheckBoxAllQuestions.setOnCheckedChangeListener(null);
				mCheckBoxMesQuestions.setOnCheckedChangeListener(null);
				mCheckBoxAllQuestions.setChecked(mCheckAll);
				mCheckBoxMesQuestions.setChecked(mCheckMine);
				mCheckBoxAllQuestions.setOnCheckedChangeListener(this);
				mCheckBoxMesQuestions.setOnCheckedChangeListener(this);
			}
		} else if (buttonView == mCheckBoxIdentification) {
			// The identification flag is saved locally only; no web request is made.
			new AsyncTaskSendData().execute();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_USER) {
			return new CursorLoader(getActivity(), FourmisContract.User.CONTENT_URI, null, null, null, null);
		} else if (id == LOADER_BADGE) {
			return new CursorLoader(getActivity(), FourmisContract.Badge.CONTENT_URI, null, null, null, null);
		}
		// An unknown id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_USER) {
			// Only the first row is read, so the table is treated as holding one user.
			if (cursor != null && cursor.moveToFirst()) {
				// desactive l'écoute sur les checkBox afin qu'il ne soit pas considé que l'utilisateur à changé les valeurs
				mCheckBoxAllQuestions.setOnCheckedChangeListener(null);
				mCheckBoxIdentification.setOnCheckedChangeListener(null);
				mCheckBoxMesQuestions.setOnCheckedChangeListener(null);

				int indexSendDate = cursor.getColumnIndex("senddata");
				if (indexSendDate != -1) {
					// Boxes are only ever set to true here; a stored 0 leaves the box in its
					// current state.
					if (cursor.getInt(indexSendDate) == 1) {
						mCheckBoxIdentification.setChecked(true);
					}
				}

				int indexPushAll = cursor.getColumnIndex("pushall");
				if (indexPushAll != -1) {
					if (cursor.getInt(indexPushAll) == 1) {
						mCheckBoxAllQuestions.setChecked(true);
					}
				}
				int indexPushMine = cursor.getColumnIndex("pushmine");
				if (indexPushMine != -1) {
					if (cursor.getInt(indexPushMine) == 1) {
						mCheckBoxMesQuestions.setChecked(true);
					}
				}

				int indexRef = cursor.getColumnIndex("ref");
				if (indexRef != -1) {
					String ref = cursor.getString(indexRef);
					if (ref != null) {
						mIdentifiantPush = ref;
						// ref wins in every loader order: the badge branch only fills the
						// identifier while it is still null, and this branch overwrites a badge
						// set earlier.
						mIdentifiantKey = "ref";
					}
				}

				// Snapshot of what was loaded, used by later rollbacks.
				mCheckAll = mCheckBoxAllQuestions.isChecked();
				mCheckMine = mCheckBoxMesQuestions.isChecked();

				int indexEmail = cursor.getColumnIndex("email");

				// When both the email and senddata columns exist, the form stays hidden here and
				// is revealed by the badge result; otherwise it is revealed now.
				if (indexEmail != -1 && indexSendDate != -1) {
					mTextViewEmail.setText(cursor.getString(indexEmail));
				} else {
					mProgressBar.setVisibility(View.GONE);
					mLinearLayoutInfosUser.setVisibility(View.VISIBLE);
				}

			} else {
				mProgressBar.setVisibility(View.GONE);
				mLinearLayoutInfosUser.setVisibility(View.VISIBLE);
			}
			// remet l'ecouteur, qu'il y ait un utilisateur ou non
			mCheckBoxAllQuestions.setOnCheckedChangeListener(this);
			mCheckBoxIdentification.setOnCheckedChangeListener(this);
			mCheckBoxMesQuestions.setOnCheckedChangeListener(this);
		} else if (loader.getId() == LOADER_BADGE) {
			if (cursor != null && cursor.moveToFirst()) {
				int colBadge = cursor.getColumnIndex("badge");
				if (colBadge != -1) {
					String badge = cursor.getString(colBadge);
					if (badge != null) {
						mTextViewNumeroVisite.setText(badge);
						if (mIdentifiantPush == null) {
							mIdentifiantPush = badge;
							mIdentifiantKey = "badge";
						}
					}
				}
			} 
			// The badge result always reveals the form, even when its cursor is empty.
			mProgressBar.setVisibility(View.GONE);
			mLinearLayoutInfosUser.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View v) {
		if (v == mLinearLayoutVisite) {
			// The tablet flag comes from resources; the cast expects the matching host activity
			// for each layout.
			if (getResources().getBoolean(R.bool.isTablet)) {
				((ActivityMainTablet) getActivity()).selectItem(12);
			} else {
				((MainActivity) getActivity()).startActivityEnregisterUser();
			}
		}
	}

	@Override
	public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
		switch (queryType) {
			case R.string.query_enregistrementpush:
				// The dialog is not dismissed here but in the task's onPostExecute, after the
				// flags are written.
				new AsyncTaskSendDataUpdateUser().execute();

				// These are read from the checkboxes now, which hold the values just sent.
				mCheckAll = mCheckBoxAllQuestions.isChecked();
				mCheckMine = mCheckBoxMesQuestions.isChecked();

				break;

			default:
				break;
		}

	}

	@Override
	public void onReceiveQueryFailure(int queryType, String message) {
		switch (queryType) {
			case R.string.query_enregistrementpush:
				Toast t = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_options), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();

				// Same rollback as the offline case; listeners are detached so restoring the
				// values sends nothing.
				mCheckBoxAllQuestions.setOnCheckedChangeListener(null);
				mCheckBoxMesQuestions.setOnCheckedChangeListener(null);
				mCheckBoxAllQuestions.setChecked(mCheckAll);
				mCheckBoxMesQuestions.setChecked(mCheckMine);
				mCheckBoxAllQuestions.setOnCheckedChangeListener(this);
				mCheckBoxMesQuestions.setOnCheckedChangeListener(this);
				mDialog.dismiss();

				break;

			default:
				break;
		}
	}

	/**
	 * Upserts senddata: if the user table has any row, the update has no selection and touches
	 * every row; otherwise one row is inserted. Example: checked box with an empty table inserts
	 * {senddata=1}.
	 */
	private class AsyncTaskSendData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Uri uri = FourmisContract.User.CONTENT_URI;
			ContentValues cv = new ContentValues();

			if (mContext != null) {
				// The checkbox is read from the background thread at run time, so it reflects the
				// state when the task runs.
				if (mCheckBoxIdentification.isChecked()) {
					cv.put("senddata", 1);
				} else {
					cv.put("senddata", 0);
				}

				Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						mContext.getContentResolver().update(uri, cv, null, null);
					} else {
						mContext.getContentResolver().insert(uri, cv);
					}
					c.close();
				}

			}

			return null;
		}
	}

	/**
	 * Same upsert as AsyncTaskSendData, writing pushall and pushmine as 1 or 0 from the
	 * checkboxes.
	 */
	private class AsyncTaskSendDataUpdateUser extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Uri uri = FourmisContract.User.CONTENT_URI;
			ContentValues cv = new ContentValues();
			if (mContext != null) {
				if (mCheckBoxAllQuestions.isChecked()) {
					cv.put("pushall", 1);
				} else {
					cv.put("pushall", 0);
				}
				if (mCheckBoxMesQuestions.isChecked()) {
					cv.put("pushmine", 1);
				} else {
					cv.put("pushmine", 0);
				}

				// met a jour bdd
				Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						mContext.getContentResolver().update(uri, cv, null, null);
					} else {
						mContext.getContentResolver().insert(uri, cv);
					}
					c.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the main thread after the write, ending the wait started when the request
			// was sent.
			mDialog.dismiss();
		}
	}
}
