package fr.velnerel.androkit.network.manager.processor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Pair;

import fr.velnerel.androkit.network.manager.exception.NoNetworkException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Classe abstraite qui gère une requête http et son exécution, et transmet le résultat où vous le souhaitez grâce
 * à un {@link ResultReceiver}
 */
public abstract class AbstractProcessorQuery implements IProcessorQuery {

    private static final long serialVersionUID = 7649972913893920680L;
    private static final String TAG = AbstractProcessorQuery.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String ERROR_MESSAGE_NO_NETWORK = "Réseau indisponible, vérifiez votre connexion";
    private static final String ERROR_MESSAGE_NULL_ACTION = "L'action à exécuter est null";

    public static final String RESULT_DATA_KEY_ID = "id";
    public static final String RESULT_DATA_KEY_HASH_QUERY = "hash_query";
    public static final String RESULT_DATA_KEY_HTTP_METHOD = "http_method";
    public static final String RESULT_DATA_KEY_ACTION = "action";
    public static final String RESULT_DATA_KEY_PARAMS = "params";

    protected static final String SCHEME_NAME_HTTPS = "https";
    protected static final int HTTPS_DEFAULT_PORT = 443;
    protected static final String DEFAULT_CHARSET = HTTP.UTF_8;

    /**
     * Identifie de manière unique la requête
     */
    protected final int mId;

    /**
     * Contexte initial
     */
    protected final Context mContext;

    /**
     * URL de l'action
     */
    protected final Uri mAction;

    /**
     * Type de méthode HTTP
     */
    protected final HttpMethod mMethod;

    /**
     * Headers de la requête HTTP
     */
    protected final Map<String, String> mHeaders;

    /**
     * Paramètres à envoyer avec la requête
     */
    protected final Bundle mParams;

    /**
     * Indique si la requête doit être exécuté en https
     */
    protected final boolean mIsSecureHttp;

    /**
     * Port https utilisé si nécessaire
     */
    protected final int mHttpsDefaultPort;

    /**
     * Charset par défaut utilisé
     */
    protected final String mCharset;

    /**
     * Hash de la requête http
     */
    protected String mHashQuery;

    /**
     * Indique si cette requête a été annulée
     */
    protected volatile boolean mIsCancelled;

    /**
     * Liste d'écouteurs souhaitant être alertés quand la requête produit une erreur ou a un résultat
     */
    protected final List<ResultReceiver> mListResultReceiver;

    /**
     * Requête http à exécuter
     */
    protected volatile HttpRequestBase mRequest;

    /**
     * Indique si la requête http est prête à être exécutée
     */
    protected boolean mIsReady;

    /**
     * Constructeur par défaut d'une requête HTTP
     *
     * @param context          contexte initial
     * @param id               ID de la requête
     * @param method           type de méthode HTTP
     * @param action           action à appeler
     * @param headers          Headers de la requête http
     * @param params           paramètres souhaités pour cette requête
     * @param isSecureHttp     utilisation de https si true
     * @param httpsDefaultPort port https utilisé si nécessaire
     * @param charset          charset par défaut utilisé
     */
    public AbstractProcessorQuery(final Context context, final int id, final HttpMethod method,
                                  final Uri action, final Map<String, String> headers, final Bundle params,
                                  final boolean isSecureHttp, final int httpsDefaultPort, final String charset) {
        super();

        mContext = context;
        mId = id;
        mMethod = method;
        mAction = action;
        mHeaders = headers;
        mParams = params;
        mIsSecureHttp = isSecureHttp;
        mHttpsDefaultPort = httpsDefaultPort;
        mCharset = charset;
        mListResultReceiver = new ArrayList<ResultReceiver>();
        mIsReady = false;
    }

