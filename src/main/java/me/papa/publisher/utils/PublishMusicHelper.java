package me.papa.publisher.utils;

import me.papa.fragment.BaseFragment;

/**
 * PublisherMusicHelper under the name the newer music pages use.
 */
public class PublishMusicHelper extends PublisherMusicHelper {

    public PublishMusicHelper(BaseFragment fragment, MusicHelperListener listener, String loadingTag) {
        super(fragment, listener, loadingTag);
    }

    public interface MusicHelperListener extends PublisherMusicHelper.MusicHelperListener {
    }
}
