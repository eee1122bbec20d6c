/*
 * Builds the lists of people offered for following or inviting by calling two backend endpoints
 * and stream-parsing their JSON replies with Jackson. Each fetched entry can be filtered against
 * the device address book, which is read at most once per instance into a phone-to-name map.
 * Entries whose user is already cached in UserStore replace that cached copy. fetchInviters and
 * fetchInviteMap record each kept user id in an instance set that fetchRecommendations reads to
 * drop those users, so readContactsAndConstructInviteList must fetch inviters before
 * recommendations. The combined list can then be followed with one POST to the relation endpoint.
 */
package me.papa.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.InternalInfo;
import me.papa.model.InternalInfo.ConnectType;
import me.papa.model.MobileInfo;
import me.papa.model.ParamsInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;

public class InternalUtil {

    public static final String TAG = "InternalUtil";

    // cache phone number/name for the time being
    private HashMap<String,String> phoneNameMap  = null;

    // connected user ids
    private HashSet<String> connectedUserIds = null;

    /**
     * read contact names (so that it is possible to match db and do the displaying)
     * @return contact map
     */
    private HashMap<String,String> readContactNames () {
        // key on user phone number
        HashMap<String,String> nameMap = new HashMap<String,String>();

        ContentResolver cr;
        // Any failure during the query or the row loop is swallowed, so the caller gets whatever
        // rows were read before it, possibly an empty map.
        try {
            cr = AppContext.getContext().getContentResolver();
            // Only the number and display name columns are requested, so in the loop column 0 is
            // the raw number and column 1 the name.
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                    null,
                    null,
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The number is normalised first and then a leading 86 country code is cut,
                    // e.g. a normalised 8613800000000 is stored under 13800000000, so keys match
                    // mobiles held as local numbers. Rows whose normalised number is empty are
                    // dropped, and when two contacts share a number the later row's name wins.
                    String formattedPhone = NumberUtils.getPhoneNumbers(cursor.getString(0));
                    if(!TextUtils.isEmpty(formattedPhone)){
                        if(formattedPhone.startsWith("86")){
                            formattedPhone = formattedPhone.substring(2);
                        }
                        nameMap.put(formattedPhone, cursor.getString(1));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return nameMap;
    }

    /**
     * fetch inviters
     * @param params request params
     * @return list of invites
     */
    private List<InternalInfo> fetchInviters (RequestParams params, boolean matchPhone) {
        // The list is always returned, never null: empty for a missing or error response, partial
        // when parsing stops midway, since every catch below only logs.
        List<InternalInfo> inviters = new ArrayList<InternalInfo>();
        String url = ApiUrlHelper.expandPath("invite/inviters");
        HttpResponse response = ApiHttpClient.getInstance().get(url, params);
        InputStream inputStream = null;

        if (response == null) {
            return inviters;
        }

        try {
            if (NetworkUtil.isResponseError(response)) {
                HttpEntity errorEntity = response.getEntity();
                // The error body is consumed so the connection is released before the empty list
                // is returned.
                EntityUtils.consume(errorEntity);
                return inviters;
            } else {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(inputStream);

                // Walks the top-level object token by token; for any field other than response,
                // skipChildren below jumps over a nested object or array, so only the response
                // array is turned into entries.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();

                    if (fieldName != null) {
                        if ("response".equals(fieldName) && jp.nextToken() != JsonToken.VALUE_NULL) {
                            // The condition moves from the field name onto the value. Each nextToken below
                            // then lands on one element's start for fromJsonParser.

                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                InternalInfo internalInfo = InternalInfo.fromJsonParser(jp);
                                if (internalInfo != null) {
                                    // With matchPhone, an inviter whose mobile is known but
                                    // missing from the address book is dropped; one without any
                                    // mobile is kept with no phone name set.
                                    if(matchPhone){
                                        // get mobile to match phone name
                                        MobileInfo mobileInfo = extractMobile(internalInfo.getUser());
                                        if (mobileInfo != null && !TextUtils.isEmpty(mobileInfo.getMobile())) {
                                            // cant find in name - skip
                                            String name = getPhoneNameMap().get(mobileInfo.getMobile());
                                            // continue moves straight to the next array element,
                                            // so the dropped entry is neither stored, nor recorded
                                            // as connected, nor returned.
                                            if(TextUtils.isEmpty(name)){
                                                continue;
                                            }
                                            internalInfo.setPhoneName(name);
                                        }
                                    }

                                    // update user store
                                    UserInfo userInfo = (UserInfo) UserStore.getInstance().get(internalInfo.getUser().getId());
                                    // The store is refreshed only for users it already holds,
                                    // swapping the cached copy for the fetched one; users it does
                                    // not hold are not added.
                                    if(userInfo != null){
                                        UserStore.getInstance().put(internalInfo.getUser().getId(), internalInfo.getUser());
                                    }
                                    // cache connected user ids
                                    getConnectedUserIds().add(internalInfo.getUser().getId());
                                    // Because the id was just recorded in connectedUserIds, a
                                    // later fetchRecommendations call with skipConnected leaves
                                    // this user out.
                                    inviters.add(internalInfo);
                                }
                            }
                        }
                        // After the response array this does nothing, since the current token is
                        // then its END_ARRAY.
                        jp.skipChildren();
                    }
                }
                jp.close();
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return inviters;
    }

    /**
     * fetch internal recommendations
     * @param params request params
     * @param skipConnected should we skip users already connected to?
     * @return list of recommendations
     */
    private List<InternalInfo> fetchRecommendations (RequestParams params, boolean matchPhone, boolean skipConnected) {
        // Same request and streaming parse as fetchInviters but against the recommend/internal
        // path; every exception ends parsing silently and the entries parsed so far are still
        // returned and tagged.
        List<InternalInfo> users = new ArrayList<InternalInfo>();

        String url = ApiUrlHelper.expandPath("recommend/internal");
        HttpResponse response = ApiHttpClient.getInstance().get(url, params);
        InputStream inputStream = null;

        if (response == null) {
            return users;
        }

        try {
            if (NetworkUtil.isResponseError(response)) {
                HttpEntity errorEntity = response.getEntity();
                EntityUtils.consume(errorEntity);
                return users;
            } else {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(inputStream);
                long current1 = 0l, current3 = 0l, current2 = 0l, parseTime1 = 0l;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();

                    if (fieldName != null) {
                        if ("response".equals(fieldName) && jp.nextToken() != JsonToken.VALUE_NULL) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                 current3 = System.currentTimeMillis();
                                InternalInfo internalInfo = InternalInfo.fromJsonParser(jp);
                                parseTime1 = System.currentTimeMillis() - current3;
                                current1+= parseTime1;
                                // Filters run in order: already-connected users first, only when
                                // skipConnected is true, then the address book match. Unlike
                                // fetchInviters, kept recommendations are not added to
                                // connectedUserIds.
                                if (internalInfo != null) {
                                    // exclude friends - already connected
                                    if(skipConnected && getConnectedUserIds().contains(internalInfo.getUser().getId())){
                                        continue;
                                    }
                                    // only valid info can pass through (only if saved with phone name)
                                    MobileInfo mobileInfo = extractMobile(internalInfo.getUser());
                                    // Entries with no mobile pass even when matchPhone is set;
                                    // only a mobile absent from the contacts causes a skip.
                                    if(matchPhone) {
                                        if (mobileInfo != null && !TextUtils.isEmpty(mobileInfo.getMobile())) {
                                            // cant find in name - skip
                                            String name = getPhoneNameMap().get(mobileInfo.getMobile());
                                            if (TextUtils.isEmpty(name)) {
                                                continue;
                                            }
                                            internalInfo.setPhoneName(name);
                                        }
                                    }

                                    // update user store
                                     current2 = System.currentTimeMillis();
                                    UserInfo userInfo = (UserInfo) UserStore.getInstance().get(internalInfo.getUser().getId());
                                    if(userInfo != null){
                                        UserStore.getInstance().put(internalInfo.getUser().getId(), internalInfo.getUser());
                                    }
                                    parseTime1 = System.currentTimeMillis() - current2;
                                    current2+=parseTime1;
                                    users.add(internalInfo);
                                }
                            }
                        }

                        jp.skipChildren();
                    }
                }

                jp.close();
            }
        } catch (JsonParseException e) {
            // keep what was parsed so far
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // update separator text
        if(!CollectionUtils.isEmpty(users)){
            // Only the first kept recommendation is flagged as a separator carrying the internal
            // separator text, marking where recommendations begin after any inviters; nothing is
            // flagged when no entry survived.
            users.get(0).setSeperator(true);
            users.get(0).setSeperatorText(AppContext.getString(R.string.papa_internal_separator_text));
        }
        return users;
    }

