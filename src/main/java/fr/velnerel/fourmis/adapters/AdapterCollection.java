package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.velnerel.fourmis.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapteur base sur un Cursor recuperant une liste de fourmis enregistrees dans la base de donnee collection et les affichant dans
 * un GridView
 *
 * @see #newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
 * @see #bindView(android.view.View, android.content.Context, android.database.Cursor)
 */
public class AdapterCollection extends CursorAdapter {
    private static final String TAG = AdapterCollection.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * These maps are static, so decoded bitmaps and resource ids are shared by every adapter
     * instance and are never cleared, keyed by image name.
     */
    private static final Map<String, Bitmap> mPhotos = new HashMap<>();
    private static final Map<String, Integer> mDrawables = new HashMap<>();
    /**
     * Keyed by holder, so a recycled view never gets a second load while its first one is running.
     */
    private static final Map<ViewHolder, AsyncTaskLoadImage> mAsyncTask = new HashMap<>();
    private final int mColumnIndexImage;
    private final int mColumnImageGallery;
    private boolean mIsModif = false;

    /**
     * Constructeur de la class
     *
     * @param context : le contexte de l'activité
     * @param c       : le cursor  recuperant une liste de fourmis enregistrées dans la table collection
     */
    public AdapterCollection(Context context, Cursor c) {
        super(context, c, 0); // Cursor en parametre
        mContext = context; // Contexte
        // getColumnIndex gives -1 when the column is absent; bindView checks for -1 before each
        // read.
        mColumnIndexImage = c.getColumnIndex("image");
        mColumnImageGallery = c.getColumnIndex("fourmigallery");
    }

    /**
     * Associe des variables avec une View. Le framework invoque cette methode lorsque
     * une View doit etre affichee.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Recuperation du TAG de la vue (ViewHolder)
        ViewHolder holder = (ViewHolder) v.getTag();

        // Affichage de l'image de modification si le mode modification est actif
        if (mIsModif) {
            // The holder comes from newView, so this view was inflated by this adapter.
            holder.mImageViewModification.setVisibility(View.VISIBLE);
        } else {
            holder.mImageViewModification.setVisibility(View.INVISIBLE);
        }

        if (mColumnIndexImage != -1) {
            // Recuperation du nom de la photo associee a la fourmi
            String name = cursor.getString(mColumnIndexImage);
            if (name != null) {
                // Lookup order: decoded bitmap, then cached drawable id, then a drawable resource
                // by name, and only then decode the blob from the database in the background. An
                // image shown at once drops the view's pending task, which then shows nothing.
                if (mPhotos.containsKey(name)) { // Image deja stockee
                    holder.mImageViewPhotoFourmi.setImageBitmap(mPhotos.get(name));
                    holder.mFrameLayoutProgress.setVisibility(View.GONE);
                    mAsyncTask.remove(holder);
                } else if (mDrawables.containsKey(name)) { // Id de ressource deja stockee
                    holder.mImageViewPhotoFourmi.setImageResource(mDrawables.get(name));
                    holder.mFrameLayoutProgress.setVisibility(View.GONE);
                    mAsyncTask.remove(holder);
                } else if (!mPhotos.containsKey(name) && !mDrawables.containsKey(name)) { // Aucun drawable enregistre
                    int id = context.getResources().getIdentifier(name, R.drawable.class.getSimpleName(), context.getPackageName());
                    // getIdentifier returns 0 when no drawable has this name, so the image has to
                    // come from the blob.
                    if (id != 0) { // L'identifiant de ressource a ete trouve
                        holder.mImageViewPhotoFourmi.setImageResource(id);
                        mDrawables.put(name, id);
                        holder.mFrameLayoutProgress.setVisibility(View.GONE);
                        mAsyncTask.remove(holder);
                    } else if (!mAsyncTask.containsKey(holder) || !name.equals(holder.mImagePath)) { // Aucune ressource trouvee
                        // Recuperation des elements (a recycled view may still wait for its
                        // previous row's image, which it will not show)
                        holder.mImagePath = cursor.getString(mColumnIndexImage);
                        // Without the gallery column there is no blob and no task is started; the
                        // progress frame stays visible.
                        if (mColumnImageGallery != -1) {
                            holder.mBlobImage = cursor.getBlob(mColumnImageGallery);
                            holder.mImageViewPhotoFourmi.setImageDrawable(null);
                            holder.mFrameLayoutProgress.setVisibility(View.VISIBLE);
                            AsyncTaskLoadImage load = new AsyncTaskLoadImage();
                            mAsyncTask.put(holder, load);
                            load.execute(holder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Methode invoquee lors de l'appel de newView(), creee une nouvelle vue
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        // Creation d'une nouvelle viewHolder et d'une View (en precisant le layout)
        ViewHolder holder = new ViewHolder();
        View v = LayoutInflater.from(context).inflate(R.layout.image_view_collection, group, false);
        // Recuperation des vues
        holder.mImageViewPhotoFourmi = (ImageView) v.findViewById(R.id.imageview_collection);
        holder.mImageViewModification = (ImageView) v.findViewById(R.id.imageview_collection_modification);
        holder.mFrameLayoutProgress = (FrameLayout) v.findViewById(R.id.framelayout_progress);
        // Association du viewHolder a la vue
        v.setTag(holder);
        return v;
    }

    /**
     * Change le statut de la fenetre en mode modification ou non
     *
     * @param mode : true si on passe en modification, false sinon
     */
    public void setModeModification(boolean mode) {
        mIsModif = mode;
        // Refreshes only when a cursor is open, since bindView reads from it.
        if (mCursor != null && !mCursor.isClosed()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Classe ViewHolder servant à contenir une View
     * <p/>
     * Designe comme permettant d'englober une vue dans une meme classe contenant tout le necessaire pour remplir ces champs
     *
     * @see AdapterCollection#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     * @see AdapterCollection#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    private class ViewHolder {
        private ImageView mImageViewPhotoFourmi; // ImageView contenant la photo de la fourmi
        private ImageView mImageViewModification; // ImageView contenant l'image pour la modification
        private FrameLayout mFrameLayoutProgress;
        private String mImagePath;
        private byte[] mBlobImage;
    }

    /**
     * AsyncTask chargee dans le cas où une image a recuperer est stockee dans la base de donnee
     *
     * @see AdapterCollection#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    private class AsyncTaskLoadImage extends AsyncTask<ViewHolder, Void, Bitmap> {
        private ViewHolder mHolder;
        private String mImagePath;

        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
            // mHolder is only set when there is a blob; with a null result onPostExecute does
            // nothing, so the holder stays in mAsyncTask.
            if (params[0] != null && params[0].mBlobImage != null) {
                mHolder = params[0];
                mImagePath = params[0].mImagePath;
                return BitmapFactory.decodeByteArray(params[0].mBlobImage, 0, params[0].mBlobImage.length);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The bitmap is cached under the image name so other rows with the same name skip
            // the decode; it is shown only if the view still waits for this task.
            if (result != null) {
                mPhotos.put(mImagePath, result);
                if (mAsyncTask.get(mHolder) == this) {
                    mHolder.mImageViewPhotoFourmi.setImageBitmap(result);
                    mHolder.mFrameLayoutProgress.setVisibility(View.GONE);
                    mAsyncTask.remove(mHolder);
                }
            }
        }
    }
}
