// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// The ops of service.php: each reply is computed from the Store.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ops {

    static final int PAGE_SIZE = 10;

    private final Store store;

    public Ops(Store store) { this.store = store; }

    /** One request: p = all query (and text-part) parameters, files = part name -> stored URL. */
    public JsonObject handle(Map<String, String> p, Map<String, String> files) {
        String op = p.getOrDefault("op", "");
        finishBattles();
        switch (op) {
            case "login_user": return loginUser(p);
            case "send_mail": return sendMail(p);
            case "forgot_password": return forgotPassword(p);
            case "set_device_token": return setDeviceToken(p);
            case "search_user": return searchUser(p);
            case "get_items": return getItems(p);
            case "get_latest_items": return getLatestItems(p);
            case "like_unlike_image": return likeUnlikeImage(p);
            case "get_likes": return getLikes(p);
            case "set_tagged_users": return setTaggedUsers(p);
            case "save_battlezone": return saveBattlezone(p, files);
            case "get_battlezones": return getBattlezones(p);
            case "save_battlezone_reject": return saveBattlezoneReject(p);
            case "save_battlezone_accept": return saveBattlezoneAccept(p, files);
            case "send_push_to_battle_followers": return sendPushToBattleFollowers(p);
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
            case "follow_users": return followUsers(p);
            case "get_my_fb_friend_users": return getMyFbFriendUsers(p);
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
        if ("1".equals(get(p, "for_tag"))) return searchUserForTag(p);
        String me = get(p, "curr_user_id"), search = get(p, "search");
        JsonArray list = new JsonArray();
        if (get(p, "page").isEmpty()) {
            // by name: the user with exactly that username first, then (for InviteFragment) those whose names start so
            Store.User u = store.userByLogin(search);
            boolean exact = u != null && u.username.equalsIgnoreCase(search);
            if (exact) list.add(store.userJson(u, me));
            for (Store.User o : store.users) {
                if (o != u && !search.isEmpty() && o.username.toLowerCase().startsWith(search.toLowerCase())) list.add(store.userJson(o, me));
            }
            if (list.size() == 0) return reply(0, "No users found.", list);
            return reply(1, "User found.", list);
        }
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users) {
            boolean blocked = Store.has(store.blocks, me, u.user_id) || Store.has(store.blocks, u.user_id, me);
            boolean named = u.username.toLowerCase().startsWith(search.toLowerCase())
                    || u.full_name.toLowerCase().startsWith(search.toLowerCase());
            if (!blocked && named) found.add(u);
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

    /**
     * from_profile=1, or another user than curr_user_id: the posts of user_id; else my feed (own posts
     * and those of the users I follow).
     */
    JsonObject getItems(Map<String, String> p) {
        String id = get(p, "user_id");
        boolean feed = !"1".equals(get(p, "from_profile")) && id.equals(get(p, "curr_user_id"));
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
            notify(owner, "like", "@" + (u == null ? "" : u.username) + " Liked your posting.", me, itemId, battleId, img);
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

    /** Who liked image img_id of a post or battle, newest first. */
    JsonObject getLikes(Map<String, String> p) {
        String itemId = idOrZero(get(p, "item_id")), battleId = idOrZero(get(p, "battle_id"));
        if (store.itemById(itemId) == null && store.battleById(battleId) == null) {
            return reply(0, "Post is no longer available.", null);
        }
        JsonArray list = new JsonArray();
        for (int i = store.likes.size() - 1; i >= 0; i--) {
            Store.Like l = store.likes.get(i);
            if (!l.item_id.equals(itemId) || !l.battle_id.equals(battleId) || !l.img_id.equals(get(p, "img_id"))) continue;
            JsonObject o = new JsonObject();
            o.add("user", store.userJson(store.userById(l.user_id), get(p, "user_id")));
            o.addProperty("date_added", l.date_added);
            o.addProperty("date_now", Store.now());
            list.add(o);
        }
        return reply(1, list.size() + " likes found.", list);
    }

    /** The post or battle whose tags a tagging request names (the other id is 0). */
    Store.Sides tagged(Map<String, String> p) {
        Store.Item item = store.itemById(idOrZero(get(p, "item_id")));
        return item != null ? item : store.battleById(idOrZero(get(p, "battle_id")));
    }

    /** for_tag=1: users whose name starts with search (not me, no block), each with tagged "1"/"0"; none: no dictionary. */
    JsonObject searchUserForTag(Map<String, String> p) {
        Store.Sides s = tagged(p);
        if (s == null) return reply(0, "Post is no longer available.", null);
        String me = get(p, "curr_user_id");
        List<String> ids = Arrays.asList(s.tagged_user_ids.split(","));
        JsonArray list = new JsonArray();
        for (Store.User u : store.users) {
            boolean blocked = Store.has(store.blocks, me, u.user_id) || Store.has(store.blocks, u.user_id, me);
            if (blocked || u.user_id.equals(me) || !u.username.toLowerCase().startsWith(get(p, "search").toLowerCase())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("user_id", u.user_id);
            o.addProperty("username", u.username);
            o.addProperty("tagged", Store.flag(ids.contains(u.user_id)));
            list.add(o);
        }
        if (list.size() == 0) return reply(1, "No users found.", null);
        return reply(1, list.size() + " users found.", list);
    }

    /** Adds the users of tagged_userids (csv) to the tags of a post or battle. */
    JsonObject setTaggedUsers(Map<String, String> p) {
        Store.Sides s = tagged(p);
        if (s == null) return reply(0, "Post is no longer available.", null);
        List<String> ids = new ArrayList<>();
        for (String id : (s.tagged_user_ids + "," + get(p, "tagged_userids")).split(",")) {
            if (!id.isEmpty() && !ids.contains(id) && store.userById(id) != null) ids.add(id);
        }
        s.tagged_user_ids = String.join(",", ids);
        return reply(1, "Users tagged.", null);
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

    /** Why user2_id cannot answer the invitation to battle b, or null when it can. */
    static String notAnswerable(Store.Battle b, Map<String, String> p) {
        if (b == null || !b.user2_id.equals(get(p, "user2_id"))) return "Battle not found.";
        return b.status.equals("0") ? null : "You have already responded to this Battle invite.";
    }

    JsonObject saveBattlezoneReject(Map<String, String> p) {
        Store.Battle b = store.battleById(get(p, "battle_id"));
        String why = notAnswerable(b, p);
        if (why != null) return reply(0, why, null);
        b.status = "3";
        Store.User u2 = store.userById(b.user2_id);
        notify(b.user1_id, "battle_reject", "@" + u2.username + " has rejected to Battle with you.", u2.user_id, "0", b.battle_id, "0");
        return reply(1, "You have rejected the Battle invitation.", null);
    }

    /** user2's side of the battle's type: a photo (part image2), a video (thumb2, video2) or a comment; then it runs BATTLE_SECONDS. */
    JsonObject saveBattlezoneAccept(Map<String, String> p, Map<String, String> files) {
        Store.Battle b = store.battleById(get(p, "battle_id"));
        String why = notAnswerable(b, p);
        if (why != null) return reply(0, why, null);
        String image = files.getOrDefault("image2", files.getOrDefault("video2", ""));
        if (b.battle_type.equals("2") ? get(p, "image2_title").isEmpty() : image.isEmpty()) {
            return reply(0, b.battle_type.equals("2") ? "Please add a caption to the Battle." : "Please add a image to the battle", null);
        }
        b.image2_url = image;
        b.thumb2 = files.getOrDefault("thumb2", image);
        b.image2_title = get(p, "image2_title");
        b.status = "1";
        b.date_end = Store.later(BATTLE_SECONDS);
        Store.User u2 = store.userById(b.user2_id);
        notify(b.user1_id, "battle_accept", "@" + u2.username + " has accepted a Battle with you.", u2.user_id, "0", b.battle_id, "0");
        return reply(1, "Battle Zone has been started successfully.", null);
    }

    /** Tells the followers of either fighter (not the fighters) that the battle has started. */
    JsonObject sendPushToBattleFollowers(Map<String, String> p) {
        Store.Battle b = store.battleById(get(p, "battle_id"));
        if (b == null || !b.status.equals("1")) return reply(0, "Battle not found.", null);
        Store.User u1 = store.userById(b.user1_id), u2 = store.userById(b.user2_id);
        List<String> told = new ArrayList<>();
        for (Store.Pair f : store.follows) {
            boolean fan = f.to.equals(u1.user_id) || f.to.equals(u2.user_id);
            if (fan && !f.from.equals(u1.user_id) && !f.from.equals(u2.user_id) && !told.contains(f.from)) {
                told.add(f.from);
                notify(f.from, "battle_start", "@" + u2.username + " has accepted a Battle with @" + u1.username + ".", u2.user_id, "0", b.battle_id, "0");
            }
        }
        return reply(1, told.size() + " followers notified.", null);
    }

    /** Seconds a battle runs from its acceptance, on the server's clock (see StubServer /__clock). */
    static final long BATTLE_SECONDS = 24 * 60 * 60;

    /**
     * Ends the running battles whose time is up. The side with more likes wins, with a medal from its share of
     * all likes: gold from 3/4, silver from 2/3, else bronze. Equal likes are a draw (no winner, no medal).
     */
    void finishBattles() {
        for (Store.Battle b : store.battles) {
            if (!b.status.equals("1") || Store.now().compareTo(b.date_end) < 0) continue;
            int likes1 = 0, likes2 = 0;
            for (Store.Like l : store.likes) {
                if (l.battle_id.equals(b.battle_id)) {
                    if (l.img_id.equals("1")) likes1++;
                    else likes2++;
                }
            }
            b.status = "2";
            Store.User u1 = store.userById(b.user1_id), u2 = store.userById(b.user2_id);
            if (likes1 == likes2) {
                notify(u1.user_id, "battle_draw", "Your Battle with @" + u2.username + " ended in a DRAW.", u2.user_id, "0", b.battle_id, "0");
                notify(u2.user_id, "battle_draw", "Your Battle with @" + u1.username + " ended in a DRAW.", u1.user_id, "0", b.battle_id, "0");
                continue;
            }
            Store.User winner = likes1 > likes2 ? u1 : u2, loser = likes1 > likes2 ? u2 : u1;
            int won = Math.max(likes1, likes2), all = likes1 + likes2;
            b.winner_id = winner.user_id;
            b.medal = 4 * won >= 3 * all ? "gold" : 3 * won >= 2 * all ? "silver" : "bronze";
            notify(winner.user_id, "battle_won", "You have won the Battle with @" + loser.username + " and a " + b.medal + " medal.", loser.user_id, "0", b.battle_id, "0");
            notify(loser.user_id, "battle_lost", "@" + winner.username + " has won the Battle with you.", winner.user_id, "0", b.battle_id, "0");
        }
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

    /** follow_user for each of follow_user_ids (a request where the user is private). */
    JsonObject followUsers(Map<String, String> p) {
        List<String> followed = new ArrayList<>(), requested = new ArrayList<>();
        for (String id : get(p, "follow_user_ids").split(",")) {
            Map<String, String> one = new HashMap<>(p);
            one.put("follow_user_id", id);
            if (followUser(one).get("success").getAsInt() != 1) continue;
            (Store.has(store.follows, get(p, "user_id"), id) ? followed : requested).add(store.userById(id).username);
        }
        if (followed.isEmpty() && requested.isEmpty()) return reply(0, "No users to follow.", null);
        return reply(1, "Following: " + String.join(", ", followed) + ". Requested: " + String.join(", ", requested) + ".", null);
    }

    /** The app's users whose fb_id is among the friends of the Facebook account facebook_id. */
    JsonObject getMyFbFriendUsers(Map<String, String> p) {
        String me = get(p, "curr_user_id");
        Store.User account = null;
        for (Store.User u : store.users) if (!u.fb_id.isEmpty() && u.fb_id.equals(get(p, "facebook_id"))) account = u;
        if (account == null) return reply(0, "Facebook account not found.", null);
        JsonArray list = new JsonArray();
        for (Store.User u : store.users) {
            boolean blocked = Store.has(store.blocks, me, u.user_id) || Store.has(store.blocks, u.user_id, me);
            if (account.fb_friends.contains(u.fb_id) && !u.user_id.equals(me) && !blocked) list.add(store.userJson(u, me));
        }
        if (list.size() == 0) return reply(1, "None of your Facebook friends use Tordenor yet.", list);
        return reply(1, list.size() + " of your Facebook friends use Tordenor.", list);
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
    void notifyMentions(Map<String, String> p, String what, String itemId, String battleId, String imgId, String commentId) {
        Store.User me = store.userById(get(p, "user_id"));
        for (String name : csv(get(p, "usernames"))) {
            Store.User u = store.userByLogin(name);
            if (u != null && me != null) {
                Store.Notification n = notify(u.user_id, "mention", "@" + me.username + " has mentioned you in " + what + ".", me.user_id, itemId, battleId, imgId);
                if (n != null) n.comment_id = commentId;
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
        notifyMentions(p, "a post", i.item_id, "0", "0", "0");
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
        Store.Notification n = notify(get(p, "item_user_id"), "comment", "@" + me.username + " posted a comment to your photo.", me.user_id, itemId, battleId, c.img_id);
        if (n != null) n.comment_id = c.comment_id;
        notifyMentions(p, "a comment", itemId, battleId, c.img_id, c.comment_id);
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
        if (store.userById(me) == null) return reply(0, "User not found.", null);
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
