// Part of the stand-in for the app's API server: channels (tags) and their feeds, subscriptions, sign-in
// scores, editors, discovery lists, search of tags, albums, and co-publish templates and drafts.
package me.papa.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.papa.server.ApiServer.ApiError;
import me.papa.server.ApiServer.Call;
import me.papa.server.Store.Album;
import me.papa.server.Store.Channel;
import me.papa.server.Store.Post;
import me.papa.server.Store.Template;
import me.papa.server.Store.User;

final class ChannelApi {

    private static final long ONLINE = 5 * 60 * 1000;

    private final Store s;

    ChannelApi(ApiServer server) {
        s = server.store;
        server.on(this::info, "tag/info");
        server.on(c -> Json.map("subscribeCount", subscribers(c.need("tag"))), "tag/subscribeCount");
        server.on(c -> subscribe(c, true), "tag/subscribe", "tag/subscribe/enhance");
        server.on(c -> subscribe(c, false), "tag/unsubscribe");
        server.on(c -> top(c, true), "tag/subscribe/top");
        server.on(c -> top(c, false), "tag/subscribe/untop");
        server.on(this::subscribed, "tag/subscribe/new");
        server.on(c -> c.page("tags", Json.each(hotTags(c), s::tagInfo)), "tag/hot", "tag/hot1", "search/tag/suggest");
        server.on(c -> c.page("tags", Json.each(hotTags(c), t -> Json.map("tag", t, "gotoPage", gotoTag(t)))), "tag/hot/recommendTag");
        server.on(c -> new ArrayList<Object>(), "tag/recommends", "tag/ad");
        server.on(this::latestPostTags, "tag/recommend/latest-post");
        server.on(this::registerRecommends, "tag/recommend/register");
        server.on(c -> c.page("banners", Json.list(s.data.get("banners"))), "tag/recommend/general/banners");
        server.on(c -> c.page("stags", Json.each(hotTags(c), s::stag)), "dailybanner", "dailybanner/activity");
        server.on(this::find, "tag/recommend/general/find");
        server.on(c -> c.page("menu", Json.list(s.data.get("menu"))), "menu/discovery2");
        server.on(c -> c.page("channels", Json.each(s.channels.values(), this::channelInfo)), "channel/top");
        server.on(this::discoveries, "timeline/channel");
        server.on(this::hotList, "channel/hotlist");
        server.on(this::channelGroups, "channel/top2");
        server.on(this::recommendDiscover, "recommend/discover");
        server.on(c -> tagFeeds(c, false, "feeds"), "timeline/tag/new", "tag/channlplay");
        server.on(c -> tagFeeds(c, true, "feeds"), "timeline/tag/hot");
        server.on(c -> tagFeeds(c, false, "discoveries"), "timeline/tag/new_new");
        server.on(c -> tagFeeds(c, true, "discoveries"), "timeline/tag/hot_new");
        server.on(this::searchTags, "search/tag");
        server.on(this::suggest, "search/suggest/text");
        server.on(c -> mark(c, "post", ch -> ch.hotPosts, true), "tag/user/post/hot");
        server.on(c -> mark(c, "post", ch -> ch.hotPosts, false), "tag/user/post/unhot");
        server.on(c -> mark(c, "post", ch -> ch.blockedPosts, true), "tag/user/post/block");
        server.on(c -> mark(c, "album", ch -> ch.hotAlbums, true), "tag/user/album/hot");
        server.on(c -> mark(c, "album", ch -> ch.hotAlbums, false), "tag/user/album/unhot");
        server.on(c -> topPost(c, true), "tag/user/post/top");
        server.on(c -> topPost(c, false), "tag/user/post/untop");
        server.on(this::beat, "channelol/beat", "channelol/beat/l");
        server.on(this::online, "channelol/list", "channelol/l");
        server.on(this::signIn, "track");
        server.on(c -> score(c, s.channel(c.need("tag")), c.me()), "track/score");
        server.on(this::rank, "track/rank");
        server.on(this::applyEditor, "editor/apply");
        server.on(this::authorities, "editor/info_v2");
        server.on(this::createAlbum, "album");
        server.on(c -> Json.map("album", s.album(s.album(c.need("album", "id")), c.user)), "album/get/info");
        server.on(this::albumPosts, "album/get/posts");
        server.on(c -> editAlbum(c, "add"), "album/update/add");
        server.on(c -> editAlbum(c, "remove"), "album/update/remove");
        server.on(c -> editAlbum(c, "content"), "album/update/content");
        server.on(c -> editAlbum(c, "meta"), "album/update/meta");
        server.on(c -> editAlbum(c, "delete"), "album/delete");
        server.on(c -> favorAlbum(c, true), "album/favor");
        server.on(c -> favorAlbum(c, false), "album/favor/delete");
        server.on(this::albumFans, "album/faved");
        server.on(c -> albums(c, a -> a.author.equals(c.who("user", "id").id)), "timeline/profile/album");
        server.on(c -> albums(c, a -> a.favoredBy.containsKey(c.who("user", "id").id)), "album/favor/list");
        server.on(this::template, "photo/template");
        server.on(c -> templates(c, t -> t.owner.equals(c.who("user", "id").id)), "photo/template/user");
        server.on(c -> templates(c, t -> t.publish), "photo/template/all");
        server.on(c -> templates(c, t -> t.recommend), "photo/template/recommend");
        server.on(this::hotTemplates, "photo/hot");
        server.on(c -> deleteTemplate(c, s.templates, c.need("code", "template", "id")), "photo/template/delete");
        server.on(this::draft, "photo/draft");
        server.on(c -> deleteTemplate(c, s.drafts, c.need("draft", "id")), "photo/draft/delete");
        server.on(c -> Json.map("frames", s.data.get("frames"), "ttl", 86400), "photo/frame");
    }

