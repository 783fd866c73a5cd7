package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Pair;

import fr.velnerel.androkit.network.manager.exception.NoNetworkException;
import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.androkit.network.manager.processor.IProcessorQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public abstract class AbstractStreamProcessorQuery implements IProcessorQuery {

    private static final boolean DEBUG = true;
    private static final String TAG = AbstractStreamProcessorQuery.class.getSimpleName();

    private static final long serialVersionUID = 7649972913893920680L;

    /**
     * Message d'erreur levé lorque une query est "null"
     */
    private static final String ERROR_MESSAGE_NULL_ACTION = "L'action à exécuter est null";
    /**
     * Message d'erreur levé lorsque le réseau n'est pas disponible
     */
    private static final String ERROR_MESSAGE_NO_NETWORK = "Réseau indisponible, vérifiez votre connexion";
    /**
     * Charset par défaut utilisé pour les traitements vis-à-vis du server
     */
    protected static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Port utilisé par defaut pour du https
     */
    protected static final int HTTPS_DEFAULT_PORT = 443;
    /**
     * Nom du schéma pour les appels https
     */
    protected static final String SCHEME_NAME_HTTPS = "https";
    /**
     * Clé pour l'id de la query
     */
    public static final String RESULT_DATA_KEY_ID = "id";
    /**
     * Clé pour le hashCode de la query
     */
    public static final String RESULT_DATA_KEY_HASH_QUERY = "hash_query";
    /**
     * Clé pour le HttpMethod (l'action)
     */
    public static final String RESULT_DATA_KEY_HTTP_METHOD = "http_method";
    /**
     * Clé pour une action (ex: uri du handler)
     */
    public static final String RESULT_DATA_KEY_ACTION = "action";
    /**
     * Clé pour les paramètres de la requête http
     */
    public static final String RESULT_DATA_KEY_PARAMS = "params";
    /**
     * Context, nécessaire pour accéder aux ressources
     */
    protected final Context mContext;
    /**
     * Id de la query, permet de la distinguer des autres (ex: R.string.query_badge)
     */
    protected final int mId;
    /**
     * Action pour la query (ex: url)
     */
    protected final Uri mAction;
    /**
     * Méthode http à utiliser
     */
    protected final HttpMethod mMethod;
    /**
     * Charset à utiliser pour les échanges
     */
    protected final String mCharset;
    /**
     * Header http optionnels
     */
    protected final Map<String, String> mHeaders;
    /**
     * Paramètres pour la requête http
     */
    protected final Bundle mParams;
    /**
     * Gère la sécurité pour les appels en https
     */
    protected final boolean mIsSecureHttp;
    /**
     * Port à utiliser pour l'appel https
     */
    protected final int mHttpsDefaultPort;
    /**
     * Hash ou Id de la query, permet de manière unique de l'identifier (ce comparer à une autre) Il est construit à partir du toString() du uri
     * de la requête construite dans la méthode prepareQuery()
     */
    protected String mHashQuery;
    /**
     * Connecte l'activité d'origine à un ou plusieurs objets à l'aide desquels les résultats de la query peuvent être renvoyé.
     */
    protected final List<ResultReceiver> mListResultReceiver;
    /**
     * Flag permettant de savoir si la query a été annulée
     */
    protected boolean mIsCancelled;
    /**
     * Flag permettant de savoir si la query peut être exécuté
     */
    protected boolean mIsReady;
    /**
     * Requête HTTP natif d'android
     */
    protected HttpRequestBase mRequest;

    public AbstractStreamProcessorQuery(final Context context, final int id, final HttpMethod method, final Uri action,
            final Map<String, String> headers, final Bundle params, final boolean isSecureHttp, final int httpsDefaultPort, final String charset) {
        mContext = context;
        mId = id;
        mMethod = method;
        mAction = action;
        mHeaders = headers;
        mParams = params;
        mIsSecureHttp = isSecureHttp;
        mHttpsDefaultPort = httpsDefaultPort;
        mCharset = charset;

        // Init
        mListResultReceiver = new ArrayList<ResultReceiver>();
        mIsReady = false;
    }

    /**
     * Annule l'exécution de la query
     * 
     * @see fr.velnerel.androkit.network.manager.processor.IProcessorQuery#cancel()
     */
    @Override
    public void cancel() {
        // Before prepareQuery() has built mRequest, the flag alone stops processQuery().
        // Afterwards the HTTP exchange is also aborted.
        mIsCancelled = true;

        // Query are ready
        if (mRequest != null) {
            // Cancels the request request
            mRequest.abort(); // abort the HTTP request
        }
    }

    /**
     * Lance le traitement de la query
     * 
     * @see fr.velnerel.androkit.network.manager.processor.IProcessorQuery#processQuery()
     */
    @Override
    public void processQuery() {
        try {
            // The flag is re-read before each step, so a cancel() between steps skips the
            // remaining work and every callback.
            if (!mIsCancelled) {
                // Empty Url !
                if (mAction != null && !mIsCancelled) {
                    // Query not ready
                    if (!mIsReady && !mIsCancelled) {
                        // Preparation runs at most once. When prepareQuery() was already called,
                        // the stored request and hash are reused.
                        prepareQuery();
                    }

                    // Vérifie si je dispose déjà des informations correspondant au traitement à effectuer
                    if (areDataAlreadyCached(mHashQuery)) {
                        if (!mIsCancelled) {
                            // On traite les données en cache
                            processDataAlreadyCached(mHashQuery);
                        }
                    } // Sinon les données ne sont pas en cache
                    else {
                        // Est-ce qu'il y a du réseau ?
                        if (!mIsCancelled) {
                            // 3g ou wifi
                            if (isNetworkAvailable()) {
                                // Exécute la requête
                                final Pair<Integer, InputStream> result = execute();
                                // A null result is reported as code -1 with a null stream, the
                                // same shape as a response without a status line.
                                final int code = result != null ? result.first : -1;
                                final InputStream inputStream = result != null ? result.second : null;

                                processQueryResult(code, inputStream);
                            } // Réseau indisponible
                            else {
                                processQueryFailure(new NoNetworkException(ERROR_MESSAGE_NO_NETWORK));
                            }
                        }
                    }
                } // Action null
                else if (!mIsCancelled) {
                    processQueryFailure(new NullPointerException(ERROR_MESSAGE_NULL_ACTION));
                }
            }
        } catch (final Exception e) {
            // Traitement de l'erreur
            if (!mIsCancelled) {
                processQueryFailure(e);
            }
        }
    }

    /**
     * Prépare la query avant de l'exécuter réellement.<br>
     * 
     * Cette étape de préparation est utile dans les cas suivant:
     * <ul>
     * <li>Construction la HttpRequest</li>
     * <li>Lancement d'un calcul fastidieux avant de l'exécuter</li>
     * </ul>
     */
    @Override
    public void prepareQuery() throws URISyntaxException, UnsupportedEncodingException {
        // Empty Uri Url !
        if (!mIsCancelled) {
            if (mAction != null) {
                // Construction de la requête HTTP
                mRequest = buildRequest(mMethod, mAction, mHeaders, mParams);

                // Hash ou Id de la query, permet de manière unique de l'identifier (ce comparer à une autre).
                if (mRequest.getURI() != null) {
                    // The key is the decimal String.hashCode() of the full request URI. For
                    // example, a URI whose toString() is "a" gives "97", and results can be
                    // negative. Distinct URIs can collide. POST and PUT parameters travel in the
                    // body, not the URI, so two such queries to the same URL share a key whatever
                    // their parameters.
                    mHashQuery = Integer.toString(mRequest.getURI().toString().hashCode());
                }
            }

            // Tout est construit, la query peut être exécuté
            mIsReady = true;
        }
    }

    /**
     * Construction de la requête http
     * 
     * @param method
     *            la méthode utilisée (GET,POST,PUT et DELETE)
     * @param action
     *            l'uri de la requête à lancer
     * @param headers
     *            le header de la requête, peut être null
     * @param params
     *            les paramètres de la requête, peut être null
     * @return la requête http construite
     * @throws java.net.URISyntaxException
     * @throws java.io.UnsupportedEncodingException
     */
    protected HttpRequestBase buildRequest(final HttpMethod method, final Uri action, final Map<String, String> headers, final Bundle params)
            throws URISyntaxException, UnsupportedEncodingException {
        // Creates a literals in order to get the HttpMessage type (HttpPost,HttpGet...)
        HttpRequestBase request = null;

        switch (method) {
            case GET:
                request = new HttpGet();

                // Construction de la requête Http
                buildRequestWithActionAndParams(request, action, params);

                break;

            case POST:
                request = new HttpPost();

                // Convert the Uri to a valid Uri
                request.setURI(new URI(action.toString()));

                // On ne traite les paramètres et les charsets pour POST et PUT
                if (params != null) {
                    //TODO utiliser le charset mCharset...
                    // Construct a list of BasicNameValuePairs
                    final List<BasicNameValuePair> listParams = getParamsAsList(params);

                    // A non-null but empty bundle still sets a form entity, producing an empty
                    // body.
                    final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(listParams, DEFAULT_CHARSET);

                    ((HttpPost) request).setEntity(formEntity);
                }

                break;

            case PUT:
                request = new HttpPut();

                // Convert the Uri to a valid Uri
                request.setURI(new URI(action.toString()));

                // On ne traite les paramètres et les charsets pour POST et PUT
                if (params != null) {
                    //TODO utiliser le charset mCharset...
                    // Construct a list of BasicNameValuePairs
                    final List<BasicNameValuePair> listParams = getParamsAsList(params);

                    final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(listParams, DEFAULT_CHARSET);

                    ((HttpPut) request).setEntity(formEntity);
                }

                break;

            case DELETE:
                request = new HttpDelete();

                // Construction de la requête Http
                buildRequestWithActionAndParams(request, action, params);

                break;

            default:
                break;
        }

        // Ajoute le header de la requête
        if ((headers != null) && !headers.isEmpty()) {
            for (final String key : headers.keySet()) {
                final String value = headers.get(key);
                request.addHeader(key, value);
            }
        }

        return request;
    }

    /**
     * Construit un objet HttpRequest qui comprend l'url à appeler et les paramètres ajoutés à l'url (non "POST")
     * 
     * @param request
     *            le type de la requête (Http)
     * @param action
     *            l'url de la requête
     * @param params
     *            les paramètres à ajouter à l'url, peut être null
     */
    protected void buildRequestWithActionAndParams(final HttpRequestBase request, final Uri action, final Bundle params) {
        try {
            if ((request != null) && (action != null)) {
                // Ajout des paramètres si nécessaires
                Uri aUri = null;
                if (params != null) {
                    // Build the Uri with parameters
                    final Uri.Builder uriBuilder = action.buildUpon();

                    // Construct a list of BasicNameValuePairs
                    final List<BasicNameValuePair> listParams = getParamsAsList(params);

                    // Add the parameters in the Uri...
                    for (final BasicNameValuePair param : listParams) {
                        // Build the url
                        uriBuilder.appendQueryParameter(param.getName(), param.getValue());
                    }
                    // Get the built Uri
                    aUri = uriBuilder.build();
                } else {
                    aUri = action;
                }
                // Convert the Uri to a valid Uri
                request.setURI(new URI(aUri.toString()));

            }
        } catch (final URISyntaxException exception) {
            // L'uri de la requête reste non définie
        }
    }

    /**
     * Construit un client http pour l'envoie de la requête
     * 
     * @return un client http
     */
    protected HttpClient buildHttpClient() {
        // Construit le client http utilisé pour l'exécution de la requête
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Ajoute le traitement de la sécurité pour les appels https
        if (mIsSecureHttp) {
            // This registry holds only the https scheme, on mHttpsDefaultPort. With mIsSecureHttp
            // true, an http URL has no matching scheme in the client built here.
            final SchemeRegistry schemeRegistry = new SchemeRegistry();

            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            final Scheme httpsScheme = new Scheme(SCHEME_NAME_HTTPS,
                    sslSocketFactory, mHttpsDefaultPort);
            schemeRegistry.register(httpsScheme);

            final HttpParams httpParams = httpClient.getParams();

            final SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);

            // A new client and single-connection manager are built on every execute(), so no
            // connection is reused between queries.
            httpClient = new DefaultHttpClient(mgr, httpParams);
        }

        return httpClient;
    }

    /**
     * Vérifie s'il y a du réseau avant d'exécuter la requête
     * 
     * @return true s'il y a du réseau disponible afin d'exécuter la requête, false sinon
     */
    protected boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so the request can still fail in
        // execute() and reach processQueryFailure().
        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Exécute la requête
     * 
     * @throws ClientProtocolException
     * @throws IOException
     * @throws IllegalStateException
     */
    protected Pair<Integer, InputStream> execute() throws ClientProtocolException, IOException {
        // Build the client
        final HttpClient client = buildHttpClient();

        // Execute the request
        final HttpResponse response = client.execute(mRequest);

        // Get the content of the response
        final HttpEntity entity = response.getEntity();

        // Once the request has been completed, the Http response will
        // contain a valid Status Line and a valid Response Entity
        // (if a response was sent)
        final StatusLine status = response.getStatusLine();
        final int statusCode = status != null ? status.getStatusCode() : -1;

        // Get the stream
        final InputStream inputStream = entity != null ? entity.getContent() : null;

        // The stream is not closed here. It belongs to processQueryResult(), which must consume
        // and close it. The code is -1 when there is no status line, and the stream is null when
        // there is no entity.
        return new Pair<Integer, InputStream>(statusCode, inputStream);
    }

    /**
     * Construit une liste de paire d'objet (paramètre, valeur)
     * 
     * @param params
     *            les paramètres de la requête http (sous la forme d'un objet {@link android.os.Bundle})
     * @return une liste de type {@link java.util.List<BasicNameValuePair>}, peut être vide
     */
    protected static List<BasicNameValuePair> getParamsAsList(final Bundle params) {
        final List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

        // Null or empty bundles give an empty list. Entries with null values are dropped, and
        // other values are sent through toString().
        if ((params != null) && (params.size() > 0)) {
            for (final String key : params.keySet()) {
                final Object value = params.get(key);
                if (value != null) {
                    final BasicNameValuePair pair = new BasicNameValuePair(key, value.toString());

                    list.add(pair);
                }
            }
        }

        return list;
    }

    /**
     * Construit un objet de type Bundle qui sera communiqué aux objets de réception
     * 
     * @return un bundle
     */
    protected Bundle buildResultData() {
        final Bundle resultData = new Bundle();
        resultData.putInt(RESULT_DATA_KEY_ID, mId);
        // mHashQuery is null until prepareQuery() has run with a non-null action, so receivers may
        // get a null hash.
        resultData.putString(RESULT_DATA_KEY_HASH_QUERY, mHashQuery);
        resultData.putString(RESULT_DATA_KEY_HTTP_METHOD,
                mMethod.getDescription());
        resultData.putParcelable(RESULT_DATA_KEY_ACTION, mAction);
        resultData.putBundle(RESULT_DATA_KEY_PARAMS, mParams);

        return resultData;
    }

    /**
     * Notifie les receivers dans le cas d'une réussite
     * 
     * @param resultCode
     *            le code du résultat de la query à notifier aux receivers
     * @param resultData
     *            les données (résultats) de la query à notifier aux receivers
     * @see android.os.ResultReceiver#send(int, android.os.Bundle)
     */
    protected void populateQueryResult(final int resultCode, final Bundle resultData) {
        // Receivers are called in the order they were added, and all of them get the same Bundle
        // instance.
        if ((mListResultReceiver != null) && !mListResultReceiver.isEmpty()) {
            for (final ResultReceiver resultReceiver : mListResultReceiver) {
                resultReceiver.send(resultCode, resultData);
            }
        }
    }

    /**
     * Vérifie si les données existe déjà et si elles sont dans le délai de cache
     * 
     * @param hashQuery
     * @return true si les données en cache correspondantes à la requête sont accessibles, false sinon
     */
    protected boolean areDataAlreadyCached(final String hashQuery) {
        // Always false here, so processQuery() always goes to the network unless a subclass
        // overrides this.
        boolean dataAlreadyCached = false;

        // TODO Traiter le cache ici dans la classe mère
        return dataAlreadyCached;
    }

    /**
     * Traitement des données déjà en cache
     * 
     * @param hashQuery
     */
    protected void processDataAlreadyCached(final String hashQuery) {
    }

    /**
     * Traitement du résultat de la query depuis le Web Service
     * 
     * @param code
     *            le code de résultat de l'appel à la query depuis le Web Service
     * @param inputStream
     *            le stream correspondant au résultat
     */
    protected abstract void processQueryResult(final int code, final InputStream inputStream);

    /**
     * Traitement en cas d'erreur lors de l'exécution de la query. Correspond au catch des exceptions possibles
     * 
     * @param throwable
     */
    protected abstract void processQueryFailure(final Throwable throwable);

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getHashQuery() {
        return mHashQuery;
    }

    public Context getContext() {
        return mContext;
    }

    public Uri getAction() {
        return mAction;
    }

    public Bundle getParams() {
        return mParams;
    }

    public int getHttpsDefaultPort() {
        return mHttpsDefaultPort;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public boolean isSecureHttp() {
        return mIsSecureHttp;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public HttpRequestBase getRequest() {
        return mRequest;
    }

    /**
     * Notifie les receivers
     * 
     * @param code
     * @param resultData
     */
    protected void bulkResultReceiverSend(final int code, final Bundle resultData) {
        // Notifie les receivers !
        for (final ResultReceiver receiver : mListResultReceiver) {
            receiver.send(code, resultData);
        }
    }

    /**
     * @return the listResultReceiver
     */
    public List<ResultReceiver> getListResultReceiver() {
        return mListResultReceiver;
    }

    /**
     * Ajoute un nouveau resultreceiver à exécuter en cas de retour de succès ou d'erreur
     * 
     * @param toAdd
     *            le nouvelle resultreceiver à ajouter
     * @return {@link java.util.List#add(Object)}
     */
    public boolean addResultReceiver(final ResultReceiver toAdd) {
        // Duplicates are accepted, and a receiver added twice is notified twice per result.
        return mListResultReceiver.add(toAdd);
    }

    /**
     * Supprime le resultreceiver passé en paramètre
     * 
     * @param toRemove
     *            le resultreceiver à supprimer
     * @return {@link java.util.List#remove(Object)}
     */
    public boolean removeResultReceiver(final ResultReceiver toRemove) {
        // Removes only the first occurrence of a receiver added more than once.
        return mListResultReceiver.remove(toRemove);
    }

    /**
     * Supprime tous les objets ResultResceiver présent dans la collection donnée
     * 
     * @param collection
     *            : la collection à supprimer, NPE s'il est null
     * @return {@link java.util.List#removeAll(java.util.Collection)}
     */
    public boolean removeAllResultReceiver(final List<ResultReceiver> collection) {
        return mListResultReceiver.removeAll(collection);
    }

    /**
     * Supprime tous les resultreceiver
     */
    public void clearResultReceivers() {
        mListResultReceiver.clear();
    }

    /**
     * The hash mixes mutable state (mHashQuery, mRequest, mIsReady, mIsCancelled and the receiver
     * list). It changes after prepareQuery(), cancel() or any receiver change, so an instance
     * stored in a hash-based collection before those calls will not be found afterwards.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((mAction == null) ? 0 : mAction.hashCode());
        result = (prime * result) + ((mCharset == null) ? 0 : mCharset.hashCode());
        result = (prime * result) + ((mContext == null) ? 0 : mContext.hashCode());
        result = (prime * result) + ((mHashQuery == null) ? 0 : mHashQuery.hashCode());
        result = (prime * result) + ((mHeaders == null) ? 0 : mHeaders.hashCode());
        result = (prime * result) + mHttpsDefaultPort;
        result = (prime * result) + mId;
        result = (prime * result) + (mIsCancelled ? 1231 : 1237);
        result = (prime * result) + (mIsReady ? 1231 : 1237);
        result = (prime * result) + (mIsSecureHttp ? 1231 : 1237);
        result = (prime * result) + ((mListResultReceiver == null) ? 0 : mListResultReceiver.hashCode());
        result = (prime * result) + ((mMethod == null) ? 0 : mMethod.hashCode());
        result = (prime * result) + ((mParams == null) ? 0 : mParams.hashCode());
        result = (prime * result) + ((mRequest == null) ? 0 : mRequest.hashCode());

        return result;
    }

    /**
     * Uses the same mutable fields as hashCode(), so two queries built with identical arguments
     * stop being equal once only one of them has been prepared or cancelled.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean equals = false;
        if (this == obj) {
            equals = true;
        } else if (obj == null) {
            equals = false;
        } else if (!(obj instanceof AbstractStreamProcessorQuery)) {
            equals = false;
        } else {
            final AbstractStreamProcessorQuery other = (AbstractStreamProcessorQuery) obj;
            if (mAction == null) {
                if (other.mAction != null) {
                    return false;
                }
            } else if (!mAction.equals(other.mAction)) {
                return false;
            }
            if (mCharset == null) {
                if (other.mCharset != null) {
                    return false;
                }
            } else if (!mCharset.equals(other.mCharset)) {
                return false;
            }
            if (mContext == null) {
                if (other.mContext != null) {
                    return false;
                }
            } else if (!mContext.equals(other.mContext)) {
                return false;
            }
            if (mHashQuery == null) {
                if (other.mHashQuery != null) {
                    return false;
                }
            } else if (!mHashQuery.equals(other.mHashQuery)) {
                return false;
            }
            if (mHeaders == null) {
                if (other.mHeaders != null) {
                    return false;
                }
            } else if (!mHeaders.equals(other.mHeaders)) {
                return false;
            }
            if (mHttpsDefaultPort != other.mHttpsDefaultPort) {
                return false;
            }
            if (mId != other.mId) {
                return false;
            }
            if (mIsCancelled != other.mIsCancelled) {
                return false;
            }
            if (mIsReady != other.mIsReady) {
                return false;
            }
            if (mIsSecureHttp != other.mIsSecureHttp) {
                return false;
            }
            if (mListResultReceiver == null) {
                if (other.mListResultReceiver != null) {
                    return false;
                }
            } else if (!mListResultReceiver.equals(other.mListResultReceiver)) {
                return false;
            }
            if (mMethod != other.mMethod) {
                return false;
            }
            if (mParams == null) {
                if (other.mParams != null) {
                    return false;
                }
            } else if (!mParams.equals(other.mParams)) {
                return false;
            }
            if (mRequest == null) {
                if (other.mRequest != null) {
                    return false;
                }
            } else if (!mRequest.equals(other.mRequest)) {
                return false;
            }
            equals = true;
        }

        return equals;
    }

    @Override
    public int compareTo(final IProcessorQuery another) {
        // this, smaller than another = -1
        // this, same as another = 0
        // this, greater than another = 1
        final int result = -1;
        // A null hash sorts after a non-null one, and two null hashes compare as equal. Every
        // other case, including a query of another type or a null hash only on the other side,
        // yields -1.
        if ((another != null) && (another instanceof AbstractStreamProcessorQuery)) {
            final AbstractStreamProcessorQuery anotherProcessorQuery = (AbstractStreamProcessorQuery) another;
            // Compare les hashquery
            if (mHashQuery == null) {
                return anotherProcessorQuery.mHashQuery != null ? 1 : 0;
            }
            if (anotherProcessorQuery.mHashQuery != null) {
                return mHashQuery.compareTo(anotherProcessorQuery.mHashQuery);
            }
        }

        return result;
    }
}
