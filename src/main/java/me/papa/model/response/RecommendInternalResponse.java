/*
 * Parses recommendation lists for three sources, "mobile", "weibo" and "qqconnect", each a paged
 * list object. parse resets all three holders and then hands each present section to parseList.
 * parseList fills that holder's items, cursor and hasMore flag.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

import me.papa.model.RecommendInternalInfo;

public class RecommendInternalResponse {

	protected String sortOrder = "sort_key COLLATE LOCALIZED asc, contact_id COLLATE LOCALIZED";

	private LooseListResponse<RecommendInternalInfo> mobile;
	
	private LooseListResponse<RecommendInternalInfo> weibo;
	
	private LooseListResponse<RecommendInternalInfo> qqconnect;
	
	/**
	 * The holder is passed in, so one routine serves all three sections. The parser must sit on
	 * the section's START_OBJECT, or on a null value, which returns without setting a list.
	 */
	private void parseList(JsonParser jsonParser,LooseListResponse<RecommendInternalInfo> response)
		      throws IOException 
	{
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
		      return;
		ArrayList<RecommendInternalInfo> recommendInternalInfos = new ArrayList<RecommendInternalInfo>();
	    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	              if ("list".equals(currentName)) {
	        	        jsonParser.nextToken();
	        	        // Each element is read by RecommendInternalInfo.fromJsonParser, and null
	        	        // results are skipped.
	        	        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
	        		    	      RecommendInternalInfo recommendInternalInfo = RecommendInternalInfo.fromJsonParser(jsonParser);
	        		    	      
	        		    	      if(recommendInternalInfo != null) {
	        		    	    	recommendInternalInfos.add(recommendInternalInfo);
	        		    	      }
	        		    }
	        	  }
	              // A "list" field also falls through to this chain. There it reaches skipChildren
	              // on the END_ARRAY token, which leaves the parser where it is.
	              if ("nextCursorId".equals(currentName)) {
	            	  if(jsonParser.nextToken() != JsonToken.VALUE_NULL) {
	            		  response.setNextCursorId(jsonParser.getText()); 
	  	        	 }
		          } else  if ("hasMore".equals(currentName)) {
		        	  jsonParser.nextToken();
		        	  response.setHasMore(jsonParser.getBooleanValue());
		        	  
		        	  
		          }else {
	    	            jsonParser.skipChildren();
	    	       
	              }
	          }
	    }
	    // The list is set even when no "list" field appeared, giving an empty list rather than
	    // null.
	    response.setList(recommendInternalInfos);
	}
	
	public LooseListResponse<RecommendInternalInfo> getMobile() {
		return mobile;
	}
	
	public LooseListResponse<RecommendInternalInfo> getQqconnect() {
		return qqconnect;
	}
	
	public LooseListResponse<RecommendInternalInfo> getWeibo() {
		return weibo;
	}
	
	/**
	 * All three holders are created before reading. A section missing from the response therefore
	 * still yields a non-null holder, with a null list, hasMore false and a null cursor.
	 */
	public void parse(JsonParser jsonParser) throws IOException {
		mobile = new LooseListResponse<RecommendInternalInfo>();
		weibo = new LooseListResponse<RecommendInternalInfo>();
		qqconnect = new LooseListResponse<RecommendInternalInfo>();
		jsonParser.nextToken();
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) 
			return;
	      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	              if ("mobile".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        	        jsonParser.nextToken();
	        	        parseList(jsonParser, mobile);
	              } else if ("weibo".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        		    jsonParser.nextToken();
	        		    parseList(jsonParser, weibo);
	        	  }else if ("qqconnect".equals(currentName) && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        		    jsonParser.nextToken();
	        		    parseList(jsonParser, qqconnect);
	        	  }else {
	     	        	      jsonParser.skipChildren();
			      }
	          }
	      }
	}
	
	
	
	public void setMobile(LooseListResponse<RecommendInternalInfo> mobile){
		this.mobile = mobile;
	}
	
	public void setQqconnect(LooseListResponse<RecommendInternalInfo> qqconnect) {
		this.qqconnect = qqconnect;
	}
	
	public void setWeibo(LooseListResponse<RecommendInternalInfo> weibo) {
		this.weibo = weibo;
	}

}
