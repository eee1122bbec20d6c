package me.papa.fragment;

import android.content.Context;

import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.loader.RecommendInternalLoader;
import me.papa.utils.InternalUtil;
import me.papa.utils.StringUtils;

final class RegisterRecommendFragment$1 extends RecommendInternalLoader {

    final RegisterRecommendFragment fragment;

    @Override
    public final List loadItems() {
        // The bound flag is true only when the stored value equals "Binded" exactly. The last
        // argument is always true.
        String bindMobile = Preferences.getInstance(AppContext.getContext()).getBindMobile();
        boolean bindMobileFlag = StringUtils.equals(bindMobile, "Binded");
        return new InternalUtil().buildList(fragment.currentUserId, bindMobileFlag, true);
    }

    @Override
    public final Object loadInBackground() {
        // Background loading simply delegates to loadItems.
        return loadItems();
    }

    RegisterRecommendFragment$1(RegisterRecommendFragment registerrecommendfragment, Context context) {
        super(context);
        this.fragment = registerrecommendfragment;
    }
}
