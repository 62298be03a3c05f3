/*
 * Wraps one pooled Apache HttpClient for the app's REST calls. Each public execute method first
 * checks connectivity, then builds a request through createRequest or the image builder, runs it,
 * and turns the response into raw text, a parsed entity or list, or a thrown APIException. A
 * single instance from getInstance holds the client, the key and secret, the package name and the
 * error texts. setBasicHeaders reads the key and secret each time a request is built, so the
 * setters affect every later request. An optional HttpErrorListener is told about error statuses
 * just before the matching APIException is thrown.
 */
package com.api.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.api.listener.HttpErrorListener;
import com.api.model.APIException;
import com.api.model.BaseEntity;
import com.api.network.parser.MOJsonParser;
import com.api.utils.Log;
import com.api.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Connecting to http services.
 * 
 */
public class HttpConnector {
    private static final String TAG = HttpConnector.class.getSimpleName();
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String AUTHORIZATION = "Authorization";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Default user-facing text, held in both errorMessage and internetNotAvailableMessage until
     * the setters replace it.
     */
    private static final String GENERAL_ERROR = "Ophalen mislukt. Controleer uw internetverbinding of probeer het later opnieuw.";
    /**
     * Milliseconds allowed to open a connection (20 s); applied through the default RequestConfig
     * built in the constructor.
     */
    private static final int CONNECTION_TIMEOUT_TIME = 20000;
    private final HttpClient httpClient;
    /**
     * Milliseconds a read may stall (30 s) before a SocketTimeoutException, which the execute
     * methods turn into an APIException carrying errorMessage.
     */
    private static final int SOCKET_TIMEOUT_TIME = 30000;
    /**
     * The one lazily created instance returned by getInstance.
     */
    private static HttpConnector self;
    /**
     * Read together with secret and packageName on every request build to sign the Authorization
     * header.
     */
    private String accessKey;
    private String secret;
    private String packageName;
    /**
     * Message used for transport failures and for error bodies with nothing usable; also the
     * fallback inside parseErrorResponse.
     */
    private String errorMessage;
    private String internetNotAvailableMessage;
    /**
     * Optional; when null, error statuses are only thrown and nobody is notified.
     */
    private HttpErrorListener httpErrorListener;

    private Context appContext;

    /**
     * Only the first call's Context is used, fixing appContext and packageName; later calls ignore
     * their argument and return the same object, so settings made through the setters are shared
     * by every caller.
     */
    public static HttpConnector getInstance(Context mContext) {
        if (self == null) {
            self = new HttpConnector(mContext);
        }
        return self;
    }

