/*
 * Helpers for the invite flow: download an image into a Bitmap, ask the backend for invite link
 * data for the chosen invitees, and look up a locally stored message template by type. The network
 * methods return null instead of throwing when the request, status or body fails, so callers must
 * check the result. loadBitmap and getInviteText are plain aliases of downBitmap and getTemplate.
 */
package me.papa.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.ContactInfo;
import me.papa.model.InviteInfo;
import me.papa.model.InviteUrlInfo;
import me.papa.model.Invitee;
import me.papa.model.ParamsInfo;
import me.papa.service.CustomObjectMapper;

public class InviteHelper {

    /**
     * download bitmap
     * @param imageUrl image url
     * @return downloaded bitmap
     */
    public Bitmap downBitmap(String imageUrl) {
        // Stays null for a missing or error response, an entity without content, an undecodable
        // image, or any caught exception, including OutOfMemoryError while decoding a large image.
        Bitmap result = null;
        InputStream in = null ;
        try {
            HttpResponse response = ApiHttpClient.getInstance().get(imageUrl);

            if (response == null) {
                return result;
            }

            if (NetworkUtil.isResponseError(response)) {
                HttpEntity errorEntity = response.getEntity();
                EntityUtils.consume(errorEntity);
                return result;
            }

            HttpEntity entity = response.getEntity();

            if (entity == null || entity.getContent() == null) {
                return result;
            }

            in = new BufferedInputStream(entity.getContent(), 8192);
            // decodeStream itself returns null when the bytes are not a decodable image; the
            // content is read through an 8192-byte buffer.
            result = BitmapFactory.decodeStream(in);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path once opened; a close failure is ignored because
            // the result is already decided.
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * get invite url - the function fetches backend for url and owner will then construct url
     * @param selectedInies current selected
     * @param userId id sent as the audio parameter
     * @param message text sent when no audio is given
     * @param type backend to return the type
     * @return invite url
     */
    public InviteUrlInfo getInviteUrl (HashMap<String,InviteInfo> selectedInies, String userId, String message, String type) {

        RequestParams params = new RequestParams();
        // audio takes precedence: text is sent only when userId is null and message is non-empty,
        // so passing both sends just the audio id, and passing neither sends only type and
        // invitees.
        if(userId != null){
            params.put("audio", userId);
        }
        else if(!TextUtils.isEmpty(message)){
            params.put("text", message);
        }
        params.put("type", type);
        if(!CollectionUtils.isEmpty(selectedInies)){
            List<ParamsInfo> paramsInfos = new ArrayList<ParamsInfo>();
            // Each selected invitee becomes a repeated invitee parameter: contacts are sent by
            // phone number, every other invitee by id; the map keys themselves are not sent.
            for(Invitee currentInviteInfo : selectedInies.values()){
                // construct invitee
                String invitee = null;
                if(currentInviteInfo instanceof ContactInfo){
                    invitee = ((ContactInfo) currentInviteInfo).getPhoneNumber();
                }
                else{
                    invitee = currentInviteInfo.getId();
                }
                paramsInfos.add(new ParamsInfo("invitee", invitee));
            }
            params.put(paramsInfos);
        }

        String url = ApiUrlHelper.expandPath("invite/information");
        HttpResponse response = ApiHttpClient.getInstance().post(url, params);

        if (response == null) {
            return null;
        }
        try {
            if (NetworkUtil.isResponseError(response)) {
                HttpEntity errorEntity = response.getEntity();
                EntityUtils.consume(errorEntity);
            } else {
                HttpEntity entity = response.getEntity();
                String value = EntityUtils.toString(entity);
                EntityUtils.consume(entity);
                if(TextUtils.isEmpty(value)){
                    return null;
                }
                // Only the response member is mapped into InviteUrlInfo, using a plain
                // ObjectMapper; an empty body, a reply without that member, an error status or a
                // parse error all end in null.
                JsonNode rootNode = CustomObjectMapper.getInstance().readValue(value, JsonNode.class);
                if(rootNode != null){
                    JsonNode responseNode = rootNode.get("response");
                    if(responseNode != null){
                        return (new ObjectMapper()).treeToValue(responseNode, InviteUrlInfo.class);
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * get template
     * @return send template
     */
    public String getTemplate(String type){
        // Stored templates are a JSON object from type to text, e.g. {"sms":"Join me"} gives "Join
        // me" for sms and an empty string for any other type. Missing or unparsable stored data
        // leaves the map empty, so every type then returns an empty string, never null.
        String data = Preferences.getInstance().getTemplate();
        Map<String,String> map = new HashMap<String, String>();
        if(!TextUtils.isEmpty(data)){
            try {
                map = CustomObjectMapper.getInstance().readValue(data, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(map != null){
            String template = map.get(type);
            if(!TextUtils.isEmpty(template)){
                return map.get(type);
            }
            else{
                return "";
            }
        }
        else{
            return "";
        }
    }

    public Bitmap loadBitmap(String imageUrl) {
        return downBitmap(imageUrl);
    }

    public String getInviteText(String type) {
        return getTemplate(type);
    }
}