    /**
     * extract mobile info from user info
     * @param user user info to be examined
     * @return mobile info or null
     */
    private MobileInfo extractMobile (UserInfo user) {
        // try to get mobile info
        if ((user == null) || (user.getExtra() == null) || (user.getExtra().getMobile() == null)) {
            // Returns null when the user, its extra data or its mobile is missing, so callers test
            // one value instead of the whole chain.
            return null;
        }
        return user.getExtra().getMobile();
    }

    /**
     * toggle follow state of users
     * @param internalInfos list of internal info
     */
    private void toggleFollowUsers (List<InternalInfo> internalInfos) {

        RequestParams params = new RequestParams();

        List<ParamsInfo> paramsInfoList = new ArrayList<ParamsInfo>();
        // Each entry with a user id has its followed flag flipped rather than set, so an
        // already-followed user becomes unfollowed locally; the stored copy is replaced and the id
        // added as a repeated user parameter.
        for (InternalInfo internalInfo : internalInfos) {
            // skip illegal user
            if(!hasUserId(internalInfo)){
                continue;
            }
            UserInfo user = internalInfo.getUser();
            user.setFollowed(!user.getFollowed());
            UserStore.getInstance().put(user.getId(), user);
            paramsInfoList.add(new ParamsInfo("user", user.getId()));
        }

        // If no entry had an id the parameter list is empty, but the request below is still sent.
        params.put(paramsInfoList);

        String url = ApiUrlHelper.expandPath("relation");

        // All ids go in a single POST; the reply is only consumed to free the connection, and a
        // null or error response leaves the local flags already flipped.
        HttpResponse response = ApiHttpClient.getInstance().post(url, params);

        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private HashMap<String, String> getPhoneNameMap() {
        // The contacts query runs on first use only, so it happens at most once per instance and
        // only when matchPhone filtering needs a name.
        if(phoneNameMap == null) {
            phoneNameMap = readContactNames();
        }
        return phoneNameMap;
    }

    private HashSet<String> getConnectedUserIds() {
        // Created lazily so the fetch methods can add ids without a null check.
        if(connectedUserIds == null) {
            connectedUserIds = new HashSet<String>();
        }
        return connectedUserIds;
    }

    /**
     * Fetches up to 500 recommendations for lastId and groups the unread ones by connection type.
     * The three lists are put only after the whole reply is read, so a null or error response or a
     * parse failure yields an empty map. Otherwise the Weibo and Mobile lists each end with an
     * extra current-user entry while the QQ list gets none; e.g. two unread Weibo users and one
     * read mobile user give Weibo 3 entries, Mobile 1 and QQ 0.
     */
    public Map<ConnectType,List<InternalInfo>> fetchInviteMap(String lastId, boolean matchPhone){
        Map<InternalInfo.ConnectType, List<InternalInfo>> inviteMaps = new HashMap<ConnectType, List<InternalInfo>>();
        RequestParams params = new RequestParams();
        params.put("count", "500");
        params.put("user", lastId);
        String url = ApiUrlHelper.expandPath("recommend/internal");
        HttpResponse response = ApiHttpClient.getInstance().get(url, params);
        InputStream inputStream = null;

        if (response == null) {
            return inviteMaps;
        }

        try {
            if (NetworkUtil.isResponseError(response)) {
                HttpEntity errorEntity = response.getEntity();
                EntityUtils.consume(errorEntity);
            } else {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(inputStream);

                List<InternalInfo> weiboList = new ArrayList<InternalInfo>();
                List<InternalInfo> qqList = new ArrayList<InternalInfo>();
                List<InternalInfo> phoneList = new ArrayList<InternalInfo>();

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();

                    if (fieldName != null) {
                        if ("response".equals(fieldName) && jp.nextToken() != JsonToken.VALUE_NULL) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                InternalInfo internalInfo = InternalInfo.fromJsonParser(jp);
                                if (internalInfo != null) {
                                    // Same address book rule as the other fetches: a known mobile
                                    // without a contact name drops the entry before any other
                                    // step.
                                    if(matchPhone){

                                        // get mobile to match phone name
                                        MobileInfo mobileInfo = extractMobile(internalInfo.getUser());
                                        if (mobileInfo != null && !TextUtils.isEmpty(mobileInfo.getMobile())) {
                                            // cant find in name - skip
                                            String name = getPhoneNameMap().get(mobileInfo.getMobile());
                                            if(TextUtils.isEmpty(name)){
                                                continue;
                                            }
                                            internalInfo.setPhoneName(name);
                                        }
                                    }
                                    // update user store
                                    UserInfo userInfo = (UserInfo) UserStore.getInstance().get(internalInfo.getUser().getId());
                                    if(userInfo != null){
                                        UserStore.getInstance().put(internalInfo.getUser().getId(), internalInfo.getUser());
                                    }
                                    // cache connected user ids
                                    getConnectedUserIds().add(internalInfo.getUser().getId());
                                    // Read entries still refresh the store and are recorded as
                                    // connected, but are left out of every list.
                                    if(internalInfo.getUnread()){
                                        // valueOf needs the exact constant name; an unknown or
                                        // null type throws, the generic catch ends the parse
                                        // before the lists are put, and the map comes back empty.
                                        // Constants other than the three handled are ignored.
                                        ConnectType connectType = ConnectType.valueOf(internalInfo.getConnectType());
                                        switch (connectType){
                                            case Weibo:
                                                weiboList.add(internalInfo);
                                                break;
                                            case QqConnect:
                                                qqList.add(internalInfo);
                                                break;
                                            case Mobile:
                                                phoneList.add(internalInfo);
                                                break;
                                        }
                                    }
                                }

                            }
                        }

                        jp.skipChildren();
                    }
                }

                // These entries carry no fetched data, only the current user and the unread flag,
                // and are appended after the real entries of their list.
                InternalInfo weiboHeader = new InternalInfo();
                weiboHeader.setUnread(true);
                weiboHeader.setUser(AuthHelper.getInstance().getCurrentUser());
                weiboList.add(weiboHeader);


                InternalInfo phoneHeader = new InternalInfo();
                phoneHeader.setUnread(true);
                phoneHeader.setUser(AuthHelper.getInstance().getCurrentUser());
                phoneList.add(phoneHeader);

                inviteMaps.put(ConnectType.Mobile, phoneList);
                inviteMaps.put(ConnectType.QqConnect, qqList);
                inviteMaps.put(ConnectType.Weibo, weiboList);



                jp.close();
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return inviteMaps;
    }

