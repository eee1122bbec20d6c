/*
 * Shows the signed-in user's albums in a sidebar list and turns taps into album changes for the
 * post that the hosting activity has marked as clicked. constructAndPerformRequest reuses one list
 * request and one callbacks object for every load. The callbacks fill the shared adapter, show or
 * hide the default-album header and end the pull-to-refresh. Header taps, the delete button and
 * adapter callbacks all read the activity's clicked post id. The add and remove paths reset the id
 * and position to null and -1 on success, and the create path resets them when its dialog shows. A
 * load attempted while logged out is deferred through pendingRefresh until onResume.
 */
package me.papa.home.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.BaseFragmentActivity;
import me.papa.activity.SidebarFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.SidebarAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.album.AddToAlbumRequest;
import me.papa.api.request.album.CreateAlbumRequest;
import me.papa.api.request.album.FetchAlbumListRequest;
import me.papa.api.request.album.RemoveFromAlbumRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.SidebarAlbumListener;
import me.papa.model.AlbumInfo;
import me.papa.model.response.AlbumDetailResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.AlbumCreateDialogBuilder;
import me.papa.widget.dialog.ToasterDialog;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Implements SidebarAlbumListener so the adapter, which is built with this fragment as its
 * listener, can call onAddToAlbum and onAlbumCreate.
 */
public class SidebarFragment extends BaseListFragment implements SidebarAlbumListener
{

    /**
     * Created on the first logged-in load with a connection and reused afterwards; its clear and
     * cache flags are set again before each perform.
     */
    private FetchAlbumListRequest albumListRequest;
    private AlbumListCallbacks albumListCallbacks;
    private SidebarAdapter sidebarAdapter;
    private ViewGroup bottomLayout;
    private View deleteButton;
    /**
     * Set when a load is attempted while logged out, and cleared by the next logged-in attempt
     * whether or not that attempt sends a request.
     */
    private boolean pendingRefresh;

    /**
     * Current album filter; an empty or null value hides the bottom layout, and removeFromAlbum
     * sends this name as the album to remove from.
     */
    private String albumName;
    
    /*Header views*/
    private ViewGroup defaultAlbumLayout;
    private View createAlbumView;
    private ViewGroup createAlbumLayout;
    
    private FetchAlbumListRequest createAlbumListRequest(AlbumListCallbacks albumListCallbacks)
    {
        return new FetchAlbumListRequest(this, albumListCallbacks);
    }
    
    /**
     * Sizes the header tiles from the screen width. For example, on a 1080 px screen with margins
     * of 16 and 8 px, width = 540 - 16 - 8 = 516. With border integers of 3 (height) and 4
     * (width), height = 3 * 516 / 4 = 387. Multiplying before dividing keeps the integer result
     * from losing more precision.
     */
    private void bindHeaderViews(final ViewGroup headers){
    	createAlbumLayout = (ViewGroup) headers.findViewById(R.id.create_album_layout);
    	createAlbumLayout.setOnClickListener(this);
        createAlbumView = headers.findViewById(R.id.create_album);
        
        defaultAlbumLayout = (ViewGroup) headers.findViewById(R.id.default_album_layout);
        defaultAlbumLayout.setOnClickListener(this);
        ImageView albumImage = (ImageView)defaultAlbumLayout.findViewById(R.id.image);
        ImageView border = (ImageView)defaultAlbumLayout.findViewById(R.id.border);
        TextView title  = (TextView)defaultAlbumLayout.findViewById(R.id.title);
        TextView postCount = (TextView)defaultAlbumLayout.findViewById(R.id.post_count);
        
        /*Calculate ratio to scale so that 1/2 of screen width is occupied*/
        int width  = PapaApplication.getScreenWidth()/2 - ViewUtils.getDimenPx(R.dimen.normal_margin) - ViewUtils.getDimenPx(R.dimen.normal_small_margin);
        int height = AppContext.getInteger(R.integer.album_border_height)*width/AppContext.getInteger(R.integer.album_border_width);
        
        // The create-album tile takes the whole width by height box.
        createAlbumView.getLayoutParams().width = width;
        createAlbumView.getLayoutParams().height = height;
        
        ((ViewGroup.LayoutParams)border.getLayoutParams()).width = width;
        
        // imageParams1 and imageParams2 are the same params object, so the image ends up height by
        // height (387 by 387 in the example) while the border is width by height.
        ViewGroup.LayoutParams borderParams = border.getLayoutParams();
        ViewGroup.LayoutParams imageParams1 = albumImage.getLayoutParams();
        ViewGroup.LayoutParams imageParams2 = albumImage.getLayoutParams();
        title.getLayoutParams().width = height;
        imageParams2.height = height;
        imageParams1.width  = height;
        borderParams.height	= height;
        // The right margin is the gap between the tile width and the square image, 516 - 387 = 129
        // px in the example; it is only applied when the parent supplies margin params.
        if(postCount.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
        	ViewGroup.MarginLayoutParams pCountparams = (ViewGroup.MarginLayoutParams)postCount.getLayoutParams();
        	pCountparams.rightMargin = width  - height;
        	postCount.setLayoutParams(pCountparams);
        }
        
        // Most params above were changed in place without setLayoutParams, so a layout pass is
        // requested for them to take effect.
        headers.requestLayout(); 
    }
    
