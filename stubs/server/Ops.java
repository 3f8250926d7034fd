// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// The ops of service.php: each reply is computed from the Store.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class Ops {

    private final Store store;

    public Ops(Store store) { this.store = store; }

    /** One request: p = all query (and text-part) parameters, files = part name -> stored URL. */
    public JsonObject handle(Map<String, String> p, Map<String, String> files) {
        String op = p.getOrDefault("op", "");
        switch (op) {
            case "login_user": return loginUser(p);
            case "send_mail": return sendMail(p);
            case "forgot_password": return forgotPassword(p);
            case "set_device_token": return setDeviceToken(p);
            case "search_user": return searchUser(p);
            default: return reply(0, "Unknown op", null);
        }
    }

    static JsonObject reply(int success, String message, JsonElement dictionary) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        if (dictionary != null) o.add("dictionary", dictionary);
        return o;
    }

    static String get(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    JsonObject loginUser(Map<String, String> p) {
        Store.User u = store.userByLogin(get(p, "email"));
        if (u == null || !u.password.equals(p.getOrDefault("password", ""))) {
            return reply(0, "Invalid username or password.", null);
        }
        if (!u.verified) return reply(2, "Please verify your email address first.", null);
        return reply(1, "Login successful.", store.userJson(u, u.user_id));
    }

    JsonObject sendMail(Map<String, String> p) {
        Store.User u = store.userByLogin(get(p, "email"));
        if (u == null) return reply(0, "No account found for this email.", null);
        return reply(1, "Verification mail sent to " + u.email + ".", null);
    }

    JsonObject forgotPassword(Map<String, String> p) {
        Store.User u = store.userByLogin(get(p, "email"));
        if (u == null) return reply(0, "No account found for this email.", null);
        return reply(1, "Password reset link sent to " + u.email + ".", null);
    }

    JsonObject setDeviceToken(Map<String, String> p) {
        Store.DeviceToken t = new Store.DeviceToken();
        t.device_type = get(p, "device_type");
        t.device_token = get(p, "device_token");
        store.deviceTokens.put(get(p, "user_id"), t);
        return reply(1, "Device token saved.", null);
    }

    JsonObject searchUser(Map<String, String> p) {
        if ("1".equals(get(p, "from_profile"))) return searchUserById(p);
        // The by-name, list and tagging forms are not written yet.
        return reply(0, "This search is not supported.", new JsonArray());
    }

    JsonObject searchUserById(Map<String, String> p) {
        Store.User u = store.userById(get(p, "user_id"));
        JsonArray list = new JsonArray();
        if (u == null) return reply(0, "User not found.", list);
        list.add(store.userJson(u, get(p, "curr_user_id")));
        return reply(1, "User found.", list);
    }
}