    private static Map<String, Object> gotoTag(String tag) {
        return Json.map("gotoPageName", 4, "param", tag);
    }

    private int subscribers(String tag) {
        int count = 0;
        for (User u : s.users.values()) {
            count += u.tags.contains(tag) ? 1 : 0;
        }
        return count;
    }

    private List<Post> tagPosts(Call c, String tag) {
        Channel channel = s.channel(tag);
        return s.posts(p -> p.tags.contains(tag) && !channel.blockedPosts.contains(p.id)
                && (c.user == null || !c.user.blacklist.contains(p.author)));
    }

    /** ChannelInfoResponse: the channel, the caller's marks on it, its counts and its editors. */
    private Object info(Call c) {
        String tag = c.need("tag");
        Channel channel = s.channel(tag);
        int online = 0;
        for (long time : channel.online.values()) {
            online += time > System.currentTimeMillis() - ONLINE ? 1 : 0;
        }
        int[] track = c.user == null ? null : channel.tracks.get(c.user.id);
        return Json.map("stag", s.stag(tag), "subscribed", c.user != null && c.user.tags.contains(tag),
                "top", c.user != null && c.user.topTags.contains(tag), "isTrack", track != null && track[3] == today(),
                "online_count", online, "postCount", tagPosts(c, tag).size(), "subscribeCount", subscribers(tag),
                "editor", Json.each(s.users(channel.editors), u -> s.user(u, c.user)));
    }

    private Object subscribe(Call c, boolean on) {
        User me = c.me();
        List<String> tags = c.all("tag");
        for (String tag : tags) {
            if (on) {
                me.tags.add(s.channel(tag).name);
            } else {
                me.tags.remove(tag);
                me.topTags.remove(tag);
            }
        }
        return tags;
    }

    private Object top(Call c, boolean on) {
        User me = c.me();
        String tag = c.need("tag");
        if (on && !me.tags.contains(tag)) {
            throw new ApiError(400, "subscribe to the channel first");
        }
        if (on) {
            me.topTags.add(tag);
        } else {
            me.topTags.remove(tag);
        }
        return tag;
    }

    /** SubscribedChannelInfo for a channel: its latest post, counts and the caller's unread posts. */
    private Map<String, Object> channelCard(Call c, String tag) {
        List<Post> posts = tagPosts(c, tag);
        Channel channel = s.channel(tag);
        return Json.map("tag", tag, "image", channel.cover == null ? null : Json.map("id", tag, "url", channel.cover),
                "post", posts.isEmpty() ? null : s.post(posts.get(0), c.user), "postCount", posts.size(),
                "subscribedCount", subscribers(tag), "unreadCount", Math.min(posts.size(), 99), "hot", channel.hot);
    }

