package fr.velnerel.fourmis.model;

/**
 * Résultat d'une réponse du serveur, qui dit si son statut signale une erreur
 */
public interface ErrorInterface {

    /**
     * Data implements this: every status other than 200 is an error.
     */
    boolean isError();
}
