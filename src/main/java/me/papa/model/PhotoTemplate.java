/*
 * Holds one photo post being composed: local image and audio paths, server-side ids, tags,
 * caption, a status code and publish flags. New templates come from create, which builds one only
 * when the image file exists on disk. The private constructor then derives the key from the raw
 * audio file name and stamps the creation time. The @JsonProperty constructor names the m-prefixed
 * JSON keys Jackson matches when reading a template.
 */
package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

public class PhotoTemplate {
	private String imageFilePath;
	private String audioFilePath;
	private String rawAudioFilePath;
	private AudioInfo audioInfoA;
	private String audioFilePathB;
	private String key;
	private String pendingPostKey;
	private String photoTemplateId;
	private String stickerId;
	private String imageId;
	private String audioId;
	private String inviteCode;
	private long rawAudioLength;
	private String tagJsonString;
	private String tags;
	private String caption;
	/**
	 * Codes for status; a new template starts at STATUS_TEMP. setStatus stores any int without
	 * checking it against these values.
	 */
	public static final int STATUS_TEMP = 0;
	public static final int STATUS_READY = 1;
	public static final int STATUS_DRAFT = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_SUCCESS = 4;
	private int status = STATUS_TEMP;
	private long createTime;
	/**
	 * Defaults to 1.0f until setBackgroundMusicVolume is called.
	 */
	private float backgroundMusicVolume = 1.0f;
	private boolean allowCoPublish;

	private boolean allowRecommend;

	public PhotoTemplate() {

	}

	/**
	 * When a raw audio path is given, the key is the file name after the last separator, with the
	 * final ".wav".length() characters cut off. For example, /rec/abc123.wav gives abc123. The
	 * suffix is removed by length alone. With no raw audio path, the passed key is used as is.
	 */
	private PhotoTemplate(String key, String imageFilePath,
			String audioFilePath, String rawAudioFilePath) {
		if (!TextUtils.isEmpty(rawAudioFilePath)) {
			setKey(rawAudioFilePath.substring(
					rawAudioFilePath.lastIndexOf(File.separator) + 1,
					rawAudioFilePath.length() - ".wav".length()));
		} else {
			setKey(key);
		}
		setImageFilePath(imageFilePath);
		setAudioFilePath(audioFilePath);
		setRawAudioFilePath(rawAudioFilePath);
		// Creation time in milliseconds since the epoch.
		setCreateTime(System.currentTimeMillis());
	}
	
	/**
	 * Jackson uses this constructor when reading a template, matching each parameter to the key in
	 * its annotation. A key missing from the JSON arrives as null, 0, 0.0 or false.
	 */
	public PhotoTemplate(@JsonProperty("mImageFilePath") String imageFilePath,@JsonProperty("mAudioFilePath") String audioFilePath,@JsonProperty("mRawAudioFilePath") String rawAudioFilePath,
			@JsonProperty("mAudioInfoA") AudioInfo audioInfoA,@JsonProperty("mAudioFilePathB") String audioFilePathB,@JsonProperty("mKey") String key,@JsonProperty("mPendingPostKey") String pendingPostKey,
			@JsonProperty("mPhotoTemplateId") String photoTemplateId,@JsonProperty("mStickerId") String stickerId,@JsonProperty("mImageId") String imageId,
			@JsonProperty("mAudioId") String audioId,@JsonProperty("mInviteCode") String inviteCode,@JsonProperty("mRawAudioLength") long rawAudioLength,
			@JsonProperty("mTagJsonString") String tagJsonString,@JsonProperty("mTags") String tags,@JsonProperty("mStatus") int status,
			@JsonProperty("mCaption") String caption,@JsonProperty("mCreateTime") long createTime,@JsonProperty("mBackgroundMusicVolume") float backgroundMusicVolume,
			@JsonProperty("mIsAllowCoPublish") boolean isAllowCoPublish,@JsonProperty("mIsAllowRecommend") boolean isAllowRecommend) {
	}

