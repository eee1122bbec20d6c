/*
 * Reads a cached JSON file that holds a city, a ttl, a distance and a paged list of web templates.
 * fromFile and loadSerializedList open the file and pass a Jackson streaming parser to parseCache.
 * parseCache hands the value of the top-level "response" field to parse. parse reads the scalar
 * fields and gives the "tpls" object to parseTpls, which fills the list holder that parse creates
 * first.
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

import me.papa.model.WebTemplateInfo;

public class WebTemplateResponse
{
    private String city;
    private int distance;
    /**
     * Each parse call sets this to a new empty holder. It stays null if the file has no "response"
     * field.
     */
    private LooseListResponse<WebTemplateInfo> tpls;
    private int ttl;

    /**
     * Walks the "tpls" object from its START_OBJECT to its END_OBJECT, collecting "list" elements
     * and copying "nextCursorId" and "hasMore" into tpls. A null value returns without touching
     * the holder's list.
     */
    private void parseTpls(JsonParser jp)
            throws JsonParseException, IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
          return;
        ArrayList<WebTemplateInfo> templateList = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            if (fieldName == null)
                continue;
            if ("list".equals(fieldName))
            {
                jp.nextToken();
                // Each token up to END_ARRAY starts one element, and null results from
                // fromJsonParser are dropped. With no continue after this branch, the parser on
                // END_ARRAY falls through to skipChildren, which does nothing there.
                while (jp.nextToken() != JsonToken.END_ARRAY)
                {
                    WebTemplateInfo template = WebTemplateInfo.fromJsonParser(jp);
                    if (template != null)
                        templateList.add(template);
                }
            }
            if ("nextCursorId".equals(fieldName))
            {
                if (jp.nextToken() != JsonToken.VALUE_NULL)
                    tpls.setNextCursorId(jp.getText());
                continue;
            }
            if ("hasMore".equals(fieldName))
            {
                jp.nextToken();
                tpls.setHasMore(jp.getBooleanValue());
                continue;
            }
            jp.skipChildren();
        }
        // An empty list is set when no element was read.
        tpls.setList(templateList);
    }

 
    public static WebTemplateResponse fromFile(File file) {
        return loadSerializedList(file);
    }

    /**
     * Returns null, after printing the stack trace, when the file can't be opened or parsing
     * throws. Both streams are closed in finally either way, while the parser is closed only on
     * success.
     */
    public static WebTemplateResponse loadSerializedList(File file)
    {
        BufferedInputStream bufferedStream = null;
        FileInputStream fileStream = null;
          try
          {
            fileStream = new FileInputStream(file);
            bufferedStream = new BufferedInputStream(fileStream, 8192);
            JsonParser jp = new JsonFactory().createJsonParser(bufferedStream);
            WebTemplateResponse response = new WebTemplateResponse();
            response.parseCache(jp);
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

    public void parse(JsonParser jp)
              throws JsonParseException, IOException
     {

    // A fresh holder is made before the null check. A null "response" therefore still leaves a
    // non-null, empty tpls, while city, ttl and distance keep their old values.
    this.tpls = new LooseListResponse<>();
          jp.nextToken();
          if (jp.getCurrentToken() == JsonToken.VALUE_NULL){
          }else {
          
            String fieldName;

            // The loop ends only by returning at the response object's END_OBJECT. Each pass
            // handles one token: a field name or, for unknown fields, the value that follows it.
            while (true)
            {
              if (jp.nextToken()==JsonToken.END_OBJECT)
                return;
              fieldName = jp.getCurrentName();
              if (fieldName != null){
                if (("ttl".equals(fieldName)) && (jp.getCurrentToken() != JsonToken.VALUE_NULL))
                
                {
                 jp.nextToken();
                 // ttl and city keep their previous values when their JSON value is null.
                 if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                   this.ttl = jp.getIntValue();
                 
                 }else{
                   if (("city".equals(fieldName)) && (jp.getCurrentToken() != JsonToken.VALUE_NULL)){
                     jp.nextToken();
                     if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                       this.city = (jp.getText());
                      }else{
                    if ("distance".equals(fieldName)){
                     jp.nextToken();
                     this.distance = jp.getIntValue();
                      }else{
                      if (("tpls".equals(fieldName)) && (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
                      jp.nextToken();
                      this.parseTpls(jp);
                        continue;
                      }else{
                          // For an unknown field this does nothing on the name. On the next pass,
                          // its object or array value carries the same name and is skipped whole.
                          jp.skipChildren();
                        
    }}}}}}}

    }
    
    // The cached file keeps the payload under "response".
    public void parseCache(JsonParser jp)
              throws JsonParseException, IOException
     {

          // Loops over top-level tokens until the root object's END_OBJECT. After parse, the
          // parser is on the response object's END_OBJECT, where skipChildren does nothing.
          while (jp.nextToken() != JsonToken.END_OBJECT)
          {
        	  String fieldName = jp.getCurrentName();
            if (fieldName != null){
                if ("response".equals(fieldName))
                  parse(jp);
               jp.skipChildren();

             }
            }}
    
    public void setCity(String city)
    {
      this.city = city;
    }

    public void setDistance(int distance)
    {
      this.distance = distance;
    }

    public void setTpls(LooseListResponse<WebTemplateInfo> tpls)
    {
      this.tpls = tpls;
    }

    public void setTtl(int ttl)
    {
      this.ttl = ttl;
    }
}
