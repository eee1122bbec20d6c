/*
 * Holds one post and builds it from server JSON in two ways: fromJsonNode maps an already-read
 * tree, and fromJsonParser walks a streaming parser field by field, handing nested objects and
 * arrays to the other models' own parsers. loadSerializedList reads a file of cached posts through
 * BaseListResponse, using fromJsonParser for each item. Several getters derive a value on first
 * call and keep it: the caption from captionEx and the mention lists, image URLs from the
 * MultiImageInfo, and the author swapped for the signed-in user's object. from, refer, type,
 * pinned, listIndex and channelTop are filled by neither parser and come only from setters.
 */
package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.papa.controller.PreviewController;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.CaptionUtil;
import me.papa.utils.JsonUtil;

public class PostInfo {
	private List<UserInfo> atList;
	private AudioInfo audio;
	private UserInfo author;
	/**
	 * May be filled later by getCaption from captionEx when it is null or empty.
	 */
	private String caption;
	private String captionEx;

	private int commentCount;
	private long createTime;
	/**
	 * Stays -1 when the streaming parser sees no "distance" field; fromJsonNode always overwrites
	 * it with whatever JsonUtil.asInt returns.
	 */
	private int distance = -1;
	private boolean favored;
	private List<FavorInfo> favors;
	public String getXiamiSongId() {
		return xiamiSongId;
	}
	public void setXiamiSongId(String xiamiSongId) {
		this.xiamiSongId = xiamiSongId;
	}
	private String id;
	private int likesCount;
	private int playedCount;
	private int viewedCount;
	private int giftCount;
	/**
	 * Source for the image URL getters whenever their explicit URL fields are null.
	 */
	private MultiImageInfo image;
	private String imageLarge;
	private String imageMid;
	private String imageSmall;
	private String imageMini;
	private String imageTiny;
	private String title;
	private String xiamiSongId;
	
	private String statistics;
	private String type;
	
	private int listIndex;
	private boolean pinned;

	private String from;
	
	private String fromRefer;
	
	private String refer;
	
	private boolean channelTop;

	private List<TagInfo> tagList;

	private List<AtInfo> externalAt;

	/** The latest comments the feed shows under the post, from "comments". */
	private List<CommentInfo> comments;

