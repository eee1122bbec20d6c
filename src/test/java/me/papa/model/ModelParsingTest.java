/*
 * Feeds JSON in the server's envelope into the models' own parsers and checks the resulting
 * fields. Cached lists go through a temporary file read by FeedInfo, FollowInfo or
 * AlbumInfo.loadSerializedList. The message list goes through a BaseListResponse whose
 * getModelInfo passes each item to MessageInfo.fromJsonParser. The helpers post, envelope and
 * write build the JSON and the file, and the cases cover fields that are present, absent and null.
 */
package me.papa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.papa.AppContext;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

/**
 * API responses, in the envelope the server sends, read through the models' own parsers the way
 * the app reads them: cached lists through loadSerializedList, fetched lists through a
 * BaseListResponse whose getModelInfo hands each item to the model.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * ALICE embeds this avatar and BOB has none, which lets the tests check both the derived
     * avatar URL and its null case.
     */
    private static final String AVATAR = "{\"id\":\"a1\",\"url\":\"http://127.0.0.1:8080/image/a1\"}";
    private static final String ALICE = "{\"id\":\"u1\",\"name\":\"Alice\",\"avatar\":" + AVATAR + "}";
    private static final String BOB = "{\"id\":\"u2\",\"name\":\"Bob\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The model parsers use AppContext, so it is set to the Robolectric application before
        // each test.
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a post whose ids and URLs all derive from the id, for example "p1" gives audio
     * "au-p1" and image "i-p1", with an audio length of 12, 3 likes, 10 plays and 2 comments.
     */
    private static String post(String id, String caption) {
        return "{\"id\":\"" + id + "\",\"caption\":\"" + caption + "\",\"author\":" + BOB
                + ",\"audio\":{\"id\":\"au-" + id + "\",\"url\":\"http://127.0.0.1:8080/audio/" + id
                + "\",\"length\":12},\"image\":{\"id\":\"i-" + id + "\",\"url\":\"http://127.0.0.1:8080/image/i-"
                + id + "\"},\"likesCount\":3,\"playedCount\":10,\"commentsCount\":2,\"createTime\":1400000001000}";
    }

    /**
     * Wraps the items in the response envelope under the given key, with hasMore true and the
     * given next cursor.
     */
    private static String envelope(String key, String items, String nextCursorId) {
        return "{\"status\":200,\"msg\":\"\",\"response\":{\"" + key + "\":{\"list\":[" + items
                + "],\"nextCursorId\":\"" + nextCursorId + "\",\"hasMore\":true},\"timestamp\":1400000009000}}";
    }

    /**
     * Each call makes a new file in the per-test temporary folder, which JUnit removes after the
     * test; the contents are written as UTF-8.
     */
    private File write(String json) throws IOException {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    @Test
    public void cachedTimelineGivesPostAndLikesFeeds() throws IOException {
        // Three feeds: a Post feed with statistics, a Likes feed carrying two posts, and a Post
        // feed with neither statistics nor author.
        String feeds = "{\"id\":\"f1\",\"type\":\"Post\",\"createTime\":1400000001000,\"statistics\":\"st-f1\",\"author\":"
                + BOB + ",\"post\":" + post("p1", "first") + "},"
                + "{\"id\":\"f2\",\"type\":\"Likes\",\"createTime\":1400000002000,\"author\":" + ALICE
                + ",\"likes\":[" + post("p2", "second") + "," + post("p3", "third") + "]},"
                + "{\"id\":\"f3\",\"type\":\"Post\",\"createTime\":1400000003000,\"post\":" + post("p4", "fourth") + "}";
        // The last argument is a fragment name passed through to loadSerializedList.
        BaseListResponse<FeedInfo> response = FeedInfo.loadSerializedList(write(envelope("feeds", feeds, "f3")), "TimelineFragment");

        LooseListResponse<FeedInfo> page = response.getLooseListResponse();
        List<FeedInfo> list = page.getList();
        assertEquals(3, list.size());
        // The cursor and hasMore come from the envelope's list object, not from the items.
        assertEquals("f3", page.getNextCursorId());
        assertTrue(page.getHasMore());

        FeedInfo postFeed = list.get(0);
        assertTrue(postFeed.isPostType());
        assertEquals("p1", postFeed.getPost().getId());
        assertEquals("first", postFeed.getPost().getCaption());
        // The parsed length of 12 reads back as 12000 ms, that is 12 × 1000.
        assertEquals(12000L, postFeed.getPost().getAudio().getLengthInMillis());
        // The large image URL is the stored URL with a 640×640 jpg query appended.
        assertEquals("http://127.0.0.1:8080/image/i-p1?w=640&h=640&format=jpg", postFeed.getPost().getImageLarge());
        assertEquals("st-f1", postFeed.getStatistics());

        FeedInfo likesFeed = list.get(1);
        assertTrue(likesFeed.isLikeType());
        // The "Likes" type string is parsed into the FeedTypeLikes value.
        assertEquals(FeedInfo.FeedType.FeedTypeLikes.getValue(), likesFeed.getType());
        assertEquals(2, likesFeed.getLikes().size());
        assertEquals("p3", likesFeed.getLikes().get(1).getId());

        // Fields missing from the JSON stay null rather than defaulting, while createTime is still
        // read.
        FeedInfo bare = list.get(2);
        assertNull(bare.getStatistics());
        assertNull(bare.getLikes());
        assertEquals(1400000003000L, bare.getCreateTime());
    }

    @Test
    public void cachedUserListGivesFollowRows() throws IOException {
        // r2 has no "unread" key and must read as false; Carol's followed flag is nested inside
        // her user object.
        String users = "{\"id\":\"r1\",\"unread\":true,\"user\":" + ALICE + "},"
                + "{\"id\":\"r2\",\"user\":" + BOB + "},"
                + "{\"id\":\"r3\",\"unread\":false,\"user\":{\"id\":\"u3\",\"name\":\"Carol\",\"followed\":true}}";
        BaseListResponse<FollowInfo> response = FollowInfo.loadSerializedList(write(envelope("users", users, "r3")));

        List<FollowInfo> list = response.getLooseListResponse().getList();
        assertEquals(3, list.size());
        assertEquals("r1", list.get(0).getId());
        assertTrue(list.get(0).isUnread());
        assertEquals("Alice", list.get(0).getUser().getName());
        // The small avatar is the avatar URL with a 66×66 jpg query; Bob has no avatar, so his is
        // null.
        assertEquals("http://127.0.0.1:8080/image/a1?w=66&h=66&format=jpg", list.get(0).getUser().avatarSmall());
        assertFalse(list.get(1).isUnread());
        assertNull(list.get(1).getUser().avatarSmall());
        assertTrue(list.get(2).getUser().getFollowed());
        // readCache on a second file of the same JSON yields the same next cursor as the envelope.
        assertEquals("r3", FollowInfo.readCache(write(envelope("users", users, "r3"))).getNextCursorId());
    }

    @Test
    public void cachedAlbumListGivesAlbums() throws IOException {
        // al1 has every field; al2 lacks summary, image, favored and playedCount, with likesCount
        // already at 0.
        String albums = "{\"id\":\"al1\",\"title\":\"Morning\",\"summary\":\"songs\",\"image\":{\"id\":\"c1\",\"url\":\"http://127.0.0.1:8080/image/c1\"},"
                + "\"author\":" + ALICE + ",\"favored\":true,\"likesCount\":5,\"postCount\":7,\"playedCount\":40},"
                + "{\"id\":\"al2\",\"title\":\"Night\",\"author\":" + BOB + ",\"likesCount\":0,\"postCount\":1}";
        BaseListResponse<AlbumInfo> response = AlbumInfo.loadSerializedList(write(envelope("albums", albums, "al2")), "AlbumCreatedFragment");

        List<AlbumInfo> list = response.getLooseListResponse().getList();
        assertEquals(2, list.size());
        AlbumInfo first = list.get(0);
        assertEquals("Morning", first.getTitle());
        assertEquals("songs", first.getSummary());
        assertTrue(first.getFavored());
        assertEquals(7, first.getPostCount());
        assertEquals(40, first.getPlayedCount());
        // The small cover is the image URL with a 290×290 jpg query.
        assertEquals("http://127.0.0.1:8080/image/c1?w=290&h=290&format=jpg", first.getImageSmall());

        AlbumInfo second = list.get(1);
        assertNull(second.getSummary());
        assertNull(second.getImageSmall());
        assertFalse(second.getFavored());
        // Decreasing a like count of 0 leaves it at 0 instead of going negative.
        second.decreaseLikesCount();
        assertEquals(0, second.getLikesCount());
    }

    @Test
    public void messageListGivesEachKindOfNotice() throws IOException {
        String messages = "{\"type\":\"AudioComment\",\"unread\":true,\"sender\":" + ALICE + ",\"post\":" + post("p1", "first")
                + ",\"audio\":{\"id\":\"au9\",\"url\":\"http://127.0.0.1:8080/audio/au9\",\"length\":4},\"at\":[" + BOB + "]},"
                + "{\"type\":\"TextComment\",\"sender\":" + BOB + ",\"post\":" + post("p2", "second") + ",\"comment\":\"nice\"},"
                + "{\"type\":\"AddToAlbum\",\"unread\":false,\"sender\":" + ALICE + ",\"album\":{\"id\":\"al1\",\"title\":\"Morning\"}},"
                + "{\"type\":\"GiftReceive\",\"sender\":" + BOB + ",\"gift\":{\"id\":\"g1\",\"name\":\"Rose\",\"price\":10}}";
        // Not from a file: this parser reads the envelope string directly, as a fetched list is
        // read.
        JsonParser jp = new JsonFactory().createParser(envelope("messages", messages, "m4"));
        BaseListResponse<MessageInfo> response = new BaseListResponse<MessageInfo>() {
            @Override
            public MessageInfo getModelInfo(JsonParser parser) {
                try {
                    return MessageInfo.fromJsonParser(parser);
                } catch (IOException e) {
                    // Any parse failure is turned into a test failure instead of being swallowed,
                    // so a null item cannot slip into the list.
                    throw new AssertionError(e);
                }
            }
        };
        response.parseCache(jp, "messages");

        List<MessageInfo> list = response.getLooseListResponse().getList();
        assertEquals(4, list.size());
        MessageInfo audioComment = list.get(0);
        assertEquals(MessageInfo.MessageType.MessageTypeAudioComment.getValue(), audioComment.getType());
        assertTrue(audioComment.isUnread());
        // Unlike the feed post's length in milliseconds, the message audio keeps the raw length of
        // 4.
        assertEquals(4, audioComment.getAudio().getLength());
        assertEquals("Bob", audioComment.getAtList().get(0).getName());
        assertEquals("p1", audioComment.getPost().getId());

        MessageInfo textComment = list.get(1);
        assertEquals("nice", textComment.getComment());
        assertNull(textComment.getAudio());
        // The text comment has no audio or "at" keys, and both stay null.
        assertNull(textComment.getAtList());
        assertFalse(textComment.isUnread());

        assertEquals("Morning", list.get(2).getAlbum().getTitle());
        // Each notice kind carries only its own object: the album notice has no post, and the gift
        // notice has its gift.
        assertNull(list.get(2).getPost());
        assertEquals("Rose", list.get(3).getGift().getName());
    }
}
