/*
 * Shows the phone's contacts in a searchable list, marks which of them are users on the server,
 * and lets the user follow or block those users or pick plain contacts to invite. Three loaders
 * feed one adapter: LocalContactsCallbacks reads the phone book into finalContactList. With a
 * bound mobile it then starts RecommendedContactsCallbacks, which replaces that list with the
 * server-merged one. SearchContactsCallbacks and refreshSearchResult filter the list by the
 * keyword. Follow and block requests read their target from selectedContact when their callbacks
 * are built. Picking a plain contact enters edit mode, which locks the pager and tabs until
 * clearSelection runs.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.FriendsContactsAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.http.ResponseMessage;
import me.papa.loader.ContactsLoader;
import me.papa.model.ContactInfo;
import me.papa.model.InternalInfo;
import me.papa.model.Meta;
import me.papa.model.MobileInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.thirdparty.pinyin4j.PinYin;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.HolderViewPager;
import me.papa.widget.PullToRefreshListView;
import me.papa.widget.TabPageIndicator;

/**
 * Registers itself as the tab indicator's other-tab listener only while in edit mode, so that
 * tapping another tab cancels the selection instead of switching pages.
 */
public class FinderContactsFragment extends BaseContactsListFragment implements TabPageIndicator.OnOtherTabClickListener {
    /**
     * This field and the views below it except contactsAdapter are looked up in the hosting
     * activity's layout in onActivityCreated, so toggleSelection and clearSelection need that
     * callback to have run first.
     */
    private LinearLayout bottomBar;

    private ActionbarButton confirmButton;

    /**
     * True while the user is picking contacts to invite; toggleSelection sets it on the first pick
     * and clearSelection resets it.
     */
    private boolean editMode;
    private ImageView clearButton;

    private HolderViewPager viewPager;
    private TabPageIndicator tabIndicator;

    /**
     * Created lazily by getContactsAdapter; every list update in this class goes through this
     * single instance.
     */
    private FriendsContactsAdapter contactsAdapter;

    public static FinderContactsFragment newInstance() {
        return new FinderContactsFragment();
    }

