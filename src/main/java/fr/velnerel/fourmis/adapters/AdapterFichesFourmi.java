package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velnerel.fourmis.R;

import java.util.HashMap;

/**
 * Adapteur dérivé d'un CursorAdapter permettant d'afficher la liste des fourmis cliquables provenant
 * de la base de donnees
 */
public class AdapterFichesFourmi extends CursorAdapter {
    private static final String TAG = AdapterFichesFourmi.class.getSimpleName();
    private static final boolean DEBUG = true;

    private final int mColumnIndexName;
    private final int mColumnIndexDefaultPhoto;
    /**
     * Static caches from name to resource id, kept across adapter instances; 0 is stored for names
     * with no resource so the lookup is not repeated.
     */
    private static final HashMap<String, Integer> sMapNames = new HashMap<>();
    private static final HashMap<String, Integer> sMapPhotos= new HashMap<>();

    /**
     * Constructeur de la classe
     *
     * @see android.support.v4.widget.CursorAdapter#CursorAdapter(android.content.Context, android.database.Cursor, int)
     *
     */
    public AdapterFichesFourmi(Context context, Cursor c) {
        super(context, c, 0);
        mColumnIndexName = c.getColumnIndex("name");
        mColumnIndexDefaultPhoto = c.getColumnIndex("default_photo");
    }

    /**
     * Associe les éléments du curseur à leur vue lors d'un appel de getView
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Récupération du viewHolder
        ViewHolder holder = (ViewHolder) v.getTag();
        int idTexte = 0;
        if (mColumnIndexName != -1) {
            String name = cursor.getString(mColumnIndexName);
            if (sMapNames.containsKey(name)) {
                idTexte = sMapNames.get(name);
            } else {
                // A name with no string resource gives 0 and the text is cleared below.
                idTexte = context.getResources().getIdentifier(name, R.string.class.getSimpleName(), context.getPackageName());
                sMapNames.put(name, idTexte);
            }
        }
        if (idTexte != 0) {
            holder.mTextViewNomFourmi.setText(mContext.getResources().getString(idTexte));
        } else {
            holder.mTextViewNomFourmi.setText(null);
        }

        // Without the default_photo column the image view is left as it is.
        if (mColumnIndexDefaultPhoto != -1) {
            String photo = cursor.getString(mColumnIndexDefaultPhoto);
            int id = 0;
            // An empty or null name is not looked up and leads to the image being hidden.
            if (!TextUtils.isEmpty(photo)) {
                if (sMapPhotos.containsKey(photo)) {
                    id = sMapPhotos.get(photo);
                } else {
                    id = context.getResources().getIdentifier(photo, R.drawable.class.getSimpleName(), context.getPackageName());
                    sMapPhotos.put(photo, id);
                }
            }
            if (id != 0) {
                holder.mImageViewFourmi.setImageResource(id);
                holder.mImageViewFourmi.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, so rows keep their height.
                holder.mImageViewFourmi.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Chargement des différents ViewHolder et de la vue correspondante
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Création d'un ViewHolder
        ViewHolder holder = new ViewHolder();
        View v = LayoutInflater.from(context).inflate(R.layout.item_liste_fiche, parent, false);
        // Récupération de l'image de la fourmi et du texte
        holder.mImageViewFourmi = (ImageView) v.findViewById(R.id.imageview_fourmi_item_liste_fiche);
        holder.mTextViewNomFourmi = (TextView) v.findViewById(R.id.textview_fourmi_item_liste_fiche);
        // Association du holder à la vue
        v.setTag(holder);
        return v;
    }

    /**
     * ViewHolder servant à contenir les objets de la vue
     */
    protected static class ViewHolder {
        private ImageView mImageViewFourmi;
        private TextView mTextViewNomFourmi;
        /**
         * Filled only by AdapterFichesFourmiGuide.newView; in the base adapter it stays null.
         */
        protected FrameLayout mFrameLayout;
    }
}
