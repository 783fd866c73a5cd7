package fr.velnerel.androkit.network.manager.processor;

/**
 * Méthodes HTTP gérées par les requêtes
 */
public enum HttpMethod {
    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

    private final String mDescription;

    private HttpMethod(String description) {
        mDescription = description;
    }

    /**
     * @return le nom du verbe HTTP
     */
    public String getDescription() {
        // Same text as name(), for example "GET" for GET.
        return mDescription;
    }
}
