/*
 * Shows a 3 by 3 grid of recommended categories after registration and acts on the ones the user
 * picks. create() binds at most the first nine recommendations to tiles; tapping a tile toggles
 * its title in selectedTitles, and the done button becomes usable at two or more picks. Done logs
 * one analytics event per picked title, merges the users and tag ids of every recommendation whose
 * title is picked, posts a follow request and a tag subscription, and after the follow request
 * finishes fetches the account's own info, saves it and notifies the SelfFetchListener. The closed
 * flag records whether the user left through the close button or back key.
 */
package me.papa.widget.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.NoResultRequest;
import me.papa.api.request.SelfRequest;
import me.papa.api.request.TagSubscribeRequest;
import me.papa.cache.PaImageCache;
import me.papa.fragment.BaseFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.InternalInfo;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.model.RecommendRegisterInfo;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;
import me.papa.widget.image.PaImageView;

public class RegisterRecommendDialogBuilder {
	
	/**
	 * Called from both callbacks of SelfInfoCallback, after the self request that follows a follow
	 * request.
	 */
	public static interface SelfFetchListener {
		public void onFetchFinished();
	}
	
	private BaseFragment fragment;
	
	private final BaseDialog dialog;
	
	private SelfFetchListener fetchListener;
	
	/**
	 * Three row containers; each holds item1 to item3, and the nine-element arrays below are
	 * filled row by row, so index = row * 3 + column (index 4 is row 1, item2).
	 */
	private ViewGroup[] layoutGroups = new ViewGroup[3];

	private ViewGroup[] itemViews = new ViewGroup[9];
	
	private PaImageView[] imageViews = new PaImageView[9];
	
	private ViewGroup[] maskViews = new ViewGroup[9];
	
	private ImageView[] selectButtons = new ImageView[9];
	
	private TextView[] textViews = new TextView[9];

	private ImageView closeButton;
	
	private ImageView doneButton;
	
	private List<RecommendRegisterInfo> recommendList;
	
	/**
	 * Selection is keyed by title, so two recommendations with the same title toggle together and
	 * both contribute users and tags.
	 */
	private HashSet<String> selectedTitles = new HashSet<String>();
	
	/**
	 * Set by the close button and the back key, never by done; setClose lets a caller reset it.
	 */
	private boolean closed;
	
