package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.model.response.CoPublisherTemplateResponse;
import me.papa.utils.FileUtils;

/**
 * A photo template of the co-publisher pages, read from the same JSON as CoPublishTemplateInfo
 * and cached as one JSON file per template id. Its image is a MultImageInfo.
 */
public class CoPublisherTemplateInfo implements Serializable {

    private static final long serialVersionUID = -6353719440585203370L;
    private String id;
    private MultImageInfo image;
    private AudioInfo audio;
    private boolean allowPublish;
    private boolean allowRecommend;
    private boolean fake;
    private String adImage;
    private String usedSticker;
    private PhotoFrameInfo photoFrame;
    private String code;
    private List<String> tags;

    private static String buildCacheKey(String templateId) {
        return "co_publisher_template_" + templateId;
    }

    /**
     * Expects the parser on the template's START_OBJECT or on VALUE_NULL. Returns null for JSON
     * null and for an object with no fields. A JSON null leaves a field at its default; unknown
     * fields are skipped.
     */
    public static CoPublisherTemplateInfo fromJsonParser(JsonParser jp) throws IOException {
        CoPublisherTemplateInfo model = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return model;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            if (fieldname == null) {
                continue;
            }
            if (model == null) {
                model = new CoPublisherTemplateInfo();
            }
            if ("id".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.id = jp.getText();
                }
            } else if ("image".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.image = MultImageInfo.fromJsonParser(jp);
                }
            } else if ("adImage".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.adImage = jp.getText();
                }
            } else if ("audio".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.audio = AudioInfo.fromJsonParser(jp);
                }
            } else if ("allowPublish".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.allowPublish = jp.getBooleanValue();
                }
            } else if ("allowRecommend".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.allowRecommend = jp.getBooleanValue();
                }
            } else if ("fake".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.fake = jp.getBooleanValue();
                }
            } else if ("photoFrame".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.photoFrame = PhotoFrameInfo.fromJsonParser(jp);
                }
            } else if ("usedSticker".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.usedSticker = jp.getText();
                }
            } else if ("code".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.code = jp.getText();
                }
            } else if ("tags".equals(fieldname)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    model.tags = new ArrayList<String>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        model.tags.add(jp.getText());
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
        return model;
    }

    /**
     * Reads the template that serializeTemplate stored: the draft folder first, then the app's
     * files dir, whose copy is deleted once read. Returns null when neither exists or reading
     * fails.
     */
    public static CoPublisherTemplateInfo loadSerializedTemplate(String templateId) {
        CoPublisherTemplateInfo template = null;
        InputStream inStream = null;
        final String category = buildCacheKey(templateId);
        try {
            File cachedFile = FileUtils.generateDraftFile(category, "");
            boolean delete = false;
            if (!cachedFile.exists()) {
                cachedFile = new File(AppContext.getContext().getFilesDir() + File.separator + category);
                if (!cachedFile.exists()) {
                    return template;
                }
                delete = true;
            }
            inStream = new FileInputStream(cachedFile);
            JsonParser parser = new JsonFactory().createJsonParser(inStream);
            if (parser.nextToken() != JsonToken.END_OBJECT) {
                template = CoPublisherTemplateInfo.fromJsonParser(parser);
            }
            if (delete) {
                cachedFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
     * Reads a cached template list, a response whose templates stand under "templates". Returns
     * null on any failure.
     */
    public static CoPublisherTemplateResponse loadSerializedTemplates(File file) {
        InputStream inStream = null;
        BufferedInputStream bis = null;
        try {
            inStream = new FileInputStream(file);
            bis = new BufferedInputStream(inStream, 8192);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            CoPublisherTemplateResponse response = new CoPublisherTemplateResponse() {
                @Override
                public CoPublisherTemplateInfo getModelInfo(JsonParser parser) {
                    CoPublisherTemplateInfo model = null;
                    try {
                        model = CoPublisherTemplateInfo.fromJsonParser(parser);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return model;
                }
            };
            response.parseCache(parser, "templates");
            parser.close();
            return response;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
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
        return null;
    }

    /**
     * Writes the template to the draft location as JSON, with the names the getters give, which
     * are those fromJsonParser reads. Failures are only printed.
     */
    public static void serializeTemplate(String templateId, CoPublisherTemplateInfo template) {
        FileOutputStream outStream = null;
        try {
            File file = FileUtils.generateDraftFile(buildCacheKey(templateId), "");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            outStream = new FileOutputStream(file);
            new ObjectMapper().writeValue(outStream, template);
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

    public String getId() {
        return id;
    }

    public MultImageInfo getImage() {
        return image;
    }

    public PhotoFrameInfo getPhotoFrame() {
        return photoFrame;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getUsedSticker() {
        return usedSticker;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }
}
