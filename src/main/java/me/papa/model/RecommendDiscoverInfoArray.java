/*
 * Reads a list of recommendation groups from JSON, either from a parser sitting on a wrapper field
 * or from a file whose top-level object holds a "response" field. loadSerializedList opens the
 * file, finds "response" and hands the parser to fromJsonParser. fromJsonParser steps onto the
 * value itself and passes each array element to RecommendDiscoverInfo.fromJsonParser.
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

public class RecommendDiscoverInfoArray {
    private List<RecommendDiscoverInfo> recommends;
    
    /**
     * Unlike the other model readers, this is called with the parser still on the field name, not
     * on the value.
     */
    public static RecommendDiscoverInfoArray fromJsonParser(JsonParser jsonParser) throws IOException {
    	RecommendDiscoverInfoArray result = null;
        // Move from the field name onto the wrapper's value, so a JSON null is seen here and a
        // START_OBJECT leaves the loop below to read its fields.
        JsonToken jsonToken = jsonParser.nextToken();

        if (jsonToken != JsonToken.VALUE_NULL) {
            
        	while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();                
                if (fieldName != null) {

                    if (result == null) {
                    	result = new RecommendDiscoverInfoArray();
                    }

                    if ("recommends".equals(fieldName)) {
                        jsonParser.nextToken();

                        if (result.recommends == null) {
                            result.recommends = new ArrayList<RecommendDiscoverInfo>();
                        }

                        // Each pass moves onto one element of the "recommends" array. Null results
                        // are dropped, and a repeated "recommends" field appends to the existing
                        // list.
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            RecommendDiscoverInfo user = RecommendDiscoverInfo.fromJsonParser(jsonParser);

                            if (user != null) {
                                result.recommends.add(user);
                            }
                        }
                    }  else {
                        jsonParser.skipChildren();
                    }
                }
            }
        }
        System.out.println("");
        return result;
    }

    /**
     * Returns null when the file cannot be opened or parsed, or has no top-level "response" field;
     * each exception is printed and swallowed rather than thrown.
     */
    public static RecommendDiscoverInfoArray loadSerializedList(File file) {
    	RecommendDiscoverInfoArray info = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
        	
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8 * 1024);
            JsonParser jsonParser = new JsonFactory().createJsonParser(bis);
            
            // The first token is the root START_OBJECT, which has no name and is passed over;
            // other top-level fields are skipped with their content.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if (fieldName != null) {
                    if ("response".equals(fieldName)) {
                        info = RecommendDiscoverInfoArray.fromJsonParser(jsonParser);                        
                        
                        // Stops at "response", so fields after it in the file are never read.
                        break;
                    }
                    else {
                        jsonParser.skipChildren();
                    }
                }
            }
        } 
        catch (FileNotFoundException e) {
        	e.printStackTrace();
		}
        catch (IOException e) {
            e.printStackTrace();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Close stream
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // The file stream is closed in its own try, so a failure closing the buffered stream
            // does not skip it.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return info;
    }
    
    public List<RecommendDiscoverInfo> getRecommends() {
		return recommends;
	}

    public void setRecommends(List<RecommendDiscoverInfo> recommends) {
		this.recommends = recommends;
	}
}