    @Override
    public void cancel() {

        mIsCancelled = true;
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    /**
     * Any exception, including a NullPointerException from a null method, is handed to
     * processQueryFailure. Nothing is reported once the query is cancelled, so a cancelled query
     * may end without any callback.
     */
    @Override
    public void processQuery() {

        try {
            if (!mIsCancelled) {
                if (mAction != null && !mIsCancelled) {
                    // Runs prepareQuery only once; later calls reuse the request and hash already
                    // built.
                    if (!mIsReady && !mIsCancelled) {
                        prepareQuery();
                    }

                    // The hash is null when the request has no URI, and that null is passed to the
                    // cache check.
                    if (areDataAlreadyCached(mHashQuery)) {
                        if (!mIsCancelled) {
                            processDataAlreadyCached(mHashQuery);
                        }
                    } else {
                        if (!mIsCancelled) {

                            if (isNetworkAvailable()) {
                                Pair<Integer, String> result = execute();

                                // -1 stands for "no status", when execute returns no result or the
                                // response has no status line.
                                int httpReponseCode = -1;
                                if (result != null) {
                                    httpReponseCode = result.first;
                                }

                                final String jsonResponse;
                                if (result != null) {
                                    jsonResponse = result.second;
                                } else {
                                    jsonResponse = null;
                                }

                                processQueryResult(httpReponseCode, jsonResponse);
                            } else {
                                processQueryFailure(new NoNetworkException(ERROR_MESSAGE_NO_NETWORK));
                            }
                        }
                    }
                } else {
                    if (!mIsCancelled) {
                        // A null action is reported as a NullPointerException carrying a readable
                        // message instead of failing later while the request is built.
                        processQueryFailure(new NullPointerException(ERROR_MESSAGE_NULL_ACTION));
                    }
                }
            }
        } catch (Exception e) {
            if (!mIsCancelled) {
                processQueryFailure(e);
            }
        }
    }

    @Override
    public void prepareQuery() throws URISyntaxException, UnsupportedEncodingException {

        if (!mIsCancelled) {
            if (mAction != null) {
                // Construction de la requête HTTP que l'on va exécuter
                mRequest = buildRequest(mMethod, mAction, mHeaders, mParams);

                // The hash is the decimal form of String.hashCode of the full URI, query string
                // included, so the same action with the same parameters in the same order gives
                // the same hash.
                if (mRequest.getURI() != null) {
                    mHashQuery = Integer.toString(mRequest.getURI().toString().hashCode());
                }
            }

            // The query is marked ready even without an action, so prepareQuery does not run
            // again.
            mIsReady = true;
        }
    }

    /**
     * Construit une requête http selon la méthode demandée, l'action et les paramètres demandés
     *
     * @param method  type de méthode HTTP à exécuter
     * @param action  action à appeler
     * @param headers headers de la requête http
     * @param params  paramètres souhaités pour la requête
     * @return requête HTTP construite
     * @throws URISyntaxException           si l'uri de la requête est invalide
     * @throws UnsupportedEncodingException si l'encondage n'est pas supporté
     */
    protected HttpRequestBase buildRequest(final HttpMethod method, final Uri action,
                                           final Map<String, String> headers, final Bundle params) throws URISyntaxException,
            UnsupportedEncodingException {

        HttpRequestBase request = null;

        // Any method not listed leaves the request null, and adding headers afterwards then throws
        // NullPointerException.
        switch (method) {
            case GET:
                // on construit la requête GET avec l'action et les paramètres
                request = new HttpGet();
                buildRequestWithActionAndParams(request, action, params);
                break;

            case POST:
                request = new HttpPost();
                request.setURI(new URI(action.toString()));

                if (params != null) {
                    // Form body encoded in mCharset.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getParamsAsList(params), mCharset);
                    ((HttpPost) request).setEntity(entity);
                }
                break;

            case PUT:
                request = new HttpPut();
                request.setURI(new URI(action.toString()));

                if (params != null) {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getParamsAsList(params), mCharset);
                    ((HttpPut) request).setEntity(entity);
                }
                break;

            case DELETE:
                request = new HttpDelete();
                buildRequestWithActionAndParams(request, action, params);
                break;

            default:
                break;
        }

        // on ajoute les headers à la requête le cas échéant
        if (headers != null && !headers.isEmpty()) {

            // Each header is added, so a header the request already has is kept as well, not
            // replaced.
            final Set<String> names = headers.keySet();
            for (String name : names) {
                String value = headers.get(name);
                request.addHeader(name, value);
            }
        }

        return request;
    }

    /**
     * Construit une requête http selon l'action et les paramètres souhaités et la méthode de la requête
     *
     * @param request requête encore non définie (méthode GET ou DELETE) et sera modifiée à la fin de
     *                la méthode
     * @param action  action à appeler
     * @param params  paramètres souhaités et leurs valeurs
     */
    protected void buildRequestWithActionAndParams(final HttpRequestBase request, final Uri action,
                                                   final Bundle params) {

        if (request != null && action != null) {
            try {
                Uri tempAction = action;
                if (params != null) {
                    Uri.Builder builderAction = tempAction.buildUpon();

                    // on ajoute les paramètres à l'uri de la requête
                    final List<BasicNameValuePair> listParams = getParamsAsList(params);
                    for (BasicNameValuePair param : listParams) {
                        builderAction.appendQueryParameter(param.getName(), param.getValue());
                    }

                    tempAction = builderAction.build();
                }
                // The URI is rebuilt from the action every time, so calling this twice does not
                // add the parameters twice.
                request.setURI(new URI(tempAction.toString()));
            } catch (URISyntaxException e) {
                // uri invalide : la requête garde son uri précédente
            }
        }
    }

