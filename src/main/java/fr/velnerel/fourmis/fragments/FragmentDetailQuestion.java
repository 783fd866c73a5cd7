/*
 * Shows one expert question and its answers, identified by the int argument "identifiant
 * question". Two cursor loaders run side by side: one reads the question row, the other the answer
 * rows with each author's name and bio, and each result is drawn into the same content layout as
 * it arrives. The progress bar is hidden when either loader finishes. The empty label appears only
 * when the arguments are absent or the question row is missing. Answer views are built in code,
 * one vertical block per row, showing the reformulation when present and the raw answer otherwise.
 */
package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisItemHeaderQuestion;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.provider.FourmisContract;

/**
 * Loads through the support LoaderManager; both loaders read the question id from the arguments
 * when they are created.
 */
public class FragmentDetailQuestion extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FragmentDetailQuestion.class.getSimpleName();
    private static final boolean DEBUG = true;

    // les identifiant des loaders
    private static final int LOADER_QUESTION_REPONSE = 1;
    private static final int LOADER_QUESTION = 2;

    private TextView mTextViewEmpty;
    private ProgressBar mProgressBar;
    private FourmisItemHeaderQuestion mReponseTitle;
    private LinearLayout mLinearLayoutDetailQuestion, mFrameLayoutReponses;
    private TextView mTextViewQuestion;
    /**
     * Text size in pixels, read in onActivityCreated and applied with COMPLEX_UNIT_PX to the views
     * of a single answer.
     */
    private int mTextSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate le layout
        View v = inflater.inflate(R.layout.layout_detail_question, container, false);

        mTextViewEmpty = (TextView) v.findViewById(R.id.textview_empty_detail_question);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar_detail_question);
        mLinearLayoutDetailQuestion = (LinearLayout) v.findViewById(R.id.linearlayout_detail_question);
        mTextViewQuestion = (TextView) v.findViewById(R.id.textview_detail_question);
        mReponseTitle = (FourmisItemHeaderQuestion) v.findViewById(R.id.header_reponses);
        mFrameLayoutReponses = (LinearLayout) v.findViewById(R.id.framelayout_detail_question_reponses);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_fiche_fourmi);

        // Starts in the loading state, with only the progress bar visible until a loader delivers.
        mTextViewEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mLinearLayoutDetailQuestion.setVisibility(View.GONE);

        if (getArguments() != null) {
            // initLoader reuses an existing loader with the same id, so after a configuration
            // change the last cursors are delivered again instead of running a new query.
            getLoaderManager().initLoader(LOADER_QUESTION, null, this);
            getLoaderManager().initLoader(LOADER_QUESTION_REPONSE, null, this);
        } else {
            mTextViewEmpty.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        CursorLoader loader = null;
        // Answers are read from the author URI, with the author's name and bio beside each answer;
        // initContentReponses reads the answer column under the same "repopnse" spelling.
        if (id == LOADER_QUESTION_REPONSE) {
            Uri uri = FourmisContract.ExpertReponse.buildUriAuteur();
            String[] select = new String[]{
                    "expertreponse.idquestion",
                    "repopnse",
                    "reformulation",
                    "name",
                    "bio"};
            String where = "idquestion=?";
            // getArguments is non-null here, because onActivityCreated creates loaders only when
            // arguments exist.
            String args[] = new String[]{String.valueOf(getArguments().getInt("identifiant question"))};

            loader = new CursorLoader(getActivity(), uri, select, where, args, null);
        } else if (id == LOADER_QUESTION) {
            String where = "identifier=?";
            String args[] = new String[]{String.valueOf(getArguments().getInt("identifiant question"))};

            Uri uri = FourmisContract.ExpertQuestion.CONTENT_URI;

            // A null projection asks for all columns, so initQuestion can look up both
            // reformulation and question.
            loader = new CursorLoader(getActivity(), uri, null, where, args, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (loader.getId() == LOADER_QUESTION_REPONSE) {
            // An empty answer cursor leaves the answer area untouched and does not show the empty
            // label.
            if (c != null && c.moveToFirst()) {
                initContentReponses(c);
                mLinearLayoutDetailQuestion.setVisibility(View.VISIBLE);
                mTextViewEmpty.setVisibility(View.GONE);
            }
        } else if (loader.getId() == LOADER_QUESTION) {
            if (c != null && c.moveToFirst()) {
                initQuestion(c);
                mLinearLayoutDetailQuestion.setVisibility(View.VISIBLE);
                mTextViewEmpty.setVisibility(View.GONE);
            } else {
                // Only a missing question row shows the empty label; the content layout may
                // already have been made visible by the answer loader.
                mTextViewEmpty.setVisibility(View.VISIBLE);
            }
        }
        // Runs for any loader, so the spinner disappears with the first result even while the
        // other loader is still pending.
        mProgressBar.setVisibility(View.GONE);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Initialise les réponses et leurs auteurs dans la liste
     */
    private void initContentReponses(Cursor c) {
        // Clears earlier answer views so a redelivered cursor does not add a second copy.
        mFrameLayoutReponses.removeAllViews();

        // getColumnIndex returns -1 for an absent column; each view below is added only when its
        // column exists.
        final int columnReponse = c.getColumnIndex("repopnse");
        final int columnAuteur = c.getColumnIndex("name");
        final int columnBio = c.getColumnIndex("bio");
        final int columnReformulation = c.getColumnIndex("reformulation");
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_inter_textes);

        // A single row gets the singular header and the configured text size; several rows get the
        // plural header and one block per row.
        if (c.getCount() == 1) {
            mReponseTitle.setTexte(getString(R.string.reponse));

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);

            TextView textViewAuteur = new TextView(getActivity());
            TextView textViewReponse = new TextView(getActivity());
            TextView textViewBioAuteur = new TextView(getActivity());

            textViewAuteur.setLayoutParams(params);
            textViewAuteur.setGravity(Gravity.RIGHT);
            textViewAuteur.setPadding(padding, padding, padding, padding);
            textViewAuteur.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

            textViewBioAuteur.setLayoutParams(params);
            textViewBioAuteur.setGravity(Gravity.RIGHT);
            textViewBioAuteur.setPadding(padding, padding, padding, padding);
            textViewBioAuteur.setTextColor(getResources().getColor(R.color.text_grey));
            textViewBioAuteur.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

            textViewReponse.setLayoutParams(params);
            textViewReponse.setGravity(Gravity.LEFT);
            textViewReponse.setPadding(padding, padding, padding, padding);
            textViewReponse.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

            // The reformulation is preferred when it is non-null; otherwise the raw answer is
            // shown. Both are parsed as HTML.
            if (columnReformulation != -1 && c.getString(columnReformulation) != null) {
                textViewReponse.setText(Html.fromHtml(c.getString(columnReformulation)));
                layout.addView(textViewReponse, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (columnReponse != -1) {
                textViewReponse.setText(Html.fromHtml(c.getString(columnReponse)));
                layout.addView(textViewReponse, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (columnAuteur != -1) {
                textViewAuteur.setText(c.getString(columnAuteur));
                layout.addView(textViewAuteur, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (columnBio != -1) {
                // Only the first sentence of the bio is shown, cut at the first period by
                // getTextBeforeFirstPoint.
                String text = getTextBeforeFirstPoint(c.getString(columnBio));
                textViewBioAuteur.setText(text);
                layout.addView(textViewBioAuteur, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            mFrameLayoutReponses.addView(layout);

        } else {
            mReponseTitle.setTexte(getString(R.string.reponses));
            for (int i = 0; i < c.getCount(); i++) {
                // Moves to each row in turn, so the column reads below take values from that row.
                c.moveToPosition(i);

                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(params);

                TextView textViewAuteur = new TextView(getActivity());
                TextView textViewBioAuteur = new TextView(getActivity());
                TextView textViewReponse = new TextView(getActivity());

                textViewAuteur.setLayoutParams(params);
                textViewAuteur.setGravity(Gravity.RIGHT);
                textViewAuteur.setPadding(padding, padding, padding, padding);

                textViewBioAuteur.setLayoutParams(params);
                textViewBioAuteur.setGravity(Gravity.RIGHT);
                textViewBioAuteur.setPadding(padding, padding, padding, padding);
                textViewBioAuteur.setTextColor(getResources().getColor(R.color.text_grey));

                textViewReponse.setLayoutParams(params);
                textViewReponse.setGravity(Gravity.LEFT);
                textViewReponse.setPadding(padding, padding, padding, padding);

                if (columnReformulation != -1 && c.getString(columnReformulation) != null) {
                    textViewReponse.setText(Html.fromHtml(c.getString(columnReformulation)));
                    layout.addView(textViewReponse, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else if (columnReponse != -1) {
                    textViewReponse.setText(Html.fromHtml(c.getString(columnReponse)));
                    layout.addView(textViewReponse, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (columnAuteur != -1) {
                    textViewAuteur.setText(c.getString(columnAuteur));
                    layout.addView(textViewAuteur, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (columnBio != -1) {
                    String text = getTextBeforeFirstPoint(c.getString(columnBio));
                    textViewBioAuteur.setText(text);
                    layout.addView(textViewBioAuteur, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                mFrameLayoutReponses.addView(layout);
            }
        }
    }

    /**
     * Returns the text before the first period, or the text unchanged when it is null, empty or
     * has no period. For "Entomologist. Studies ants." it returns "Entomologist"; a leading period
     * gives an empty string.
     */
    private String getTextBeforeFirstPoint(String string) {
        if(!TextUtils.isEmpty(string) && string.contains(".")){
            String[] splitText = string.split("\\.");
            // split drops trailing empty strings, so text made only of periods, such as "...",
            // yields an empty array and is returned as it is.
            if(splitText.length > 0){
                return splitText[0];
            }else{
                return string;
            }
        }else{
            return string;
        }
    }

    /**
     * Initialise la question, si possible avec sa reformulation
     */
    private void initQuestion(Cursor c) {
        final int columnReformulation = c.getColumnIndex("reformulation");
        // If the reformulation column is absent, the question column is not consulted and the text
        // view keeps its previous content.
        if (columnReformulation != -1) {
            String reformulation = c.getString(columnReformulation);
            // trim makes a reformulation of only spaces count as empty, so such questions fall
            // back to the question column.
            if (reformulation != null && reformulation.trim().length() > 0) {
                mTextViewQuestion.setText(Html.fromHtml(reformulation));
            } else {
                final int columnQuestion = c.getColumnIndex("question");
                if (columnQuestion != -1) {
                    mTextViewQuestion.setText(Html.fromHtml(c.getString(columnQuestion)));
                }
            }
        }
    }
}
