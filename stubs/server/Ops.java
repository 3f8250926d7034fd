// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// The ops of service.php: each reply is computed from the Store.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Ops {

    static final int PAGE_SIZE = 10;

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
            case "get_items": return getItems(p);
            case "get_latest_items": return getLatestItems(p);
            case "like_unlike_image": return likeUnlikeImage(p);
            case "save_battlezone": return saveBattlezone(p, files);
            case "get_battlezones": return getBattlezones(p);
            case "follow_user": return followUser(p);
            case "delete_follow_request": return deleteFollowRequest(p);
            case "unfollow_user": return unfollowUser(p);
            case "get_followers": return getFollows(p, false);
            case "get_followings": return getFollows(p, true);
            case "get_follow_requests": return getFollowRequests(p);
            case "block_user": return blockUser(p);
            case "unblock_user": return unblockUser(p);
            case "get_blocked_users": return getBlockedUsers(p);
            case "get_tagged_items": return getTaggedItems(p);
            case "set_tagged_users": return setTaggedUsers(p);
            case "save_item": return saveItem(p, files);
            case "get_item": return getItem(p);
            case "get_comments": return getComments(p);
            case "save_comment": return saveComment(p);
            case "delete_comment": return deleteComment(p);
            case "search_hash": return searchHash(p);
            case "search_by_hash": return searchByHash(p);
            case "get_battlezone": return getBattlezone(p);
            case "get_notifications": return getNotifications(p);
            case "mark_read_notifications": return markReadNotifications(p);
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

    static String idOrZero(String id) {
        return id.isEmpty() ? "0" : id;
    }

    /** One page (10 records, from 1) when a page is asked for, else all records. */
    static <T> List<T> page(List<T> all, Map<String, String> p) {
        if (get(p, "page").isEmpty()) return all;
        int from = Math.min((Integer.parseInt(get(p, "page")) - 1) * PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
    }

    Store.Notification notify(String userId, String type, String msg, String fromId, String itemId, String battleId, String imgId) {
        if (userId.equals(fromId)) return null;
        Store.Notification n = new Store.Notification();
        n.id = store.nextId();
        n.user_id = userId;
        n.type = type;
        n.msg = msg;
        n.from_user_id = fromId;
        n.item_id = itemId;
        n.battle_id = battleId;
        n.img_id = imgId;
        n.date_added = Store.now();
        store.notifications.add(n);
        return n;
    }

    JsonObject searchUser(Map<String, String> p) {
        if ("1".equals(get(p, "from_profile"))) return searchUserById(p);
        String me = get(p, "curr_user_id"), search = get(p, "search");
        JsonArray list = new JsonArray();
        if (get(p, "page").isEmpty()) {
            // by name: the user with exactly that username
            Store.User u = store.userByLogin(search);
            if (u == null || !u.username.equalsIgnoreCase(search)) return reply(0, "No users found.", list);
            list.add(store.userJson(u, me));
            return reply(1, "User found.", list);
        }
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users) {
            boolean blocked = Store.has(store.blocks, me, u.user_id) || Store.has(store.blocks, u.user_id, me);
            if (!blocked && u.username.toLowerCase().startsWith(search.toLowerCase())) found.add(u);
        }
        found.sort((a, b) -> a.username.compareToIgnoreCase(b.username));
        for (Store.User u : page(found, p)) list.add(store.userJson(u, me));
        return reply(1, list.size() == 0 ? "No users found." : list.size() + " users found.", list);
    }

    /** Posts newest first, a page of them, or "0 records found." past the end. */
    JsonObject itemReply(List<Store.Item> items, Map<String, String> p) {
        List<Store.Item> newest = new ArrayList<>(items);
        Collections.reverse(newest);
        JsonArray list = new JsonArray();
        for (Store.Item i : page(newest, p)) list.add(store.itemJson(i, get(p, "curr_user_id")));
        if (list.size() == 0) return reply(0, "0 records found.", list);
        return reply(1, list.size() + " records found.", list);
    }

    /** from_profile=1: the posts of user_id; 0: the feed of user_id (own posts and those of the users followed). */
    JsonObject getItems(Map<String, String> p) {
        String id = get(p, "user_id");
        boolean feed = !"1".equals(get(p, "from_profile"));
        List<Store.Item> items = new ArrayList<>();
        for (Store.Item i : store.items) {
            boolean in = i.user_id.equals(id) || (feed && Store.has(store.follows, id, i.user_id));
            if (in && store.canSee(get(p, "curr_user_id"), store.userById(i.user_id))) items.add(i);
        }
        return itemReply(items, p);
    }

    JsonObject getLatestItems(Map<String, String> p) {
        List<Store.Item> items = new ArrayList<>();
        for (Store.Item i : store.items) {
            if (store.canSee(get(p, "curr_user_id"), store.userById(i.user_id))) items.add(i);
        }
        return itemReply(items, p);
    }

    /** A user likes at most one of the two images of a post or battle. */
    JsonObject likeUnlikeImage(Map<String, String> p) {
        String me = get(p, "user_id"), itemId = idOrZero(get(p, "item_id")), battleId = idOrZero(get(p, "battle_id"));
        String img = get(p, "img_id");
        Store.Item item = store.itemById(itemId);
        Store.Battle battle = store.battleById(battleId);
        if (item == null && battle == null) return reply(0, "Post is no longer available.", null);
        Store.Like mine = null;
        for (Store.Like l : store.likes) {
            if (l.user_id.equals(me) && l.item_id.equals(itemId) && l.battle_id.equals(battleId)) mine = l;
        }
        if (get(p, "type").equals("like")) {
            if (mine != null) return reply(0, "You have already liked one of these images.", null);
            Store.Like l = new Store.Like();
            l.user_id = me;
            l.item_id = itemId;
            l.battle_id = battleId;
            l.img_id = img;
            l.date_added = Store.now();
            store.likes.add(l);
            String owner = item != null ? item.user_id : img.equals("1") ? battle.user1_id : battle.user2_id;
            Store.User u = store.userById(me);
            notify(owner, "like", "@" + (u == null ? "" : u.username) + " liked your photo.", me, itemId, battleId, img);
        } else {
            if (mine == null || !mine.img_id.equals(img)) return reply(0, "You have not liked this image.", null);
            store.likes.remove(mine);
        }
        JsonObject o = new JsonObject();
        store.sidesJson(o, item != null ? item : battle, itemId, battleId, me);
        JsonObject d = new JsonObject();
        for (String k : new String[] {"image1_no_of_like", "image2_no_of_like", "image1_liked_by_curr_user", "image2_liked_by_curr_user"}) {
            d.add(k, o.get(k));
        }
        return reply(1, get(p, "type").equals("like") ? "Liked." : "Unliked.", d);
    }

    /** A challenge from user1 to user2 (who must follow each other), waiting for user2's answer. */
    JsonObject saveBattlezone(Map<String, String> p, Map<String, String> files) {
        Store.User u1 = store.userById(get(p, "user1_id")), u2 = store.userById(get(p, "user2_id"));
        if (u1 == null || u2 == null) return reply(0, "User not found.", null);
        if (!Store.has(store.follows, u1.user_id, u2.user_id) || !Store.has(store.follows, u2.user_id, u1.user_id)) {
            return reply(0, "Only users who are following each other can invite to start a battle", null);
        }
        Store.Battle b = new Store.Battle();
        b.battle_id = store.nextId();
        b.user1_id = u1.user_id;
        b.user2_id = u2.user_id;
        b.battle_type = get(p, "battle_type");
        b.title = get(p, "battle_title");
        b.image1_title = get(p, "image1_title");
        b.image1_url = files.getOrDefault("image1", files.getOrDefault("video1", ""));
        b.thumb1 = files.getOrDefault("thumb1", b.image1_url);
        b.date_added = Store.now();
        store.battles.add(b);
        notify(u2.user_id, "battle_create", "@" + u1.username + " invited you to start a battle.", u1.user_id, "0", b.battle_id, "0");
        return reply(1, "Your invitation to start a Battle has been sent successfully.", null);
    }

    /** type all_mine: battles I fight or wait for; invited: waiting for my answer; all: every running or finished one; medal: won by user_id with that medal. */
    JsonObject getBattlezones(Map<String, String> p) {
        String id = get(p, "user_id"), type = get(p, "type");
        JsonArray list = new JsonArray();
        List<Store.Battle> newest = new ArrayList<>(store.battles);
        Collections.reverse(newest);
        for (Store.Battle b : newest) {
            boolean mine = b.user1_id.equals(id) || b.user2_id.equals(id);
            boolean in;
            switch (type) {
                case "all_mine": in = mine && !b.status.equals("3"); break;
                case "invited": in = b.user2_id.equals(id) && b.status.equals("0"); break;
                case "medal": in = b.status.equals("2") && b.winner_id.equals(id) && b.medal.equals(get(p, "medal")); break;
                default: in = b.status.equals("1") || b.status.equals("2");
            }
            if (in) list.add(store.battleJson(b, get(p, "curr_user_id")));
        }
        return reply(1, list.size() + " battles found.", list);
    }

    JsonObject searchUserById(Map<String, String> p) {
        Store.User u = store.userById(get(p, "user_id"));
        JsonArray list = new JsonArray();
        if (u == null) return reply(0, "User not found.", list);
        list.add(store.userJson(u, get(p, "curr_user_id")));
        return reply(1, "User found.", list);
    }

    static boolean remove(List<Store.Pair> list, String from, String to) {
        return list.removeIf(x -> x.from.equals(from) && x.to.equals(to));
    }

    /** Follows (a request when the target is private), or with is_accept 1/0 answers follow_user_id's request. */
    JsonObject followUser(Map<String, String> p) {
        Store.User me = store.userById(get(p, "user_id")), other = store.userById(get(p, "follow_user_id"));
        if (me == null || other == null) return reply(0, "User not found.", null);
        String accept = get(p, "is_accept");
        if (!accept.isEmpty()) {
            if (!remove(store.followRequests, other.user_id, me.user_id)) return reply(0, "No follow request found.", null);
            if (!accept.equals("1")) return reply(1, "Follow request rejected.", null);
            store.follows.add(new Store.Pair(other.user_id, me.user_id));
            notify(other.user_id, "follow", "@" + me.username + " accepted your follow request.", me.user_id, "0", "0", "0");
            return reply(1, "Follow request accepted.", null);
        }
        if (Store.has(store.blocks, other.user_id, me.user_id)) return reply(0, "You cannot follow this user.", null);
        String message;
        if (Store.has(store.follows, me.user_id, other.user_id) || Store.has(store.followRequests, me.user_id, other.user_id)) {
            message = "Already done.";
        } else if (other.is_private.equals("1")) {
            store.followRequests.add(new Store.Pair(me.user_id, other.user_id));
            notify(other.user_id, "follow_request", "@" + me.username + " wants to follow you.", me.user_id, "0", "0", "0");
            message = "Follow request sent.";
        } else {
            store.follows.add(new Store.Pair(me.user_id, other.user_id));
            notify(other.user_id, "follow", "@" + me.username + " is now following you.", me.user_id, "0", "0", "0");
            message = "You are now following " + other.username + ".";
        }
        JsonObject d = new JsonObject();
        d.add("user", store.userJson(me, me.user_id));
        d.add("following_user", store.userJson(other, me.user_id));
        return reply(1, message, d);
    }

    JsonObject deleteFollowRequest(Map<String, String> p) {
        if (!remove(store.followRequests, get(p, "user_id"), get(p, "follower_id"))) {
            return reply(0, "No follow request found.", null);
        }
        return reply(1, "Follow request deleted.", null);
    }

    JsonObject unfollowUser(Map<String, String> p) {
        Store.User me = store.userById(get(p, "user_id")), other = store.userById(get(p, "unfollow_user_id"));
        if (me == null || other == null || !remove(store.follows, me.user_id, other.user_id)) {
            return reply(0, "You are not following this user.", null);
        }
        JsonObject d = new JsonObject();
        d.add("user", store.userJson(me, me.user_id));
        d.add("unfollow_user", store.userJson(other, me.user_id));
        return reply(1, "You have unfollowed " + other.username + ".", d);
    }

    /** The users who follow user_id (followings: whom user_id follows), flags relative to curr_user_id. */
    JsonObject getFollows(Map<String, String> p, boolean followings) {
        String id = get(p, "user_id");
        JsonArray list = new JsonArray();
        for (Store.Pair f : store.follows) {
            String other = followings ? (f.from.equals(id) ? f.to : null) : (f.to.equals(id) ? f.from : null);
            if (other != null) list.add(store.userJson(store.userById(other), get(p, "curr_user_id")));
        }
        return reply(1, list.size() + " users found.", list);
    }

    /** The users waiting for user_id to answer their follow request. */
    JsonObject getFollowRequests(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (Store.Pair r : store.followRequests) {
            if (r.to.equals(get(p, "user_id"))) list.add(store.userJson(store.userById(r.from), get(p, "curr_user_id")));
        }
        return reply(1, list.size() + " follow requests found.", list);
    }

    /** A block ends the follows and follow requests between the two users, both ways. */
    JsonObject blockUser(Map<String, String> p) {
        Store.User me = store.userById(get(p, "user_id")), other = store.userById(get(p, "block_user_id"));
        if (me == null || other == null || me == other) return reply(0, "User not found.", null);
        for (List<Store.Pair> list : List.of(store.follows, store.followRequests)) {
            remove(list, me.user_id, other.user_id);
            remove(list, other.user_id, me.user_id);
        }
        if (!Store.has(store.blocks, me.user_id, other.user_id)) store.blocks.add(new Store.Pair(me.user_id, other.user_id));
        return reply(1, other.username + " has been blocked.", null);
    }

    JsonObject unblockUser(Map<String, String> p) {
        Store.User other = store.userById(get(p, "unblock_user_id"));
        if (other == null || !remove(store.blocks, get(p, "user_id"), other.user_id)) {
            return reply(0, "You have not blocked this user.", null);
        }
        return reply(1, other.username + " has been unblocked.", null);
    }

    /** The users user_id has blocked; success 0 when there are none. */
    JsonObject getBlockedUsers(Map<String, String> p) {
        String me = get(p, "user_id");
        JsonArray list = new JsonArray();
        for (Store.Pair b : store.blocks) if (b.from.equals(me)) list.add(store.userJson(store.userById(b.to), me));
        return reply(list.size() == 0 ? 0 : 1, list.size() == 0 ? "No blocked users found." : list.size() + " blocked users found.", list);
    }

    /** The posts curr_user_id may see whose tagged_user_ids hold user_id. */
    JsonObject getTaggedItems(Map<String, String> p) {
        List<Store.Item> items = new ArrayList<>();
        for (Store.Item i : store.items) {
            boolean tagged = List.of(i.tagged_user_ids.split(",")).contains(get(p, "user_id"));
            if (tagged && store.canSee(get(p, "curr_user_id"), store.userById(i.user_id))) items.add(i);
        }
        return itemReply(items, p);
    }

    /** Sets the users tagged on a post or battle: tagged_userids, a comma list of user ids. */
    JsonObject setTaggedUsers(Map<String, String> p) {
        Store.Sides s = store.itemById(idOrZero(get(p, "item_id")));
        if (s == null) s = store.battleById(idOrZero(get(p, "battle_id")));
        if (s == null) return reply(0, "Post is no longer available.", null);
        s.tagged_user_ids = get(p, "tagged_userids");
        return reply(1, "Users tagged.", null);
    }

    /** A comma list as the app sends it (usernames without "@", hashtags without "#"), empty entries dropped. */
    static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) {
            x = x.trim().replaceFirst("^[#@]", "");
            if (!x.isEmpty() && !out.contains(x.toLowerCase())) out.add(x.toLowerCase());
        }
        return out;
    }

    /** Tells each @mentioned user (other than the author) about a post or comment. */
    void notifyMentions(Map<String, String> p, String what, String itemId, String battleId, String imgId) {
        Store.User me = store.userById(get(p, "user_id"));
        for (String name : csv(get(p, "usernames"))) {
            Store.User u = store.userByLogin(name);
            if (u != null && me != null) {
                notify(u.user_id, "mention", "@" + me.username + " mentioned you in " + what + ".", me.user_id, itemId, battleId, imgId);
            }
        }
    }

    /** A new post: item_type 1 two photos (parts image1, image2), 2 text, 3 two videos (thumb1, thumb2, video1, video2). */
    JsonObject saveItem(Map<String, String> p, Map<String, String> files) {
        Store.User me = store.userById(get(p, "user_id"));
        if (me == null) return reply(0, "User not found.", null);
        String type = get(p, "item_type");
        boolean video = type.equals("3");
        Store.Item i = new Store.Item();
        i.item_id = store.nextId();
        i.user_id = me.user_id;
        i.item_type = type;
        i.title = get(p, "title");
        i.image1_title = get(p, "image1_title");
        i.image2_title = get(p, "image2_title");
        i.image1_url = files.getOrDefault(video ? "video1" : "image1", "");
        i.image2_url = files.getOrDefault(video ? "video2" : "image2", "");
        i.thumb1 = files.getOrDefault("thumb1", i.image1_url);
        i.thumb2 = files.getOrDefault("thumb2", i.image2_url);
        i.hashtags = csv(get(p, "hashtags"));
        i.date_added = Store.now();
        store.items.add(i);
        notifyMentions(p, "a post", i.item_id, "0", "0");
        return reply(1, "Your post has been added successfully.", null);
    }

    JsonObject getItem(Map<String, String> p) {
        Store.Item i = store.itemById(get(p, "item_id"));
        String me = get(p, "curr_user_id");
        if (i == null || !store.canSee(me, store.userById(i.user_id))) return reply(0, "Post not found.", null);
        return reply(1, "Post found.", store.itemJson(i, me));
    }

    JsonObject getBattlezone(Map<String, String> p) {
        Store.Battle b = store.battleById(get(p, "battle_id"));
        if (b == null) return reply(0, "Battle not found.", null);
        return reply(1, "Battle found.", store.battleJson(b, get(p, "curr_user_id")));
    }

    /** The comments on both images of a post or battle, oldest first. */
    JsonObject getComments(Map<String, String> p) {
        String itemId = idOrZero(get(p, "item_id")), battleId = idOrZero(get(p, "battle_id"));
        if (store.itemById(itemId) == null && store.battleById(battleId) == null) return reply(0, "Post is no longer available.", null);
        JsonArray list = new JsonArray();
        for (Store.Comment c : store.comments) {
            if (!c.item_id.equals(itemId) || !c.battle_id.equals(battleId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("comment_id", c.comment_id);
            o.addProperty("item_id", c.item_id);
            o.addProperty("battle_id", c.battle_id);
            o.addProperty("comment_detail", c.comment_detail);
            o.addProperty("img_id", c.img_id);
            o.addProperty("date_added", c.date_added);
            o.addProperty("date_now", Store.now());
            o.add("comment_user", store.userJson(store.userById(c.user_id), get(p, "user_id")));
            list.add(o);
        }
        return reply(1, list.size() + " comments found.", list);
    }

    /** A comment on image img_id of a post or battle; item_user_id (the image's owner) is told. */
    JsonObject saveComment(Map<String, String> p) {
        Store.User me = store.userById(get(p, "user_id"));
        String itemId = idOrZero(get(p, "item_id")), battleId = idOrZero(get(p, "battle_id"));
        if (me == null || (store.itemById(itemId) == null && store.battleById(battleId) == null)) {
            return reply(0, "Post is no longer available.", null);
        }
        if (get(p, "comment_detail").isEmpty()) return reply(0, "Please enter your comment.", null);
        Store.Comment c = new Store.Comment();
        c.comment_id = store.nextId();
        c.user_id = me.user_id;
        c.item_id = itemId;
        c.battle_id = battleId;
        c.img_id = get(p, "img_id");
        c.comment_detail = get(p, "comment_detail");
        c.hashtags = csv(get(p, "hashtags"));
        c.date_added = Store.now();
        store.comments.add(c);
        Store.Notification n = notify(get(p, "item_user_id"), "comment", "@" + me.username + " commented on your photo.", me.user_id, itemId, battleId, c.img_id);
        if (n != null) n.comment_id = c.comment_id;
        notifyMentions(p, "a comment", itemId, battleId, c.img_id);
        return reply(1, "Comment posted.", null);
    }

    /** Only the comment's author or the owner of the post (for a battle: either fighter) may delete it. */
    JsonObject deleteComment(Map<String, String> p) {
        String me = get(p, "user_id");
        for (Store.Comment c : store.comments) {
            if (!c.comment_id.equals(get(p, "comment_id"))) continue;
            Store.Item i = store.itemById(c.item_id);
            Store.Battle b = store.battleById(c.battle_id);
            boolean owner = i != null ? i.user_id.equals(me) : b != null && (b.user1_id.equals(me) || b.user2_id.equals(me));
            if (!c.user_id.equals(me) && !owner) return reply(0, "You cannot delete this comment.", null);
            store.comments.remove(c);
            return reply(1, "Comment deleted successfully.", null);
        }
        return reply(0, "Comment not found.", null);
    }

    /** The posts a hashtag stands on: in the post's texts or in one of its comments. */
    List<Store.Item> itemsWithHash(String tag, String me) {
        List<Store.Item> found = new ArrayList<>();
        for (Store.Item i : store.items) {
            boolean in = i.hashtags.contains(tag);
            for (Store.Comment c : store.comments) in |= c.item_id.equals(i.item_id) && c.hashtags.contains(tag);
            if (in && store.canSee(me, store.userById(i.user_id))) found.add(i);
        }
        return found;
    }

    /** Hashtags starting with the text, with the number of posts each stands on. */
    JsonObject searchHash(Map<String, String> p) {
        String me = get(p, "curr_user_id"), text = get(p, "hashtag").replaceFirst("^#", "").toLowerCase();
        List<String> tags = new ArrayList<>();
        for (Store.Item i : store.items) for (String t : i.hashtags) if (!tags.contains(t)) tags.add(t);
        for (Store.Comment c : store.comments) for (String t : c.hashtags) if (!tags.contains(t)) tags.add(t);
        Collections.sort(tags);
        JsonArray list = new JsonArray();
        for (String t : tags) {
            int n = itemsWithHash(t, me).size();
            if (!t.startsWith(text) || n == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("hashtag", t);
            o.addProperty("no_of_posts", String.valueOf(n));
            list.add(o);
        }
        if (list.size() == 0) return reply(0, "No hashtags found.", list);
        return reply(1, list.size() + " hashtags found.", list);
    }

    JsonObject searchByHash(Map<String, String> p) {
        String tag = get(p, "hashtag").replaceFirst("^#", "").toLowerCase();
        return itemReply(itemsWithHash(tag, get(p, "curr_user_id")), p);
    }

    /** The user's notifications, newest first, with the sender's picture and the post's image. */
    JsonObject getNotifications(Map<String, String> p) {
        String me = get(p, "user_id");
        JsonArray list = new JsonArray();
        for (int k = store.notifications.size() - 1; k >= 0; k--) {
            Store.Notification n = store.notifications.get(k);
            if (!n.user_id.equals(me)) continue;
            Store.User from = store.userById(n.from_user_id);
            Store.Item i = store.itemById(n.item_id);
            Store.Battle b = store.battleById(n.battle_id);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("type", n.type);
            o.addProperty("msg", n.msg);
            o.addProperty("item_id", n.item_id);
            o.addProperty("battle_id", n.battle_id);
            o.addProperty("comment_id", n.comment_id);
            o.addProperty("from_user_id", n.from_user_id);
            o.addProperty("img_id", n.img_id);
            o.addProperty("user_url", from == null ? "" : from.profile_pic);
            o.addProperty("item_url", i != null ? i.thumb1 : b != null ? b.thumb1 : "");
            o.addProperty("is_new", n.is_new);
            o.addProperty("date_added", n.date_added);
            o.addProperty("date_now", Store.now());
            list.add(o);
        }
        return reply(1, list.size() + " notifications found.", list);
    }

    JsonObject markReadNotifications(Map<String, String> p) {
        for (Store.Notification n : store.notifications) {
            if (n.user_id.equals(get(p, "user_id"))) n.is_new = "0";
        }
        return reply(1, "Notifications marked as read.", null);
    }
}