	/**
	 * Returns null for a null node. Unlike fromJsonParser, it does not read viewedCount, comments
	 * or the explicit image URL fields, does not flag the audio with setPostAudio, and does not
	 * precompute the caption. A failure converting audio, author or image is printed and leaves
	 * that field null while the rest still loads.
	 */
	public static PostInfo fromJsonNode(JsonNode jsonNode) {
		if (null == jsonNode) {
			return null;
		}
		PostInfo postInfo = new PostInfo();
		postInfo.atList = CustomObjectMapper.getInstance().readArrayList(jsonNode.get("at"), UserInfo.class);
		postInfo.externalAt = CustomObjectMapper.getInstance().readArrayList(jsonNode.get("externalAt"), AtInfo.class);
		postInfo.tagList = CustomObjectMapper.getInstance().readArrayList(jsonNode.get("tags"), TagInfo.class);
		try {
			postInfo.audio = CustomObjectMapper.getInstance().treeToValue(jsonNode.get("audio"), AudioInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			postInfo.author = CustomObjectMapper.getInstance().treeToValue(jsonNode.get("author"), UserInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		postInfo.commentCount = JsonUtil.asInt(jsonNode, "commentsCount");
		postInfo.createTime = JsonUtil.asLong(jsonNode, "createTime");
		postInfo.distance = JsonUtil.asInt(jsonNode, "distance");
		postInfo.favored = JsonUtil.asBoolean(jsonNode, "favored");
		postInfo.favors = CustomObjectMapper.getInstance().readArrayList(jsonNode.get("favors"), FavorInfo.class);
		postInfo.id = JsonUtil.asText(jsonNode, "id");
		postInfo.likesCount = JsonUtil.asInt(jsonNode, "likesCount");
		postInfo.playedCount = JsonUtil.asInt(jsonNode, "playedCount");
		postInfo.giftCount = JsonUtil.asInt(jsonNode, "giftCount");
		// image is converted only when the key exists, whereas audio and author are passed to
		// treeToValue with whatever jsonNode.get returns.
		if (JsonUtil.exists(jsonNode, "image")) {
			try {
				postInfo.image = CustomObjectMapper.getInstance().treeToValue(jsonNode.get("image"), MultiImageInfo.class);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}
		
		postInfo.title = JsonUtil.asText(jsonNode, "title");
		
		postInfo.caption = JsonUtil.asText(jsonNode, "caption");
		
		postInfo.captionEx = JsonUtil.asText(jsonNode, "captionEx");
		
		postInfo.statistics = JsonUtil.asText(jsonNode, "statistics");
		
		postInfo.xiamiSongId = JsonUtil.asText(jsonNode, "xiamiSongId");
		
		return postInfo;
	}

	/**
	 * 使用Jackson Streaming API
	 */
	public static PostInfo fromJsonParser(JsonParser jp) throws IOException {
		// Expects the parser on the object's START_OBJECT, or on VALUE_NULL, which yields null.
		// The instance is created only when a first named field appears, so an empty object {}
		// also yields null.
		PostInfo postInfo = null;
		
		if (JsonToken.VALUE_NULL == jp.getCurrentToken()) {
			return postInfo;
		}
		
		// Remains on the '{'
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if (postInfo == null) {
					postInfo = new PostInfo();
				}
				// For at, tags and favors, a null value is passed over and any existing list is
				// reused, so a repeated key appends to it. externalAt creates its list before
				// checking for null, so a null value still leaves an empty list.
				if ("at".equals(fieldname)) {
					JsonToken jToken = jp.nextToken();
					if (jToken == JsonToken.VALUE_NULL) {
						continue;
					}
					if (postInfo.atList == null) {
						postInfo.atList = new ArrayList<UserInfo>();
					}
					// The loop stops at END_ARRAY; each element begins on its own token for
					// UserInfo.fromJsonParser, and null results are dropped.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						UserInfo atInfo = UserInfo.fromJsonParser(jp);
						if (atInfo != null) {
							postInfo.atList.add(atInfo);
						}
					}
					continue;
				}
				if ("externalAt".equals(fieldname)) {
					if (postInfo.externalAt == null) {
						postInfo.externalAt = new ArrayList<AtInfo>();
					}
					JsonToken jToken = jp.nextToken();
					if (jToken == JsonToken.VALUE_NULL) {
						continue;
					}
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						AtInfo atInfo = AtInfo.fromJsonParser(jp);
						if (atInfo != null) {
							postInfo.externalAt.add(atInfo);
						}
					}
					continue;
				}
				
				// tags has no continue: its branch ends the if/else and the loop advances. Every
				// other known field sits in the else branch and ends with continue, and a name
				// matched nowhere falls through to skipChildren.
				if ("tags".equals(fieldname)) {
					if (JsonToken.VALUE_NULL == jp.nextToken()) {
					} else {
						if (postInfo.tagList == null) {
							postInfo.tagList = new ArrayList<TagInfo>();
						}
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							TagInfo t = TagInfo.fromJsonParser(jp);
							if (t != null) {
								postInfo.tagList.add(t);
							}
						}
					}
				} else {
					// Otherwise, just collect the result fields
					if ("id".equals(fieldname)) {
						jp.nextToken();
						postInfo.id = jp.getText();
						continue;
					}
					
					if ("audio".equals(fieldname)) {
						jp.nextToken();
						postInfo.audio = AudioInfo.fromJsonParser(jp);
						postInfo.audio.setPostAudio(true);
						continue;
					}
					
					if ("author".equals(fieldname)) {
						jp.nextToken();
						postInfo.author = UserInfo.fromJsonParser(jp);
						continue;
					}
					
					if ("commentsCount".equals(fieldname)) {
						jp.nextToken();
						postInfo.commentCount = jp.getIntValue();
						continue;
					}

					if ("viewedCount".equals(fieldname)) {
						jp.nextToken();
						postInfo.viewedCount = jp.getIntValue();
						continue;
					}
										
					if ("giftCount".equals(fieldname)) {
						jp.nextToken();
						postInfo.giftCount = jp.getIntValue();
						continue;
					}
					
					if ("createTime".equals(fieldname)) {
						jp.nextToken();
						postInfo.createTime = jp.getLongValue();
						continue;
					}
					
					if ("distance".equals(fieldname)) {
						jp.nextToken();
						postInfo.distance = jp.getIntValue();
						continue;
					}
					
					if ("favored".equals(fieldname)) {
						jp.nextToken();
						postInfo.favored = jp.getBooleanValue();
						continue;
					}
					if ("favors".equals(fieldname)) {
						if (JsonToken.VALUE_NULL == jp.nextToken()) {
						} else {
							if (postInfo.favors == null) {
								postInfo.favors = new ArrayList<FavorInfo>();
							}
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								FavorInfo f = FavorInfo.fromJsonParser(jp);
								if (f != null) {
									postInfo.favors.add(f);
								}
							}
						}
						continue;
					}
					if ("imageLarge".equals(fieldname)) {
						jp.nextToken();
						postInfo.imageLarge = jp.getText();
						continue;
					}
					if ("imageMid".equals(fieldname)) {
						jp.nextToken();
						postInfo.imageMid = jp.getText();
						continue;
					}
					if ("imageSmall".equals(fieldname)) {
						jp.nextToken();
						postInfo.imageSmall = jp.getText();
						continue;
					}
					if ("imageMini".equals(fieldname)) {
						jp.nextToken();
						postInfo.imageMini = jp.getText();
						continue;
					}
					if ("imageTiny".equals(fieldname)) {
						jp.nextToken();
						postInfo.imageTiny = jp.getText();
						continue;
					}

					if ("likesCount".equals(fieldname)) {
						jp.nextToken();
						postInfo.likesCount = jp.getIntValue();
						continue;
					}
					if ("playedCount".equals(fieldname)) {
						jp.nextToken();
						postInfo.playedCount = jp.getIntValue();
						continue;
					}
					
					// For these text fields, a JSON null leaves the field as it was instead of
					// storing the parser's text for the null token.
					if ("caption".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.caption = jp.getText();
						continue;
					}
					
					if ("title".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.title = jp.getText();
						continue;
					}
					
					if ("captionEx".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.captionEx = jp.getText();
						continue;
					}
					
					if ("xiamiSongId".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.xiamiSongId = jp.getText();
						continue;
					}
					
					
					if ("statistics".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.setStatistics(jp.getText());
						continue;
					}
					
					// Unlike the other arrays, a fresh list replaces comments each time, so a
					// repeated key keeps only the last array.
					if ("comments".equals(fieldname)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							postInfo.comments = new ArrayList<CommentInfo>();
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								CommentInfo comment = CommentInfo.fromJsonParser(jp);
								if (comment != null) {
									postInfo.comments.add(comment);
								}
							}
						}
						continue;
					}

