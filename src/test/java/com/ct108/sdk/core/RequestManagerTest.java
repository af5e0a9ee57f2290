/*
 * Checks RequestManager's wire behaviour against a local HttpServer on loopback port 1506, the
 * port of the dev SDK base URL after configure(true). The handler keeps the last exchange and its
 * body, answers with whatever reply holds, and sets a session cookie naming the request path. send
 * stores the reply, clears outcome, hands a managed request to the manager and polls until the
 * shared listener writes an outcome. Each assertion after it therefore reads what that one request
 * carried and how it ended.
 */
package com.ct108.sdk.core;

import static com.ct108.sdk.usercenter.UserCenterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ct108.sdk.AppInfo;
import com.ct108.sdk.CT108SDKManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private final RequestManager manager = RequestManager.getInstance();
    /**
     * The value has a space and a non-ASCII character, so the tests see both encodings: JSON keeps
     * it as is, while the form body and query string carry 7+%E5%A4%A9, a plus for the space and
     * the character's UTF-8 bytes percent-encoded.
     */
    private final Map<String, Object> gameId = Collections.<String, Object>singletonMap("GameID", "7 天");
    private HttpServer server;
    private HttpExchange received;
    private String body;
    private String reply;
    private String outcome;

    /**
     * onSuccess reports the plain request when the manager passes one and the parsed response
     * otherwise, so the form test can tell that its plain map comes back.
     */
    private final RequestListener listener = new RequestListener() {
        @Override
        public void onSuccess(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
            outcome = "success " + (plainRequest == null ? response : plainRequest);
        }

        @Override
        public void onFailure(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
            outcome = "failure " + response;
        }

        @Override
        public void onNetworkFailure(String endpoint, Map<String, Object> request, Map<String, Object> plainRequest) {
            outcome = "network";
        }
    };

    @Before
    public void setUp() throws Exception {
        CT108SDKManager.getInstance().init(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new AppInfo(7, null));
        manager.configure(true);
        // Every test binds this same port again, which works only because tearDown stops the
        // previous server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1506), 0);
        server.createContext("/", exchange -> {
            received = exchange;
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The cookie value is the path of the request it answers, so the cookie test can tell
            // which reply a later Cookie header came from.
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + exchange.getRequestURI().getPath());
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * reply must be set before the request leaves because the handler reads it. Clearing outcome
     * makes waitFor wait for this request's callback rather than an earlier one. waitFor gives up
     * after 10 seconds and idles the main looper while it waits.
     */
    private String send(Map<String, Object> managedRequest, String serverReply) throws Exception {
        reply = serverReply;
        outcome = null;
        manager.sendManagedRequest(managedRequest);
        waitFor(() -> outcome != null);
        return outcome;
    }

    /**
     * Reads from the last exchange the server saw; getFirst gives null when the header was not
     * sent, which the Login/Plugin check relies on.
     */
    private String header(String name) {
        return received.getRequestHeaders().getFirst(name);
    }

    @Test
    public void configurePicksDevOrProductionUrls() {
        // Production mode uses https with no explicit ports. Payment and verify-image share one
        // URL in both modes, and the hardware binding URL is the user host plus a fixed page path.
        manager.configure(false);
        assertEquals("https://sdk.example/ https://realname-config.example/ https://oauth.example/ "
                + "https://user.example/mobile/UserBindAuthMobile.aspx https://pay.example/ https://pay.example/", urls());
        manager.configure(true);
        assertEquals("http://sdk.dev.example:1506/ http://realname-config.dev.example:1505/ http://oauth.dev.example:1806/ "
                + "http://user.dev.example:1906/mobile/UserBindAuthMobile.aspx http://pay.dev.example:3091/ http://pay.dev.example:3091/", urls());
    }

    private String urls() {
        return manager.getSdkBaseUrl() + " " + manager.getRealNameConfigUrl() + " " + manager.getOauthHostUrl() + " "
                + manager.getBindHardInfoUrl() + " " + manager.getPaymentBaseUrl() + " " + manager.getVerifyImageBaseUrl();
    }

    @Test
    public void jsonPostSendsJsonBodyAndHeadersAndSucceedsOnStatusZero() throws Exception {
        assertEquals("success {\"StatusCode\":0}", send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", gameId, listener), "{\"StatusCode\":0}"));
        assertEquals("POST /User/Login", received.getRequestMethod() + " " + received.getRequestURI());
        assertEquals("application/json", header("Content-Type"));
        assertEquals("7 天", new JSONObject(body).getString("GameID"));
        assertEquals("2.2.0 Android " + RuntimeEnvironment.getApplication().getPackageName(),
                header("ServerVersion") + " " + header("SystemType") + " " + header("PackageName"));
    }

    @Test
    public void statusOtherThanZeroOrMissingFailsAndUnreachableOrNonJsonIsNetworkFailure() throws Exception {
        // A non-zero StatusCode and a missing one both count as failure and carry the parsed body.
        // A reply that is not JSON, and the dev OAuth port 1806 where nothing listens in this
        // test, both count as network failure.
        assertEquals("failure {\"StatusCode\":3}", send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", gameId, listener), "{\"StatusCode\":3}"));
        assertEquals("failure {\"Message\":\"x\"}", send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", gameId, listener), "{\"Message\":\"x\"}"));
        assertEquals("network", send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", gameId, listener), "<html>"));
        assertEquals("network", send(manager.tokenPostJsonRequest(manager.getOauthHostUrl(), "User/Login", gameId, listener), "{\"StatusCode\":0}"));
    }

    @Test
    public void formPostSendsUrlEncodedFormAndHandsBackThePlainRequest() throws Exception {
        Map<String, Object> plain = Collections.<String, Object>singletonMap("Password", "secret");
        // The plain map comes back through onSuccess but is not what gets sent: the form body
        // holds only GameID.
        assertEquals("success " + plain, send(manager.tokenPostUrlEncodedRequest(manager.getSdkBaseUrl(), "Pay/Order", gameId, listener, plain), "{\"StatusCode\":0}"));
        assertEquals("application/x-www-form-urlencoded", header("Content-Type"));
        assertEquals("GameID=7+%E5%A4%A9", body);
    }

    @Test
    public void getSendsQueryStringAndLoginPluginGoesToTheBaseUrlWithoutHeaders() throws Exception {
        send(manager.tokenGetRequest(manager.getSdkBaseUrl(), "Game/Config", gameId, listener), "{\"StatusCode\":0}");
        assertEquals("GET /Game/Config?GameID=7+%E5%A4%A9 2.2.0", received.getRequestMethod() + " " + received.getRequestURI() + " " + header("ServerVersion"));
        // Login/Plugin is not appended as a path. The request goes to the base URL root with the
        // query string and without the ServerVersion header that other requests carry.
        send(manager.tokenGetRequest(manager.getSdkBaseUrl(), "Login/Plugin", gameId, listener), "{\"StatusCode\":0}");
        assertEquals("/?GameID=7+%E5%A4%A9", received.getRequestURI().toString());
        assertNull(header("ServerVersion"));
    }

    @Test
    public void requestsWithoutARequestMapOrAKeyStoreStillReachTheListener() throws Exception {
        // A null request map is accepted for GET and form posts; for the JSON post it becomes an
        // empty object.
        assertEquals("success {\"StatusCode\":0}", send(manager.tokenGetRequest(manager.getSdkBaseUrl(), "Game/Config", null, listener), "{\"StatusCode\":0}"));
        assertEquals("success {\"StatusCode\":0}", send(manager.tokenPostUrlEncodedRequest(manager.getSdkBaseUrl(), "Pay/Order", null, listener, null), "{\"StatusCode\":0}"));
        String keyStoreType = Security.getProperty("keystore.type");
        // keystore.type is a process-wide security property, so finally restores it to keep later
        // tests from seeing none.
        Security.setProperty("keystore.type", "none");
        try {
            assertEquals("success {\"StatusCode\":0}", send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", null, listener), "{\"StatusCode\":0}"));
            assertEquals("{}", body);
        } finally {
            Security.setProperty("keystore.type", keyStoreType);
        }
    }

    @Test
    public void cookieFromOneReplyGoesWithTheNextRequest() throws Exception {
        send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "first", gameId, listener), "{\"StatusCode\":0}");
        send(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "next", gameId, listener), "{\"StatusCode\":0}");
        // The second request carries the cookie set by the reply to the first, so the manager
        // keeps cookies between requests.
        assertEquals("session=/first", header("Cookie"));
    }
}
