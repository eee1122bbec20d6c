/*
 * Holds one discovery category (icon, title, subTitle and a goto page) and builds lists of them,
 * either from a cached JSON file or from a string array resource. fromJsonParser reads one
 * category object. loadSerializedList wraps fromJsonParser in an anonymous BaseListResponse and
 * reads the list from the "menu" field inside the cached "response" object. loadDefaultContent
 * builds one fixed page of title-only categories without any parsing.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

public class CategoryInfo  {
    private String icon;
    private String title;
    private String subTitle;
    private GotoPageInfo gotoPage;

    /**
     * Returns null for a null value and also for an empty object, because the instance is only
     * created on the first field name. For example, {} gives null, which the list reader then
     * drops.
     */
    public static CategoryInfo fromJsonParser(final JsonParser jp) throws IOException {
        CategoryInfo info = null;

        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {
                    if(info == null) {
                        info = new CategoryInfo();
                    }

                    if ("icon".equals(fn)) {
                        jp.nextToken();
                        info.icon = jp.getText();
                    } else if ("title".equals(fn)) {
                        jp.nextToken();
                        info.title = jp.getText();

                    } else if ("subTitle".equals(fn)) {
                        jp.nextToken();
                        info.subTitle = jp.getText();
                    } else if ("gotoPage".equals(fn)) {
                        jp.nextToken();
                        // The parser is moved onto the gotoPage value before the nested reader
                        // takes over.
                        info.gotoPage = GotoPageInfo.fromJsonParser(jp);
                    } else {
                        // Unknown fields come round twice, on the name and on the value; only the
                        // value pass skips a nested object or array.
                        jp.skipChildren();
                    }
                }
            }
        }

        return info;
    }

    /**
     * Reads the resource through AppContext's context, so that context must be set. Example: an
     * array of three titles gives three categories with only the title set, a null cursor and
     * hasMore false; stags and timestamp keep their defaults.
     */
    public static BaseListResponse<CategoryInfo> loadDefaultContent() {
        BaseListResponse<CategoryInfo> response = new BaseListResponse<CategoryInfo>() {

            // Nothing is parsed into this response, so this is not reached through parsing.
            @Override
            public CategoryInfo getModelInfo(JsonParser jp) {
                return null;
            }

            @Override
            public void initModelInfo(CategoryInfo modelInfo) {
            }
        };

        final String[] defaultChannels = AppContext
                .getContext().getResources().getStringArray(R.array.discovery_channel_default);

        LooseListResponse<CategoryInfo> category = new LooseListResponse<CategoryInfo>();
        final List<CategoryInfo> myList = new ArrayList<CategoryInfo>();

        for (String content : defaultChannels) {
            CategoryInfo ci = new CategoryInfo();
            ci.setTitle(content);

            myList.add(ci);
        }

        category.setList(myList);
        // A null cursor with hasMore false marks this as the only page.
        category.setNextCursorId(null);
        category.setHasMore(false);

        
        response.setLooseListResponse(category);

        return response;
    }

    /**
     * Returns null, after printing the stack trace, if the file cannot be opened or parsing throws
     * outside element reading; otherwise the list comes from response.menu.
     */
    public static BaseListResponse<CategoryInfo> loadSerializedList(File file) {
        JsonFactory f = new JsonFactory();
        InputStream is = null;
        BufferedInputStream bis = null;
        BaseListResponse<CategoryInfo> response = null;

        try {
            is = new FileInputStream(file);

            bis = new BufferedInputStream(is, 8192);

            JsonParser jp = f.createJsonParser(bis);

           

            response = new BaseListResponse<CategoryInfo>() {

                @Override
                public CategoryInfo getModelInfo(JsonParser jp) {
                    // An IOException while reading one element is printed and leaves that element
                    // null, so the list reader drops it rather than failing the whole load.
                    CategoryInfo categoryInfo = null;

                    try {
                        categoryInfo = CategoryInfo.fromJsonParser(jp);
                    } catch (final JsonParseException e) {
                        e.printStackTrace();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }

                    return categoryInfo;
                }

                @Override
                public void initModelInfo(CategoryInfo modelInfo) {
                }
            };

            // "menu" is the field inside "response" that parse hands to parseLooseList.
            response.parseCache(jp, "menu");
         

            jp.close(); // ensure resources get cleaned up timely and properly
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
            // Both streams are closed here even when an exception skipped the parser close above.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }

    public String getIcon() {
        return icon;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
