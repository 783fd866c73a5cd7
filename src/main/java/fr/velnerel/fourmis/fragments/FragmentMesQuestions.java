/*
 * Shows the visitor questions stored in the app's content provider as a list, and refreshes them
 * from a web service while connected. onActivityCreated starts the questions loader and, when
 * online and not yet loaded, the user loader. The user result flags every visitor question for
 * deletion and starts the auth loader, whose vref and expoid either start a visits query or go
 * straight into the mVrefs queue. fireNextQueryExpertVisiteQuestions then sends one question query
 * per queued vref, driven by the receiver callbacks, and on an empty queue deletes the flagged
 * rows and ends loading. A tapped row opens its question by identifier.
 */
package fr.velnerel.fourmis.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivityMesQuestions;
import fr.velnerel.fourmis.adapters.AdapterMesQuestions;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.utils.StatsHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentMesQuestions extends AbstractFragmentFourmi implements LoaderManager.LoaderCallbacks<Cursor>,
        IReceiver,
        AdapterView.OnItemClickListener {

    private final static String TAG = FragmentMesQuestions.class.getSimpleName();
    private final static boolean DEBUG = true;

    /**
     * Loader ids dispatched in onCreateLoader and onLoadFinished; LOADER_QUESTIONS_VISITEURS fills
     * the list, while LOADER_USER and then LOADER_AUTH run in that order to start the refresh.
     */
    private static final int LOADER_USER = 0;
    private static final int LOADER_AUTH = 1;
    private static final int LOADER_QUESTIONS_VISITEURS = 2;

    /**
     * Only KEY_DATALOADED is read back, in onActivityCreated, where it stops a restored fragment
     * from starting the refresh again.
     */
    private static final String KEY_DATALOADED = "key_dataloaded";
    private static final String KEY_LOADING = "key_loading";

    /**
     * Queue of vref values still to query; index 0 is the one whose query is in flight, because
     * queries are sent one at a time from the head.
     */
    private List<String> mVrefs = new ArrayList<String>();

    private AdapterMesQuestions mAdapter;
    private ListView mListeView;
    private View mProgressView;
    private TextView mEmptyView;
    private ResultReceiverFourmis mReceiver;

    /**
     * Filled by the user loader and read in the auth branch to choose between a visits query and a
     * direct question query.
     */
    private boolean mIsUser;
    private String mRefUser;
    private int mExpoid;
    /**
     * Question identifiers in list order, so a row position in onItemClick indexes straight into
     * this list.
     */
    private List<Integer> mIdsQuestions = new ArrayList<Integer>();
    private boolean misFirstCall = true;

    /**
     * mIsLoading is true while the refresh runs; it keeps the empty text hidden when the local
     * query returns no row before the fetched questions arrive.
     */
    private boolean mDataLoaded = false;
    private boolean mIsLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mReceiver is handed to every web query so results come back to onReceiveQuerySuccess and
        // onReceiveQueryFailure; the Handler is created here on the main thread, where onCreate
        // runs.
        mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mes_questions, container, false);
        mListeView = (ListView) view.findViewById(R.id.listview_mesquestions);
        mEmptyView = (TextView) view.findViewById(R.id.empty_text);
        mProgressView = view.findViewById(R.id.layout_mes_questions_progress);

        mListeView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the progress view shows until a loader or a receiver callback switches to the list
        // or the empty text.
        mListeView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);

        if (savedInstanceState != null) {
            mDataLoaded = savedInstanceState.getBoolean(KEY_DATALOADED);
        }

        // Online and not yet loaded: the stored questions show at once and the user then auth
        // chain refreshes them; restartLoader drops any earlier loader with these ids.
        if (FourmisUtils.checkConnection(getActivity()) && !mDataLoaded) {
            getLoaderManager().restartLoader(LOADER_QUESTIONS_VISITEURS, null, this);
            getLoaderManager().restartLoader(LOADER_USER, null, this);

            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
            mIsLoading = true;
        } else {
            getLoaderManager().restartLoader(LOADER_QUESTIONS_VISITEURS, null, this);
            // In this branch an unloaded state can only mean no connection, so the toast reports a
            // network error; a restored, loaded fragment shows stored data silently.
            if (!mDataLoaded) {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_question), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        StatsHelper.onQuestionExpert(StatsHelper.VALUE_EXPERT_ACTION_CONSULTE_MES_QUESTIONS);
    }

    @Override
    public void onPause() {
        // The refresh chain may still be running when the fragment pauses, so the action bar
        // spinner is switched off here.
        super.onPause();
        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending expert visit question query so no further result arrives for this
        // fragment.
        WebServiceHelper.getInstance(getActivity().getApplicationContext()).cancelQueryExpertVisitesQuestions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_DATALOADED, mDataLoaded);
        outState.putBoolean(KEY_LOADING, mIsLoading);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        Context context = getActivity();

        if (id == LOADER_USER) {
            cursorLoader = new CursorLoader(context, FourmisContract.User.CONTENT_URI, null, null, null, null);
        } else if (id == LOADER_AUTH) {
            cursorLoader = new CursorLoader(context, FourmisContract.Auth.CONTENT_URI, null, null, null, null);
        } else if (id == LOADER_QUESTIONS_VISITEURS) {
            // Only visitor questions, sorted by status then lastmod, both descending: a row with
            // status 2 comes before one with status 1, and among equal statuses the newest lastmod
            // comes first.
            String where = "type=?";
            String[] whereArgs = {"question visiteur"};
            Uri uri = FourmisContract.ExpertQuestion.CONTENT_URI;
            String orderBy = "status DESC, lastmod DESC";
            String[] projection = new String[]{"Distinct expertquestion.identifier", "expertquestion._id", "question", "status", "expertquestion.reformulation"};

            cursorLoader = new CursorLoader(context, uri, projection, where, whereArgs, orderBy);
        }

        // Any id other than the three loader ids gives a null loader.
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_USER) {
            if (data != null) {
                // An empty user table means no user; ref is read only when the column exists, so
                // mRefUser can stay null for a user.
                if (!data.moveToFirst()) mIsUser = false;
                else {
                    mIsUser = true;
                    int refUserIndex = data.getColumnIndex("ref");

                    if (refUserIndex != -1) {
                        mRefUser = data.getString(refUserIndex);
                    }
                }


                // Flag visitor questions; those still flagged once every visit is fetched get deleted
                ContentValues values =new ContentValues();
                values.put("deleteQuestion",1);
                String where ="type=?";
                String[] whereArgs = {"question visiteur"};
                getActivity().getContentResolver().update(FourmisContract.ExpertQuestion.CONTENT_URI,values,where,whereArgs);


                // The auth loader starts only after the user result, because its branch reads
                // mIsUser and mRefUser.
                getLoaderManager().initLoader(LOADER_AUTH, null, this);
            }
        } else if (loader.getId() == LOADER_AUTH) {
            if (data != null && data.moveToFirst()) {
                String vref = null;
                int vrefIndex = data.getColumnIndex("vref");
                int expoidIndex = data.getColumnIndex("expoid");

                // Both columns must exist and vref must be non-null before any query is sent.
                if (expoidIndex != -1 && vrefIndex != -1) {
                    vref = data.getString(vrefIndex);
                    mExpoid = data.getInt(expoidIndex);

                    if (vref != null) {
                        // Three cases: a user with a ref first fetches the visits list, whose
                        // vrefs fill the queue in onReceiveQuerySuccess; a user without a ref, or
                        // no user, queues this single vref and starts the chain at once.
                        if (mIsUser) {
                            if (mRefUser != null) {
                                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryVisites(mReceiver, "visites", "v3", mRefUser);
                            }
                            else {
                                mVrefs.add(vref);
                                fireNextQueryExpertVisiteQuestions();
                            }
                        } else {
                            mVrefs.add(vref);
                            fireNextQueryExpertVisiteQuestions();
                        }

                        // The stats query is sent in all three cases.
                        WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStats(mReceiver, "s", "v3", mExpoid, vref);
                    }
                }
            }
            else {
                // No auth row: loading ends and the empty text shows.
                mIsLoading = false;
                mEmptyView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
            }
        } else if (loader.getId() == LOADER_QUESTIONS_VISITEURS) {
            if (data != null && data.moveToFirst()) {

                // The first result creates the adapter; later ones swap the cursor, and the
                // adapter is reattached when a new ListView from onCreateView has none while
                // mAdapter still exists.
                if (mAdapter == null) {
                    mAdapter = new AdapterMesQuestions(getActivity(), data);
                    mListeView.setAdapter(mAdapter);
                } else {
                    if (mListeView.getAdapter() == null) {
                        mListeView.setAdapter(mAdapter);
                    }
                    mAdapter.swapCursor(data);
                    mAdapter.notifyDataSetChanged();
                }


                mEmptyView.setVisibility(View.GONE);
                mListeView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);

                // Identifiers are copied in cursor order; for rows with identifiers 12, 7 and 30,
                // tapping position 1 opens question 7.
                int idIndex = data.getColumnIndex("identifier");

                if (idIndex != -1) {
                    mIdsQuestions.clear();
                    for (int i = 0; i < data.getCount(); i++) {
                        data.moveToPosition(i);
                        mIdsQuestions.add(data.getInt(idIndex));
                    }
                }

                mDataLoaded = true;
            } else if (!mIsLoading) {
                mEmptyView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onReceiveQuerySuccess(int queryType, Bundle bundle) {
        switch (queryType) {
            case R.string.query_expertvisitesquestions:
                // The finished vref is removed by value and the next is sent, keeping one question
                // query in flight at a time.
                String vref = bundle.getString(getString(R.string.receiver_result_vref));
                mVrefs.remove(vref);
                fireNextQueryExpertVisiteQuestions();
                if (misFirstCall) {
                    // initLoader keeps an existing questions loader rather than recreating it.
                    getLoaderManager().initLoader(LOADER_QUESTIONS_VISITEURS, null, this);
                    misFirstCall = true;
                }
                break;
            case R.string.query_visites:
                ArrayList<String> vrefs = bundle.getStringArrayList(getString(R.string.receiver_result_datavisites_vrefs));

                // Each vref from the visits list is queued, then the chain starts from the head.
                if (vrefs != null && !vrefs.isEmpty()) {
                    mVrefs.addAll(vrefs);


                    fireNextQueryExpertVisiteQuestions();
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.GONE);
                    // No visit: the chain ends at once
                    fireNextQueryExpertVisiteQuestions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveQueryFailure(int queryType, String message) {
        switch (queryType) {
            case R.string.query_expertvisitesquestions:
                // The failed query belongs to the head vref, so removing index 0 drops it and the
                // chain goes on with the remaining visits.
                mVrefs.remove(0);
                fireNextQueryExpertVisiteQuestions();
                break;
            case R.string.query_visites:
                // Without the visit list the loading ends, and the stored questions stay
                ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                mIsLoading = false;
                break;
            default:
                break;
        }

        // Every failure, of any query type, ends by showing the empty text and hiding the progress
        // view.
        mEmptyView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes the identifiers captured in onLoadFinished for the current cursor.
        int idQuestion = mIdsQuestions.get(pos);

        // The isTablet resource chooses the route: the tablet activity receives the identifier in
        // a bundle, the phone activity receives it directly.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("identifiant question", idQuestion);

            ((ActivityMainTablet) getActivity()).selectItem(11, bundle);
        } else {
            ((ActivityMesQuestions) getActivity()).startActivityDetailQuestion(idQuestion);
        }
    }

    /**
     * Sends the question query for the head vref, or, once the queue is empty, deletes the rows
     * still flagged and closes the loading state. Returns without effect when isFragmentAccessible
     * is false, so late callbacks touch no views or resolver.
     */
    private void fireNextQueryExpertVisiteQuestions() {
        if (!isFragmentAccessible()) {
            return;
        }

        if (!mVrefs.isEmpty()) {
            String vrefs = mVrefs.get(0);
            WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertVisitesQuestion(mReceiver, "expertvisitequestions", "v3", mExpoid, "fourmi", vrefs);
        } else {
            // Matches the deleteQuestion value 1 written when the user result arrived.
            String[] whereArgs = {String.valueOf(1)};
            String where = "deleteQuestion=?";
            Uri uri = FourmisContract.ExpertQuestion.CONTENT_URI;
            getActivity().getContentResolver().delete(uri,where,whereArgs);

            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
            mIsLoading = false;
            // Set even when no rows remain, so a saved and restored fragment skips the refresh.
            mDataLoaded = true;
        }
    }

}
