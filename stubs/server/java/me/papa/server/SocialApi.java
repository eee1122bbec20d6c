// Part of the stand-in for the app's API server: follows, blacklists, search, recommendations, nearby
// users, notices and counts, private messages, gifts and coins.
package me.papa.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.papa.server.ApiServer.ApiError;
import me.papa.server.ApiServer.Call;
import me.papa.server.Store.GiftSent;
import me.papa.server.Store.Notice;
import me.papa.server.Store.Pm;
import me.papa.server.Store.User;

final class SocialApi {

    private static final long DAY = 24L * 3600 * 1000;

    private final Store s;

    SocialApi(ApiServer server) {
        s = server.store;
        server.on(c -> follow(c, true), "relation");
        server.on(c -> follow(c, false), "relation/delete");
        server.on(c -> users(c, s.users(c.who("user", "id").following)), "relation/following");
        server.on(c -> users(c, s.followers(c.who("user", "id"))), "relation/follower");
        server.on(c -> users(c, s.users(c.me().watched)), "relation/following/watched");
        server.on(c -> users(c, friends(c.me())), "relation/friend");
        server.on(c -> mark(c, c.me().watched, true), "relation/friendPostPush/watch");
        server.on(c -> mark(c, c.me().watched, false), "relation/friendPostPush/unwatch");
        server.on(c -> users(c, s.users(c.me().blacklist)), "blacklist");
        server.on(this::block, "blacklist/add");
        server.on(c -> mark(c, c.me().blacklist, false), "blacklist/delete");
        server.on(c -> mark(c, c.me().ignored, true), "recommend/ignore");
        server.on(this::mobileUsers, "recommend/mobile/internal");
        server.on(c -> users(c, recommended(c)), "recommend/helios", "recommend/user/reg", "recommend/user/reg51",
                "recommend/sina/internal", "recommend/qqweibo/internal",
                "recommend/renren/internal", "search/helios");
        // friends on Weibo, QQ or Renren: those services are not part of the stand-in, it knows none
        server.on(c -> c.page("eusers", new ArrayList<Object>()), "recommend/sina/external", "recommend/qqweibo/external",
                "recommend/renren/external", "recommend/sina/friend");
        server.on(c -> users(c, new ArrayList<User>()), "search/sina", "search/qqconnect", "search/renren");
        // the readers want a plain list of {id, user}; the store keeps no invitations (invite/* are only recorded)
        server.on(c -> new ArrayList<Object>(), "invite/inviters");
        server.on(this::internal, "recommend/internal");
        server.on(c -> Json.map("count", internalUsers(c.me(), null).size()), "recommend/internal/unread");
        server.on(c -> Json.with(users(c, search(c, s.users.values())), "totalHits", search(c, s.users.values()).size()), "search");
        server.on(c -> users(c, search(c, friendsAndFollowing(c.me()))), "search/at");
        server.on(this::hotPlayers, "user/hotplayer");
        server.on(this::nearby, "user/nearby");
        server.on(this::recordMe, "user/nearby/recordme");
        server.on(c -> Json.map("url", s.base + "/u/" + c.me().id, "postCount", s.posts(p -> p.author.equals(c.me().id)).size()),
                "invite/information");
        server.on(this::messages, "message", "message/gift");
        server.on(this::latest, "message/latest");
        server.on(this::readMessages, "message/read");
        server.on(c -> s.notices.removeIf(n -> n.to.equals(c.me().id) && c.all("messageId").contains(n.id)), "message/delete");
        server.on(this::counts, "countEx");
        server.on(this::sessions, "inbox/sessions");
        server.on(this::chat, "inbox/session/messages");
        server.on(this::send, "inbox/session/message", "inbox/session/image");
        server.on(this::deleteSession, "inbox/session/delete");
        server.on(this::deletePm, "inbox/session/message/delete");
        server.on(c -> c.page("gifts", Json.list(s.data.get("gifts"))), "gift/list");
        server.on(this::sendGift, "gift/send");
        for (String way : new String[]{"receive", "send"}) {
            for (String period : new String[]{"daily", "weekly", "monthly", "alltime"}) {
                server.on(c -> rank(c, way.equals("receive"), period), "gift/user/rank/" + way + "/" + period);
            }
        }
        server.on(this::giftCount, "gift/post/giftcount", "gift/user/giftcount");
        server.on(this::givers, "gift/post/userprice", "gift/user/userprice", "gift/post/gift/usercount",
                "gift/user/gift/usercount");
        server.on(c -> c.page("chargeItems", Json.list(s.data.get("chargeItems"))), "alipay/items");
        // the pay service is a stand-in too: nothing is ever paid
        server.on(c -> {
            throw new ApiError(402, "payment is not available");
        }, "alipay/charge", "alipay/charge/success");
    }

