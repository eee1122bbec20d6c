package me.papa.fragment;

/**
 * The Renren page of the friend picker.
 */
public class PublisherSelectFragmentRenren extends PublisherSelectFragmentSina {

    @Override
    protected String getFriendsPath() {
        return "recommend/renren/external";
    }
}
