package fr.velnerel.androkit.json;

import android.util.Log;

import fr.velnerel.androkit.ConfigApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reflection helpers that copy values from a JSONObject into an object through its public setters
 * named "set" plus the capitalised field name.
 */
public class JSONParseUtils {

    private static final String TAG = JSONParseUtils.class.getSimpleName();

    private static final boolean VERBOSE = true;
    private static final boolean DEBUG = true;

    /**
     * Méthode compute
     *
     * @param o      class de l'object n'ayant pas à appliquer de transformation sur la donnée Json pour la stocker. Performance optimisée
     * @param obj    jsonObject
     * @param prod   nouvelle instance de l'objet à remplir (fonction du cas)
     * @param fields liste des fields n'ayant pas à subir de transformation particulière
     * @param list   type commun des champs (paramètre des setters)
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws JSONException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static void compute(Class<?> o, JSONObject obj, Object prod, String[] fields, Class<?> list)
            throws SecurityException, NoSuchMethodException, JSONException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        if (ConfigApp.VERBOSE) Log.v(TAG, "compute");

        Object o2;
        Method m;
        // Every field must have a setter taking the given type, even when the JSON lacks the key:
        // getMethod runs before the has() check and throws NoSuchMethodException otherwise.
        for (String field : fields) {
            // "price" becomes "setPrice"; an empty field name makes substring(0, 1) throw.
            String fieldSet = "set" + field.substring(0, 1).toUpperCase() + field.substring(1);
            m = o.getMethod(fieldSet, list);
            if (obj.has(field)) {
                o2 = null;
                // Only boolean, String and int are converted; any other type passes null to the
                // setter, which fails for a primitive parameter.
                if (list.equals(boolean.class)) {
                    o2 = obj.getBoolean(field);
                } else if (list.equals(String.class)) {
                    o2 = obj.getString(field);
                } else if (list.equals(int.class)) {
                    o2 = obj.getInt(field);
                }
                m.invoke(prod, o2);
            }
        }
    }

    /**
     * Méthode computeArray
     *
     * @param o          classe de l'objet parent à remplir, CE N'EST SURTOUT PAS LA CLASSE DU TABLEAU
     * @param obj        objet contenant les données
     * @param prod       instance de l'objet parent à remplir
     * @param classNames noms des champs de type tableau à distribuer
     * @param classes    classes des éléments des tableaux (fournissant parseFromJson)
     * @param listObject liste des tableaux à renseigner
     * @throws JSONException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */

    public static void computeArray(Class<?> o, JSONObject obj, Object prod, String[] classNames, Class[] classes,
                             List[] listObject)
            throws JSONException, SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        if (ConfigApp.VERBOSE) Log.v(TAG, "computeArray");
        // The three arrays are read in parallel by index, so classes and listObject must be at
        // least as long as classNames.
        for (int i = 0; i < classNames.length; i++) {
            String field = classNames[i];
            if (ConfigApp.VERBOSE) Log.v(TAG, "computeArray field=" + field);
            Class currentClass = classes[i];
            String fieldSet = "set" + field.substring(0, 1).toUpperCase() + field.substring(1);

            if (obj.has(field)) {
                JSONArray array = obj.getJSONArray(field);
                // An empty JSON array leaves the setter uncalled, so the target keeps whatever
                // list it already had.
                if (array.length() > 0) {
                    List p = listObject[i];
                    // The setter is looked up by the list's runtime class (ArrayList, say), not by
                    // List, so its parameter type must match that class exactly.
                    Method m = o.getMethod(fieldSet, listObject[i].getClass());
                    // The list is handed to the setter before it is filled; the elements show up
                    // in the target only if the setter keeps this same reference.
                    m.invoke(prod, p);

                    for (int j = 0; j < array.length(); j++) {
                        // Each element must be a JSONObject; any other value makes this cast throw
                        // ClassCastException.
                        JSONObject product = (JSONObject) array.get(j);
                        Object test = null;
                        Method parseFromJson = currentClass.getMethod("parseFromJson", JSONObject.class);
                        // parseFromJson must be a public static method taking a JSONObject; a null
                        // result is logged and dropped instead of added.
                        test = parseFromJson.invoke(null, product);

                        if (test != null) {
                            listObject[i].add(test);
                        } else {
                            if (ConfigApp.ERROR) Log.e(TAG, "parseFromJson product null");
                        }
                    }
                }
            }
        }
    }

    /**
     * Vérifie que l'objet contient tous les champs obligatoires.
     *
     * @param keys champs obligatoires
     * @param json objet à vérifier
     */
    public static boolean jsonObjectValid(String[] keys, JSONObject json) throws JSONException {
        if (ConfigApp.VERBOSE) Log.v(TAG, "jsonObjectValid");
        boolean valid = true;

        // Pour chaque champ critique
        for (String k : keys) {
            // On vérifie la présence du champ
            if (!json.has(k)) {
                if (ConfigApp.DEBUG) Log.d(TAG, "jsonObjectValid missing " + k);
                // Impossible à parser
                valid = false;
                // In debug builds the loop goes on so that every missing key is logged; otherwise
                // it stops at the first one.
                if (!ConfigApp.DEBUG) {
                    break;
                }
            }
        }

        // This method never returns false: a missing key ends in an exception, so callers see
        // either true or a throw.
        if (!valid) {
            // Faut l'indiquer...
            throw new JSONException("Object do not contain all mandatory fields");
        }

        return valid;
    }
}
