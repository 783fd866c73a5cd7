package fr.velnerel.fourmis.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.velnerel.fourmis.DrawableClickListener;
import fr.velnerel.fourmis.FourmisItemQuestionnaire;
import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityIdentification;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivityPhoto;
import fr.velnerel.fourmis.model.Question;
import fr.velnerel.fourmis.model.Reponse;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class FragmentIdentification extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnTouchListener, DrawableClickListener {

    private static final boolean DEBUG = true;
    private static final String TAG = FragmentIdentification.class.getSimpleName();

    private ImageView mButtonPrecedent;
    private ImageView mButtonSuivant;
    private Button mButtonValider;
    private FourmisItemQuestionnaire mFourmisItem;
    private FrameLayout mFrameLayoutReponses;
    private ImageView mImageViewPhoto;
    private ProgressBar mProgressBar;
    private TextView mTextViewQuestion;

    // L'identifiant de la question en cours
    private int mIdCurrentQuestion;
    // The selected reponse
    private int mIdSelectedReponse;

    private int mNbFiches;
    private int mNbFichesTotal;

    private SparseArray<Question> mQuestions = new SparseArray<Question>();
    private SparseArray<Reponse> mReponses = new SparseArray<Reponse>();

    private Map<Integer, Integer> mIdsReponsesParcours = new LinkedHashMap<Integer, Integer>();
    private List<Integer> mIdFiches = new ArrayList<Integer>();

    private Map<Integer, Drawable> mDrawables = new HashMap<Integer, Drawable>();
    private Map<Integer, Integer> mIdsDrawables = new HashMap<Integer, Integer>();

    private AlertDialog mDialog;

    private boolean mIsImageDrawableClicked = false;

    private static final int LOADER_QUESTIONS = 0;
    private static final int LOADER_REPONSES = 1;
    private static final int LOADER_FICHES = 2;
    private static final int LOADER_FOURMI = 3;

    private static final String ID_CURRENT_QUESTION = "current_question";
    private static final String ID_SELECTED_REPONSE = "selected reponse";
    private static final String PARCOURS_QUESTIONNAIRE = "parcours questionnaire";
    private static final String ID_FICHES = "identifiants";
    private static final String NB_FICHES = "nombre de fiches";
    private static final String NB_FICHES_TOTAL = "nombre de fiches total";

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View v = inflater.inflate( R.layout.layout_questionnaire, container, false );

        // Init des widgets
        mButtonPrecedent = (ImageView) v.findViewById( R.id.button_questionnaire_precedent );
        mButtonSuivant = (ImageView) v.findViewById( R.id.button_questionnaire_suivant );
        mButtonValider = (Button) v.findViewById( R.id.button_questionnaire_valider );
        mFourmisItem = (FourmisItemQuestionnaire) v.findViewById( R.id.header_questionnaire );
        mFrameLayoutReponses = (FrameLayout) v.findViewById( R.id.framelayout_reponses_questionnaire );
        mTextViewQuestion = (TextView) v.findViewById( R.id.textview_question );
        mImageViewPhoto = (ImageView) v.findViewById( R.id.imageview_questionnaire );

        // Ajout des listeners
        mButtonPrecedent.setOnClickListener( this );
        mButtonSuivant.setOnClickListener( this );
        mButtonValider.setOnClickListener( this );

        // On setEnabled les deux boutons à false pour éviter un comportement invalide
        mButtonSuivant.setEnabled( false );
        mButtonPrecedent.setEnabled( false );

        // On init la progressBar
        mProgressBar = (ProgressBar) v.findViewById( R.id.progressbar_questionnaire );

        // Ajout d'un listener sur la photo de la fourmi
        mImageViewPhoto.setOnClickListener( this );

        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        if( savedInstanceState == null ) {
            if( getResources().getBoolean( R.bool.isTablet ) ) {

                // si on n'a encore rien du tout
                if( mNbFiches <= 0 || mNbFichesTotal <= 0 ) {
                    // On va chercher toutes les fiches pour déterminer le nombre total
                    getLoaderManager().restartLoader( LOADER_FICHES, null, this );
                    mFourmisItem.setValueProgressBar( 0 );
                } // sinon on a déjà le nb total de fiches et le nombre de celles restantes
                else {
                    mFourmisItem.setNbEspecesRestantes( String.valueOf( mNbFiches ) );
                    // Same progress formula as in onClick. For 5 of 20 fiches remaining it gives
                    // 100 - 25 = 75.
                    mFourmisItem.setValueProgressBar( 100 - ((mNbFiches * 100) / mNbFichesTotal) );
                }
            } else {
                // On va chercher toutes les fiches pour déterminer le nombre total
                getLoaderManager().restartLoader( LOADER_FICHES, null, this );
                mFourmisItem.setValueProgressBar( 0 );
            }
        }

        // On commence par charger les questions
        getLoaderManager().restartLoader( LOADER_QUESTIONS, null, this );

        // On charge la photo si l'identifiant de la fourmi existe
        if( getArguments() != null ) {
            if( getArguments().getInt( "Identifiant de la fourmi" ) != -1 ) {
                getLoaderManager().initLoader( LOADER_FOURMI, null, this );
            } else {
                mProgressBar.setVisibility( View.GONE );
                mImageViewPhoto.setVisibility( View.GONE );
                // The zero-size layout params collapse the space the photo would take when there
                // is no fourmi to show.
                mImageViewPhoto.setLayoutParams( new LinearLayout.LayoutParams( 0, 0 ) );
            }
        } else {
            mProgressBar.setVisibility( View.GONE );
            mImageViewPhoto.setVisibility( View.GONE );
            mImageViewPhoto.setLayoutParams( new LinearLayout.LayoutParams( 0, 0 ) );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dans le cas où on a cliqué sur l'image du Drawable et qu'on clique précipitamment sur le bouton Précédent ...
        mIsImageDrawableClicked = false;
        // on réaffiche les vues
        mImageViewPhoto.setVisibility( View.VISIBLE );
        mTextViewQuestion.setVisibility( View.VISIBLE );
        mProgressBar.setVisibility( View.GONE );
        mFrameLayoutReponses.setVisibility( View.VISIBLE );
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed here so that a showing window does not outlive the paused
        // fragment.
        if( mDialog != null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // On sauvegarde les informations nécessaires à la réouverture du questionnaire
        outState.putInt( ID_CURRENT_QUESTION, mIdCurrentQuestion );
        outState.putInt( ID_SELECTED_REPONSE, mIdSelectedReponse );
        outState.putInt( NB_FICHES, mNbFiches );
        outState.putInt( NB_FICHES_TOTAL, mNbFichesTotal );
        // The cast requires mIdFiches to be an ArrayList, which holds for both its initial value
        // and the restored list.
        outState.putIntegerArrayList( ID_FICHES, (ArrayList<Integer>) mIdFiches );
        // The LinkedHashMap is stored as Serializable so that the insertion order of the path
        // survives.
        outState.putSerializable( PARCOURS_QUESTIONNAIRE, (Serializable) mIdsReponsesParcours );
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onViewStateRestored( Bundle savedInstanceState ) {
        // Restoration happens here because mFourmisItem exists only once the view is created.
        // mIdCurrentQuestion is set before the questions loader uses it to pick the displayed
        // question.
        if( savedInstanceState != null ) {
            //  Restauration des données ...
            mIdCurrentQuestion = savedInstanceState.getInt( ID_CURRENT_QUESTION );
            mIdSelectedReponse = savedInstanceState.getInt( ID_SELECTED_REPONSE );
            mNbFichesTotal = savedInstanceState.getInt( NB_FICHES_TOTAL );
            mIdFiches = savedInstanceState.getIntegerArrayList( ID_FICHES );
            mNbFiches = savedInstanceState.getInt( NB_FICHES );

            if( mNbFichesTotal > 0 ) {
                mFourmisItem.setNbEspecesRestantes( String.valueOf( mNbFiches ) );
                // Same progress formula, recomputed from the restored counters.
                mFourmisItem.setValueProgressBar( 100 - ((mNbFiches * 100) / mNbFichesTotal) );
            } else {
                // The state was saved before the fiches were counted
                getLoaderManager().restartLoader( LOADER_FICHES, null, this );
            }

            // The value stored by onSaveInstanceState was a LinkedHashMap, which keeps the path
            // order this cast relies on.
            mIdsReponsesParcours = (Map<Integer, Integer>) savedInstanceState.get( PARCOURS_QUESTIONNAIRE );
        }
        super.onViewStateRestored( savedInstanceState );
    }

    /*
     * ********************************************************
     * **************** CallBacks des Loaders *****************
     * ********************************************************
     */

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle bundle ) {

        Loader<Cursor> loader;
        if( id == LOADER_FICHES ) {
            Uri uriFiches = FourmisContract.Fiche.CONTENT_URI;
            loader = new CursorLoader( getActivity(), uriFiches, null, null, null, null );
        } else if( id == LOADER_QUESTIONS ) {
            Uri uriQuestion = FourmisContract.Question.CONTENT_URI;
            loader = new CursorLoader( getActivity(), uriQuestion, null, null, null, null );
        } else if( id == LOADER_REPONSES ) {
            Uri uriFiches = FourmisContract.Reponse.CONTENT_URI;
            loader = new CursorLoader( getActivity(), uriFiches, null, null, null, null );
        } else if( id == LOADER_FOURMI ) {
            String[] select = {"fourmigallery"};
            String where = "identifier=?";
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            // The fourmi id comes from the arguments. This loader is started only when that id is
            // not -1.
            String[] args = {String.valueOf( getArguments().getInt( "Identifiant de la fourmi" ) )};
            loader = new CursorLoader( getActivity(), uri, select, where, args, null );
        } else {
            loader = null;
        }

        return loader;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor ) {

        if( loader.getId() == LOADER_FICHES ) {
            // Ce Loader récupère toutes les fiches
            if( cursor != null && cursor.moveToFirst() ) {
                mFourmisItem.setNbEspecesRestantes( String.valueOf( cursor.getCount() ) );
                mNbFiches = cursor.getCount();
                mNbFichesTotal = cursor.getCount();

                // Every fiche identifier is collected, so at the start all fiches are possible and
                // the remaining count equals the total.
                for( int i = 0; i < cursor.getCount(); i++ ) {
                    cursor.moveToPosition( i );
                    mIdFiches.add( cursor.getInt( cursor.getColumnIndex( "identifier" ) ) );
                }
                cursor.close();

                // Each loader is destroyed after its first result. A later content change
                // therefore does not reload and overwrite the in-memory state.
                getLoaderManager().destroyLoader( LOADER_FICHES );
            }
        } else if( loader.getId() == LOADER_QUESTIONS ) {
            // Ce Loader récupère toutes les questions, et celles-ci sont stockées en mémoire
            if( cursor != null && cursor.moveToFirst() ) {

                for( int i = 0; i < cursor.getCount(); i++ ) {
                    cursor.moveToPosition( i );
                    Question quest = new Question( cursor );
                    mQuestions.put( quest.getIdentifier(), quest );
                }

                // Si nous n'avons pas encore d'identifiant de question,
                // c'est que nous sommes au premier lancement du questionnaire
                if( mIdCurrentQuestion == 0 ) {
                    cursor.moveToFirst();
                    mIdCurrentQuestion = cursor.getInt( cursor.getColumnIndex( "identifier" ) );
                }

                Question q = mQuestions.get( mIdCurrentQuestion );

                mTextViewQuestion.setText( q.getLabel() );

                // On charge ensuite les réponses
                getLoaderManager().initLoader( LOADER_REPONSES, null, this );

                cursor.close();

                getLoaderManager().destroyLoader( LOADER_QUESTIONS );
            }
        } else if( loader.getId() == LOADER_REPONSES ) {

            // Ce Loader va récupérer les réponses, et les stocker en mémoire
            if( cursor != null && cursor.moveToFirst() ) {

                for( int i = 0; i < cursor.getCount(); i++ ) {
                    cursor.moveToPosition( i );
                    // Initialisation d'un objet Reponse à partir du curseur
                    Reponse rep = new Reponse( cursor );
                    mReponses.put( rep.getIdentifier(), rep );
                }
                initReponses();
                initReponsesOfQuestion();

                cursor.close();

                getLoaderManager().destroyLoader( LOADER_REPONSES );
            }
        } else if( loader.getId() == LOADER_FOURMI ) {
            if( cursor != null && cursor.moveToFirst() ) {
                Bitmap b = FourmisUtils.getBitmapFromCursorFromFourmi( cursor );
                if( b != null ) {
                    mImageViewPhoto.setImageBitmap( b );
                    mImageViewPhoto.setVisibility( View.VISIBLE );
                    mProgressBar.setVisibility( View.GONE );
                } else {
                    mImageViewPhoto.setVisibility( View.GONE );
                    mProgressBar.setVisibility( View.GONE );
                }

                // On ferme le curseur
                cursor.close();

                // On détruit le Loader pour ne pas recharger l'image
                getLoaderManager().destroyLoader( LOADER_FOURMI );
            }
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
    }

    /**
     * Méthode dans laquelle on initialise les réponses pour cette question
     */
    private void initReponses() {

        // On récupère les dimensions correspondantes
        int padding = getResources().getDimensionPixelSize( R.dimen.padding_between_image_text_questionnaire );
        int paddingLeft = getResources().getDimensionPixelSize( R.dimen.padding_left_between_radio_and_image_questionnaire );
        int height = getResources().getDimensionPixelSize( R.dimen.taille_image_questionnaire_height );
        int width = getResources().getDimensionPixelSize( R.dimen.taille_image_questionnaire_width );
        int margin = getResources().getDimensionPixelSize( R.dimen.margin_radio_button );
        int heightSeparator = getResources().getDimensionPixelSize( R.dimen.height_separtor_questionnaire );

        // On initialise le contenu du FrameLayout
        LinearLayout layout = new LinearLayout( getActivity() );
        layout.setOrientation( LinearLayout.VERTICAL );
        RadioGroup group = new RadioGroup( getActivity() );
        RadioGroup.LayoutParams paramsGroup = new RadioGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        group.setLayoutParams( paramsGroup );

        View v = new View( getActivity() );
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, heightSeparator );
        mlp.setMargins( margin, 0, margin, 0 );
        v.setLayoutParams( mlp );
        v.setBackgroundColor( getResources().getColor( R.color.border_detail_collection ) );
        layout.addView( v );

        // Answers are looked up by key from 1 to size(). This assumes answer identifiers run
        // consecutively from 1.
        for( int i = 1; i <= mReponses.size(); i++ ) {
            Reponse rep = mReponses.get( i );
            // Only answers of the current question become buttons. The RadioButton id is the
            // answer id, which onClick reads back as mIdSelectedReponse.
            if( rep.getIdQuestion() == mIdCurrentQuestion ) {
                // On vient définir chaque réponse dans un RadioButton
                RadioButton button = new RadioButton( getActivity() );
                button.setId( rep.getIdentifier() );
                button.setText( rep.getLabel() );
                button.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.text_size_reponse ) );
                button.setTextColor( Color.BLACK );
                button.setButtonDrawable( R.drawable.selector_radio_button_questionnaire );
                button.setOnClickListener( this );
                button.setMinHeight( height );

                // On vérifie si le bouton doit être coché ou pas
                if( rep.getIdentifier() == mIdSelectedReponse ) {
                    button.setChecked( true );
                }

                // Si une image est associée, alors on l'affiche
                if( rep.getImage() != null ) {
                    // The image name is resolved to a drawable resource. An id of 0 means no such
                    // resource exists, and the button is then shown with text only.
                    int id = getResources().getIdentifier( rep.getImage(), R.drawable.class.getSimpleName(), getActivity().getApplicationContext().getPackageName() );
                    if( id != 0 ) {
                        Drawable img = getResources().getDrawable( id );
                        img.setBounds( 0, 0, width, height );
                        button.setCompoundDrawables( img, null, null, null );
                        button.setCompoundDrawablePadding( padding );
                        mIdsDrawables.put( rep.getIdentifier(), id );
                        mDrawables.put( rep.getIdentifier(), img );
                        // The touch listener is attached only to buttons with an image, and
                        // mDrawables and mIdsDrawables are filled for the same ids. onTouch looks
                        // them up by button id.
                        button.setOnTouchListener( this );
                    }
                }

                // On ajoute le background Shape
                button.setBackgroundResource( R.drawable.selector_questionnaire );
                // On initialise les LayoutParams des RadioButtons
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                button.setLayoutParams( params );

                // On ajoute le padding
                button.setPadding( paddingLeft, padding, padding, padding );

                // On ajoute le RadioButton créé au RadioGroup
                group.addView( button );
            }
        }

        // On ajoute le RadioGroup au layout
        layout.addView( group );

        // On supprime toutes les vues précédentes mais aussi leurs listeners
        mFrameLayoutReponses.removeAllViews();
        // Avant d'ajouter la nouvelle vue
        mFrameLayoutReponses.addView( layout );

        // On setEnabled les boutons s'il le faut
        if( mIdCurrentQuestion != 1 )
            mButtonPrecedent.setEnabled( true );
        else
            mButtonPrecedent.setEnabled( false );

        int index = getindexOfKey( mIdCurrentQuestion, mIdsReponsesParcours );

        // Next is enabled only when the current question is on the recorded path. The check
        // against size() can never match, because indexes stop at size() - 1.
        if( index < 0 || index == mIdsReponsesParcours.size() ) {
            mButtonSuivant.setEnabled( false );
        } else {
            mButtonSuivant.setEnabled( true );
        }
    }

    /**
     * Cette méthode initialise les réponses pour chaque question
     */
    private void initReponsesOfQuestion() {
        // Each answer is appended to its question, so calling this more than once would add
        // duplicates.
        for( int i = 0; i < mQuestions.size(); i++ ) {
            for( int j = 0; j < mReponses.size(); j++ ) {
                if( mReponses.valueAt( j ).getIdQuestion() == mQuestions.valueAt( i ).getIdentifier() ) {
                    mQuestions.valueAt( i ).addReponse( mReponses.valueAt( j ) );
                }
            }
        }
    }

    /**
     * Méthode utilisée pour récupérer l'index d'une clé dans une hashMap
     */
    private int getindexOfKey( int key, Map<Integer, Integer> map ) {
        Iterator<Integer> it = map.keySet().iterator();

        int index = 0;

        while( it.hasNext() ) {
            // it.next() is an Integer and key is an int, so this compares by value after unboxing,
            // not by reference.
            if( it.next() == key ) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Calcul le nombre de fiches possibles en fonction de l'instance de réponse passée
     */
    private void initNbFiches( Reponse rep ) {
        if( rep.getIdFiche() != 0 ) {
            if( !mIdFiches.contains( rep.getIdFiche() ) ) {
                mNbFiches++;
                mIdFiches.add( rep.getIdFiche() );
            }

            return;
        } else {
            // This relies on a leaf-free answer always pointing to a question present in
            // mQuestions. initReponsesOfQuestion must already have filled each question's answer
            // list.
            List<Reponse> list = mQuestions.get( rep.getIdNextQuestion() ).getReponses();
            for( Reponse reponse : list ) {
                initNbFiches( reponse );
            }
        }
    }

    /**
     * Affiche toutes les fiches dont les conditions sont requises
     */
    private void afficherFiches() {

        boolean isAilee;

        // On regarde si les fourmis sont ailées
        if( mIdSelectedReponse == 2 ) {
            isAilee = true;
        } else {
            isAilee = false;
        }

        // Sur tablette
        if( getResources().getBoolean( R.bool.isTablet ) ) {

            // On prépare un bundle contenant les identifiants des fiches à afficher
            Bundle args = new Bundle();
            args.putIntegerArrayList( "identifiants des fiches", (ArrayList<Integer>) mIdFiches );
            args.putInt( "progress value", mFourmisItem.getProgressBarValue() );

            // On insère dans le bundle si les fourmis sont ailées en tant que boolean
            args.putBoolean( "fourmis ailees", isAilee );

            if( getArguments() != null ) {
                args.putInt( "Identifiant de la fourmi", getArguments().getInt( "Identifiant de la fourmi" ) );
            } else {
                args.putInt( "Identifiant de la fourmi", -1 );
            }

            ( (ActivityMainTablet) getActivity() ).selectItem( 14, args );
        } else {
            // SUR SMARTPHONES
            ( (ActivityIdentification) getActivity() ).startActivityFiches( mIdFiches, mFourmisItem.getProgressBarValue(), isAilee );
        }
    }

    /**
     * Affiche la fiche détaillée
     */
    private void afficherFicheDetail() {

        if( getResources().getBoolean( R.bool.isTablet ) ) {

            Bundle args = new Bundle();

            if( getArguments() != null ) {
                args.putInt( "Identifiant de la fourmi", getArguments().getInt( "Identifiant de la fourmi" ) );
            } else {
                args.putInt( "Identifiant de la fourmi", -1 );
            }

            // This is called when exactly one fiche remains, so index 0 is that fiche.
            args.putInt( "identifiant de la fiche", mIdFiches.get( 0 ) );

            ( (ActivityMainTablet) getActivity() ).selectItem( 9, args );
        } else {
            ( (ActivityIdentification) getActivity() ).startActivityDetailFiche( mIdFiches.get( 0 ) );
        }
    }

    @Override
    public void onClick( View v ) {

        // The flag drops clicks that follow a touch on an answer image, until onStart resets it
        // when the fragment comes back.
        if( !mIsImageDrawableClicked ) {

            // Click sur la photo de la fourmi
            if( v == mImageViewPhoto ) {

                // On met la progressBar en visible
                mProgressBar.setVisibility( View.VISIBLE );

                // On masque les vues et on lance l'activité de la photo en se servant de la méthode statique
                mImageViewPhoto.setVisibility( View.GONE );
                mTextViewQuestion.setVisibility( View.GONE );
                mFrameLayoutReponses.setVisibility( View.GONE );
                // The image view is clickable only when a fourmi id was passed. Otherwise it is
                // hidden with zero size.
                ActivityPhoto.startActivityPhoto( getActivity(), getArguments().getInt( "Identifiant de la fourmi" ),
                        0, false );
            }

            if( v == mButtonPrecedent || v == mButtonSuivant ) {
                Reponse rep = null;
                // Si on appuie sur Précédent
                if( v == mButtonPrecedent ) {
                    // On récupère la réponse qui a mené à la question courante
                    rep = mReponses.get( mQuestions.get( mIdCurrentQuestion ).getPreviousReponseId() );

                    // On définit l'identifiant de la réponse courante en tant celui de la réponse précédente
                    // Et idem pour l'identifiant de la question courante
                    mIdSelectedReponse = rep.getIdentifier();
                    mIdCurrentQuestion = rep.getIdQuestion();

                    // Si on appuie sur Suivant
                } else if( v == mButtonSuivant ) {
                    // Si une seule fiche restante, on affiche la fiche détaillée
                    if( mNbFiches == 1 ) {
                        afficherFicheDetail();
                    } // Si la réponse sélectionnée est 'Ailée'
                    else if( mIdSelectedReponse == 2 ) {
                        afficherFiches();
                    } else {
                        int index = getindexOfKey( mIdCurrentQuestion, mIdsReponsesParcours );

                        // When the current question is the last one on the recorded path, Next
                        // follows the selected answer to its next question. Otherwise it replays
                        // the next recorded question and answer.
                        if( index == mIdsReponsesParcours.size() - 1 ) {
                            rep = mReponses.get( mIdSelectedReponse );
                            Question quest = mQuestions.get( rep.getIdNextQuestion() );

                            if( quest != null ) {
                                // On affiche la question
                                mTextViewQuestion.setText( quest.getLabel() );
                                mIdCurrentQuestion = quest.getIdentifier();

                                // On initialise les boutons radio qui correspondent aux réponses possibles
                                initReponses();
                            }
                        } else {
                            // The key and value arrays come from the same LinkedHashMap, so index
                            // + 1 picks a matching question and answer pair.
                            mIdCurrentQuestion = (Integer) mIdsReponsesParcours.keySet().toArray()[index + 1];
                            mIdSelectedReponse = (Integer) mIdsReponsesParcours.values().toArray()[index + 1];
                            rep = mReponses.get( mIdSelectedReponse );
                        }
                    }
                }

                // On actualise la question et le nombre de fiches après le déplacement dans le questionnaire
                if( rep != null ) {
                    Question quest = mQuestions.get( mIdCurrentQuestion );

                    // On affiche la question
                    mTextViewQuestion.setText( quest.getLabel() );

                    // On initialise le contenu du FrameLayout en tant que frame layout vertical
                    initReponses();

                    // On vide le compteur de fiches ainsi que les identifiants
                    mNbFiches = 0;
                    mIdFiches.clear();

                    // On recalcule le nombre de fiches restantes
                    initNbFiches( rep );

                    // On actualise le nombre de fiches restantes et la progressBar
                    mFourmisItem.setNbEspecesRestantes( String.valueOf( mNbFiches ) );
                    // Progress is the percentage of fiches eliminated. With 40 fiches in total and
                    // 10 remaining, this is 100 - 1000/40 = 75.
                    mFourmisItem.setValueProgressBar( 100 - ((mNbFiches * 100) / mNbFichesTotal) );
                }
            } else if( v == mButtonValider ) {
                afficherFiches();
            } else if( v instanceof RadioButton ) {
                if( ( (RadioButton) v ).isChecked() ) {
                    mIdSelectedReponse = v.getId();

                    // Dans le cas où l'on avait déjà enregistré une autre réponse pour cette question,
                    // on oublie le parcours à partir de cette question
                    if( mIdsReponsesParcours.containsKey( mIdCurrentQuestion ) ) {
                        // The map holds Integer values, so this compares an Integer against an int
                        // by unboxing, which is a value comparison.
                        if( mIdsReponsesParcours.get( mIdCurrentQuestion ) != mIdSelectedReponse ) {
                            // Changing the answer to a question already on the path keeps only the
                            // entries before it. Later answers depended on the old choice. For a
                            // path {1→3, 5→9, 8→12}, a new answer on question 5 keeps only {1→3}.
                            int index = getindexOfKey( mIdCurrentQuestion, mIdsReponsesParcours );
                            Map<Integer, Integer> ids = new LinkedHashMap<Integer, Integer>();
                            for( int i = 0; i < index; i++ ) {
                                ids.put( (Integer) mIdsReponsesParcours.keySet().toArray()[i],
                                        (Integer) mIdsReponsesParcours.values().toArray()[i] );
                            }

                            mIdsReponsesParcours.clear();
                            mIdsReponsesParcours = ids;
                        }
                    }

                    // Dans tous les cas, on remplace si jamais on clique sur la question courante
                    mIdsReponsesParcours.put( mIdCurrentQuestion, mIdSelectedReponse );

                    // On vide le compteur de fiches ainsi que les identifiants
                    mNbFiches = 0;
                    mIdFiches.clear();

                    // On appelle la méthode calculant le nombre de fiches possibles ... sauf si ce sont les fourmis ailées
                    if( mIdSelectedReponse != 2 ) {
                        initNbFiches( mReponses.get( mIdSelectedReponse ) );
                    } else {
                        // Pour les fourmis ailées, on retient les deux fiches 1 et 32
                        mNbFiches = 2;
                        mIdFiches.add( 1 );
                        mIdFiches.add( 32 );
                    }

                    // Si une seule fiche restante, on affiche la fiche détaillée
                    if( mNbFiches == 1 ) {
                        afficherFicheDetail();
                    } // Si la réponse sélectionnée est 'Ailée'
                    else if( mIdSelectedReponse == 2 ) {
                        afficherFiches();
                    } else {
                        Reponse rep = mReponses.get( mIdSelectedReponse );

                        Question quest = mQuestions.get( rep.getIdNextQuestion() );

                        if( quest != null ) {
                            // On affiche la question
                            mTextViewQuestion.setText( quest.getLabel() );
                            mIdCurrentQuestion = quest.getIdentifier();

                            // On initialise les boutons radio qui correspondent aux réponses possibles
                            initReponses();
                        }
                    }

                    // On actualise le nombre de fiches restantes et la progressBar
                    mFourmisItem.setNbEspecesRestantes( String.valueOf( mNbFiches ) );
                    mFourmisItem.setValueProgressBar( 100 - ((mNbFiches * 100) / mNbFichesTotal) );
                }

                // The Next button is enabled only when one fiche remains or answer 2 is chosen.
                // These are the two cases where Next opens the fiche views rather than moving
                // through the path.
                if( mNbFiches == 1 || mIdSelectedReponse == 2 ) {
                    // On setEnabled le bouton 'suivant'
                    mButtonSuivant.setEnabled( true );
                }
            }
        }
    }

    @Override
    public void onDrawableClick( int idDrawable ) {
        // Passing 0 as the fourmi id and true as the last argument makes ActivityPhoto show the
        // answer drawable instead of a fourmi photo.
        ActivityPhoto.startActivityPhoto( getActivity(), 0, idDrawable, true );
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
            int idButton = v.getId();

            // On calcule les marges du RadioButton
            int paddingRadioButton = getResources().getDimensionPixelSize( R.dimen.radio_button_padding );
            int sizeRadioButton = getResources().getDimensionPixelSize( R.dimen.radio_button_size );
            int paddingLeft = getResources().getDimensionPixelSize( R.dimen.padding_left_between_radio_and_image_questionnaire );
            // Horizontal offset of the compound image inside the RadioButton: the indicator's
            // padding, its size, and the left padding set in initReponses. For example, padding 8
            // + size 32 + left 16 gives 48 px.
            int totalPadding = paddingRadioButton + sizeRadioButton + paddingLeft;

            Drawable drawable = mDrawables.get( idButton );

            if( drawable != null ) {
                final Rect rectImg = drawable.copyBounds();
                rectImg.left += totalPadding;
                rectImg.right += totalPadding;
                final int actionX = (int) event.getX();
                final int actionY = (int) event.getY();

                // The hit test runs against a copy of the image bounds shifted right by the radio
                // indicator and its padding; the drawable's own bounds stay as they are. Touch X
                // and Y are relative to the button.
                if( rectImg.contains( actionX, actionY ) ) {
                    mIsImageDrawableClicked = true;
                    int idDrawable = mIdsDrawables.get( idButton );
                    onDrawableClick( idDrawable );
                    // Consuming ACTION_DOWN keeps the RadioButton from getting this gesture, so
                    // the answer is not checked when the image is tapped. mIsImageDrawableClicked
                    // also blocks onClick until onStart clears it.
                    return true;
                }
            }
        }
        // Touches outside the image, and buttons with no drawable, fall through to the normal
        // RadioButton click handling.
        return false;
    }
}
