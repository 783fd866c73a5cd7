/*
 * Maps annotated fields of model subclasses to database columns by reflection, in both directions.
 * initFromCursor copies the cursor's current row into those fields, and getAnnotationContentValues
 * copies the field values into a ContentValues keyed by column name. Both get their field/column
 * pairs from initAnnotationData. That method scans each concrete class once and keeps the result
 * in a static map shared by all instances.
 */
package fr.velnerel.fourmis.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import fr.velnerel.fourmis.OKDatabaseColumn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/*
 Classe abstraite dont les classes des elements de la bdd doivent heriter
 Elle permet de factoriser un maximum d'action (initialisation a partir d'une requête gérée en annotation)
 */
public abstract class OKDatabaseElement {
    //Constante

    private static final String TAG = OKDatabaseElement.class.getSimpleName();

    //Attribut
    private static HashMap<Class<?>, ArrayList<Pair<Field, String>>> mFieldsOkDatabaseColumn = null;

    /**
     Renseignement des attributs via un curseur
     */
    public void initFromCursor(Cursor c) {
        // Any exception, from the cursor or from Field.set, ends the loop; fields already set keep
        // their new values and the rest keep their old ones.
        try {
            ArrayList<Pair<Field, String>> listAnnotation = initAnnotationData();

            for (Pair<Field, String> p : listAnnotation) {
                Class<?> typeClass = p.first.getType();

                // The check is against the field's declared type, so an Object or CharSequence
                // field also takes this branch and is read as a string.
                if (typeClass.isAssignableFrom(String.class)) {
                    p.first.set(this, c.getString(c.getColumnIndex(p.second)));
                } else if (typeClass.isAssignableFrom(Integer.class) || typeClass.isAssignableFrom(int.class)) {
                    // Field.set unboxes the Integer returned here when the field is a primitive
                    // int.
                    p.first.set(this, c.getInt(c.getColumnIndex(p.second)));
                } else if (typeClass.isAssignableFrom(Long.class) || typeClass.isAssignableFrom(long.class)) {
                    p.first.set(this, c.getLong(c.getColumnIndex(p.second)));
                } else if (typeClass.isAssignableFrom(Double.class) || typeClass.isAssignableFrom(double.class)) {
                    p.first.set(this, c.getDouble(c.getColumnIndex(p.second)));
                } else if (typeClass.isAssignableFrom(Float.class) || typeClass.isAssignableFrom(float.class)) {
                    p.first.set(this, c.getFloat(c.getColumnIndex(p.second)));
                } else if (typeClass.isAssignableFrom(Boolean.class) || typeClass.isAssignableFrom(boolean.class)) {
                    // The column is read as an integer and only 1 gives true; 0, 2 or -1 all give
                    // false.
                    p.first.set(this, c.getInt(c.getColumnIndex(p.second)) == 1);
                }
            }
        } catch (Exception e) {
            // erreur ignorée : l'initialisation s'arrête
        }
    }

    /**
     Récupération d'un ContentValues à partir de l'object courant
     */
    public ContentValues getAnnotationContentValues() {
        // Created outside the try so that the values collected before any failure are still
        // returned.
        ContentValues cv = new ContentValues();
        try {
            ArrayList<Pair<Field, String>> listAnnotation = initAnnotationData();

            Object o;
            for (Pair<Field, String> p : listAnnotation) {
                // Primitive fields come back boxed (an int as Integer), which is what lets the
                // instanceof chain below match them.
                o = p.first.get(this);

                // A null field value matches no branch, so its column is left out of the map
                // instead of being put as null.
                if (o instanceof String) {
                    cv.put(p.second, (String) o);
                } else if (o instanceof Integer) {
                    cv.put(p.second, (Integer) o);
                } else if (o instanceof Long) {
                    cv.put(p.second, (Long) o);
                } else if (o instanceof Double) {
                    cv.put(p.second, (Double) o);
                } else if (o instanceof Float) {
                    cv.put(p.second, (Float) o);
                } else if (o instanceof Boolean) {
                    // initFromCursor reads this column back by comparing the stored integer with
                    // 1.
                    cv.put(p.second, (Boolean) o);
                }
            }
        } catch (Exception e) {
            // erreur ignorée : on renvoie les valeurs déjà récupérées
        }
        return cv;
    }

    public ContentValues getContentValues() {
        // Subclasses can override this to add or change values while still reusing the annotation
        // mapping.
        return getAnnotationContentValues();
    }

    /**
     Initialisation des informations d'annotation de la classe courante (mises en cache)
     @return liste des couples champ / nom de colonne correspondant à l'élement courant
     */
    private ArrayList<Pair<Field, String>> initAnnotationData() {
        if (mFieldsOkDatabaseColumn == null) {
            mFieldsOkDatabaseColumn = new HashMap<Class<?>, ArrayList<Pair<Field, String>>>();
        }

        Class<?> classe = this.getClass();
        ArrayList<Pair<Field, String>> listDataCurrentClasse = mFieldsOkDatabaseColumn.get(classe);

        if (listDataCurrentClasse == null) {
            listDataCurrentClasse = new ArrayList<Pair<Field, String>>();

            // The list is registered before it is filled, so every later call for this class gets
            // this same list object.
            mFieldsOkDatabaseColumn.put(classe, listDataCurrentClasse);

            // Only fields declared on the concrete class are scanned, not inherited ones, so a
            // subclass of a model would not pick up its parent's columns.
            for (Field f : classe.getDeclaredFields()) {
                // Needed because the mapped fields are private; without it Field.get and Field.set
                // would throw and the cursor and ContentValues methods would stop at their first
                // field.
                f.setAccessible(true);

                OKDatabaseColumn okDatabaseColumn = f.getAnnotation(OKDatabaseColumn.class);
                if (okDatabaseColumn != null) {
                    // For Question this gives identifier, label and idpreviousReponse; mReponses
                    // has no annotation and is never read from or written to the database.
                    listDataCurrentClasse.add(new Pair<Field, String>(f, okDatabaseColumn.value()));
                }
            }
        }

        return listDataCurrentClasse;
    }
}
