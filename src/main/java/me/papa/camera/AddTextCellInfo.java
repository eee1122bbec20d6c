package me.papa.camera;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import me.papa.Variables;
import me.papa.model.AtInfo;
import me.papa.model.ImageSize;
import me.papa.model.MultImageInfo;

/**
 * One text template of the add-text page: a background, a button picture for the grid, the font
 * color, and the tags and @ users a post made with it carries. The preset cells use local
 * resources (isDefaultInfo); the server's use images. select is 1 for the chosen cell.
 */
public class AddTextCellInfo implements Serializable {
    private static final long serialVersionUID = 2218650123380771641L;

    private String id;
    private String title;
    private int bgRes;
    private int btnRes;
    private int fontColorRes;
    private boolean defaultInfo;
    private MultImageInfo bgImage;
    private MultImageInfo btnImage;
    private String fontColor;
    private ArrayList<String> tags;
    private ArrayList<AtInfo> atUsers;
    private int select;

    public AddTextCellInfo() {
    }

    public AddTextCellInfo(int bgRes, int btnRes, int fontColorRes, String title, String id) {
        this.bgRes = bgRes;
        this.btnRes = btnRes;
        this.fontColorRes = fontColorRes;
        this.title = title;
        this.id = id;
        this.defaultInfo = true;
    }

    /**
     * Expects the parser on the cell's START_OBJECT or VALUE_NULL; null for JSON null.
     */
    public static AddTextCellInfo fromJsonParser(JsonParser jp) throws IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        AddTextCellInfo info = new AddTextCellInfo();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            JsonToken token = jp.nextToken();
            if ("id".equals(fieldName)) {
                info.id = jp.getText();
            } else if ("title".equals(fieldName)) {
                info.title = jp.getText();
            } else if ("bgImage".equals(fieldName)) {
                info.bgImage = MultImageInfo.fromJsonParser(jp);
            } else if ("btnImage".equals(fieldName)) {
                info.btnImage = MultImageInfo.fromJsonParser(jp);
            } else if ("fontColor".equals(fieldName)) {
                info.fontColor = jp.getText();
            } else if ("tags".equals(fieldName) && token == JsonToken.START_ARRAY) {
                info.tags = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    info.tags.add(jp.getText());
                }
            } else if ("atUsers".equals(fieldName) && token == JsonToken.START_ARRAY) {
                info.atUsers = new ArrayList<AtInfo>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    AtInfo atInfo = AtInfo.fromJsonParser(jp);
                    if (atInfo != null) {
                        info.atUsers.add(atInfo);
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    public String getId() {
        return id;
    }

    /**
     * The name of the template's picture.
     */
    public String getImageInfo() {
        return title;
    }

    public boolean isDefaultInfo() {
        return defaultInfo;
    }

    public int getBgRes() {
        return bgRes;
    }

    public int getBtnRes() {
        return btnRes;
    }

    public int getFontColorRes() {
        return fontColorRes;
    }

    /**
     * The url of the background at the largest size.
     */
    public String getBgImage() {
        return bgImage != null ? bgImage.createImageUrlSize(ImageSize.Image_640) : null;
    }

    public MultImageInfo getBtnImage() {
        return btnImage;
    }

    /**
     * The url of the button picture at the size chosen for the grid's cells.
     */
    public String getmImageAdjust() {
        if (btnImage == null) {
            return null;
        }
        ImageSize size = Variables.getAddTextImageSize();
        return btnImage.createImageUrlSize(size != null ? size : ImageSize.Image_200);
    }

    public String getFontColorARGB() {
        return fontColor;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public ArrayList<AtInfo> getAtUsers() {
        return atUsers;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }
}
