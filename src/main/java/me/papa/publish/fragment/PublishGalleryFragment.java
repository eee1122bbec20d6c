/*
 * Lists the image folders found on the device and hands the chosen folder to the pick-image
 * screen. constructAndPerformRequest runs ScanImageAsyncTask, keeps the returned LocalImageModel
 * and fills the adapter with its folders. navigateToPickImage, given a folder index, passes that
 * model to PublishActivity under request code 72. A RESULT_OK result for that code is passed
 * unchanged to this activity's caller, and the activity finishes.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.GalleryAdapter;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseListFragment;
import me.papa.model.LocalImageModel;
import me.papa.task.ScanImageAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishGalleryFragment extends BaseListFragment {

    private GalleryAdapter galleryAdapter;

    /**
     * Set only when a scan returns a model; until then navigateToPickImage does nothing.
     */
    private LocalImageModel localImageModel;

    @Override
    protected void constructAndPerformRequest(final boolean isRefresh, final boolean isLoadMore) {
        new ScanImageAsyncTask(getActivity()) {

            @Override
            protected void onScanFinished(final LocalImageModel localImages) {
                // A null scan result keeps the previous model and list, and an empty folder list
                // leaves the existing items in place. In every case the refresh ends and load-more
                // is switched off.
                if (localImages != null) {
                    localImageModel = localImages;
                    if (!CollectionUtils.isEmpty(localImages.getImageFolders())) {
                        getAdapter().clearItem();
                        getAdapter().addItem(localImages.getImageFolders());
                    }
                }
                pullToRefreshListView.onRefreshComplete();
                setNeedLoadMore(false);
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }

        }.execute(new Long[0]);

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.gallery);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // Created on first request and reused afterwards.
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryAdapter(this);
        }
        return galleryAdapter;
    }

    public void navigateToPickImage(final int selectedIndex) {
        if (localImageModel != null) {
            // The selected index is stored in the model itself, so the whole model travels in the
            // bundle together with the choice.
            localImageModel.setSelectedIndex(selectedIndex);
            Bundle bundle = new Bundle();
            bundle.putSerializable(PublishPickImageFragment.ARGUMENTS_EXTRA_LOCAL_IMAGE_MODEL, localImageModel);
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
                    PublishType.PickImage.getValue());
            bundle.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_PA_CAMERA", true);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.showForResult(getActivity(), intent, 72);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 72:
                // Only a successful pick is forwarded. A cancel returns here and leaves the
                // gallery open.
                if (getActivity() != null && Activity.RESULT_OK == resultCode) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutResource(), container, false);
        // The list view is assigned before super.onCreateView is called, so the field is already
        // set when the base class's view setup runs.
        pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

}