    static double distance(User u, double lat, double lng) {
        double x = (u.longitude - lng) * Math.cos(Math.toRadians((u.latitude + lat) / 2));
        double y = u.latitude - lat;
        return Math.sqrt(x * x + y * y) * 111195;
    }

    /** A page of "users", each as FollowInfo reads it ({id, user, key, unread}). */
    private Map<String, Object> users(Call c, List<User> users) {
        return c.page("users", Json.each(users, u -> Json.map("id", u.id, "key", u.name, "unread", false,
                "watched", c.user != null && c.user.watched.contains(u.id), "user", s.user(u, c.user))));
    }

    private Object mark(Call c, java.util.Set<String> set, boolean add) {
        User other = c.who("user", "id");
        if (add) {
            set.add(other.id);
        } else {
            set.remove(other.id);
        }
        return other.id;
    }

    private Object follow(Call c, boolean follow) {
        User me = c.me();
        List<String> ids = c.all("user").isEmpty() ? List.of(c.need("id")) : c.all("user");
        for (String id : ids) {
            User other = c.server.store.users.get(id);
            if (other == null || other == me) {
                throw new ApiError(400001, "no such user");
            }
            if (follow && other.blacklist.contains(me.id)) {
                throw new ApiError(403, "this user has blocked you");
            }
            if (follow && me.following.add(id)) {
                s.notify(id, "Follower", me);
            } else if (!follow) {
                me.following.remove(id);
                me.watched.remove(id);
            }
        }
        return String.join(",", ids);
    }

    private Object block(Call c) {
        User me = c.me();
        User other = c.who("user", "id");
        me.blacklist.add(other.id);
        me.following.remove(other.id);
        other.following.remove(me.id);
        return other.id;
    }

    private List<User> friends(User me) {
        List<User> list = new ArrayList<User>();
        for (User u : s.users(me.following)) {
            if (u.following.contains(me.id)) {
                list.add(u);
            }
        }
        return list;
    }

    private List<User> friendsAndFollowing(User me) {
        List<User> list = s.users(me.following);
        for (User u : s.followers(me)) {
            if (!list.contains(u)) {
                list.add(u);
            }
        }
        return list;
    }

    /** The users the caller does not follow, ignore or block, most followed first. */
    private List<User> recommended(Call c) {
        List<User> list = new ArrayList<User>();
        for (User u : s.users.values()) {
            if (c.user == null || u != c.user && !c.user.following.contains(u.id) && !c.user.ignored.contains(u.id)
                    && !c.user.blacklist.contains(u.id)) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingInt((User u) -> s.followers(u).size()).reversed());
        return list;
    }

    /** Users in the caller's address book, with those the caller follows too when "included" asks for them. */
    private Object mobileUsers(Call c) {
        List<User> list = internalUsers(c.me(), "mobile");
        if (c.flag("included")) {
            for (User u : s.users(c.me().following)) {
                if (c.me().contacts.contains(u.mobile)) {
                    list.add(u);
                }
            }
        }
        return users(c, list);
    }

