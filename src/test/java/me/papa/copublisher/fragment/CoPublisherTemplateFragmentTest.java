package me.papa.copublisher.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import me.papa.model.PhotoTemplate;
import me.papa.service.PhotoTemplateService;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Job: co-publish photo templates. A template made on the inviter screen is uploaded by
 * PhotoTemplateService; my templates (Setting co_publish) list it under its invite code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CoPublisherTemplateFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void uploadedTemplateIsListedWithItsCode() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String vicId = signUp(home, "13800000531", "Vic");
        logIn(home, "13800000531");
        // as CoPublishInviterFragment hands a made template on
        // (the recorded wav; the Speex file is made from it by the service's transcode step)
        File voice = wav(new File(home.getCacheDir(), "a.wav"));
        PhotoTemplate template = PhotoTemplate.create("t" + System.nanoTime(),
                jpeg(new File(home.getCacheDir(), "tpl.jpg")).getPath(), new File(home.getCacheDir(), "a.spx").getPath(), voice.getPath());
        template.setAllowCoPublish(true);
        template.setAllowRecommend(true);
        PhotoTemplateService.putPhotoTemplate(template);
        PhotoTemplateService.transcode(template);
        PhotoTemplateService.configure(template);
        Pattern code = Pattern.compile("\"code\":\"(\\w+)\"");
        runService(PhotoTemplateService.class, () -> code.matcher(get("photo/template/user?user=" + vicId)).find());
        Matcher m = code.matcher(get("photo/template/user?user=" + vicId));
        assertNotNull("no template on the server; status " + template.getStatus() + ", " + screenNote(), m.find() ? m.group(1) : null);

        FragmentActivity mine = open(home, new CoPublisherTemplateFragment(), null);
        ListView list = view(fragmentView(mine, CoPublisherTemplateFragment.class), R.id.list, PullToRefreshListView.class)
                .getRefreshableView();
        String title = AppContext.getString(R.string.co_invite_code_format, m.group(1));
        int first = list.getHeaderViewsCount();
        idleUntil(() -> list.getAdapter().getCount() > first && find(list.getAdapter().getView(first, null, list), title) != null);
        assertNotNull(title, list.getAdapter().getCount() > first ? find(list.getAdapter().getView(first, null, list), title) : null);
    }
}