    /**
     * Builds the adapter on first use, so onCreateView, onResume and the loader callbacks all
     * share the same instance whichever of them runs first.
     */
    final FriendsContactsAdapter getContactsAdapter() {
        if (contactsAdapter == null) {
            contactsAdapter = new FriendsContactsAdapter(this);

        }
        return contactsAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views belong to the activity rather than this fragment's own layout, which is why
        // they are fetched here and not in onCreateView.
        viewPager = (HolderViewPager) getActivity().findViewById(R.id.view_pager_holder);
        tabIndicator = (TabPageIndicator) getActivity().findViewById(R.id.tab_indicator);
        bottomBar = (LinearLayout) getActivity().findViewById(R.id.bottom_bar);
        clearButton = (ImageView) getActivity().findViewById(R.id.clear_button);
        confirmButton = (ActionbarButton) getActivity().findViewById(R.id.done_button);

        // With a bound mobile, show the refresh spinner and reload the phone book. restartLoader
        // drops the loader created under the same id in onCreate and builds a new one with
        // deliverOnly false. When that load finishes, the server-match loader is chained on.
        if (hasBindMobile) {
            pullToRefreshListView.setRefreshing(true);
            Bundle argsLocal = new Bundle();
            argsLocal.putBoolean("deliverOnly", false);
            getActivity().getSupportLoaderManager().restartLoader(2131231326, argsLocal,
                    new LocalContactsCallbacks(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact preference value "Binded" counts as a bound mobile; any other value
        // leaves the search header hidden and shows the bind prompt.
        if (StringUtils.equals(Preferences.getInstance(getActivity()).getBindMobile(), "Binded")) {
            hasBindMobile = true;
        } else {
            hasBindMobile = false;
        }

        // The local and recommended loaders use initLoader, so an existing loader for the id is
        // reused, while the search loader is always recreated. Passing null args leaves
        // deliverOnly at the ContactsLoader default.
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(2131231326, null,
                    new LocalContactsCallbacks(this));
            getActivity().getSupportLoaderManager().initLoader(2131231327, null,
                    new RecommendedContactsCallbacks(this));
            getActivity().getSupportLoaderManager().restartLoader(2131231328, null,
                    new SearchContactsCallbacks(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Search only makes sense once contacts can be loaded, so the header depends on the bound
        // state.
        searchHeader.setVisibility(hasBindMobile ? View.VISIBLE : View.GONE);

        if (pullToRefreshListView != null) {
            ((PullToRefreshListView.InternalListView) pullToRefreshListView.getRefreshableView())
                    .setAdapter(getContactsAdapter());
        }

        hintTextView.setText(AppContext.getContext().getString(R.string.title_find_friends_contacts));
        // Without a bound mobile the prompt opens the phone-number screen with request code 1001.
        // onBindMobileResult checks that code when the result comes back.
        if (!hasBindMobile) {
            bindMobileLayout.setVisibility(View.VISIBLE);
            bindMobileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ApiHttpClient.getInstance(getActivity());
                        // If the user info has not loaded yet, a toast is shown and the bind
                        // screen is not opened.
                        if (!ApiHttpClient.isUserInfoLoaded()) {
                            Toaster.show(getActivity(), R.string.toast_bind_loadinguserinfo);
                            return;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("bind_source", 5);
                    FragmentUtils.startFragment(getActivity(), new FillInPhoneNumberFragment(),
                            bundle, 1001);
                }
            });
        } else {
            bindMobileLayout.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows each time the fragment resumes, so changes made to the shown
        // ContactInfo and UserInfo objects while it was paused become visible.
        getContactsAdapter().notifyDataSetChanged();
    }

    @Override
    protected final void setupSearchFocus() {
        super.setupSearchFocus();

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The padding and margin changes, and the focus hooks, only run when the box's
                // layout params carry margins. The numbers are raw pixels passed to setPadding and
                // the margin fields.
                if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v
                            .getLayoutParams();

                    if (hasFocus) {
                        v.setPadding(18, 0, 18, 9);
                        params.leftMargin = 12;
                        params.rightMargin = 12;

                        onSearchFocusGained();
                    } else {
                        v.setPadding(3, 0, 3, 9);
                        params.leftMargin = 0;
                        params.rightMargin = 0;

                        onSearchFocusLost();
                    }

                    // Changing the margin fields alone does not re-measure the view; requestLayout
                    // applies the new values.
                    v.requestLayout();
                }
            }
        });
    }

    @Override
    protected final void applySearch() {
        // Stores the keyword that filterContacts reads. With a bound mobile a background filter is
        // started, and refreshSearchResult filters on this thread at once. Both run filterContacts
        // on the same list and keyword, so the loader's later delivery replaces the adapter
        // contents with the same rows unless the list changed in between.
        setKeyWord(searchEditText.getText().toString());

        if (hasBindMobile) {
            Bundle argsAll = new Bundle();
            argsAll.putBoolean("deliverOnly", false);
            getActivity().getSupportLoaderManager().restartLoader(2131231328, argsAll,
                    new SearchContactsCallbacks(this));
        }
        refreshSearchResult();
    }

    /**
     * Reads every phone entry through contactsProjection. Column 0 is the number, 1 the display
     * name and 2 the contact id, so these indices must follow that projection's order. A contact
     * with several numbers yields one ContactInfo per number.
     */
    final List loadPhoneContacts() {
        final List memberList = new ArrayList();
        try {
            final Cursor cur = AppContext.getContext().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactsProjection, null, null,
                            contactsSortOrder);
            if (cur != null) {
                while (cur.moveToNext()) {
                    String phoneNumber = cur.getString(0);
                    // Rows whose number normalizes to an empty string are skipped.
                    final String mobile = NumberUtils.getPhoneNumbers(phoneNumber);
                    if (TextUtils.isEmpty(mobile)) {
                        continue;
                    }
                    // drop the country code of China
                    phoneNumber = mobile.startsWith("86") ? mobile.substring(2) : mobile;

                    final ContactInfo contact = new ContactInfo();
                    contact.setPhoneNumber(phoneNumber);
                    contact.setDisplayName(cur.getString(1));
                    contact.setId(Long.toString(cur.getLong(2)));
                    memberList.add(contact);
                }
                // If the query or reading throws, the exception is swallowed and the rows
                // collected so far are returned.
                cur.close();
            }
        } catch (final Exception exception) {
        }

