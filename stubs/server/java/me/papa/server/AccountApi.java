// Part of the stand-in for the app's API server: tokens, registration, verification codes, bindings,
// the own user and profile, settings, and what the app only reports (feedback, logs, shares).
package me.papa.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.papa.server.ApiServer.ApiError;
import me.papa.server.ApiServer.Call;
import me.papa.server.Store.User;

/**
 * Registers account handlers on ApiServer; each one reads its params through Call and changes the
 * shared Store, which ApiServer locks around every handler call. A verification code goes to no
 * phone: mobile/verify and password/mobile/code only keep four random digits in Store.codes, which
 * a test reads through ApiServer.lastCode. Registration, bindings and password resets check the
 * given code against the last one kept, and registration and resets then remove it. The Weibo code
 * exchange asks nothing of Weibo: the token is made from the code's bytes, and its uid comes from
 * SignInServer. The report-only paths, and the shares, keep each call's params and file names in
 * Store.received, readable through ApiServer.received. Of the shares, only those on Weibo paths
 * also post a status, through PostApi.toWeibo.
 */
final class AccountApi {

    /** The third-party accounts, by the names of their bind paths. */
    private static final String[] BINDS = {"sina", "qqconnect", "weixin", "renren"};

    private final Store s;

    private final Random random = new Random();

    AccountApi(ApiServer server) {
        s = server.store;
        server.on(this::token, "oauth/token");
        server.on(this::sinaCode, "extra/sina/code");
        server.on(this::registerMobile, "register/mobile", "register");
        server.on(c -> register(c, "sina", "Weibo"), "register/sina");
        server.on(c -> register(c, "qqconnect", "QQConnect"), "register/qqconnect");
        server.on(c -> register(c, "weixin", "Helios"), "register/weixin");
        server.on(this::mobileStatus, "mobile/status");
        server.on(c -> sendCode(c.need("mobile")), "mobile/verify");
        server.on(c -> checkCode(c.need("mobile"), c.need("code", "mobileVerifyCode")), "mobile/verify/code");
        server.on(this::passwordCode, "password/mobile/code");
        server.on(this::passwordReset, "password/mobile/reset", "password/mobile");
        server.on(this::bindMobile, "bind/mobile");
        server.on(c -> contacts(c, true), "mobile/contact");
        server.on(c -> contacts(c, false), "mobile/contact/delta");
        for (String type : BINDS) {
            server.on(c -> bind(c, type), "bind/" + type);
            server.on(c -> {
                c.me().bindTokens.remove(type);
                return c.me().binds.remove(type) != null ? type : null;
            }, "bind/" + type + "/delete");
        }
        server.on(c -> {
            c.me().mobile = null;
            return "mobile";
        }, "bind/mobile/delete");
        server.on(c -> bindInfo(c.me()), "bind");
        server.on(c -> {
            c.me();
            s.tokens.remove(c.token);
            return "ok";
        }, "logout");
        server.on(this::self, "user");
        server.on(this::profile, "profile");
        server.on(this::config, "config");
        server.on(c -> s.data.get("constants"), "extra/constants");
        server.on(c -> s.data.get("template"), "template");
        server.on(c -> Json.map("timestamp", System.currentTimeMillis()), "timestamp");
        server.on(c -> Json.map("ticket", s.newToken(c.me())), "extra/ticket");
        server.on(c -> Json.map("needed", c.me().following.isEmpty()), "timeline/needed");
        server.on(this::record, "feedback", "report/post", "report/comment", "report/user", "extra/gather",
                "third/stats/log", "update/app", "update", "guide", "location",
                "extra/push/bind/getui", "push/getui/bind", "push/getui/unbind", "push/getui/unlogin/bind",
                "push/baidu/bind", "push/baidu/unbind", "post/footprint", "proxy/common", "proxy/sina/reg-invite",
                "invite/create", "invite/mobile", "ad/timeline/close", "ad/leftmenu/close");
        server.on(this::share, "proxy/sina/share", "proxy/sina/invite", "proxy/sina/common", "proxy/qqweibo/share",
                "proxy/qqweibo/invite", "proxy/qqweibo/common", "proxy/qqspace/share", "proxy/qqspace/common",
                "proxy/renren/invite", "proxy/renren/common");
    }

    /** The OAuth token endpoint; its answer is the bare token object the login requests read. */
    private Object token(Call c) {
        String grant = c.need("grant_type");
        User user;
        switch (grant) {
            case "client_credentials":
                user = null;
                break;
            case "mobile":
                user = s.userByMobile(c.need("mobile"));
                if (user != null && !user.password.equals(c.need("password"))) {
                    throw new ApiError(400, 400, "invalid_grant", "invalid_password");
                }
                break;
            case "refresh_token":
                user = s.users.get(s.refreshTokens.getOrDefault(c.need("refresh_token"), ""));
                break;
            default:
                String type = grant.equals("weibo") ? "sina" : grant;
                user = s.userByBind(type, c.any("uid", "openid", "access_token", "accesstoken"));
        }
        if (user == null && !grant.equals("client_credentials")) {
            throw new ApiError(400, 400, "invalid_grant", "user_not_exist");
        }
        String refresh = java.util.UUID.randomUUID().toString().replace("-", "");
        if (user != null) {
            s.refreshTokens.put(refresh, user.id);
        }
        return new ApiServer.Raw(Json.map("access_token", s.newToken(user), "token_type", "bearer",
                "refresh_token", refresh, "expires_in", 7776000, "remind_in", 7776000, "scope", "read,write",
                "id", user == null ? null : user.id));
    }

