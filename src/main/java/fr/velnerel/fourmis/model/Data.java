package fr.velnerel.fourmis.model;

/**
 * Statut d'une réponse du serveur : sa description et son code
 */
public class Data implements ErrorInterface {

    /**
     * Code de statut d'une réponse réussie
     */
    public static final int STATUS_OK = 200;

    private String mErreurDesc;

    /**
     * Stays 0 until setStatus is called, and isError counts 0 as an error.
     */
    private int mStatus;

    public Data() {
    }

    public void setErreurDesc(String erreurDesc) {
        this.mErreurDesc = erreurDesc;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Any status other than 200, including a response without status, is an error.
     */
    @Override
    public boolean isError() {
        return mStatus != STATUS_OK;
    }
}