					if ("image".equals(fieldname)) {
						JsonToken jToken = jp.nextToken();
						if (jToken == JsonToken.VALUE_NULL) {
							continue;
						}
						postInfo.image = MultiImageInfo.fromJsonParser(jp);
						continue;
					}
					
					// Reached for unknown names. On the FIELD_NAME token this does nothing; on the
					// next pass the loop lands on the value, where a nested object or array is
					// skipped whole and a scalar simply moves on.
					jp.skipChildren();
				}
			}
		}
		
		// Computes the caption now, while atList and externalAt hold the parsed mentions, and
		// stores it through getCaption's caching.
		if (null != postInfo) {
			// 先生成caption
			postInfo.getCaption();
		}
		
		return postInfo;
	}
	
	/**
	 * Returns null, after printing the error, if anything throws while opening, parsing or closing
	 * the parser. A post that fails to parse makes getModelInfo return null for that item instead
	 * of ending the whole load. The pid goes to PreviewController only after parseCache and close
	 * both succeed.
	 */
	public static BaseListResponse<PostInfo> loadSerializedList(File file, String pid) {
		InputStream is = null;
		BufferedInputStream bs = null;
		try {
			is = new FileInputStream(file);
			bs = new BufferedInputStream(is, 8192);

			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp = jsonFactory.createJsonParser(bs);

			BaseListResponse<PostInfo> resp = new BaseListResponse<PostInfo>() {
				@Override
				public PostInfo getModelInfo(JsonParser jp) {
					PostInfo postInfo = null;
					try {
						postInfo = PostInfo.fromJsonParser(jp);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return postInfo;
				}
			};
			resp.parseCache(jp, "posts");

			jp.close();
			
			// 缓存被序列化的pid
			PreviewController.getInstance().setPid(pid);
			
			return resp;
		} catch(Throwable e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed here on success and on failure. Each close error is printed
			// on its own, so the second close still runs.
			if (null != bs) {
				try {
					bs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public List<UserInfo> getAtList() {
		return atList;
	}

	public AudioInfo getAudio() {
		return audio;
	}

	/**
	 * When the author is the signed-in user, the stored author is replaced by AuthHelper's current
	 * user object, so later calls see that object too.
	 */
	public UserInfo getAuthor() {
		if (this.author != null && AuthHelper.getInstance().isCurrentUser(this.author.getId())) {
			this.author = AuthHelper.getInstance().getCurrentUser();
		}
		return author;
	}

	/**
	 * Derives the caption from captionEx and the two mention lists when caption is null or empty,
	 * and keeps it. If the derived text is empty as well, the next call derives it again.
	 */
	public String getCaption() {
		if (TextUtils.isEmpty(caption)) {
			caption = CaptionUtil.filterAtString(captionEx, atList, externalAt);
		}
		return caption;
	}

	public String getCaptionEx() {
		return captionEx;
	}

	public List<CommentInfo> getComments() {
		return comments;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getDistance() {
		return distance;
	}
	
	public List<AtInfo> getExternalAt() {
		return externalAt;
	}
	
	public List<FavorInfo> getFavors() {
		return favors;
	}
	
	public String getFrom() {
		return from;
	}
	
	public String getFromRefer() {
		return fromRefer;
	}


	public int getGiftCount() {
		return giftCount;
	}
	public String getId() {
		return id;
	}


	public MultiImageInfo getImage() {
		return image;
	}

	/**
	 * Each image getter returns its explicit URL first; otherwise it builds one from image at a
	 * fixed size and keeps it. For example, with imageLarge null and image set, the first call
	 * stores the Image_640 URL, and later calls return that URL even if setImage changes image.
	 * With neither set, the result is null.
	 */
	public String getImageLarge() {
		if (this.imageLarge != null) {
			return this.imageLarge;
		}
		if (null != this.image) {
			this.imageLarge = this.image.createImageUrlSize(ImageSize.Image_640);
		}
		return this.imageLarge;
	}

	/**
	 * imageMid and imageSmall both derive from Image_290.
	 */
	public String getImageMid() {
		if (this.imageMid != null) {
			return this.imageMid;
		}
		if (null != this.image) {
			this.imageMid = this.image.createImageUrlSize(ImageSize.Image_290);
		}
		return this.imageMid;
	}

	public String getImageMini() {
		if (this.imageMini != null) {
			return this.imageMini;
		}
		if (null != this.image) {
			this.imageMini = this.image.createImageUrlSize(ImageSize.Image_200);
		}
		return this.imageMini;
	}

	public String getImageSmall() {
		if (this.imageSmall != null) {
			return this.imageSmall;
		}
		if (null != this.image) {
			this.imageSmall = this.image.createImageUrlSize(ImageSize.Image_290);
		}
		return this.imageSmall;
	}

	public String getImageTiny() {
		if (this.imageTiny != null) {
			return this.imageTiny;
		}
		if (null != this.image) {
			this.imageTiny = this.image.createImageUrlSize(ImageSize.Image_66);
		}
		return this.imageTiny;
	}

	public int getLikesCount() {
		return likesCount;
	}
	
	public int getListIndex() {
		return listIndex;
	}
	
	public int getPlayedCount() {
		return playedCount;
	}
	
	/**
	 * The id becomes the last path segment after "post"; a null id is formatted as the text null.
	 */
	public String getPostUrl() {
		return String.format("http://%s/%s/%s", "social.example", "post", getId());
	}
	
	public String getPostWeixinAudioUrl() {
		return String.format("http://%s/%s/%s", "social.example", "audio", getId());
	}
	
	public String getRefer() {
		return refer;
	}
	
	public String getStatistics() {
		return statistics;
	}
	
	/**
	 * getTags and getTagList read the same field, as do setTags and setTagList.
	 */
	public List<TagInfo> getTags() {
		return tagList;
	}

	public List<TagInfo> getTagList() {
		return tagList;
	}
	
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	
	public int getViewedCount() {
		return viewedCount;
	}
	
	/**
	 * False when there is no audio, otherwise whatever the audio's available() reports.
	 */
	public boolean isAudioAvailable() {
		return (audio != null && audio.available());
	}

	public boolean isChannelTop() {
		return channelTop;
	}
	
	public boolean isFavored() {
		return favored;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	/**
	 * True for any non-empty xiamiSongId, false for null or empty.
	 */
	public boolean isXiamiAudio() {
		return !TextUtils.isEmpty(this.xiamiSongId);
	}
	
	
	public void setAtList(List<UserInfo> atList) {
		this.atList = atList;
	}
	public void setAudio(AudioInfo audio) {
		this.audio = audio;
	}
	public void setAuthor(UserInfo author) {
		this.author = author;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public void setCaptionEx(String captionEx) {
		this.captionEx = captionEx;
	}
	public void setChannelTop(boolean channelTop) {
		this.channelTop = channelTop;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public void setExternalAt(List<AtInfo> externalAt) {
		this.externalAt = externalAt;
	}
	
	public void setFavored(boolean favored) {
		this.favored = favored;
	}
	
	public void setFavors(List<FavorInfo> favors) {
		this.favors = favors;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setFromRefer(String fromRefer) {
		this.fromRefer = fromRefer;
	}
	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(MultiImageInfo image) {
		this.image = image;
	}

	public void setImageLarge(String imageLarge) {
		this.imageLarge = imageLarge;
	}

	public void setImageMid(String imageMid) {
		this.imageMid = imageMid;
	}

	public void setImageMini(String imageMini) {
		this.imageMini = imageMini;
	}

	public void setImageSmall(String imageSmall) {
		this.imageSmall = imageSmall;
	}

	public void setImageTiny(String imageTiny) {
		this.imageTiny = imageTiny;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public void setPlayedCount(int playedCount) {
		this.playedCount = playedCount;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}
	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}
	public void setTags(List<TagInfo> tags) {
		this.tagList = tags;
	}

	public void setTagList(List<TagInfo> tagList) {
		this.tagList = tagList;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setViewedCount(int viewedCount) {
		this.viewedCount = viewedCount;
	}

}
