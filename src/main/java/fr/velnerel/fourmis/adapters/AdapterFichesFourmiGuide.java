package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.velnerel.fourmis.FourmisItemGuideHeader;
import fr.velnerel.fourmis.R;

/**
 * <b>AdapterFichesFourmiGuide</b>
 * <p/>
 * AdapterFichesFourmiGuide, dérivé de AdapterFichesFourmi pour le guide, affiche la liste des fourmis
 *
 * @see AdapterFichesFourmi AdapterFichesFourmi
 */
public final class AdapterFichesFourmiGuide extends AdapterFichesFourmi {
    private final int mIndexColumnType;

    /**
     * Constructeur de la classe
     *
     * @see AdapterFichesFourmi#AdapterFichesFourmi(android.content.Context, android.database.Cursor)
     */
    public AdapterFichesFourmiGuide(Context context, Cursor c) {
        super(context, c);
        mIndexColumnType = c.getColumnIndex("type");
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        super.bindView(v, context, cursor);

        // Recuperation de l'item dans la liste
        ViewHolder holder = (ViewHolder) v.getTag();
        // Recycled views can still hold a header from another row, so the frame is cleared first.
        holder.mFrameLayout.removeAllViews();
        // Recuperation de la position du cursor actuellement bindé
        int pos = cursor.getPosition();
        // The cursor is assumed sorted with castes first, then species; row 0 gets the castes
        // header.
        if (pos == 0) {
            FourmisItemGuideHeader item = new FourmisItemGuideHeader(context, R.color.sliding_menu_logo_item2, context.getResources().getColor(R.color.background_logo_caste_espece_guide),
                    R.drawable.lescastes, mContext.getString(R.string.les_castes));
            item.setTextColor(context.getResources().getColor(R.color.text_brown));
            item.setBackgroundLogoDrawable(R.drawable.background_logo_fiche_guide);
            holder.mFrameLayout.addView(item);
        } else if (mIndexColumnType != -1 && cursor.getString(mIndexColumnType).equals("espece")) {
            // Premiere espece apres les castes : ajout de l'en-tete des especes
            cursor.moveToPosition(pos - 1);

            if (cursor.getString(mIndexColumnType).equals("caste")) {
                FourmisItemGuideHeader item = new FourmisItemGuideHeader(context, R.color.sliding_menu_logo_item2, context
                        .getResources().getColor(R.color.background_logo_caste_espece_guide), R.drawable.fourmi, mContext.getString(R.string.les_especes_courantes));
                item.setTextColor(context.getResources().getColor(R.color.text_brown));
                item.setBackgroundLogoDrawable(R.drawable.background_logo_fiche_guide);
                holder.mFrameLayout.addView(item);
            }
            cursor.moveToPosition(pos);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        ViewHolder holder = (ViewHolder) v.getTag();
        // Filling mFrameLayout here lets bindView add the headers; the same holder is tagged
        // again.
        holder.mFrameLayout = (FrameLayout) v.findViewById(R.id.framelayout_item_liste_fiche);
        v.setTag(holder);
        return v;
    }
}