    /** The caller's channels, pinned ones first: {subscribeTags: {list}}. */
    private Object subscribed(Call c) {
        User me = c.me();
        Set<String> tags = new LinkedHashSet<String>(me.topTags);
        tags.addAll(me.tags);
        return c.page("subscribeTags", Json.each(tags, t -> channelCard(c, t)));
    }

    /** Tags by their number of posts (only a user's own with "user"), the data file's channels after. */
    private List<String> hotTags(Call c) {
        String user = c.any("user");
        String keyword = c.any("keyword", "q");
        Map<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
        for (Post p : s.posts(p -> user == null || p.author.equals(user))) {
            p.tags.forEach(t -> counts.merge(t, 1, Integer::sum));
        }
        List<String> tags = new ArrayList<String>(counts.keySet());
        tags.sort(Comparator.comparingInt((String t) -> counts.get(t)).reversed());
        for (String tag : user == null ? s.channels.keySet() : new LinkedHashSet<String>()) {
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        tags.removeIf(t -> keyword != null && !t.toLowerCase().contains(keyword.toLowerCase()));
        return tags;
    }

    private Object latestPostTags(Call c) {
        List<String> tags = new ArrayList<String>();
        for (Post p : s.posts(p -> true)) {
            p.tags.stream().filter(t -> !tags.contains(t)).forEach(tags::add);
        }
        return Json.with(c.page("tags", Json.each(tags, s::tagInfo)), "stags",
                Json.map("list", Json.each(tags, s::stag), "hasMore", false));
    }

    private Object registerRecommends(Call c) {
        List<Object> recommends = new ArrayList<Object>();
        for (Channel channel : s.channels.values()) {
            List<User> authors = new ArrayList<User>();
            tagPosts(c, channel.name).forEach(p -> authors.add(s.users.get(p.author)));
            recommends.add(Json.map("title", channel.name, "tags", List.of(channel.name),
                    "defaultImage", channel.cover == null ? null : Json.map("id", channel.name, "url", channel.cover),
                    "users", Json.each(new LinkedHashSet<User>(authors), u -> Json.map("connectType", "Helios",
                            "user", s.user(u, c.user)))));
        }
        return c.page("recommends", recommends);
    }

    /** Channels to discover, those the caller has not subscribed to first; "index" asks for the next page. */
    private Object find(Call c) {
        List<String> tags = new ArrayList<String>(s.channels.keySet());
        tags.sort(Comparator.comparing((String t) -> c.user != null && c.user.tags.contains(t)));
        int from = Math.min(c.i("index", 0), tags.size());
        int to = Math.min(from + Math.max(c.i("count", 20), 1), tags.size());
        return Json.map("recommends", Json.map("list", Json.each(tags.subList(from, to), t -> channelCard(c, t)),
                "hasMore", to < tags.size()), "index", String.valueOf(to));
    }

    private Map<String, Object> channelInfo(Channel ch) {
        return Json.map("channel", Json.map("id", ch.name, "name", ch.name,
                "icon", ch.icon == null ? null : Json.map("id", ch.name, "url", ch.icon)), "subChannels", new ArrayList<Object>());
    }

    /** ChannelItemInfo groups: the hot channels, then the others. */
    private Object channelGroups(Call c) {
        List<Object> groups = new ArrayList<Object>();
        for (boolean hot : new boolean[]{true, false}) {
            List<Channel> list = new ArrayList<Channel>();
            s.channels.values().stream().filter(ch -> ch.hot == hot && ch.description != null).forEach(list::add);
            List<String> tags = new ArrayList<String>();
            list.forEach(ch -> tags.add(ch.name));
            groups.add(Json.map("name", hot ? "Hot" : "More", "channels", Json.each(list, this::channelInfo), "tags", tags));
        }
        return c.page("channels", groups);
    }

    /** DiscoveryInfo items: liked posts with a channel after each, then albums; of one channel with "channel". */
    private Object discoveries(Call c) {
        String tag = c.any("channel", "tag");
        List<Object> list = new ArrayList<Object>();
        for (Post p : s.byLikes(tag == null ? s.posts(p -> true) : tagPosts(c, tag))) {
            list.add(Json.map("id", p.id, "type", "Post", "post", s.post(p, c.user), "image", s.image(p.image),
                    "title", p.title, "summary", p.caption));
        }
        int at = 1;
        for (String t : tag == null ? s.channels.keySet() : List.of(tag)) {
            list.add(Math.min(at, list.size()), Json.map("id", t, "type", "Tag", "tag", s.tagInfo(t), "title", t,
                    "count", tagPosts(c, t).size(), "image", s.stag(t).get("cover"), "gotoPage", gotoTag(t)));
            at += 2;
        }
        for (Album a : s.albums.values()) {
            if (!a.deleted && (tag == null || s.channel(tag).hotAlbums.contains(a.id))) {
                list.add(Json.map("id", a.id, "type", "Album", "album", s.album(a, c.user), "title", a.title,
                        "gotoPage", Json.map("gotoPageName", 21, "param", a.id)));
            }
        }
        return c.page("discoveries", list);
    }

    private Object recommendDiscover(Call c) {
        List<User> users = new ArrayList<User>(s.users.values());
        users.removeIf(u -> u == c.user || c.user != null && c.user.following.contains(u.id));
        users.sort(Comparator.comparingInt((User u) -> s.followers(u).size()).reversed());
        return Json.map("recommends", List.of(Json.map("title", "People", "gotoPage", 6,
                "users", Json.each(users.subList(0, Math.min(users.size(), 10)), u -> s.user(u, c.user)))));
    }

    /** A channel's posts, the editors' picks first, then the most liked. */
    private List<Post> hotPosts(Call c, String tag) {
        Channel channel = s.channel(tag);
        List<Post> posts = s.byLikes(tagPosts(c, tag));
        posts.sort(Comparator.comparing((Post p) -> !channel.hotPosts.contains(p.id)));
        return posts;
    }

    /** PostListResponse of a channel's hot page: its hot posts and its cover ("image"). */
    private Object hotList(Call c) {
        String tag = c.need("tag");
        return Json.with(c.page("posts", Json.each(hotPosts(c, tag), p -> s.post(p, c.user))), "image", s.channel(tag).cover);
    }

    /** A channel's posts, newest or most liked first, the channel's top post apart (as "topPost"). */
    private Object tagFeeds(Call c, boolean hot, String name) {
        String tag = c.need("tag");
        Channel channel = s.channel(tag);
        List<Post> posts = hot ? hotPosts(c, tag) : tagPosts(c, tag);
        Post top = channel.topPost == null ? null : s.posts.get(channel.topPost);
        Map<String, Object> answer;
        if (name.equals("feeds")) {
            answer = c.page(name, Json.each(posts, p -> s.feed(p, c.user)));
            answer.put("topPost", top == null || top.deleted ? null : s.feed(top, c.user));
        } else {
            if (top != null && !top.deleted) {
                posts.remove(top);
                posts.add(0, top);
            }
            answer = c.page(name, Json.each(posts, p -> Json.map("id", p.id, "type", "Post", "top", p == top,
                    "post", s.post(p, c.user), "image", s.image(p.image), "title", p.title, "summary", p.caption)));
        }
        answer.put("stags", Json.map("list", List.of(s.stag(tag)), "hasMore", false));
        answer.put("blockAuth", c.user != null && channel.editors.contains(c.user.id));
        answer.put("timestamp", System.currentTimeMillis());
        return answer;
    }

    private Object searchTags(Call c) {
        List<String> tags = hotTags(c);
        return Json.with(c.page("tags", Json.each(tags, s::tagInfo)), "totalHits", tags.size());
    }

    private Object suggest(Call c) {
        String keyword = c.need("keyword", "q").toLowerCase();
        List<Object> texts = new ArrayList<Object>();
        for (User u : s.users.values()) {
            if (u.name != null && u.name.toLowerCase().contains(keyword)) {
                texts.add(Json.map("text", u.name));
            }
        }
        for (String tag : hotTags(c)) {
            texts.add(Json.map("text", tag));
        }
        return c.page("texts", texts);
    }

    private Channel edited(Call c) {
        Channel channel = s.channel(c.need("tag"));
        if (!channel.editors.contains(c.me().id)) {
            throw new ApiError(403, "only the channel's editors may do this");
        }
        return channel;
    }

    private Object mark(Call c, String what, java.util.function.Function<Channel, Set<String>> set, boolean add) {
        Channel channel = edited(c);
        String id = what.equals("post") ? s.post(c.need("post")).id : s.album(c.need("album")).id;
        if (add) {
            set.apply(channel).add(id);
        } else {
            set.apply(channel).remove(id);
        }
        if (add && what.equals("post")) {
            s.notify(s.posts.get(id).author, set.apply(channel) == channel.hotPosts ? "PostHotTagRecommend" : "BlockPostOnTag",
                    c.user, "post", id, "tag", channel.name);
        }
        return id;
    }

    private Object topPost(Call c, boolean top) {
        Channel channel = edited(c);
        Post post = s.post(c.need("post"));
        channel.topPost = top ? post.id : post.id.equals(channel.topPost) ? null : channel.topPost;
        return post.id;
    }

    private Object beat(Call c) {
        s.channel(c.need("tag")).online.put(c.me().id, System.currentTimeMillis());
        return "ok";
    }

    /** The users heard in the channel in the last minutes: {online: {list: [{user, post}]}, online_count}. */
    private Object online(Call c) {
        Channel channel = s.channel(c.need("tag"));
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Long> e : channel.online.entrySet()) {
            if (e.getValue() > System.currentTimeMillis() - ONLINE) {
                List<Post> latest = s.posts(p -> p.author.equals(e.getKey()) && p.tags.contains(channel.name));
                list.add(0, Json.map("user", s.user(s.users.get(e.getKey()), c.user),
                        "post", latest.isEmpty() ? null : s.post(latest.get(0), c.user)));
            }
        }
        return Json.with(c.page("online", list), "online_count", list.size());
    }