    /**
     * Construit le client http à utiliser pour exécuter la requête
     * </br>
     * Implémentation d'un client http custom pour supporter https
     *
     * @return client http à utiliser pour la requête
     */
    protected HttpClient buildHttpClient() {

        // A new client is created for each execution; no connections are reused between queries.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // With HTTPS only the "https" scheme is registered, on mHttpsDefaultPort, so plain http
        // URLs cannot be run by this client.
        if (mIsSecureHttp) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();

            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme(SCHEME_NAME_HTTPS, sslSocketFactory, mHttpsDefaultPort));
            HttpParams httpParams = httpClient.getParams();
            // A single-connection manager is enough because each client runs just one request.
            SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);

            httpClient = new DefaultHttpClient(mgr, httpParams);
        }

        return httpClient;
    }

    /**
     * Indique si un réseau est disponible et actif
     *
     * @return true si un réseau est disponible et actif, false sinon
     */
    protected boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // isConnectedOrConnecting also counts a network that is still connecting, so the request
        // may start before the link is usable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Exécute la requête http et retourne le résultat si possible
     *
     * @return réponse de la requête et son code http résultant
     * @throws ClientProtocolException en cas d'erreur pendant l'exécution de la requete
     * @throws IOException             en cas d'exception IO
     */
    protected Pair<Integer, String> execute() throws ClientProtocolException, IOException {

        final HttpClient httpClient = buildHttpClient();
        // Runs on the calling thread and blocks until the response arrives; abort() from cancel()
        // can interrupt it.
        final HttpResponse response = httpClient.execute(mRequest);
        final HttpEntity entity = response.getEntity();
        final StatusLine statusLine = response.getStatusLine();

        int httpReponseCode = -1;

        if (statusLine != null) {
            httpReponseCode = statusLine.getStatusCode();
        }

        final String jsonResponse;

        if (entity != null) {
            // The body is decoded with mCharset, which EntityUtils uses when the response names no
            // charset.
            jsonResponse = EntityUtils.toString(entity, mCharset);
        } else {
            jsonResponse = null;
        }

        return new Pair<Integer, String>(httpReponseCode, jsonResponse);
    }

    /**
     * Retourne le bundle fournit sous la forme d'une liste de couples de strings
     *
     * @param params bundle à convertir
     * @return liste de paires clef/valeur contenu dans le bundle
     */
    protected static List<BasicNameValuePair> getParamsAsList(final Bundle params) {

        final List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();

        // construction de la liste des paramètres à ajouter à la requête
        if (params != null && params.size() > 0) {
            final Set<String> keys = params.keySet();
            for (String key : keys) {
                // Values are turned into strings with toString, so nested types produce whatever
                // their toString returns; null values are left out.
                final Object value = params.get(key);
                if (value != null) {
                    paramsList.add(new BasicNameValuePair(key, value.toString()));
                }
            }
        }

        return paramsList;
    }

    /**
     * Construit le résultat à envoyer aux {@link ResultReceiver} en cas de complétion de la requête (réussite
     * ou d'échec)
     *
     * @return bundle contenant les informations liées à la requête pour le traitement du résultat
     */
    protected Bundle buildResultData() {

        // A new Bundle is built on every call; the params Bundle is put in by reference.
        Bundle resultData = new Bundle();

        resultData.putInt(RESULT_DATA_KEY_ID, mId);
        resultData.putString(RESULT_DATA_KEY_HASH_QUERY, mHashQuery);
        resultData.putString(RESULT_DATA_KEY_HTTP_METHOD, mMethod.getDescription());
        resultData.putParcelable(RESULT_DATA_KEY_ACTION, mAction);
        resultData.putBundle(RESULT_DATA_KEY_PARAMS, mParams);

        return resultData;
    }

    /**
     * Transmet le résultat de la réponse de la requête aux écouteurs.
     *
     * @param resultCode code du résultat envoyé aux écouteurs (résultat succès/échec dépend du traitement souhaité)
     * @param resultData résultat envoyé à tous les écouteurs de résultat
     */
    protected void populateQueryResult(final int resultCode, final Bundle resultData) {

        // Every receiver gets the same Bundle instance.
        if (mListResultReceiver != null && !mListResultReceiver.isEmpty()) {
            for (ResultReceiver resultReceiver : mListResultReceiver) {
                resultReceiver.send(resultCode, resultData);
            }
        }
    }

    /**
     * Indique si les données souhaitées pour la requête existent déjà dans le cache (selon son
     * implémentation).
     *
     * @param hashQuery identifie de manière unique la requête http
     * @return true si les données pour cette requête sont déjà disponibles dans le cache
     */
    protected boolean areDataAlreadyCached(final String hashQuery) {

        // The cache is never used by default; subclasses override both this method and
        // processDataAlreadyCached.
        return false;
    }

    /**
     * Traite les données déjà disponibles concernant cette requête http
     *
     * @param hashQuery identifie de manière unique la requête http
     */
    protected void processDataAlreadyCached(final String hashQuery) {
    }

    /**
     * Traite le résultat de la requête et ses données suite aux événements de réussite
     * ou d'échec de cette requête.
     * </br>
     * Pour un traitement spécifié des données (sauvegarde, etc) il vous suffit d'overrider cette
     * méthode et de parser le résultat selon vos besoins puis appeler {@link
     * AbstractProcessorQuery#populateQueryResult(int, Bundle)}
     */
    protected abstract void processQueryResult(final int httpReponseCode, final String jsonResponse);

    /**
     * Traite l'échec de la requête et les données qui y sont liées
     * Pour un traitement spécifié des données (sauvegarde, etc) il vous suffit d'overrider cette
     * méthode et de traiter l'exception selon vos besoins puis appeler {@link
     * AbstractProcessorQuery#populateQueryResult(int, Bundle)}
     */
    protected abstract void processQueryFailure(final Throwable t);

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
     * Envoi le résultat de la requête aux écouteurs enregistrés
     *
     * @param resultCode code du résultat de la requête
     * @param resultData données du résultat
     */
    protected void bulkResultReceiverSend(final int resultCode, final Bundle resultData) {

        // Does the same as populateQueryResult without the empty check.
        for (ResultReceiver resultReceiver : mListResultReceiver) {
            resultReceiver.send(resultCode, resultData);
        }
    }

    /**
     * @return la liste des écouteurs du résultat
     */
    public List<ResultReceiver> getListResultReceiver() {
        return mListResultReceiver;
    }

    public boolean addResultReceiver(final ResultReceiver resultReceiver) {

        return mListResultReceiver.add(resultReceiver);
    }

    public boolean removeResultReceiver(final ResultReceiver resultReceiver) {

        return mListResultReceiver.remove(resultReceiver);
    }

    public boolean removeAllResultReceiver(final List<ResultReceiver> resultReceiver) {

        return mListResultReceiver.removeAll(resultReceiver);
    }

    public void clearResultReceivers() {

        mListResultReceiver.clear();
    }

    /**
     * Depends on mutable state (cancelled, ready, hash, request, receivers), so the hash changes
     * once the query is prepared or cancelled.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAction == null) ? 0 : mAction.hashCode());
        result = prime * result + ((mCharset == null) ? 0 : mCharset.hashCode());
        result = prime * result + ((mContext == null) ? 0 : mContext.hashCode());
        result = prime * result + ((mHashQuery == null) ? 0 : mHashQuery.hashCode());
        result = prime * result + ((mHeaders == null) ? 0 : mHeaders.hashCode());
        result = prime * result + mHttpsDefaultPort;
        result = prime * result + mId;
        result = prime * result + (mIsCancelled ? 1231 : 1237);
        result = prime * result + (mIsReady ? 1231 : 1237);
        result = prime * result + (mIsSecureHttp ? 1231 : 1237);
        result = prime * result + ((mListResultReceiver == null) ? 0 : mListResultReceiver.hashCode());
        result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
        result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
        result = prime * result + ((mRequest == null) ? 0 : mRequest.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        boolean isEquals = true;

        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (!(obj instanceof AbstractProcessorQuery)) {
            isEquals = false;
        } else {
            AbstractProcessorQuery other = (AbstractProcessorQuery) obj;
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
        }

        return isEquals;
    }

    /**
     * Orders by hash string, with a null hash last. Anything that is not an
     * AbstractProcessorQuery, including null, gives -1.
     */
    @Override
    public int compareTo(IProcessorQuery another) {

        // La comparaison est basée sur les hashQuery

        int result = -1;

        if (another != null && another instanceof AbstractProcessorQuery) {
            AbstractProcessorQuery otherAbstractProcessorQuery = (AbstractProcessorQuery) another;
            if (mHashQuery == null) {
                if (otherAbstractProcessorQuery.mHashQuery != null) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                if (otherAbstractProcessorQuery.mHashQuery != null) {
                    result = mHashQuery.compareTo(otherAbstractProcessorQuery.mHashQuery);
                } else {
                    result = -1;
                }
            }
        }

        return result;
    }

}
