/*
 * Parses a post list response holding an optional "image" text and a "posts" list. The list is
 * parsed by an anonymous BaseListResponse that reads each post with PostInfo.fromJsonParser and
 * passes every post to FeedStore.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.model.PostInfo;
import me.papa.store.FeedStore;

public class PostListResponse {
	private String image;
	private BaseListResponse<PostInfo> response;
	

	public String getImage() {
		return image;
	}

	public BaseListResponse<PostInfo> getResponse() {
		return response;
	}

	public void parse(JsonParser jsonParser) throws IOException {
		response = new BaseListResponse<PostInfo>() {

			@Override
			public PostInfo getModelInfo(JsonParser jsonParser) {
				// Any failure while reading one post, including errors rather than only
				// exceptions, is printed and turned into a null return.
				PostInfo postInfo = null;
				try {
					postInfo = PostInfo.fromJsonParser(jsonParser);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				return postInfo;
			}
			@Override
			public void initModelInfo(PostInfo modelInfo) {
				FeedStore.getInstance().update(modelInfo, false);
			}
		};
		// The parser must sit just before the response object, and a null response leaves response
		// non-null with nothing parsed.
		jsonParser.nextToken();
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		
	      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	              // The nextToken call here moves onto the value, so a null "image" leaves image
	              // unchanged and reaches the skipChildren branch, which does nothing on a scalar.
	              if ("image".equals(currentName) && jsonParser.nextToken() != JsonToken.VALUE_NULL) {
	        	        image = jsonParser.getText();
	              } else if ("posts".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        		    jsonParser.nextToken();
	        		    response.parseList(jsonParser);
	        	  }else  {
	     	        	      jsonParser.skipChildren();
			      }
	          }
	      }
	      
	}
}