    private static int today() {
        return (int) (System.currentTimeMillis() / (24L * 3600 * 1000));
    }

    /**
     * The daily sign-in to a channel: once a day; each day in a row adds one more point (at most 5).
     * A user's track is {score, sign-ins, days in a row, last day}.
     */
    private Object signIn(Call c) {
        User me = c.me();
        Channel channel = s.channel(c.need("tag"));
        int[] track = channel.tracks.computeIfAbsent(me.id, k -> new int[4]);
        if (track[3] == today()) {
            throw new ApiError(400, "signed in today already");
        }
        int rankBefore = rank(channel, me);
        track[2] = track[3] == today() - 1 ? track[2] + 1 : 1;
        int add = Math.min(track[2], 5);
        track[0] += add;
        track[1]++;
        track[3] = today();
        String next = new SimpleDateFormat("yyyy-MM-dd").format(new Date((today() + 1) * 24L * 3600 * 1000));
        return Json.map("type", "Track", "scoreAdd", add, "rankAdd", rankBefore - rank(channel, me),
                "tracks", track[1], "allow", 0, "nextTrackTime", next, "medal", medal(track[0]));
    }

    private static Map<String, Object> medal(int score) {
        String name = score >= 100 ? "gold" : score >= 30 ? "silver" : score >= 5 ? "bronze" : null;
        return name == null ? null : Json.map("name", name, "url", null);
    }

