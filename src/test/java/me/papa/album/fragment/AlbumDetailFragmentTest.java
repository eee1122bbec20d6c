/*
 * Drives the album screens end to end in Robolectric against a local server that the class starts
 * once and stops once. Each test makes its users, posts and albums through the api helpers, walks
 * the screens by taps, then checks the server's answers. The first test creates, renames, fills,
 * likes and deletes albums. The other two hold the database singleton's monitor on the test thread
 * so that a background task blocks inside a named method, remove a post meanwhile, then release
 * the lock and collect any uncaught exceptions the task threw.
 */
package me.papa.album.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * From Me, My albums: create an album and rename it; add two posts to it from their album
 * icons in the timeline (the sidebar), remove one in the album's manage mode; like another user's
 * album from his profile and find it under "Liked albums"; delete mine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class AlbumDetailFragmentTest {

    /**
     * Runs once for the whole class, so server data is shared between tests; each test uses its
     * own phone numbers to keep its users apart.
     */
    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void albumIsMadeFilledLikedAndDeleted() throws Exception {
        // Element 0 of the answer is passed as the caller to post and api, and element 1 as the
        // user id in queries and relations.
        String[] quin = user("13800000631", "Quin");
        String one = post(quin[0], "Quin one", "Music");
        String two = post(quin[0], "Quin two", "Music");
        // Gives the first user an album holding his first post; it is liked from his profile later
        // and must then show under Liked albums.
        api(quin[0], "album", "title", "Quin picks", "post", one);
        String[] pia = user("13800000632", "Pia");
        // The follow is made through the api before the signed-in screen opens, so it already
        // exists when the screens load.
        api(pia[0], "relation", "user", quin[1]);
        FragmentActivity home = signedIn("13800000632");

        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.album_layout).performClick();
        FragmentActivity mine = forward(home);
        View albums = fragmentView(mine, me.papa.fragment.SelfAlbumHolderFragment.class);
        // Waits for the first action item of the albums screen; clicking it opens the edit screen
        // that edit fills with the title.
        idleUntil(() -> view(albums, R.id.item1, View.class) != null);
        view(albums, R.id.item1, View.class).performClick();
        edit(mine, "Blue songs");
        idleUntil(() -> find(albums, "Blue songs") != null);
        tap(albums, "Blue songs");
        FragmentActivity detail = forward(mine);
        View empty = fragmentView(detail, AlbumDetailFragment.class);
        idleUntil(() -> find(empty, "No posts in this album yet") != null);
        assertNotNull(find(empty, "No posts in this album yet"));
        // The cast needs the empty album's header background to be a ColorDrawable; its colour is
        // the base for the contrast check below.
        int cover = ((ColorDrawable) view(empty, R.id.header_image, View.class).getBackground()).getColor();
        // Title and count must have width and a contrast ratio of at least 3 against the header
        // colour; calculateContrast gives 1 for equal colours and 21 for black on white, so 3
        // rejects text that nearly blends into the cover.
        for (String text : new String[]{"Blue songs", "0 posts"}) {
            assertTrue(text, find(empty, text).getWidth() > 0
                    && ColorUtils.calculateContrast(find(empty, text).getCurrentTextColor(), cover) >= 3);
        }
        more(detail, "Edit");
        edit(detail, "Blue tunes");
        // The signed-in user has made only this album, so the id in her profile album answer is
        // this album's id.
        String album = field(get("timeline/profile/album?user=" + pia[1]), "id");
        assertTrue(get("album/get/info?album=" + album).contains("\"Blue tunes\""));
        View header = fragmentView(detail, AlbumDetailFragment.class);
        idleUntil(() -> find(header, "Blue tunes") != null);
        assertNotNull(find(header, "Blue tunes"));
        detail.onBackPressed();
        closed(detail, mine);
        mine.onBackPressed();
        closed(mine, home);

        // The discovery tab's Posts page lists the followed user's posts as timeline rows.
        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, me.papa.home.fragment.TimelineFragment.class));
        // Each row's album icon opens a picker listing the signed-in user's albums by title;
        // tapping Blue tunes adds that row's post to the album.
        for (String title : new String[]{"Quin two", "Quin one"}) {
            idleUntil(() -> row(timeline, title) != null);
            view(row(timeline, title), R.id.album_icon, View.class).performClick();
            idleUntil(() -> find(home.getWindow().getDecorView(), "Blue tunes") != null);
            tap(home.getWindow().getDecorView(), "Blue tunes");
        }
        // Waits for the post added last, then checks the other, so both additions reached the
        // server.
        idleUntil(() -> get("album/get/posts?album=" + album).contains(one));
        assertTrue(get("album/get/posts?album=" + album).contains(two));

        // Quin's profile, from his picture on his post's screen; his album there
        tap(row(timeline, "Quin one"), "Quin one");
        FragmentActivity post = forward(home);
        idleUntil(() -> find(post.getWindow().getDecorView(), "Quin") != null);
        // The avatar on the post's screen leads to the poster's profile.
        view(post.getWindow().getDecorView(), R.id.user_avatar, View.class).performClick();
        FragmentActivity profile = forward(post);
        idleUntil(() -> find(profile.getWindow().getDecorView(), "My albums") != null);
        // The albums tab of another user's profile carries the same My albums label, which is what
        // gets tapped.
        tap(profile.getWindow().getDecorView(), "My albums");
        ListView quinAlbums = list(fragmentView(profile, me.papa.profile.fragment.ProfileFragment.class));
        idleUntil(() -> row(quinAlbums, "Quin picks") != null);
        tap(row(quinAlbums, "Quin picks"), "Quin picks");
        FragmentActivity quinAlbum = forward(profile);
        idleUntil(() -> find(quinAlbum.getWindow().getDecorView(), "Quin picks") != null);
        // favor_layout is the like control of the album screen; the signed-in user's favor list on
        // the server must then name the album.
        view(quinAlbum.getWindow().getDecorView(), R.id.favor_layout, View.class).performClick();
        idleUntil(() -> get("album/favor/list?user=" + pia[1]).contains("Quin picks"));
        assertTrue(get("album/favor/list?user=" + pia[1]).contains("Quin picks"));
        quinAlbum.onBackPressed();
        closed(quinAlbum, profile);
        profile.onBackPressed();
        closed(profile, post);
        post.onBackPressed();
        closed(post, home);

        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.album_layout).performClick();
        mine = forward(home);
        View myAlbums = fragmentView(mine, me.papa.fragment.SelfAlbumHolderFragment.class);
        // The Liked albums tab of the same holder must now list the album liked above.
        tap(myAlbums, "Liked albums");
        idleUntil(() -> find(myAlbums, "Quin picks") != null);
        assertNotNull(find(myAlbums, "Quin picks"));

        tap(myAlbums, "My albums");
        idleUntil(() -> find(myAlbums, "Blue tunes") != null);
        tap(myAlbums, "Blue tunes");
        detail = forward(mine);
        ListView posts = list(fragmentView(detail, AlbumDetailFragment.class));
        idleUntil(() -> row(posts, "Quin one") != null);
        for (String title : new String[]{"Quin one", "Quin two"}) {
            // unreadable answers an empty string when every text in the row has width, and
            // otherwise names the texts laid out with no width.
            assertEquals("texts of no width in the row of " + title, "", unreadable(row(posts, title)));
        }
        // Manage mode gives each row an Edit control; the screen's Delete then takes that post out
        // of the album.
        more(detail, "Manage");
        tap(row(posts, "Quin one"), "Edit");
        tap(detail.getWindow().getDecorView(), "Delete");
        // Waits for the server to drop the first post, then checks the second stays on the server
        // and in the list.
        idleUntil(() -> !get("album/get/posts?album=" + album).contains(one));
        assertTrue(get("album/get/posts?album=" + album).contains(two));
        assertNull(row(posts, "Quin one"));
        assertNotNull(row(posts, "Quin two"));

        // Edit from the more sheet opens the edit screen, whose Delete asks again in a dialog
        // before the whole album goes.
        more(detail, "Edit");
        FragmentActivity edit = forward(detail);
        tap(edit.getWindow().getDecorView(), "Delete");
        tap(dialog(), "Delete");
        // Once the album is gone from the server, both the edit and detail screens close back to
        // My albums, whose list then drops the title.
        idleUntil(() -> !get("timeline/profile/album?user=" + pia[1]).contains("Blue tunes"));
        assertFalse(get("timeline/profile/album?user=" + pia[1]).contains("Blue tunes"));
        closed(edit, detail);
        closed(detail, mine);
        idleUntil(() -> find(myAlbums, "Blue tunes") == null);
        assertNull(find(myAlbums, "Blue tunes"));
    }

    /**
     * An album of 21 posts, scrolled to its second page: the offline count of the posts is still
     * going (the database is slow to answer it) when a post is taken out in manage mode. The count
     * ends without a crash.
     */
    @Test
    public void aPostRemovedWhileTheOfflineCountRunsLeavesItWhole() throws Exception {
        // The api arguments are the title pair followed by one post key and id pair per post; 21
        // posts make 2 + 42 = 44 strings.
        String[] kit = user("13902000040", "Kit");
        String[] album = new String[]{"title", "Kit's long mix"};
        for (int i = 1; i <= 21; i++) {
            // The array grows by two each turn; after post i it holds 2 + 2i entries, the last two
            // being the new pair.
            album = java.util.Arrays.copyOf(album, album.length + 2);
            album[album.length - 2] = "post";
            album[album.length - 1] = post(kit[0], "Kit tune " + i, "Music");
        }
        api(kit[0], "album", album);
        FragmentActivity[] screens = openMyAlbum("13902000040", "Kit's long mix");
        FragmentActivity detail = screens[1];
        ListView posts = list(fragmentView(detail, AlbumDetailFragment.class));
        // Waits for the twentieth row; the twenty-first is expected only after push loads the next
        // page.
        idleUntil(() -> row(posts, "Kit tune 20") != null);
        // The condition is never true, so this step only lets 500 ms pass before the database is
        // locked.
        listen(() -> false, 500);
        // "[]" is how an empty crash list prints; any exception a background thread throws is
        // listed in the failure message.
        assertEquals("the offline count crashed", "[]", crashesWhileTheDatabaseWaits("computeOfflineCount", () -> {
            push(posts);
            // Both the twenty-first row and a blocked computeOfflineCount thread must appear
            // before the removal, so the post is removed while the count is stuck.
            idleUntil(() -> row(posts, "Kit tune 21") != null && waits("computeOfflineCount"));
            assertTrue("no offline count waits for the database", waits("computeOfflineCount"));
            // The removal runs while this thread still holds the database monitor, so the count
            // cannot go on until the steps end.
            remove(detail, posts, "Kit tune 1");
        }));
        detail.onBackPressed();
        closed(detail, screens[0]);
    }

    /**
     * The album's Download, from its "more" sheet, walks the posts while the database is slow to
     * answer, and a post is taken out in manage mode meanwhile: the walk ends without a crash.
     */
    @Test
    public void aPostRemovedWhileTheAlbumDownloadsLeavesTheDownloadWhole() throws Exception {
        // Three posts are made inline and put into a new album with a single api call.
        String[] lux = user("13902000041", "Lux");
        api(lux[0], "album", "title", "Lux set", "post", post(lux[0], "Lux one", "Music"), "post", post(lux[0], "Lux two", "Music"),
                "post", post(lux[0], "Lux three", "Music"));
        FragmentActivity[] screens = openMyAlbum("13902000041", "Lux set");
        FragmentActivity detail = screens[1];
        ListView posts = list(fragmentView(detail, AlbumDetailFragment.class));
        idleUntil(() -> row(posts, "Lux three") != null);
        listen(() -> false, 500);
        assertEquals("the album's download crashed", "[]", crashesWhileTheDatabaseWaits("downloadPost", () -> {
            // Download asks again in a second dialog; the walk starts only after that Download is
            // tapped.
            more(detail, "Download");
            tap(dialog(), "Download");
            // Waits until a thread is blocked in downloadPost on the database monitor.
            idleUntil(() -> waits("downloadPost"));
            assertTrue("the download does not wait for the database", waits("downloadPost"));
            // The album's posts change while the download is still held by the lock.
            remove(detail, posts, "Lux three");
        }));
        detail.onBackPressed();
        closed(detail, screens[0]);
    }

    /** Signed in with the number, from Me, My albums: My albums and the album's screen over it. */
    private static FragmentActivity[] openMyAlbum(String mobile, String title) throws Exception {
        // Index 0 is My albums and index 1 the album's screen; callers check that backing out of
        // the album returns to index 0.
        FragmentActivity home = signedIn(mobile);
        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.album_layout).performClick();
        FragmentActivity mine = forward(home);
        View albums = fragmentView(mine, me.papa.fragment.SelfAlbumHolderFragment.class);
        idleUntil(() -> find(albums, title) != null);
        tap(albums, title);
        return new FragmentActivity[]{mine, forward(mine)};
    }

    /** Takes the post out of the album in its manage mode. */
    private static void remove(FragmentActivity detail, ListView posts, String title) throws Exception {
        // The same manage-mode sequence as the first test: the row's Edit, the screen's Delete,
        // then a wait for the row to leave the list.
        more(detail, "Manage");
        tap(row(posts, title), "Edit");
        tap(detail.getWindow().getDecorView(), "Delete");
        idleUntil(() -> row(posts, title) == null);
        assertNull(row(posts, title));
    }

    /** A step of the test that may throw. */
    private interface Steps {
        /**
         * Declared so that lambdas passed as steps may throw checked exceptions, which Runnable
         * does not allow.
         */
        void run() throws Exception;
    }

    /**
     * Takes the steps while this thread holds the database, so that a background task in the
     * method waits for it, then lets the task end: what crashed meanwhile.
     */
    private static String crashesWhileTheDatabaseWaits(String method, Steps steps) throws Exception {
        // A copy-on-write list, since the handler adds from background threads while this thread
        // reads it in the listen condition.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
        // The previous default handler is kept and put back in finally, so later tests keep the
        // handler they had.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records the cause when there is one; for example an exception wrapping an
        // IllegalStateException is recorded as the IllegalStateException.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e.getCause() != null ? e.getCause() : e));
        try {
            // A thread entering any block synchronized on the same instance stays BLOCKED until
            // this block ends, which is the state waits looks for.
            synchronized (me.papa.database.MySqlLiteDataBase.getInstance()) {
                steps.run();
            }
            // The condition needs the task out of the method and a crash recorded, so with no
            // crash the full 1000 ms passes before the empty list is returned.
            listen(() -> !waits(method) && !crashes.isEmpty(), 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes.toString();
    }

    /** Scrolls to the end of the list, where a finger's last short push loads the next page. */
    private static void push(ListView list) {
        // canScrollList(1) checks downward; the list moves half its height each turn until it
        // reaches the end.
        while (list.canScrollList(1)) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // Window coordinates of the list, since the events are dispatched from the root view.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at k 0, MOVE at 1 to 9, UP at 10; the finger rises 8 px
        // per step to 72 px above the list's middle, and min(k, 9) keeps the UP at that same
        // point.
        for (int k = 0; k <= 10; k++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 20 * k, k == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : k == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE,
                    at[0] + list.getWidth() / 2f, at[1] + list.getHeight() / 2f - 8 * Math.min(k, 9), 0);
            list.getRootView().dispatchTouchEvent(e);
            // MotionEvent.obtain takes events from a pool, so each is recycled once dispatched.
            e.recycle();
        }
    }

    /** Whether a thread in the method waits for the database, which this thread holds. */
    private static boolean waits(String method) {
        // Scans every live thread; a match needs the BLOCKED state, which a thread waiting for a
        // monitor has, and a frame anywhere in its stack with that method name, whatever the
        // frame's class.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals(method)));
    }

    /** Types the title on the album edit screen that the screen opened, and taps Done. */
    private static void edit(FragmentActivity screen, String title) throws Exception {
        // The caller's last tap opened the edit screen; closed at the end expects the given screen
        // back on top.
        FragmentActivity edit = forward(screen);
        ((EditText) edit.findViewById(R.id.title_text)).setText(title);
        tap(edit.getWindow().getDecorView(), "Done");
        closed(edit, screen);
    }

    /** Taps the action of the album's "more" sheet. */
    private static void more(FragmentActivity detail, String action) {
        // actionbar_compose opens the sheet, after which dialog() is that sheet and the action is
        // tapped in it.
        view(detail.getWindow().getDecorView(), R.id.actionbar_compose, View.class).performClick();
        tap(dialog(), action);
    }
}
