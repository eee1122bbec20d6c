/*
 * Models one banner entry: it parses the entry from JSON, derives a display image URL from its
 * MultiImageInfo on demand, and can rebuild a whole banner list from a cached JSON file.
 * fromJsonParser hands the nested image, gotoPage and thirdStats objects to their own parsers.
 * loadSerializedList wraps it in an anonymous BaseListResponse whose parseCache drives the
 * per-item calls. imageUrl and fake are never read from JSON and change only through their setters
 * or getImageUrl.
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

import me.papa.model.response.BaseListResponse;

public class DailyBannerInfo {
    private MultiImageInfo image;
    private String statistics;
    private String imageUrl;
    private GotoPageInfo gotoPage;
    private ThirdStats thirdStats;
    private boolean fake;

    /**
     * The parser must start on START_OBJECT and ends on its END_OBJECT. Returns null for a JSON
     * null or an empty object.
     */
    public static DailyBannerInfo fromJsonParser(JsonParser jp) throws IOException {
        if( jp.getCurrentToken() == JsonToken.VALUE_NULL ) {
            return null;
        }

        DailyBannerInfo info = null;
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if(fieldName != null) {
                if( info == null ) {
                    info = new DailyBannerInfo();
                }
                if( "image".equals(fieldName) ) {
                    if( jp.nextToken() != JsonToken.VALUE_NULL ) {
                        info.image = MultiImageInfo.fromJsonParser(jp);
                    }
                } else if( "statistics".equals(fieldName) ) {
                    if( jp.nextToken() != JsonToken.VALUE_NULL ) {
                        info.statistics = jp.getText();
                    }
                }
                else if( "gotoPage".equals(fieldName) ) {
                    if( jp.nextToken() != JsonToken.VALUE_NULL ) {
                        info.gotoPage = GotoPageInfo.fromJsonParser(jp);
                    }
                }
                else if( "thirdStats".equals(fieldName) ) {
                    // image and gotoPage are checked for null first, but thirdStats is not, so
                    // ThirdStats.fromJsonParser receives whatever token follows, including
                    // VALUE_NULL.
                    jp.nextToken();
                    info.thirdStats = ThirdStats.fromJsonParser(jp);
                }
                else {
                    jp.skipChildren();
                }
            }
        }

        return info;
    }

    /**
     * Returns the parsed list, or null when the file is missing or any exception occurs while
     * reading or parsing. Failures are only printed and never thrown to the caller.
     */
    static public BaseListResponse<DailyBannerInfo> loadSerializedList(File file,
                                                                       final String uri) {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            inputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(inputStream, 8192);
            JsonParser parser = new JsonFactory().createJsonParser(bufferedInputStream);
            BaseListResponse<DailyBannerInfo> listResp = new BaseListResponse<DailyBannerInfo>() {

                @Override
                public DailyBannerInfo getModelInfo(JsonParser jp) {
                    try {
                        return DailyBannerInfo.fromJsonParser(jp);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void initModelInfo(DailyBannerInfo modelInfo) {
                }
            };

            listResp.parseCache(parser, uri);
            // The parser is closed only on this success path. On failure, the finally block still
            // closes both streams.
            parser.close();
            return listResp;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes the FileInputStream it wraps, so the later
            // close on inputStream repeats it harmlessly. That close still matters when the file
            // opened but wrapping it failed.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }
    public MultiImageInfo getImage() {
        return image;
    }
    public String getImageUrl() {
        // The URL is computed once and cached. The first call with an image builds the 640 size
        // URL, and later calls return that URL even if setImage has replaced the image. With no
        // cached URL and no image, this returns null.
        if( imageUrl != null )
            return imageUrl;
        if( image == null )
            return imageUrl;
        imageUrl = image.createImageUrlSize(ImageSize.Image_640);
        return imageUrl;
    }
    public String getStatistics() {
        return statistics;
    }
    public ThirdStats getThirdStats() {
        return thirdStats;
    }


    /**
     * Builds a URL for the given bounds on every call and neither reads nor fills the cached
     * imageUrl.
     */
    public String getimageUrl(int maxWidth, int maxHeight) {
        return image.createImageUrl(maxWidth, maxHeight);
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }

    public void setImage(MultiImageInfo image) {
        this.image = image;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    public void setThirdStats(ThirdStats thirdStats) {
        this.thirdStats = thirdStats;
    }
}
