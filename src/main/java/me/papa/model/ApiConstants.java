/*
 * Holds a flat set of strings, flags and counts that travel as JSON, with the whole object kept as
 * one serialized string in Preferences. getApiConstants fetches that string on every call and
 * turns it into a new instance through fromJson, and parse does the same for a string the caller
 * supplies. getApiConstantsSerialized goes the other way through the same CustomObjectMapper
 * singleton. The nested Serializer writes every field under a key spelled like the field, in a
 * fixed order. No method caches an instance, and conversion failures are printed and turned into a
 * null result, so callers must check for null.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import me.papa.Preferences;
import me.papa.service.CustomObjectMapper;

/**
 * Getters and setters put the snake_case field name after get or set, so under Jackson's usual
 * bean naming each property is named exactly like its field and matches the key the Serializer
 * writes; renaming an accessor changes that property name, so the Serializer keys and any stored
 * JSON would have to change with it.
 */
public class ApiConstants {

    private String act_tpl_btn_img;

    private String act_tpl_btn_text;

    private String update_content;

    /**
     * least_version and latest_version are plain strings; nothing in this class compares or parses
     * them as versions.
     */
    private String least_version;

    private String latest_version;

    private String update_url;

    private String recall_update_content;

    private String recall_version;

    private boolean sina_sync_on_register;

    private boolean sina_sync_on_bind;

    private boolean sina_follow_on_register;

    private boolean sina_follow_on_bind;

    private boolean qq_sync_on_register;

    private boolean qq_sync_on_bind;

    private boolean qq_follow_on_register;

    private boolean qq_follow_on_bind;

    private boolean renren_sync_on_bind;
    
    private boolean skip_qq_bind_on_register;
    
    private boolean skip_sina_bind_on_register;
    
    private boolean skip_mobile_sina_bind_on_register;

    /**
     * Starts at 60 rather than 0, so an instance built by the no-argument constructor reports 60
     * until setMobile_verify_code_limit overwrites it.
     */
    private int mobile_verify_code_limit = 60;

    private boolean sina_reg_invite_friends;

    private boolean forbidden_mobileregister;

    /**
     * Defaults to true while forbidden_mobileregister defaults to false, so a freshly built
     * instance treats the two registration flags differently until real values are set.
     */
    private boolean forbidden_qqregister = true;

    private String hot_rank_img;

    /**
     * Kept as a String, not a number, and written with writeStringField, so any code that uses it
     * as a threshold has to parse it and cope with null.
     */
    private String low_bandwidth_threshold;

    /**
     * Starts at 20; like the other int fields it is written with writeNumberField.
     */
    private int post_max_at_count = 20;

    /**
     * QQ注册不显示手机号
     */
    private boolean not_show_mobile_on_qq_reg = true;

    /**
     * 新浪注册不显示手机号
     */
    private boolean not_show_mobile_on_sina_reg = true;

    /**
     * 手机注册不显示新浪
     */
    private boolean not_show_sina_on_mobile_reg = true;

    /**
     * push_baidu2_ok and push_getui_ok start false; like every boolean here, their getter uses the
     * get prefix rather than is, which keeps the property name equal to the field name.
     */
    private boolean push_baidu2_ok;

    private boolean push_getui_ok;

    private String search_default_hint;

    /**
     * forbidden_qqregister, the three not_show_ flags and sina_friends_allselect are the only
     * booleans that start as true; every other boolean field starts false.
     */
    private boolean sina_friends_allselect = true;

    /**
     * Starts at 0 and no range is enforced on it, nor on guide_point_num below, which starts at 2;
     * both are written as numbers.
     */
    private int tab_index;

    private String home_tab;

    private int guide_point_num = 2;

    private boolean is_find_friend;

    private boolean xm;

    private String xm_forbidden;

    public String getAct_tpl_btn_img() {
        return act_tpl_btn_img;
    }

    public String getAct_tpl_btn_text() {
        return act_tpl_btn_text;
    }

