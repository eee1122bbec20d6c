/*
 * Lists the images of one folder from a LocalImageModel and returns the chosen image's path to the
 * calling activity. onCreate takes the model from the arguments and the folder at its selected
 * index; constructAndPerformRequest filters the model's images down to that folder.
 * navigateToPrepareImage returns a path directly. navigateToCropImage first sends it through
 * GalleryUtil with request code 13, and the path in that result is then returned.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PickImageAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ImageFolder;
import me.papa.model.LocalImageModel;
import me.papa.model.MultipleImageInfo;
import me.papa.utils.GalleryUtil;
import me.papa.utils.StringUtils;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * description:
 * 选择本地图片界面
 */
public class PublishPickImageFragment extends BaseListFragment {

	public static String ARGUMENTS_EXTRA_LOCAL_IMAGE_MODEL = "PublishPickImageFragment.ARGUMENTS_EXTRA_LOCAL_IMAGE_MODEL";

	public static String ARGUMENTS_EXTRA_IMAGE_PATH = "PublishPickImageFragment.ARGUMENTS_EXTRA_IMAGE_PATH";

	private PickImageAdapter pickImageAdapter;

	private LocalImageModel localImageModel;

	/**
	 * Folder being shown; while it is null, no list is built.
	 */
	ImageFolder imageFolder;


	@Override
	protected void constructAndPerformRequest(boolean refresh, boolean isStart) {

		// 选中的文件夹不为空才获取列表数据
		if (imageFolder != null) {
			getAdapter().clearItem();
			List<MultipleImageInfo> list = new ArrayList<>();
			for (MultipleImageInfo image : localImageModel.getMultipleImage()) {
				if (!image.isTakePhoto()) {
					File parentFile = new File(image.getMediaPath()).getParentFile();
					if (parentFile != null && StringUtils.equals(parentFile.getAbsolutePath(), imageFolder.getDir())) {
						list.add(image);
					}
				}
			}
			pullToRefreshListView.onRefreshComplete();
			setNeedLoadMore(false);
			pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
			getAdapter().addItem(list);
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public String getTitle() {
				return imageFolder.getName();
			}

		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (pickImageAdapter == null) {
			pickImageAdapter = new PickImageAdapter(this);
		}
		return pickImageAdapter;
	}

	/**
	 * Puts the path into the intent extras and hands it to GalleryUtil with request code 13, which
	 * onActivityResult handles.
	 */
	public void navigateToCropImage(final String path) {
		if (getActivity() != null) {
			Bundle bundle = new Bundle();
			bundle.putString(PublishPickImageFragment.ARGUMENTS_EXTRA_IMAGE_PATH, path);
			Intent data = new Intent();
			data.putExtras(bundle);
			GalleryUtil.handlePickImageResult(this, data, path, 13);
		}
	}

	/**
	 * Ends the screen with RESULT_OK and the image path as an extra.
	 */
	public void navigateToPrepareImage(final String path) {
		if (getActivity() != null) {
			Bundle bundle = new Bundle();
			bundle.putString(PublishPickImageFragment.ARGUMENTS_EXTRA_IMAGE_PATH, path);
			Intent data = new Intent();
			data.putExtras(bundle);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 13:
				if (resultCode == Activity.RESULT_OK && data != null) {
					navigateToPrepareImage(Uri.parse(data.getAction()).getPath());
				}
				break;
			default:
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			localImageModel = (LocalImageModel) bundle.getSerializable(ARGUMENTS_EXTRA_LOCAL_IMAGE_MODEL);
			// 设置文件夹结构里设置的图片文件夹为当前显示的文件夹
			imageFolder = (ImageFolder) localImageModel.getImageFolders().get(localImageModel.getSelectedIndex());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The list view is assigned before super.onCreateView so the base setup finds this
		// layout's list.
		View rootView = inflater.inflate(getLayoutResource(), container, false);
		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}
}
