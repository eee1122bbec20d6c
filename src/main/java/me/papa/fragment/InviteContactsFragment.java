/*
 * Shows the device's phone-book contacts in three groups: registered users the account follows,
 * registered users it does not follow, and people to invite by SMS. The user can search these
 * groups and pick people to invite. When a mobile number is bound, a chain of loaders reads the
 * contacts provider, and a background request then matches those numbers against the server's user
 * list and replaces the list with the grouped sections. Without a bound number a bind prompt is
 * shown, and a successful bind result starts the same chain. Search re-filters the group lists
 * kept from the matching step, and selected contacts, keyed by phone number, feed an SMS intent
 * carrying an invite template. A separate recommendation request marks recommended-contact
 * messages as read and lowers the stored suggestion count.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.InviteContactsAdapter;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchRecommendInternalRequest;
import me.papa.api.request.RecommandReadMarkRequest;
import me.papa.loader.ContactsLoader;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.model.AudioInfo;
import me.papa.model.ContactInfo;
import me.papa.model.InternalInfo;
import me.papa.model.MobileInfo;
import me.papa.model.RecommendInternalInfo;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.RecommendInternalResponse;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.InviteHelper;
import me.papa.utils.LoaderUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;

public class InviteContactsFragment extends BaseContactsListFragment{

    /**
     * Views of the bind prompt, looked up in onCreateView; setupBindView shows this layout in
     * place of the list while no mobile number is bound.
     */
    protected LinearLayout doBindLayout;
    protected TextView doBindContent;
    private boolean editMode;

    /**
     * Set to true once the matching step has delivered, even when it delivered null and the raw
     * contact list stayed on screen.
     */
    protected boolean contactsLoaded;

    protected TextView doBindButton;
    /**
     * Read from the stored bind status in onCreate and set directly to true after a successful
     * bind result; it gates the contact load in bindAdapterAndLoad and every search.
     */
    private boolean mobileBound;

    /**
     * The invite button belongs to the activity and is held only while this page is visible;
     * updateInviteButton does nothing while it is null.
     */
    private ActionbarButton inviteButton;

    /**
     * The three group lists are replaced by parseInternalResponse on the loader thread, with the
     * separator flag on each list's first item, and loadSearchResults filters them. A group that
     * comes back empty keeps its previous value.
     */
    private List<ContactInfo> inviteContacts = new ArrayList<ContactInfo>();
    private List<ContactInfo> followedContacts = new ArrayList<ContactInfo>();
    private List<ContactInfo> unfollowContacts = new ArrayList<ContactInfo>();

    /**
     * Keyed by phone number, so selecting and deselecting in updateSelect use the same key, and
     * one number is texted at most once.
     */
    private HashMap<String, ContactInfo> selectedContacts = new HashMap<String, ContactInfo>();

    private InviteContactsAdapter contactAdapter;

    /**
     * Recommendations from the last successful fetch whose mobile list was non-empty;
     * sendReadMarks and loadRecommendContacts both read it.
     */
    private List<RecommendInternalInfo> recommendList;

    private InviteHelper inviteHelper;
    private String inviteTemplate;

    /**
     * Searched ahead of the other groups in loadSearchResults, under its own separator title.
     */
    protected List<ContactInfo> justJoinContacts = new ArrayList<ContactInfo>();

    /**
     * Set to true by the first successful read-mark response, after which sendReadMarks returns at
     * once.
     */
    private boolean readMarksSent;

    /**
     * Fetches recommendations, stores the mobile list, then restarts the contact_filter loader,
     * whose completion sends the read marks. The callback is the only place that starts the
     * recommendation loader.
     */
    private void fetchRecommendInternal(){
        if(getActivity()==null) return;
        FetchRecommendInternalRequest request = new FetchRecommendInternalRequest(
                getActivity(),getLoaderManager(), R.id.request_id_recommend_internal,
                new AbstractStreamingApiCallbacks<RecommendInternalResponse>() {
                    @Override
                    protected void onSuccess(RecommendInternalResponse response) {
                        // Responses that arrive after the fragment has left the resumed state are
                        // ignored, so the loader is not restarted and no read marks are sent for
                        // them.
                        if (null != response && isResumed()) {
                            // An absent or empty mobile list leaves recommendList unchanged, but
                            // the loader below is still restarted, and sendReadMarks then works
                            // from whatever list was kept.
                            if(response.getMobile() != null
                               && !CollectionUtils.isEmpty(response.getMobile().getList()))
                                recommendList = response.getMobile().getList();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("deliverOnly", false);
                            // A deliverOnly of false makes onCreateLoader call
                            // setDeliverOnly(false); the same bundle is used for every
                            // restartLoader call in this class.
                            getActivity().getSupportLoaderManager().restartLoader(
                                    R.id.contact_filter, bundle, new RecommendLoaderCallbacks());
                        }
                    }
                });
        request.perform();
    }

    /**
     * Second stage of the contact chain: it takes the raw phone-book list from
     * ContactsLoaderCallbacks and, on the loader thread, replaces it with the grouped sections
     * built by parseInternalResponse.
     */
    private class FilterLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        /**
         * Null when created by the no-argument constructor in initLoaders; parseInternalResponse
         * then returns an empty list without sending a request.
         */
        private List<ContactInfo> pendingContacts;

        public FilterLoaderCallbacks() {
        }

        public FilterLoaderCallbacks(List<ContactInfo> contacts) {
            pendingContacts = contacts;
        }

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    // Runs a blocking HTTP request plus JSON parsing, which is why it lives in
                    // loadInBackground rather than on the main thread.
                    return parseInternalResponse(pendingContacts);
                }
            };
            // Null args, as passed by initLoader, keep ContactsLoader's default; only an explicit
            // false turns deliver-only off.
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> data) {

                if (getActivity() != null) {
                    // Destroying the finished loader means the next restartLoader or initLoader
                    // with this id builds a fresh loader instead of handing back this result
                    // again.
                    getActivity().getSupportLoaderManager().destroyLoader(loader.getId());

                    // A null result means the request or parsing failed, so the raw phone-book
                    // list from the first stage stays in the adapter.
                    if (data != null) {
                        getContactAdapter().clearItem();
                        getContactAdapter().addItem(data);
                        getContactAdapter().notifyDataSetChanged();
                    }
                    contactsLoaded = true;
                    pullListView.showLoadMoreView(false);
                    updateEmptyView();
                }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {

        }
    }


    /**
     * First stage of the contact chain: it reads the phone book, shows the raw list at once, and
     * then starts FilterLoaderCallbacks on that same list object.
     */
    private class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    return loadContacts();
                }
            };
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> data) {

                if (getActivity() != null) {
                    // Destroying the loader keeps a later initLoader in initLoaders from
                    // delivering this old phone-book snapshot again.
                    getActivity().getSupportLoaderManager().destroyLoader(loader.getId());

                    getContactAdapter().clearItem();
                    getContactAdapter().addItem(data);
                    getContactAdapter().notifyDataSetChanged();
                    pullListView.showLoadMoreView(false);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("deliverOnly", false);
                    // The delivered list is handed over by reference, and parseInternalResponse
                    // removes matched entries from it in place.
                    getActivity().getSupportLoaderManager().restartLoader(
                            R.id.fetch_internal, bundle, new FilterLoaderCallbacks(data));

                    if (getActivity() != null) {
                        // Sent after every phone-book load so that other screens listening for
                        // ACTION_UPDATE_COUNT can refresh their counts.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_COUNT"));
                    }

                }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {

        }
    }

    /**
     * Runs loadSearchResults on the loader thread for the current keyword and swaps the adapter
     * contents for the filtered sections.
     */
    private class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    return loadSearchResults();
                }
            };
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> data) {

            if (getActivity() != null) {
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());

                getContactAdapter().clearItem();
                getContactAdapter().addItem(data);
                getContactAdapter().notifyDataSetChanged();

                // A search with no match shows the no-result text in place of the general
                // no-contacts text set by updateEmptyView.
                if(getContactAdapter().getCount() == 0){
                    emptyText.setText(R.string.no_search_result);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {
            getContactAdapter().clearItem();

        }
    }

    /**
     * Builds the recommended-contact list in the background; its completion is what triggers
     * sendReadMarks.
     */
    private class RecommendLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
            ContactsLoader loader = new ContactsLoader(getActivity()) {
                @Override
                public List<ContactInfo> loadInBackground() {
                    return loadRecommendContacts();
                }
            };
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> data) {
            // Called before the getActivity check, so read marks go out even if the fragment has
            // lost its activity by then.
            sendReadMarks();
            if (getActivity() != null) {
                 getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            }

        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {

        }
    }


    /**
     * Groups recommendation message ids by message type and sends one read-mark request per type.
     * For example, items of types A, A and B with ids 1, 2 and 3 give A to [1,2] and B to [3],
     * which means two requests carrying "1,2" and "3".
     */
    private void sendReadMarks(){
        if(CollectionUtils.isEmpty(recommendList) || readMarksSent)
            return;
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        // keySet is a live view of the map, so entries added in the loop below show up in keys
        // both for the contains check and for the request loop.
        Set<String> keys = map.keySet();
        if(!CollectionUtils.isEmpty(recommendList)){
            for(RecommendInternalInfo entryItem : recommendList){
                String messageIndexType = entryItem.getMessageIndex().getMessageType();
                if(!keys.contains(messageIndexType)){
                    map.put(messageIndexType, new ArrayList<String>());
                }
                long messageIndexId = entryItem.getMessageIndex().getId();
                map.get(messageIndexType).add(String.valueOf(messageIndexId));
            }
        }
        // Each request joins its ids with commas through Utils.stringArray2StringWithComma and
        // gets a fresh loader id from LoaderUtil.getUniqueId, so requests for different types do
        // not replace each other.
        for(String key : keys){
            final List<String> ids = map.get(key);
            RecommandReadMarkRequest readMarkRequest = new RecommandReadMarkRequest(getActivity(),
                    getLoaderManager(), LoaderUtil.getUniqueId(),
                    new AbstractApiCallbacks<String>(){
                        @Override
                        protected void onSuccess(String response) {
                            // The flag is set by whichever request succeeds first; a failed
                            // request leaves it false, so a later sendReadMarks call sends every
                            // type again.
                            readMarksSent = true;
                            SelfInfo self = AuthHelper.getInstance().getSelf();
                            if (self != null) {
                                // Each success subtracts only its own ids and clamps at zero. For
                                // example, a stored count of 5 and a request with 2 ids leave 3,
                                // while a stored count of 1 gives 0 instead of -1.
                                int count = Math.max(0, self.getSuggestMessageCount() - ids.size());
                                self.setSuggestMessageCount(count);
                                Variables.setMsgCountSuggest(count);
                            }
                        }
                    });
            readMarkRequest.perform(key, Utils.stringArray2StringWithComma(ids));
        }
    }
    
    /**
     * Only the exact stored status "Binded" counts as bound; any other value, including null,
     * leaves the fragment in bind-prompt mode.
     */
    private void checkBindStatus(){
        if(StringUtils.equals(Variables.getBindMobileStatus(), "Binded")){
            mobileBound = true;
        } else {
            mobileBound = false;
        }
    }


    /**
     * Reads every phone row, normalizes the number and keeps one ContactInfo per number, with the
     * first entry flagged as the invite-section separator. Any exception ends the scan and returns
     * whatever was collected up to that point.
     */
    private List<ContactInfo> loadContacts() {
        final List<ContactInfo> result = new ArrayList<ContactInfo>();

        // Keyed by normalized number, so a number that appears on several rows is kept once.
        // LinkedHashMap keeps the position where the number was first seen, but the data comes
        // from the last row seen.
        Map<String, ContactInfo> map = new LinkedHashMap<String, ContactInfo>();
        try {
            Cursor cursor = AppContext.getContext().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            phoneProjection, null, null, phoneSortOrder);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    number = NumberUtils.getPhoneNumbers(number);
                    if (!TextUtils.isEmpty(number)) {
                        // A leading "86" is cut off after normalization, so "8612345" and "12345"
                        // end up under the same key.
                        if (number.startsWith("86")) {
                            number = number.substring(2);
                        }
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setPhoneNumber(number);
                        contactInfo.setDisplayName(cursor.getString(1));
                        contactInfo.setContactId(cursor.getLong(2));
                        contactInfo.setPhotoId(cursor.getLong(3));
                        // The id is the phone number itself, matching the key that
                        // selectedContacts uses.
                        contactInfo.setId(number);
                        map.put(number, contactInfo);
                    }

                }
                cursor.close();
            }
        } catch (Exception e) {

        }
        if(!CollectionUtils.isEmpty(map)){
            Iterator entryItem = map.entrySet().iterator();

            while (entryItem.hasNext()) {
                Map.Entry pairs = (Map.Entry)entryItem.next();
                ContactInfo contActInfo = (ContactInfo) pairs.getValue();
                result.add(contActInfo);
            }
            // Only the first entry carries the separator, so the whole raw list shows under one
            // invite heading until the matching step regroups it.
            result.get(0).setSeperator(true);
            result.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_invite));
        }
        return result;
    }

    /**
     * Builds search results in a fixed section order: just joined, unfollowed, invite, then
     * followed. Each section is filtered by filterContacts and headed by its own separator, and
     * empty groups are skipped.
     */
    @SuppressLint("DefaultLocale")
    private List<ContactInfo> loadSearchResults() {
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        if(!CollectionUtils.isEmpty(justJoinContacts)){
            result.addAll(filterContacts(justJoinContacts, R.string.friends_just_join));
        }
        if(!CollectionUtils.isEmpty(unfollowContacts)){
            result.addAll(filterContacts(unfollowContacts, R.string.friends_unfollow));
        }
        if(!CollectionUtils.isEmpty(inviteContacts)){
            result.addAll(filterContacts(inviteContacts, R.string.friends_invite));
        }
        if(!CollectionUtils.isEmpty(followedContacts)){
            result.addAll(filterContacts(followedContacts, R.string.friends_followed));
        }
        return result;
    }

    /**
     * The button is enabled only with at least one selection, and its label is the invite string
     * followed by the count in brackets; for example, three selected contacts append "(3)".
     */
    private void updateInviteButton() {
        if(inviteButton != null){
            inviteButton.setEnabled(!CollectionUtils.isEmpty(selectedContacts));

            if(CollectionUtils.isEmpty(selectedContacts)){
                inviteButton.setText(getString(R.string.invite) + "(0)");
            } else {
                inviteButton.setText(getString(R.string.invite) + "(" + selectedContacts.size() + ")");
            }
        }
    }

    /**
     * Sends a blocking request for registered users, matches each returned mobile number against
     * the phone-book list, and returns unfollowed, invite and followed sections in that order. As
     * a side effect it replaces the group fields used by search and removes matched entries from
     * the contacts list passed in.
     */
    private List<ContactInfo> parseInternalResponse(List<ContactInfo> contacts){

        List<ContactInfo> result = new ArrayList<ContactInfo>();
        if(CollectionUtils.isEmpty(contacts))
            return result;
        List<ContactInfo> followed = new ArrayList<ContactInfo>();
        List<ContactInfo> unfollowed = new ArrayList<ContactInfo>();
        List<ContactInfo> invited = new ArrayList<ContactInfo>();
        // The reply's nextCursorId is skipped below, so only the single page returned for these
        // parameters is used.
        RequestParams params = new RequestParams();
        params.put("count", "500");
        params.put("included", "true");

        String url = ApiUrlHelper.expandPath("recommend/mobile/internal", false, true, "/api/v2/");
        HttpResponse response = ApiHttpClient.getInstance().get(url,
                params);
        InputStream in = null;
        // A null response, an error status or a failure while parsing returns null, and
        // FilterLoaderCallbacks then keeps the raw contacts on screen.
        if(response != null){
            try {
                if (NetworkUtil.isResponseError(response)) {
                    EntityUtils.consume(response.getEntity());
                    return null;
                }

                in = response.getEntity().getContent();
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(in);
                // Walks a payload nested as response, then users, then list. Each level loops
                // until its own END_OBJECT, and fields such as nextCursorId are passed over with
                // skipChildren.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    final String name = jp.getCurrentName();
                    if (name == null)
                        continue;
                    if ("response".equals(name) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jp.nextToken();
                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    final String field = jp.getCurrentName();
                                    if (field == null)
                                        continue;
                                    if ("users".equals(field) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                                        jp.nextToken();
                                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                final String field1 = jp.getCurrentName();
                                                if (field1 == null)
                                                    continue;
                                                if ("list".equals(field1)) {

                                                    jp.nextToken();
                                                    // The nextToken call before the loop moves onto the
                                                    // array start; each pass moves to the next element
                                                    // and hands the parser to
                                                    // InternalInfo.fromJsonParser until END_ARRAY.
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        InternalInfo internalInfo = InternalInfo
                                                                .fromJsonParser(jp);
                                                        if (internalInfo != null) {
                                                            MobileInfo mobileInfo = getMobileInfo(internalInfo.getUser());
                                                            // An entry without a user or without a mobile number
                                                            // cannot be matched to the phone book and is
                                                            // dropped.
                                                            if (internalInfo.getUser() == null
                                                                    || mobileInfo == null || TextUtils.isEmpty(mobileInfo.getMobile()))
                                                                continue;
                                                                ContactInfo contactInfo = new ContactInfo();
                                                                contactInfo.setUnread(internalInfo.getUnread());
                                                                contactInfo.setPhoneNumber(mobileInfo.getMobile());
                                                                contactInfo.setUser(internalInfo.getUser());
                                                                contactInfo.setDisplayName(internalInfo.getUser().getName());
                                                                // Compares the server mobile with each phone-book
                                                                // number as exact strings. For example, a server
                                                                // "123" and a phone entry "123" named Ann move Ann's
                                                                // entry into invited and give the user entry the
                                                                // phone name Ann; with several matches the last
                                                                // one's name and number win.
                                                                for(ContactInfo contact : contacts){
                                                                    String pn = mobileInfo.getMobile();
                                                                    String piPn = contact.getPhoneNumber();
                                                                    if(StringUtils.equals(piPn, pn)){
                                                                        invited.add(contact);
                                                                        contactInfo.setPhoneName(contact.getDisplayName());
                                                                        contactInfo.setPhoneNumber(piPn);
                                                                    }
                                                                }
                                                                // Only users who matched a phone-book entry above,
                                                                // and so got a phone name, are placed into the
                                                                // followed or unfollowed section.
                                                                if(!TextUtils.isEmpty(contactInfo.getPhoneName())){
                                                                    // The shared UserStore is updated only for users it
                                                                    // already holds, so the fresh server copy replaces
                                                                    // the cached one without adding new users.
                                                                    if(UserStore.getInstance().get(contactInfo.getUser().getId()) != null){
                                                                        UserStore.getInstance().put(contactInfo.getUser().getId(), contactInfo.getUser());
                                                                    }
                                                                    if(contactInfo.getUser().getFollowed()){
                                                                        followed.add(contactInfo);
                                                                    } else {
                                                                        unfollowed.add(contactInfo);
                                                                    }
                                                                }
                                                        }

                                                    }
                                                }

                                                if ("nextCursorId".equals(field1)) {
                                                    jp.skipChildren();
                                                    continue;
                                                }

                                            }
                                        }
                                        // Jumps past the skipChildren below, because the users
                                        // object has already been consumed field by field.
                                        continue;

                                    }
                                    jp.skipChildren();
                                }
                            }
                        }
                        jp.skipChildren();
                }
                jp.close();

                // Removing the matched entries leaves only phone-book people without a registered
                // account, and these form the invite section.
                if(!CollectionUtils.isEmpty(invited)){
                    contacts.removeAll(invited);
                }
                // Sections are appended as unfollowed, invite, then followed, and each first item
                // gets the separator with its title. A group field is replaced only when its new
                // group is non-empty.
                if(!CollectionUtils.isEmpty(unfollowed)){
                    unfollowed.get(0).setSeperator(true);
                    unfollowed.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_unfollow));
                    this.unfollowContacts = unfollowed;
                    result.addAll(unfollowed);
                }

                if(!CollectionUtils.isEmpty(contacts)){
                    contacts.get(0).setSeperator(true);
                    contacts.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_invite));
                    this.inviteContacts = contacts;
                    result.addAll(contacts);
                }

                if(!CollectionUtils.isEmpty(followed)){
                    followed.get(0).setSeperator(true);
                    followed.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_followed));
                    this.followedContacts = followed;
                    result.addAll(followed);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
                // Any parse, IO or other failure returns null, the same as an error status, so
                // FilterLoaderCallbacks keeps the raw list. The finally block closes the stream in
                // each case.
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e){
                e.printStackTrace();
                result = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            return null;
        }
        return result;
    }

    /**
     * Returns the members of one group that match the current keyword. The first match gets the
     * separator with the given title and the rest have theirs cleared, so each section keeps one
     * heading even when its original first item is filtered out. The flags are set on the same
     * objects held in the group fields.
     */
    private List<ContactInfo> filterContacts(List<ContactInfo> sourceContacts, int seperatorText){
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        boolean matchKeyword = false;
        boolean isFirst = true;
        for(ContactInfo contactInfo : sourceContacts){
            // An empty keyword matches everyone. A keyword whose character count equals its byte
            // count (every character a single byte) matches a phone-number prefix or a pinyin
            // match on either name, so "138" matches "13800" by prefix. Any multi-byte character
            // switches to a case-insensitive substring match on the display name or the phone
            // name.
            if(TextUtils.isEmpty(getKeyWord())){
                matchKeyword = true;
            } else if (getKeyWord().length() == getKeyWord().getBytes().length ){
                // 输入的字符全是英文
                matchKeyword = false;
                if(!TextUtils.isEmpty(contactInfo.getPhoneNumber()) && contactInfo.getPhoneNumber().startsWith(getKeyWord())) {
                    matchKeyword = true;
                } else if (Utils.hasPinyinResult(contactInfo.getDisplayName(),
                        getKeyWord())) {
                    matchKeyword = true;
                }else if (Utils.hasPinyinResult(contactInfo.getPhoneName(),
                        getKeyWord())) {
                    matchKeyword = true;
                }
            }else {
                matchKeyword = false;
                if (!TextUtils.isEmpty(contactInfo.getDisplayName()) && contactInfo
                        .getDisplayName()
                        .toLowerCase(Locale.getDefault())
                        .contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                    matchKeyword = true;
                } else if (!TextUtils.isEmpty(contactInfo.getPhoneName()) && contactInfo
                        .getPhoneName()
                        .toLowerCase(Locale.getDefault())
                        .contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                    matchKeyword = true;
                }
            }
            if (matchKeyword) {
                // Registered users and plain phone contacts get the same separator handling and
                // are both added.
                if(contactInfo.getUser() != null){
                    if(isFirst){
                        contactInfo.setSeperator(true);
                        contactInfo.setSeperatorText(AppContext.getContext().getString(seperatorText));
                        isFirst = false;
                    } else {
                        contactInfo.setSeperator(false);
                    }
                    result.add(contactInfo);
                } else {
                    if(isFirst){
                        contactInfo.setSeperator(true);
                        contactInfo.setSeperatorText(AppContext.getContext().getString(seperatorText));
                        isFirst = false;
                    } else {
                        contactInfo.setSeperator(false);
                    }
                    result.add(contactInfo);
                }
            }
        }
        return result;
    }

    /**
     * Returns the mobile record from the user's extra data, or null when the user, the extra data
     * or the mobile record is missing, so callers only need one null check.
     */
    private MobileInfo getMobileInfo(UserInfo user){
        MobileInfo mobileInfo = null;
        if (user!= null
                && user.getExtra() != null
                && user.getExtra().getMobile() != null
                ){
            mobileInfo =  user.getExtra()
                    .getMobile();
        }
        return mobileInfo;
    }

    /**
     * Devices without telephony get a toast instead of the SMS intent, and the selection is left
     * as it is.
     */
    private void inviteBySms(HashMap<String, ContactInfo> contacts){
        PackageManager pm = getActivity().getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
            sendSmsIntent(contacts);
        } else {
            Toaster.toastLong(R.string.sms_not_supported);
        }

    }

    /**
     * Requires a network connection before it opens the phone-number screen. The request code 105
     * is the one onActivityResult waits for to switch from the bind prompt to the contact list.
     */
    private void startBindPhone(){
        if (getActivity() != null) {
            if(!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unknown);
                return;
            }
            Bundle args = new Bundle();
            args.putInt("bind_source", 5);
            FragmentUtils.navigateToInNewActivityForResult(InviteContactsFragment.this,
                    new FillInPhoneNumberFragment(), args, 105);
        }
    }

    /**
     * Returns null when there are no recommendations. Otherwise it reads the phone book with the
     * same number normalization as loadContacts and keeps the recommended users whose mobile
     * number is in it, each with its phone-book name as phone name.
     */
    private List<ContactInfo> loadRecommendContacts(){
        List<ContactInfo> result = null;
        if(CollectionUtils.isEmpty(recommendList))
            return result;
        result = new ArrayList<ContactInfo>();
        Map<String, ContactInfo> map = new LinkedHashMap<String, ContactInfo>();
        try {
            Cursor cursor = AppContext.getContext().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            phoneProjection, null, null, phoneSortOrder);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    number = NumberUtils.getPhoneNumbers(number);
                    if (!TextUtils.isEmpty(number)) {
                        if (number.startsWith("86")) {
                            number = number.substring(2);
                        }
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setPhoneNumber(number);
                        contactInfo.setDisplayName(cursor.getString(1));
                        contactInfo.setId(number);
                        map.put(number, contactInfo);
                    }

                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(RecommendInternalInfo item : recommendList){
            if(item == null || item.getUser() == null )
                continue;
            MobileInfo mobileInfo = getMobileInfo(item.getUser());
            if(mobileInfo == null || TextUtils.isEmpty(mobileInfo.getMobile()))
                continue;
            // Matching is an exact key lookup on the normalized number, so a recommendation whose
            // mobile is stored with a prefix the phone book lacks is skipped.
            if(!map.containsKey(mobileInfo.getMobile()))
                continue;
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setPhoneNumber(mobileInfo.getMobile());
                contactInfo.setUser(item.getUser());
                contactInfo.setDisplayName(item.getUser().getName());
                contactInfo.setPhoneName(map.get(mobileInfo.getMobile()).getDisplayName());
                // As in parseInternalResponse, only users the UserStore already holds are
                // refreshed.
                if(UserStore.getInstance().get(contactInfo.getUser().getId()) != null){
                    UserStore.getInstance().put(contactInfo.getUser().getId(), contactInfo.getUser());
                }
                result.add(contactInfo);
        }
        return result;
    }

    /**
     * Builds one "smsto:" URI listing every selected number, separated by commas; for example, two
     * contacts give "smsto:111,222". The invite template goes in the sms_body extra, and an empty
     * map returns without doing anything.
     */
    private void sendSmsIntent(HashMap<String, ContactInfo> contactInfoMap){
        if(CollectionUtils.isEmpty(contactInfoMap)){return;}
        StringBuilder recipients = new StringBuilder();
        recipients.append("smsto:");
        int i = 0;
        for(ContactInfo contactInfo : contactInfoMap.values()){
            if(i>0){
                recipients.append(",");
            }
            recipients.append(contactInfo.getPhoneNumber());
            i ++;
        }
        String number = recipients.toString();
        Uri uri = Uri.parse(number);
        // The selection is cleared before the SMS app is launched, so it is gone even when
        // starting the activity throws and the exception is swallowed.
        clearSelection();
        try{
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            it.putExtra("sms_body", inviteTemplate);
            startActivity(it);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static InviteContactsFragment newInstance(Bundle data) {
        InviteContactsFragment fragment = new InviteContactsFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Attaches the adapter, and on the first creation of a bound fragment starts the contact chain
     * with the loading footer shown. Otherwise it only refreshes the empty view.
     */
    @Override
    protected void bindAdapterAndLoad(){
        if (pullListView != null) {
            pullListView.getRefreshableView().setAdapter(getContactAdapter());
            if (isMobileBound() && isFirstCreated()) {
                pullListView.showLoadMoreView(true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("deliverOnly", false);
                getActivity().getSupportLoaderManager().restartLoader(
                        R.id.contact_query, bundle, new ContactsLoaderCallbacks());
            } else {
                updateEmptyView();
            }
        }
    }

    @Override
    protected void clearLoadState(){

    }

    @Override
    protected void updateEmptyView(){
        if(getContactAdapter().getCount() == 0){
            emptyText.setText(R.string.no_contacts);
            emptyText.setVisibility(View.VISIBLE);

        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Both loading and paging map to the recommendation fetch; the contact chain is started from
     * bindAdapterAndLoad, onActivityResult and reloadData.
     */
    @Override
    protected void constructAndPerformRequest(boolean loadMore, boolean clearDb){
        fetchRecommendInternal();

    }

    @Override
    protected void bindItemClickListener(){
        if (pullListView != null) {
            AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions include header views, so the offset is subtracted. For
                    // example, with one header, position 3 maps to adapter item 2.
                    int offset = getListHeaderViewsCount();
                    if (position >= 0 && position < getContactAdapter().getCount() + offset) {
                        ContactInfo contactInfo = (ContactInfo) getContactAdapter().getItem(position - offset);
                        if(contactInfo != null){
                            // Registered users open their profile and are marked read; plain phone
                            // contacts toggle their invite selection.
                            if(contactInfo.getUser() != null){
                                contactInfo.setUnread(false);
                                getUserLinkClickListener().onClick(contactInfo.getUser());
                            } else {
                                updateSelect(contactInfo);
                            }
                        }
                    }
                }};
            pullListView.getRefreshableView().setOnItemClickListener(l);
        }
    }

    @Override
    protected void refreshList(){
        reloadData();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.bind_contact_phone_title);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getContactAdapter();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_invite_friends_list;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    /**
     * A successful result for request 105 means a number was bound, so the prompt is swapped for
     * the list and the contact chain is started, just as bindAdapterAndLoad does for an already
     * bound account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 105:
                if (getActivity() != null && resultCode == Activity.RESULT_OK) {
                    mobileBound = true;
                    doBindLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                    pullListView.showLoadMoreView(true);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("deliverOnly",false);
                    getActivity().getSupportLoaderManager().restartLoader(
                            R.id.contact_query, bundle, new ContactsLoaderCallbacks());
                }
                break;

            default:
                break;

        }
    }

    /**
     * Both the bind button and the action-bar compose button are routed through this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.do_bind:
                startBindPhone();
                break;
            case R.id.actionbar_compose:
                inviteBySms(selectedContacts);
                break;
            default:
                break;
        }
    }

    /**
     * The bind status is read here, before onCreateView, because setupBindView depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkBindStatus();
        inviteHelper = new InviteHelper();
        inviteTemplate = inviteHelper.getTemplate("invite.mobile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        doBindLayout = (LinearLayout) layout.findViewById(R.id.do_bind_layout);
        doBindContent = (TextView) layout.findViewById(R.id.do_bind_content);
        doBindButton = (TextView) layout.findViewById(R.id.do_bind);
        setupBindView();
        if (!TextUtils.isEmpty(presetKeyword)) {
            searchInput.setText(presetKeyword);
        }
        return layout;
    }

    /**
     * Each keystroke stores the keyword and restarts the search loader, which replaces any earlier
     * search loader with this id. Without a bound number the keyword is stored but no search runs.
     */
    @Override
    protected void onSearchTextChanged(){
        setKeyWord(searchInput.getText().toString());
        if(isMobileBound()){
            Bundle bundle = new Bundle();
            bundle.putBoolean("deliverOnly", false);
            getActivity().getSupportLoaderManager().restartLoader(
                    R.id.contact_search, bundle,
                    new SearchLoaderCallbacks());
        }
    }

    @Override
    public void refreshView(AudioInfo audioInfo) {
        if (isResumed() && getContactAdapter() != null) {
            getContactAdapter().notifyDataSetChanged();
        }
    }

    protected boolean isMobileBound(){
        return mobileBound;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * The activity-level invite button is taken over each time this page becomes visible. A fresh
     * click listener is attached and the label is updated to this page's selection.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            inviteButton = (ActionbarButton) getActivity().findViewById(R.id.invite_button);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteBySms(selectedContacts);
                }
            });
            updateInviteButton();
        } else {
            inviteButton = null;
        }
    }

    /**
     * With no bound number the list is hidden, the bind prompt is shown, and its button is wired
     * to onClick; with a bound number the list is shown and the prompt is hidden.
     */
    protected void setupBindView(){
        doBindContent.setText(AppContext
                .getString(R.string.unbind_mobile_content));
        if (!isMobileBound()) {
            listLayout.setVisibility(View.GONE);
            doBindLayout.setVisibility(View.VISIBLE);
            doBindButton.setOnClickListener(this);
            pullListView.showLoadMoreView(false);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            doBindLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both the map and the selected flag on every item in the adapter, so the list and the
     * button count agree after an invite.
     */
    protected void clearSelection(){
        selectedContacts.clear();
        for(ContactInfo contactInfo : getContactAdapter().getList()) {
            contactInfo.setSelected(false);
        }
        updateInviteButton();
        getContactAdapter().notifyDataSetChanged();
    }
 
    /**
     * Deselecting always succeeds. Selecting requires a number that passes
     * Utils.isMobileStrictValid; otherwise a toast is shown and the contact stays unselected.
     */
    public void updateSelect(ContactInfo contactInfo) {
        if(contactInfo.isSelected()){
            contactInfo.setSelected(false);
            selectedContacts.remove(contactInfo.getPhoneNumber());
        } else {
            if(Utils.isMobileStrictValid(contactInfo.getPhoneNumber())){
                contactInfo.setSelected(true);
                selectedContacts.put(contactInfo.getPhoneNumber(), contactInfo);
            } else {
                Toaster.toastLong(R.string.mobile_no_valid);
            }
        }
        updateInviteButton();
        getContactAdapter().notifyDataSetChanged();
    }

     /**
      * Created on first use, so the adapter exists before bindAdapterAndLoad and the loader
      * callbacks touch it.
      */
     protected InviteContactsAdapter getContactAdapter() {
        if (contactAdapter == null) {
            contactAdapter = new InviteContactsAdapter(this, getActivity());
        }
        return contactAdapter;
    }

    /**
     * Registers the contact, matching and search loaders with null args, which leaves each
     * ContactsLoader at its default; the real loads are started later through restartLoader with
     * deliverOnly set to false.
     */
    @Override
    protected void initLoaders() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(
                R.id.contact_query, null, new ContactsLoaderCallbacks());
            getActivity().getSupportLoaderManager().initLoader(
                    R.id.fetch_internal, null, new FilterLoaderCallbacks());
            getActivity().getSupportLoaderManager().initLoader(
                    R.id.contact_search, null,
                    new SearchLoaderCallbacks());

        }
    }

}
