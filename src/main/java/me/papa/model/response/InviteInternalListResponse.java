/*
 * Builds the invite list for one account type from a JSON response whose "users" object holds
 * "list", "nextCursorId" and "hasMore". parse walks the outer object and hands the "users" value
 * to parseUsers. parseUsers turns each entry with a user into an InviteInfo, picks a nickname by
 * the type argument, and refreshes that user in UserStore if it is already cached. It then stores
 * not-yet-followed users ahead of followed ones in the shared users field.
 */
package me.papa.model.response;

import java.io.IOException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;

import me.papa.adapter.row.BaseRowAdapter;
import me.papa.model.InternalInfo;
import me.papa.model.InviteInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;

public class InviteInternalListResponse implements Serializable{
	private static final long serialVersionUID = -4648878751043334153L;

	/**
	 * Replaced on every parse call, so getUsers reflects only the latest parse. It stays non-null
	 * after a parse even when the response carries no "users" data.
	 */
	private LooseListResponse<InviteInfo> users;

	public LooseListResponse<InviteInfo> getUsers() {
		return users;
	}

	/**
	 * Expects the parser to sit just before the outer object, since the first nextToken must land
	 * on its START_OBJECT. A null response returns at once, leaving users with a null list.
	 */
	public void parse(JsonParser jsonParser,String type) throws IOException {
		users = new LooseListResponse<InviteInfo>();
		jsonParser.nextToken();
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
		      return;
	      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	        	  if ("users".equals(currentName)  && jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
	        	      jsonParser.nextToken();
	        	      parseUsers(jsonParser,type);
	        	      
	        	    }else {
	        	      jsonParser.skipChildren();
	        	    }
	          }
	      }
	      
	}
	
	/**
	 * Called with the parser on the value of "users". Entries are split into two buffers so the
	 * final list can be ordered by follow state.
	 */
	private void parseUsers(JsonParser jsonParser,String type)
		      throws IOException 
	{
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
		      return;
		ArrayList<InviteInfo> unfollowedInviteInfos = new ArrayList<InviteInfo>();
		ArrayList<InviteInfo> followedInviteInfos = new ArrayList<InviteInfo>();
	    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	  String currentName=jsonParser.getCurrentName();
	          if (currentName != null) {
	        	  if ("list".equals(currentName)) {
      	        	  jsonParser.nextToken();
      	        	  while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
      	        		  // An entry that parses to null, or has no user, is dropped without a
      	        		  // placeholder.
      	        		  InternalInfo modelInfo = InternalInfo.fromJsonParser(jsonParser);
      	  	        	  if(modelInfo != null && modelInfo.getUser() != null) {
      	  	        		  
      	  	        		  UserInfo user = modelInfo.getUser();
      	  	        		  
      	  	        		  InviteInfo inviteInfo = new InviteInfo();
      	  	        		  
      	  	        		  inviteInfo.setUnread(modelInfo.getUnread());
      	  	        		  
      	  	        		  inviteInfo.setAvatar(user.avatarSmall());
      	  	        		  
      	  	        		  inviteInfo.setName(user.getName());
      	  	        		  
      	  	        		  // Example: with type "sina_weibo" and a Weibo info whose name is
      	  	        		  // empty, the nickname falls back to user.getName(). The "qq_weibo"
      	  	        		  // branch does the same with the Qzone nickname, and any other type
      	  	        		  // always uses the user's own name.
      	  	        		  if(StringUtils.equals(type, "sina_weibo")) {
      	  	        			  WeiboInfo weiboInfo = BaseRowAdapter.getSinaWeiboInfo(user);
      	  	        			  
      	  	        			  if(weiboInfo != null && !TextUtils.isEmpty(weiboInfo.getName())) {
      	  	        				  inviteInfo.setNickname(weiboInfo.getName());
	    	  	        			  } else {
      	  	        				  inviteInfo.setNickname(user.getName());
	    	  	        			  }
      	  	        		  } else if (StringUtils.equals(type, "qq_weibo")) {
      	  	        			  QQInfo qqInfo = BaseRowAdapter.getQzoneInfo(user);
      	  	        			  
      	  	        			  if(qqInfo != null && !TextUtils.isEmpty(qqInfo.getNickname())) {
      	  	        				  inviteInfo.setNickname(qqInfo.getNickname());
	    	  	        			  } else {
      	  	        				  inviteInfo.setNickname(user.getName());
	    	  	        			  }
      	  	        		  } else {
      	  	        			  inviteInfo.setNickname(user.getName());
      	  	        		  }
      	  	        		  
      	  	        		  
      	  	        		  inviteInfo.setUser(user);
      	  	        		  
      	  	        		  // The store is only written when it already holds this id, so a user
      	  	        		  // who is not cached is not added here.
      	  	        		  UserInfo sourceUserInfo = UserStore.getInstance().get(user.getId());

  	  	        			  if(sourceUserInfo != null) {
  	  	        				  
  	  	        				  UserStore.getInstance().put(user.getId(), user);
  	  	        			  }
      	  	        		  
      	  	        		  
      	  	        		  if(user.getFollowed()) {
      	  	        			  followedInviteInfos.add(inviteInfo);
      	  	        		  } else {
      	  	        			  unfollowedInviteInfos.add(inviteInfo);
      	  	        		  }
      	        		  }
      	        		 
      	        	  }
      	          }
	              if ("nextCursorId".equals(currentName)) {
	            	  // A null cursor leaves nextCursorId unchanged rather than clearing it.
	            	  if(jsonParser.nextToken() != JsonToken.VALUE_NULL) {
	            		  users.setNextCursorId(jsonParser.getText()); 
	  	        	 }
		          } else if ("hasMore".equals(currentName)) {
		        	  jsonParser.nextToken();
		        	  users.setHasMore(jsonParser.getBooleanValue());
		        	  
		        	  
		          } else {
	    	            jsonParser.skipChildren();
	    	       
	              }
	          }
	    }
	    unfollowedInviteInfos.addAll(followedInviteInfos);
	    users.setList(unfollowedInviteInfos);
	}
	
	public void setUsers(LooseListResponse<InviteInfo> users) {
		this.users = users;
	}
	
}