    private int rank(Channel channel, User user) {
        int[] mine = channel.tracks.get(user.id);
        int rank = 1;
        for (int[] other : channel.tracks.values()) {
            rank += mine != null && other[0] > mine[0] ? 1 : 0;
        }
        return mine == null ? channel.tracks.size() + 1 : rank;
    }

    /** ChannelScoreInfo: a user's score, rank, sign-ins, days in a row and sign-ins left today. */
    private Map<String, Object> score(Call c, Channel channel, User user) {
        int[] track = channel.tracks.getOrDefault(user.id, new int[4]);
        Map<String, Object> medal = medal(track[0]);
        return Json.map("user", s.user(user, c.user), "rank", rank(channel, user), "score", track[0], "tracks", track[1],
                "continue", track[2], "allow", track[3] == today() ? 0 : 1, "medal", medal,
                "medals", medal == null ? List.of() : List.of(medal));
    }

    private Object rank(Call c) {
        Channel channel = s.channel(c.need("tag"));
        List<User> users = s.users(channel.tracks.keySet());
        users.sort(Comparator.comparingInt(u -> rank(channel, u)));
        return c.page("ranks", Json.each(users, u -> score(c, channel, u)));
    }

    /** A user who has posted in the channel becomes one of its editors on asking. */
    private Object applyEditor(Call c) {
        String tag = c.need("tag");
        if (s.posts(p -> p.author.equals(c.me().id) && p.tags.contains(tag)).isEmpty()) {
            throw new ApiError(403, "post in the channel before you apply");
        }
        s.channel(tag).editors.add(c.me().id);
        return tag;
    }

