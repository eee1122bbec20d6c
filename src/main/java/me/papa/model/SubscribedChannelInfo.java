/*
 * Models a subscribed channel. fromJsonParser fills it from one JSON object, and
 * loadSerializedList reads a cached file into a RecommendChannelsResponse under a key the caller
 * gives, parsing each element with fromJsonParser. The image getters turn the single
 * MultiImageInfo into URL strings at fixed sizes and keep each URL in its own field. As a result,
 * a URL set through a setter, or one computed earlier, is returned instead of a new one being
 * built. getImageCustom is the one image getter that does not cache.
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
import java.util.List;

import me.papa.model.response.RecommendChannelsResponse;

/**
 * Subscribed channel entry parsed from JSON. Only post, image, tag, hot and the three counts come from
 * the parser. id, posts and seperator are set only through setters, and the image URL strings
 * come from setters or are built from image.
 */
public class SubscribedChannelInfo {

    /**
     * Starts on the object's opening token. It returns null on VALUE_NULL or for an empty object,
     * because the instance is created only at the first field name. The counts and hot stay 0 and
     * false when absent.
     */
    public static SubscribedChannelInfo fromJsonParser(JsonParser jParser)
            throws IOException {

        SubscribedChannelInfo info = null;

        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                if (fieldName != null) {

                    if (info == null) {
                        info = new SubscribedChannelInfo();
                    }

                    if ("post".equals(fieldName)) {
                        // The post value is passed to PostInfo.fromJsonParser positioned on its
                        // first token, whatever that token is, and whatever it returns is stored.
                        jParser.nextToken();
                        info.post = PostInfo.fromJsonParser(jParser);
                    } else if ("image".equals(fieldName)) {
                        // A JSON null image leaves image null, which makes every image getter fall
                        // back to its stored string.
                        if (jParser.nextToken() != JsonToken.VALUE_NULL) {
                            info.image = MultiImageInfo.fromJsonParser(jParser);
                        }
                    } else if ("tag".equals(fieldName)) {
                        jParser.nextToken();
                        info.tag = jParser.getText();
                    } else if ("hot".equals(fieldName)) {
                        jParser.nextToken();
                        info.hot = jParser.getBooleanValue();
                    } else if ("unreadCount".equals(fieldName)) {
                        jParser.nextToken();
                        info.unreadCount = jParser.getIntValue();
                    } else if ("postCount".equals(fieldName)) {
                        jParser.nextToken();
                        info.postCount = jParser.getIntValue();
                    } else if ("subscribedCount".equals(fieldName)) {
                        jParser.nextToken();
                        info.subscribedCount = jParser.getIntValue();
                    } else {
                        // Unknown keys land here. skipChildren steps over a nested object or array
                        // value; scalar values are passed over by the loop itself.
                        jParser.skipChildren();
                    }

                }
            }
        }

        return info;
    }

    /**
     * Unlike StagInfo.loadSerializedList, this does not put parsed entries in any store; each one
     * is only returned to the response. It returns null on a missing file or on any exception,
     * after printing the trace.
     */
    public static RecommendChannelsResponse<SubscribedChannelInfo> loadSerializedList(
            File f, String cacheKey) {

        RecommendChannelsResponse<SubscribedChannelInfo> results = null;

        BufferedInputStream buf = null;
        InputStream ins = null;

        try {
            ins = new FileInputStream(f);
            buf = new BufferedInputStream(ins, 8192);
            JsonFactory factory = new JsonFactory();
            JsonParser jp;

            jp = factory.createJsonParser(buf);
            // getModelInfo turns a per-element parse error into a printed trace and a null
            // element, and initModelInfo does no further setup.
            results = new RecommendChannelsResponse<SubscribedChannelInfo>() {

                @Override
                public SubscribedChannelInfo getModelInfo(JsonParser jParser) {
                    try {
                        return fromJsonParser(jParser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void initModelInfo(SubscribedChannelInfo t) {
                }
            };
            // cacheKey names the list to read. jp.close is reached only on success, and the
            // finally block closes both streams on all paths, printing any close failure rather
            // than throwing it.
            results.parseCache(jp, cacheKey);
            jp.close();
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
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return results;
    }

    private boolean hot;
    private String id;
    /**
     * Source for all the derived image URLs. The five String fields below cache one URL per size
     * and start as null.
     */
    private MultiImageInfo image;
    private String imageLarge;
    private String imageMid;
    private String imageMini;
    private String imageSmall;
    private String imageTiny;
    private PostInfo post;
    private int postCount;
    private List<PostInfo> posts;
    private boolean seperator;
    private int subscribedCount;
    private String tag;
    private int unreadCount;

    /**
     * Public no-argument constructor, which fromJsonParser uses to create the instance.
     */
    public SubscribedChannelInfo() {
    }

    /**
     * @return the hot
     */
    public boolean getHot() {
        return hot;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the image
     */
    public MultiImageInfo getImage() {
        return image;
    }

    /**
     * Builds a URL for the exact width and height on each call, without caching. With no image it
     * falls back to getImageLarge; for example, getImageCustom(100, 100) then returns a set
     * imageLarge string, or null if none was set.
     */
    public String getImageCustom(int width, int height) {

        if (image != null) {
            return image.createImageUrl(width, height);
        }

        return getImageLarge();
    }

    /**
     * Returns a stored non-null value first; otherwise it builds the Image_640 URL from image and
     * caches it. With image null the result stays null and is retried on the next call. setImage
     * does not clear the cached strings.
     */
    public String getImageLarge() {
        if (imageLarge != null) {
            return imageLarge;
        }

        if (image != null) {
            imageLarge = image.createImageUrlSize(ImageSize.Image_640);
        }

        return imageLarge;
    }

    public String getImageMid() {
        if (imageMid != null) {
            return imageMid;
        }

        if (image != null) {
            imageMid = image.createImageUrlSize(ImageSize.Image_290);
        }

        return imageMid;
    }

    public String getImageMini() {
        if (imageMini != null) {
            return imageMini;
        }

        if (image != null) {
            // Builds at Image_120 and follows the same cache-then-build rule as getImageLarge.
            imageMini = image.createImageUrlSize(ImageSize.Image_120);
        }

        return imageMini;
    }

    public String getImageSmall() {
        if (imageSmall != null) {
            return imageSmall;
        }

        if (image != null) {
            // Built at Image_290, the same size as getImageMid. Unless either string was set by
            // hand, both getters return the same URL.
            imageSmall = image.createImageUrlSize(ImageSize.Image_290);
        }

        return imageSmall;
    }

    public String getImageTiny() {
        if (imageTiny != null) {
            return imageTiny;
        }

        if (image != null) {
            // Builds at Image_66, the smallest of the fixed sizes these getters use.
            imageTiny = image.createImageUrlSize(ImageSize.Image_66);
        }

        return imageTiny;
    }

    /**
     * @return the post
     */
    public PostInfo getPost() {
        return post;
    }

    /**
     * @return the postCount
     */
    public int getPostCount() {
        return postCount;
    }

    /**
     * @return the posts
     */
    public List<PostInfo> getPosts() {
        return posts;
    }

    /**
     * @return the subscribedCount
     */
    public int getSubscribedCount() {
        return subscribedCount;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the unreadCount
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * @return the seperator
     */
    public boolean isSeperator() {
        return seperator;
    }

    /**
     * @param hot
     *            the hot to set
     */
    public void setHot(boolean hot) {
        this.hot = hot;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param image
     *            the image to set
     */
    public void setImage(MultiImageInfo image) {
        this.image = image;
    }

    /**
     * @param imageLarge
     *            the imageLarge to set
     */
    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    /**
     * @param imageMid
     *            the imageMid to set
     */
    public void setImageMid(String imageMid) {
        this.imageMid = imageMid;
    }

    /**
     * @param imageMini
     *            the imageMini to set
     */
    public void setImageMini(String imageMini) {
        this.imageMini = imageMini;
    }

    /**
     * @param imageSmall
     *            the imageSmall to set
     */
    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    /**
     * @param imageTiny
     *            the imageTiny to set
     */
    public void setImageTiny(String imageTiny) {
        this.imageTiny = imageTiny;
    }

    /**
     * @param post
     *            the post to set
     */
    public void setPost(PostInfo post) {
        this.post = post;
    }

    /**
     * @param postCount
     *            the postCount to set
     */
    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    /**
     * @param posts
     *            the posts to set
     */
    public void setPosts(List<PostInfo> posts) {
        this.posts = posts;
    }

    /**
     * @param seperator
     *            the seperator to set
     */
    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    /**
     * @param subscribedCount
     *            the subscribedCount to set
     */
    public void setSubscribedCount(int subscribedCount) {
        this.subscribedCount = subscribedCount;
    }

    /**
     * @param tag
     *            the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @param unreadCount
     *            the unreadCount to set
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