    /**
     * The code of Weibo's sign-in page swapped for the token, as Weibo gives it to the server: a token made
     * from the code, with the uid of its account as the sign-in services' stand-in gives it.
     */
    private Object sinaCode(Call c) {
        String token = "2.00" + java.util.UUID.nameUUIDFromBytes(c.need("code").getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .toString().replace("-", "");
        return Json.map("access_token", token, "uid", SignInServer.weiboUid(token), "expires_in", 157679999,
                "remind_in", "157679999");
    }

    private User newUser(Call c) {
        User user = new User();
        user.id = s.newId();
        user.name = c.any("name") != null ? c.p("name") : "user" + user.id;
        user.signature = c.p("signature");
        user.avatar = s.uploads.containsKey(c.p("avatar")) ? c.p("avatar") : null;
        user.background = s.uploads.containsKey(c.p("background")) ? c.p("background") : null;
        user.balance = s.data.path("registerBalance").asLong();
        s.users.put(user.id, user);
        return user;
    }

    /** Needs the code last sent to the number; the answer is the new user's id. */
    private Object registerMobile(Call c) {
        String mobile = c.need("mobile");
        if (s.userByMobile(mobile) != null) {
            throw new ApiError(400002, "this mobile number is registered already");
        }
        checkCode(mobile, c.need("mobileVerifyCode", "code"));
        String password = c.need("password");
        User user = newUser(c);
        user.mobile = mobile;
        user.password = password;
        s.codes.remove(mobile);
        suggest(user);
        return user.id;
    }

    private Object register(Call c, String type, String source) {
        String key = c.need("uid", "openid", "accesstoken");
        if (s.userByBind(type, key) != null) {
            throw new ApiError(400002, "this account is registered already");
        }
        User user = newUser(c);
        user.registerSource = source;
        user.binds.put(type, key);
        user.bindTokens.put(type, c.p("accesstoken"));
        return user.id;
    }

    private Object mobileStatus(Call c) {
        User owner = s.userByMobile(c.need("mobile"));
        return owner == null ? "NotBinded" : owner == c.user ? "Binded" : "Registered";
    }

    private Object sendCode(String mobile) {
        s.codes.put(mobile, String.format("%04d", random.nextInt(10000)));
        return "sent";
    }

    private boolean checkCode(String mobile, String code) {
        if (!code.equals(s.codes.get(mobile))) {
            throw new ApiError(400, "wrong verification code");
        }
        return true;
    }

    private Object passwordCode(Call c) {
        if (s.userByMobile(c.need("mobile")) == null) {
            throw new ApiError(404000, "no account has this mobile number");
        }
        sendCode(c.p("mobile"));
        return true;
    }

    private Object passwordReset(Call c) {
        User user = c.user != null && c.p("mobile") == null ? c.user : s.userByMobile(c.need("mobile"));
        if (user == null) {
            throw new ApiError(404000, "no account has this mobile number");
        }
        checkCode(user.mobile, c.need("code", "mobileVerifyCode"));
        user.password = c.need("password");
        s.codes.remove(user.mobile);
        return true;
    }

    private Object bindMobile(Call c) {
        User user = c.me();
        String mobile = c.need("mobile");
        User owner = s.userByMobile(mobile);
        if (owner != null && owner != user) {
            throw new ApiError(400002, "this mobile number is bound to another account");
        }
        checkCode(mobile, c.need("code", "mobileVerifyCode"));
        boolean never = user.mobile == null;
        user.mobile = mobile;
        user.password = c.any("password") != null ? c.p("password") : user.password;
        suggest(user);
        return Json.map("neverBound", never, "neverBinded", never);
    }

    /**
     * Keeps the numbers of the caller's address book ("contacts", a JSON array of {mobile, name}), without a
     * leading country code 86, as the app matches them: "mobile/contact" sends the whole book, the delta adds to it.
     */
    private Object contacts(Call c, boolean whole) throws java.io.IOException {
        User user = c.me();
        if (whole) {
            user.contacts.clear();
        }
        for (com.fasterxml.jackson.databind.JsonNode contact : ApiServer.MAPPER.readTree(c.need("contacts"))) {
            user.contacts.add(contact.path("mobile").asText().replaceAll("[^0-9]", "").replaceFirst("^86", ""));
        }
        return "ok";
    }

    /**
     * The users who have the user's new number in their address book are told of him (a "Suggest" notice, whose
     * id is his, as the recommendations' messageIndex gives it for the app to mark it read).
     */
    private void suggest(User user) {
        for (User other : s.users.values()) {
            if (other.contacts.contains(user.mobile)) {
                s.notify(other.id, "Suggest", user, "id", user.id);
            }
        }
    }

    private Object bind(Call c, String type) {
        User user = c.me();
        String key = c.need("uid", "openid", "accesstoken", "access_token");
        User owner = s.userByBind(type, key);
        if (owner != null && owner != user) {
            throw new ApiError(400002, "this account is bound to another user");
        }
        boolean never = !user.binds.containsKey(type);
        user.binds.put(type, key);
        user.bindTokens.put(type, c.any("accesstoken", "access_token"));
        return Json.map("neverBound", never, "neverBinded", never);
    }

    private Map<String, Object> bindInfo(User user) {
        Map<String, Object> info = Json.map("mobile", Json.map("status", user.mobile == null ? "NotBinded" : "Binded",
                "name", user.mobile));
        for (String type : new String[]{"qqconnect", "weibo", "weixin", "renren"}) {
            String key = type.equals("weibo") ? "sina" : type;
            info.put(type, Json.map("status", user.binds.containsKey(key) ? "Binded" : "UnBind", "name", s.bindName(user, key)));
        }
        return info;
    }

    /** GET: the own account (SelfInfo); POST: changes name, signature, avatar or background (UserInfo). */
    private Object self(Call c) {
        User user = c.me();
        if (c.method.equals("POST")) {
            user.name = c.any("name") != null ? c.p("name") : user.name;
            user.signature = c.p("signature") != null ? c.p("signature") : user.signature;
            user.avatar = s.uploads.containsKey(c.p("avatar")) ? c.p("avatar") : user.avatar;
            user.background = s.uploads.containsKey(c.p("background")) ? c.p("background") : user.background;
            return s.user(user, user);
        }
        int followerMessages = 0;
        int suggestMessages = 0;
        for (Store.Notice n : s.notices) {
            followerMessages += n.unread && user.id.equals(n.to) && n.type.equals("Follower") ? 1 : 0;
            suggestMessages += n.unread && user.id.equals(n.to) && n.type.equals("Suggest") ? 1 : 0;
        }
        int templates = 0;
        for (Store.Template t : s.templates.values()) {
            templates += user.id.equals(t.owner) && !t.deleted ? 1 : 0;
        }
        return Json.map("user", s.user(user, user), "postCount", s.posts(p -> p.author.equals(user.id)).size(),
                "favCount", s.posts(p -> p.likes.containsKey(user.id)).size(), "followingCount", user.following.size(),
                "followerCount", s.followers(user).size(), "receivedGiftCount", s.giftsReceived(user),
                "followerMessageCount", followerMessages, "suggestMessageCount", suggestMessages,
                "bind", bindInfo(user), "balance", user.balance, "frozen", false, "templateCount", templates);
    }

    private Object profile(Call c) {
        User user = c.who("user", "id");
        int albums = 0;
        for (Store.Album album : s.albums.values()) {
            albums += album.author.equals(user.id) && !album.deleted ? 1 : 0;
        }
        return Json.map("id", user.id, "user", s.user(user, c.user), "postCount", s.posts(p -> p.author.equals(user.id)).size(),
                "favCount", s.posts(p -> p.likes.containsKey(user.id)).size(), "albumCount", albums,
                "receivedGiftCount", s.giftsReceived(user), "watched", c.user != null && c.user.watched.contains(user.id));
    }

    /** GET: the settings (ConfigInfo, true unless switched off); POST key and value: changes one. */
    private Object config(Call c) {
        User user = c.me();
        if (c.any("key") != null) {
            user.config.put(c.p("key"), c.need("value"));
        }
        Map<String, Object> config = Json.map("private_message_setting",
                Integer.parseInt(user.config.getOrDefault("private_message_setting", "0")));
        for (String key : new String[]{"auto_sync_on_fav", "nearby_invisible", "post_tagged", "push_at", "push_comment",
                "push_like", "push_follower", "push_private_message", "deny_friend_post_push", "push_photo_draft",
                "push_tag", "push_gift", "push_event"}) {
            boolean off = key.equals("nearby_invisible") || key.equals("deny_friend_post_push") || key.equals("auto_sync_on_fav");
            config.put(key, Boolean.parseBoolean(user.config.getOrDefault(key, String.valueOf(!off))));
        }
        return config;
    }

    /**
     * A share or invite through a bound network, recorded; Weibo's goes to the user's Weibo account as a status
     * (its text, and the picture of a shared page). The meta's msg is "OK", which the share and invite screens
     * take for success.
     */
    private Object share(Call c) {
        if (c.path.startsWith("proxy/sina/")) {
            PostApi.toWeibo(c.me(), c.need("text"), c.p("imageUrl"));
        }
        return new ApiServer.Raw(Json.map("status", 200, "meta", ApiServer.meta(200, "OK", c.path), "response", record(c)));
    }

    /** Keeps what the app reports (feedback, reports, logs, shares) as it came. */
    private Object record(Call c) {
        Map<String, Object> entry = Json.map("path", c.path, "user", c.user == null ? null : c.user.id,
                "time", System.currentTimeMillis());
        entry.putAll(c.params);
        List<String> files = new ArrayList<String>(c.files.keySet());
        entry.put("files", files);
        s.received.add(entry);
        return "ok";
    }
}
