package fr.velnerel.fourmis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Permet de rendre public une variable pour la DB
 * Exemple :
 * <pre>
 * {@code @OKDatabaseColumn}(StatsManager.LAYOUT_ACTION_NAME)
 * final int actionName;
 * </pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OKDatabaseColumn {
    String value();
}