    /**
     * Null-checked because the header is bound only when listView existed in addHeader, and list
     * callbacks may arrive without it.
     */
    private void showDefaultAlbum(){
    	if(defaultAlbumLayout != null){
    		defaultAlbumLayout.setVisibility(View.VISIBLE);    		
    	}
    }
    
    private void hideDefaultAlbum(){
    	if(defaultAlbumLayout != null){
    		defaultAlbumLayout.setVisibility(View.GONE);    		
    	}
    }
    
    /**
     * Creates an album with the default name, an empty second argument and the clicked post id.
     * showContent runs immediately rather than waiting for the response.
     */
    private void createDefaultAlbum(){
    	if(getActivity() != null && getActivity() instanceof SidebarFragmentActivity){
	    	SidebarFragmentActivity fragmentActivity = (SidebarFragmentActivity)getActivity();
	    	String albumName = AppContext.getString(R.string.default_album);
	    	CreateAlbumRequest createAlbumRequest = new CreateAlbumRequest(this.getActivity(), this.getLoaderManager(), new DefaultAlbumCallbacks());
	    	createAlbumRequest.perform(albumName, "", fragmentActivity.getClickedPostId());
	    	fragmentActivity.showContent();
    	}   
    }
    
    /**
     * On failure, the server's error description is shown in a toaster when present, otherwise the
     * generic response message. Unlike the add path, success here refreshes the activity without
     * clearing the clicked post id or position.
     */
    private class DefaultAlbumCallbacks extends AbstractApiCallbacks<AlbumDetailResponse>{
		@Override
		protected void onRequestFail(ApiResponse<AlbumDetailResponse> responseMessage) {
			String errorDescription = null;
			if (responseMessage != null) {
				errorDescription = responseMessage.getErrorDescription();
			}

			if (TextUtils.isEmpty(errorDescription)) {
				ResponseMessage.show(responseMessage);
			} else {
				ToasterDialog.showToasterDialog(SidebarFragment.this, errorDescription,
						R.drawable.toaster_failed_icon);
			}
		}

		@Override
		protected void onSuccess(AlbumDetailResponse response) {
			// The response can arrive after the fragment is detached, so the activity is checked
			// before it is cast and refreshed.
			if(getActivity() != null){
				BaseFragmentActivity fragmentActivity = (BaseFragmentActivity)getActivity();
				ToasterDialog.showToasterDialog(SidebarFragment.this, R.string.add_success,
						R.drawable.toaster_success_icon);
				fragmentActivity.refresh();
			}			
		}
	}
    
    /**
     * Stores the clicked position in Variables before sending the request, then removes the
     * clicked post from the album named by albumName. Only success is handled, and it clears the
     * activity's clicked id and position.
     */
    private void removeFromAlbum(){
    	if(getActivity() != null && getActivity() instanceof SidebarFragmentActivity){
	    	SidebarFragmentActivity fragmentActivity = (SidebarFragmentActivity)getActivity(); 
	    	Variables.setAlbumPostIndex(fragmentActivity.getClickedPosition());
	    	RemoveFromAlbumRequest removeFromAlbumRequest = new RemoveFromAlbumRequest(this.getActivity(), this.getLoaderManager(), 
	    			new AbstractApiCallbacks<String>(){

						@Override
						protected void onSuccess(String result) {
							ToasterDialog.showToasterDialog(SidebarFragment.this, R.string.remove_success,
									R.drawable.toaster_success_icon);
							fragmentActivity.setClickedPostId(null);
							fragmentActivity.setClickedPosition(-1);
						}
	    		
	    	});
	    	removeFromAlbumRequest.perform(albumName, fragmentActivity.getClickedPostId());
	    	fragmentActivity.showContent();
    	}
    }
    
    /**
     * The bottom layout holding the delete button is visible only while an album filter is set.
     */
    private void updateBottomLayout(){
    	if(bottomLayout != null){
    		bottomLayout.setVisibility(TextUtils.isEmpty(albumName) ? View.GONE : View.VISIBLE);
    	}
    }
    
