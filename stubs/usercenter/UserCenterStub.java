/*
 * A stand-in for the user-center service, for tests only. The real service is a sign-in service
 * and is not rebuilt here. This is a small HTTP server on 127.0.0.1, at the ports of
 * RequestManager's dev URLs, that keeps its users in memory, seeded from stubs/users.json.
 * Every reply is {"StatusCode":0,"Message":...,"User":record} or a non-zero StatusCode and a message.
 */
package usercenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterStub implements HttpHandler {
    // the user-center service, its real-name config and its hardware binding
    private static final int[] PORTS = {1506, 1505, 1906};

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private JSONArray users;
    private JSONArray realNameGames;

    public static UserCenterStub start() throws IOException, JSONException {
        UserCenterStub stub = new UserCenterStub();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/users.json")), StandardCharsets.UTF_8));
        stub.users = seed.getJSONArray("Users");
        stub.realNameGames = seed.getJSONArray("RealNameGames");
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", stub);
            server.start();
            stub.servers.add(server);
        }
        return stub;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public synchronized JSONObject user(String key, Object value) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (String.valueOf(value).equals(user.optString(key))) {
                return user;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
        } catch (JSONException e) {
            reply = "{\"StatusCode\":400,\"Message\":\"请求格式错误\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, String query, String body) throws JSONException {
        if (path.equals("/RealName/Config")) {
            boolean need = false;
            for (int i = 0; i < realNameGames.length(); i++) {
                need |= ("GameID=" + realNameGames.getInt(i)).equals(query);
            }
            return new JSONObject().put("StatusCode", 0).put("NeedRealName", need);
        }
        JSONObject request = new JSONObject(body);
        if (path.equals("/User/Login")) {
            JSONObject user = user("UserName", request.optString("UserName"));
            if (user == null || !user.getString("Password").equals(request.optString("Password"))) {
                return failure(1, "用户名或密码错误");
            }
            return success(user, "登录成功");
        }
        JSONObject user = user("UserID", request.optInt("UserID"));
        if (user == null) {
            return failure(2, "用户不存在");
        }
        if (path.equals("/RealName/Authenticate")) {
            if (!request.optString("IDNumber").matches("[0-9]{17}[0-9Xx]")) {
                return failure(3, "身份证号不正确");
            }
            user.put("RealName", request.getString("RealName")).put("RealNameAuthenticated", true);
            return success(user, "实名认证成功");
        }
        if (path.equals("/mobile/UserBindAuthMobile.aspx")) {
            user.put("DeviceModel", request.getString("DeviceModel")).put("AndroidId", request.getString("AndroidId"));
            return success(user, "硬件信息已绑定");
        }
        if (!path.equals("/User/Update")) {
            return failure(404, "未知请求");
        }
        // checks first, then the changes that the request asks for
        if (request.has("OldPassword") && !request.getString("OldPassword").equals(user.getString("Password"))) {
            return failure(4, "旧密码不正确");
        }
        if (request.has("BoundMobile") && !request.getString("BoundMobile").equals(user.optString("Mobile"))) {
            return failure(5, "不是已绑定的手机号");
        }
        String verify = request.optString("Verify", null);
        if (verify != null && !verify.equals(user.optString("Email")) && !verify.equals(user.optString("SecurePassword"))) {
            return failure(6, "邮箱或密保密码不正确");
        }
        JSONObject other = user("UserName", request.optString("UserName"));
        if (other != null && other != user) {
            return failure(7, "用户名已被使用");
        }
        for (String key : new String[] {"UserName", "Password", "Sex", "NickName", "Mobile", "MobileSignIn"}) {
            if (request.has(key)) {
                user.put(key, request.get(key));
            }
        }
        if (request.has("Password")) {
            user.put("PasswordModified", true).put("OldPasswordNull", false);
        }
        if (user.optString("Mobile").length() == 0) {
            user.put("MobileSignIn", false);
        }
        return success(user, "操作成功");
    }

    private static JSONObject success(JSONObject user, String message) throws JSONException {
        JSONObject record = new JSONObject(user.toString());
        record.remove("Password");
        record.remove("SecurePassword");
        record.put("MobileBound", user.optString("Mobile").length() > 0)
                .put("EmailBound", user.optString("Email").length() > 0)
                .put("HasSecuredPassword", user.optString("SecurePassword").length() > 0)
                .put("MobileSignIn", user.optBoolean("MobileSignIn"));
        return new JSONObject().put("StatusCode", 0).put("Message", message).put("User", record);
    }

    private static JSONObject failure(int code, String message) throws JSONException {
        return new JSONObject().put("StatusCode", code).put("Message", message);
    }
}
