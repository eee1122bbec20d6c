// Part of the stand-in for the app's API server: uploads, posts, comments, likes and the timelines.
package me.papa.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import me.papa.server.ApiServer.ApiError;
import me.papa.server.ApiServer.Call;
import me.papa.server.Store.Comment;
import me.papa.server.Store.Post;
import me.papa.server.Store.User;

final class PostApi {

    private final Store s;

    PostApi(ApiServer server) {
        s = server.store;
        server.on(c -> upload(c, "image"), "upload/image");
        server.on(c -> upload(c, "audio"), "upload/audio", "upload/haudio");
        server.on(this::post, "post");
        server.on(this::deletePost, "post/delete");
        server.on(c -> ++s.post(c.need("post", "id")).played, "post/count");
        server.on(this::updateTags, "post/tag/update");
        server.on(this::comments, "comments");
        server.on(this::deleteComment, "comments/delete");
        server.on(c -> like(c, true), "favor");
        server.on(c -> like(c, false), "favor/delete");
        server.on(this::likers, "favor/list");
        server.on(c -> topOnProfile(c, true), "profile/post/top");
        server.on(c -> topOnProfile(c, false), "profile/post/untop");
        server.on(this::timeline, "timeline", "timeline/post");
        // The random recommendation path is served by this same handler, so it returns the same
        // list as the plain one, not a shuffled one.
        server.on(c -> feeds(c, s.byLikes(visible(c, p -> true))), "timeline/recommend", "timeline/recommend/random");
        server.on(this::nearby, "timeline/nearby");
        server.on(this::profilePosts, "timeline/profile/post", "timeline/profile");
        server.on(this::topPost, "timeline/profile/post/top");
        server.on(this::postsAndLikes, "timeline/profile/postandlike");
        server.on(c -> likes(c, List.of(c.who("user", "id"))), "timeline/profile/fav");
        server.on(c -> likes(c, s.users(c.me().following)), "timeline/activity");
        server.on(c -> c.page("musics", Json.list(s.data.get("musics"))), "post/music/selected");
        server.on(c -> Json.with(c.page("tpls", Json.list(s.data.get("textTemplates"))), "ttl", 86400), "post/text/template");
        server.on(c -> Json.with(c.page("watermarks", Json.list(s.data.get("watermarks"))), "ttl", 3600), "act/watermarkad");
        // The weather path is answered with the web templates from the data file, not with weather
        // data.
        server.on(c -> Json.with(c.page("tpls", Json.list(s.data.get("webTemplates"))), "ttl", 3600), "act/watermarktpl", "weather");
        server.on(c -> c.page("filters", Json.list(s.data.get("soundFilters"))), "audio/filter");
        server.on(c -> s.data.get("poiConstants"), "poi/constants");
        // no ads and no feed cards: the stand-in has none to give
        server.on(c -> c.page("feedCards", new ArrayList<Object>()), "feedcard");
        server.on(c -> Json.with(c.page("timelineAds", new ArrayList<Object>()), "timelineShowClose", false), "ad/timeline");
        server.on(c -> Json.with(c.page("ads", new ArrayList<Object>()), "ttl", 3600), "ad/leftmenu");
        // The start-up ad handler returns null instead of ad data.
        server.on(c -> null, "ad/start");
    }

    /** Takes the file part (the app names it "image" or "audio"); the answer is the upload's id. */
    private Object upload(Call c, String part) {
        Store.Upload upload = c.files.containsKey(part) ? c.files.get(part)
                : c.files.isEmpty() ? null : c.files.values().iterator().next();
        if (upload == null) {
            throw new ApiError(400, "no " + part + " file in the upload");
        }
        return store(upload, c.me());
    }

    String store(Store.Upload upload, User owner) {
        upload.id = s.newId();
        upload.owner = owner.id;
        s.uploads.put(upload.id, upload);
        return upload.id;
    }