        // Only the first entry is flagged as a separator, which gives the whole list one header
        // carrying the contacts title.
        if (!CollectionUtils.isEmpty(memberList)) {
            ((ContactInfo) memberList.get(0)).setSeperator(true);
            ((ContactInfo) memberList.get(0)).setSeperatorText(
                    AppContext.getContext().getString(R.string.seperator_contacts));
        }
        return memberList;
    }

    /**
     * Asks the server which of the given phone contacts are users, moves those to the end of the
     * list as user entries and returns the merged list.
     */
    static List loadInternalContacts(List contacts) {
        // Runs on a loader's background thread. Returns null when there is no response, on an
        // error response, or on any parse or read failure; an empty or null input returns an empty
        // list without a request.
        InputStream stream = null;
        List result = new ArrayList();
        if (!CollectionUtils.isEmpty(contacts)) {
            List followedContacts = new ArrayList();
            List matchedContacts = new ArrayList();
            RequestParams params = new RequestParams();
            // A single request asks for up to 500 matches, with no paging.
            params.put("count", "500");
            params.put("included", "true");
            HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext())
                    .get(ApiUrlHelper.expandPath("recommend/mobile/internal"), params);
            if (response != null) {
                try {
                    if (Utils.isErrorResponse(response)) {
                        EntityUtils.consume(response.getEntity());
                        return null;
                    }
                    stream = response.getEntity().getContent();
                    JsonParser parser = new JsonFactory().createJsonParser(stream);
                    // Walks the top-level object until its END_OBJECT; only the "response" field
                    // is processed and other fields are stepped over token by token.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String currentName = parser.getCurrentName();
                        if (currentName != null && "response".equals(currentName)
                                && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            // This nextToken moves from the field name to its value: a JSON null
                            // is skipped, otherwise the value is the array read element by element
                            // below.
                            if (parser.nextToken() == JsonToken.VALUE_NULL) {
                                continue;
                            }
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                InternalInfo info = InternalInfo.fromJsonParser(parser);
                                if (info == null) {
                                    continue;
                                }
                                UserInfo user = info.getUser();
                                MobileInfo mobile;
                                if (user != null && user.getExtra() != null
                                        && user.getExtra().getMobile() != null) {
                                    mobile = user.getExtra().getMobile();
                                } else {
                                    mobile = null;
                                }
                                // Server entries without a user or without a non-empty mobile
                                // number cannot be matched, so they are dropped.
                                if (info.getUser() == null || mobile == null
                                        || TextUtils.isEmpty(mobile.getMobile())) {
                                    continue;
                                }
                                ContactInfo contact = new ContactInfo();
                                contact.setPhoneNumber(mobile.getMobile());
                                contact.setUser(info.getUser());
                                contact.setDisplayName(info.getUser().getName());
                                List phoneNames = new ArrayList(1);
                                // Each phone contact with exactly the server's number is recorded
                                // as matched, and its display name joins phoneNames. The user
                                // entry then takes the phone's own number, which is the same
                                // string because the comparison required equality.
                                for (ContactInfo phoneContact : (List<ContactInfo>) contacts) {
                                    String serverMobile = mobile.getMobile();
                                    String phoneNumber = phoneContact.getPhoneNumber();
                                    if (StringUtils.equals(phoneNumber, serverMobile)) {
                                        matchedContacts.add(phoneContact);
                                        phoneNames.add(phoneContact.getDisplayName());
                                        contact.setPhoneNumber(phoneNumber);
                                    }
                                }
                                // A server user is kept only when at least one phone contact
                                // matched. Users followed already are held back so they can be
                                // appended after the others.
                                if (!CollectionUtils.isEmpty(phoneNames)) {
                                    contact.setPhoneNames(phoneNames);
                                    // The store is updated only for users it already holds; users
                                    // it does not have are not added here.
                                    if (UserStore.getInstance(AppContext.getContext())
                                            .get(contact.getUser().getId()) != null) {
                                        UserStore.getInstance(AppContext.getContext())
                                                .put(contact.getUser().getId(), contact.getUser());
                                    }
                                    if (contact.getUser().getFollowed()) {
                                        followedContacts.add(contact);
                                    } else {
                                        result.add(contact);
                                    }
                                }
                            }
                        }
                    }
                    parser.close();
                    if (!CollectionUtils.isEmpty(matchedContacts)) {
                        // The matched phone contacts are removed from the caller's list in place,
                        // so each matched person appears once, as a user entry.
                        contacts.removeAll(matchedContacts);
                    }
                    result.addAll(followedContacts);
                    // The first user entry gets the header, whether that user is followed or not.
                    if (!CollectionUtils.isEmpty(result)) {
                        ((ContactInfo) result.get(0)).setSeperator(true);
                        ((ContactInfo) result.get(0)).setSeperatorText(
                                AppContext.getContext().getString(R.string.friends_followed));
                    }
                    // Plain contacts go in front of the users. Example: phone [A, B, C] with A
                    // flagged as the header, server users for B (not followed) and C (followed)
                    // give [A, userB, userC], and userB carries the users header.
                    result.addAll(0, contacts);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    result = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Filters the final contact list by the current keyword; plain contacts come first, users after them.
     */
    synchronized List filterContacts() {
        // Synchronized on the fragment, the same lock BlackListCallbacks holds while removing from
        // finalContactList. This method can run on the search loader's thread while a removal
        // happens on the main thread.
        List contacts = new ArrayList();
        List users = new ArrayList();
        if (!CollectionUtils.isEmpty(getFinalContactList())) {
            // a keyword of single-byte characters is also matched against the pinyin of the names
            if (getKeyWord().length() == getKeyWord().getBytes().length) {
                boolean contactSeparatorSet = false;
                boolean userSeparatorSet = false;
                for (ContactInfo contact : (List<ContactInfo>) getFinalContactList()) {
                    // A contact matches on its own name, that name's full pinyin or its pinyin
                    // initials, all compared case-insensitively. An empty keyword matches every
                    // contact.
                    boolean matched = contact.getDisplayName().toLowerCase().contains(getKeyWord().toLowerCase())
                            || PinYin.toPinyin(contact.getDisplayName()).toLowerCase()
                            .contains(getKeyWord().toLowerCase())
                            || PinYin.toPinyinAbbreviation(contact.getDisplayName()).toLowerCase()
                            .contains(getKeyWord().toLowerCase());
                    // Phone numbers match by prefix on the keyword as typed, case-sensitively.
                    if (contact.getPhoneNumber().startsWith(getKeyWord())) {
                        matched = true;
                    }
                    // A user entry also matches through any of the phone-book names merged into it
                    // by loadInternalContacts.
                    if (!CollectionUtils.isEmpty(contact.getPhoneNames())) {
                        for (String name : (List<String>) contact.getPhoneNames()) {
                            if (name.toLowerCase().contains(getKeyWord().toLowerCase())
                                    || PinYin.toPinyin(name).toLowerCase().contains(getKeyWord().toLowerCase())
                                    || PinYin.toPinyinAbbreviation(name).toLowerCase()
                                    .contains(getKeyWord().toLowerCase())) {
                                matched = true;
                            }
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    // Separator flags are rewritten on the shared ContactInfo objects: the first
                    // matching user and the first matching plain contact each get a header, and
                    // every other match is cleared, so the flags always reflect the latest filter.
                    if (contact.getUser() != null) {
                        if (!userSeparatorSet) {
                            contact.setSeperator(true);
                            contact.setSeperatorText(AppContext.getContext().getString(R.string.friends_followed));
                            userSeparatorSet = true;
                        } else {
                            contact.setSeperator(false);
                        }
                        users.add(contact);
                    } else {
                        if (!contactSeparatorSet) {
                            contact.setSeperator(true);
                            contact.setSeperatorText(AppContext.getContext().getString(R.string.seperator_contacts));
                            contactSeparatorSet = true;
                        } else {
                            contact.setSeperator(false);
                        }
                        contacts.add(contact);
                    }
                }
            } else {
                boolean contactSeparatorSet = false;
                boolean userSeparatorSet = false;
                for (ContactInfo contact : (List<ContactInfo>) getFinalContactList()) {
                    // Same rules as the branch above without the pinyin comparisons.
                    boolean matched = contact.getDisplayName().toLowerCase().contains(getKeyWord().toLowerCase());
                    if (contact.getPhoneNumber().startsWith(getKeyWord())) {
                        matched = true;
                    }
                    if (!CollectionUtils.isEmpty(contact.getPhoneNames())) {
                        for (String name : (List<String>) contact.getPhoneNames()) {
                            if (name.toLowerCase().contains(getKeyWord().toLowerCase())) {
                                matched = true;
                            }
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    if (contact.getUser() != null) {
                        if (!userSeparatorSet) {
                            contact.setSeperator(true);
                            contact.setSeperatorText(AppContext.getContext().getString(R.string.friends_followed));
                            userSeparatorSet = true;
                        } else {
                            contact.setSeperator(false);
                        }
                        users.add(contact);
                    } else {
                        if (!contactSeparatorSet) {
                            contact.setSeperator(true);
                            contact.setSeperatorText(AppContext.getContext().getString(R.string.seperator_contacts));
                            contactSeparatorSet = true;
                        } else {
                            contact.setSeperator(false);
                        }
                        contacts.add(contact);
                    }
                }
            }
            // Plain contacts come first and users follow, each group keeping its order from
            // finalContactList.
            contacts.addAll(users);
        }
        return contacts;
    }

    /**
     * Read by the loader callbacks and by RecommendedContactsCallbacks' loadInBackground on a
     * background thread; onCreate and onBindMobileResult set it.
     */
    private boolean hasBindMobile;

    /**
     * The text the search box is reset to.
     */
    private String searchText = "";
    /**
     * Selected contacts keyed by contact id, so selecting the same id twice keeps one entry. The
     * map itself is handed to the invite screen as a Serializable.
     */
    HashMap selectedContacts = new HashMap();

    public void followContact(ContactInfo selectedContact1) {
        // Must be set before the request is built, because FollowCallbacks copies selectedContact
        // in its constructor.
        selectedContact = selectedContact1;
        if (isContactValid(selectedContact)) {
            FollowRequest request = new FollowRequest(getActivity(),
                    getLoaderManager(), new FollowCallbacks(this)) {
                @Override
                protected final String getRelationAction() {
                    // Chosen when the request runs: a contact whose user is followed already gets
                    // "relation/delete", anything else "relation", so one call toggles the
                    // relation.
                    return (selectedContact != null && selectedContact.getUser().getFollowed()) ? "relation/delete"
                            : "relation";
                }
            };
            request.perform(selectedContact.getUser().getId());
        }
    }

    public void blockContact(ContactInfo contact) {
        // Set before constructing the request for the same reason as in followContact:
        // BlackListCallbacks captures it at construction.
        selectedContact = contact;
        if (isContactValid(selectedContact)) {
            BlackListRequest request = new BlackListRequest(getActivity(),
                    getLoaderManager(), new BlackListCallbacks(this));
            request.perform(selectedContact.getUser().getId(), false);
        }

    }

    void clearSelectedContact() {
        // Called by both result callbacks, on success and on failure.
        selectedContact = null;
    }

    /**
     * Deselects every selected contact and empties the map, leaving the invite button disabled
     * until the next selection.
     */
    final void clearSelection() {
        // The values are copied into a list before deselecting, and the map is only emptied
        // afterwards.
        List contacts = new ArrayList(selectedContacts.values());
        for (int i = 0; i < contacts.size(); i++) {
            ((ContactInfo) contacts.get(i)).setSelected(false);
        }

        editMode = false;
        viewPager.setDisableTouch(false);
        tabIndicator.setOnOtherTabClickListener(null);
        bottomBar.setVisibility(View.GONE);

        selectedContacts.clear();
        confirmButton.setEnabled(false);
        getContactsAdapter().notifyDataSetChanged();
    }

    public final void toggleSelection(ContactInfo contact) {
        // The first pick, with edit mode off and nothing selected, enters edit mode: it locks
        // pager swipes, routes other-tab taps to onOtherTabClicked, shows the bottom bar and
        // installs the confirm and clear handlers.
        if (!editMode && CollectionUtils.isEmpty(selectedContacts)) {
            editMode = true;
            viewPager.setDisableTouch(true);
            tabIndicator.setOnOtherTabClickListener(this);
            bottomBar.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle argsLocal = new Bundle();
                    // Inviting requires the telephony feature; without it only a warning toast is
                    // shown and nothing is opened.
                    boolean isCallSupported = getActivity().getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_TELEPHONY);
                    if (isCallSupported) {
                        argsLocal.putString("me.papa.fragment.InviteMakeFragment.ARGUMENTS_KEY_EXTRA_INVATEE_TYPE",
                                "mobile");
                        argsLocal.putSerializable("me.papa.fragment.InviteMakeFragment.ARGUMENTS_KEY_EXTRA_INVATEE_LIST",
                                selectedContacts);
                        FragmentUtils.navigateToInNewActivity(getActivity(), new InviteMakeFragment(), argsLocal);
                    } else {
                        Toaster.show(getActivity(), R.string.Invite_WarningTitle);
                        return;
                    }
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empties the search box, hides its clear icon, drops focus and leaves edit
                    // mode through clearSelection.
                    searchText = "";
                    searchEditText.setText(searchText);
                    searchClearView.setVisibility(View.GONE);
                    searchEditText.clearFocus();
                    clearSelection();
                }
            });

        }
        // Tapping a selected contact deselects it. An unselected contact is added only when its
        // number passes Utils.isMobileNumber; otherwise a toast is shown and the map is unchanged.
        if (contact.isSelected()) {
            contact.setSelected(false);
            selectedContacts.remove(contact.getId());
        } else {
            if (Utils.isMobileNumber(contact.getPhoneNumber())) {
                contact.setSelected(true);
                selectedContacts.put(contact.getId(), contact);
            } else {
                Toaster.show(getActivity(), R.string.toast_phone_format_wrong);
            }
        }
        // The confirm button is enabled only while something is selected. On a first pick with an
        // invalid number it is enabled above and then disabled here, because the map is still
        // empty.
        if (isEditMode()) {
            confirmButton.setEnabled(!CollectionUtils.isEmpty(selectedContacts));
        }

        if (CollectionUtils.isEmpty(selectedContacts)) {
            confirmButton.setText(R.string.button_invite_to_papa);
        } else {
            // The label shows the count, so three selections give the invite text followed by
            // "(3)".
            confirmButton.setText(new StringBuilder().append(getString(R.string.button_invite_to_papa))
                    .append("(").append(selectedContacts.size()).append(")").toString());
        }
        getContactsAdapter().notifyDataSetChanged();
    }

    public final void onBindMobileResult(int requestCode, int resultCode) {
        // 1001 is the request code used when the bind screen is opened from the prompt in
        // onCreateView.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            hasBindMobile = true;
            // The UI changes are posted to the handler rather than run inside this call.
            // Restarting the local loader also chains the server match, because hasBindMobile is
            // now true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bindMobileLayout.setVisibility(View.GONE);
                    pullToRefreshListView.setRefreshing(true);
                    Bundle argsLocal = new Bundle();
                    argsLocal.putBoolean("deliverOnly", false);
                    getActivity().getSupportLoaderManager().restartLoader(2131231326, argsLocal,
                            new LocalContactsCallbacks(FinderContactsFragment.this));
                }
            });
        }
    }

    ContactInfo selectedContact;

    @Override
    protected final int getLayoutId() {
        return R.layout.finder_contacts;
    }

    /**
     * Backing list for every filter. The loader callbacks replace it, and BlackListCallbacks
     * removes from it under the fragment lock.
     */
    private List finalContactList = new ArrayList();

    public List getFinalContactList() {
        return finalContactList;
    }

    public void setFinalContactList(List finalContactList) {
        this.finalContactList = finalContactList;
    }

    @Override
    protected final void setupListListener() {
        if (pullToRefreshListView != null) {
            ((PullToRefreshListView.InternalListView) pullToRefreshListView.getRefreshableView())
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View convertView,
                                                int position, long id) {
                            // Positions count the list's header views, so the adapter index is
                            // position minus headerCount; taps on headers or past the last row are
                            // ignored.
                            int headerCount = getListHeaderViewsCount();
                            if (position < 0
                                    || position >= headerCount
                                    + getContactsAdapter().getCount()) {
                                return;
                            }

                            ContactInfo item = (ContactInfo) getContactsAdapter().getItem(
                                    position - headerCount);
                            if (item == null) {
                                return;
                            }

                            // User rows cache the user under its id and open that user's profile
                            // in a new activity; plain contact rows toggle invite selection.
                            if (item.getUser() != null) {
                                UserStore.getInstance(getActivity()).put(
                                        item.getUser().getId(),
                                        item.getUser());

                                Bundle argsLocal = new Bundle();
                                argsLocal.putString(
                                        "me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
                                        item.getUser().getId());

                                FragmentUtils.navigateToInNewActivity(getActivity(),
                                        new ProfileFragment(), argsLocal);
                            } else {
                                toggleSelection(item);
                            }
                        }
                    });
        }

    }

    /**
     * 用户编辑状态
     */
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public final void onOtherTabClicked() {
        clearSelection();
    }

    @Override
    public final boolean onBackPressed() {
        // In edit mode Back cancels the selection and is consumed by returning true; otherwise the
        // base class decides.
        if (editMode) {
            clearSelection();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Shows the contacts that match the keyword (all of them for an empty keyword).
     */
    final void refreshSearchResult() {
        // Filters synchronously on the calling thread, unlike the search loader.
        getContactsAdapter().clear();
        getContactsAdapter().addAllContacts(filterContacts());
        getContactsAdapter().notifyDataSetChanged();
    }

    /**
     * Reads the phone's contacts (id 2131231326). The list shows them at once; the server match of
     * RecommendedContactsCallbacks then adds the users among them.
     */
    static final class LocalContactsCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {
        /**
         * Holds the fragment strongly for as long as the loader lives; every callback first checks
         * getActivity for null.
         */
        final FinderContactsFragment fragment;

        LocalContactsCallbacks(FinderContactsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(fragment.getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    return fragment.loadPhoneContacts();
                }
            };
            // Only args that explicitly carry deliverOnly false change the loader; null args leave
            // its default.
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> contacts) {
            if (fragment.getActivity() == null) {
                return;
            }
            // The loader is destroyed once its result arrives, so it does not deliver again; a new
            // load needs restartLoader.
            fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            // The phone list is adopted only while finalContactList is empty, so a later reload
            // does not overwrite a merged list already on screen.
            if (CollectionUtils.isEmpty(fragment.getFinalContactList()) && contacts != null) {
                fragment.setFinalContactList(contacts);
                fragment.refreshSearchResult();
            }
            // With a bound mobile the server match starts next and the spinner keeps running until
            // it finishes; otherwise the refresh ends here.
            if (fragment.hasBindMobile) {
                Bundle args = new Bundle();
                args.putBoolean("deliverOnly", false);
                fragment.getActivity().getSupportLoaderManager().restartLoader(2131231327, args,
                        new RecommendedContactsCallbacks(fragment));
            } else if (fragment.pullToRefreshListView != null) {
                fragment.pullToRefreshListView.onRefreshComplete();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {
        }
    }

    /**
     * Asks the server which phone contacts are users (id 2131231327, only with a bound mobile) and
     * shows the merged list.
     */
    static final class RecommendedContactsCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {
        final FinderContactsFragment fragment;

        RecommendedContactsCallbacks(FinderContactsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(fragment.getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    // Checked again on the background thread because the loader can be created
                    // before the mobile is bound; a null result keeps the current list.
                    if (!fragment.hasBindMobile) {
                        return null;
                    }
                    // Reads the phone book again instead of reusing finalContactList, because
                    // loadInternalContacts removes matched contacts from the list it receives.
                    return loadInternalContacts(fragment.loadPhoneContacts());
                }
            };
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> contacts) {
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            // A null result, from no bound mobile or a failed request, leaves the list as it was;
            // the spinner stops in either case.
            if (contacts != null) {
                fragment.setFinalContactList(contacts);
                fragment.refreshSearchResult();
            }
            if (fragment.pullToRefreshListView != null) {
                fragment.pullToRefreshListView.onRefreshComplete();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {
        }
    }

    /**
     * Filters the contact list by the keyword in the background (id 2131231328).
     */
    static final class SearchContactsCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {
        final FinderContactsFragment fragment;

        SearchContactsCallbacks(FinderContactsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(fragment.getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    // The filter runs on the loader's background thread; filterContacts is
                    // synchronized against removals from the list.
                    return fragment.filterContacts();
                }
            };
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> contacts) {
            // A null result or a detached fragment leaves the adapter untouched; otherwise its
            // contents are replaced wholesale.
            if (fragment.getActivity() == null || contacts == null) {
                return;
            }
            fragment.getContactsAdapter().clear();
            fragment.getContactsAdapter().addAllContacts(contacts);
            fragment.getContactsAdapter().notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {
        }
    }

    /**
     * Result of following or unfollowing the selected contact's user: the row shows the new
     * relation; a failure shows the server's message.
     */
    static final class FollowCallbacks extends AbstractApiCallbacks<String> {
        final FinderContactsFragment fragment;
        final ContactInfo contact;

        FollowCallbacks(FinderContactsFragment fragment) {
            this.fragment = fragment;
            // The contact is fixed at construction, so a later change to selectedContact does not
            // change which contact this result applies to.
            this.contact = fragment.selectedContact;
        }

        @Override
        protected void onSuccess(String response) {
            if (contact != null && contact.getUser() != null) {
                // On success the followed flag is flipped locally rather than reloaded, matching
                // the toggle chosen by getRelationAction, and the store is updated with the
                // changed user.
                contact.getUser().setFollowed(!contact.getUser().getFollowed());
                UserStore.getInstance(AppContext.getContext()).put(contact.getUser().getId(), contact.getUser());
            }
            fragment.clearSelectedContact();
            fragment.getContactsAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            // Failure shows the server's message and leaves the follow state unchanged.
            ResponseMessage.show(response);
            fragment.clearSelectedContact();
        }
    }

    /**
     * Result of blocking the selected contact's user: the contact leaves the list.
     */
    static final class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
        final FinderContactsFragment fragment;
        final ContactInfo contact;

        BlackListCallbacks(FinderContactsFragment fragment) {
            this.fragment = fragment;
            this.contact = fragment.selectedContact;
        }

        @Override
        protected void onSuccess(Meta response) {
            if (contact != null) {
                // Removal takes the fragment lock that filterContacts holds, because a search
                // loader may be iterating the same list on another thread.
                synchronized (fragment) {
                    fragment.getFinalContactList().remove(contact);
                }
                // Filtering again redraws the list without the blocked contact and reassigns the
                // group headers.
                fragment.refreshSearchResult();
            }
            fragment.clearSelectedContact();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
            fragment.clearSelectedContact();
        }
    }
}
