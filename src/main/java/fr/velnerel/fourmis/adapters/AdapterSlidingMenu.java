/*
 * Builds the rows of the sliding menu. Each row is a FourmisItem whose title comes from the array
 * given to the constructor, and whose background selector, logo colour and icon are chosen by
 * position. Only positions 0 to 5 get a style, so the order of the titles must follow the order of
 * the cases. A higher position sets only its title and keeps the styling left on the recycled
 * view.
 */
package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.R;

public class AdapterSlidingMenu extends ArrayAdapter<String> {
    /**
     * Same array as the one given to the superclass, so one position indexes both.
     */
    private String[] items; // Les titres des items du menu
    private Context mContext; // Permet d'inflater la vue

    public AdapterSlidingMenu(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        mContext = context;
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A view recycled by the list is reused as is, and only a new one is inflated; all styling
        // below is set again on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_item, parent, false);
        }
        FourmisItem itemLayout = ((FourmisItem) convertView.findViewById(R.id.layout_item)); // Récupérer le layout de l'item

        itemLayout.setTexte(items[position]); // On ajoute le titre à l'item selon l'élément

        // En fonction de la position dans la liste, on change la forme ainsi que la couleur du menu
        switch (position) {
            case 0:
                itemLayout.setBackgroundItem(R.drawable.selector_item_identifier_fourmi);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item1));
                itemLayout.setLogoDrawableId(R.drawable.icon_search);
                break;
            case 1:
                itemLayout.setBackgroundItem(R.drawable.selector_item_guide_fourmis);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item2));
                itemLayout.setLogoDrawableId(R.drawable.icon_book);
                break;
            case 2:
                itemLayout.setBackgroundItem(R.drawable.selector_item_questions_experts_fourmis);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item3));
                itemLayout.setLogoDrawableId(R.drawable.icon_answer);
                break;
            case 3:
                itemLayout.setBackgroundItem(R.drawable.selector_item_collection_fourmis);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item4));
                itemLayout.setLogoDrawableId(R.drawable.icon_grid);
                break;
            case 4:
                itemLayout.setBackgroundItem(R.drawable.selector_item_photo_fourmis);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item5));
                itemLayout.setLogoDrawableId(R.drawable.icon_photo);
                break;
            case 5:
                itemLayout.setBackgroundItem(R.drawable.selector_item_options_fourmis);
                itemLayout.setBackgroundColorLogo(mContext.getResources().getColor(R.color.sliding_menu_logo_item6));
                itemLayout.setLogoDrawableId(R.drawable.icon_option);
                break;
        }
        // Positions outside 0 to 5 fall through the switch with no default and return the row with
        // only its title set.
        return convertView;
    }

}