    /** The posts the caller may see (not by users who block the caller or whom the caller blocks). */
    private List<Post> visible(Call c, java.util.function.Predicate<Post> filter) {
        return s.posts(p -> filter.test(p) && (c.user == null || !c.user.blacklist.contains(p.author)
                && !s.users.get(p.author).blacklist.contains(c.user.id)));
    }

    private Map<String, Object> feeds(Call c, List<Post> posts) {
        return c.page("feeds", Json.each(posts, p -> s.feed(p, c.user)));
    }

    /** GET post: the post (PostDetailInfo); POST: publishes one from the uploaded audio and image. */
    private Object post(Call c) {
        if (!c.method.equals("POST")) {
            Post post = s.post(c.need("post", "id"));
            Map<String, Object> detail = s.post(post, c.user);
            return Json.map("post", detail, "giftCount", detail.get("giftCount"),
                    "stags", Json.map("list", Json.each(post.tags, s::stag), "hasMore", false));
        }
        User me = c.me();
        Post post = new Post();
        post.audio = c.p("audio");
        post.xiamiSongId = c.p("xiamiSongId");
        post.xiamiSongUrl = c.p("xiamiSongUrl");
        if (!s.uploads.containsKey(post.audio) && s.songAudio(post.audio) == null && post.xiamiSongId == null) {
            throw new ApiError(400, "the post has no uploaded audio");
        }
        post.id = s.newId();
        post.author = me.id;
        post.image = s.uploads.containsKey(c.p("image")) ? c.p("image") : null;
        post.title = c.p("title");
        post.caption = c.p("caption");
        post.latitude = c.p("latitude");
        post.longitude = c.p("longitude");
        post.createTime = System.currentTimeMillis();
        post.tags = distinct(c.all("tag"));
        readAt(c.p("at"), post.at, post.externalAt);
        s.posts.put(post.id, post);
        shareToWeibo(c, me, post);
        for (String id : post.at) {
            s.notify(id, "At", me, "post", post.id);
        }
        for (User follower : s.followers(me)) {
            if (follower.watched.contains(me.id)) {
                s.notify(follower.id, "PlainText", me, "post", post.id, "comment", "new post");
            }
        }
        return s.post(post, me);
    }

    /**
     * With syncSina, posts the new post as a status with its picture to the author's bound Weibo account (toWeibo):
     * the text he gave to share, and the post's link (the app's link of a post).
     */
    private void shareToWeibo(Call c, User me, Post post) {
        if (!c.flag("syncSina")) {
            return;
        }
        String text = c.any("attachMessage", "title", "caption");
        toWeibo(me, (text == null ? "" : text + " ") + "http://app.example/post/" + post.id,
                post.image == null ? null : s.base + "/files/" + post.image);
    }

