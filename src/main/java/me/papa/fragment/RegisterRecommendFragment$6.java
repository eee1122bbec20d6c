package me.papa.fragment;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchRegisterRecommendListRequest;

/**
 * Adds only the fragment reference to its parent. The list fragment is passed as both owner and
 * base list.
 */
final class RegisterRecommendFragment$6 extends FetchRegisterRecommendListRequest {

    final RegisterRecommendFragment fragment;

    RegisterRecommendFragment$6(RegisterRecommendFragment registerrecommendfragment, BaseListFragment baselistfragment,
            AbstractStreamingApiCallbacks abstractstreamingapicallbacks) {
        super(baselistfragment, abstractstreamingapicallbacks);
        this.fragment = registerrecommendfragment;
    }
}