	/**
	 * Returns null when imageFilePath is null, empty or names no existing file. The audio paths
	 * are passed on without any check.
	 */
	public static PhotoTemplate create(String key, String imageFilePath,
			String audioFilePath, String rawAudioFilePath) {
		PhotoTemplate lPhotoTemplate = null;
		if (!TextUtils.isEmpty(imageFilePath)
				&& new File(imageFilePath).exists()) {
			lPhotoTemplate = new PhotoTemplate(key, imageFilePath,
					audioFilePath, rawAudioFilePath);
		}
		return lPhotoTemplate;
	}

	public String getAudioFilePath() {
		return audioFilePath;
	}

	public String getAudioFilePathB() {
		return audioFilePathB;
	}

	public String getAudioId() {
		return audioId;
	}

	public AudioInfo getAudioInfoA() {
		return audioInfoA;
	}

	public float getBackgroundMusicVolume() {
		return backgroundMusicVolume;
	}

	public String getCaption() {
		return caption;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	public String getImageId() {
		return imageId;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public String getKey() {
		return key;
	}

	public String getPendingPostKey() {
		return pendingPostKey;
	}

	public String getPhotoTemplateId() {
		return photoTemplateId;
	}

	public String getRawAudioFilePath() {
		return rawAudioFilePath;
	}

	public long getRawAudioLength() {
		return rawAudioLength;
	}

	public int getStatus() {
		return status;
	}

	public String getStickerId() {
		return stickerId;
	}

	public String getTagJsonString() {
		return tagJsonString;
	}

	public String getTags() {
		return tags;
	}

	public boolean isAllowCoPublish() {
		return allowCoPublish;
	}

	public boolean isAllowRecommend() {
		return allowRecommend;
	}

	public void setAllowCoPublish(boolean anAllowCoPublish) {
		allowCoPublish = anAllowCoPublish;
	}

	public void setAllowRecommend(boolean anAllowRecommend) {
		allowRecommend = anAllowRecommend;
	}

	public void setAudioFilePath(String anAudioFilePath) {
		audioFilePath = anAudioFilePath;
	}

	public void setAudioFilePathB(String aAudioFilePathB) {
		audioFilePathB = aAudioFilePathB;
	}

	public void setAudioId(String anAudioId) {
		audioId = anAudioId;
	}

	public void setAudioInfoA(AudioInfo anAudioInfoA) {
		audioInfoA = anAudioInfoA;
	}

	public void setBackgroundMusicVolume(float aBackgroundMusicVolume) {
		backgroundMusicVolume = aBackgroundMusicVolume;
	}

	public void setCaption(String aCaption) {
		caption = aCaption;
	}

	public void setCreateTime(long aCreateTime) {
		createTime = aCreateTime;
	}

	public void setImageFilePath(String anImageFilePath) {
		imageFilePath = anImageFilePath;
	}

	public void setImageId(String anImageId) {
		imageId = anImageId;
	}

	public void setInviteCode(String anInviteCode) {
		inviteCode = anInviteCode;
	}

	public void setKey(String aKey) {
		key = aKey;
	}

	public void setPendingPostKey(String aPendingPostKey) {
		pendingPostKey = aPendingPostKey;
	}

	public void setPhotoTemplateId(String aPhotoTemplateId) {
		photoTemplateId = aPhotoTemplateId;
	}

	public void setRawAudioFilePath(String aRawAudioFilePath) {
		rawAudioFilePath = aRawAudioFilePath;
	}

	public void setRawAudioLength(long aRawAudioLength) {
		rawAudioLength = aRawAudioLength;
	}

	public void setStatus(int aStatus) {
		status = aStatus;
	}

	public void setStickerId(String aStickerId) {
		stickerId = aStickerId;
	}

	public void setTagJsonString(String aTagJsonString) {
		tagJsonString = aTagJsonString;
	}

	public void setTags(String aTags) {
		tags = aTags;
	}

}