    /**
     * Posts the status, with the picture at the URL when there is one, to the user's bound Weibo account, through
     * Weibo's API at the stand-in that papa.thirdparty.host names (none without it or without the binding).
     */
    static void toWeibo(User me, String status, String picture) {
        String host = System.getProperty("papa.thirdparty.host");
        if (me.bindTokens.get("sina") == null || host == null) {
            return;
        }
        String form = "access_token=" + enc(me.bindTokens.get("sina")) + "&status=" + enc(status)
                + (picture == null ? "" : "&url=" + enc(picture));
        try {
            java.net.HttpURLConnection weibo = (java.net.HttpURLConnection) new java.net.URL("http://" + host
                    + "/api.weibo.com/2/statuses/upload_url_text.json").openConnection();
            weibo.setDoOutput(true);
            try (java.io.OutputStream out = weibo.getOutputStream()) {
                out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The status code is read only so that the request is sent; its value is ignored, so a
            // rejected share looks the same to the caller as an accepted one.
            weibo.getResponseCode();
        } catch (java.io.IOException e) {
            // the post or share stands whether Weibo takes it or not
        }
    }

    private static String enc(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static List<String> distinct(List<String> values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            if (!list.contains(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /** The "at" param, a JSON array of {id, name, type}: the app's own users, and the others as they came. */
    private void readAt(String json, List<String> users, List<Object> external) {
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            for (JsonNode at : ApiServer.MAPPER.readTree(json)) {
                String id = at.path("id").asText();
                String type = at.path("type").asText("Helios");
                if (type.equals("Helios") && s.users.containsKey(id)) {
                    users.add(id);
                } else {
                    external.add(at);
                }
            }
        } catch (Exception e) {
            throw new ApiError(400, "bad at list");
        }
    }

    private Object deletePost(Call c) {
        Post post = s.post(c.need("post", "id"));
        if (!post.author.equals(c.me().id)) {
            throw new ApiError(403, "not your post");
        }
        post.deleted = true;
        return post.id;
    }

    private Object updateTags(Call c) {
        Post post = s.post(c.need("post", "id"));
        if (!post.author.equals(c.me().id)) {
            throw new ApiError(403, "not your post");
        }
        post.tags.removeAll(c.all("deletedTag"));
        post.tags.addAll(c.all("addedTag"));
        post.tags = distinct(post.tags);
        return post.id;
    }

    /** GET: a post's comments, newest first; POST: a text comment, or a voice one with an "audio" file. */
    private Object comments(Call c) {
        Post post = s.post(c.need("post", "id"));
        if (!c.method.equals("POST")) {
            List<Comment> list = new ArrayList<Comment>(post.comments);
            java.util.Collections.reverse(list);
            return c.page("cmts", Json.each(list, x -> s.comment(x, c.user)));
        }
        User me = c.me();
        Comment comment = new Comment();
        comment.id = s.newId();
        comment.post = post.id;
        comment.author = me.id;
        comment.time = System.currentTimeMillis();
        comment.text = c.any("comment", "content", "text");
        Store.Upload audio = c.files.get("audio");
        comment.audio = audio != null ? store(audio, me) : s.uploads.containsKey(c.p("audio")) ? c.p("audio") : null;
        if (comment.audio == null && comment.text == null) {
            throw new ApiError(400, "an empty comment");
        }
        comment.type = comment.audio != null ? "AUDIO" : "TEXT";
        readAt(c.p("at"), comment.at, new ArrayList<Object>());
        post.comments.add(comment);
        s.comments.put(comment.id, comment);
        s.notify(post.author, comment.audio != null ? "AudioComment" : "TextComment", me, "post", post.id,
                "comment", comment.text, "audio", comment.audio);
        for (String id : comment.at) {
            s.notify(id, "At", me, "post", post.id, "comment", comment.text);
        }
        return s.comment(comment, me);
    }

    private Object deleteComment(Call c) {
        Comment comment = s.comments.get(c.need("commentId", "comment", "id"));
        if (comment == null) {
            throw new ApiError(400001, "no such comment");
        }
        Post post = s.posts.get(comment.post);
        if (!comment.author.equals(c.me().id) && !post.author.equals(c.me().id)) {
            throw new ApiError(403, "not your comment");
        }
        post.comments.remove(comment);
        s.comments.remove(comment.id);
        return comment.id;
    }

    private Object like(Call c, boolean like) {
        Post post = s.post(c.need("post", "id"));
        User me = c.me();
        if (like && !post.likes.containsKey(me.id)) {
            post.likes.put(me.id, System.currentTimeMillis());
            s.notify(post.author, "Like", me, "post", post.id);
        } else if (!like) {
            post.likes.remove(me.id);
        }
        return post.likes.size();
    }

    private Object likers(Call c) {
        Post post = s.post(c.need("post", "id"));
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Long> like : post.likes.entrySet()) {
            list.add(0, Json.map("id", like.getKey(), "createTime", like.getValue(),
                    "user", s.user(s.users.get(like.getKey()), c.user)));
        }
        return c.page("users", list);
    }

    private Object topOnProfile(Call c, boolean top) {
        Post post = s.post(c.need("post", "id"));
        User me = c.me();
        if (!post.author.equals(me.id)) {
            throw new ApiError(403, "not your post");
        }
        me.topPost = top ? post.id : post.id.equals(me.topPost) ? null : me.topPost;
        return post.id;
    }

    /** The caller's and the followed users' posts. */
    private Object timeline(Call c) {
        User me = c.me();
        return feeds(c, visible(c, p -> p.author.equals(me.id) || me.following.contains(p.author)));
    }

    /** Posts by distance from the given latitude and longitude (or the caller's last place), near first. */
    private Object nearby(Call c) {
        double lat = c.p("latitude") != null ? Double.parseDouble(c.p("latitude")) : c.me().latitude;
        double lng = c.p("longitude") != null ? Double.parseDouble(c.p("longitude")) : c.me().longitude;
        List<Post> list = visible(c, p -> s.users.get(p.author).latitude != 0);
        list.sort(Comparator.comparingDouble(p -> SocialApi.distance(s.users.get(p.author), lat, lng)));
        return feeds(c, list);
    }

    private Object profilePosts(Call c) {
        User user = c.who("user", "id");
        return feeds(c, visible(c, p -> p.author.equals(user.id)));
    }

    private Object topPost(Call c) {
        User user = c.who("user", "id");
        Post top = user.topPost == null ? null : s.posts.get(user.topPost);
        List<Object> list = new ArrayList<Object>();
        if (top != null && !top.deleted) {
            list.add(s.post(top, c.user));
        }
        return c.page("posts", list);
    }

    /** The user's posts ("Post" feeds) and liked posts ("Likes" feeds), newest first. */
    private Object postsAndLikes(Call c) {
        User user = c.who("user", "id");
        List<Object[]> items = new ArrayList<Object[]>();
        for (Post post : visible(c, p -> p.author.equals(user.id))) {
            items.add(new Object[]{post.createTime, s.feed(post, c.user)});
        }
        for (Post post : visible(c, p -> p.likes.containsKey(user.id))) {
            long time = post.likes.get(user.id);
            items.add(new Object[]{time, Json.map("id", "like" + post.id, "type", "Likes", "author", s.user(user, c.user),
                    "createTime", time, "likes", List.of(s.post(post, c.user)))});
        }
        items.sort(Comparator.comparingLong((Object[] item) -> (Long) item[0]).reversed());
        List<Object> list = new ArrayList<Object>();
        items.forEach(item -> list.add(item[1]));
        return c.page("feeds", list);
    }

    /** The likes of these users, newest first, a user's likes in a row as one FeedActivityInfo. */
    private Object likes(Call c, List<User> likers) {
        List<Object[]> items = new ArrayList<Object[]>();
        for (User liker : likers) {
            for (Post post : visible(c, p -> p.likes.containsKey(liker.id))) {
                items.add(new Object[]{post.likes.get(liker.id), liker, post});
            }
        }
        items.sort(Comparator.comparingLong((Object[] item) -> (Long) item[0]).reversed());
        List<Object> list = new ArrayList<Object>();
        List<Object> likes = new ArrayList<Object>();
        Map<String, Object> feed = null;
        User liker = null;
        for (Object[] item : items) {
            Post post = (Post) item[2];
            if (item[1] != liker) {
                liker = (User) item[1];
                likes = new ArrayList<Object>();
                feed = Json.map("id", liker.id + "-" + post.id, "type", "Likes", "author", s.user(liker, c.user),
                        "createTime", item[0], "likes", likes);
                list.add(feed);
            }
            likes.add(Json.map("id", post.id, "createTime", item[0], "post", s.post(post, c.user)));
            feed.put("likesCount", likes.size());
        }
        return c.page("feeds", list);
    }
}
