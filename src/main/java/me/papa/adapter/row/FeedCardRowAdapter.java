/*
 * Shows a feed card: a full-width square image, an optional description and a button label, and
 * the whole row opens the card's goto page when tapped. createView sizes the image and stores a
 * holder as the tag, which bindView casts back. After navigating, the click handler finds the
 * GotoPageName whose value matches the card's page name. It then logs a "c_feedcard_banner" event
 * with that name and the page parameter, and sends a request to the card's third-party stats URL
 * when the card has one.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedCardInfo;
import me.papa.model.ThirdStats;
import me.papa.push.GotoPageName;
import me.papa.service.ThirdStatsServer;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

public class FeedCardRowAdapter {

    static class FeedCardRowHolder {
        public TextView description;
        public TextView buttonText;
        public PaImageView image;
    }

    /**
     * item, fragment and the holder tag are used without null checks.
     */
    public static void bindView(View root, final FeedCardInfo item, final BaseListFragment fragment) {

        FeedCardRowHolder holder = (FeedCardRowHolder) root.getTag();

        holder.image.setUrl(item.getImageUrl());
        // An empty button text falls back to the immediately_participate string.
        if (!TextUtils.isEmpty(item.getButtonText())) {

            holder.buttonText.setText(item.getButtonText());

        } else {
            holder.buttonText.setText(R.string.immediately_participate);

        }

        if (!TextUtils.isEmpty(item.getDescription())) {
            holder.description.setText(item.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);

        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the fragment has no activity.
                if (fragment.getActivity() != null) {
                    GotoPageUtil.gotoPage(fragment, fragment.getActivity(), GotoPageUtil.createPushInfo(item.getGotoPage(), null));


                    HashMap<String, String> additional = new HashMap<String, String>();

                    GotoPageName matchedGotoPage = null;

                    // Linear search over all GotoPageName constants, comparing getValue() with the
                    // card's page name using ==.
                    for (GotoPageName loopGotoPage : GotoPageName.values()) {

                        if (loopGotoPage.getValue() == item.getGotoPage().getGotoPageName()) {
                            matchedGotoPage = loopGotoPage;
                            break;
                        }

                    }
                    // When no constant matches, the handler stops after navigating, so neither the
                    // analytics event nor the stats request is sent.
                    if (matchedGotoPage == null) {
                        return;
                    }

                    additional.put("gotoPage", matchedGotoPage.name());

                    // The page parameter is logged as-is, so it may be null.
                    additional.put("value", item.getGotoPage().getParam());

                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_feedcard_banner", additional);

                    //统计
                    ThirdStats thirdStats = item.getThirdStats();
                    if (thirdStats != null) {
                        ThirdStatsServer.start(thirdStats.getStatsUrl());
                    }
                }
            }
        });

    }

    public static View createView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View root = inflater.inflate(R.layout.row_feed_card, null);

        FeedCardRowHolder holder = new FeedCardRowHolder();

        holder.image = (PaImageView) root.findViewById(R.id.image);
        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        // The image is a square whose side equals the screen width in pixels.
        layoutParams.width = ViewUtils.getScreenWidthPixels();
        layoutParams.height = layoutParams.width;
        holder.image.requestLayout();

        holder.description = (TextView) root.findViewById(R.id.desc1);

        holder.buttonText = (TextView) root.findViewById(R.id.button1);

        root.setTag(holder);

        return root;
    }

}