    @Override
    protected void addHeader(LayoutInflater inflater)
    {
    	// listView is assigned in onCreateView before super.onCreateView runs; without it no
    	// header is added or bound.
    	if (listView != null)
        {
            final ViewGroup headers = (ViewGroup) inflater.inflate(R.layout.layout_sidebar_header, null);
            // Passed as not selectable; taps reach the header through the click listeners set in
            // bindHeaderViews.
            listView.addHeaderView(headers, null, Boolean.FALSE);
            
            bindHeaderViews(headers);
        }
    }
    
    /**
     * Load more is off, so the sidebar relies on whole-list requests and pull-to-refresh.
     */
    @Override
    protected boolean isLoadMoreEnabled()
    {
        return false;
    }

    /**
     * Cases in order: logged out sets pendingRefresh; detached only logs; an active load only
     * logs; no connection resets the list; otherwise the request is sent. clearExisting also
     * decides whether the result replaces the list and is cached.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearExisting, boolean isRefresh)
    {
    	if (AuthHelper.getInstance().isLogined())	// Logged in 
    	{
    	    pendingRefresh = false;
	        if (getActivity() == null)
	        {
	            Log.d(getSimpleName(), "Fragment not attached to Activity");
	        } else if (!isLoading)
	        {
	            if (!NetworkUtil.hasConnection())
	            {
	                if (listView != null)
	                {
	                    // Resetting the list view without a connection ends the refresh state,
	                    // since no callbacks will run to do it.
	                    listView.reset();
	                }
	            } else
	            {
	            	if (albumListCallbacks == null)
	                {
	            		albumListCallbacks = new AlbumListCallbacks();
	                }
	                if (albumListRequest == null)
	                {
	                    albumListRequest = createAlbumListRequest(albumListCallbacks);
	                }
	                albumListRequest.setClearOnAdd(clearExisting);
	                albumListRequest.setNeedCache(clearExisting);
	                // The callbacks keep their own copy so onSuccess knows whether to empty the
	                // adapter first.
	                albumListCallbacks.setClearExisting(clearExisting);
	                albumListRequest.perform();
	            }
	        } else
	        {
	            Log.d(getSimpleName(), "Is loading already set, not performing request");
	        }	
    	}
    	else
    	{
    		pendingRefresh = true;
    	}    	
    }

    @Override
    protected AbstractAdapter getAdapter()
    {
        return getSidebarAdapter();
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_side_bar;
    }

    @Override
    public boolean isNeedSetPageId()
    {
        return false;
    }

    /**
     * The same instance serves every load, so clearExisting must be set before each perform.
     */
    private class AlbumListCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>>
    {
        protected boolean clearExisting;

        @Override

        protected void onRequestFail(ApiResponse<BaseListResponse<AlbumInfo>> ex)
        {
            // Notifying on failure redraws the list from the items already held.
            ResponseMessage.show(ex);
            getSidebarAdapter().notifyDataSetChanged();
        }

        @Override

