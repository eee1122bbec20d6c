// Part of the stand-in for the app's API server: its state in memory and the JSON the app's models read.
package me.papa.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class Store {

    static class User {
        String id, mobile, password, name, signature, avatar, background;
        String registerSource = "Helios";
        long registerTime = System.currentTimeMillis();
        long balance;
        String topPost;
        double latitude, longitude;
        final Set<String> following = new LinkedHashSet<String>();
        final Set<String> blacklist = new LinkedHashSet<String>();
        final Set<String> watched = new LinkedHashSet<String>();
        final Set<String> tags = new LinkedHashSet<String>();
        final Set<String> topTags = new LinkedHashSet<String>();
        final Set<String> ignored = new LinkedHashSet<String>();
        final Set<String> favAlbums = new LinkedHashSet<String>();
        /** The numbers of the address book the user's phone uploaded. */
        final Set<String> contacts = new LinkedHashSet<String>();
        final Map<String, String> binds = new LinkedHashMap<String, String>();
        /** The access tokens of the bound accounts, as given at binding, by the same names as binds. */
        final Map<String, String> bindTokens = new LinkedHashMap<String, String>();
        final Map<String, String> config = new LinkedHashMap<String, String>();
    }

    static class Upload {
        String id, owner;
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    static class Post {
        String id, author, audio, image, title, caption, xiamiSongId, xiamiSongUrl, latitude, longitude;
        long createTime;
        int played;
        boolean deleted;
        List<String> tags = new ArrayList<String>();
        List<String> at = new ArrayList<String>();
        List<Object> externalAt = new ArrayList<Object>();
        final Map<String, Long> likes = new LinkedHashMap<String, Long>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static class Comment {
        String id, post, author, text, audio, type;
        long time;
        List<String> at = new ArrayList<String>();
    }

    static class Album {
        String id, author, title, summary, cover;
        long createTime = System.currentTimeMillis();
        boolean deleted;
        final List<String> posts = new ArrayList<String>();
        final Map<String, Long> favoredBy = new LinkedHashMap<String, Long>();
    }

    /** A notice in a user's message box (MessageInfo). */
    static class Notice {
        String id, to, type, sender, post, album, comment, audio, tag, gift, draft;
        boolean unread = true;
        long time = System.currentTimeMillis();
    }

    /** A private message. */
    static class Pm {
        String id, from, to, text, image;
        long time = System.currentTimeMillis();
        boolean read;
        final Set<String> deletedFor = new LinkedHashSet<String>();
    }

    static class GiftSent {
        String from, to, post, gift;
        long count, price;
        long time = System.currentTimeMillis();
    }

    /** A co-publish photo template (with its drafts) or a draft voiced for one. */
    static class Template {
        String id, code, owner, image, audio, frame, sticker, template;
        boolean publish, recommend, deleted;
        long createTime = System.currentTimeMillis(), updateTime = createTime;
        List<String> tags = new ArrayList<String>();
    }

    /** A channel (tag): the data file's description and pictures, the posts' and users' marks on it. */
    static class Channel {
        String name, description, icon, cover;
        boolean hot;
        String topPost;
        final Set<String> editors = new LinkedHashSet<String>();
        final Set<String> hotPosts = new LinkedHashSet<String>();
        final Set<String> blockedPosts = new LinkedHashSet<String>();
        final Set<String> hotAlbums = new LinkedHashSet<String>();
        final Map<String, Long> online = new LinkedHashMap<String, Long>();
        final Map<String, int[]> tracks = new LinkedHashMap<String, int[]>();
    }

    final String base;
    final JsonNode data;
    private long seq = 1000;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Map<String, String> refreshTokens = new HashMap<String, String>();
    final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    final Map<String, Comment> comments = new HashMap<String, Comment>();
    final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
    final List<Notice> notices = new ArrayList<Notice>();
    final List<Pm> pms = new ArrayList<Pm>();
    final List<GiftSent> giftsSent = new ArrayList<GiftSent>();
    final Map<String, Template> templates = new LinkedHashMap<String, Template>();
    final Map<String, Template> drafts = new LinkedHashMap<String, Template>();
    /** Feedback, reports, shares, logs and the like: what the app sent, kept as it came. */
    final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();

    Store(String base) {
        this.base = base;
        try (InputStream in = Store.class.getResourceAsStream("/papa-server.json")) {
            String text = new String(ApiServer.Call.readAll(in), StandardCharsets.UTF_8);
            data = ApiServer.MAPPER.readTree(text.replace("{host}", base));
        } catch (Exception e) {
            throw new IllegalStateException("papa-server.json", e);
        }
        for (JsonNode node : data.get("channels")) {
            Channel channel = channel(node.get("tag").asText());
            channel.description = node.path("description").asText(null);
            channel.icon = node.path("icon").asText(null);
            channel.cover = node.path("cover").asText(null);
            channel.hot = node.path("hot").asBoolean();
        }
        Map<String, String> byName = new HashMap<String, String>();
        for (JsonNode node : data.path("users")) {
            User user = new User();
            user.id = newId();
            user.name = node.get("name").asText();
            user.signature = node.path("signature").asText(null);
            user.avatar = seedUpload(user.id, user.name + ".png");
            users.put(user.id, user);
            byName.put(user.name, user.id);
        }
        long time = System.currentTimeMillis();
        for (JsonNode node : data.path("posts")) {
            Post post = new Post();
            post.id = newId();
            post.author = byName.get(node.get("author").asText());
            post.title = node.path("title").asText(null);
            post.caption = node.path("caption").asText(null);
            node.path("tags").forEach(tag -> post.tags.add(tag.asText()));
            post.played = node.path("played").asInt();
            post.createTime = time -= 3600000;
            post.image = seedUpload(post.author, post.id + ".png");
            post.audio = seedUpload(post.author, post.id + ".wav");
            posts.put(post.id, post);
        }
    }

    /** A picture or sound of the data file's users and posts, made here and served as an upload. */
    private String seedUpload(String owner, String name) {
        try {
            Upload upload = new Upload(name, name.endsWith(".wav") ? Media.tone(name) : Media.picture(name));
            upload.id = newId();
            upload.owner = owner;
            uploads.put(upload.id, upload);
            return upload.id;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    String newId() {
        return String.valueOf(++seq);
    }

    String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user == null ? "" : user.id);
        return token;
    }

    User userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByMobile(String mobile) {
        for (User user : users.values()) {
            if (mobile != null && mobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    User userByBind(String type, String key) {
        for (User user : users.values()) {
            if (key != null && (key.equals(user.binds.get(type)) || key.equals(user.bindTokens.get(type)))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The name of the user's bound account of that type, as the sign-in services' stand-in gives the account its
     * token belongs to (Weibo, QQ), else the key it was bound with.
     */
    String bindName(User user, String type) {
        String token = user.bindTokens.get(type);
        if (token != null && type.equals("sina")) {
            return SignInServer.weiboName(SignInServer.weiboUid(token));
        }
        if (token != null && type.equals("qqconnect")) {
            return SignInServer.qqName(SignInServer.qqOpenId(token));
        }
        return user.binds.get(type);
    }

    Channel channel(String tag) {
        return channels.computeIfAbsent(tag, name -> {
            Channel channel = new Channel();
            channel.name = name;
            return channel;
        });
    }

    Post post(String id) {
        Post post = id == null ? null : posts.get(id);
        if (post == null || post.deleted) {
            throw new ApiServer.ApiError(400001, "no such post");
        }
        return post;
    }

    Album album(String id) {
        Album album = id == null ? null : albums.get(id);
        if (album == null || album.deleted) {
            throw new ApiServer.ApiError(400001, "no such album");
        }
        return album;
    }

    /** The posts that pass, newest first. */
    List<Post> posts(Predicate<Post> filter) {
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts.values()) {
            if (!post.deleted && filter.test(post)) {
                list.add(0, post);
            }
        }
        return list;
    }

    List<Post> byLikes(List<Post> list) {
        list.sort(Comparator.comparingInt((Post p) -> p.likes.size() * 10 + p.comments.size() * 5 + p.played).reversed());
        return list;
    }

    List<User> followers(User user) {
        List<User> list = new ArrayList<User>();
        for (User other : users.values()) {
            if (other.following.contains(user.id)) {
                list.add(other);
            }
        }
        return list;
    }

    List<User> users(Iterable<String> ids) {
        List<User> list = new ArrayList<User>();
        for (String id : ids) {
            if (users.containsKey(id)) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    void notify(String to, String type, User sender, Object... fields) {
        if (to == null || sender != null && to.equals(sender.id)) {
            return;
        }
        Notice notice = new Notice();
        notice.id = newId();
        notice.to = to;
        notice.type = type;
        notice.sender = sender == null ? null : sender.id;
        for (int i = 0; i + 1 < fields.length; i += 2) {
            try {
                Notice.class.getDeclaredField((String) fields[i]).set(notice, fields[i + 1]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        notices.add(0, notice);
    }

    long giftsReceived(User user) {
        long count = 0;
        for (GiftSent sent : giftsSent) {
            count += user.id.equals(sent.to) ? sent.count : 0;
        }
        return count;
    }

    /** The audio of the selected song (post/music/selected) that has it, or null. */
    JsonNode songAudio(String audioId) {
        for (JsonNode music : data.get("musics")) {
            if (music.path("audio").path("id").asText().equals(audioId)) {
                return music.get("audio");
            }
        }
        return null;
    }

    JsonNode gift(String id) {
        for (JsonNode gift : data.get("gifts")) {
            if (gift.get("id").asText().equals(id)) {
                return gift;
            }
        }
        throw new ApiServer.ApiError(400001, "no such gift");
    }

    // ---- what the models read ----

    Map<String, Object> image(String uploadId) {
        return uploadId == null ? null : Json.map("id", uploadId, "url", base + "/files/" + uploadId);
    }

    Map<String, Object> audio(String uploadId) {
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (upload == null) {
            return null;
        }
        String name = upload.name.contains(".") ? upload.name.substring(upload.name.lastIndexOf('.')) : "";
        return Json.map("id", uploadId, "length", Media.seconds(upload.data), "url", base + "/files/" + uploadId + name);
    }

    Map<String, Object> user(User u, User viewer) {
        if (u == null) {
            return null;
        }
        Map<String, Object> extra = Json.map();
        if (u.mobile != null) {
            extra.put("mobile", Json.map("mobile", u.mobile));
        }
        for (String type : new String[]{"weibo", "qqweibo", "weixin"}) {
            String key = type.equals("weibo") ? "sina" : type.equals("qqweibo") ? "qqconnect" : type;
            if (u.binds.containsKey(key)) {
                extra.put(type, Json.map("name", bindName(u, key), "nickname", bindName(u, key), "verified", false));
            }
        }
        long played = 0;
        for (Post post : posts(p -> p.author.equals(u.id))) {
            played += post.played;
        }
        return Json.map("id", u.id, "name", u.name, "signature", u.signature, "avatar", image(u.avatar),
                "background", image(u.background), "verified", false, "registerSource", u.registerSource,
                "registerTime", u.registerTime, "followerCount", followers(u).size(),
                "followingCount", u.following.size(), "followed", viewer != null && viewer.following.contains(u.id),
                "followedMe", viewer != null && u.following.contains(viewer.id),
                "blocked", viewer != null && u.blacklist.contains(viewer.id),
                "blocking", viewer != null && viewer.blacklist.contains(u.id), "totalPlayedCount", played,
                "resourceUser", false, "extra", extra,
                "config", Json.map("private_message_setting", Integer.parseInt(u.config.getOrDefault("private_message_setting", "0")),
                        "post_tagged", !"false".equals(u.config.get("post_tagged"))));
    }

    Map<String, Object> tagInfo(String tag) {
        return Json.map("id", tag, "tag", tag, "count", posts(p -> p.tags.contains(tag)).size());
    }

    /** A channel as StagInfo reads it. */
    Map<String, Object> stag(String tag) {
        Channel channel = channel(tag);
        Map<String, Object> cover = channel.cover == null ? null : Json.map("id", tag, "url", channel.cover);
        return Json.map("tag", tag, "description", channel.description, "hot", channel.hot,
                "count", posts(p -> p.tags.contains(tag)).size(), "cover", cover, "coverV51", cover,
                "icon", channel.icon == null ? null : Json.map("id", tag, "url", channel.icon));
    }

    Map<String, Object> post(Post p, User viewer) {
        List<Object> favors = new ArrayList<Object>();
        for (Map.Entry<String, Long> like : p.likes.entrySet()) {
            favors.add(0, Json.map("id", like.getKey(), "createTime", like.getValue(), "user", user(users.get(like.getKey()), viewer)));
        }
        long gifts = 0;
        for (GiftSent sent : giftsSent) {
            gifts += p.id.equals(sent.post) ? sent.count : 0;
        }
        // a post over a Xiami song has the song as its audio, a post over a selected song that song's
        Object audio = p.audio == null && p.xiamiSongId != null ? Json.map("id", p.xiamiSongId, "url", p.xiamiSongUrl)
                : uploads.containsKey(p.audio) ? audio(p.audio) : songAudio(p.audio);
        return Json.map("id", p.id, "author", user(users.get(p.author), viewer), "audio", audio,
                "image", image(p.image), "title", p.title, "caption", p.caption, "captionEx", p.caption,
                "tags", Json.each(p.tags, this::tagInfo), "at", Json.each(users(p.at), u -> user(u, viewer)),
                "externalAt", p.externalAt, "createTime", p.createTime, "commentsCount", p.comments.size(),
                "likesCount", p.likes.size(), "playedCount", p.played, "viewedCount", p.played, "giftCount", gifts,
                "favored", viewer != null && p.likes.containsKey(viewer.id),
                "favors", favors.subList(0, Math.min(favors.size(), 10)), "xiamiSongId", p.xiamiSongId,
                "latitude", p.latitude, "longitude", p.longitude);
    }

    /** A timeline item (FeedInfo). */
    Map<String, Object> feed(Post p, User viewer) {
        return Json.map("id", p.id, "type", "Post", "author", user(users.get(p.author), viewer),
                "createTime", p.createTime, "post", post(p, viewer));
    }

    Map<String, Object> comment(Comment c, User viewer) {
        return Json.map("id", c.id, "author", user(users.get(c.author), viewer), "audio", audio(c.audio),
                "type", c.type, "comment", c.text, "commentTime", c.time,
                "at", Json.each(users(c.at), u -> user(u, viewer)));
    }

    Map<String, Object> album(Album a, User viewer) {
        long played = 0;
        String cover = a.cover;
        for (String id : a.posts) {
            Post post = posts.get(id);
            played += post == null ? 0 : post.played;
            cover = cover == null && post != null ? post.image : cover;
        }
        return Json.map("id", a.id, "title", a.title, "summary", a.summary, "image", image(cover),
                "author", user(users.get(a.author), viewer), "favored", viewer != null && a.favoredBy.containsKey(viewer.id),
                "likesCount", a.favoredBy.size(), "postCount", a.posts.size(), "playedCount", played, "deleted", a.deleted);
    }

    Map<String, Object> notice(Notice n, User viewer) {
        Post post = n.post == null ? null : posts.get(n.post);
        return Json.map("id", n.id, "type", n.type, "unread", n.unread, "sender", user(users.get(n.sender), viewer),
                "post", post == null || post.deleted ? null : post(post, viewer),
                "album", n.album == null ? null : album(albums.get(n.album), viewer), "audio", audio(n.audio),
                "comment", n.comment, "tag", n.tag, "gift", n.gift == null ? null : gift(n.gift),
                "draft", n.draft == null ? null : template(drafts.get(n.draft), viewer), "createTime", n.time);
    }

    Map<String, Object> template(Template t, User viewer) {
        if (t == null) {
            return null;
        }
        int draftCount = 0;
        for (Template draft : drafts.values()) {
            draftCount += t.id.equals(draft.template) && !draft.deleted ? 1 : 0;
        }
        JsonNode frame = null;
        for (JsonNode node : data.get("frames")) {
            frame = node.get("id").asText().equals(t.frame) ? node : frame;
        }
        // the co-publish screens download a template's voice as MP3 (PhotoTemplateService.downloadAudio)
        Map<String, Object> audio = audio(t.audio);
        return Json.map("id", t.id, "code", t.code, "user", user(users.get(t.owner), viewer), "image", image(t.image),
                "audio", audio == null ? null : Json.with(audio, "url", base + "/files/" + t.audio + ".mp3"),
                "photoFrame", frame, "usedSticker", t.sticker, "tags", t.tags,
                "allowPublish", t.publish, "allowRecommend", t.recommend, "hot", draftCount > 1,
                "draftCount", draftCount, "photoTemplateId", t.template, "createTime", t.createTime,
                "updateTime", t.updateTime);
    }

    Map<String, Object> inbox(Pm pm, User viewer) {
        return Json.map("id", pm.id, "sender", user(users.get(pm.from), viewer), "msg", pm.text, "richText", pm.text,
                "type", pm.image == null ? "text" : "image", "image", image(pm.image), "createTime", pm.time);
    }
}