    /** Users the caller may know: whose mobile number is in his address book, or with the same third-party account kind. */
    private List<User> internalUsers(User me, String kind) {
        List<User> list = new ArrayList<User>();
        for (User u : s.users.values()) {
            boolean inBook = me.contacts.contains(u.mobile);
            boolean known = kind == null ? inBook || !u.binds.isEmpty()
                    : kind.equals("mobile") ? inBook : me.binds.containsKey(kind) && u.binds.containsKey(kind);
            if (known && u != me && !me.following.contains(u.id) && !me.ignored.contains(u.id)) {
                list.add(u);
            }
        }
        return list;
    }

    /**
     * Grouped {mobile, weibo, qqconnect} pages for FetchRecommendInternalRequest, which sends no user; the older
     * readers (InternalUtil, InviteAndInternalUtil) send count and user and read the same entries as one plain list.
     */
    private Object internal(Call c) {
        Map<String, Object> answer = Json.map();
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        for (String[] kind : new String[][]{{"mobile", "mobile", "Mobile"}, {"weibo", "sina", "Weibo"},
                {"qqconnect", "qqconnect", "QqConnect"}}) {
            List<Object> entries = Json.each(internalUsers(c.me(), kind[1]), u -> Json.map("id", u.id,
                    "connectType", kind[2], "unread", true, "user", s.user(u, c.user),
                    "messageIndex", Json.map("id", Long.parseLong(u.id), "messageType", kind[2])));
            answer.put(kind[0], c.slice(entries));
            entries.forEach(e -> all.putIfAbsent((String) ((Map<?, ?>) e).get("id"), e));
        }
        return c.any("user") == null ? answer : c.slice(new ArrayList<Object>(all.values())).get("list");
    }

    private List<User> search(Call c, Iterable<User> users) {
        String keyword = c.need("keyword", "q").toLowerCase();
        List<User> list = new ArrayList<User>();
        for (User u : users) {
            if (u.name != null && u.name.toLowerCase().contains(keyword)) {
                list.add(u);
            }
        }
        return list;
    }

    private Object hotPlayers(Call c) {
        List<User> list = new ArrayList<User>(s.users.values());
        Map<User, Long> played = new LinkedHashMap<User, Long>();
        for (User u : list) {
            played.put(u, ((Number) s.user(u, null).get("totalPlayedCount")).longValue());
        }
        list.sort(Comparator.comparingLong((User u) -> played.get(u)).reversed());
        return users(c, list);
    }

    /**
     * The users who recorded a place, nearest first, as an array of NearbyPersonInfo ({id, user, distance in
     * metres}); the cursor is the id of the last one seen, and the page starts with it again.
     */
    private Object nearby(Call c) {
        double lat = c.any("latitude", "lat") != null ? Double.parseDouble(c.any("latitude", "lat")) : c.me().latitude;
        double lng = c.any("longitude", "lng") != null ? Double.parseDouble(c.any("longitude", "lng")) : c.me().longitude;
        List<User> list = new ArrayList<User>();
        for (User u : s.users.values()) {
            if (u != c.user && u.latitude != 0 && !"true".equals(u.config.get("nearby_invisible"))) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingDouble(u -> distance(u, lat, lng)));
        int from = Math.max(0, list.indexOf(s.users.get(c.any("cursor"))));
        List<User> page = list.subList(from, Math.min(list.size(), from + Math.max(1, c.i("count", 20))));
        return Json.each(page, u -> Json.map("id", u.id, "distance", (int) distance(u, lat, lng),
                "selfDistance", (int) distance(u, lat, lng) + " m", "user", s.user(u, c.user)));
    }

    private Object recordMe(Call c) {
        User me = c.me();
        me.latitude = Double.parseDouble(c.need("latitude", "lat"));
        me.longitude = Double.parseDouble(c.need("longitude", "lng"));
        return "ok";
    }

