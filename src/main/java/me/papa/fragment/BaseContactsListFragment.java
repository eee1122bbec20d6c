package me.papa.fragment;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.ContactInfo;

/**
 * Base of the lists of the phone's contacts (find, invite and share with contacts). The layout
 * (getLayoutId, by default getLayoutResource) holds the list (R.id.list) in list_layout, the
 * empty text, and above them the search box, a hint and the bind-mobile prompt. Typing in the
 * search box stores the keyword and goes through onSearchTextChanged, applySearch and startSearch,
 * the step a screen overrides. The screens name the list, the search box and the contact columns
 * in several ways; those fields hold the same views and values.
 */
public abstract class BaseContactsListFragment extends BaseListFragment {

    public static final String ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD";

    protected final String TAG = getClass().getSimpleName();

    /**
     * The contact columns read by position: 0 the number, 1 the display name, 2 the contact id.
     */
    protected static final String[] contactsProjection = new String[] {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
    protected static final String contactsSortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
    // InviteContactsFragment reads a fourth column, the photo id.
    protected static final String[] phoneProjection = new String[] {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID };
    protected static final String phoneSortOrder = contactsSortOrder;
    protected static final String[] projection = contactsProjection;
    protected static final String sortOrder = contactsSortOrder;

    /**
     * A list of the older pull-to-refresh widget; pullListView and refreshListView hold a list of
     * the newer one.
     */
    protected me.papa.widget.PullToRefreshListView pullToRefreshListView;
    protected me.papa.widget.pulltorefresh.PullToRefreshListView pullListView;
    protected me.papa.widget.pulltorefresh.PullToRefreshListView refreshListView;

    protected ViewGroup listLayout;
    protected ViewGroup searchHeader;
    protected EditText searchEditText;
    protected EditText searchInput;
    protected EditText searchText;
    protected View searchClearView;
    protected TextView hintTextView;
    protected ViewGroup bindMobileLayout;
    protected View bindMobileButton;
    protected TextView emptyText;

    /**
     * A keyword the screen is opened with, put into the search box.
     */
    protected String presetKeyword;

    private String keyWord = "";

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord == null ? "" : keyWord.trim();
    }

    /**
     * A contact that stands for a user of the app, whom one can follow or block.
     */
    protected boolean isContactValid(ContactInfo contact) {
        return contact != null && contact.getUser() != null && !TextUtils.isEmpty(contact.getUser().getId());
    }

    protected int getLayoutId() {
        return getLayoutResource();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_invite_friends_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            presetKeyword = getArguments().getString(ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD);
        }
        initLoaders();
    }

    /**
     * Starts the contact loaders; screens override this or startLoaders.
     */
    protected void initLoaders() {
        startLoaders();
    }

    protected void startLoaders() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        View list = view.findViewById(R.id.list);
        if (list instanceof me.papa.widget.PullToRefreshListView) {
            pullToRefreshListView = (me.papa.widget.PullToRefreshListView) list;
        } else if (list instanceof me.papa.widget.pulltorefresh.PullToRefreshListView) {
            pullListView = refreshListView = listView = (me.papa.widget.pulltorefresh.PullToRefreshListView) list;
        }
        emptyText = emptyView = (TextView) view.findViewById(R.id.no_result);
        listLayout = (ViewGroup) view.findViewById(R.id.list_layout);
        searchHeader = (ViewGroup) view.findViewById(R.id.search_header);
        searchEditText = searchInput = searchText = (EditText) view.findViewById(R.id.search_edit_text);
        searchClearView = view.findViewById(R.id.search_clear);
        hintTextView = (TextView) view.findViewById(R.id.hint_text);
        bindMobileLayout = (ViewGroup) view.findViewById(R.id.bind_mobile_layout);
        bindMobileButton = view.findViewById(R.id.bind_mobile_button);

        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmptyAction();
                }
            });
        }
        setupSearch();
        setupSearchFocus();
        setupListListener();
        super.onCreateView(inflater, container, savedInstanceState);
        bindAdapterAndLoad();
        return view;
    }

    /**
     * Every change of the search text goes to onSearchTextChanged; the clear button empties it.
     */
    private void setupSearch() {
        if (searchEditText == null) {
            return;
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchClearView != null) {
                    searchClearView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
                onSearchTextChanged();
            }
        });
        if (searchClearView != null) {
            searchClearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
    }

    /**
     * The search box shows a hint only while it has no focus.
     */
    protected void setupSearchFocus() {
        if (searchEditText == null) {
            return;
        }
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onSearchFocusGained();
                } else {
                    onSearchFocusLost();
                }
            }
        });
    }

    protected void onSearchFocusGained() {
        if (hintTextView != null) {
            hintTextView.setVisibility(View.GONE);
        }
    }

    protected void onSearchFocusLost() {
        if (hintTextView != null) {
            hintTextView.setVisibility(View.VISIBLE);
        }
        hideKeyboard();
    }

    /**
     * The names the screens give the step that runs a search for the text typed.
     */
    protected void onSearchTextChanged() {
        applySearch();
    }

    protected void applySearch() {
        startSearch();
    }

    protected void startSearch() {
        if (searchEditText != null) {
            setKeyWord(searchEditText.getText().toString());
        }
    }

    /**
     * The names the screens give the step that sets the list's item click listener.
     */
    protected void setupListListener() {
        bindItemClickListener();
    }

    protected void bindItemClickListener() {
    }

    /**
     * Binds the adapter and starts loading once the views exist; by default refreshList does.
     */
    protected void bindAdapterAndLoad() {
        refreshList();
    }

    protected void refreshList() {
    }

    /**
     * A tap on the empty text.
     */
    protected void onEmptyAction() {
    }

    /**
     * Drops the state of a load that was running when the view goes away.
     */
    protected void clearLoadState() {
    }

    @Override
    public void onDestroyView() {
        clearLoadState();
        super.onDestroyView();
    }

    @Override
    public int getListHeaderViewsCount() {
        if (pullToRefreshListView != null && pullToRefreshListView.getRefreshableView() instanceof ListView) {
            return ((ListView) pullToRefreshListView.getRefreshableView()).getHeaderViewsCount();
        }
        return super.getListHeaderViewsCount();
    }
}
