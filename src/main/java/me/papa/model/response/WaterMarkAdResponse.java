package me.papa.model.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.papa.model.AudioFilterInfo;
import me.papa.model.WaterMarkAdInfo;

/**
 * Holds ttl, distance and two paged lists read from a JSON response. parse fills an instance from
 * a live response, and loadSerializedList fills one from a cache file.
 */
public class WaterMarkAdResponse
{
    private int ttl;
    private int distance;
    private LooseListResponse<WaterMarkAdInfo> watermarks;
    private LooseListResponse<AudioFilterInfo> soundFilters;

    // Only sound filters of type 0 to 3 are accepted.
    private AudioFilterInfo validateSoundFilter(AudioFilterInfo paramAudioFilterInfo)
    {
    	if (paramAudioFilterInfo == null || paramAudioFilterInfo.getType() < 0 || paramAudioFilterInfo.getType() > 3)
    		return null;
    	return paramAudioFilterInfo;
    }

    /**
     * Reads the watermarks object. The parser must sit on its START_OBJECT, and watermarks must
     * already exist, which parse ensures.
     */
    private void parseWatermarks(JsonParser paramJsonParser)
            throws JsonParseException, IOException {
        if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<WaterMarkAdInfo> localArrayList = new ArrayList<>();
        while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            String str = paramJsonParser.getCurrentName();
            if (str == null)
                continue;
            if ("list".equals(str))
            {
                // Moves onto START_ARRAY, so each step of the loop below lands on the first token
                // of one element.
                paramJsonParser.nextToken();
                while (paramJsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                    // Elements for which fromJsonParser returns null are dropped, so the list can
                    // be shorter than the array.
                    WaterMarkAdInfo localWaterMarkAdInfo = WaterMarkAdInfo.fromJsonParser(paramJsonParser);
                    if (localWaterMarkAdInfo != null)
                        localArrayList.add(localWaterMarkAdInfo);
                }
            }
            // There is no continue after the list. The parser now sits on END_ARRAY, so no name
            // below matches and skipChildren leaves it in place.
            if ("nextCursorId".equals(str))
            {
                // A null cursor leaves the earlier value untouched. The same holds for a null
                // hasMore below.
                if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
                    watermarks.setNextCursorId(paramJsonParser.getText());
                continue;
            }
            if ("hasMore".equals(str))
            {
                if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
                    watermarks.setHasMore(paramJsonParser.getBooleanValue());
                continue;
            }
            // For unknown fields, this skips a nested object or array whole and does nothing on a
            // scalar.
            paramJsonParser.skipChildren();
        }
        // The list is set only after the whole object is read. An absent or empty list still gives
        // an empty ArrayList, never null.
        watermarks.setList(localArrayList);
    }

    /**
     * This follows the same walk as parseWatermarks, for soundFilters. Entries are also dropped
     * when validateSoundFilter rejects their type.
     */
    private void parseSoundFilters(JsonParser paramJsonParser)
            throws JsonParseException, IOException {
        if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<AudioFilterInfo> localArrayList = new ArrayList<>();
        while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            String str = paramJsonParser.getCurrentName();
            if (str == null)
                continue;
            if ("list".equals(str))
            {
                paramJsonParser.nextToken();
                while (paramJsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                    AudioFilterInfo localAudioFilterInfo = validateSoundFilter(AudioFilterInfo.fromJsonParser(paramJsonParser));
                    if (localAudioFilterInfo != null)
                        localArrayList.add(localAudioFilterInfo);
                }
            }
            if ("nextCursorId".equals(str))
            {
                if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
                    soundFilters.setNextCursorId(paramJsonParser.getText());
                continue;
            }
            if ("hasMore".equals(str))
            {
                if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
                    soundFilters.setHasMore(paramJsonParser.getBooleanValue());
                continue;
            }
            paramJsonParser.skipChildren();
        }
        soundFilters.setList(localArrayList);
    }

    /**
     * Reads a cache file whose top-level object holds a "response" field. Returns null on any
     * failure, such as a missing file or malformed JSON. Both streams are closed on every path.
     */
    public static WaterMarkAdResponse loadSerializedList(File paramFile)
    {
        BufferedInputStream localBufferedInputStream = null;
        FileInputStream localFileInputStream = null;
          try
          {
            localFileInputStream = new FileInputStream(paramFile);
            localBufferedInputStream = new BufferedInputStream(localFileInputStream, 8192);
            JsonParser localJsonParser = new JsonFactory().createJsonParser(localBufferedInputStream);
            WaterMarkAdResponse localWaterMarkAdResponse = new WaterMarkAdResponse();
            localWaterMarkAdResponse.parseCache(localJsonParser);
            localJsonParser.close();
            return localWaterMarkAdResponse;
          }
          catch (FileNotFoundException localFileNotFoundException)
          {
            localFileNotFoundException.printStackTrace();
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
          finally
          {
            if (localBufferedInputStream != null)
              try
              {
                localBufferedInputStream.close();
              }
              catch (IOException localIOException1)
              {
                localIOException1.printStackTrace();
              }
            if (localFileInputStream != null)
              try
              {
                localFileInputStream.close();
              }
              catch (IOException localIOException2)
              {
                localIOException2.printStackTrace();
              }
          }
      return null;
    }

    public int getDistance()
    {
      return this.distance;
    }
    public LooseListResponse<AudioFilterInfo> getSoundFilters()
    {
      return this.soundFilters;
    }
    public int getTtl()
    {
      return this.ttl;
    }

     public LooseListResponse<WaterMarkAdInfo> getWatermarks()
    {
      return this.watermarks;
    }
 
    /**
     * The parser must sit just before the response value. Both lists are replaced with fresh
     * instances first, so values set earlier are discarded even when the value is JSON null.
     */
    public void parse(JsonParser paramJsonParser)
              throws JsonParseException, IOException {

          this.watermarks = new LooseListResponse<>();
          this.soundFilters = new LooseListResponse<>();
          // Moves onto the value. If it is VALUE_NULL, ttl and distance keep their earlier values.
          paramJsonParser.nextToken();
          if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (paramJsonParser.nextToken() != JsonToken.END_OBJECT) {
              String str = paramJsonParser.getCurrentName();
              if (str != null)
                if ("ttl".equals(str)) {
                  paramJsonParser.nextToken();
                  this.ttl = paramJsonParser.getIntValue();
                }else if ("distance".equals(str)) {
                  paramJsonParser.nextToken();
                  this.distance = paramJsonParser.getIntValue();
                }else if (("watermarks".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)) {
                  paramJsonParser.nextToken();
                  parseWatermarks(paramJsonParser);
                }else if (("soundFilters".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)) {
                  paramJsonParser.nextToken();
                  parseSoundFilters(paramJsonParser);
                }else{
                  // Fields not named above are skipped, including nested objects and arrays.
                  paramJsonParser.skipChildren();
                }
            }
          }
    }

    // The cached file keeps the payload under "response".
    public void parseCache(JsonParser paramJsonParser)
              throws JsonParseException, IOException
     {
          // Only the first top-level object is read. Fields other than "response" are skipped.
          while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            if (paramJsonParser.getCurrentToken() == null)
                throw new IOException("Unexpected end of input");
        	  String str = paramJsonParser.getCurrentName();
            if (str != null){
                if ("response".equals(str))
                    parse(paramJsonParser);
                // After parse, the parser sits on the response's END_OBJECT or VALUE_NULL, where
                // this does nothing. On a plain field name it also does nothing, and an object
                // value is skipped on the next pass.
                paramJsonParser.skipChildren();
            }
          }
    }
    
    public void setDistance(int paramInt)
    {
      this.distance = paramInt;
    }

    public void setSoundFilters(LooseListResponse<AudioFilterInfo> paramLoosePagedResponse)
    {
      this.soundFilters = paramLoosePagedResponse;
    }

    public void setTtl(int paramInt)
    {
      this.ttl = paramInt;
    }

    public void setWatermarks(LooseListResponse<WaterMarkAdInfo> paramLoosePagedResponse)
    {
      this.watermarks = paramLoosePagedResponse;
     }
  
}
