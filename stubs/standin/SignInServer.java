// Stand-in for the app's sign-in/config server (the remote server behind AdConfig.baseUrl, which is
// never called here): a small local HTTP server (JDK com.sun.net.httpserver) keeping users in memory.
// It answers the form POSTs under /m/api/ with the JSON that the app's models read (Gson):
//   doRegister       username, pwd, loginType   -> {code:200, msg, obj:user} | {code:1, msg:"账号已存在"}
//   doLogin          username, pwd              -> {code:200, msg, obj:user} | {code:2, msg:"账号或密码错误"}
//   changePassword   username, password, newPassword -> {code:200, msg, obj:user} | {code:2, msg:"原密码错误"}
//   delAccount       username, password         -> {code:200, msg} | {code:2, msg:"账号或密码错误"}
//   queryConfigByKey key=adSwitch               -> {code:200, msg, value:"1"} (ads on, the default) or "0"
// user = {username, nickName, loginType, isVip:0, vipType:"", vipDay:""}. Passwords are the MD5 the app sends.
// The app reaches it through the system property "music.server", e.g. http://127.0.0.1:18931/m/
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignInServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    // username -> stored user (with its password)
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private volatile boolean adsOn = true;

    private SignInServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port, see baseUrl()). */
    public static SignInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SignInServer s = new SignInServer(http);
        http.createContext("/m/api/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the "music.server" property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
    }

    /** What queryConfigByKey answers for adSwitch (ads on by default). */
    public void setAdsOn(boolean on) {
        adsOn = on;
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/m/api/".length());
        Map<String, Object> answer = answer(name, parseForm(readAll(ex.getRequestBody())));
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Map<String, Object> answer(String name, Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        Map<String, Object> user = users.get(username);
        switch (name) {
            case "doRegister":
                if (user != null) return result(1, "账号已存在");
                user = new LinkedHashMap<>();
                user.put("username", username);
                user.put("nickName", username);
                user.put("password", form.get("pwd"));
                user.put("loginType", form.get("loginType"));
                user.put("isVip", 0);
                user.put("vipType", "");
                user.put("vipDay", "");
                users.put(username, user);
                return withUser("注册成功", user);
            case "doLogin":
                if (user == null || !user.get("password").equals(form.get("pwd"))) return result(2, "账号或密码错误");
                return withUser("登录成功", user);
            case "changePassword":
                if (user == null || !user.get("password").equals(form.get("password"))) return result(2, "原密码错误");
                user.put("password", form.get("newPassword"));
                return withUser("修改成功", user);
            case "delAccount":
                if (user == null || !user.get("password").equals(form.get("password"))) return result(2, "账号或密码错误");
                users.remove(username);
                return result(200, "注销成功");
            default: // queryConfigByKey, key=adSwitch
                Map<String, Object> config = result(200, "");
                config.put("value", adsOn ? "1" : "0");
                return config;
        }
    }

    private static Map<String, Object> result(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> withUser(String msg, Map<String, Object> user) {
        Map<String, Object> shown = new LinkedHashMap<>(user);
        shown.remove("password");
        Map<String, Object> m = result(200, msg);
        m.put("obj", shown);
        return m;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return form;
    }
}