    /**
     * Decodes through the shared CustomObjectMapper singleton. The two Jackson-specific catch
     * blocks must stay ahead of catch (Exception), because a subclass caught after its superclass
     * does not compile; all three only print the trace, so any exception, checked or not, ends in
     * a null return instead of reaching the caller.
     */
    private static ApiConstants fromJson(String json) {
        try {
            return CustomObjectMapper.getInstance().readValue(json, ApiConstants.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes this instance with the same mapper. Only the checked Jackson and IO exceptions are
     * caught and turned into null; an unchecked exception thrown while encoding still reaches the
     * caller. Its output can be fed back through parse.
     */
    public String getApiConstantsSerialized() {
        try {
            return CustomObjectMapper.getInstance().writeValueAsString(this);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The stored constants under the name the phone binding pages use: fromJson.
     */
    public static ApiConstants parse(String json) {
        // Works only on the argument and never reads Preferences; it returns exactly what fromJson
        // returns, so a string that fails to decode gives null.
        return fromJson(json);
    }

    /**
     * Reads Preferences on each call and builds a fresh object, so changes made to a returned
     * instance are not seen by later calls. A missing stored string returns null without calling
     * the mapper, and a stored string that fails to decode also returns null, via fromJson.
     */
    public static ApiConstants getApiConstants() {
        String serialized = Preferences.getInstance().getConstants();
        if (serialized != null) {
            return fromJson(serialized);
        }
        return null;
    }

    public boolean getSina_sync_on_bind() {
        return sina_sync_on_bind;
    }

    public boolean getSina_sync_on_register() {
        return sina_sync_on_register;
    }

    public boolean getSina_follow_on_register() {
        return sina_follow_on_register;
    }

    public boolean getSina_follow_on_bind() {
        return sina_follow_on_bind;
    }

    public boolean getQq_sync_on_register() {
        return qq_sync_on_register;
    }

    public boolean getQq_sync_on_bind() {
        return qq_sync_on_bind;
    }

    public boolean getQq_follow_on_register() {
        return qq_follow_on_register;
    }

    public boolean getQq_follow_on_bind() {
        return qq_follow_on_bind;
    }

    public boolean getRenren_sync_on_bind() {
        return renren_sync_on_bind;
    }
    
    public boolean getSkip_qq_bind_on_register() {
        return skip_qq_bind_on_register;
    }
    
    public boolean getSkip_sina_bind_on_register() {
        return skip_sina_bind_on_register;
    }
    
    public boolean getSkip_mobile_sina_bind_on_register() {
        return skip_mobile_sina_bind_on_register;
    }
    
    public int getMobile_verify_code_limit() {
        return mobile_verify_code_limit;
    }

    public boolean getSina_reg_invite_friends() {
        return sina_reg_invite_friends;
    }

    public boolean getForbidden_mobileregister() {
        return forbidden_mobileregister;
    }

    public boolean getForbidden_qqregister() {
        return forbidden_qqregister;
    }

    public String getHot_rank_img() {
        return hot_rank_img;
    }

    public String getUpdate_content() {
        return update_content;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public String getLeast_version() {
        return this.least_version;
    }

    public String getLatest_version() {
        return this.latest_version;
    }

    public String getRecall_update_content() {
        return recall_update_content;
    }

    public String getRecall_version() {
        return recall_version;
    }

    public String getLow_bandwidth_threshold() {
        return low_bandwidth_threshold;
    }

    public int getPost_max_at_count() {
        return post_max_at_count;
    }

    public boolean getNot_show_mobile_on_qq_reg() {
        return not_show_mobile_on_qq_reg;
    }

    public boolean getNot_show_mobile_on_sina_reg() {
        return not_show_mobile_on_sina_reg;
    }

    public boolean getNot_show_sina_on_mobile_reg() {
        return not_show_sina_on_mobile_reg;
    }

    public boolean getPush_baidu2_ok() {
        return push_baidu2_ok;
    }

    public boolean getPush_getui_ok() {
        return push_getui_ok;
    }

    public String getSearch_default_hint() {
        return search_default_hint;
    }

    public boolean getSina_friends_allselect() {
        return sina_friends_allselect;
    }

    public int getTab_index() {
        return tab_index;
    }

    public String getHome_tab() {
        return home_tab;
    }

    public int getGuide_point_num() {
        return guide_point_num;
    }

    public boolean getIs_find_friend() {
        return is_find_friend;
    }

    public boolean getXm() {
        return xm;
    }

    public String getXm_forbidden() {
        return xm_forbidden;
    }

    public void setAct_tpl_btn_img(String act_tpl_btn_img) {
        this.act_tpl_btn_img = act_tpl_btn_img;
    }

    public void setAct_tpl_btn_text(String act_tpl_btn_text) {
        this.act_tpl_btn_text = act_tpl_btn_text;
    }

    public void setUpdate_content(String update_content) {
        this.update_content = update_content;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public void setLeast_version(String least_version) {
        this.least_version = least_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }

    public void setRecall_update_content(String recall_update_content) {
        this.recall_update_content = recall_update_content;
    }

    public void setRecall_version(String recall_version) {
        this.recall_version = recall_version;
    }

    public void setSina_sync_on_register(boolean sina_sync_on_register) {
        this.sina_sync_on_register = sina_sync_on_register;
    }

    public void setSina_sync_on_bind(boolean sina_sync_on_bind) {
        this.sina_sync_on_bind = sina_sync_on_bind;
    }

    public void setSina_follow_on_register(boolean sina_follow_on_register) {
        this.sina_follow_on_register = sina_follow_on_register;
    }

    public void setSina_follow_on_bind(boolean sina_follow_on_bind) {
        this.sina_follow_on_bind = sina_follow_on_bind;
    }

    public void setQq_sync_on_register(boolean qq_sync_on_register) {
        this.qq_sync_on_register = qq_sync_on_register;
    }

    public void setRenren_sync_on_bind(boolean renren_sync_on_bind) {
        this.renren_sync_on_bind = renren_sync_on_bind;
    }

    public void setQq_sync_on_bind(boolean qq_sync_on_bind) {
        this.qq_sync_on_bind = qq_sync_on_bind;
    }

    public void setQq_follow_on_register(boolean qq_follow_on_register) {
        this.qq_follow_on_register = qq_follow_on_register;
    }

    public void setQq_follow_on_bind(boolean qq_follow_on_bind) {
        this.qq_follow_on_bind = qq_follow_on_bind;
    }
    
    public void setSkip_qq_bind_on_register(boolean skip_qq_bind_on_register) {
        this.skip_qq_bind_on_register = skip_qq_bind_on_register;
    }
    
    public void setSkip_sina_bind_on_register(boolean skip_sina_bind_on_register) {
        this.skip_sina_bind_on_register = skip_sina_bind_on_register;
    }
    
    public void setSkip_mobile_sina_bind_on_register(boolean skip_mobile_sina_bind_on_register) {
        this.skip_mobile_sina_bind_on_register = skip_mobile_sina_bind_on_register;
    }
    
    public void setMobile_verify_code_limit(int mobile_verify_code_limit) {
        this.mobile_verify_code_limit = mobile_verify_code_limit;
    }

    public void setSina_reg_invite_friends(boolean sina_reg_invite_friends) {
        this.sina_reg_invite_friends = sina_reg_invite_friends;
    }

    public void setForbidden_mobileregister(boolean forbidden_mobileregister) {
        this.forbidden_mobileregister = forbidden_mobileregister;
    }

    public void setForbidden_qqregister(boolean forbidden_qqregister) {
        this.forbidden_qqregister = forbidden_qqregister;
    }

    public void setHot_rank_img(String hot_rank_img) {
        this.hot_rank_img = hot_rank_img;
    }

    public void setLow_bandwidth_threshold(String low_bandwidth_threshold) {
        this.low_bandwidth_threshold = low_bandwidth_threshold;
    }

    public void setPost_max_at_count(int post_max_at_count) {
        this.post_max_at_count = post_max_at_count;
    }

    public void setNot_show_mobile_on_qq_reg(boolean not_show_mobile_on_qq_reg) {
        this.not_show_mobile_on_qq_reg = not_show_mobile_on_qq_reg;
    }

    public void setNot_show_mobile_on_sina_reg(boolean not_show_mobile_on_sina_reg) {
        this.not_show_mobile_on_sina_reg = not_show_mobile_on_sina_reg;
    }

    public void setNot_show_sina_on_mobile_reg(boolean not_show_sina_on_mobile_reg) {
        this.not_show_sina_on_mobile_reg = not_show_sina_on_mobile_reg;
    }

    public void setPush_baidu2_ok(boolean push_baidu2_ok) {
        this.push_baidu2_ok = push_baidu2_ok;
    }

    public void setPush_getui_ok(boolean push_getui_ok) {
        this.push_getui_ok = push_getui_ok;
    }

    public void setSearch_default_hint(String search_default_hint) {
        this.search_default_hint = search_default_hint;
    }

    public void setSina_friends_allselect(boolean sina_friends_allselect) {
        this.sina_friends_allselect = sina_friends_allselect;
    }

    public void setTab_index(int tab_index) {
        this.tab_index = tab_index;
    }

    public void setHome_tab(String home_tab) {
        this.home_tab = home_tab;
    }

    public void setGuide_point_num(int guide_point_num) {
        this.guide_point_num = guide_point_num;
    }

    public void setIs_find_friend(boolean is_find_friend) {
        this.is_find_friend = is_find_friend;
    }

    public void setXm(boolean xm) {
        this.xm = xm;
    }

    public void setXm_forbidden(String xm_forbidden) {
        this.xm_forbidden = xm_forbidden;
    }

    public static class ApiConstantsJson {
        /**
         * Writes one JSON object with a literal key per field, independent of field and accessor
         * names, so a new field needs a line here as well as its getter and setter, and editing a
         * key here changes what is stored. Strings go through writeStringField, ints through
         * writeNumberField and booleans through writeBooleanField.
         */
        public static class Serializer extends JsonSerializer<ApiConstants> {
            @Override
            public void serialize(ApiConstants apiConstants, JsonGenerator jgen,
                    SerializerProvider provider) throws IOException {
                // Every field below is written inside this object, which the closing
                // writeEndObject completes; the two calls must stay paired.
                jgen.writeStartObject();

                // A null getter result is still passed to writeStringField, so the key is written
                // even when no value has been set.
                jgen.writeStringField("act_tpl_btn_img", apiConstants.getAct_tpl_btn_img());
                jgen.writeStringField("act_tpl_btn_text", apiConstants.getAct_tpl_btn_text());
                jgen.writeStringField("update_content", apiConstants.getUpdate_content());
                jgen.writeStringField("least_version", apiConstants.getLeast_version());
                jgen.writeStringField("latest_version", apiConstants.getLatest_version());
                jgen.writeStringField("update_url", apiConstants.getUpdate_url());

                jgen.writeBooleanField("sina_sync_on_register",
                        apiConstants.getSina_sync_on_register());
                jgen.writeBooleanField("sina_sync_on_bind",
                        apiConstants.getSina_sync_on_bind());
                jgen.writeBooleanField("sina_follow_on_register",
                        apiConstants.getSina_follow_on_register());
                jgen.writeBooleanField("sina_follow_on_bind",
                        apiConstants.getSina_follow_on_bind());
                jgen.writeBooleanField("qq_sync_on_register",
                        apiConstants.getQq_sync_on_register());
                jgen.writeBooleanField("qq_sync_on_bind", apiConstants.getQq_sync_on_bind());
                jgen.writeBooleanField("qq_follow_on_register",
                        apiConstants.getQq_follow_on_register());
                jgen.writeBooleanField("qq_follow_on_bind", apiConstants.getQq_follow_on_bind());
                jgen.writeBooleanField("renren_sync_on_bind", apiConstants.getRenren_sync_on_bind());
                
                jgen.writeBooleanField("skip_qq_bind_on_register",
                        apiConstants.getSkip_qq_bind_on_register());
                jgen.writeBooleanField("skip_sina_bind_on_register",
                        apiConstants.getSkip_sina_bind_on_register());
                jgen.writeBooleanField("skip_mobile_sina_bind_on_register",
                        apiConstants.getSkip_mobile_sina_bind_on_register());

                // Written as a JSON number, so an instance left at its default gives
                // "mobile_verify_code_limit":60.
                jgen.writeNumberField("mobile_verify_code_limit",
                        apiConstants.getMobile_verify_code_limit());

                jgen.writeBooleanField("sina_reg_invite_friends",
                        apiConstants.getSina_reg_invite_friends());

                jgen.writeBooleanField("forbidden_mobileregister",
                        apiConstants.getForbidden_mobileregister());

                jgen.writeBooleanField("forbidden_qqregister",
                        apiConstants.getForbidden_qqregister());

                jgen.writeStringField("hot_rank_img", apiConstants.getHot_rank_img());

                // The two recall_ fields are declared beside the update fields but written here,
                // after hot_rank_img; key order in the output follows these calls, not the
                // declaration order.
                jgen.writeStringField("recall_update_content",
                        apiConstants.getRecall_update_content());
                jgen.writeStringField("recall_version", apiConstants.getRecall_version());

                jgen.writeStringField("low_bandwidth_threshold",
                        apiConstants.getLow_bandwidth_threshold());

                // A default instance gives "post_max_at_count":20.
                jgen.writeNumberField("post_max_at_count", apiConstants.getPost_max_at_count());

                jgen.writeBooleanField("not_show_mobile_on_qq_reg",
                        apiConstants.getNot_show_mobile_on_qq_reg());
                jgen.writeBooleanField("not_show_mobile_on_sina_reg",
                        apiConstants.getNot_show_mobile_on_sina_reg());
                jgen.writeBooleanField("not_show_sina_on_mobile_reg",
                        apiConstants.getNot_show_sina_on_mobile_reg());

                jgen.writeBooleanField("push_baidu2_ok", apiConstants.getPush_baidu2_ok());
                jgen.writeBooleanField("push_getui_ok", apiConstants.getPush_getui_ok());

                jgen.writeStringField("search_default_hint", apiConstants.getSearch_default_hint());

                jgen.writeBooleanField("sina_friends_allselect", apiConstants.getSina_friends_allselect());

                // tab_index and guide_point_num go out as numbers while home_tab goes out as a
                // string; a default instance gives 0, null and 2 for the three.
                jgen.writeNumberField("tab_index", apiConstants.getTab_index());
                jgen.writeStringField("home_tab", apiConstants.getHome_tab());
                jgen.writeNumberField("guide_point_num", apiConstants.getGuide_point_num());
                jgen.writeBooleanField("is_find_friend", apiConstants.getIs_find_friend());

                jgen.writeBooleanField("xm", apiConstants.getXm());
                jgen.writeStringField("xm_forbidden", apiConstants.getXm_forbidden());

                // Closes the object opened at the start; every field must be written before this
                // call.
                jgen.writeEndObject();
            }
        }
    }
}
