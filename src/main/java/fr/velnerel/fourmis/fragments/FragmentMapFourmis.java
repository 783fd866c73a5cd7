package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivityMapFourmis;
import fr.velnerel.fourmis.provider.FourmisContract;

/**
 * Map of every ant with a position. The ant given in the arguments is highlighted, and clicking a
 * marker or its info window opens that ant.
 */
public class FragmentMapFourmis extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnMarkerClickListener, GoogleMap
        .OnInfoWindowClickListener {
    private static final String TAG = FragmentMapFourmis.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final int LOADER_FOURMIS = 0;
    /**
     * The alias gives the joined "fourmi.identifier" column a plain name that getColumnIndex can
     * find.
     */
    private final String mAliasIdFourmi = "idfourmi";

    private GoogleMap mMap;

    /**
     * -1 means no ant is highlighted.
     */
    private int mIdFourmi = -1;
    private final SparseArray<Marker> mMarkers= new SparseArray<Marker>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.map_fourmis, container, false);
        // The map comes from the SupportMapFragment of the layout, registered in the child fragment
        // manager. If it is null, no listeners are set and no loader is started.
        mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fourmis)).getMap();

        if (mMap != null) {
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mMap != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent id becomes 0, not -1, and
            // skips the toast.
            if (getArguments() != null && getArguments().getInt("Identifiant de la fourmi") != -1) {
                mIdFourmi = getArguments().getInt("Identifiant de la fourmi");
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.fourmi_non_enregistree), Toast.LENGTH_LONG).show();
            }

            getLoaderManager().initLoader(LOADER_FOURMIS, null, this);
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {

        if (id == LOADER_FOURMIS) {
            Uri uri = FourmisContract.Fourmi.buildUriFiche();
            String[] projection = {"latitude", "longitude",
                    "fourmi.identifier" + " as " + mAliasIdFourmi,
                    "name"};

            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, null);
            return cursorLoader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_FOURMIS) {

            if (cursor != null && cursor.moveToFirst()) {

                afficherMarkers(cursor);
                cursor.close();

                // The loader is destroyed after the first result, so the markers are built only
                // once.
                getLoaderManager().destroyLoader(LOADER_FOURMIS);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //N/A
    }


    /**
     * Méthode qui affiche les marqueurs de toutes les fourmis disponibles sur la carte du monde. Si l'id donné lors de la création du
     * fragment correspond à une fourmi, son marqueur est mis en évidence et la caméra est centrée dessus.
     *
     * @param cursor le cursor contenant les positions, les identifiants et les noms des fiches des fourmis
     */
    private void afficherMarkers(Cursor cursor) {
        int columnLatitude = cursor.getColumnIndex("latitude");
        int columnLongitude = cursor.getColumnIndex("longitude");
        int columnId = cursor.getColumnIndex(mAliasIdFourmi);
        int columnName = cursor.getColumnIndex("name");

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng locFourmiSelect = null;

        if (columnLatitude != -1 && columnLongitude != -1 && columnId != -1 && columnName != -1) {
            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);
                double lati = cursor.getDouble(columnLatitude);
                double longi = cursor.getDouble(columnLongitude);
                String nomFiche = cursor.getString(columnName);

                // Rows with a latitude or longitude of zero (no position) are skipped, as are rows
                // without a name.
                if (lati != 0 && longi != 0 && nomFiche != null) {
                    MarkerOptions opts = new MarkerOptions();

                    LatLng loc = new LatLng(lati, longi);
                    opts.position(loc);
                    opts.visible(true);

                    // On indique que le titre du marqueur est le nom de la fiche que l'on extrait des ressources via le nom de la fiche voulue
                    int id = getActivity().getResources().getIdentifier(nomFiche, R.string.class.getSimpleName(), getActivity()
                            .getPackageName());

                    if (id != 0) {
                        opts.title(getResources().getString(id));
                    }

                    // SI l'id de la fourmi est égal a celui du fragment, c'est à dire celui sur lequel l'on doit centrer la caméra alors on
                    // ajoute le marqueur spécifique, la ref du latlng de la fourmi et on l'affiche.
                    if (mIdFourmi == cursor.getInt(columnId)) {
                        opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.picto_map_pink));
                        locFourmiSelect = loc;
                        Marker m = mMap.addMarker(opts);
                        m.showInfoWindow();

                        // Markers are keyed by ant id, so a second row with the same id replaces
                        // the earlier entry.
                        mMarkers.put(cursor.getInt(columnId), m);
                    } else {
                        opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.picto_map_noir));
                        mMarkers.put(cursor.getInt(columnId), mMap.addMarker(opts));
                    }

                    builder.include(loc);
                }
            }
        }

        // LatLngBounds.Builder.build throws when no point was included. Each marker adds its
        // point, so the marker count guards the call.
        if (mMarkers.size() > 0) {

            LatLngBounds bounds = builder.build();
            // The camera first fits all markers with 20 px, then zoom 15 replaces the zoom and
            // keeps the centre.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20, 20, 0));
            mMap.moveCamera(CameraUpdateFactory.zoomTo(15.0F));
        }

        // Si l'id du fragment n'est pas -1, on affiche la caméra sur le latlng de la fourmi concréte
        if (locFourmiSelect != null) {
            // The selected ant's position overrides the centre set above.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(locFourmiSelect));
        }

        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        this.innerOnMarkerClick(marker);
        // Returning false keeps the map's default behaviour of centring and opening the info
        // window.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        this.innerOnMarkerClick(marker);
    }

    private void innerOnMarkerClick(Marker marker) {
        int indice = -1;

        this.mMarkers.indexOfValue(marker);

        // On cherche l'indice du marqueur cliqué
        for (int i = 0; i < this.mMarkers.size(); i++) {
            // The marker is found by linear search. Its key is the ant id to open.
            if (this.mMarkers.valueAt(i).equals(marker)) {
                indice = i;
                break;
            }
        }

        if (indice >= 0) {

            // On récupère l'identifiant de la fourmis en fonction de l'indice, c'est à dire de la position du markeur
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("Identifiant de la fourmi", this.mMarkers.keyAt(indice));
                if (getArguments() != null) {
                    bundle.putIntegerArrayList("Identifiants des fourmis", getArguments().getIntegerArrayList
                            ("Identifiants des fourmis"));
                }

                ((ActivityMainTablet) getActivity()).selectItem(10, bundle);
            } else {
                ((ActivityMapFourmis) getActivity()).startActivityDetailFourmiCollection(this.mMarkers.keyAt(indice));
            }
        }
    }
}
