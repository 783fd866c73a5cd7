/*
 * Shows a single zoomable photo in a PhotoView, chosen from the fragment arguments in a fixed
 * order: a drawable id, then an ant record id, then a file Uri. A drawable is shown at once. An
 * ant id starts a cursor loader for that record's gallery column, and a background task turns the
 * cursor into a bitmap. A Uri is decoded in the background at a size capped by the screen's
 * shorter side. A progress bar shows until an image arrives, and the empty-text view shows when
 * there are no arguments or the ant record gives no bitmap.
 */
package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityPhoto;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.utils.BitmapLoaderHelper;

import uk.co.senab.photoview.PhotoView;

/**
 * Fragment contenant la photo pour zoomer
 */
public class FragmentPhoto extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Id of the single loader, used to match the callback in onCreateLoader and onLoadFinished.
     */
    private static final int LOADER_FOURMI = 0;
    private PhotoView mPhoto;
    private TextView mtextView;
    private ProgressBar mProgressBar;

    public FragmentPhoto() {
        // do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.layout_photo,container,false);

        mPhoto = (PhotoView) view.findViewById(R.id.photoview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar_photo);
        mtextView = (TextView)view.findViewById(R.id.textview_empty);
        // Text and photo start hidden, leaving only the progress bar until a source is resolved in
        // onActivityCreated.
        mtextView.setVisibility(View.GONE);
        mPhoto.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The value is cast straight to Integer, so the ID_DRAWABLE argument has to be present
            // whenever arguments exist. A missing key unboxes null and throws.
            final int idDrawable = (Integer) getArguments().get(ActivityPhoto.ID_DRAWABLE);
            final int idFourmi = getArguments().getInt(ActivityPhoto.ID_FOURMI);
            final Uri uri = getArguments().getParcelable(ActivityPhoto.ID_URI);

            // The first non-empty source wins: a non-zero drawable id beats an ant id, which beats
            // a Uri.
            if(idDrawable != 0){
                mPhoto.setImageResource(idDrawable);
                mPhoto.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }else if(idFourmi != 0){
                getLoaderManager().initLoader(LOADER_FOURMI, null, this);
            }else if(uri != null){
                new AsyncTaskGetBitmap().execute(uri);
            }

            // The centre scale type is applied whichever source is used, including the ones that
            // load later.
            boolean isCenter = getArguments().getBoolean(ActivityPhoto.IMAGE_CENTER);
            if (isCenter) {
                mPhoto.setScaleType(ImageView.ScaleType.CENTER);
            }
        } else {
            // Without arguments nothing can be shown, so the empty text replaces the progress bar.
            mtextView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){
        Loader<Cursor> result = null;

        if(id == LOADER_FOURMI){
            String[] select = {"fourmigallery"};
            String where = "identifier=?";
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            // Looks up the record whose identifier matches the ID_FOURMI argument and fetches
            // only its gallery column.
            String[] whereArg = {String.valueOf(getArguments().getInt(ActivityPhoto.ID_FOURMI))};

            result = new CursorLoader(getActivity(),uri,select,where,whereArg,null);
        }


        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data){
        if(loader.getId() == LOADER_FOURMI){
            // An empty cursor starts no task, so the progress bar stays on screen.
            if (data != null && data.moveToFirst()) {
                new AsyncTaskAfficherPhoto().execute(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        // do nothing
    }

    /**
     * Récupère l'image correspondant au bon format grâce à BitmapLoaderHelper et l'affiche
     */
    private class AsyncTaskGetBitmap extends AsyncTask<Uri,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {
            final DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Uses the shorter screen side as the size limit, e.g. a 1080x1920 screen gives 1080.
            int maxTaille = metrics.widthPixels;
            if(metrics.widthPixels > metrics.heightPixels){
                maxTaille = metrics.heightPixels;
            }

            return BitmapLoaderHelper.getBitmapFromFile(getActivity(), params[0], maxTaille);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap changes nothing, so the progress bar stays and the empty text is not
            // shown, unlike AsyncTaskAfficherPhoto.
            if (result != null && mPhoto != null) {
                mProgressBar.setVisibility(View.GONE);
                mPhoto.setImageBitmap(result);
                mPhoto.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Récupère l'image correspondante au bon format à partir des images de la fiche fourmi, puis l'affiche
     * <p>
     * Dans la méthode <b>onPostExecute</b><br/>
     * Si aucune image n'est récupérée, affiche un TextView
     * </p>
     */
    private class AsyncTaskAfficherPhoto extends AsyncTask<Cursor, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Cursor... params) {
            // The loader's cursor, already moved to its first row, is read on the background
            // thread.
            return FourmisUtils.getBitmapFromCursorFromFourmi(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The progress bar goes away in both cases, so either the photo or the empty text is
            // left showing.
            if (result != null) {
                mPhoto.setImageBitmap(result);
                mPhoto.setVisibility(View.VISIBLE);
            }else{
                mtextView.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
