/*
 * Holds one co-publish template and moves it between JSON and disk. fromJsonParser reads a
 * template with Jackson's streaming parser, matching fields by hand and passing nested objects to
 * the UserInfo, MultiImageInfo, AudioInfo and PhotoFrameInfo parsers. serializeTemplate writes a
 * template to a draft file named from its id. loadSerializedTemplate reads it back from that file
 * through fromJsonParser. loadSerializedTemplates reads a file holding many templates through a
 * CoPublishTemplateResponse whose per-item hook calls fromJsonParser. Writing goes through
 * ObjectMapper and the public getters, so a field is restored only if fromJsonParser has a branch
 * with the same property name.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.model.response.CoPublishTemplateResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.FileUtils;
import me.papa.utils.Log;

public class CoPublishTemplateInfo implements Serializable {

    private static final long serialVersionUID = 7975661625879647677L;
    private String id;
    private UserInfo user;
	private MultiImageInfo image;
	private AudioInfo audio;
	private boolean allowPublish;
	private boolean allowRecommend;
	private boolean hot;
	private boolean fake;
	private String adImage;
	private String usedSticker;
	private int draftCount;
	private PhotoFrameInfo photoFrame;
    private String code;
	private long createTime;
	private long updateTime;
	/**
	 * Stays null unless a non-null "tags" value is read.
	 */
	private List<String> tags;

    /**
     * Gives the file name used in both cache folders, e.g. id "42" gives "co_publish_template_42";
     * a null id gives "co_publish_template_null" by string concatenation.
     */
    private static String buildCacheKey(String templateId) {
        return "co_publish_template_" + templateId;
    }

    /**
     * Expects the parser on the object's START_OBJECT or on VALUE_NULL. The model is only created
     * when the first field name is seen, so JSON null and an empty object both return null. The
     * loop also stops at end of input, and a cut-off stream then returns whatever fields were
     * already set.
     */
    public static CoPublishTemplateInfo fromJsonParser(JsonParser jp) throws IOException {
        String fieldname = null;
        CoPublishTemplateInfo model = null;
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
                fieldname = jp.getCurrentName();
                if (fieldname != null) {
                    if (model == null) {
                        model = new CoPublishTemplateInfo();
                    }
                    // Each branch first calls nextToken to step from the field name onto its
                    // value. A JSON null value leaves the field at its default (null, false or 0).
                    if ("id".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setId(jp.getText());
                        }
                    } else if ("user".equals(fieldname)) {
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            // The nested parser gets the parser on the value's first token and has
                            // to leave it on that value's last token, so the next nextToken
                            // reaches the following field name.
                            UserInfo user = UserInfo.fromJsonParser(jp);
                            model.setUser(user);
                        }
                    } else if ("image".equals(fieldname)) {
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setImage(MultiImageInfo.fromJsonParser(jp));
                        }
                    } else if ("adImage".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setAdImage(jp.getText());
                        }
                    } else if ("audio".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setAudio(AudioInfo.fromJsonParser(jp));
                        }
                    } else if ("allowPublish".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setAllowPublish(jp.getBooleanValue());
                        }
                    } else if ("photoFrame".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setPhotoFrame(PhotoFrameInfo.fromJsonParser(jp));
                        }
                    } else if ("usedSticker".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setUsedSticker(jp.getText());
                        }
                    } else if ("allowRecommend".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setAllowRecommend(jp.getBooleanValue());
                        }
                    } else if ("draftCount".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setDraftCount(jp.getIntValue());
                        }
                    } else if ("code".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setCode(jp.getText());
                        }
                    } else if ("createTime".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setCreateTime(jp.getLongValue());
                        }
                    } else if ("updateTime".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setUpdateTime(jp.getLongValue());
                        }
                    } else if ("hot".equals(fieldname)) {

                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setHot(jp.getBooleanValue());
                        }
                    } else if ("tags".equals(fieldname)) {
                        // A non-null value is read as an array, and each element's text is added,
                        // e.g. ["a","b"] gives [a, b]. A repeated "tags" field replaces the
                        // earlier list.
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            model.setTags(new ArrayList<>());
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                model.getTags().add(jp.getText());
                            }
                        }
                    } else {
                        // Here the parser is on the field name, and skipChildren does nothing. The
                        // next pass lands on the value, whose current name is still this field's
                        // name, so this branch runs again; skipChildren then skips a nested object
                        // or array, and a scalar is passed over.
                        jp.skipChildren();
                    }

                }
            }
        }
        return model;
    }

    /**
     * Returns null when no cache file exists, and also when reading or parsing fails (the error is
     * only printed). A file found in the files dir is deleted only after a parse that did not
     * throw; the draft copy is kept.
     */
    public static CoPublishTemplateInfo loadSerializedTemplate(String templateId) {
        CoPublishTemplateInfo template = null;
        InputStream inStream = null;
        final String category = buildCacheKey(templateId);
        try {
            // first check the draft folder
            File cachedFile = FileUtils.generateDraftFile(category, "");
            boolean delete = false;

            if (!cachedFile.exists()) {
                // then check the app's files dir; a file found there is removed after reading
                cachedFile = new File(AppContext.getContext().getFilesDir() + File.separator + category);
                if(!cachedFile.exists()) return template;

                delete = true;
            }
            inStream = new FileInputStream(cachedFile);


            JsonParser parser = new JsonFactory().createJsonParser(inStream);

            // Moves onto the START_OBJECT that fromJsonParser expects. If the file is empty or
            // holds null, the token is null or VALUE_NULL and fromJsonParser returns null.
            if (parser.nextToken() != JsonToken.END_OBJECT) {
                template = CoPublishTemplateInfo.fromJsonParser(parser);
            }

            // Only the copy found in the files dir is removed, so a later load finds nothing
            // there.
            if (delete) {
                cachedFile.delete();
            }
        } catch (FileNotFoundException e) {
            // None of these failures reach the caller: template stays null unless fromJsonParser
            // had already returned.
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return template;
    }

    /**
     * Reads a file holding a list of templates. The anonymous subclass supplies getModelInfo, the
     * per-item hook that turns one element into a CoPublishTemplateInfo through fromJsonParser.
     * Any exception, runtime ones included, gives null, not a half-filled response.
     */
    public static CoPublishTemplateResponse loadSerializedTemplates(File file) {
        InputStream inStream = null;
        BufferedInputStream bis = null;
        CoPublishTemplateResponse specTemplateResponse = null;
        try {
            inStream = new FileInputStream(file);
            bis = new BufferedInputStream(inStream, 8192);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            specTemplateResponse = new CoPublishTemplateResponse() {
                @Override
                public CoPublishTemplateInfo getModelInfo(JsonParser parser) {
                    CoPublishTemplateInfo model = null;
                    try {
                        model = CoPublishTemplateInfo.fromJsonParser(parser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return model;
                }
            };
            // Reads the entries found under the "templates" key.
            specTemplateResponse.parseCache(parser, "templates");
            parser.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {

            // The buffered stream is closed first; the FileInputStream it wraps is then closed
            // again directly, which is harmless.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return specTemplateResponse;
    }

    /**
     * Always writes to the draft folder, which loadSerializedTemplate checks first. Any old file
     * is deleted and recreated before writing. A null template is written as JSON null, and
     * loading it gives null.
     */
    public static void serializeTemplate(String templateId, CoPublishTemplateInfo template) {
        final String category = buildCacheKey(templateId);
        FileOutputStream outStream = null;
        try {
            File file = FileUtils.generateDraftFile(category, "");
            if (file.exists()) file.delete();
            file.createNewFile();
            outStream = new FileOutputStream(file);
            ObjectMapper mapper = new ObjectMapper();
            // ObjectMapper serializes through the public getters, so getUser's swap to the current
            // user runs before writing. isFake is written as "fake", but fromJsonParser has no
            // branch for it, so fake is skipped on load and stays false.
            mapper.writeValue(outStream, template);
        } catch (FileNotFoundException e) {
            // A missing draft directory or an unwritable file ends up here. Like every failure in
            // this method, it is logged and not rethrown.
            Log.e("CoPublishTemplateInfo", "File not found wile getting output stream for " + category, e);
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public String getAdImage() {
        return adImage;
    }

    /**
     * Jackson still maps a boolean getter with the "get" prefix to the property "allowPublish",
     * the same name fromJsonParser reads.
     */
    public boolean getAllowPublish() {
        return allowPublish;
    }

    public boolean getAllowRecommend() {
        return allowRecommend;
    }

    public AudioInfo getAudio() {
        return audio;
    }

    public String getCode() {
        return code;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getDraftCount() {
        return draftCount;
    }

    public String getId() {
        return id;
    }

    public MultiImageInfo getImage() {
        return image;
    }

    public PhotoFrameInfo getPhotoFrame() {
        return photoFrame;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getUsedSticker() {
        return usedSticker;
    }

    /**
     * If the stored user's id matches the logged-in user, the field is replaced with AuthHelper's
     * current user object. Later calls and serialization then see the session's copy. A null user
     * is left as is.
     */
    public UserInfo getUser() {
        if (null != user && AuthHelper.getInstance().isCurrentUser(user.getId())) {
            user = AuthHelper.getInstance().getCurrentUser();
        }
        return user;
    }

    public boolean isFake() {
        return fake;
    }

    public boolean isHot() {
        return hot;
    }

    public void setAdImage(String adImage) {
        this.adImage = adImage;
    }

    public void setAllowPublish(boolean allowPublish) {
        this.allowPublish = allowPublish;
    }

    public void setAllowRecommend(boolean allowRecommend) {
        this.allowRecommend = allowRecommend;
    }

    public void setAudio(AudioInfo audio) {
        this.audio = audio;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDraftCount(int draftCount) {
        this.draftCount = draftCount;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(MultiImageInfo image) {
        this.image = image;
    }

    public void setPhotoFrame(PhotoFrameInfo photoFrame) {
        this.photoFrame = photoFrame;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUsedSticker(String usedSticker) {
        this.usedSticker = usedSticker;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
