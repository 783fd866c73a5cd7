package fr.velnerel.fourmis.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>AdapterDetailFiche</b> reçoit une liste de noms de drawable (les images des fourmis) et les affiche dans un ViewPager
 */
public class AdapterDetailFiche extends PagerAdapter implements View.OnClickListener {
    private final List<String> mImagesFourmis = new ArrayList<>();
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Static caches shared by all instances; a missing drawable is stored as 0 so the lookup runs
     * only once per name.
     */
    private static Map<String, Integer> mImages = new HashMap<>();
    private static Map<Integer, Bitmap> mBitmaps = new HashMap<>();
    private boolean mIsClickable = true;

    /**
     * Constructeur de la classe
     *
     * @param images     la liste des noms de drawable
     * @param context    le contexte du fragment où est intégré l'adapter
     * @param isClickable définit si le clic sur la photo ouvre une activité d'enlargement de la photo ou non
     */
    public AdapterDetailFiche(List<String> images, Context context, Activity activity, boolean isClickable) {
        super();
        mIsClickable = isClickable;
        mContext = context;
        mActivity = activity;
        mImagesFourmis.addAll(images);
    }

    @Override
    public int getCount() {
        return mImagesFourmis.size();
    }

    /**
     * Cree l'image affichee a la position donnee et l'ajoute au ViewPager
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The layout root must be an ImageView for this cast.
        ImageView img = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.image_view_gallery, container, false);
        String name = mImagesFourmis.get(position);
        int id;
        if (name != null) {
            if (!mImages.containsKey(name)) {
                id = mContext.getResources().getIdentifier(name, R.drawable.class.getSimpleName(), mContext.getPackageName());
                mImages.put(name, id);
            } else {
                id = mImages.get(name);
            }
            if (id != 0) {
                img.setImageResource(id);
                // The view id is set to the drawable id so onClick can pass it to the photo
                // screen.
                img.setId(id);
            }
        }
        // Without a listener the image cannot be clicked when the adapter is built with
        // isClickable false.
        if (mIsClickable) {
            img.setOnClickListener(this);
        }
        ((ViewPager) container).addView(img);
        return img;
    }

    /**
     * Retire l'image du ViewPager
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        ((ViewPager) container).removeView((ImageView) view);
    }

    /**
     * Indique si la vue correspond a l'objet renvoye par instantiateItem
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Lorsque l'utilisateur clique, on lance une activité permettant de voir la photo en grand
     */
    @Override
    public void onClick(View v) {
        // Checks that the view id is a known drawable id; without a drawable the view keeps its
        // layout id and nothing is opened.
        if (mImages.containsValue(v.getId())) {
            if(mActivity != null) {
                ActivityPhoto.startActivityPhoto(mActivity, 0, v.getId(), false);
            }
        }
    }
}