        protected void onSuccess(BaseListResponse<AlbumInfo> listResponse)
        {
            // Clearing happens before the response is checked, so a clearing load with a null
            // response leaves the list empty.
            if (clearExisting)
            {
                getSidebarAdapter().clearItem();
            }
            if (listResponse != null)
            {
                final LooseListResponse<AlbumInfo> albumListResponse = listResponse.getLooseListResponse();
                if (null != albumListResponse)
                {
                    final List<AlbumInfo> albums = albumListResponse.getList();
                    if (CollectionUtils.isEmpty(albums))
                    {
                    	// The default-album header appears only on a clearing load with no albums.
                    	// For example, a first load returning [] shows it, and a later load
                    	// returning two albums hides it. An empty non-clearing load leaves it as
                    	// it was.
                    	if (clearExisting)
                    	{
                    		showDefaultAlbum();
                    	}
                    } else
                    {
                    	hideDefaultAlbum();
                        getSidebarAdapter().addItem(albums);
                    }
                    // Cursor and has-more are stored even though load more is disabled;
                    // isNeedLoadMore feeds showLoadMoreView below.
                    setNextCursorId(albumListResponse.getNextCursorId());
                    setNeedLoadMore(albumListResponse.getHasMore());
                }
            }
            // Reset only on success, so after a failure the next reuse still clears unless
            // setClearExisting is called again.
            clearExisting = false;
            getSidebarAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        protected void setClearExisting(boolean clearExisting)
        {
            this.clearExisting = clearExisting;
        }

        @Override
        public void onRequestFinished()
        {
            // toggleLoading runs once at start and once at finish; while isLoading is set,
            // constructAndPerformRequest declines new loads.
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart()
        {
            toggleLoading();
        }
    }

    /**
     * Created on first use and shared by getAdapter, the list callbacks and setAlbum, with this
     * fragment as its album listener.
     */
    protected SidebarAdapter getSidebarAdapter()
    {
        if (sidebarAdapter == null)
        {
            sidebarAdapter = new SidebarAdapter(getActivity(), this);
        }
        return sidebarAdapter;
    }

    /**
     * Adds the clicked post to the chosen album; showContent runs right after sending, before the
     * result is known.
     */
    @Override
    public void onAddToAlbum(String albumId)
    {
    	if(getActivity() != null && getActivity() instanceof SidebarFragmentActivity){
	    	SidebarFragmentActivity fragmentActivity = (SidebarFragmentActivity)getActivity();
	        AddToAlbumRequest addToAlbumRequest = new AddToAlbumRequest(getActivity(),
	                getLoaderManager(), new AbstractApiCallbacks<AlbumDetailResponse>()
	                {
	
	                    @Override
	                    protected void onRequestFail(ApiResponse<AlbumDetailResponse> responseMessage)
	                    {
	                        String error = null;
	                        if (responseMessage != null)
	                        {
	                            error = responseMessage.getErrorDescription();
	                        }
	                        if (TextUtils.isEmpty(error))
	                        {
	                            ResponseMessage.show(responseMessage);
	                        }
	                        else
	                        {
	                            ToasterDialog.showToasterDialog(SidebarFragment.this, error,
	                                    R.drawable.toaster_failed_icon);
	                        }
	                    }
	
	                    @Override
	                    protected void onSuccess(AlbumDetailResponse response)
	                    {
	                    	if (getActivity() != null)
	                    	{
	                    		ToasterDialog.showToasterDialog(SidebarFragment.this, R.string.add_success,
		                                R.drawable.toaster_success_icon);
		                        // On success the selection is cleared, the activity refreshed and
		                        // a global sidebar-updated flag set.
		                        fragmentActivity.setClickedPostId(null);
		                        fragmentActivity.setClickedPosition(-1);
		                        fragmentActivity.refresh();
		                        Variables.setSidebarUpdated(true);
	                    	}
	                    }
	                });
	        addToAlbumRequest.perform(albumId, fragmentActivity.getClickedPostId());
	        fragmentActivity.showContent();
    	}
    }

    /**
     * The clicked post id is handed to the dialog builder before onShow clears it, along with the
     * position, on the activity.
     */
    @Override
    public void onAlbumCreate()
    {
    	if(getActivity() != null && getActivity() instanceof SidebarFragmentActivity){
	        final SidebarFragmentActivity fragmentActivity = (SidebarFragmentActivity)getActivity();
	        final AlbumCreateDialogBuilder dialogBuilder = new AlbumCreateDialogBuilder(
	                fragmentActivity, this, fragmentActivity.getClickedPostId());
	        dialogBuilder.setOnShowListener(new DialogInterface.OnShowListener()
	        {
	
	            @Override
	            public void onShow(DialogInterface dialog)
	            {
	                fragmentActivity.showContent();
	                fragmentActivity.setClickedPostId(null);
	                fragmentActivity.setClickedPosition(-1);
	            }
	        });
	        dialogBuilder.create().show();
    	}
    }
    
    /**
     * Dispatches header taps and the delete button; any other id is ignored.
     */
    @Override
    public void onClick(View view){
    	switch(view.getId()){
    		case R.id.default_album_layout:
    			createDefaultAlbum();
    			break;
    		case R.id.create_album_layout:
    			onAlbumCreate();
    			break;
    		case R.id.delete:
    			removeFromAlbum();
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * noResultView and listView are bound before super.onCreateView so the base fragment finds
     * them. The bottom layout is then updated for an albumName that setAlbum may have stored
     * before the view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(getLayoutResource(), container, false);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        
        bottomLayout = (ViewGroup) view.findViewById(R.id.bottom_layout);
        updateBottomLayout();
        
        deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Runs the load that was deferred while the user was logged out.
    	if (pendingRefresh)
    	{
    		performRefresh();
    	}
    }
    
    /**
     * Always scrolls to the top and starts a clearing reload, then hides the keyboard 400 ms later
     * when a handler is available.
     */
    @Override
    public void onUpdate()
    {
    	scrollToTop(); // Scroll to top any how
    	constructAndPerformRequest(true, true);
    	if (handler != null)
    	{
    		handler.postDelayed(new Runnable()
    		{
				
				@Override
				public void run()
				{
					hideKeyboard();
				}
			}, 400);
    	}
    }
    
    /**
     * The name is stored and the bottom layout updated even when detached. The adapter is filtered
     * only while attached, and the stored name is what removeFromAlbum later sends.
     */
    public void setAlbum(String albumName)
    {
    	this.albumName = albumName;
    	updateBottomLayout();
    	if (getActivity() != null)
    	{
    		getSidebarAdapter().filter(albumName);
    	}
    }
    
}
