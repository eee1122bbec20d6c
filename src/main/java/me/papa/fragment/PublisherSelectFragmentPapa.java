package me.papa.fragment;

import me.papa.publisher.fragment.PublisherSelectPapaFragment;

/**
 * The Papa page of the friend picker: the users the signed-in user follows, after the recent
 * mentions.
 */
public class PublisherSelectFragmentPapa extends PublisherSelectPapaFragment {
}
