/*
 * Carries a server status plus the visit references; setVrefs keeps its own copy of the list it
 * receives.
 */
package fr.velnerel.fourmis.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Statut et références des visites de l'utilisateur
 */
public class DataVisites extends Data {

    private ArrayList<String> mVrefs = null;

    public List<String> getVrefs() {
        return mVrefs;
    }

    public void setVrefs(List<String> vrefs) {
        this.mVrefs = new ArrayList<String>(vrefs);
    }
}
