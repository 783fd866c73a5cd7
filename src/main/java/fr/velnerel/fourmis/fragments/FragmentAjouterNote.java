/*
 * Lets the user edit the note of one ant, whose id is the int argument "Identifiant de la fourmi".
 * On first creation with arguments, a CursorLoader reads that ant's row and fills the text field;
 * after a configuration change, the text saved in onSaveInstanceState is restored and no query
 * runs. The save button hides the keyboard, writes the text to the note column through the content
 * resolver, then on tablets asks ActivityMainTablet to show item 10 with the same arguments, and
 * on phones goes back.
 */
package fr.velnerel.fourmis.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.provider.FourmisContract;

public class FragmentAjouterNote extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = FragmentAjouterNote.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String NOTE = "note";

    private EditText mEditTextNote;
    private Button mButtonEnregister;

    /**
     * Loader
     */
    private static final int LOADER_NOTE_FOURMI = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_ajouter_note, container, false);
        mEditTextNote = (EditText) v.findViewById(R.id.edittext_ajouter_note);
        mButtonEnregister = (Button) v.findViewById(R.id.button_enregistrer_note);
        mButtonEnregister.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Si un état existe on l'utilise pour charger la note
        if (savedInstanceState != null) {
            // Initialisation de la note
            mEditTextNote.setText(savedInstanceState.getString(NOTE));
        }
        // Sinon on utilise le identifier de la fourmi pour effectuer la récupération de la note dans la base de données
        else {
            // Initialisation de la note
            if (getArguments() != null) {
                // restartLoader drops any loader with this id and runs a new query, so the field
                // shows the note as stored at this moment.
                getLoaderManager().restartLoader(LOADER_NOTE_FOURMI, null, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the text keeps unsaved edits over a rotation, and onActivityCreated then uses it
        // in place of the database value.
        outState.putString(NOTE, mEditTextNote.getText().toString());

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        if (id == LOADER_NOTE_FOURMI) {
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            String selection = "identifier=?";
            // The loader is only started when arguments exist, so getArguments is not null here.
            // Example: argument 42 gives selectionArgs {"42"}, matching rows whose identifier is
            // 42.
            String selectionArgs[] = {String.valueOf(getArguments().getInt("Identifiant de la fourmi"))};
            cl = new CursorLoader(getActivity(), uri, null, selection, selectionArgs, null);
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_NOTE_FOURMI) {
            // moveToFirst returns false on an empty result, so an ant with no row leaves the field
            // as it was.
            if (data != null && data.moveToFirst()) {
                initNote(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void initNote(Cursor data) {
        String note = data.getString(data.getColumnIndex("note"));
        if (note != null) {
            mEditTextNote.setText(note);
            // Puts the cursor at the end of the loaded text, so typing continues the note.
            mEditTextNote.setSelection(note.length());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonEnregister) {
            // On cache le clavier
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is null when the field is not attached to a window, and then the
            // keyboard is not hidden.
            if (mEditTextNote.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(mEditTextNote.getWindowToken(), 0);
            }
            // Enregistrement de la note dans la base de données
            if (getArguments() != null) {
                ContentValues cv = new ContentValues();
                // A null text is stored as an empty string, so the column gets "" and not null.
                if (mEditTextNote.getText() != null) {
                    cv.put("note", mEditTextNote.getText().toString());
                } else {
                    cv.put("note", "");
                }
                Uri uri = FourmisContract.Fourmi.CONTENT_URI;
                String where = "identifier=?";
                String selectionArgs[] = {String.valueOf(getArguments().getInt("Identifiant de la fourmi"))};
                // Updates every row whose identifier matches; if none matches, nothing is written
                // and the screen still moves on below.
                getActivity().getContentResolver().update(uri, cv, where, selectionArgs);
            }

            // On retourne sur le fragment propriétés de la fourmi ou collection selon de tablette ou téléphone
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(10, getArguments());
            } else {
                // On phones the note screen is left with the back action, returning to the screen
                // it was opened from.
                getActivity().onBackPressed();
            }
        }
    }
}
