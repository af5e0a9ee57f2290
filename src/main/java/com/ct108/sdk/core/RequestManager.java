/*
 * Builds HTTP requests as tagged maps, sends them on background AsyncTasks and reports the parsed
 * JSON replies to a RequestListener. Callers pick dev or production base URLs with configure,
 * build a request map with one of the token*Request factories, and pass it to sendManagedRequest.
 * That method queues the map and hands the oldest queued map to a new AsyncHttpProcessor on a
 * cached thread pool. The task builds its own HttpClient, turns the map into a GET query or a JSON
 * or form POST, sends it with a cookie store shared across requests, and parses the reply as JSON.
 * Back on the main thread, the listener is told of a network failure, a failure or a success,
 * depending on the reply's StatusCode.
 */
package com.ct108.sdk.core;

import android.os.AsyncTask;
import android.os.Build;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.util.StreamUtil;
import com.ct108.sdk.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RequestManager {
    /**
     * Private keys of the request maps built below. Only AsyncHttpProcessor reads them, so a
     * request map must come from one of the factory methods to be understood.
     */
    private static final String REQ_MGR_HTTP_BASEURL_KEY = "rm.http.baseurl.key";
    private static final String REQ_MGR_HTTP_ENDPOINT_KEY = "rm.http.endpoint.key";
    private static final String REQ_MGR_LISTENER_KEY = "rm.listener.key";
    private static final String REQ_MGR_USER_REQUEST_KEY = "rm.user.request.key";
    private static final String REQ_MGR_PLAIN_USER_REQUEST_KEY = "rm.plain.user.request.key";
    private static final String REQ_MGR_HTTP_POST_METHOD_KEY = "rm.http.post.method.key";
    /**
     * Only the presence of this key matters; its stored value is the key string itself.
     */
    private static final String REQ_MGR_JSON_BODY_KEY = "rm.json.body.key"; // if set, json body else, form body

    /**
     * Eager singleton, so every caller shares one thread pool, one request queue and one cookie
     * store.
     */
    private static RequestManager only = new RequestManager();
    public static RequestManager getInstance() {
        return only;
    }

    /**
     * Must run before any URL getter is used, since the six URL fields stay null until one branch
     * here assigns them.
     */
    public void configure(boolean dev) {
        if (dev) {
            this.realNameConfigUrl = DEBUG_REALNAME_CONFIG_URL;
            this.sdkBaseUrl = SDK_BASE_URL_DEV;
            this.paymentBaseUrl = PAYMENT_BASE_URL_DEV;
            this.bindHardInfoUrl = BIND_HARD_INFO_URL_DEV;
            this.oauthHost = OAUTH_HOST_URL_DEV;
            this.verifyImageBaseUrl = VERIFY_IMAGE_URL_DEV;

        } else {
            this.realNameConfigUrl = RELEASE_REALNAME_CONFIG_URL;
            this.sdkBaseUrl = SDK_BASE_URL_PROD;
            this.paymentBaseUrl = PAYMENT_BASE_URL_PROD;
            this.bindHardInfoUrl = BIND_HARD_INFO_URL_PROD;
            this.oauthHost = OAUTH_HOST_URL_PROD;
            this.verifyImageBaseUrl = VERIFY_IMAGE_URL_PROD;
        }
    }

    /**
     * Both method and body markers are set, so the task POSTs baseUrl + endpoint with request
     * serialized as a JSON object. Null request or listener are simply left out of the map.
     */
    public Map<String, Object> tokenPostJsonRequest(String baseUrl, String endpoint, Map<String, Object> request, RequestListener listener) {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put(REQ_MGR_HTTP_BASEURL_KEY, baseUrl);
        ret.put(REQ_MGR_HTTP_ENDPOINT_KEY, endpoint);
        if (request != null) {
            ret.put(REQ_MGR_USER_REQUEST_KEY, request);
        }
        if (listener != null) {
            ret.put(REQ_MGR_LISTENER_KEY, listener);
        }
        // mark as post with json body
        ret.put(REQ_MGR_HTTP_POST_METHOD_KEY, REQ_MGR_HTTP_POST_METHOD_KEY);
        // The JSON marker only takes effect together with the POST marker set just above.
        ret.put(REQ_MGR_JSON_BODY_KEY, REQ_MGR_JSON_BODY_KEY);
        return ret;
    }

    /**
     * With no JSON marker, the task encodes request as an x-www-form-urlencoded body. plainRequest
     * is never sent; it is only handed back to the listener callbacks.
     */
    public Map<String, Object> tokenPostUrlEncodedRequest(String baseUrl, String endpoint, Map<String, Object> request, RequestListener listener,Map<String, Object> plainRequest) {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put(REQ_MGR_HTTP_BASEURL_KEY, baseUrl);
        ret.put(REQ_MGR_HTTP_ENDPOINT_KEY, endpoint);
        if (request != null) {
            ret.put(REQ_MGR_USER_REQUEST_KEY, request);
        }
        if (listener != null) {
            ret.put(REQ_MGR_LISTENER_KEY, listener);
        }
        // The plain map travels only to onNetworkFailure, onFailure and onSuccess, untouched by
        // the HTTP code.
        if(plainRequest!=null){
            ret.put(REQ_MGR_PLAIN_USER_REQUEST_KEY,plainRequest);
        }
        // mark as post with form body
        ret.put(REQ_MGR_HTTP_POST_METHOD_KEY, REQ_MGR_HTTP_POST_METHOD_KEY);
        return ret;
    }

    /**
     * Without the POST marker the task issues a GET and appends request as a query string.
     */
    public Map<String, Object> tokenGetRequest(String baseUrl, String endpoint, Map<String, Object> request, RequestListener listener) {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put(REQ_MGR_HTTP_BASEURL_KEY, baseUrl);
        ret.put(REQ_MGR_HTTP_ENDPOINT_KEY, endpoint);
        if (request != null) {
            ret.put(REQ_MGR_USER_REQUEST_KEY, request);
        }
        if (listener != null) {
            ret.put(REQ_MGR_LISTENER_KEY, listener);
        }
        return ret;
    }

    /**
     * Public entry point; the request always goes through the queue first.
     */
    public void sendManagedRequest(Map<String, Object> managedRequest) {
        sendManagedRequest(managedRequest, true);
    }
 
    public String getSdkBaseUrl() {
        return sdkBaseUrl;
    }

    public String getRealNameConfigUrl() {
        return realNameConfigUrl;
    }

    public String getOauthHostUrl() {
        return oauthHost;
    }

    public String getBindHardInfoUrl() {
        return bindHardInfoUrl;
    }

    public String getPaymentBaseUrl() {
        return paymentBaseUrl;
    }

    public String getVerifyImageBaseUrl() {
        return verifyImageBaseUrl;
    }


    /**
     * Synchronized so that adding and polling happen as one step across threads. Each call
     * dispatches at most one request, the oldest queued. When shouldAdd is false and the queue is
     * empty, nothing runs.
     */
    protected synchronized void sendManagedRequest(Map<String, Object> managedRequest, boolean shouldAdd) {
        // add request to queue
        if (shouldAdd) {
            requestQueue.add(managedRequest);
        }

        // take the oldest queued request, if any
        Map<String, Object> executingRequest = null;
        // poll returns the head, so requests leave the queue in the order they were added.
        if (requestQueue.size() > 0) {
            executingRequest = (Map<String, Object>) requestQueue.poll();
        }

        if (null != executingRequest) {
            AsyncHttpProcessor asyncRequest = new AsyncHttpProcessor();
            // From Honeycomb on, the cached pool lets several requests run at once; older
            // platforms use AsyncTask's plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncRequest.executeOnExecutor(threadingPool, executingRequest);
            } else {
                asyncRequest.execute(executingRequest);
            }
        }
    }

    // request dispatching thread that does request with listeners for notification
    private class AsyncHttpProcessor extends AsyncTask<Map<String, Object>, Void, JSONObject> {
        /**
         * These fields are filled in doInBackground and read in onPostExecute, so one task
         * instance serves exactly one request.
         */
        private RequestListener listener;
        private String endpoint;
        private Map<String, Object> userRequest;
        private Map<String, Object> plainUserRequest;

        @Override
        protected JSONObject doInBackground(Map<String, Object>... params) {
        	SSLSocketFactory sf = null;
        	try {
        	    // The store is loaded empty and only satisfies the superclass constructor; the
        	    // sockets themselves come from SSLSocketFactoryEx's own TLS context.
        	    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        	    trustStore.load(null, null);
        	    // If any of the caught exceptions occurs, sf stays null and only the http scheme
        	    // gets registered below.
        	    sf = new SSLSocketFactoryEx(trustStore);
        	    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        	} catch (KeyStoreException e) {
        	    e.printStackTrace();
        	} catch (CertificateException e) {
        	    e.printStackTrace();
        	} catch (NoSuchAlgorithmException e) {
        	    e.printStackTrace();
        	} catch (IOException e) {
        	    e.printStackTrace();
        	} catch (KeyManagementException e) {
              e.printStackTrace();
          } catch (UnrecoverableKeyException e) {
              e.printStackTrace();
          }
        	// HTTP/1.1 with UTF-8 as the default content charset for this client.
        	HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // without a socket factory https requests fail as network failures
            if (sf != null) {
                schemeRegistry.register(new Scheme("https", sf, 443));
            }
            // A new connection manager and client are built for each task and shut down in the
            // finally block, so no connections are shared between requests.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);

        	// Only the first map is used; sendManagedRequest always passes exactly one.
        	Map<String, Object> executingRequest = params[0];
            String executingBaseUrl = (String) executingRequest.get(REQ_MGR_HTTP_BASEURL_KEY);
            endpoint = (String) executingRequest.get(REQ_MGR_HTTP_ENDPOINT_KEY);
            // A missing parameter map is replaced by an empty one, so the body and query code
            // below never sees null.
            userRequest = (Map<String, Object>) executingRequest.get(REQ_MGR_USER_REQUEST_KEY);
            if (userRequest == null) {
                userRequest = new HashMap<String, Object>();
            }
            plainUserRequest = (Map<String, Object>) executingRequest.get(REQ_MGR_PLAIN_USER_REQUEST_KEY);
            listener = (RequestListener) executingRequest.get(REQ_MGR_LISTENER_KEY);

            HttpRequestBase httpRequestBase;
            // A non-null value under the POST key selects POST; anything else is a GET.
            if (executingRequest.get(REQ_MGR_HTTP_POST_METHOD_KEY) != null) {
                // process the request as post
                // check json body vs form body
                httpRequestBase = new HttpPost(executingBaseUrl + endpoint);
                // JSON body when the marker is present, otherwise a form body.
                if (executingRequest.get(REQ_MGR_JSON_BODY_KEY) != null) {
                    // build json body
                    try {
                        // Example: {"id":7} is sent as the body {"id":7}, typed application/json
                        // in UTF-8.
                        JSONObject jsonObj = new JSONObject(userRequest);
                        StringEntity jsonEntity = new StringEntity(jsonObj.toString(), "UTF-8");
                        jsonEntity.setContentEncoding("UTF-8");
                        jsonEntity.setContentType("application/json");
                        ((HttpPost)httpRequestBase).setEntity(jsonEntity);
                    } catch (UnsupportedEncodingException e) {
                        SDKLogger.error("invalid json request");
                        return null;
                    }
                } else {
                    // build form body
                    try {
                        // Keys are written as given and only values are URL-encoded. Example:
                        // {name:"a b", n:5} gives "name=a+b&n=5", with pairs ordered by the map's
                        // iteration order rather than insertion order.
                        StringBuilder requestString = new StringBuilder();
                        Iterator<String> paramEnumerate = userRequest.keySet().iterator();
                        while (paramEnumerate.hasNext()) {
                            String key = paramEnumerate.next();
                            String value = URLEncoder.encode(userRequest.get(key).toString(), "UTF-8");
                            requestString.append(key + "=" + value);
                            if  (paramEnumerate.hasNext()) {
                                requestString.append("&");
                            }
                        }
                        // After encoding, values hold only ASCII characters, so the entity's
                        // default charset does not change them.
                        StringEntity formEntity = new StringEntity(requestString.toString());
                        ((HttpPost)httpRequestBase).setEntity(formEntity);
                        formEntity.setContentEncoding("UTF-8");
                        formEntity.setContentType("application/x-www-form-urlencoded");
                    } catch (UnsupportedEncodingException e) {
                        SDKLogger.error("invalid request");
                        return null;
                    }
                }
            } else {
                // process request as get

            	// Login/Plugin is requested on the base URL itself
            	if(!endpoint.equalsIgnoreCase("Login/Plugin")){
            		// For "Login/Plugin" the endpoint is not appended, so the query goes straight
            		// onto the base URL.
            		executingBaseUrl = executingBaseUrl + endpoint;
            	}
                              
                // An empty parameter map leaves the URL without a "?".
                if (userRequest.size() > 0) {
                    executingBaseUrl += "?";
                    Set<String> keys = userRequest.keySet();
                        
                    String [] keyArray = keys.toArray(new String[keys.size()]);
                    
                    for (int i = 0 ; i < keyArray.length ; i ++){
                    	String key = keyArray[i];
                        // Values go through StringUtil.UrlEncode; keys are appended raw.
                        executingBaseUrl += key + "=" + StringUtil.UrlEncode(userRequest.get(key).toString());
                        if( i != (keyArray.length -1)){
                        	executingBaseUrl += "&";
                        }
                    }
                }

                httpRequestBase = new HttpGet(executingBaseUrl);
            }

            // Every failure in sending or parsing returns null, which onPostExecute reports as
            // onNetworkFailure.
            try {
                // reuse the cookie store saved from earlier requests so the
                // session built up by them is kept across requests
                CookieStore cookieStore = getCookieStore();
                if (cookieStore != null) {
                    httpClient.setCookieStore(cookieStore);
                }
                
                // The client-identification headers are added to every request except
                // "Login/Plugin".
                if(!endpoint.equalsIgnoreCase("Login/Plugin")){
                    httpRequestBase.addHeader("ServerVersion", "2.2.0");
                    httpRequestBase.addHeader("ClientCode", "examplesdk");
                    httpRequestBase.addHeader("ClientVersion", "3.1.6");
                    httpRequestBase.addHeader("SystemType", CT108SDKManager.getInstance().getAppInfo().getOsName());
                    httpRequestBase.addHeader("SystemVersion", android.os.Build.VERSION.RELEASE);
                    httpRequestBase.addHeader("DeviceModel", StringUtil.UrlEncode(android.os.Build.MODEL));
                    httpRequestBase.addHeader("PackageName", CT108SDKManager.getInstance().getApplicationContext().getPackageName());
                    
                }

                // Connect and read timeouts are both 10000 ms, so a stalled server ends in the
                // IOException branch.
                httpClient.getParams().setParameter("http.connection.timeout", 10000);
                httpClient.getParams().setParameter("http.socket.timeout", 10000);

                // this can be long
                HttpResponse httpResponse = httpClient.execute(httpRequestBase);
                
                // Saved only when the client's store holds at least one cookie; see
                // setCookieStore.
                setCookieStore(httpClient.getCookieStore());

                // The whole body is read as a string and must be one JSON object, or the
                // JSONException branch returns null.
                String userMessage = StreamUtil.inputStream2String(httpResponse.getEntity().getContent());
                return new JSONObject(userMessage);
            } catch (IOException e) {
                SDKLogger.error("network I/O error");
                return null;
            } catch (JSONException e) {
                SDKLogger.error("unrecognized response, i.e. not in JSON format");
                return null;
            } catch (SecurityException se) {
                SDKLogger.error("request without permission");
                return null;
            } 
            catch (Exception e) {
                SDKLogger.error("unrecognized exception");
                return null;
            } finally {
                // Runs on success and on every caught failure, releasing this task's own
                // connection manager.
                httpClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Runs on the main thread. Example: null gives onNetworkFailure; {"Msg":"x"} gives
         * onFailure because it has no StatusCode; {"StatusCode":3} gives onFailure;
         * {"StatusCode":0} gives onSuccess. A non-numeric StatusCode falls back to -1, which
         * counts as failure.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // notify registered listener about the response
            if (listener == null) {
                // Requests built without a listener end here, and the response is dropped.
                SDKLogger.error("internal error - listener not set");
            } else {
                // listener could be to update UI
                // or single purpose - no UI update
                if (jsonObject == null) {
                    // network exception
                    listener.onNetworkFailure(endpoint, userRequest,plainUserRequest);
                } else if (!jsonObject.has("StatusCode")) {
                    // unrecognized response - e.g. the API response doesn't contain status code
                    // this case could be request invalid
                    listener.onFailure(endpoint, userRequest, jsonObject,plainUserRequest);
                } else if (jsonObject.optInt("StatusCode",-1) != 0) {
                    // application level error
                    listener.onFailure(endpoint, userRequest, jsonObject,plainUserRequest);
                } else {
                    // success
                    listener.onSuccess(endpoint, userRequest, jsonObject,plainUserRequest);
                }
            }
        }

        /**
         * A cancelled AsyncTask does not call onPostExecute, so its listener is never notified.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    /**
     * Apache SSLSocketFactory whose sockets come from a separate JSSE TLS context instead of the
     * superclass's own context.
     */
    public static class SSLSocketFactoryEx extends SSLSocketFactory {
        /**
         * getInstance may throw NoSuchAlgorithmException; the constructor declares it, so it
         * reaches the caller, where doInBackground catches it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(
                KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException,
                UnrecoverableKeyException {
            super(truststore);

            // use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            // Layered sockets, created over an existing connection, are also built by the TLS
            // context.
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Paired dev and production base URLs; configure copies one of each pair into the mutable
     * fields below.
     */
    private final String SDK_BASE_URL_DEV = "http://sdk.dev.example:1506/";
    private final String SDK_BASE_URL_PROD = "https://sdk.example/";
    private final String OAUTH_HOST_URL_DEV = "http://oauth.dev.example:1806/";
    private final String OAUTH_HOST_URL_PROD = "https://oauth.example/";
    private final String BIND_HARD_INFO_URL_DEV = "http://user.dev.example:1906/mobile/UserBindAuthMobile.aspx";
    private final String BIND_HARD_INFO_URL_PROD = "https://user.example/mobile/UserBindAuthMobile.aspx";
    private final String PAYMENT_BASE_URL_DEV = "http://pay.dev.example:3091/";
    private final String PAYMENT_BASE_URL_PROD = "https://pay.example/";
    private final String VERIFY_IMAGE_URL_DEV = "http://pay.dev.example:3091/";
    private final String VERIFY_IMAGE_URL_PROD = "https://pay.example/";
    private final String DEBUG_REALNAME_CONFIG_URL = "http://realname-config.dev.example:1505/";
    private final String RELEASE_REALNAME_CONFIG_URL = "https://realname-config.example/";


    private String realNameConfigUrl;
    private String sdkBaseUrl;
    private String oauthHost;
    private String bindHardInfoUrl;
    private String paymentBaseUrl;
    private String verifyImageBaseUrl;

    // requests run on a cached thread pool
    private Executor threadingPool;

    // queueing requests for dispatching executing
    private LinkedBlockingQueue requestQueue;

    /**
     * Shared by all tasks; it only ever holds a store that had at least one cookie when it was
     * saved.
     */
    private CookieStore cookieStore;

    private RequestManager() {
        // A cached pool creates threads on demand and reuses idle ones, so the number of
        // concurrent requests has no fixed limit.
        threadingPool = Executors.newCachedThreadPool();
        requestQueue = new LinkedBlockingQueue();
    }

    /**
     * Returns null rather than an empty store. In that case the client keeps its own fresh store,
     * and no cookies are sent.
     */
    private synchronized CookieStore getCookieStore() {
        CookieStore returnCookieStore = null;
        if (cookieStore != null) {
            List<Cookie> cookieList = cookieStore.getCookies();
            if (cookieList != null && cookieList.size() > 0) {
                returnCookieStore = cookieStore;
            }
        }
        return returnCookieStore;
    }

    /**
     * A null or cookie-free store never replaces the saved one, so a reply that sets no cookies
     * keeps the earlier session.
     */
    private synchronized void setCookieStore(CookieStore inputCookieStore) {
        if (inputCookieStore != null) {
            List<Cookie> cookieList = inputCookieStore.getCookies();
            if (cookieList != null && cookieList.size() > 0) {
                cookieStore = inputCookieStore;
            }
        }
    }
}
