/*
 * Custom camera screen for publishing. It finishes at once when the camera preference is off or
 * the platform is older than Gingerbread. Otherwise it builds the layout, leaves preview, capture,
 * flash and focus to CameraSetUp, and may show a one-time add-text guide. Buttons lead to the
 * co-publisher, the shutter, the publisher helper and the text-template publisher. A captured
 * photo and the text route both start PublishActivity with extras that include any pending tags,
 * then finish this activity. The camera is released in onPause and set up again in onResume.
 */
package me.papa.camera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.io.Serializable;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.CoPublisherActivity;
import me.papa.activity.PublishActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.LocalImageInfo;
import me.papa.publisher.utils.CameraSetUp;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;

// 自定义拍照
public class PaCameraFragment extends BaseFragment implements
		OnInterceptKeyListener, CameraSetUp.CameraTakePhotoListener {

	private ViewGroup rootView;
	private ViewGroup contentLayout;

	private CameraSetUp cameraSetUp;
	private View capturePhotoButton;
	// 转发按钮
	private View coPublishButton;
	
	/**
	 * Tags received through the arguments and forwarded to every publish route; null when none
	 * were given.
	 */
	private HashSet<String> pendingTags;

	private ViewStub guideStub;
	/**
	 * Set once the stub has been inflated; a ViewStub can inflate only once.
	 */
	private boolean guideShown;

	private void dismissGuide(boolean dontShow) {
		// 0 is stored only when the user dismisses a guide that was showing. This stops
		// showGuide's check for 1 from showing it again.
		if (dontShow && (guideShown || guideStub.getVisibility() == View.VISIBLE)) {
			Preferences.getInstance().saveGuideAddText(0);
		}
		guideStub.setVisibility(View.GONE);
		guideShown = false;
	}

	private void adjustPadding() {
		int height = ViewUtils.getDimenPx(R.dimen.frame_large_height)
				+ ViewUtils.getDimenPx(R.dimen.permission_layout_height)
				+ ViewUtils.getDimenPx(R.dimen.co_publisher_operation_height_large);
		// When the screen height is less than the screen width plus the frame, permission and
		// operation heights, the co-publish button's padding is reduced to the small margin.
		if (PapaApplication.getScreenHeight() < height
				+ PapaApplication.getScreenWidth()) {
			int padding = ViewUtils.getDimenPx(R.dimen.normal_small_margin);
			coPublishButton.setPadding(padding, padding, padding, padding);
		}
	}

	private void openCoPublisher() {
		// The current intent is passed along so its extras carry over before this activity closes.
		CoPublisherActivity.show(getActivity(), getActivity().getIntent());
		getActivity().finish();
	}

	private void openAddText(){
		if(getActivity() != null){
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_camera_to_addtext");
			Bundle bundle = new Bundle();
			bundle.putBoolean("me.papa.activity.TO_ADDTEXT", true);
			bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.TextTemplate.getValue());
            if (pendingTags != null) {
                bundle.putSerializable(
                        "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS",
                        pendingTags);
            }
			
			Intent intent = new Intent();
			intent.putExtras(bundle);	        
			PublishActivity.show(getActivity(), intent, 0);
			getActivity().finish();
		}
		
	}

	@Override
	protected boolean isCameraMode() {
		return true;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_pa_camera;
	}

	@Override
	public boolean isInterceptKey(KeyEvent event) {
		// Returns false in every case, so the key event is never consumed even after finishing.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_HOME
					&& getActivity() != null) {
				getActivity().finish();
			}
		}
		return false;
	}

	@Override
	public void onActionbarBackPressed() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the publisher helper handles the result. Request code 13 then resets both
		// publish sources to -1 and closes the camera.
		if (isCameraMode()
				&& getPublisherHelper()
						.onFragmentResult(requestCode, resultCode, data, this)) {
			// 发布成功关闭相机
			if (requestCode == 13) {
				PublishActivity.setSource(-1);
				((PapaApplication) getActivity().getApplication())
						.setFeedResumeSourse(-1);
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.co_publish:
			openCoPublisher();
			break;
		case R.id.camera_capture_photo:
			// The photo result arrives asynchronously in onPhotoToken.
			cameraSetUp.takePhoto();
			break;
		case R.id.camera_take_photo:
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_camera_take_photo");
			// The helper receives the pending tags before showAudioPicSupport, so that route keeps
			// them too.
			getPublisherHelper().setTags(pendingTags);
			getPublisherHelper().showAudioPicSupport(null,this);
			break;
		case R.id.camera_capture_letter:
			openAddText();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 未开启PAPA相机或系统版本低于2.3时直接退出
		if (!Preferences.getInstance().getBoolean("USE_PAPACAMERA", true)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Returning here leaves cameraSetUp null; onPause and onResume check for that, and
			// onCreateView returns early while the activity is finishing.
			getActivity().finish();
			return;
		}

		Bundle params = getArguments();
        if (params != null) {
            if (params
                    .containsKey("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS")) {
                Serializable serializable = params
                        .getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
                if(serializable != null){
                	pendingTags =(HashSet<String>) serializable;
                }
            }
        }
		
		
		
		Variables.setSupportGPUImage(Utils.checkGL20Support(AppContext.getContext())
				&& Utils.checkGL20Support(AppContext.getContext()));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = ((ViewGroup) LayoutInflater.from(getActivity()).inflate(
				getLayoutResource(), null));
		// Returns the bare inflated root, so no camera, buttons or guide are set up for a
		// finishing activity.
		if (getActivity().isFinishing()) {
			return rootView;
		}

		contentLayout = (ViewGroup) rootView.findViewById(R.id.layout2);
		contentLayout.setVisibility(View.VISIBLE);

		coPublishButton = rootView.findViewById(R.id.co_publish);
		// Hidden, though it still gets a listener and padding adjustment below.
		coPublishButton.setVisibility(View.GONE);
		coPublishButton.setOnClickListener(this);

		adjustPadding();

		cameraSetUp = new CameraSetUp(this, rootView);
		cameraSetUp
				.setCameraTakePhotoListener(this);

		cameraSetUp.setUpCamera();

		super.onCreateView(inflater, container, savedInstanceState);

		capturePhotoButton = rootView.findViewById(R.id.camera_capture_photo);
		capturePhotoButton.setOnClickListener(this);
		
		View takePhotoButton = rootView.findViewById(R.id.camera_take_photo);
		takePhotoButton.setOnClickListener(this);
		
		View captureLetterButton = rootView.findViewById(R.id.camera_capture_letter);
		captureLetterButton.setOnClickListener(this);
		
		

		// Must be found before showGuide, which reads guideStub.
		guideStub = (ViewStub) rootView.findViewById(R.id.guide_add_text);
		
		showGuide();
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (cameraSetUp == null) {
			return;
		}
		cameraSetUp.stopPreview();
		cameraSetUp.closeCamera();
	}

	/**
	 * 拍照结束 去编辑图片界面，进入录音
	 */
	@Override
	public void onPhotoToken(LocalImageInfo localImageInfo) {
		if(getActivity() != null){
			Bundle bundle = new Bundle();
			// The captured file's path becomes the image extra, with publish type Record and a
			// flag for the camera transition animation.
			bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", localImageInfo.getImageFile().getPath());
			bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Record.getValue());

            if (pendingTags != null) {
                bundle.putSerializable(
                        "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS",
                        pendingTags);
            }
            bundle.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_PA_CAMERA", true);
			
			
			Intent intent = new Intent();
			intent.putExtras(bundle);	        
			PublishActivity.show(getActivity(), intent, 0);
			getActivity().finish();
		}
	}

	private void showGuide() {
		// The guide appears only when the stored value is 1; saving 0 in dismissGuide(true)
		// switches it off for good.
		if (Preferences.getInstance().getGuideAddText() == 1) {
			dismissGuide(false);
			if (guideShown) {
				guideStub.setVisibility(View.VISIBLE);
			} else {
				final View guideView = guideStub.inflate();
				// Example: on a 1920px-tall screen the guide content sits 480px minus the middle
				// margin above the bottom.
				int paddingBottom = PapaApplication.getScreenHeight() / 4
						- ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
				guideView.findViewById(R.id.container).setPadding(0, 0, 0,
						paddingBottom);

				// 拦截引导层上的点击
				guideView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});

				guideView.findViewById(R.id.ok).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissGuide(true);
							}
						});
				guideShown = true;
			}
		}
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (cameraSetUp == null) {
			return;
		}

		// Skips restartPreview while isFirstCreated() is true. On later resumes onPause has
		// already stopped the preview and closed the camera, so it must be restarted.
		if(!isFirstCreated()){
			cameraSetUp.restartPreview();
		}
		cameraSetUp.initFlashMode();
		cameraSetUp.initializeFocusTone();
	}
}
