/*
 * Reads a cached JSON file into a watermark and sound-filter response. loadSerializedList opens
 * the file and passes a Jackson streaming parser to parseCache, which finds the top-level
 * "response" field and hands it to parse. parse reads ttl and distance directly and passes the
 * "watermarks" and "soundFilters" objects to parseWatermarks and parseSoundFilters. Those two
 * methods fill the list holders that parse has just created, so they work only after parse has set
 * them up. Sound filters also pass a type range check before they are kept.
 */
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

public class WaterMarkAdResponse
{
    private int ttl;
    private int distance;
    /**
     * Each call to parse replaces this with a fresh holder. Its list stays unset when the
     * payload's "watermarks" value is null.
     */
    private LooseListResponse<WaterMarkAdInfo> watermarks;
    private LooseListResponse<AudioFilterInfo> soundFilters;

    // Only sound filters of type 0 to 3 are accepted.
    private AudioFilterInfo validateSoundFilter(AudioFilterInfo soundFilter)
    {
    	// A null entry also returns null, so the caller drops both failed element reads and
    	// out-of-range types. For example, type 3 is kept, while type 4 or -1 is discarded.
    	if (soundFilter == null || soundFilter.getType() < 0 || soundFilter.getType() > 3)
    		return null;
    	return soundFilter;
    }