    private Object authorities(Call c) {
        List<Object> list = new ArrayList<Object>();
        for (Channel channel : s.channels.values()) {
            if (channel.editors.contains(c.me().id)) {
                list.add(Json.map("name", channel.name, "summaryAllowed", true));
            }
        }
        return list;
    }

    private Object createAlbum(Call c) {
        User me = c.me();
        Album album = new Album();
        album.id = s.newId();
        album.author = me.id;
        album.title = c.need("title");
        album.summary = c.p("summary");
        for (String id : c.all("post")) {
            album.posts.add(s.post(id).id);
        }
        s.albums.put(album.id, album);
        return Json.map("album", s.album(album, me));
    }

    private Object albumPosts(Call c) {
        Album album = s.album(c.need("album", "id"));
        List<Post> posts = new ArrayList<Post>();
        for (String id : album.posts) {
            Post post = s.posts.get(id);
            if (post != null && !post.deleted) {
                posts.add(post);
            }
        }
        Object image = s.album(album, c.user).get("image");
        return Json.with(c.page("posts", Json.each(posts, p -> s.post(p, c.user))),
                "image", image == null ? null : ((Map<?, ?>) image).get("url"));
    }

    /** Changes an own album: add or remove a post, set its posts' order, its title and cover, or delete it. */
    private Object editAlbum(Call c, String how) {
        Album album = s.album(c.need("album", "id"));
        if (!album.author.equals(c.me().id)) {
            throw new ApiError(403, "not your album");
        }
        switch (how) {
            case "add":
                for (String id : c.all("post")) {
                    if (!album.posts.contains(s.post(id).id)) {
                        album.posts.add(0, id);
                        s.notify(s.posts.get(id).author, "AddToAlbum", c.user, "post", id, "album", album.id);
                    }
                }
                break;
            case "remove":
                album.posts.removeAll(c.all("post"));
                return album.id;
            case "content":
                List<String> order = c.all("post");
                order.removeIf(id -> !album.posts.contains(id));
                album.posts.clear();
                album.posts.addAll(order);
                break;
            case "meta":
                album.title = c.any("title") != null ? c.p("title") : album.title;
                album.summary = c.p("summary") != null ? c.p("summary") : album.summary;
                album.cover = c.any("coverImage") != null ? cover(c.p("coverImage")) : album.cover;
                break;
            default:
                album.deleted = true;
                return album.id;
        }
        return Json.map("album", s.album(album, c.user));
    }

    /** A cover given as an upload id, a post id or the URL of an upload. */
    private String cover(String value) {
        if (s.posts.containsKey(value)) {
            return s.posts.get(value).image;
        }
        String id = value.replaceAll("\\?.*$", "");
        id = id.substring(id.lastIndexOf('/') + 1);
        id = id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
        if (!s.uploads.containsKey(id)) {
            throw new ApiError(400, "no such cover image");
        }
        return id;
    }

    private Object favorAlbum(Call c, boolean on) {
        Album album = s.album(c.need("album", "id"));
        User me = c.me();
        if (on && album.favoredBy.put(me.id, System.currentTimeMillis()) == null) {
            s.notify(album.author, "AlbumFavor", me, "album", album.id);
        } else if (!on) {
            album.favoredBy.remove(me.id);
        }
        return album.id;
    }

    private Object albumFans(Call c) {
        Album album = s.album(c.need("album", "id"));
        List<Object> list = new ArrayList<Object>();
        album.favoredBy.forEach((id, time) -> list.add(0, Json.map("id", id, "createTime", time,
                "user", s.user(s.users.get(id), c.user))));
        return c.page("users", list);
    }

    private Object albums(Call c, java.util.function.Predicate<Album> filter) {
        List<Album> list = new ArrayList<Album>();
        for (Album a : s.albums.values()) {
            if (!a.deleted && filter.test(a)) {
                list.add(0, a);
            }
        }
        return c.page("albums", Json.each(list, a -> s.album(a, c.user)));
    }

