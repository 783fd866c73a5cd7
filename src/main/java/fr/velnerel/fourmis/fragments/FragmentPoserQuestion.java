/*
 * Lets the user type a question and send it to the web service, or store it in the QuestionToSend
 * table when offline or when a query fails. A click reads the Auth table through a loader. With a
 * row, the question is sent using that row's expoid and vref. Without one, the service is asked
 * for a badge, the badge is read back through a second loader, and a passe query and then an auth
 * query are started. Query results come back through the receiver callbacks, which start the next
 * step; the finishing paths end in endActivity, which reports the outcome and leaves the screen.
 */
package fr.velnerel.fourmis.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.ProgressDialogFragment;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;

public class FragmentPoserQuestion extends AbstractFragmentFourmi implements View.OnClickListener, IReceiver, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = FragmentPoserQuestion.class.getSimpleName();
	private static final boolean DEBUG = true;
	/**
	 * Loader ids: the auth loader looks for a registered user, and the badge loader reads the
	 * badge the service created.
	 */
	private static final int LOADER_AUTH = 0;
    private static final int LOADER_BADGE = 1;
	private EditText mEdittextPoserQuestion;
	private Button mButtonEnvoyerQuestion;
	private ResultReceiverFourmis mReceiver;
	private String mQuestion;
	private String mBadge = null;
	private ProgressDialogFragment mDialog;
    /**
     * Set true only when the create-question query succeeds; endActivity picks the sent or
     * not-sent toast from it.
     */
    private boolean mIsSend = false;
	/**
	 * Both are filled from the Auth row and reused by the stats query in endActivity; mExpoId
	 * stays 0 until a row is read.
	 */
	private String mVref;
	private int mExpoId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Results of the web service queries come back to this fragment through this receiver,
		// posted on a Handler bound to the thread running onCreate.
		mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
		// Created once here and reused for each send, so endActivity can dismiss the same
		// instance.
		mDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.enregistrement_user));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_poser_question, container, false);

		mEdittextPoserQuestion = (EditText) v.findViewById(R.id.edittext_poser_question);
		mButtonEnvoyerQuestion = (Button) v.findViewById(R.id.button_envoyer_question);

		mButtonEnvoyerQuestion.setOnClickListener(this);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonEnvoyerQuestion) {
			// Input made only of whitespace counts as empty and only shows the error toast.
			if (!mEdittextPoserQuestion.getText().toString().trim().equals("")) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mEdittextPoserQuestion.getWindowToken() != null) {
					imm.hideSoftInputFromWindow(mEdittextPoserQuestion.getWindowToken(), 0);
				}
				// The dialog can't be cancelled, so it stays up until endActivity dismisses it.
				mDialog.setCancelable(false);
				mDialog.show(getFragmentManager(), getResources().getString(R.string.progress_dialog));
				
				mQuestion = mEdittextPoserQuestion.getText().toString().trim();
				// If a loader with this id already exists, initLoader reuses it and hands back its
				// last cursor instead of querying again.
				getLoaderManager().initLoader(LOADER_AUTH, null, this);
			} else {
				Toast t = Toast.makeText(getActivity(), getString(R.string.erreur_poser_question), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		}
	}

	@Override
	public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
		switch (queryType) {
		// The badge now exists on the server; the second loader reads it from the Badge table.
		case R.string.query_badge:
			getLoaderManager().initLoader(LOADER_BADGE, null, this);
			break;
		// The auth query needs the badge, so it starts only once the badge loader has set mBadge.
		case R.string.query_passe:
			if (mBadge != null) {
				WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryAuth(mReceiver, "auth", "v3", mBadge);
			}
			break;
		case R.string.query_expertcreatequestion:
            mIsSend = true;
            endActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceiveQueryFailure(int queryType, String message) {
		// A failed stats query, sent after the question, leaves the question as it went.
		if (queryType != R.string.query_stats) {
			// Any other failure keeps the question locally; the task's onPostExecute then ends the
			// screen with the not-sent toast.
			mIsSend = false;
			new AsyncTaskSaveQuestionToSend().execute();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		
		if (id == LOADER_AUTH) {
			loader = new CursorLoader(getActivity(), FourmisContract.Auth.CONTENT_URI,
                                      null, null, null, null);
		}
        else if(id == LOADER_BADGE) {
            Uri uriBadge = FourmisContract.Badge.CONTENT_URI;
            // Only the badge column is fetched.
            String[] select = {"badge"};

            loader = new CursorLoader(getActivity(), uriBadge, select, null, null, null);
        }

		// Stays null for an id other than the two loader ids.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_AUTH) {
			if (data != null && data.moveToFirst()) {
				int columnExpoid = data.getColumnIndex("expoid");
				int columnVref = data.getColumnIndex("vref");
				// A row missing either column, or holding a null vref, starts no query and does
				// not save the question.
				if (columnExpoid != -1 && columnVref != -1) {
					mVref = data.getString(columnVref);
					mExpoId = data.getInt(columnExpoid);
					//récupération du code et de la vref
					if (mVref != null) {
						if (FourmisUtils.checkConnection(getActivity())) {
                            // The trimmed question from onClick goes out with the row's expoid and
                            // vref.
                            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertCreateQuestion(mReceiver, "expertcreatequestion", "v3", "fourmi", mExpoId, mQuestion, mVref, 0);
                        }
                        else {
                            new AsyncTaskSaveQuestionToSend().execute();
                        }
					}
				}
			} 
			else { //pas d'utilisateur enregistré on lance une requete pour créer un badge
                if (FourmisUtils.checkConnection(getActivity())) {
                    WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryBadge(mReceiver, "creebadge", "v3", 21);
                }
                else {
                    new AsyncTaskSaveQuestionToSend().execute();
                }
			}
		} else {
            if (loader.getId() == LOADER_BADGE) {
                // The badge cursor is closed here only when it has a row; an empty cursor is not
                // closed by this code. The loader then goes, so it never hands the closed cursor
                // on again.
                if (data != null && data.moveToFirst()) {
                    mBadge = data.getString(data.getColumnIndex("badge"));
                    if (mBadge != null) {
                        WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryPasse(mReceiver, "passe", "v3", 21, mBadge, "couleur");
                    }
                    data.close();
                    getLoaderManager().destroyLoader(LOADER_BADGE);
                }
            }
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Inserts the question into the QuestionToSend table on a background thread, then ends the
	 * screen in onPostExecute on the main thread.
	 */
	private class AsyncTaskSaveQuestionToSend extends AsyncTask<Void, Void, Void> {
		// The fragment may be detached by the time the task runs
		private final Context mAppContext = getActivity().getApplicationContext();

        @Override
		protected Void doInBackground(Void... params) {
			Uri uri = FourmisContract.QuestionToSend.CONTENT_URI;
	        ContentValues cv = new ContentValues();
	        cv.put("questiontosend", mQuestion);
	        mAppContext.getContentResolver().insert(uri,cv);
	        
			return null;
		}	
		
		@Override
		protected void onPostExecute(Void result) {
			endActivity();
		}		
	}
	
	private void endActivity() {
		// Skipped when the fragment is detached, because the toast, resources and navigation all
		// need the activity.
		if (isFragmentAttached()) {
			// The stats query is sent whether or not the question went out; onReceiveQueryFailure
			// ignores its failure, so it can't trigger a second save.
			if (FourmisUtils.checkConnection(getActivity()))
				WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStats(mReceiver, "s", "v3", mExpoId, mVref);
			Toast t;
			if (mIsSend)
				t = Toast.makeText(getActivity(), getString(R.string.question_envoyee), Toast.LENGTH_LONG);
			else
				t = Toast.makeText(getActivity(), getString(R.string.question_non_envoyee), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			mDialog.dismiss();

			// On tablets the cast requires the host to be ActivityMainTablet, which shows item 3;
			// on phones the activity is closed.
			if (getResources().getBoolean(R.bool.isTablet)) {
				((ActivityMainTablet) getActivity()).selectItem(3);
			} else {
				getActivity().finish();
			}
		}
	}
}
