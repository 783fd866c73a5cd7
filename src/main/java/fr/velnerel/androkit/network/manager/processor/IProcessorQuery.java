package fr.velnerel.androkit.network.manager.processor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

/**
 * Interface pour une requête HTTP
 */
public interface IProcessorQuery extends Serializable, Comparable<IProcessorQuery> {

    /**
     * Cherche à répondre à cette requête, et à retourner le résultat ou une erreur
     * <p/>
     * Une sous-classe d'abstraction peut être trouvée dans {@link AbstractProcessorQuery} pour permettre
     * de créer une implémentation custom en fonction de vos besoins
     */
    void processQuery();

    /**
     * Construit la requête HTTP associée à cette instance de requête de requêtage réseau
     *
     * @throws URISyntaxException           en cas d'erreur dans l'uri de la requête HTTP
     * @throws UnsupportedEncodingException en cas de problème d'encodage de caractères
     */
    void prepareQuery() throws URISyntaxException, UnsupportedEncodingException;

    /**
     * Annule cette requête
     */
    void cancel();

    /**
     * Identifie de manière unique cette requête HTTP auprès des autres
     *
     * @return ID de la requête HTTP
     */
    int getId();

    /**
     * Identifie unique de la requête HTTP, différent de l'id qui doit lui être unique.
     *
     * @return le hash de la requête HTTP
     */
    String getHashQuery();

}
