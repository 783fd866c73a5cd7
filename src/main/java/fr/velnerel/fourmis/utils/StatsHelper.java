/*
 * Sends analytics to Flurry through FlurryAgent: a session opened and closed per Activity, and
 * named events with string parameters. Each public on* method builds a HashMap of fixed parameter
 * keys and logs it under a fixed event name through the private logEvent overloads. The public
 * VALUE_ constants supply strings for those parameters. Events are sent between startSession and
 * endSession.
 */
package fr.velnerel.fourmis.utils;

import android.app.Activity;
import android.location.Location;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class StatsHelper {
	// //////////////////////
	// Log class
	// //////////////////////
	static final private String TAG = StatsHelper.class.getSimpleName();
	static private final boolean DEBUG = true;
	static private final boolean VERBOSE = true;

	/**
	 * VERBOSE is constant true, so setLogEnabled(false) always runs. Both log settings are applied
	 * before onStartSession opens the session for this Activity.
	 */
	public static void startSession(Activity myContext) {

		if (VERBOSE)
			FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogEvents(false);

		// The string argument is the key the analytics service uses to attribute the session to
		// the application.
		FlurryAgent.onStartSession(myContext, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * End the analytics session.
	 */
	public static void endSession(Activity myContext) {
		// Closes the session that startSession opened for the same Activity.
		FlurryAgent.onEndSession(myContext);
	}

	private static void logEvent(String key) {
		FlurryAgent.logEvent(key);
	}

	/**
	 * Parameter values must be strings, so the callers below convert coordinates and numeric ids
	 * before logging.
	 */
	private static void logEvent(String key, HashMap<String, String> param) {
		FlurryAgent.logEvent(key, param);
	}

	// //////////////////////
	// EVENT KEY
	// //////////////////////

	private static final String EVENT_NAME_WEB_REDIRECTION = "event_redirect_safari";
	/**
	 * Event names label each logged event, while the KEY_ constants below name the parameters
	 * inside it. The category event name and its parameter key use the same string.
	 */
	private static final String EVENT_NAME_FOURMI_GUIDE = "event_fourmi_guide";
	private static final String EVENT_NAME_FOURMI_IDENTIFICATION = "event_fourmi_identification";
	private static final String EVENT_NAME_CATEGORY_SELECTED = "titre_option_menu_selectionnee";;
	private static final String EVENT_NAME_EXPERT_QUESTIONS = "event_expert_questions";
	private static final String EVENT_NAME_PHOTO = "event_photo";
	private static final String EVENT_NAME_OPTION = "event_options";

	private static final String KEY_WEB_REDIRECTION = "page_web_selectionnee";
	private static final String KEY_FOURMI_NAME = "fourmi_name";
	private static final String KEY_FOURMI_LATITUDE_IDENTIFICATION = "fourmi_latitude_identification";
	private static final String KEY_FOURMI_LONGITUDE_IDENTIFICATION = "fourmi_longitude_identification";
	private static final String KEY_FOURMI_IDENTIFICATION = "fourmi_identification";
	private static final String KEY_CATEGORY_SELECTED_TITLE = "titre_option_menu_selectionnee";
	private static final String KEY_EXPERT_QUESTIONS_ACTION = "expert_questions_action";
	private static final String KEY_ACTION_PHOTO = "photo_action";
	private static final String KEY_ACTION_OPTION = "options_action";
	private static final String KEY_ACTION_OPTION_VALUE = "options_value";
	private static final String KEY_FOURMI_IDENTIFICATION_USER_ID = "user_id";

	// //////////////////////
	// VALEURTS
	// //////////////////////

	public static final String VALUE_PHOTO_PRENDRE = "Action_prendre_une_photo ";
	public static final String VALUE_PHOTO_BIBLIOTHEQUE = "Action_acces_bibliotheque";

	public static final String VALUE_CATEGORY_HOME = "Menu_Home";
	public static final String VALUE_CATEGORY_PHOTO = "Menu_Photo";
	public static final String VALUE_CATEGORY_IDENTIFICATION = "Menu_Identification";
	public static final String VALUE_CATEGORY_GUIDE = "Menu_Guide";
	public static final String VALUE_CATEGORY_COLLECTION = "Menu_Collection";
	public static final String VALUE_CATEGORY_QUESTIONS = "Menu_Questions";
	public static final String VALUE_CATEGORY_OPTIONS = "Menu_Options";

	public static final String VALUE_EXPERT_ACTION_REFRESH_ALL_QUESTIONS = "Action_refresh_all_questions";
	public static final String VALUE_EXPERT_ACTION_REFRESH_MES_QUESTIONS = "Action_refresh_mes_questions";
	public static final String VALUE_EXPERT_ACTION_CONSULTE_ALL_QUESTIONS = "Action_consulte_all_questions";
	public static final String VALUE_EXPERT_ACTION_CONSULTE_MES_QUESTIONS = "Action_consulte_mes_questions";

	public static final String VALUE_OPTION_PUSH_ALL = "Action_switch_notify_all";
	public static final String VALUE_OPTION_PUSH_MINE = "Action_switch_notify_mine";
	/**
	 * Options log their state as "1" or "0" under options_value.
	 */
	public static final String VALUE_OPTION_ON = "1";
	public static final String VALUE_OPTION_OFF = "0";

	public static final String VALUE_WEB_PALAIS = "Palais_Decouverte";
	public static final String VALUE_WEB_DELACHAUX = "Delachaux_Niestle";

	// //////////////////////
	// CALLING Method
	// //////////////////////

	public static void onWebClick(String name) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_WEB_REDIRECTION, name);
		logEvent(EVENT_NAME_WEB_REDIRECTION, param);
	}

	/**
	 * Latitude and longitude are added only when a location is given, as Double.toString text, for
	 * example 48.85 becomes "48.85". Without a location only the name is sent.
	 */
	public static void onDetailFourmiGuide(String name, Location myLoc) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_FOURMI_NAME, name);
		if (myLoc != null) {
			param.put(KEY_FOURMI_LATITUDE_IDENTIFICATION,
					Double.toString(myLoc.getLatitude()));
			param.put(KEY_FOURMI_LONGITUDE_IDENTIFICATION,
					Double.toString(myLoc.getLongitude()));
		}
		logEvent(EVENT_NAME_FOURMI_GUIDE, param);
	}

	/**
	 * Same as the guide event, plus the user id as decimal text, for example 42L becomes "42".
	 */
	public static void onDetailFourmiIdentification(String name, Location myLoc,
			long userId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_FOURMI_NAME, name);
		if (myLoc != null) {
			param.put(KEY_FOURMI_LATITUDE_IDENTIFICATION,
					Double.toString(myLoc.getLatitude()));
			param.put(KEY_FOURMI_LONGITUDE_IDENTIFICATION,
					Double.toString(myLoc.getLongitude()));
		}
		param.put(KEY_FOURMI_IDENTIFICATION_USER_ID, String.valueOf(userId));

		logEvent(EVENT_NAME_FOURMI_IDENTIFICATION, param);
	}

	public static void onCategorySelected(String nomCategorie) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_CATEGORY_SELECTED_TITLE, nomCategorie);
		logEvent(EVENT_NAME_CATEGORY_SELECTED, param);
	}

	public static void onQuestionExpert(String action) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_EXPERT_QUESTIONS_ACTION, action);
		logEvent(EVENT_NAME_EXPERT_QUESTIONS, param);
	}

	public static void onPhotoAction(String action) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_ACTION_PHOTO, action);
		logEvent(EVENT_NAME_PHOTO, param);
	}

	/**
	 * Logs the option action and its on/off value together in one event.
	 */
	public static void onOptionAction(String action, String onoff) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(KEY_ACTION_OPTION, action);
		param.put(KEY_ACTION_OPTION_VALUE, onoff);
		logEvent(EVENT_NAME_OPTION, param);
	}
}
