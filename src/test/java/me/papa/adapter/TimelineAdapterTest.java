/*
 * Each test gets a new TimelineAdapter bound to a new TimelineFragment and a bare ListView parent.
 * Feeds built by post() go in through addFeedItem, and rows come back out through getView, where
 * text is read from the username, caption and card description views. The second test places a
 * card by its index before any feeds exist, then adds a locally published fake post and checks
 * that it stays on top after clearItem followed by addFakeItem().
 */
package me.papa.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.enumeration.FeedType;
import me.papa.home.fragment.TimelineFragment;
import me.papa.model.FeedCardInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;

/**
 * The timeline's adapter turns the feeds its fragment hands in into rows that show each post's
 * author and caption, with feed cards at the place each card names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class TimelineAdapterTest {

    private Activity activity;
    private TimelineAdapter adapter;
    private ListView parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new TimelineAdapter(activity, new TimelineFragment());
        parent = new ListView(activity);
    }

    /**
     * Sets the same user as author on both the feed and its post, with user id "u" plus the post
     * id, e.g. post("2", "Bob", "rain") gives user u2.
     */
    private static FeedInfo post(String id, String author, String caption) {
        UserInfo user = new UserInfo();
        user.setId("u" + id);
        user.setName(author);
        PostInfo post = new PostInfo();
        post.setId(id);
        post.setAuthor(user);
        post.setCaption(caption);
        FeedInfo feed = new FeedInfo();
        feed.setId(id);
        feed.setType(FeedType.Post.getValue());
        feed.setAuthor(user);
        feed.setPost(post);
        return feed;
    }

    /**
     * A null convertView makes each call build a fresh row, so no text carries over from a row
     * built for another position.
     */
    private String text(int position, int id) {
        View row = adapter.getView(position, null, parent);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void postsHandedInBecomeRowsShowingAuthorAndCaption() {
        List<FeedInfo> feeds = new ArrayList<FeedInfo>(Arrays.asList(post("1", "Ann", "morning song"),
                post("2", "Bob", "rain"), post("3", "Cy", "by the sea")));
        adapter.addFeedItem(feeds);
        adapter.notifyDataSetChanged();

        assertEquals(3, adapter.getCount());
        // The first feed id is that of the first post handed in, "1".
        assertEquals("1", adapter.getFirstFeedId());
        assertEquals("Ann", text(0, R.id.username));
        assertEquals("morning song", text(0, R.id.feed_caption_content));
        assertEquals("Bob", text(1, R.id.username));
        assertEquals("rain", text(1, R.id.feed_caption_content));
        assertEquals("Cy", text(2, R.id.username));
        assertEquals("by the sea", text(2, R.id.feed_caption_content));
    }

    @Test
    public void cardsKeepTheirIndexAndThePublishedPostSurvivesARefresh() {
        FeedCardInfo card = new FeedCardInfo();
        card.setIndex(1);
        card.setDescription("join the contest");
        // Cards may arrive before the feeds; each waits for its place.
        adapter.addFeedCards(new ArrayList<FeedCardInfo>(Arrays.asList(card)));
        // A card with no feeds yet makes no row of its own, so the count stays 0 until posts
        // arrive.
        assertEquals(0, adapter.getCount());

        adapter.addFeedItem(new ArrayList<FeedInfo>(Arrays.asList(post("1", "Ann", "a"), post("2", "Bob", "b"))));
        // Two posts plus the card at index 1 make 3 rows: Ann at 0, the card at 1, and Bob pushed
        // down to 2.
        assertEquals(3, adapter.getCount());
        assertEquals(TimelineAdapter.ViewType.TYPE_CARD.getValue(), adapter.getItemViewType(1));
        assertEquals("join the contest", text(1, R.id.desc1));
        assertEquals("Bob", text(2, R.id.username));

        // A post published here shows on top, and comes back after a refresh cleared the list.
        adapter.addFakeItem(post("9", "Me", "just now"));
        assertTrue(adapter.hasFakeItem());
        // The fake post takes position 0, ahead of the fetched feeds.
        assertEquals("Me", text(0, R.id.username));
        adapter.clearItem();
        // Called with no argument after clearItem, this puts back the fake post added earlier, so
        // the test relies on the adapter keeping it through the clear.
        adapter.addFakeItem();
        adapter.addFeedItem(new ArrayList<FeedInfo>(Arrays.asList(post("3", "Cy", "c"))));
        // Fake post 9, the card at index 1, and Cy make 3 rows, and getFirstFeedId now reports the
        // fake post's id.
        assertEquals(3, adapter.getCount());
        assertEquals("9", adapter.getFirstFeedId());
        assertEquals("join the contest", text(1, R.id.desc1));
        assertEquals("Cy", text(2, R.id.username));
    }
}
