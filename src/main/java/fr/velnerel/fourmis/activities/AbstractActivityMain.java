/*
 * Base activity for the main screens: it restores the current menu position, builds the side menu
 * and, when the layout has a drawer, a toggle that tracks whether it is open. Menu clicks go to
 * the subclass's selectItem. On each launch without a stored push id, a background thread
 * registers with Google Cloud Messaging, saves the id, then asks the home fragment to register
 * with the web service if it is showing. Photo requests and their results are passed to
 * ActivityPhotoUtils.
 */
package fr.velnerel.fourmis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.adapters.AdapterSlidingMenu;
import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.fragments.FragmentPagePrincipale;
import fr.velnerel.fourmis.utils.ActivityPhotoUtils;

/**
 * Base des écrans principaux : le menu latéral, l'écran courant, l'ouverture d'un site, la prise
 * de photo et l'inscription aux messages push.
 */
public abstract class AbstractActivityMain extends AbstractActivityFourmis implements
		FragmentMenuPrendrePhoto.FragmentMenuPrendrePhotoInterface {

	/**
	 * getRegistrationId and registerInBackground share this preferences file and key, so they must
	 * stay in step.
	 */
	private static final String PREFERENCES_GCM = "gcm";
	private static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Bundle key that carries mCurrentPosMenu across activity recreation.
	 */
	private static final String POSITION_MENU = "position menu";

	/** Écran affiché dans R.id.content_frame */
	protected Fragment mFragment;
	protected FragmentManager mFragmentManager;
	/** 0 accueil, 1 identification, 2 guide, 3 questions, 4 collection, 5 photo, 6 options */
	protected int mCurrentPosMenu;
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	/**
	 * Set only by the toggle callbacks, so it stays false when the layout has no drawer.
	 */
	protected boolean mDrawerOpen;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.layout_main);
		mFragmentManager = getSupportFragmentManager();
		// On a first launch the position keeps its default of 0.
		if (pSavedInstanceState != null) {
			mCurrentPosMenu = pSavedInstanceState.getInt(POSITION_MENU);
		}

		// The home row is the list header, so list positions match selectItem's positions.
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		FourmisItem aHome = (FourmisItem) getLayoutInflater().inflate(R.layout.layout_item, mDrawerList, false);
		aHome.setTexte(getString(R.string.accueil));
		aHome.setLogoDrawableId(R.drawable.ic_launcher);
		mDrawerList.addHeaderView(aHome);
		// With the header at position 0, the first title of R.array.titres_menu is at list
		// position 1.
		mDrawerList.setAdapter(new AdapterSlidingMenu(this, R.layout.layout_item, getResources().getStringArray(R.array.titres_menu)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts the header row, so a tap on the home row passes 0.
				selectItem(position);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// When the layout has no drawer_layout no toggle exists; onPostCreate,
		// onConfigurationChanged and onOptionsItemSelected each check for that null.
		if (mDrawerLayout != null) {
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.menu, R.string.menu) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					mDrawerOpen = true;
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					mDrawerOpen = false;
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}

		// An empty id means no registration has succeeded yet, so the attempt repeats on every
		// creation until one does.
		if (getRegistrationId(this).equals("")) {
			registerInBackground();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			// Run after the saved state is restored, so the action bar indicator matches whether
			// the drawer is open.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem) {
		// The toggle claims the home button tap to open or close the drawer; any other item falls
		// through to the superclass.
		return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(pItem)) || super.onOptionsItemSelected(pItem);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(POSITION_MENU, mCurrentPosMenu);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Affiche l'écran d'une position du menu
	 */
	public abstract void selectItem(int position);

	/**
	 * Ouvre un site dans le navigateur
	 */
	public void redirectWebsite(final String pUrl) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl)));
	}

	/**
	 * @return l'identifiant d'inscription aux messages push, "" s'il n'y en a pas
	 */
	public static String getRegistrationId(final Context pContext) {
		return pContext.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Inscrit l'appareil aux messages push, garde l'identifiant obtenu puis relance l'inscription
	 * auprès du service web depuis l'accueil.
	 */
	private void registerInBackground() {
		final Context aContext = getApplicationContext();
		// The Handler is made on the thread running onCreate, so the Runnable posted from the
		// worker thread runs there rather than on the worker.
		final Handler aHandler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// register blocks on the network and can throw IOException, which is why this
					// runs on its own thread.
					String aRegId = GoogleCloudMessaging.getInstance(aContext).register(aContext.getString(R.string.gcm_sender_id));
					SharedPreferences.Editor aEditor = aContext.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE).edit();
					aEditor.putString(PROPERTY_REG_ID, aRegId);
					// commit writes synchronously, which is acceptable here because this is not
					// the main thread.
					aEditor.commit();
					aHandler.post(new Runnable() {
						@Override
						public void run() {
							// The content may have changed while registering, so the home fragment
							// is told only if it is the current content and still added.
							Fragment aFragment = mFragmentManager.findFragmentById(R.id.content_frame);
							if (aFragment instanceof FragmentPagePrincipale && aFragment.isAdded()) {
								((FragmentPagePrincipale) aFragment).startEnregistrementPush();
							}
						}
					});
				} catch (IOException e) {
					// pas d'inscription : elle sera retentée au prochain démarrage
				}
			}
		}).start();
	}

	@Override
	public void getPicture() {
		// Both photo entry points go to ActivityPhotoUtils, which also receives the results in
		// onActivityResult.
		ActivityPhotoUtils.getPicture(this);
	}

	@Override
	public void startCamera() {
		ActivityPhotoUtils.startCamera(this);
	}

	/**
	 * ActivityPhotoUtils handles every photo result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code reaches ActivityPhotoUtils, which decides which results it handles.
		ActivityPhotoUtils.onActivityResult(this, requestCode, resultCode, data);
	}
}