	public RegisterRecommendDialogBuilder(BaseFragment fragment, List<RecommendRegisterInfo> recommendList) {
		dialog = new BaseDialog(fragment.getActivity(), R.style.papaInfoDialog);
		dialog.setCanceledOnTouchOutside(false);
		
		this.fragment = fragment;
		this.recommendList = recommendList;
		
		LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
		dialog.setContentView(inflater.inflate(R.layout.layout_dialog_recommend, null));
		
		closeButton = (ImageView) dialog.findViewById(R.id.close);
		doneButton = (ImageView) dialog.findViewById(R.id.done);
		
		layoutGroups[0] = (ViewGroup) dialog.findViewById(R.id.layout1);
		layoutGroups[1] = (ViewGroup) dialog.findViewById(R.id.layout2);
		layoutGroups[2] = (ViewGroup) dialog.findViewById(R.id.layout3);
		
		itemViews[0] = (ViewGroup) layoutGroups[0].findViewById(R.id.item1);
		itemViews[1] = (ViewGroup) layoutGroups[0].findViewById(R.id.item2);
		itemViews[2] = (ViewGroup) layoutGroups[0].findViewById(R.id.item3);
		itemViews[3] = (ViewGroup) layoutGroups[1].findViewById(R.id.item1);
		itemViews[4] = (ViewGroup) layoutGroups[1].findViewById(R.id.item2);
		itemViews[5] = (ViewGroup) layoutGroups[1].findViewById(R.id.item3);
		itemViews[6] = (ViewGroup) layoutGroups[2].findViewById(R.id.item1);
		itemViews[7] = (ViewGroup) layoutGroups[2].findViewById(R.id.item2);
		itemViews[8] = (ViewGroup) layoutGroups[2].findViewById(R.id.item3);
		
		imageViews[0] = (PaImageView) itemViews[0].findViewById(R.id.image);
		imageViews[1] = (PaImageView) itemViews[1].findViewById(R.id.image);
		imageViews[2] = (PaImageView) itemViews[2].findViewById(R.id.image);
		imageViews[3] = (PaImageView) itemViews[3].findViewById(R.id.image);
		imageViews[4] = (PaImageView) itemViews[4].findViewById(R.id.image);
		imageViews[5] = (PaImageView) itemViews[5].findViewById(R.id.image);
		imageViews[6] = (PaImageView) itemViews[6].findViewById(R.id.image);
		imageViews[7] = (PaImageView) itemViews[7].findViewById(R.id.image);
		imageViews[8] = (PaImageView) itemViews[8].findViewById(R.id.image);
		
		maskViews[0] = (ViewGroup) itemViews[0].findViewById(R.id.mask);
		maskViews[1] = (ViewGroup) itemViews[1].findViewById(R.id.mask);
		maskViews[2] = (ViewGroup) itemViews[2].findViewById(R.id.mask);
		maskViews[3] = (ViewGroup) itemViews[3].findViewById(R.id.mask);
		maskViews[4] = (ViewGroup) itemViews[4].findViewById(R.id.mask);
		maskViews[5] = (ViewGroup) itemViews[5].findViewById(R.id.mask);
		maskViews[6] = (ViewGroup) itemViews[6].findViewById(R.id.mask);
		maskViews[7] = (ViewGroup) itemViews[7].findViewById(R.id.mask);
		maskViews[8] = (ViewGroup) itemViews[8].findViewById(R.id.mask);

		selectButtons[0] = (ImageView)itemViews[0].findViewById(R.id.select_button);
		selectButtons[1] = (ImageView)itemViews[1].findViewById(R.id.select_button);
		selectButtons[2] = (ImageView)itemViews[2].findViewById(R.id.select_button);
		selectButtons[3] = (ImageView)itemViews[3].findViewById(R.id.select_button);
		selectButtons[4] = (ImageView)itemViews[4].findViewById(R.id.select_button);
		selectButtons[5] = (ImageView)itemViews[5].findViewById(R.id.select_button);
		selectButtons[6] = (ImageView)itemViews[6].findViewById(R.id.select_button);
		selectButtons[7] = (ImageView)itemViews[7].findViewById(R.id.select_button);
		selectButtons[8] = (ImageView)itemViews[8].findViewById(R.id.select_button);
		
		textViews[0] = (TextView)itemViews[0].findViewById(R.id.text);
		textViews[1] = (TextView)itemViews[1].findViewById(R.id.text);
		textViews[2] = (TextView)itemViews[2].findViewById(R.id.text);
		textViews[3] = (TextView)itemViews[3].findViewById(R.id.text);
		textViews[4] = (TextView)itemViews[4].findViewById(R.id.text);
		textViews[5] = (TextView)itemViews[5].findViewById(R.id.text);
		textViews[6] = (TextView)itemViews[6].findViewById(R.id.text);
		textViews[7] = (TextView)itemViews[7].findViewById(R.id.text);
		textViews[8] = (TextView)itemViews[8].findViewById(R.id.text);
	}
	
	/**
	 * Three states by selection count: 0 uses recommend_finish_0, 1 uses recommend_finish_1, both
	 * unclickable; 2 or more uses recommend_finish_2 and becomes clickable.
	 */
	private void updateDoneButton() {
		if (selectedTitles.size() < 1) {
			doneButton.setBackgroundResource(R.drawable.recommend_finish_0);
			doneButton.setClickable(false);
		} else if (selectedTitles.size() < 2) {
			doneButton.setBackgroundResource(R.drawable.recommend_finish_1);
			doneButton.setClickable(false);
		} else {
			doneButton.setBackgroundResource(R.drawable.recommend_finish_2);
			doneButton.setClickable(true);
		}
	}

