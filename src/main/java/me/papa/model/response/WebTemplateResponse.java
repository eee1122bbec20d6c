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

import me.papa.model.WebTemplateInfo;

/**
 * Holds city, ttl, distance and a paged template list read from a JSON response.
 */
public class WebTemplateResponse
{
    private String city;
    private int distance;
    private LooseListResponse<WebTemplateInfo> tpls;
    private int ttl;

    /**
     * Reads the tpls object. The parser must sit on its START_OBJECT, and tpls must already exist,
     * which parse ensures.
     */
    private void parseTpls(JsonParser paramJsonParser)
            throws JsonParseException, IOException {
        if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<WebTemplateInfo> localArrayList = new ArrayList<>();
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
                    // Null results are dropped, so the list can be shorter than the array.
                    WebTemplateInfo localWebTemplateInfo = WebTemplateInfo.fromJsonParser(paramJsonParser);
                    if (localWebTemplateInfo != null)
                        localArrayList.add(localWebTemplateInfo);
                }
            }
            // There is no continue after the list. The parser sits on END_ARRAY, which
            // skipChildren below leaves in place.
            if ("nextCursorId".equals(str))
            {
                if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
                    tpls.setNextCursorId(paramJsonParser.getText());
                continue;
            }
            if ("hasMore".equals(str))
            {
                paramJsonParser.nextToken();
                tpls.setHasMore(paramJsonParser.getBooleanValue());
                continue;
            }
            paramJsonParser.skipChildren();
        }
        // An absent or empty list still gives an empty ArrayList, never null.
        tpls.setList(localArrayList);
    }

 
    public static WebTemplateResponse fromFile(File file) {
        return loadSerializedList(file);
    }

    /**
     * Reads a cache file whose top-level object holds a "response" field. Returns null on any
     * failure, such as a missing file or malformed JSON. Both streams are closed on every path.
     */
    public static WebTemplateResponse loadSerializedList(File paramFile)
    {
        BufferedInputStream localBufferedInputStream = null;
        FileInputStream localFileInputStream = null;
          try
          {
            localFileInputStream = new FileInputStream(paramFile);
            localBufferedInputStream = new BufferedInputStream(localFileInputStream, 8192);
            JsonParser localJsonParser = new JsonFactory().createJsonParser(localBufferedInputStream);
            WebTemplateResponse localWebTemplateResponse = new WebTemplateResponse();
            localWebTemplateResponse.parseCache(localJsonParser);
            localJsonParser.close();
            return localWebTemplateResponse;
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

    public String getCity()
    {
      return this.city;
    }

    public int getDistance()
    {
      return this.distance;
    } 
    
    public LooseListResponse<WebTemplateInfo> getTpls()
    {
      return this.tpls;
    }
    
    public int getTtl()
    {
      return this.ttl;
    }

    /**
     * The parser must sit just before the response value. Only tpls is replaced up front. City,
     * ttl and distance keep earlier values when their fields are absent or the response is null.
     */
    public void parse(JsonParser paramJsonParser)
              throws JsonParseException, IOException
     {

    this.tpls = new LooseListResponse<>();
          paramJsonParser.nextToken();
          if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL){
          }else {
          
            String str;

            while (true)
            {
              // Returns on the response's END_OBJECT and leaves the parser there, so parseCache's
              // skipChildren does nothing.
              if (paramJsonParser.nextToken()==JsonToken.END_OBJECT)
                return;
              str = paramJsonParser.getCurrentName();
              if (str != null){
                if (("ttl".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL))
                
                {
                 paramJsonParser.nextToken();
                 if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)
                   this.ttl = paramJsonParser.getIntValue();
                 
                 }else{
                   if (("city".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)){
                     paramJsonParser.nextToken();
                     if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)
                       this.city = (paramJsonParser.getText());
                      }else{
                    if ("distance".equals(str)){
                     paramJsonParser.nextToken();
                     this.distance = paramJsonParser.getIntValue();
                      }else{
                      if (("tpls".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)) {
                      paramJsonParser.nextToken();
                      this.parseTpls(paramJsonParser);
                        continue;
                      }else{
                          // Fields not named above are skipped, including nested objects and
                          // arrays.
                          paramJsonParser.skipChildren();
                        
    }}}}}}}

    }
    
    // The cached file keeps the payload under "response".
    public void parseCache(JsonParser paramJsonParser)
              throws JsonParseException, IOException
     {

          // Only the first top-level object is read. Fields other than "response" are skipped.
          while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
          {
        	  String str = paramJsonParser.getCurrentName();
            if (str != null){
                if ("response".equals(str))
                  parse(paramJsonParser);
               paramJsonParser.skipChildren();

             }
            }}
    
    public void setCity(String paramString)
    {
      this.city = paramString;
    }

    public void setDistance(int paramInt)
    {
      this.distance = paramInt;
    }

    public void setTpls(LooseListResponse<WebTemplateInfo> paramLoosePagedResponse)
    {
      this.tpls = paramLoosePagedResponse;
    }

    public void setTtl(int paramInt)
    {
      this.ttl = paramInt;
    }
}