    /**
     * do we have user id in the user?
     * @param internalInfo user
     */
    public boolean hasUserId(InternalInfo internalInfo){
        // True only when the info, its user and a non-empty id all exist; toggleFollowUsers uses
        // it to skip entries it cannot send.
        return (internalInfo != null && internalInfo.getUser() != null && !TextUtils.isEmpty(internalInfo.getUser().getId()));
    }

    /**
     * read contacts and construct invite list
     * @param lastId last id
     * @param matchPhone should match phone
     * @param followUsers do we follow the users
     * @return list of invitations
     */
    public List<InternalInfo> readContactsAndConstructInviteList (String lastId, boolean matchPhone, boolean followUsers) {
        List<InternalInfo> internalInfos = null;
        // An empty or null lastId returns a new empty list without any request.
        if(TextUtils.isEmpty(lastId)){
            return new ArrayList<InternalInfo>();
        }
        RequestParams requestParams = new RequestParams();
        // The same params, count 500 and user lastId, are sent to both endpoints below.
        requestParams.put("count", "500");
        requestParams.put("user", lastId);
        // Inviters must be fetched first: they fill connectedUserIds, which the recommendation
        // call then uses to drop duplicates. fetchInviters never returns null, so the calls below
        // need no null check.
        internalInfos = fetchInviters(requestParams, matchPhone);
        boolean followInviters = false;
        // Duplicate skipping is enabled only when at least one inviter came back, and the first
        // inviter gets the invited heading; e.g. 2 inviters plus 5 recommendations sharing one
        // user, all passing the phone match, give 2 + 4 = 6 entries.
        if(!CollectionUtils.isEmpty(internalInfos)){
            internalInfos.get(0).setSeperator(true);
            internalInfos.get(0).setSeperatorText(AppContext.getString(R.string.invited_separator_text));
            followInviters = true;
        }
        internalInfos.addAll(fetchRecommendations(requestParams, matchPhone, followInviters));

        // follow all users fetched
        if(followUsers && !CollectionUtils.isEmpty(internalInfos)){
            // Following covers the whole combined list, inviters included, and flips each user's
            // current followed state.
            toggleFollowUsers(internalInfos);
        }
        return internalInfos;
    }

    public List<InternalInfo> buildList(String lastId, boolean matchPhone, boolean followUsers) {
        // Plain alias with identical arguments and result.
        return readContactsAndConstructInviteList(lastId, matchPhone, followUsers);
    }
}