    private HttpConnector(Context mContext) {
        appContext = mContext;
        packageName = mContext.getPackageName();
        errorMessage = GENERAL_ERROR;
        // The offline message starts as the same text; setInternetNotAvailableMessage replaces it.
        internetNotAvailableMessage = GENERAL_ERROR;
        // The pool is shared by every request this client runs, so parallel calls reuse
        // connections up to the limits below.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Max total connections: 50
        connectionManager.setMaxTotal(50);
        // Default max connections per route: 10
        connectionManager.setDefaultMaxPerRoute(10);
        // These timeouts become the default for every request, since none of the builders set a
        // per-request config.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT_TIME)
                .setSocketTimeout(SOCKET_TIMEOUT_TIME).build();
        HttpClientBuilder hcBuilder = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig);
        // Routes through a proxy only when the JVM property http.proxyHost is non-empty; the port
        // falls back to 80 when http.proxyPort is empty. For example, host set and port "8080"
        // gives a proxy on 8080. Any exception here, such as a non-numeric port, is caught, and
        // the client is then built without the proxy route planner.
        try {
            if (!TextUtils.isEmpty(System.getProperty("http.proxyHost"))) {
                int port = 80;
                if (!TextUtils.isEmpty(System.getProperty("http.proxyPort"))) {
                    port = Integer.parseInt(System.getProperty("http.proxyPort"));
                }
                HttpHost proxy = new HttpHost(System.getProperty("http.proxyHost"),
                        port, "http");
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(
                        proxy);
                hcBuilder.setRoutePlanner(routePlanner);
            }
        } catch (Exception ex) {

        }
        // Built once and final, so proxy and pool settings cannot change after construction.
        httpClient = hcBuilder.build();
    }

    /**
     * Get the request parameters
     * 
     * @param url The url to call
     * @return The complete URL
     * @throws UnsupportedEncodingException 
     */
    private static String getRequstPara(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        // Appends a query string. Only values are URL-encoded as UTF-8; names are used as given,
        // and pairs with a null value are skipped. Example: [(a,"x y"),(b,null),(c,"1")] gives url
        // + "?a=x+y&c=1". An empty list returns the url unchanged.
        StringBuilder combinedParams = new StringBuilder();
        if (!params.isEmpty()) {
            combinedParams.append("?");
            for (NameValuePair p : params) {
                if (p.getValue() != null) {
                    String paramString = p.getName() + "=";
                    paramString += URLEncoder.encode(p.getValue(), "UTF-8");
                    // A length above 1 means a pair already follows the "?", so a separator is
                    // needed before this one.
                    if (combinedParams.length() > 1) {
                        combinedParams.append("&");
                        combinedParams.append(paramString);
                    } else {
                        combinedParams.append(paramString);
                    }
                }
            }
        }
        return url + combinedParams;
    }

    /**
     * Execute Generic GET/POST/PUT/DELETE request
     * 
     * @param url
     *            The url to call
     * @param requestMethod
     *            The HTTP REST method
     * @param params
     *            The request parameters
     * @param requestBody
     *            The Post request object
     * @return The <code>String</code> from the service
     * @throws Exception Thrown when call is not successful
     */
    public String executeRequest(String url, String requestMethod, List<NameValuePair> params,
            String requestBody) throws Exception {
        // Returns the body as text. Statuses 400, 401, 403, 404, 409, 500 and 504 are parsed into
        // an exception, reported to the listener and thrown. Every other status, including 2xx,
        // 3xx and unlisted 4xx/5xx codes, returns the body unchanged, which is null when the
        // response has no entity.
        HttpUriRequest request = null;
        String response = null;
        // The connectivity check runs before any request is built.
        if (!NetworkUtils.isOnline(appContext)) {
            throw new APIException(getInternetNotAvailableMessage());
        }

        try {
            request = createRequest(url, requestMethod, params, requestBody);
            HttpContext localContext = new BasicHttpContext();
            HttpResponse httpResponse = httpClient.execute(request, localContext);
            // The body is read before the status is checked, so the error branches below have the
            // text to parse.
            if (httpResponse.getEntity() != null) {
                response = convertStreamToString(httpResponse.getEntity().getContent(), httpResponse);
            }
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Exception exception;
            switch (statusCode) {
                case 403:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 400:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 500:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 504:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 401:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 409:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                case 404:
                    exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                default:
                    break;
            }
            return response;
        } catch (SocketTimeoutException ste) {
            throw new APIException(errorMessage);
        } catch (APIException sae) {
            throw sae;
        } catch (ClientProtocolException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        }
    }

    /**
     * Execute a multipart POST request uploading an image
     * 
     * @param url
     *            The url to call
     * @param requestMethod
     *            The HTTP REST method
     * @param image
     *            The image object to be posted to service
     * @return The response body from the service
     * @throws Exception
     */
    public String executeRequestForImage(String url, String requestMethod, Bitmap image)
            throws Exception {
        // Uploads a bitmap and returns the body text, with the same status switch as the string
        // executeRequest. There is no try/catch here, so I/O and protocol exceptions from execute
        // reach the caller as they are rather than as APIException.
        HttpResponse httpResponse = null;
        HttpUriRequest request = null;
        String response = null;
        Exception exception = null;
        if (!NetworkUtils.isOnline(appContext)) {
            throw new APIException(getInternetNotAvailableMessage());
        }
        // requestMethod is not consulted; the image request is always built as a POST.
        request = createPostRequestForImage(url, image);
        HttpContext localContext = new BasicHttpContext();
        httpResponse = httpClient.execute(request, localContext);
        if (httpResponse.getEntity() != null) {
            response = convertStreamToString(httpResponse.getEntity().getContent(), httpResponse);
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        switch (statusCode) {
            case 403:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 400:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 500:
                // For 500 only the message or type field is taken through parseErrorResponse,
                // skipping APIException.parseError.
                exception = new APIException(parseErrorResponse(response));
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 504:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 401:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 409:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            case 404:
                exception = parseExceptionResponse(response);
                notifyHttpError(statusCode, (APIException) exception);
                throw exception;
            default:
                break;
        }
        return response;
    }

    /**
     * Runs on the calling thread before the exception is thrown, so a listener sees each reported
     * error before the caller's catch block does.
     */
    private void notifyHttpError(int httpErrorCode, APIException apiException) {
        if (httpErrorListener != null) {
            httpErrorListener.onError(httpErrorCode, apiException);
        }
    }

    /**
     * Compresses the bitmap to PNG in memory and sends it as the multipart part "profile-image"
     * with file name "image.png". PNG compression is lossless, so the quality value 75 has no
     * effect. Only Authorization is added: no JSON Content-Type or Accept-Language, and the
     * multipart entity supplies its own content type.
     */
    private HttpUriRequest createPostRequestForImage(String url, Bitmap image) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 75, bos);
        byte[] data = bos.toByteArray();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        builder.addPart("profile-image", new ByteArrayBody(data, "image.png"));
        HttpPost request = new HttpPost(url);
        // If signing throws one of these, the stack trace is printed and the request is still
        // sent, without an Authorization header.
        try {
            request.addHeader(AUTHORIZATION, NetworkUtils.createAuthorizationHeader(packageName,
                    accessKey, secret));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(builder.build());
        return request;
    }

    /**
     * Picks the message in this order: a non-empty "message" field, then the "type" field, then
     * errorMessage. For example, {"type":"X"} gives "X", while null, empty or non-JSON text gives
     * errorMessage, the parse failure being logged.
     */
    private String parseErrorResponse(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                String message = new JSONObject(json).optString("message", "");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                } else {
                    return new JSONObject(json).optString("type", errorMessage);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return errorMessage;
    }

    /**
     * Tries APIException.parseError first; if that throws or returns null, falls back to an
     * APIException whose message comes from parseErrorResponse. The result is therefore never
     * null, so callers can throw it directly.
     */
    private Exception parseExceptionResponse(String json) {
        Exception apiException = null;
        try {
            apiException = APIException.parseError(json);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        if (apiException == null) {
            apiException = new APIException(parseErrorResponse(json));
        }
        return apiException;
    }

    /**
     * Query parameters are appended only when params is non-null. The JSON Content-Type is set
     * even when there is no body, and the body is attached only if non-empty.
     */
    private HttpPut createPutRequest(String url, List<NameValuePair> params, String requestBody)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        String finalUrl = url;
        if (params != null) {
            finalUrl = getRequstPara(url, params);
        }
        HttpPut request = new HttpPut(finalUrl);
        if (!TextUtils.isEmpty(requestBody)) {
            request.setEntity(new StringEntity(requestBody, "UTF-8"));
        }
        request.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        setBasicHeaders(request);
        return request;
    }

    /**
     * Same as the PUT builder, but produces a DELETE that can carry a JSON entity when requestBody
     * is non-empty.
     */
    private HttpDeleteWithBody createDeleteRequest(String url, List<NameValuePair> params,
            String requestBody) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        String finalUrl = url;
        if (params != null) {
            finalUrl = getRequstPara(url, params);
        }
        HttpDeleteWithBody request = new HttpDeleteWithBody(finalUrl);
        if (!TextUtils.isEmpty(requestBody)) {
            request.setEntity(new StringEntity(requestBody, "UTF-8"));
        }
        request.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        setBasicHeaders(request);
        return request;
    }

    /**
     * Decompresses with GZIPInputStream when the first Content-Encoding header is gzip, then reads
     * UTF-8 lines and ends each with "\n", so CRLF becomes LF and a non-empty result ends with a
     * newline. An IOException during reading is logged and the text read so far is returned. A
     * null stream returns "".
     */
    private String convertStreamToString(InputStream in, HttpResponse httpResponse) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            String line = null;
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            try {
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), "UTF-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                }
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            } finally {
                try {
                    in.close();
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Performs HTTP Get request
     * 
     * @param url
     *            The url to call
     * @param params
     *            list of {@link org.apache.http.NameValuePair} name/value pairs
     * @return The {@link org.apache.http.client.methods.HttpGet} object
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private HttpGet createGetRequest(String url, List<NameValuePair> params)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // A GET carries no body; Content-Type is still set so every JSON request has the same
        // headers.
        String finalUrl = url;
        if (params != null) {
            finalUrl = getRequstPara(url, params);
        }
        HttpGet request = new HttpGet(finalUrl);
        request.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        setBasicHeaders(request);
        return request;
    }

    /**
     * Performs HTTP Post request
     * 
     * @param url
     *            The url to call
     * @param params
     *            list of {@link NameValuePair} name/value pairs
     * @param requestBody
     *            body of the post request
     * @return The {@link HttpPost} object
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private HttpPost createPostRequest(String url, List<NameValuePair> params, String requestBody)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // Same shape as the PUT builder but for POST; only this and the PUT and DELETE builders
        // attach requestBody.
        String finalUrl = url;
        if (params != null) {
            finalUrl = getRequstPara(url, params);
        }
        HttpPost request = new HttpPost(finalUrl);
        if (!TextUtils.isEmpty(requestBody)) {
            request.setEntity(new StringEntity(requestBody, "UTF-8"));
        }
        request.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        setBasicHeaders(request);
        return request;
    }

    /**
     * Execute Generic GET/POST/PUT/DELETE request
     * 
     * @param url
     *            The url to call
     * @param requestMethod
     *            The HTTP REST method
     * @param params
     *            The request parameters
     * @param requestBody
     *            The Post data
     * @param parser
     *            The MOJsonParser object to parse response
     * @return object which implements <code>BaseEntity</code>
     * @throws Exception
     * @see {@link BaseEntity}
     */
    public BaseEntity executeRequest(String url, String requestMethod, List<NameValuePair> params,
            String requestBody, MOJsonParser<? extends BaseEntity> parser) throws Exception {
        // Unlike the string variant, this checks for any 2xx status and hands the stream straight
        // to parser.parseJson. Any other status is read as text, turned into an APIException,
        // reported and thrown.
        HttpUriRequest request = null;
        if (!NetworkUtils.isOnline(appContext)) {
            throw new APIException(getInternetNotAvailableMessage());
        }
        try {
            request = createRequest(url, requestMethod, params, requestBody);
            HttpContext localContext = new BasicHttpContext();
            HttpResponse httpResponse = httpClient.execute(request, localContext);
            // The null return comes before the status check, so an error status without an entity
            // reaches the caller as null and is neither thrown nor reported.
            if (httpResponse.getEntity() == null) {
                return null;
            } else {
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (isHttpStatusCodeOk(statusCode)) {
                    try {
                        return parser.parseJson(httpResponse.getEntity().getContent());
                    } catch (Exception ex) {
                        String response = convertStreamToString(httpResponse.getEntity()
                                .getContent(), httpResponse);
                        throw parseExceptionResponse(response);
                    }
                } else {
                    String response = convertStreamToString(httpResponse.getEntity().getContent(),
                            httpResponse);
                    Exception exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                }
            }
        } catch (SocketTimeoutException ste) {
            throw new APIException(errorMessage);
        } catch (APIException sae) {
            throw sae;
        } catch (ClientProtocolException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        }
    }

    /**
     * Execute Generic GET/POST/PUT/DELETE request which returns a list of
     * objects
     * 
     * @param url
     *            The url to call
     * @param requestMethod
     *            The HTTP REST method
     * @param params
     *            The request parameters
     * @param requestBody
     *            The request body
     * @param parser
     *            The MOJsonParser object to parse response
     * @return object which implements <code>BaseEntity</code>
     * @throws Exception
     *             Thrown when call is not successful
     * @see {@link BaseEntity}
     */
    public List<? extends BaseEntity> executeRequestForCollection(String url, String requestMethod,
            List<NameValuePair> params, String requestBody, MOJsonParser<? extends BaseEntity> parser) throws Exception {
        // Same flow as the parser-based executeRequest, but it calls parseJsonList for a list of
        // entities and logs the parser's exception before building the error from the body.
        HttpUriRequest request = null;
        if (!NetworkUtils.isOnline(appContext)) {
            throw new APIException(getInternetNotAvailableMessage());
        }
        try {
            request = createRequest(url, requestMethod, params, requestBody);
            HttpContext localContext = new BasicHttpContext();
            HttpResponse httpResponse = httpClient.execute(request, localContext);
            if (httpResponse.getEntity() == null) {
                return null;
            } else {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (isHttpStatusCodeOk(statusCode)) {
                    try {
                        return parser.parseJsonList(httpResponse.getEntity().getContent());
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        String response = convertStreamToString(httpResponse.getEntity()
                                .getContent(), httpResponse);
                        // This path also skips notifyHttpError, so listeners only hear about
                        // non-2xx statuses.
                        throw parseExceptionResponse(response);
                    }
                } else {
                    String response = convertStreamToString(httpResponse.getEntity().getContent(),
                            httpResponse);
                    Exception exception = parseExceptionResponse(response);
                    notifyHttpError(statusCode, (APIException) exception);
                    throw exception;
                }
            }
        } catch (SocketTimeoutException ste) {
            throw new APIException(errorMessage);
        } catch (APIException sae) {
            throw sae;
        } catch (ClientProtocolException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            throw new APIException(errorMessage);
        }
    }

    /**
     * Matches the method name case-insensitively, so "get" and "GET" both build an HttpGet. Any
     * other string, such as "PATCH", leaves the result null.
     */
    private HttpUriRequest createRequest(String url, String requestMethod,
            List<NameValuePair> params, String requestBody) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException {
        HttpUriRequest request = null;
        if ("GET".equalsIgnoreCase(requestMethod)) {
            request = createGetRequest(url, params);
        } else if ("POST".equalsIgnoreCase(requestMethod)) {
            request = createPostRequest(url, params, requestBody);
        } else if ("PUT".equalsIgnoreCase(requestMethod)) {
            request = createPutRequest(url, params, requestBody);
        } else if ("DELETE".equalsIgnoreCase(requestMethod)) {
            request = createDeleteRequest(url, params, requestBody);
        }
        return request;
    }

    /**
     * Accepts the whole 2xx range: 204 passes, while 304 and 199 do not.
     */
    private boolean isHttpStatusCodeOk(int code) {
        if (code >= 200 && code < 300) {
            return true;
        }
        return false;
    }

    /**
     * Accept-Language carries only the default locale's language code, for example "en" with no
     * region. The Authorization value is computed on every call from packageName, accessKey and
     * secret, so credential changes apply to the next request built.
     */
    private void setBasicHeaders(HttpUriRequest request) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException {
        request.addHeader(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
        request.addHeader(AUTHORIZATION,
                NetworkUtils.createAuthorizationHeader(packageName, accessKey, secret));
    }

    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Takes effect on the next request built, since the header is signed in setBasicHeaders rather
     * than when this is set.
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Changes the text used for timeouts, protocol and I/O failures, and the fallback of
     * parseErrorResponse.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Passing null stops notifications, because notifyHttpError checks for null before calling.
     */
    public void setHttpErrorListener(HttpErrorListener httpErrorListener) {
        this.httpErrorListener = httpErrorListener;
    }

    public String getInternetNotAvailableMessage() {
        return internetNotAvailableMessage;
    }

    /**
     * This text is thrown from each execute method when NetworkUtils.isOnline reports no
     * connection, before any request is built.
     */
    public void setInternetNotAvailableMessage(String internetNotAvailableMessage) {
        this.internetNotAvailableMessage = internetNotAvailableMessage;
    }
}
