/*
 * Hosts a three-page gift screen (sent, received, givers) for one owner id, with a tab strip above
 * a ViewPager whose pages are child fragments. onCreate reads the owner id, the owner type and the
 * starting page from the arguments, then picks the received-page title, which depends on whether
 * the signed-in user owns the list. onCreateView wires the pager, then the tabs, then jumps to the
 * start page and sets the title. A page-change listener keeps currentPage, the tab colours and the
 * title view in step, and the action-bar title is read from currentPage.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;
import me.papa.widget.ViewPagerIndicator;

public class GiftHolderFragment extends BaseFragment {
	
	/**
	 * Argument keys; the id and type values are read here and also forwarded unchanged to every
	 * page fragment.
	 */
	public static final String ARGUMENTS_KEY_EXTRA_ID = "GiftFragment.ARGUMENTS_KEY_EXTRA_ID";
	public static final String ARGUMENTS_KEY_EXTRA_TYPE = "GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE";
	/**
	 * Values for the type argument; a missing type is read as ARGUMENTS_TYPE_POST, and only
	 * ARGUMENTS_TYPE_USER can make isOwner true.
	 */
	public static final int ARGUMENTS_TYPE_POST = 0;
	public static final int ARGUMENTS_TYPE_USER = 1;
	public static final String ARGUMENTS_KEY_EXTRA_POSITION = "GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION";
	public static final String ARGUMENTS_KEY_EXTRA_GIFT_IMAGE = "GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_IMAGE";
	public static final String ARGUMENTS_KEY_EXTRA_GIFT_NAME = "GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_NAME";
	public static final String ARGUMENTS_KEY_EXTRA_GIFT_ID = "GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_ID";
	

    private ViewPagerIndicator indicator;
    /**
     * The three inflated tab views, indexed like the pager pages and handed to the indicator.
     */
    private View tabViews[];
    private TextView sendTab;
    private TextView receiveTab;
    private TextView giverTab;
    private String ownerId;
    private int type;

    public static enum AdapterType {
        GIFTSEND, GIFTRECEIVE, GIFTGIVER
    }

    private ViewPager pager;

    /**
     * Supplies the three pages; FragmentPagerAdapter looks up an existing page in the child
     * fragment manager first, so getItem runs only when a page has no fragment yet.
     */
    public class GiftAdapter extends FragmentPagerAdapter {
        public GiftAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int index) {
            // Each page gets its own bundle with the owner id and type, so all three pages load
            // data for the same owner. Index 0 is sent, 1 received, 2 givers; any other index
            // yields null, which a count of 3 rules out.
            Bundle bundle = new Bundle();
            bundle.putString(ARGUMENTS_KEY_EXTRA_ID, ownerId);
            bundle.putInt(ARGUMENTS_KEY_EXTRA_TYPE, type);

            Fragment ret = null;

            if (index == 0) {
                ret = GiftSendFragment.newInstance(bundle);

            } else if (index == 1) {
                ret = GiftReceiveFragment.newInstance(bundle);

            } else if (index == 2) {
                ret = GiftGiverFragment.newInstance(bundle);
            }
            return ret;
        }
    }

    private GiftAdapter pagerAdapter;

    /**
     * Builds the tab strip and binds it to the pager; it reads pager, indicator, currentPage and
     * receivedTitle, so it runs after onCreate and after onCreateView has found the pager and
     * indicator.
     */
    private void setupTabs(LayoutInflater inflater) {
        tabViews = new View[3];

        View tabItem0 = inflater.inflate(R.layout.layout_gift_send_tab, null);
        View tabItem1 = inflater.inflate(R.layout.layout_gift_receive_tab, null);
        View tabItem2 = inflater.inflate(R.layout.layout_gift_giver_tab, null);

        sendTab = (TextView) tabItem0.findViewById(R.id.gift_send_tab);
        receiveTab = (TextView) tabItem1.findViewById(R.id.gift_receive_tab);
        giverTab = (TextView) tabItem2.findViewById(R.id.gift_giver_tab);

        // The starting page's tab is red and the other two dark gray; for example with currentPage
        // 1 only the received tab is red.
        sendTab.setTextColor(currentPage == 0 ? AppContext.getColor(R.color.red)
                : AppContext.getColor(R.color.dark_gray));
        receiveTab.setTextColor(currentPage == 1 ? AppContext
                .getColor(R.color.red) : AppContext.getColor(R.color.dark_gray));
        // Only the received tab's text is set in code, because it varies with ownership.
        receiveTab.setText(receivedTitle);

        giverTab.setTextColor(currentPage == 2 ? AppContext.getColor(R.color.red)
                : AppContext.getColor(R.color.dark_gray));

        tabViews[0] = tabItem0;
        tabViews[1] = tabItem1;
        tabViews[2] = tabItem2;

        indicator.configTitleView(tabViews, currentPage, false);

        indicator.bindViewPager(pager, new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Recolours the tabs and retitles the screen for the new page, then stores it in
            // currentPage so getTitle and any later view rebuild start from it. The title view can
            // still be null here, since it is assigned only after setupTabs and setCurrentItem
            // have run.
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                	if (titleView != null) {
                		titleView.setText(R.string.send_gift);
					}
			        
			        sendTab.setTextColor(AppContext.getColor(R.color.red));
			        receiveTab.setTextColor(AppContext.getColor(R.color.dark_gray));
			        giverTab.setTextColor(AppContext.getColor(R.color.dark_gray));
                } else if (position == 1) {
                	if (titleView != null) {
                		titleView.setText(receivedTitle);
					}
			        
			        sendTab.setTextColor(AppContext.getColor(R.color.dark_gray));
			        receiveTab.setTextColor(AppContext.getColor(R.color.red));
			        giverTab.setTextColor(AppContext.getColor(R.color.dark_gray));
				} else if (position == 2) {
			        if (titleView != null) {
				        titleView.setText(R.string.gift_givers);
					}
			        
			        sendTab.setTextColor(AppContext.getColor(R.color.dark_gray));
			        receiveTab.setTextColor(AppContext.getColor(R.color.dark_gray));
			        giverTab.setTextColor(AppContext.getColor(R.color.red));
				}
                
                currentPage = position;
            }

        });
    }
    
    /**
     * Title of the received page and tab, resolved once in onCreate.
     */
    private String receivedTitle;
    
    /**
     * True only for a user-type list whose owner id matches the signed-in user id; post-type lists
     * never count as owned.
     */
    final boolean isOwner() {
    	return type == ARGUMENTS_TYPE_USER && StringUtils.equals(AuthHelper.getInstance().getUserId(), ownerId);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Without arguments ownerId stays null, type stays 0 (post) and currentPage stays 0.
    	if (getArguments() != null) {
    		ownerId = getArguments().getString(ARGUMENTS_KEY_EXTRA_ID);
    		type = getArguments().getInt(ARGUMENTS_KEY_EXTRA_TYPE, ARGUMENTS_TYPE_POST);
    		currentPage = getArguments().getInt(ARGUMENTS_KEY_EXTRA_POSITION, 0);
    	}
    	
    	// Resolved before any view exists because setupTabs and the initial title both read it.
    	receivedTitle = getString(isOwner() ? R.string.my_gift_received : R.string.gift_received);
    }
    
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_holder, null);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(getPagerAdapter());
        indicator = (ViewPagerIndicator) rootView.findViewById(R.id.indicator);
        setupTabs(inflater);

        pager.setCurrentItem(currentPage, false);

        titleView = (TextView) rootView.findViewById(R.id.actionbar_transparent_title);
        // Initial title for the start page; an out-of-range page leaves the layout's text
        // unchanged.
        switch (currentPage) {
            case 0:
            	titleView.setText(R.string.send_gift);
                break;
            case 1:
            	titleView.setText(receivedTitle);
                break;
            case 2:
            	titleView.setText(R.string.gift_givers);
                break;
            default:
                break;
        }
        
        return rootView;
    }

    /**
     * Created once and kept for the fragment's life; it uses the child fragment manager, so the
     * page fragments are nested inside this one.
     */
    protected GiftAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new GiftAdapter(getChildFragmentManager());
        }
        return pagerAdapter;
    }

    /**
     * Index of the shown page, 0 to 2; set from the arguments, updated by the page listener and
     * read by getTitle.
     */
    int currentPage = 0;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			
			@Override
			public String getTitle() {
				String title;
				// Maps the current page to a title the same way the title view does, falling back
				// to the send title for any other value. Case 1 repeats the owner check rather
				// than reading receivedTitle, giving the same string.
				switch (currentPage) {
				case 0:
					title = AppContext.getString(R.string.send_gift);
					break;
				case 1:
					title = AppContext.getString(isOwner() ? R.string.my_gift_received : R.string.gift_received);
					break;
				case 2:
					title = AppContext.getString(R.string.gift_givers);
					break;
				default:
					title = AppContext.getString(R.string.send_gift);
					break;
				}
				
				return title;
			}
		};
    }
}
