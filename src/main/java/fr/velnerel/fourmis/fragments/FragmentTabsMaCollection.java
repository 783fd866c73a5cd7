/*
 * Builds a two-tab view of the ant collection, identified and non-identified, where each tab hosts
 * a FragmentMaCollection in R.id.content_fragment. A header item carries a text view that switches
 * an edit mode on and off. Pressing it swaps its label between the modify and OK strings. On OK,
 * the ids that the current tab's fragment marked for removal are deleted through the content
 * resolver. Changing tab while editing first replays that OK click. mCurrentTabId and
 * mCurrentFragment are shared by the tab listener and the click handler, and the fragment is
 * looked up lazily by its tab tag.
 */
package fr.velnerel.fourmis.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisItemCollection;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentTabsMaCollection extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    private static final String TAG = FragmentTabsMaCollection.class.getSimpleName();
    private static final boolean DEBUG = true;
    private FragmentTabHost mTabHost;
    /**
     * Index of the selected tab, 0 for the identified list and 1 for the other, in the order the
     * tabs are added; onClick uses it to rebuild the tag when no fragment is cached yet.
     */
    private int mCurrentTabId;
    /**
     * True while the header shows the OK label; onClick keeps it in step with that label.
     */
    private boolean mModeModification = false;
    private FourmisItemCollection mFourmisItemCollectionHeader;
    /**
     * Child fragment of the selected tab, found by its tag; it stays null until a tab change or a
     * header click resolves it.
     */
    private FragmentMaCollection mCurrentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_tabs_collection, container, false);

        mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        mFourmisItemCollectionHeader = (FourmisItemCollection) v.findViewById(R.id.item_header_collection);

        // The container must be set before addTab, so each tab's FragmentMaCollection is placed in
        // R.id.content_fragment under its tab tag, which every findFragmentByTag below depends on.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.content_fragment);

        mTabHost.addTab(mTabHost.newTabSpec("fourmis identifiees").setIndicator(
                createTab(getResources().getString(R.string.identifiees))), FragmentMaCollection.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("fourmis non identifiees").setIndicator(
                createTab(getResources().getString(R.string.non_identifiees))), FragmentMaCollection.class, null);

        // The listener is registered after both tabs are added, so the tab selected during setup
        // is not reported here; onClick therefore resolves the first fragment itself.
        mTabHost.setOnTabChangedListener(this);
        mFourmisItemCollectionHeader.getTextViewModifier().setOnClickListener(this);

        return v;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Leaving a tab in edit mode acts like pressing OK. The pending deletions of the tab being
        // left are applied, because mCurrentFragment is only replaced at the end of this method.
        if (mModeModification) {
            onClick(mFourmisItemCollectionHeader.getTextViewModifier());
        }

        if (tabId.equals("fourmis identifiees")) {

        } else if (tabId.equals("fourmis non identifiees")) {

        }
        mCurrentTabId = mTabHost.getCurrentTab();
        mCurrentFragment = (FragmentMaCollection) getChildFragmentManager().findFragmentByTag(tabId);
    }

    @Override
    public void onClick(View v) {

        // With no fragment cached, the tag is derived from the tab index: 0 maps to the identified
        // tab, any other index to the non-identified one.
        if (mCurrentFragment == null) {
            String tabId;
            if (mCurrentTabId == 0) {
                tabId = "fourmis identifiees";
            } else {
                tabId = "fourmis non identifiees";
            }
            mCurrentFragment = (FragmentMaCollection) getChildFragmentManager().findFragmentByTag(tabId);
        }

        if (v == mFourmisItemCollectionHeader.getTextViewModifier()) {
            // The mode is decided by the label text, not by mModeModification; text matching
            // neither string leaves the mode unchanged but still passes it on below.
            if (mFourmisItemCollectionHeader.getTextViewModifier().getText().toString().equals(
                    getResources().getString(R.string.modifier_text))) {
                // Si on clique sur "Modifier"
                mFourmisItemCollectionHeader.getTextViewModifier().setText(getResources().getString(R.string.ok_text));
                mModeModification = true;
            } else if (mFourmisItemCollectionHeader.getTextViewModifier().getText().toString().equals(
                    getResources().getString(R.string.ok_text))) {
                mFourmisItemCollectionHeader.getTextViewModifier().setText(getResources().getString(R.string.modifier_text));
                mModeModification = false;
                // Si on clique sur "OK" : supression des fourmis
                if (mCurrentFragment != null) {
                    suppFourmisFromDataBase(mCurrentFragment.getFourmisASupprimer());
                }
            }
            // The fragment gets the new mode after any deletion has run, so it leaves edit mode
            // with those rows already removed from the provider.
            if (mCurrentFragment != null) {
                mCurrentFragment.setModeModification(mModeModification);
            }

        }

    }

    /**
     * Supprime la liste de fourmis dans la base de données suivant les identifiant passés en paramètre
     */
    private void suppFourmisFromDataBase(ArrayList<Integer> mFourmisASupprimer) {
        // One delete is issued per id, matched on the identifier column. For ids 4 and 7 the
        // resolver receives two calls, with arguments "4" then "7". An empty list makes no call.
        if (!mFourmisASupprimer.isEmpty()) {
            for (Integer id : mFourmisASupprimer) {
                Uri uri = FourmisContract.Fourmi.CONTENT_URI;
                String where = "identifier=?";
                String[] args = new String[]{String.valueOf(id)};
                getActivity().getContentResolver().delete(uri, where, args);
            }
        }
    }

    /**
     * Methode pour creer les Tabs
     *
     * @return le layout a mettre dans le titre
     */
    private View createTab(String title) {

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.selector_tabs_collection);
        int height = getResources().getDimensionPixelSize(R.dimen.height_tab_collection);
        // Zero width with weight 1.0 gives each indicator an equal share of the tab row's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1.0f);
        layout.setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_tab_collection);
        layout.setPadding(padding, padding, padding, padding);

        TextView textviewTitle = new TextView(getActivity());
        // The upper line is always the generic ants label and only the lower line varies with the
        // title. Both are upper-cased with the device locale.
        textviewTitle.setText(getResources().getString(R.string.fourmis).toUpperCase(Locale.getDefault()));
        textviewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textviewTitle.setTextColor(getResources().getColor(android.R.color.white));
        layout.addView(textviewTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textviewSubtitle = new TextView(getActivity());
        textviewSubtitle.setText(title.toUpperCase(Locale.getDefault()));
        textviewSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textviewSubtitle.setTextColor(getResources().getColor(android.R.color.white));
        layout.addView(textviewSubtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return layout;
    }

}