	/**
	 * Does nothing for an empty collection; the anonymous subclass fixes the path and marks the
	 * request as a subscribe, and the only handling of the reply is a short toast when it carries
	 * an error description.
	 */
	private void subscribeTags(final Collection<String> tagIds) {
		if (!CollectionUtils.isEmpty(tagIds)) {
			TagSubscribeRequest request = new TagSubscribeRequest(
					fragment.getActivity(), fragment.getLoaderManager(), 
					new AbstractApiCallbacks<Meta>() {
						@Override
						protected void onResponse(ApiResponse<Meta> response) {
							if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
								Toaster.toastShort(response.getErrorDescription());
							}
						}

						@Override
						protected void onSuccess2(Meta result) {
						}
					}) {	
						@Override
						protected String getApiPath() {
							return "tag/subscribe/enhance";
						}

						@Override
						public boolean isSubscribe() {
							return true;
						}
			};
			request.perform(tagIds);
		}
	}

	/**
	 * Posts to "relation" with one "user" param per entry that passes FollowRequest.hasUserId;
	 * entries without a user id are dropped.
	 */
	private void followUsers(final List<InternalInfo> users) {
		if(!CollectionUtils.isEmpty(users)) {
			NoResultRequest request = new NoResultRequest(
					"relation") {
				@Override
				public void constructParams(RequestParams requestParams) {
					List<ParamsInfo> paramsInfos = new ArrayList<ParamsInfo>();
					Iterator<InternalInfo> itor = users.iterator();
					InternalInfo temp;
					while (itor.hasNext()) {
						temp = itor.next();
						if (FollowRequest.hasUserId(temp)) {
							paramsInfos.add(new ParamsInfo("user", temp.getUser()
									.getId()));
						}
					}
					if (!CollectionUtils.isEmpty(paramsInfos)) {
						requestParams.put(paramsInfos);
						
						// 立即更新用户信息中的关注数
						int followingCount = AuthHelper.getInstance().getSelf()
								.getFollowingCount();
						// The local following count rises before the request is sent, one per
						// param entry: 10 followed plus 3 params gives 13. A user listed under two
						// picked categories is counted twice.
						followingCount = followingCount + paramsInfos.size();
						AuthHelper.getInstance().getSelf()
								.setFollowingCount(followingCount);
					}
				}

				@Override
				public void onRequestFinished() {
					// Refreshes the account from the server once the follow request finishes,
					// whatever its outcome, replacing the local estimate.
					fetchSelf();
				}

			};
			request.performPost();
		}
	}

	/**
	 * Returns the tile's new selected state, which the click handler copies onto the tile's button
	 * and mask.
	 */
	private boolean toggleSelection(RecommendRegisterInfo recommendRegisterInfo) {
		boolean select = true;
		if (selectedTitles.contains(recommendRegisterInfo.getTitle())) {
			select = false;
			selectedTitles.remove(recommendRegisterInfo.getTitle());
		} else {
			select = true;
			selectedTitles.add(recommendRegisterInfo.getTitle());
		}
		updateDoneButton();
		return select;
	}
	
	private void submitSelection() {
		// 记录选择哪些类别关注
		if (selectedTitles != null	&& selectedTitles.size() != 0) {
			Iterator<String> itor = selectedTitles.iterator();
			String temp;
			while (itor.hasNext()) {
				temp = itor.next();
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("name", temp);
				AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
						"selectcategory", paramsMap);
			}
		} else {
			AnalyticsManager.getAnalyticsLogger().logOnClick(
					fragment, "selectcategory_none");
		}
		
		// Must run before the clear, since it reads selectedTitles; the clear resets only the set
		// and the done button, and tile highlights stay until clearSelection().
		followAndSubscribeSelected();
		selectedTitles.clear();
		updateDoneButton();
	}
	
	/**
	 * Walks the whole recommendList, not just the nine shown, and merges data of every entry whose
	 * title is selected: users go into a list that keeps duplicates, tag ids into a set that
	 * removes them; each stays null when no selected entry has any.
	 */
	private void followAndSubscribeSelected() {
		HashSet<String> tagIds = null;
		List<InternalInfo> users = null;
		if (!CollectionUtils.isEmpty(recommendList)) {
			Iterator<RecommendRegisterInfo> itor = recommendList.iterator();
			RecommendRegisterInfo recommendRegisterInfo;
			while (itor.hasNext()) {
				recommendRegisterInfo = itor.next();
				if (selectedTitles != null && selectedTitles.contains(recommendRegisterInfo.getTitle())) {
					if (!CollectionUtils.isEmpty(recommendRegisterInfo.getUsers())) {
						if (users == null) {
							users = new ArrayList<InternalInfo>();
						}
						users.addAll(recommendRegisterInfo.getUsers());
					}
					if (!CollectionUtils.isEmpty(recommendRegisterInfo.getTags())) {
						if (tagIds == null) {
							tagIds = new HashSet<String>();
						}
						tagIds.addAll(recommendRegisterInfo.getTags());
					}
				}
			}
			followUsers(users);
			subscribeTags(tagIds);
		}
	}

	/**
	 * The reply goes to SelfInfoCallback, which stores the user and notifies fetchListener.
	 */
	private void fetchSelf() {
		SelfRequest request = new SelfRequest(fragment.getActivity(), fragment.getLoaderManager(), new SelfInfoCallback());
		request.perform();
	}
	
	/**
	 * Resets all nine tiles even when fewer are bound, and forces the zero-selection look of the
	 * done button.
	 */
	public void clearSelection() {
		selectedTitles.clear();
		for (ImageView selection : selectButtons) {
			selection.setSelected(false);
		}
		for (ViewGroup mask : maskViews) {
			mask.setSelected(false);
		}
		doneButton.setBackgroundResource(R.drawable.recommend_finish_0);
		doneButton.setClickable(false);
	}
	
	/**
	 * recommendList must be non-null here; items past the ninth get no tile, and tiles past the
	 * list's size keep their inflated defaults.
	 */
	public BaseDialog create() {
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					// Returning false leaves the key unconsumed, so the dialog's normal back
					// handling still closes it after the flag is set.
					closed = true;
					return false;
				} else {
					return false;
				}
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closed = true;
				dismiss();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same threshold as updateDoneButton(), checked again at click time.
				if (selectedTitles.size() >= 2) {
					submitSelection();
					dismiss();
				}
			}
		});
		
		for (int i = 0; i < recommendList.size(); i++) {
			if (i < 9) {
					final RecommendRegisterInfo info = recommendList.get(i);
					final int index = i;
					
					String imageUrl = info.getImageString();
					if (!TextUtils.isEmpty(imageUrl)) {
						// A transparent placeholder is set before the URL, and the image cache is
						// also asked to load the same URL.
						imageViews[i].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
						imageViews[i].setUrl(imageUrl);
						PaImageCache.getInstance().loadBitmap(imageUrl, null, false, false);
					}
					// index is a final copy of i so each listener updates its own tile.
					itemViews[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean select = toggleSelection(info);
							selectButtons[index].setSelected(select);
							maskViews[index].setSelected(select);
						}
					});
					textViews[i].setText(info.getTitle());
			}
		}
		return dialog;
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public SelfFetchListener getFetchListener() {
		return fetchListener;
	}
	
	public boolean isClose() {
		return closed;
	}
	
	public void setClose(boolean closed) {
		this.closed = closed;
	}
	
	public void setFetchListener(SelfFetchListener fetchListener) {
		this.fetchListener = fetchListener;
	}
	
	public void setRecommendList(List<RecommendRegisterInfo> recommendList) {
		this.recommendList = recommendList;
	}
	
	/**
	 * onResponse shows the response message and notifies; onSuccess2 saves the user and self info
	 * only when both result and its user are non-null, then notifies.
	 */
	private class SelfInfoCallback extends AbstractApiCallbacks<SelfInfo> {
		@Override
		protected void onResponse(ApiResponse<SelfInfo> response) {
			ResponseMessage.show(response);
			if (fetchListener != null) {
				fetchListener.onFetchFinished();
			}
		}

		@Override
		protected void onSuccess2(SelfInfo result) {
			if (result != null && result.getUser() != null) {
				AuthHelper.getInstance().saveCurrentUser(result.getUser());
				AuthHelper.getInstance().saveSelf(result);
			}
			if (fetchListener != null) {
				fetchListener.onFetchFinished();
			}
		}
	}
}
