package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Liste des thématiques ou des experts proposés par les filtres des réponses
 */
public class AdapterThematiquesOrExperts extends ArrayAdapter<String> {

    /**
     * A plain string list; resource is the row layout handed to ArrayAdapter.
     */
    public AdapterThematiquesOrExperts(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
