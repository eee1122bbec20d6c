/*
 * Reads photo frames and a cache time-to-live from JSON, either straight from a response or from a
 * file saved on disk. loadSerializedList opens the file and calls parseCache. parseCache finds the
 * "response" field and hands it to parse, which fills ttl and the frames list.
 */
package me.papa.model.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import me.papa.model.PhotoFrameInfo;

public class PhotoFrameResponse {
	private int ttl;
	
	private LooseListResponse<PhotoFrameInfo> frames;

	public LooseListResponse<PhotoFrameInfo> getFrames() {
		return frames;
	}

	public int getTtl() {
		return ttl;
	}

	/**
	 * The parser must sit just before the response object. A null response returns early, leaving
	 * frames non-null but with a null list and ttl unchanged.
	 */
	public void parse(JsonParser jsonParser) throws IOException {
		frames = new LooseListResponse<PhotoFrameInfo>();
		jsonParser.nextToken();
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) return;
	      
	      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	              if ("ttl".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
		        	        jsonParser.nextToken();
		        	        ttl = jsonParser.getIntValue();
	        	  }else if ("frames".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        		    // A fresh list is built for each "frames" array and replaces any earlier
	        		    // one. Null elements are dropped, so an array of three with one
	        		    // unparseable entry yields a list of two.
	        		    ArrayList<PhotoFrameInfo> modelInfos = new ArrayList<PhotoFrameInfo>();
	        		    jsonParser.nextToken();
	        		    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
	        		    	      PhotoFrameInfo modelInfo = PhotoFrameInfo.fromJsonParser(jsonParser);
	        		    	      if(modelInfo != null) {
	        		    	    	  modelInfos.add(modelInfo);
	        		    	      }
	        		    }
	        		    frames.setList(modelInfos);
	        	  }else  {
	     	        	      jsonParser.skipChildren();
			      }

	          }
	      }
	}
	
	public void parseCache(JsonParser jsonParser) throws IOException {
		// The hasCurrentToken check ends the loop at end of input, where nextToken returns null
		// rather than END_OBJECT.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT && jsonParser.hasCurrentToken()) {
	    	  String currentName=jsonParser.getCurrentName();
	    	  if (currentName != null) {
	        	  if ("response".equals(currentName)) {
	        		  parse(jsonParser);
	        	  }
	        	  
	              // After parse returns, the parser sits on the inner END_OBJECT, which
	              // skipChildren leaves in place.
	              jsonParser.skipChildren();
	    	  }
	      }
	}
	
	public void setFrames(LooseListResponse<PhotoFrameInfo> frames) {
		this.frames = frames;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or fails to parse. Otherwise it returns
	 * the filled response, whose frames may still hold a null list. Both streams are closed in
	 * finally, whatever the outcome.
	 */
	public static PhotoFrameResponse loadSerializedList(File listFile)  {
		PhotoFrameResponse response = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(listFile);
			bis = new BufferedInputStream(is, 8192);  
			
			JsonFactory jsonFactory = new JsonFactory();
			
			JsonParser jsonParser = jsonFactory.createJsonParser(bis);

			response = new PhotoFrameResponse();
			
			response.parseCache(jsonParser);
			
			jsonParser.close();
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			response = null;
			
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		} finally {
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
	
}