    private Template byCode(String code) {
        for (Template t : s.templates.values()) {
            if (!t.deleted && (code.equals(t.code) || code.equals(t.id))) {
                return t;
            }
        }
        throw new ApiError(400001, "no template has this code");
    }

    /** What PhotoTemplateService reads back of a template or draft it posted. */
    private static Map<String, Object> posted(Template t) {
        return Json.map("id", t.id, "imageId", t.image, "audioId", t.audio, "photoTemplateId", t.frame,
                "stickerId", t.sticker, "inviteCode", t.code, "allowCoPublish", t.publish,
                "allowRecommend", t.recommend, "createTime", t.createTime);
    }

    /** GET code: the template (CoPublishTemplateInfo); POST: a new template of an uploaded photo and voice. */
    private Object template(Call c) {
        if (!c.method.equals("POST")) {
            return s.template(byCode(c.need("code", "id")), c.user);
        }
        Template t = new Template();
        t.owner = c.me().id;
        t.image = c.need("image");
        t.audio = c.p("audio");
        if (!s.uploads.containsKey(t.image)) {
            throw new ApiError(400, "the template has no uploaded photo");
        }
        t.id = s.newId();
        t.code = String.valueOf(100000 + Math.abs(t.id.hashCode() * 7919L) % 900000);
        t.frame = c.p("photoFrame");
        t.sticker = c.p("sticker");
        t.publish = c.flag("publish");
        t.recommend = c.flag("recommend");
        t.tags = c.all("tag");
        s.templates.put(t.id, t);
        return posted(t);
    }

    private Object templates(Call c, java.util.function.Predicate<Template> filter) {
        List<Template> list = new ArrayList<Template>();
        for (Template t : s.templates.values()) {
            if (!t.deleted && filter.test(t)) {
                list.add(0, t);
            }
        }
        return Json.with(c.page("templates", Json.each(list, t -> s.template(t, c.user))),
                "banners", Json.map("list", Json.list(s.data.get("banners")), "hasMore", false));
    }

    private Object hotTemplates(Call c) {
        List<Template> list = new ArrayList<Template>();
        for (Template t : s.templates.values()) {
            if (!t.deleted && t.publish) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingInt((Template t) -> ((Number) s.template(t, null).get("draftCount")).intValue()).reversed());
        return c.page("templates", Json.each(list, t -> s.template(t, c.user)));
    }

    private Object deleteTemplate(Call c, Map<String, Template> from, String key) {
        Template t = from == s.templates ? byCode(key) : from.get(key);
        if (t == null || t.deleted) {
            throw new ApiError(400001, "no such draft");
        }
        String owner = from == s.templates || t.template == null ? t.owner : s.templates.get(t.template).owner;
        if (!c.me().id.equals(t.owner) && !c.me().id.equals(owner)) {
            throw new ApiError(403, "not yours");
        }
        t.deleted = true;
        return t.id;
    }

    /** GET photoTemplate: its drafts ("drafts"); POST code, audio: a draft voiced for the template. */
    private Object draft(Call c) {
        if (!c.method.equals("POST")) {
            Template template = byCode(c.need("photoTemplate", "code", "template"));
            List<Template> list = new ArrayList<Template>();
            for (Template d : s.drafts.values()) {
                if (!d.deleted && template.id.equals(d.template)) {
                    list.add(0, d);
                }
            }
            return c.page("drafts", Json.each(list, d -> s.template(d, c.user)));
        }
        Template template = byCode(c.need("code", "photoTemplate"));
        if (!template.publish && !template.owner.equals(c.me().id)) {
            throw new ApiError(403, "this template takes no drafts");
        }
        Template d = new Template();
        d.id = s.newId();
        d.owner = c.me().id;
        d.template = template.id;
        d.code = template.code;
        d.image = s.uploads.containsKey(c.p("image")) ? c.p("image") : template.image;
        d.audio = c.need("audio");
        if (!s.uploads.containsKey(d.audio)) {
            throw new ApiError(400, "the draft has no uploaded audio");
        }
        d.tags = template.tags;
        s.drafts.put(d.id, d);
        s.notify(template.owner, "PhotoDraftCreate", c.user, "draft", d.id);
        return posted(d);
    }
}