    private List<Notice> notices(User me, String type) {
        List<Notice> list = new ArrayList<Notice>();
        for (Notice n : s.notices) {
            if (n.to.equals(me.id) && (type == null || type.equals(n.type))) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * The caller's notices (MessageInfo), newest first; message/gift gives the gifts received. Without a type, followers
     * and suggestions stay out: they are counted apart and shown on the friendship screen, the box has no row for them.
     */
    private Object messages(Call c) {
        List<Notice> list = notices(c.me(), c.path.equals("message/gift") ? "GiftReceive" : c.any("type"));
        list.removeIf(n -> c.any("type") == null && (n.type.equals("Follower") || n.type.equals("Suggest")));
        Map<String, Object> page = c.page("messages", Json.each(list, n -> s.notice(n, c.user)));
        for (Notice n : list) {
            n.unread = false;
        }
        return page;
    }

    private Object latest(Call c) {
        for (Notice n : notices(c.me(), null)) {
            if (n.unread) {
                User sender = s.users.get(n.sender);
                return Json.map("type", n.type, "content", (sender == null ? "" : sender.name + ": ") + n.type,
                        "icon", sender == null || sender.avatar == null ? null : s.image(sender.avatar).get("url"));
            }
        }
        return null;
    }

    private Object readMessages(Call c) {
        List<String> ids = c.all("messageIds");
        for (Notice n : notices(c.me(), null)) {
            if (ids.isEmpty() ? n.type.equals(c.any("messageType")) : ids.contains(n.id)) {
                n.unread = false;
            }
        }
        return "ok";
    }

    private Object counts(Call c) {
        User me = c.me();
        int follower = 0;
        int message = 0;
        int gift = 0;
        int suggest = 0;
        for (Notice n : notices(me, null)) {
            if (n.unread) {
                follower += n.type.equals("Follower") ? 1 : 0;
                gift += n.type.equals("GiftReceive") ? 1 : 0;
                suggest += n.type.equals("Suggest") ? 1 : 0;
                message += n.type.equals("Follower") || n.type.equals("GiftReceive") || n.type.equals("Suggest") ? 0 : 1;
            }
        }
        int pm = 0;
        for (Pm m : s.pms) {
            pm += m.to.equals(me.id) && !m.read && !m.deletedFor.contains(me.id) ? 1 : 0;
        }
        long seen = Long.parseLong(c.any("feedId") != null && c.p("feedId").matches("\\d+") ? c.p("feedId") : "0");
        int timeline = s.posts(p -> me.following.contains(p.author) && Long.parseLong(p.id) > seen).size();
        String[] activity = String.valueOf(c.p("activityFeedId")).split("-");
        Store.Post likedPost = activity.length == 2 ? s.posts.get(activity[1]) : null;
        long seenLike = likedPost == null ? 0 : likedPost.likes.getOrDefault(activity[0], 0L);
        int activities = 0;
        for (Store.Post post : s.posts(p -> true)) {
            for (Map.Entry<String, Long> like : post.likes.entrySet()) {
                activities += me.following.contains(like.getKey()) && like.getValue() > seenLike ? 1 : 0;
            }
        }
        return Json.map("follower", follower, "message", message, "gift", gift, "suggest", suggest, "pm", pm,
                "timeline", timeline, "rssfeed", 0, "activitytimeline", activities);
    }

    private boolean between(Pm m, User me, String other) {
        return !m.deletedFor.contains(me.id) && (m.from.equals(me.id) && m.to.equals(other) || m.to.equals(me.id) && m.from.equals(other));
    }

    /** One session per partner (SessionsInfo), the latest talk first. */
    private Object sessions(Call c) {
        User me = c.me();
        Map<String, Object[]> sessions = new LinkedHashMap<String, Object[]>();
        for (int i = s.pms.size() - 1; i >= 0; i--) {
            Pm m = s.pms.get(i);
            String other = m.from.equals(me.id) ? m.to : m.from;
            if (between(m, me, other)) {
                Object[] session = sessions.computeIfAbsent(other, k -> new Object[]{m, 0});
                session[1] = (Integer) session[1] + (m.to.equals(me.id) && !m.read ? 1 : 0);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Object[]> e : sessions.entrySet()) {
            Pm last = (Pm) e.getValue()[0];
            list.add(Json.map("user", s.user(s.users.get(e.getKey()), me), "latestMessage", last.image != null ? "[image]" : last.text,
                    "updateTime", last.time, "unreadCount", e.getValue()[1]));
        }
        return c.page("sessions", list);
    }

    /** The messages with one user (InboxInfo), newest first; reading them marks them read. */
    private Object chat(Call c) {
        User me = c.me();
        String other = c.who("user", "id").id;
        List<Pm> list = new ArrayList<Pm>();
        for (Pm m : s.pms) {
            if (between(m, me, other)) {
                list.add(0, m);
                m.read = m.read || m.to.equals(me.id);
            }
        }
        return c.page("messages", Json.each(list, m -> s.inbox(m, me)));
    }

    private Object send(Call c) {
        User me = c.me();
        User to = c.who("user", "id");
        if (to == me || to.blacklist.contains(me.id)) {
            throw new ApiError(403, "you cannot send messages to this user");
        }
        if ("2".equals(to.config.get("private_message_setting")) && !to.following.contains(me.id)) {
            throw new ApiError(403, "this user takes messages only from the users they follow");
        }
        Pm m = new Pm();
        m.id = s.newId();
        m.from = me.id;
        m.to = to.id;
        m.text = c.any("message", "msg", "text");
        Store.Upload image = c.files.get("image");
        if (image != null) {
            image.id = s.newId();
            image.owner = me.id;
            s.uploads.put(image.id, image);
            m.image = image.id;
        }
        if (m.text == null && m.image == null) {
            throw new ApiError(400, "an empty message");
        }
        s.pms.add(m);
        return s.inbox(m, me);
    }

    private Object deleteSession(Call c) {
        User me = c.me();
        String other = c.who("user", "id").id;
        for (Pm m : s.pms) {
            if (between(m, me, other)) {
                m.deletedFor.add(me.id);
            }
        }
        return other;
    }

    private Object deletePm(Call c) {
        User me = c.me();
        List<String> ids = c.all("messageId");
        ids.addAll(c.all("id"));
        for (Pm m : s.pms) {
            if (ids.contains(m.id) && (m.from.equals(me.id) || m.to.equals(me.id))) {
                m.deletedFor.add(me.id);
            }
        }
        return "ok";
    }

    /** Pays price times count from the sender's coins; the answer carries the balance left. */
    private Object sendGift(Call c) {
        User me = c.me();
        JsonNode gift = s.gift(c.need("gift"));
        long count = Math.max(1, c.i("count", 1));
        GiftSent sent = new GiftSent();
        Store.Post post = c.any("post") != null ? s.post(c.p("post")) : null;
        sent.to = post != null ? post.author : c.who("user").id;
        if (sent.to.equals(me.id)) {
            throw new ApiError(400, "a gift to yourself");
        }
        sent.price = gift.get("price").asLong() * count;
        if (sent.price > me.balance) {
            throw new ApiError(400007, "not enough coins");
        }
        me.balance -= sent.price;
        sent.from = me.id;
        sent.post = post == null ? null : post.id;
        sent.gift = gift.get("id").asText();
        sent.count = count;
        s.giftsSent.add(sent);
        s.notify(sent.to, "GiftReceive", me, "gift", sent.gift, "post", sent.post);
        return Json.map("balance", me.balance);
    }

    private List<GiftSent> gifts(Call c) {
        Store.Post post = c.path.startsWith("gift/post") ? s.post(c.need("post", "id")) : null;
        String user = post == null ? c.who("user", "id").id : null;
        List<GiftSent> list = new ArrayList<GiftSent>();
        for (GiftSent sent : s.giftsSent) {
            if ((post != null ? post.id.equals(sent.post) : user.equals(sent.to))
                    && (!c.path.endsWith("gift/usercount") || sent.gift.equals(c.p("gift")))) {
                list.add(sent);
            }
        }
        return list;
    }

    /** How many of each gift a post or user received: {giftIndexes: [{gift, count}], giftCount, giftPrice}, for a user also userRank {user, price, count}. */
    private Object giftCount(Call c) {
        Map<String, Long> counts = new LinkedHashMap<String, Long>();
        long total = 0;
        long price = 0;
        for (GiftSent sent : gifts(c)) {
            counts.merge(sent.gift, sent.count, Long::sum);
            total += sent.count;
            price += sent.price;
        }
        List<Object> list = new ArrayList<Object>();
        counts.forEach((gift, count) -> list.add(Json.map("gift", s.gift(gift), "count", count)));
        Map<String, Object> answer = Json.with(c.page("giftIndexes", list), "giftCount", total);
        answer.put("giftPrice", price);
        if (!c.path.startsWith("gift/post")) {
            answer.put("userRank", Json.map("user", s.user(c.who("user", "id"), c.user), "price", price, "count", total));
        }
        return answer;
    }

    /**
     * Who gave a post or user gifts (or one gift), the most generous first: [{user, rank, price, count}];
     * the first page also carries the caller's own entry as visiterRank (rank 0 when the caller gave nothing).
     */
    private Object givers(Call c) {
        Map<String, long[]> byUser = new LinkedHashMap<String, long[]>();
        long total = 0;
        for (GiftSent sent : gifts(c)) {
            long[] sum = byUser.computeIfAbsent(sent.from, k -> new long[2]);
            sum[0] += sent.price;
            sum[1] += sent.count;
            total += sent.price;
        }
        List<Object> list = ranked(c, byUser);
        Object visiter = c.user == null || c.any("cursor") != null ? null
                : mine(c, list, Json.map("user", s.user(c.user, c.user), "rank", 0, "price", 0, "count", 0));
        return Json.with(c.page("giftIndexes", list), "userCount", byUser.size(), "giftPrice", total, "visiterRank", visiter);
    }

    private List<Object> ranked(Call c, Map<String, long[]> byUser) {
        List<Map.Entry<String, long[]>> entries = new ArrayList<Map.Entry<String, long[]>>(byUser.entrySet());
        entries.sort(Comparator.comparingLong((Map.Entry<String, long[]> e) -> e.getValue()[0]).reversed());
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, long[]> e : entries) {
            list.add(Json.map("user", s.user(s.users.get(e.getKey()), c.user), "rank", list.size() + 1,
                    "price", e.getValue()[0], "count", e.getValue()[1]));
        }
        return list;
    }

    /** The users who received (or sent) the most coins' worth of gifts in the period. */
    private Object rank(Call c, boolean receive, String period) {
        long days = period.equals("daily") ? 1 : period.equals("weekly") ? 7 : period.equals("monthly") ? 30 : 100000;
        long since = System.currentTimeMillis() - days * DAY;
        Map<String, long[]> byUser = new LinkedHashMap<String, long[]>();
        for (GiftSent sent : s.giftsSent) {
            if (sent.time > since) {
                long[] sum = byUser.computeIfAbsent(receive ? sent.to : sent.from, k -> new long[2]);
                sum[0] += sent.price;
                sum[1] += sent.count;
            }
        }
        List<Object> list = ranked(c, byUser);
        Object mine = mine(c, list, null);
        return Json.with(c.page("giftIndexes", list), "userRank", mine, "visiterRank", mine);
    }

    /** The caller's entry in the ranked list, else none. */
    private Object mine(Call c, List<Object> list, Object none) {
        Object mine = none;
        for (Object entry : list) {
            Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) entry).get("user");
            mine = c.user != null && c.user.id.equals(user.get("id")) ? entry : mine;
        }
        return mine;
    }
}
