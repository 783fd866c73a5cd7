package fr.velnerel.fourmis.model;

import java.util.ArrayList;

/**
 * Statut et identifiants des questions publiées ; les identifiants restent null tant que la
 * réponse n'a pas été lue en entier.
 */
public class DataExpertQuestionsIds extends Data {

    private ArrayList<Integer> mIds = null;

    /**
     * null means the response was not read to the end, not that it listed no ids.
     */
    public ArrayList<Integer> getIds() {
        return mIds;
    }

    public void setIds(ArrayList<Integer> ids) {
        this.mIds = ids;
    }
}
