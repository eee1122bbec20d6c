package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.model.GiftInfo;
import me.papa.model.Meta;
import me.papa.utils.SendGiftUtil;

/**
 * Job: my gift lists (SelfFragment gift_count_layout): the received page shows the gift and its
 * count, the givers page shows who gave it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GiftHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void receivedGiftsAndGiversAreListed() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String lenId = signUp(home, "13800000451", "Len");
        signUp(home, "13800000452", "Mia");
        logIn(home, "13800000452");
        final boolean[] sent = new boolean[1];
        GiftInfo flower = new GiftInfo();
        flower.setId("1");
        new SendGiftUtil(new SendGiftUtil.SendGiftCallBack() {
            @Override
            public void onSuccess() {
                sent[0] = true;
            }

            @Override
            public void onFailure(Meta meta) {
            }
        }).sendGift(false, lenId, flower, 2);
        idleUntil(() -> sent[0]);
        assertTrue(sent[0]);

        logIn(home, "13800000451");
        Bundle args = new Bundle();
        args.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 1);
        args.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", lenId);
        args.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION", 1);
        FragmentActivity gifts = open(home, new GiftHolderFragment(), args);
        View page = gifts.getWindow().getDecorView();
        String twice = AppContext.getString(R.string.single_gift_count, "2");
        idleUntil(() -> find(page, "Flower") != null && find(page, twice) != null);
        assertNotNull(find(page, twice));

        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(2);
        idleUntil(() -> find(page, "Mia") != null);
        assertNotNull(find(page, "Mia"));
    }
}
