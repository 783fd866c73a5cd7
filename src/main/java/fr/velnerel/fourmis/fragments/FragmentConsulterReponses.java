/*
 * Lists expert questions and answers stored in a local content provider, filtered by an optional
 * author and an optional theme that the user picks from two header dialogs. On start it loads
 * themes, authors and auth data from the provider, and when the theme or author table is empty it
 * asks the web service to fill it; a successful reply restarts the matching loader. When online it
 * reads the stored load date and requests questions changed since then, then fetches the server's
 * current question ids. AsyncTaskUpdateQuestion uses those ids to delete local user questions the
 * server no longer returns, then reloads the list and saves the newest lastmod as the next load
 * date. The fields mCurrentIdAuteur and mCurrentIdThematique, where -1 means no filter, are shared
 * by the dialogs, the question query and the saved instance state.
 */
package fr.velnerel.fourmis.fragments;

import android.app.AlertDialog;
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
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityConsulterReponses;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.adapters.AdapterConsulterReponses;
import fr.velnerel.fourmis.adapters.AdapterThematiquesOrExperts;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.utils.StatsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentConsulterReponses extends AbstractFragmentFourmi implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener, IReceiver {

	private static final String TAG = FragmentConsulterReponses.class.getSimpleName();
	private static final boolean DEBUG = true;
	/**
	 * Loader ids are only compared with each other in onCreateLoader and onLoadFinished, so each
	 * one must stay distinct; their numeric order has no effect.
	 */
	private static final int LOADER_EXPERTS = 0;
	private static final int LOADER_CATEGORIES = 1;
	private static final int LOADER_AUTH = 3;
	private static final int LOADER_QUESTIONS = 2;
	private static final int LOADER_LASTDATEQUESTIONS = 4;
	private static final int LOADER_DATELOADQUESTIONS = 5;
	/**
	 * Bundle keys that onSaveInstanceState and onActivityCreated use to carry the two filters
	 * across recreation.
	 */
	private static final String ID_AUTEUR = "id auteur";
	private static final String ID_THEMATIQUE = "id thematique";
	/**
	 * Column aliases shared by the question projections, the where clauses and the getColumnIndex
	 * lookups in onLoadFinished. The where clauses filter on the alias, so renaming one means
	 * changing every place that uses it.
	 */
	private static final String mAliasIdAuteur = "idaut";
	private static final String mAliasIdQuestion = "idquest";
	private static final String mAliasIdThematique = "idthem";
	private static final String mAliasMaxDate = "lastdate";
	private LinearLayout mLinearLayoutCategories;
	private LinearLayout mLinearLayoutExperts;
	private View mProgressView;
	private ListView mListeView;
	private AdapterConsulterReponses mAdapter;
	/**
	 * -1 means no author filter. Any other value is an author identifier, as found in mAuteurs,
	 * and it narrows the question query.
	 */
	private int mCurrentIdAuteur = -1;
	private int mCurrentIdThematique = -1;
	private ResultReceiverFourmis mReceiver;
	/**
	 * LinkedHashMap keeps the provider's row order (intitule for themes, name ASC for authors).
	 * onClick relies on this order to map a dialog index back to a key.
	 */
	private Map<Integer, String> mThematiques = new LinkedHashMap<Integer, String>();
	private Map<Integer, String> mAuteurs = new LinkedHashMap<Integer, String>();
	/**
	 * Question identifiers in the same order as the list rows below the header; onItemClick reads
	 * them to turn a clicked row into a question id.
	 */
	private List<Integer> mIdsQuestions = new ArrayList<Integer>();
	private TextView mTextViewAuteurs;
	private TextView mTextViewCategs;
	/**
	 * Only one toast is kept, so a new message replaces the previous one and onPause can cancel
	 * whatever is still showing.
	 */
	private Toast mToast = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.layout_consulter_reponses, container, false);
		mListeView = (ListView) v.findViewById(R.id.listview_consulterreponses);
		mListeView.setOnItemClickListener(this);
		mListeView.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created here on the main thread and passed to the receiver, with this
		// fragment as the IReceiver that receives the web-service results.
		mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The filters are restored before any loader starts, so the first question query and the
		// header labels already use them.
		if (savedInstanceState != null) {
			mCurrentIdAuteur = savedInstanceState.getInt(ID_AUTEUR);
			mCurrentIdThematique = savedInstanceState.getInt(ID_THEMATIQUE);
		}
		// Must run before the loaders, because onLoadFinished writes into the header views
		// (labels, enabled state, progress view) that addHeader creates.
		addHeader();
		getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
		getLoaderManager().restartLoader(LOADER_EXPERTS, null, this);
		getLoaderManager().restartLoader(LOADER_AUTH, null, this);

		// Only with a connection does the spinner show and the sync chain start from the stored
		// load date. Offline, the list shows only what the provider already holds.
		if (FourmisUtils.checkConnection(getActivity())) {
			((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			getLoaderManager().restartLoader(LOADER_DATELOADQUESTIONS, null, this);
		}
        // Runs whether or not the device is online, so local questions appear before any sync
        // finishes.
        getLoaderManager().restartLoader(LOADER_QUESTIONS, null, this);
        StatsHelper.onQuestionExpert(StatsHelper.VALUE_EXPERT_ACTION_CONSULTE_ALL_QUESTIONS);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ID_AUTEUR, mCurrentIdAuteur);
		outState.putInt(ID_THEMATIQUE, mCurrentIdThematique);
	}

	@Override
	public void onPause() {
		super.onPause();
		((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// An id that matches none of the branches returns null.
		CursorLoader loader = null;
		if (id == LOADER_CATEGORIES) {
			// Sorted by intitule; this sort sets the order of mThematiques and therefore of the
			// theme dialog.
			loader = new CursorLoader(getActivity(), FourmisContract.Thematique.CONTENT_URI, null, null, null, "intitule");
		} else if (id == LOADER_EXPERTS) {
			loader = new CursorLoader(getActivity(), FourmisContract.Auteur.CONTENT_URI, null, null, null, "name ASC");
		} else if (id == LOADER_AUTH) {
			loader = new CursorLoader(getActivity(), FourmisContract.Auth.CONTENT_URI, null, null, null, null);
		} else if (id == LOADER_QUESTIONS) {
			String where = null;
			String[] args = null;
			// Newest modified questions come first in the list.
			String dateOrder = "lastmod DESC";
			// This joined theme/answer URI serves the both-filters, theme-only and no-filter
			// cases; only the author-only case switches URI below.
			Uri uri = FourmisContract.ExpertQuestion.buildUriThematiqueReponse();
			// Every projection aliases the question identifier as idquest, which onLoadFinished
			// reads. Each where clause filters on idaut or idthem, so a projection must include
			// the alias its clause uses.
			String[] projection = { "Distinct expertquestion.identifier " + mAliasIdQuestion, "expertquestion._id", "question",
					"expertquestion.reformulation", "status", "idthematique " + mAliasIdThematique, "idauteur " + mAliasIdAuteur };

			// Example: author 7 and theme 3 give where "type=? AND idaut=? AND idthem=?" with args
			// {"question utilisateur", "7", "3"}.
			if (mCurrentIdAuteur != -1 && mCurrentIdThematique != -1) {
				where = "type=? AND " + mAliasIdAuteur + "=? AND " + mAliasIdThematique + "=?";
				args = new String[] { "question utilisateur", String.valueOf(mCurrentIdAuteur),
						String.valueOf(mCurrentIdThematique) };
			} else if (mCurrentIdAuteur != -1) {
				// Author only: uses the answer URI and a projection that drops idthematique.
				uri = FourmisContract.ExpertQuestion.buildUriReponse();
				where = "type=? AND " + mAliasIdAuteur + "=?";
				args = new String[] { "question utilisateur", String.valueOf(mCurrentIdAuteur) };
				String[] tempProjection = { "Distinct expertquestion.identifier " + mAliasIdQuestion, "expertquestion._id", "question",
						"status", "expertquestion.reformulation", "idauteur " + mAliasIdAuteur };
				projection = tempProjection;
			} else if (mCurrentIdThematique != -1) {
				where = "type=? AND " + mAliasIdThematique + "=?";
				args = new String[] { "question utilisateur", String.valueOf(mCurrentIdThematique) };
				String[] tempProjection = { "Distinct expertquestion.identifier " + mAliasIdQuestion, "expertquestion._id", "question",
						"status", "expertquestion.reformulation", "idthematique " + mAliasIdThematique };
				projection = tempProjection;
			} else {
				where = "type=?";
				args = new String[] { "question utilisateur" };
				// No filter: the query keeps only the type restriction.
				String[] tempProjection = { "Distinct expertquestion.identifier " + mAliasIdQuestion, "expertquestion._id", "question",
						"expertquestion.reformulation", "status" };
				projection = tempProjection;
			}
			// The question loader is built on the application context, while the other loaders use
			// the activity.
			loader = new CursorLoader(getActivity().getApplicationContext(), uri, projection, where, args, dateOrder);
		} else if (id == LOADER_DATELOADQUESTIONS) {
			// FourmiUtils holds the stored dateload row that decides between a full download and a
			// delta download.
			loader = new CursorLoader(getActivity(), FourmisContract.FourmiUtils.CONTENT_URI, null, null, null, null);
		} else if (id == LOADER_LASTDATEQUESTIONS) {
			Uri uri = FourmisContract.ExpertQuestion.CONTENT_URI;
			// The Max aggregate gives a single row with the newest lastmod, read back under the
			// alias lastdate.
			String[] projection = { "Max(lastmod) " + mAliasMaxDate };
			loader = new CursorLoader(getActivity(), uri, projection, null, null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Themes: a non-empty cursor fills the map and enables the header row, then the loader is
		// destroyed. An empty cursor while online asks the server, and its success restarts this
		// loader through onReceiveQuerySuccess.
		if (loader.getId() == LOADER_CATEGORIES) {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idCol = cursor.getColumnIndex("identifier");
					int intituleCol = cursor.getColumnIndex("intitule");
					if (idCol != -1 && intituleCol != -1) {
						// Rows with a null intitule are skipped so they never appear in the
						// dialog; a repeated identifier overwrites the earlier name.
						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);
							String categ = cursor.getString(intituleCol);
							if (categ != null)
								mThematiques.put(cursor.getInt(idCol), categ);
						}
						// Restores the label of a theme filter kept across recreation.
						if (mCurrentIdThematique != -1) {
							mTextViewCategs.setText(mThematiques.get(mCurrentIdThematique));
						}
					}
					// The row is enabled only now that the map is filled; addHeader leaves it
					// disabled, so the dialog cannot open on an empty list.
					mLinearLayoutCategories.setEnabled(true);
					cursor.close();
					// Destroying the loader stops further deliveries; the restartLoader in
					// onReceiveQuerySuccess creates a fresh one.
					getLoaderManager().destroyLoader(LOADER_CATEGORIES);
				} else {
					// The theme table is empty, so it is filled from the server only when a
					// connection exists.
					if (FourmisUtils.checkConnection(getActivity())) {
						WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertThematique(mReceiver, "expertthematiques",
								"v3", "fourmi");
					}
				}

			}
		} else if (loader.getId() == LOADER_EXPERTS) {
			// Authors follow the same rules as themes: skip null names, restore the label, enable
			// the row, destroy the loader, or ask the server when the table is empty.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idCol = cursor.getColumnIndex("identifier");
					int nameCol = cursor.getColumnIndex("name");
					if (idCol != -1 && nameCol != -1) {
						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);
							String auteur = cursor.getString(nameCol);
							if (auteur != null)
								mAuteurs.put(cursor.getInt(idCol), auteur);
						}
						if (mCurrentIdAuteur != -1) {
							mTextViewAuteurs.setText(mAuteurs.get(mCurrentIdAuteur));
						}
					}
					mLinearLayoutExperts.setEnabled(true);
					cursor.close();
					getLoaderManager().destroyLoader(LOADER_EXPERTS);
				} else {
					if (FourmisUtils.checkConnection(getActivity())) {
						WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertAuteurs(mReceiver, "expertauteurs", "v3",
								"fourmi");
					}
				}
			}

		} else if (loader.getId() == LOADER_AUTH) {
			// Auth: when the first row has both columns and a non-null vref, a stats query is sent
			// with expoid and vref; otherwise nothing is sent.
			if (cursor != null && cursor.moveToFirst()) {
				int idExpId = cursor.getColumnIndex("expoid");
				int idVerRef = cursor.getColumnIndex("vref");
				if (idExpId != -1 && idVerRef != -1) {
					String vref = cursor.getString(idVerRef);
					int idExp = cursor.getInt(idExpId);
					if (vref != null) {
						WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStats(mReceiver, "s", "v3", idExp, vref);
					}
				}
				cursor.close();
				getLoaderManager().destroyLoader(LOADER_AUTH);
			}
		} else if (loader.getId() == LOADER_QUESTIONS) {
			// mIdsQuestions follows the cursor, empty on an empty result.
			mIdsQuestions.clear();
			// Ids are collected in cursor order, which matches the adapter rows because the same
			// cursor is handed to the adapter below.
			if (cursor != null && cursor.moveToFirst()) {
				int idCol = cursor.getColumnIndex(mAliasIdQuestion);
				if (idCol != -1) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        int id = cursor.getInt(idCol);
                        mIdsQuestions.add(id);
                    }
				}
			} else {
                // An empty result cancels the previous toast before showing a new one.
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
				if (FourmisUtils.checkConnection(getActivity())) {
					// While online, the message depends on which filter is set; the final else
					// covers theme-only as well as no filter.
					if (mCurrentIdAuteur != -1 && mCurrentIdThematique != -1) {
						mToast = Toast.makeText(getActivity(), getString(R.string.question_non_trouvee_auteur_categ), Toast.LENGTH_LONG);
					} else if (mCurrentIdAuteur != -1) {
						mToast = Toast.makeText(getActivity(), getString(R.string.question_non_trouvee_auteur), Toast.LENGTH_LONG);
					} else {
						mToast = Toast.makeText(getActivity(), getString(R.string.question_non_trouvee_categ), Toast.LENGTH_LONG);
					}

				} else {
					// Offline, no sync could run, so the empty list gets the network-error
					// message.
					mToast = Toast.makeText(getActivity(), getString(R.string.erreur_reseau_question), Toast.LENGTH_LONG);
				}
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
			}
			// The progress view shown by the dialogs is hidden whether the result is empty or not.
			mProgressView.setVisibility(View.GONE);
			// The adapter is created on the first delivery; later deliveries swap the cursor into
			// the existing adapter.
			if (mAdapter != null && mListeView.getAdapter() != null) {
				mAdapter.swapCursor(cursor);
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter = new AdapterConsulterReponses(getActivity(), cursor);
				mListeView.setAdapter(mAdapter);
			}
		} else if (loader.getId() == LOADER_DATELOADQUESTIONS) {
			// With no stored row, the questions are requested with a null date; otherwise the
			// stored dateload is sent so only newer data is requested. Success continues with the
			// ids query in onReceiveQuerySuccess.
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					// aucune date de chargement : on telecharge toutes les questions
					WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertQuestions(mReceiver, "expertquestions", "v3",
							"fourmi", "all", 1, null);
				} else {
					int dateCol = cursor.getColumnIndex("dateload");
					if (dateCol != -1) {
						String date = cursor.getString(dateCol);
						WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertQuestions(mReceiver, "expertquestions",
								"v3", "fourmi", "all", 1, date);
					}
				}
				// This one-shot loader is closed and destroyed after it starts the request.
				cursor.close();
				getLoaderManager().destroyLoader(LOADER_DATELOADQUESTIONS);
			}
		} else if (loader.getId() == LOADER_LASTDATEQUESTIONS) {
			// Saves the newest lastmod as dateload. Example: on the first sync no row exists, so
			// update returns 0 and insert creates the row; later syncs update that row.
			if (cursor != null) {
				int dateCol = cursor.getColumnIndex(mAliasMaxDate);
				if (cursor.moveToFirst() && dateCol != -1) {
					String date = cursor.getString(dateCol);
					ContentValues cv = new ContentValues();
					cv.put("dateload", date);
					if (getActivity().getContentResolver().update(FourmisContract.FourmiUtils.CONTENT_URI, cv, null, null) == 0) {
						getActivity().getContentResolver().insert(FourmisContract.FourmiUtils.CONTENT_URI, cv);
					}
				}
				cursor.close();
				getLoaderManager().destroyLoader(LOADER_LASTDATEQUESTIONS);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ListView has one header view (added in addHeader), so list positions are shifted by
		// one relative to mIdsQuestions; position 1 maps to index 0. Position 0 is the header
		// itself, which opens no question.
		if (position == 0) {
			return;
		}
		int i = position - 1;
		int idQuestion = mIdsQuestions.get(i);
		// On a tablet, the tablet activity switches its content, with the id under "identifiant
		// question"; on a phone, the detail activity opens for that id.
		if (getResources().getBoolean(R.bool.isTablet)) {
			Bundle bundle = new Bundle();
			bundle.putInt("identifiant question", idQuestion);
			((ActivityMainTablet) getActivity()).selectItem(11, bundle);
		} else {
			((ActivityConsulterReponses) getActivity()).startActivityDetailQuestion(idQuestion);
		}

	}

	@Override
	public void onClick(View v) {
		// Both header rows open a single-choice dialog. Index 0 means "all" and clears the filter;
		// any other index picks an entry of the map.
		if (v == mLinearLayoutCategories || v == mLinearLayoutExperts) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (v == mLinearLayoutCategories) {
				// The "all" entry is placed first, so dialog index which maps to map entry which -
				// 1.
				final ArrayList<String> categs = new ArrayList<String>();
				categs.add(getString(R.string.toutes_les_categories));
				categs.addAll(mThematiques.values());
				builder.setTitle(getString(R.string.select_categ));
                builder.setAdapter(new AdapterThematiquesOrExperts(getActivity(), R.layout.text_view, categs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTextViewCategs.setText(categs.get(which));
                        // The progress view stays visible until LOADER_QUESTIONS delivers and
                        // hides it.
                        mProgressView.setVisibility(View.VISIBLE);
                        if (which == 0) {
                            mCurrentIdThematique = -1;
                        } else {
                            // Example: with mThematiques {4:"A", 9:"B"} the dialog shows ["all",
                            // "A", "B"], and which 2 picks keySet index 1, which is 9. This works
                            // because values() and keySet() of a LinkedHashMap iterate in the same
                            // order.
                            mCurrentIdThematique = (Integer) mThematiques.keySet().toArray()[which - 1];
                        }
                        // Restarts the question query with the new filter.
                        startLoadQuestions();
                    }
                });
			} else if (v == mLinearLayoutExperts) {
				final ArrayList<String> auteurs = new ArrayList<String>();
				auteurs.add(getString(R.string.tous_les_experts));
				auteurs.addAll(mAuteurs.values());
				builder.setTitle(getString(R.string.select_auteur));
                builder.setAdapter(new AdapterThematiquesOrExperts(getActivity(), R.layout.text_view, auteurs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTextViewAuteurs.setText(auteurs.get(which));
                        mProgressView.setVisibility(View.VISIBLE);
                        if (which == 0) {
                            mCurrentIdAuteur = -1;
                        } else {
                            // Same index mapping as themes, applied to mAuteurs.
                            mCurrentIdAuteur = (Integer) mAuteurs.keySet().toArray()[which - 1];
                        }
                        startLoadQuestions();
                    }
                });
			}
			builder.create().show();
		}

	}

	@Override
	public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
		// Continues the sync chain. Author or theme success reloads that table from the provider.
		// Questions success fetches the server's ids. Ids success prunes in the background, and
		// without ids it just reloads and stops the spinner.
		switch (queryType) {
		case R.string.query_expert_auteurs:
			getLoaderManager().restartLoader(LOADER_EXPERTS, null, this);
			break;
		case R.string.query_expert_thematiques:
			getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
			break;
		case R.string.query_expert_questions:
			WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryExpertQuestionsIds(mReceiver, "expertquestionsids", "v3",
					"fourmi");
			break;
		case R.string.query_expertquestionsids:
			ArrayList<Integer> ids = resultData.getIntegerArrayList(getString(R.string.receiver_result_ids_questionsexperts));
			if (ids != null) {
				// Runs on a background thread because pruning issues one provider query per id.
				new AsyncTaskUpdateQuestion(getActivity().getApplicationContext()).execute(ids);
			} else {
				getLoaderManager().restartLoader(LOADER_QUESTIONS, null, this);
				((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceiveQueryFailure(int queryType, String message) {
		// A failed questions or ids query still reloads the questions already stored locally.
		switch (queryType) {
		case R.string.query_expert_questions:
			getLoaderManager().restartLoader(LOADER_QUESTIONS, null, this);
		case R.string.query_expertquestionsids:
			getLoaderManager().restartLoader(LOADER_QUESTIONS, null, this);
		default:
			break;
		}
	}

	private ArrayList<String> getValuesFromSparseArray(SparseArray<String> sparse) {
		ArrayList<String> liste = new ArrayList<>();
		if (sparse.size() != 0) {
			for (int i = 0; i < sparse.size(); i++) {
				liste.add(sparse.valueAt(i));
			}
			return liste;
		}
		return liste;
	}

	/**
	 * Restarts only when the base-class checks pass, because it is called from dialog and
	 * background-task callbacks that can fire after the fragment has left its activity.
	 */
	private void startLoadQuestions() {
		if (isFragmentAttached() && isFragmentAlive()) {
			getLoaderManager().restartLoader(LOADER_QUESTIONS, null, this);
		}
	}

	/**
	 * Stores Max(lastmod) as the next dateload; it is called only after pruning ends.
	 */
	private void startLoaderGetDateLoadQuestions() {
		getLoaderManager().restartLoader(LOADER_LASTDATEQUESTIONS, null, this);
	}

	/**
	 * Must run after onCreateView has set mListeView. The header is added as a list header, so it
	 * scrolls with the rows and shifts item positions by one.
	 */
	private void addHeader() {
		LinearLayout header = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_consulter_reponses, null, false);
		mLinearLayoutCategories = (LinearLayout) header.findViewById(R.id.linearlayout_categories);
		mLinearLayoutExperts = (LinearLayout) header.findViewById(R.id.linearlayout_experts);
		mProgressView = header.findViewById(R.id.layout_consulter_reponses_progress);
		mTextViewAuteurs = (TextView) header.findViewById(R.id.textview_auteurs);
		mTextViewCategs = (TextView) header.findViewById(R.id.textview_categs);
		mLinearLayoutCategories.setOnClickListener(this);
		mLinearLayoutExperts.setOnClickListener(this);
		mLinearLayoutCategories.setEnabled(false);
		mLinearLayoutExperts.setEnabled(false);
		mListeView.addHeaderView(header);
	}

	/**
	 * Prunes in three steps: flag every user question, clear the flag on those the server still
	 * returns, then delete the ones still flagged.
	 */
	private class AsyncTaskUpdateQuestion extends AsyncTask<ArrayList<Integer>, Void, Void> {

		/**
		 * Holds the application context, so the task keeps no reference to the activity.
		 */
		Context mContext;

		public AsyncTaskUpdateQuestion(Context ctx) {
			mContext = ctx;
		}

		/**
		 * Le positionnement du flag dans la colonne deleteQuestion permet de supprimer
		 * les réponses/questions qui ne sont plus renvoyées par le serveur
		 */
		@Override
		protected Void doInBackground(ArrayList<Integer>... argument) {
			// Only the first argument is used.
			ArrayList<Integer> ids = argument[0];

			Uri uri = FourmisContract.ExpertQuestion.CONTENT_URI;
			String where = "type=?";
			String[] args = new String[] { "question utilisateur" };

			ContentValues cv = new ContentValues();
			cv.put("deleteQuestion", 1);

			// Example: local ids {10, 11, 12} with server ids [10, 12]: all three are flagged, 10
			// and 12 are unflagged, and 11 is deleted.
			mContext.getContentResolver().update(uri, cv, where, args);

			// on supprime le flag des questions/réponses encore présentes dans la base
			for (int i = 0; i < ids.size(); i++) {
				where = "identifier=?";
				// One query per server id; an id with no local row is skipped.
				args = new String[] { String.valueOf(ids.get(i)) };
				Cursor cursor = mContext.getContentResolver().query(uri, null, where, args, null);
				if (cursor != null && cursor.getCount() > 0) {
					ContentValues cvUpdate = new ContentValues();
					cvUpdate.put("deleteQuestion", 0);
					mContext.getContentResolver().update(uri, cvUpdate, where, args);
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			// les questions/réponses restées marquées sont supprimées
			where = "deleteQuestion=? AND type=?";
			// Only user questions are deleted, because the flag was set only on that type.
			args = new String[] { String.valueOf(1), "question utilisateur" };
			mContext.getContentResolver().delete(uri, where, args);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread. The list is reloaded first, then the newest lastmod is
			// recorded for the next sync, and the spinner is stopped if an activity is still
			// present.
			if (isFragmentAlive()) {
				startLoadQuestions();
				startLoaderGetDateLoadQuestions();
				if (getActivity() != null) {
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		}
	}

}