    /**
     * Expects the parser on the value of "watermarks". A null value returns at once and leaves the
     * holder's list unset. An object is read field by field up to its closing END_OBJECT, where
     * the parser is left.
     */
    private void parseWatermarks(JsonParser jp)
            throws JsonParseException, IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<WaterMarkAdInfo> watermarkList = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            if (fieldName == null)
                continue;
            if ("list".equals(fieldName))
            {
                // Steps onto START_ARRAY. Each later token up to END_ARRAY is taken as the start
                // of one element, so the loop relies on fromJsonParser leaving the parser on that
                // element's last token. Null results are skipped.
                jp.nextToken();
                while (jp.nextToken() != JsonToken.END_ARRAY)
                {
                    WaterMarkAdInfo watermark = WaterMarkAdInfo.fromJsonParser(jp);
                    if (watermark != null)
                        watermarkList.add(watermark);
                }
            }
            // No continue follows the list branch. The parser is then on END_ARRAY, these name
            // checks fail, and the skipChildren below does nothing on a closing token.
            if ("nextCursorId".equals(fieldName))
            {
                if (jp.nextToken() != JsonToken.VALUE_NULL)
                    watermarks.setNextCursorId(jp.getText());
                continue;
            }
            if ("hasMore".equals(fieldName))
            {
                if (jp.nextToken() != JsonToken.VALUE_NULL)
                    watermarks.setHasMore(jp.getBooleanValue());
                continue;
            }
            // For an unknown field this is a no-op on the FIELD_NAME. On the next pass, its
            // START_OBJECT or START_ARRAY value carries the same name and is skipped whole here.
            jp.skipChildren();
        }
        // Replaces whatever list the holder had. The list set here is empty when no "list" field
        // or no usable element was seen.
        watermarks.setList(watermarkList);
    }

    /**
     * Follows the same walk as parseWatermarks, applied to the "soundFilters" object and the
     * soundFilters holder.
     */
    private void parseSoundFilters(JsonParser jp)
            throws JsonParseException, IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<AudioFilterInfo> soundFilterList = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            if (fieldName == null)
                continue;
            if ("list".equals(fieldName))
            {
                jp.nextToken();
                while (jp.nextToken() != JsonToken.END_ARRAY)
                {
                    // Each element is read first, then kept only if validateSoundFilter returns
                    // it.
                    AudioFilterInfo soundFilter = validateSoundFilter(AudioFilterInfo.fromJsonParser(jp));
                    if (soundFilter != null)
                        soundFilterList.add(soundFilter);
                }
            }
            if ("nextCursorId".equals(fieldName))
            {
                if (jp.nextToken() != JsonToken.VALUE_NULL)
                    soundFilters.setNextCursorId(jp.getText());
                continue;
            }
            if ("hasMore".equals(fieldName))
            {
                if (jp.nextToken() != JsonToken.VALUE_NULL)
                    soundFilters.setHasMore(jp.getBooleanValue());
                continue;
            }
            jp.skipChildren();
        }
        soundFilters.setList(soundFilterList);
    }

    /**
     * Returns null, after printing the stack trace, when opening or parsing throws, including the
     * "Unexpected end of input" IOException from parseCache, so callers must check for null. A
     * file whose top level has no "response" field still yields a response, with null holders and
     * zero ttl and distance.
     */
    public static WaterMarkAdResponse loadSerializedList(File file)
    {
        BufferedInputStream bufferedStream = null;
        FileInputStream fileStream = null;
          try
          {
            fileStream = new FileInputStream(file);
            bufferedStream = new BufferedInputStream(fileStream, 8192);
            JsonParser jp = new JsonFactory().createJsonParser(bufferedStream);
            WaterMarkAdResponse response = new WaterMarkAdResponse();
            response.parseCache(jp);
            // The parser is closed only on this success path. The finally block closes both
            // streams on every path.
            jp.close();
            return response;
          }
          catch (FileNotFoundException e)
          {
            e.printStackTrace();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            if (bufferedStream != null)
              try
              {
                bufferedStream.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            if (fileStream != null)
              try
              {
                fileStream.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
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
 
    public void parse(JsonParser jp)
              throws JsonParseException, IOException {

          // Fresh holders are made on each call, so reusing an instance discards earlier lists.
          // The list parsers below write into these holders.
          this.watermarks = new LooseListResponse<>();
          this.soundFilters = new LooseListResponse<>();
          // Moves from the "response" field name onto its value. A null value leaves ttl and
          // distance unchanged and both holders empty.
          jp.nextToken();
          if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              String fieldName = jp.getCurrentName();
              if (fieldName != null)
                if ("ttl".equals(fieldName)) {
                  jp.nextToken();
                  this.ttl = jp.getIntValue();
                }else if ("distance".equals(fieldName)) {
                  jp.nextToken();
                  this.distance = jp.getIntValue();
                }else if (("watermarks".equals(fieldName)) && (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
                  // Moves onto the watermarks value. parseWatermarks itself handles a null value.
                  jp.nextToken();
                  parseWatermarks(jp);
                }else if (("soundFilters".equals(fieldName)) && (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
                  jp.nextToken();
                  parseSoundFilters(jp);
                }else{
                  // Unknown fields are skipped as in parseWatermarks. Nothing happens on the name,
                  // and an object or array value is skipped when the loop reaches it.
                  jp.skipChildren();
                }
            }
          }
    }

    // The cached file keeps the payload under "response".
    public void parseCache(JsonParser jp)
              throws JsonParseException, IOException
     {
          while (jp.nextToken() != JsonToken.END_OBJECT)
          {
            // At end of input nextToken returns null, which never equals END_OBJECT. This check
            // turns a truncated file into an IOException instead of an endless loop.
            if (jp.getCurrentToken() == null)
                throw new IOException("Unexpected end of input");
        	  String fieldName = jp.getCurrentName();
            if (fieldName != null){
                if ("response".equals(fieldName))
                    parse(jp);
                // After parse, the parser sits on the response object's END_OBJECT, so this does
                // nothing. For other fields it skips object or array values, as in parse.
                jp.skipChildren();
            }
          }
    }
    
    public void setDistance(int distance)
    {
      this.distance = distance;
    }

    public void setSoundFilters(LooseListResponse<AudioFilterInfo> soundFilters)
    {
      this.soundFilters = soundFilters;
    }

    public void setTtl(int ttl)
    {
      this.ttl = ttl;
    }

    public void setWatermarks(LooseListResponse<WaterMarkAdInfo> watermarks)
    {
      this.watermarks = watermarks;
     }
  
}
