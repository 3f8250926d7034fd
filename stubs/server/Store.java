// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// The whole in-memory data of the stand-in server, loaded from seed.json at start.

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Store {

    public static class User {
        String user_id = "", username = "", password = "", email = "", full_name = "", bio = "";
        String is_private = "0", fb_id = "", phone = "";
        String profile_pic = "", fb_profile_pic = "", cover_pic = "";
        String fb_access_token = "", tw_id = "", tw_profile_pic = "";
        boolean verified = true;
        List<String> fb_friends = new ArrayList<>();
    }

    /** A directed pair: follows (follower -> followee), follow requests (requester -> target), blocks (blocker -> blocked). */
    public static class Pair {
        String from, to;
        Pair(String from, String to) { this.from = from; this.to = to; }
    }

    public static class Notification {
        String id = "", user_id = "", type = "", msg = "", item_id = "0", battle_id = "0", comment_id = "0";
        String from_user_id = "0", img_id = "0", is_new = "1", date_added = "";
    }

    public static class DeviceToken {
        String device_type = "", device_token = "";
    }

    /** What a post and a battle share: their two sides. */
    public static class Sides {
        String title = "", image1_url = "", image2_url = "", thumb1 = "", thumb2 = "";
        String image1_title = "", image2_title = "", tagged_user_ids = "", date_added = "";
        List<String> hashtags = new ArrayList<>();
    }

    /** A post; item_type "1" photos, "2" text, "3" videos. */
    public static class Item extends Sides {
        String item_id = "", user_id = "", item_type = "1";
    }

    /** A battle; status "0" waiting for an answer, "1" running (until date_end), "2" finished, "3" rejected; medal "gold"/"silver"/"bronze". */
    public static class Battle extends Sides {
        String battle_id = "", user1_id = "", user2_id = "", status = "0", winner_id = "0", medal = "", date_end = "";
        String battle_type = "1";
    }

    /** A like of one image (img_id "1" or "2") of a post or a battle (the other id is "0"). */
    public static class Like {
        String user_id = "", item_id = "0", battle_id = "0", img_id = "1", date_added = "";
    }

    /** A comment on one image of a post or a battle (the other id is "0"). */
    public static class Comment {
        String comment_id = "", user_id = "", item_id = "0", battle_id = "0", img_id = "1", comment_detail = "", date_added = "";
        List<String> hashtags = new ArrayList<>();
    }

    List<User> users = new ArrayList<>();
    List<Pair> follows = new ArrayList<>();
    List<Pair> followRequests = new ArrayList<>();
    List<Pair> blocks = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();
    Map<String, DeviceToken> deviceTokens = new LinkedHashMap<>();
    List<Item> items = new ArrayList<>();
    List<Battle> battles = new ArrayList<>();
    List<Like> likes = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    int lastId;

    /** A new id for a record of any kind (ids never repeat across kinds). */
    String nextId() {
        return String.valueOf(++lastId + 1000);
    }

    public static Store load(Path seed) throws IOException {
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Store.class);
        }
    }

    /** Seconds added to the real time by StubServer's test-only /__clock. */
    static long clockOffset;

    public static String now() {
        return later(0);
    }

    /** The server's time (real time + clockOffset) seconds from now, as "yyyy-MM-dd HH:mm:ss" UTC. */
    public static String later(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + (clockOffset + seconds) * 1000));
    }

    public User userById(String id) {
        for (User u : users) if (u.user_id.equals(id)) return u;
        return null;
    }

    public Item itemById(String id) {
        for (Item i : items) if (i.item_id.equals(id)) return i;
        return null;
    }

    public Battle battleById(String id) {
        for (Battle b : battles) if (b.battle_id.equals(id)) return b;
        return null;
    }

    /** Finds a user by username or e-mail address (what the app sends in its "email" parameters). */
    public User userByLogin(String s) {
        if (s == null) return null;
        for (User u : users) if (u.username.equalsIgnoreCase(s) || u.email.equalsIgnoreCase(s)) return u;
        return null;
    }

    static boolean has(List<Pair> list, String from, String to) {
        for (Pair p : list) if (p.from.equals(from) && p.to.equals(to)) return true;
        return false;
    }

    static String count(List<Pair> list, String from, String to) {
        int n = 0;
        for (Pair p : list) if ((from == null || p.from.equals(from)) && (to == null || p.to.equals(to))) n++;
        return String.valueOf(n);
    }

    static String flag(boolean b) { return b ? "1" : "0"; }

    /** The User shape: all values strings, never null, flags relative to currId ("0" or "" = no current user). */
    public JsonObject userJson(User u, String currId) {
        String id = u.user_id;
        String me = currId == null ? "" : currId;
        int posts = 0, battlesFought = 0, requests = 0, gold = 0, silver = 0, bronze = 0, unread = 0, unreadBattle = 0;
        for (Item i : items) if (i.user_id.equals(id)) posts++;
        for (Battle b : battles) {
            boolean mine = b.user1_id.equals(id) || b.user2_id.equals(id);
            if (mine && (b.status.equals("1") || b.status.equals("2"))) battlesFought++;
            if (b.user2_id.equals(id) && b.status.equals("0")) requests++;
            if (b.status.equals("2") && b.winner_id.equals(id)) {
                if (b.medal.equals("gold")) gold++;
                else if (b.medal.equals("silver")) silver++;
                else if (b.medal.equals("bronze")) bronze++;
            }
        }
        for (Notification n : notifications) {
            if (!n.user_id.equals(id) || !n.is_new.equals("1")) continue;
            unread++;
            if (n.type.startsWith("battle")) unreadBattle++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("user_id", id);
        o.addProperty("username", u.username);
        o.addProperty("full_name", u.full_name);
        o.addProperty("profile_pic", u.profile_pic);
        o.addProperty("fb_profile_pic", u.fb_profile_pic);
        o.addProperty("cover_pic", u.cover_pic);
        o.addProperty("bio", u.bio);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("no_of_post", String.valueOf(posts));
        o.addProperty("no_of_follower", count(follows, null, id));
        o.addProperty("no_of_following", count(follows, id, null));
        o.addProperty("medal_gold", String.valueOf(gold));
        o.addProperty("medal_silver", String.valueOf(silver));
        o.addProperty("medal_bronze", String.valueOf(bronze));
        o.addProperty("no_of_battle", String.valueOf(battlesFought));
        o.addProperty("battle_request", String.valueOf(requests));
        o.addProperty("fb_id", u.fb_id);
        o.addProperty("fb_access_token", u.fb_access_token);
        o.addProperty("tw_id", u.tw_id);
        o.addProperty("tw_profile_pic", u.tw_profile_pic);
        o.addProperty("is_private", u.is_private);
        o.addProperty("followed_by_curr_user", flag(has(follows, me, id)));
        o.addProperty("following_curr_user", flag(has(follows, id, me)));
        o.addProperty("follow_requested_by_curr_user", flag(has(followRequests, me, id)));
        o.addProperty("blocked_by_curr_user", flag(has(blocks, me, id)));
        o.addProperty("follow_request_cnt", count(followRequests, null, id));
        o.addProperty("battle_notification_cnt", String.valueOf(unreadBattle));
        o.addProperty("notification_cnt", String.valueOf(unread));
        return o;
    }

    /** May me see the posts of u: own, public, or followed; never across a block. */
    public boolean canSee(String me, User u) {
        if (has(blocks, me, u.user_id) || has(blocks, u.user_id, me)) return false;
        return u.user_id.equals(me) || u.is_private.equals("0") || has(follows, me, u.user_id);
    }

    /** The keys a post and a battle share, with the like and comment figures of currId. */
    void sidesJson(JsonObject o, Sides s, String itemId, String battleId, String currId) {
        o.addProperty("title", s.title);
        o.addProperty("image1_url", s.image1_url);
        o.addProperty("image2_url", s.image2_url);
        o.addProperty("thumb1", s.thumb1);
        o.addProperty("thumb2", s.thumb2);
        o.addProperty("image1_title", s.image1_title);
        o.addProperty("image2_title", s.image2_title);
        o.addProperty("tagged_user_ids", s.tagged_user_ids);
        o.addProperty("date_added", s.date_added);
        for (String img : new String[] {"1", "2"}) {
            int n = 0, c = 0;
            boolean liked = false, commented = false;
            for (Like l : likes) {
                if (l.item_id.equals(itemId) && l.battle_id.equals(battleId) && l.img_id.equals(img)) {
                    n++;
                    liked |= l.user_id.equals(currId);
                }
            }
            for (Comment m : comments) {
                if (m.item_id.equals(itemId) && m.battle_id.equals(battleId) && m.img_id.equals(img)) {
                    c++;
                    commented |= m.user_id.equals(currId);
                }
            }
            o.addProperty("image" + img + "_no_of_like", String.valueOf(n));
            o.addProperty("image" + img + "_liked_by_curr_user", flag(liked));
            o.addProperty("image" + img + "_no_of_comment", String.valueOf(c));
            o.addProperty("image" + img + "_comment_by_curr_user", flag(commented));
        }
    }

    public JsonObject itemJson(Item i, String currId) {
        JsonObject o = new JsonObject();
        o.addProperty("item_id", i.item_id);
        o.addProperty("item_type", i.item_type);
        o.addProperty("battle_type", "");
        sidesJson(o, i, i.item_id, "0", currId);
        o.add("user", userJson(userById(i.user_id), currId));
        return o;
    }

    public JsonObject battleJson(Battle b, String currId) {
        JsonObject o = new JsonObject();
        o.addProperty("battle_id", b.battle_id);
        o.addProperty("battle_type", b.battle_type);
        o.addProperty("battle_title", b.title);
        o.addProperty("status", b.status);
        o.addProperty("medal", b.medal);
        o.addProperty("winner_id", b.winner_id);
        sidesJson(o, b, "0", b.battle_id, currId);
        o.add("user1", userJson(userById(b.user1_id), currId));
        o.add("user2", userJson(userById(b.user2_id), currId));
        return o;
    }
}
