/*
 * Checked exception signalling that no network is available; each of the four constructors passes
 * its message and cause straight to Exception. Because it is checked, code that throws it must
 * catch or declare it.
 */
package fr.velnerel.androkit.network.manager.exception;

/**
 * Exception quand aucun réseau n'est disponible
 */
public class NoNetworkException extends Exception {

    private static final long serialVersionUID = -5415188432599980360L;
    private static final String TAG = NoNetworkException.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String CONSTRUCTOR_NO_NETWORK_EXCEPTION = "Constructor NoNetworkException";

    public NoNetworkException() {
        super();
    }

    public NoNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoNetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NoNetworkException(Throwable throwable) {
        super(throwable);
    }
}
