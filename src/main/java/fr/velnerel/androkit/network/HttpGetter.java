package fr.velnerel.androkit.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Téléchargement HTTP GET d'un flux, avec délais de connexion et de lecture
 */
public class HttpGetter {

    protected Context mContext;

    protected InputStream mInputStream;

    private int mConnectTimeout;

    private int mReadTimeout;

    private HttpURLConnection mConnection;

    public HttpGetter(Context context) {
        mContext = context;
    }

    /**
     * @param connectTimeout connection timeout in milliseconds
     * @param readTimeout    read timeout in milliseconds
     */
    void init(int connectTimeout, int readTimeout) {
        // Before init, both timeouts are 0, which HttpURLConnection treats as no timeout.
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
    }

    /**
     * @return the body of the response to a GET of this url, or null on any failure
     */
    protected InputStream download(String url) {
        try {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setConnectTimeout(mConnectTimeout);
            mConnection.setReadTimeout(mReadTimeout);
            // getResponseCode sends the request. Any status but 200, including other 2xx codes,
            // disconnects and returns null.
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mConnection.disconnect();
                return null;
            }
            // The connection stays open while the stream is read. cleanup disconnects it.
            return mConnection.getInputStream();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Closes the current stream and its connection.
     */
    void cleanup() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                // flux déjà fermé
            }
            // Fields are nulled, so calling cleanup again does nothing.
            mInputStream = null;
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
