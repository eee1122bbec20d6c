/*
 * Builds one list of invite and recommendation entries for a user from two API endpoints, filtered
 * against the device's contacts. With phone permission, each contact's normalized number and
 * display name is read into a list first. An entry whose user has a non-empty mobile number is
 * kept only if some contact matches it, and the matching contacts' names are attached.
 * Recommendations whose user id already appears among the kept inviters are dropped. The first
 * kept entry of each group is flagged as a separator with its own heading, and the recommendations
 * are appended after the inviters.
 */
package me.papa.utils;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiResponseHelper;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.InviteAndRecommendInfo;
import me.papa.model.MobileInfo;
import me.papa.model.PhoneInfo;
import me.papa.model.UserInfo;
import me.papa.service.CustomObjectMapper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class InviteAndInternalUtil {

    /**
     * Returns the inviters with the recommendations appended; the list is empty, not null, when
     * both requests fail or yield nothing. When hasPhonePermission is false, cursorPhoneList stays
     * null, but every loop over it is guarded by the same flag, so it is never touched.
     */
    public static List getInviteAndRecommendList(String user, boolean hasPhonePermission) {
        List<PhoneInfo> cursorPhoneList = null;
        if (hasPhonePermission) {
            // Only two columns are requested, so getString(0) below is the number and getString(1)
            // is the display name.
            Cursor phones = AppContext.getContext().getContentResolver()
                    .query(Phone.CONTENT_URI, new String[] {
                            Phone.NUMBER, Phone.DISPLAY_NAME
                    }, null, null, null);
            cursorPhoneList = new ArrayList<PhoneInfo>();
            if (phones != null) {
                while (phones.moveToNext()) {
                    // The raw number is passed through NumberUtils.getPhoneNumbers, and contacts
                    // whose result is empty are skipped.
                    String phoneNumber = NumberUtils.getPhoneNumbers(phones
                            .getString(0));
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // A leading "86" is stripped, so "86123" is stored as "123"; any number
                        // starting with those digits is cut the same way.
                        if (phoneNumber.startsWith("86")) {
                            phoneNumber = phoneNumber.substring(2);
                        }
                        PhoneInfo phoneInfo = new PhoneInfo();
                        phoneInfo.setPhoneNumber(phoneNumber);
                        phoneInfo.setDisplayName(phones.getString(1));
                        cursorPhoneList.add(phoneInfo);
                    }
                }
                // The cursor is closed only when the query returned one.
                phones.close();
            }
        }

        // These same parameters, count 40 and the user, are sent again with the recommend request
        // below.
        RequestParams requestParams = new RequestParams();
        requestParams.put("count", "40");
        requestParams.put("user", user);
        HttpResponse response = ApiResponseHelper.get(
                ApiUrlHelper.expandPath("invite/inviters"), requestParams);

        List<InviteAndRecommendInfo> inviters = new ArrayList<InviteAndRecommendInfo>();
        // This flag is never reassigned, so the first kept inviter always gets the separator.
        boolean needInsertContactsSeperator = true;
        CustomObjectMapper objMapper = CustomObjectMapper.getInstance(AppContext.getContext());

        if (ApiResponseHelper.isSuccessful(response)) {
            HttpEntity entity = response.getEntity();
            try {
                // The whole body is read into a tree, then its "response" child is serialized
                // again and streamed, so the array's elements can be mapped one at a time.
                JsonNode jsonNode = objMapper.readValue(
                        EntityUtils.toString(entity), JsonNode.class);
                if (jsonNode != null) {
                    JsonFactory factory = new JsonFactory();
                    JsonParser jp = factory.createJsonParser(jsonNode.get(
                            "response").toString());
                    jp.nextToken(); // will return
                                    // JsonToken.START_ARRAY
                    JsonToken jsonToken = jp.nextToken();
                    long time1 = System.currentTimeMillis();
                    boolean firstInviter = true;
                    // After readValue, the parser rests on the element's closing brace, so the
                    // nextToken call at the end of the loop gives either the next START_OBJECT or
                    // END_ARRAY, and END_ARRAY ends the loop.
                    while (jsonToken == JsonToken.START_OBJECT) {
                        // 循环一次，解析出一个用户的信息
                        InviteAndRecommendInfo inviter = objMapper.readValue(jp,
                                InviteAndRecommendInfo.class);
                        // Despite its name, hasExisted becomes true only when the user has a
                        // non-empty mobile number and no contact matches it; such inviters are
                        // dropped. Entries without mobile info, or without phone permission, are
                        // always kept.
                        boolean hasExisted = false;
                        MobileInfo mobileInfo = getMobileInfo(inviter.getUser());
                        if (hasPhonePermission && mobileInfo != null) {
                            if (!TextUtils.isEmpty(mobileInfo.getMobile())) {
                                // Several contacts can share the same number, so every matching
                                // display name is collected.
                                List<String> phoneNames = new ArrayList<String>(1);
                                for (PhoneInfo phoneInfo : cursorPhoneList) {
                                    if (Utils.isSamePhoneNumber(
                                            phoneInfo.getPhoneNumber(),
                                            mobileInfo.getMobile())) {
                                        phoneNames.add(phoneInfo.getDisplayName());
                                    }
                                }
                                if (phoneNames.size() > 0) {
                                    inviter.setPhoneNames(phoneNames);
                                    hasExisted = false;
                                } else {
                                    hasExisted = true;
                                }
                            }
                        }
                        if (!hasExisted) {
                            // firstInviter changes only after an entry is actually added, so
                            // dropped entries never take the separator.
                            if (firstInviter && needInsertContactsSeperator) {
                                inviter.setSeperator(true);
                                inviter.setSeperatorText(AppContext.getContext()
                                        .getResources()
                                        .getString(R.string.recommend_friends));
                            }
                            inviters.add(inviter);
                            firstInviter = false;
                        }
                        jsonToken = jp.nextToken();
                    }
                }
            } catch (ParseException e) {
                // A parse or read failure ends this section, keeping the inviters already added,
                // and the recommend request below still runs.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        HttpResponse recommendResponse = ApiResponseHelper.get(
                ApiUrlHelper.expandPath("recommend/internal"), requestParams);

        List<InviteAndRecommendInfo> recommends = new ArrayList<InviteAndRecommendInfo>();
        if (ApiResponseHelper.isSuccessful(recommendResponse)) {
            HttpEntity entity = recommendResponse.getEntity();
            try {
                JsonNode jsonNode = objMapper.readValue(
                        EntityUtils.toString(entity), JsonNode.class);
                if (jsonNode != null) {
                    JsonFactory factory = new JsonFactory();
                    JsonParser jp = factory.createJsonParser(jsonNode.get(
                            "response").toString());
                    jp.nextToken(); // will return
                                    // JsonToken.START_ARRAY
                    JsonToken jsonToken = jp.nextToken();
                    long time1 = System.currentTimeMillis();
                    boolean firstRecommend = true;
                    while (jsonToken == JsonToken.START_OBJECT) {
                        // 循环一次，解析出一个用户的信息
                        InviteAndRecommendInfo recommend = objMapper.readValue(jp,
                                InviteAndRecommendInfo.class);
                        // Only the inviters list is checked for duplicates, so two recommends with
                        // the same user id are both kept.
                        boolean hasExisted = false;
                        // 去除已存在邀请列表的人
                        for (InviteAndRecommendInfo existInviter : inviters) {
                            if (StringUtils.equals(existInviter.getUser().getId(), recommend.getUser().getId())) {
                                hasExisted = true;
                                break;
                            }
                        }

                        if (!hasExisted) {
                            MobileInfo mobileInfo = getMobileInfo(recommend.getUser());
                            if (hasPhonePermission && mobileInfo != null) {
                                if (!TextUtils.isEmpty(mobileInfo.getMobile())) {
                                    List<String> phoneNames = new ArrayList<String>(1);
                                    for (PhoneInfo phoneInfo : cursorPhoneList) {
                                        if (Utils.isSamePhoneNumber(
                                                phoneInfo.getPhoneNumber(),
                                                mobileInfo.getMobile())) {
                                            phoneNames.add(phoneInfo.getDisplayName());
                                        }
                                    }
                                    // The same contact rule as for inviters: with a non-empty
                                    // mobile and no matching contact, the recommend is dropped.
                                    if (phoneNames.size() > 0) {
                                        recommend.setPhoneNames(phoneNames);
                                    } else {
                                        hasExisted = true;
                                    }
                                }
                            }
                            if (!hasExisted) {
                                // The first kept recommend gets a separator with a different
                                // heading resource from the inviters' one.
                                if (firstRecommend) {
                                    recommend.setSeperator(true);
                                    recommend.setSeperatorText(AppContext.getContext()
                                            .getResources()
                                            .getString(
                                                    R.string.recommend_friends_UBIS));
                                }
                                recommends.add(recommend);
                                firstRecommend = false;
                            }
                        }

                        jsonToken = jp.nextToken();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The result order is inviters first, then recommends, each group starting with its
        // separator entry when it has any.
        inviters.addAll(recommends);
        return inviters;
    }

    /**
     * Returns the user's extra mobile info, or null when the user, its extra, or the mobile is
     * null.
     */
    private static MobileInfo getMobileInfo(UserInfo user) {
        MobileInfo mobileInfo = null;
        if (user != null) {
            if (user.getExtra() != null) {
                if (user.getExtra().getMobile() != null) {
                    mobileInfo = user.getExtra().getMobile();
                }
            }
        }
        return mobileInfo;
    }

}
