package me.papa.fragment;

/**
 * The QQ Weibo page of the friend picker.
 */
public class PublisherSelectFragmentQQweibo extends PublisherSelectFragmentSina {

    @Override
    protected String getFriendsPath() {
        return "recommend/qqweibo/external";
    }
}
