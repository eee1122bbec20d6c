/*
 * A serializable record of one post in progress. It holds the audio and image paths, the record
 * key and server ids, template, filter and music choices, sharing flags and an integer status. The
 * static create methods build instances through three private constructors: audio only, image plus
 * audio, or an image and audio already on the server joined under a template. When a raw recording
 * path is given, the key is taken from its file name. Some getter and setter pairs under other
 * names write the same fields, and getNeedsConfigure, getNeedsUpload and isDraft sort a record by
 * its status number.
 */
package me.papa.pendingpost;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;

import me.papa.model.AudioFilterInfo;
import me.papa.model.AudioInfo;
import me.papa.model.ImageSize;
import me.papa.model.MagicAudioInfo;
import me.papa.model.MultiImageInfo;
import me.papa.model.MusicInfo;
import me.papa.model.WebTemplateInfo;
import me.papa.utils.CollectionUtils;

public class PendingPost implements Serializable {
    /**
     * Keeping this value fixed lets stored serialized records load after the class changes; a new
     * value makes Java serialization reject records written before the change.
     */
    private static final long serialVersionUID = -888337298808105746L;

    /**
     * 狀態.
     */
    public static enum Status {
    	
        /**
         * Only these int values are stored in the status field, not the enum itself, so each
         * number has to stay unique and must not be renumbered.
         */
        STATUS_TEMP(0), // 暫時的
        STATUS_PUBLISHING(1), // 上傳中
        STATUS_DRAFT(2), // 草稿
        STATUS_FAILED(3), // 上傳失敗
        STATUS_SUCCESS(4); // 上傳成功
        
        private int value;

        private Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** 上傳成功之後的postId */
    private String postId;
    
    private String key; // 對應的音檔的key
    
    /** 音檔路徑 */
    private String audioFilePath;
    
    /** 原始音檔路徑 */
    private String rawAudioFilePath;
    
    /**
     * A new record starts at 0 (temporary), so getNeedsConfigure is true until a caller moves it
     * to another status.
     */
    private int status = Status.STATUS_TEMP.getValue();
    private String imageFilePath; // 圖片檔路徑
    private double latitude; // 緯度
    private double longitude; // 經度
    private long createTime; // 暫存建立時間
    /**
     * Also read and written through getRawAudioLength and setRawAudioLength; the template
     * constructor fills it from the remote audio's length in milliseconds.
     */
    private long audioDuration;
    
    private String imageId;
    private String audioId;
    private String templateId;
    private WebTemplateInfo webTemplateInfo;
    private String caption;
    private int watermarkIndex;
    private int templatePagerIndex;
    private boolean xiami;
    private boolean showWeather;
    private boolean showPlace;
    private boolean showWaterMark;
    /**
     * This flag and the next one also have a second getter and setter under another name, so both
     * names change the same value.
     */
    private boolean syncToSina;
    private boolean syncToWechat;
    private boolean musicOriginal;
    private int audioFilterId;
    /**
     * Also read and written through getFilterAudioName and setFilterAudioName.
     */
    private String audioFilterName;
    private AudioFilterInfo audioFilterInfo;
    private String syncText;
    private String tagJsonString;
    private String textTemplateId;
    private String atJsonString;
    @Deprecated
    private String atMap;
    private String title;
    /**
     * Also read and written through getFilterAudioFilePath and setFilterAudioFilePath.
     */
    private String previewAudioPath;
    private MusicInfo music;
    private String magicAudioUrl;
    private MagicAudioInfo magicAudioInfo;

    private boolean coPublisher;

    private String rawImageFilePath;
    private float backgroundMusicVolume;
    private MusicInfo customFilterInfo;
    /**
     * Kept apart from audioDuration, which the raw-length accessors use, so the filtered and raw
     * lengths can differ.
     */
    private long filterAudioLength;
    private boolean syncToQQWeibo;
    private boolean syncToQQZone;
    private boolean syncToRenren;
    private String tags;

    public PendingPost() {
    }

    public PendingPost(@JsonProperty("mLatitude") double latitude,
            @JsonProperty("mLongitude") double longitude,
            @JsonProperty("mImageFilePath") String imageFilePath,
            @JsonProperty("mRawImageFilePath") String rawImageFilePath,
            @JsonProperty("mAudioFilePath") String audioFilePath,
            @JsonProperty("mRawAudioFilePath") String rawAudioFilePath,
            @JsonProperty("mPreviewAudioFilePath") String previewAudioFilePath,
            @JsonProperty("mKey") String key,
            @JsonProperty("mPostId") String postId,
            @JsonProperty("mImageId") String imageId,
            @JsonProperty("mAudioId") String audioId,
            @JsonProperty("mTemplateId") String templateId,
            @JsonProperty("mTitle") String title,
            @JsonProperty("mWebTemplateInfo") WebTemplateInfo webTemplateInfo,
            @JsonProperty("mWatermarkIndex") int watermarkIndex,
            @JsonProperty("mTemplatePagerIndex") int templatePagerIndex,
            @JsonProperty("mIsXiami") boolean isXiami,
            @JsonProperty("mIsShowWeather") boolean isShowWeather,
            @JsonProperty("mIsShowPlace") boolean isShowPlace,
            @JsonProperty("mIsShowWaterMark") boolean isShowWaterMark,
            @JsonProperty("mAudioFilterInfo") AudioFilterInfo audioFilterInfo,
            @JsonProperty("mAudioDuration") long audioDuration,
            @JsonProperty("mSyncText") String syncText,
            @JsonProperty("mTagJsonString") String tagJsonString,
            @JsonProperty("mAtJsonString") String atJsonString,
            @JsonProperty("mAudioFilterName") String audioFilterName,
            @JsonProperty("mStatus") int status,
            @JsonProperty("mAudioFilterId") int audioFilterId,
            @JsonProperty("mCaption") String caption,
            @JsonProperty("mAtMap") String atMap,
            @JsonProperty("mCreateTime") long createTime,
            @JsonProperty("mMusic") MusicInfo music,
            @JsonProperty("mBackgroundMusicVolume") float backgroundMusicVolume,
            @JsonProperty("magicAudioUrl") String magicAudioUrl,
            @JsonProperty("mTextTemplateId") String textTemplateId,
            @JsonProperty("isMusicOriginal") boolean isMusicOriginal,
            @JsonProperty("isCoPublisher") boolean isCoPublisher,
            @JsonProperty("magicAudioInfo") MagicAudioInfo magicAudioInfo){
        
        super();
    }

    /**
     * Image plus audio: the key comes from the raw recording's file name only when both the image
     * and raw paths are non-empty; otherwise the given key is kept.
     */
    private PendingPost(String key, String imageFilePath, String audioFilePath, String rawAudioFilePath) {
        super();

        // key
        if (!TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(rawAudioFilePath)) {
            // The key is the text after the last separator, minus the last four characters. For
            // example, "/rec/1400.wav" gives "1400". Four characters are cut whatever the
            // extension is.
            String tempKey = rawAudioFilePath.substring(
                    rawAudioFilePath.lastIndexOf(File.separator) + 1, rawAudioFilePath.length() - ".wav".length());
            setKey(tempKey);
        } else {
            setKey(key);
        }

        setImageFilePath(imageFilePath);
        // audio file path
        setAudioFilePath(audioFilePath);
        setRawAudioFilePath(rawAudioFilePath);
        // The creation time is the wall clock in milliseconds at construction.
        setCreateTime(System.currentTimeMillis());
    }

    /**
     * Audio only: any non-empty raw path sets the key from its file name in the same way, and the
     * key argument is used only when there is no raw path.
     */
    private PendingPost(String key, String audioFilePath, String rawAudioFilePath) {
        super();

        // key
        if (!TextUtils.isEmpty(rawAudioFilePath)) {
            String tempKey = rawAudioFilePath.substring(
                    rawAudioFilePath.lastIndexOf(File.separator) + 1, rawAudioFilePath.length() - ".wav".length());
            setKey(tempKey);
        } else {
            setKey(key);
        }

        // audio file path
        setAudioFilePath(audioFilePath);
        setRawAudioFilePath(rawAudioFilePath);
        setCreateTime(System.currentTimeMillis());
    }

    /**
     * A record built from an image and audio already on the server. Both audio paths hold the
     * audio URL, and the image path holds the 480-size image URL.
     */
    private PendingPost(String templateId, MultiImageInfo multiImageInfo, AudioInfo audioInfo, String tagJson, boolean isCoPublisher) {
        super();
        // The key is the three ids joined with no separator. For example, image "i1", audio "a2"
        // and template "t3" give "i1a2t3".
        setKey(multiImageInfo.getId() + audioInfo.getId() + templateId);
        setImageId(multiImageInfo.getId());
        setAudioId(audioInfo.getId());
        setTemplateId(templateId);
        setImageFilePath(multiImageInfo.createImageUrlSize(ImageSize.Image_480));
        setAudioFilePath(audioInfo.getUrl());
        setRawAudioFilePath(audioInfo.getUrl());
        setAudioDuration(audioInfo.getLengthInMillis());
        setCreateTime(System.currentTimeMillis());
        setCoPublisher(isCoPublisher);
        setTagJsonString(tagJson);
    }

    /**
     * With a non-empty raw path the key argument is replaced, so PendingPostFactory's fallback key
     * only matters when there is no recording path.
     */
    public static PendingPost create(String key, String audioFilePath, String rawAudioFilePath) {
        return new PendingPost(key, audioFilePath, rawAudioFilePath);
    }

    public static PendingPost create(String key, String imageFilePath, String audioFilePath, String rawAudioFilePath) {
        return new PendingPost(key, imageFilePath, audioFilePath, rawAudioFilePath);
    }

    /**
     * 產生手動合一記錄
     */
    public static PendingPost create(String templateId, MultiImageInfo multiImageInfo, AudioInfo audioInfo, String tagJson) {
        // Returns null unless both objects are present and the image id, audio id and template id
        // are all non-empty; each record it builds is marked as co-published.
        if (multiImageInfo != null && !TextUtils.isEmpty(multiImageInfo.getId()) && audioInfo != null && !TextUtils.isEmpty(audioInfo.getId())
                && !TextUtils.isEmpty(templateId)) {
            return new PendingPost(templateId, multiImageInfo, audioInfo, tagJson, true);
        }
        
        return null;
    }

    /**
     * The lists are emptied in place before the references are dropped, so any other holder of the
     * same list objects also sees them empty. Nothing happens when there is no filter info.
     */
    public void clearTagsAndAtUsers() {
        if (audioFilterInfo != null) {
            if (!CollectionUtils.isEmpty(audioFilterInfo.getTags())) {
                audioFilterInfo.getTags().clear();
            }
            if (!CollectionUtils.isEmpty(audioFilterInfo.getAtUsers())) {
                audioFilterInfo.getAtUsers().clear();
            }
            audioFilterInfo.setTags(null);
            audioFilterInfo.setAtUsers(null);
        }
    }

    public String getAtJsonString() {
        return atJsonString;
    }

    @Deprecated
    public String getAtMap() {
        return atMap;
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public int getAudioFilterId() {
        return audioFilterId;
    }

    public AudioFilterInfo getAudioFilterInfo() {
        return audioFilterInfo;
    }

    public String getAudioFilterName() {
        return audioFilterName;
    }

    public String getAudioId() {
        return audioId;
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

    public String getKey() {
        return key;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public MagicAudioInfo getMagicAudioInfo() {
        return magicAudioInfo;
    }

    public String getMagicAudioUrl() {
        return magicAudioUrl;
    }

    public MusicInfo getMusic() {
        return music;
    }

    public String getPostId() {
        return postId;
    }

    public String getPreviewAudioPath() {
        return previewAudioPath;
    }

    public String getRawAudioFilePath() {
        return rawAudioFilePath;
    }

    public int getStatus() {
        return status;
    }

    public String getSyncText() {
        return syncText;
    }

    public boolean getSyncToSina() {
        return syncToSina;
    }

    public boolean getSyncToWechat() {
        return syncToWechat;
    }

    public String getTagJsonString() {
        return tagJsonString;
    }

    public String getTemplateId() {
        return templateId;
    }

    public int getTemplatePagerIndex() {
        return templatePagerIndex;
    }

    public String getTextTemplateId() {
        return textTemplateId;
    }

    public String getTitle() {
        return title;
    }

    public int getWatermarkIndex() {
        return watermarkIndex;
    }

    public WebTemplateInfo getWebTemplateInfo() {
        return webTemplateInfo;
    }

    public boolean isCoPublisher() {
        return coPublisher;
    }

    /**
     * True only for status 2; compare getNeedsConfigure (0) and getNeedsUpload (1 or 3).
     */
    public boolean isDraft() {
        return status == PendingPost.Status.STATUS_DRAFT.getValue();
    }

    public boolean isMusicOriginal() {
        return musicOriginal;
    }

    public boolean isShowPlace() {
        return showPlace;
    }

    public boolean isShowWaterMark() {
        return showWaterMark;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public boolean isXiami() {
        return xiami;
    }

    public void setAtJsonString(String atsJsonString) {
        this.atJsonString = atsJsonString;
    }

    public void setAtMap(String atMap) {
        this.atMap = atMap;
    }

    public void setAudioDuration(long audioDuration) {
        this.audioDuration = audioDuration;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public void setAudioFilterId(int audioFilterId) {
        this.audioFilterId = audioFilterId;
    }

    public void setAudioFilterInfo(AudioFilterInfo audioFilterInfo) {
        this.audioFilterInfo = audioFilterInfo;
    }

    public void setAudioFilterName(String audioFilterName) {
        this.audioFilterName = audioFilterName;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCoPublisher(boolean isCoPublisher) {
        this.coPublisher = isCoPublisher;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMagicAudioInfo(MagicAudioInfo magicAudioInfo) {
        this.magicAudioInfo = magicAudioInfo;
    }

    public void setMagicAudioUrl(String magicAudioUrl) {
        this.magicAudioUrl = magicAudioUrl;
    }

    public void setMusic(MusicInfo music) {
        this.music = music;
    }

    public void setMusicOriginal(boolean musicOriginal) {
        this.musicOriginal = musicOriginal;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setPreviewAudioPath(String previewAudioPath) {
        this.previewAudioPath = previewAudioPath;
    }

    public void setRawAudioFilePath(String rawAudioFilePath) {
        this.rawAudioFilePath = rawAudioFilePath;
    }

    public void setShowPlace(boolean showPlace) {
        this.showPlace = showPlace;
    }

    public void setShowWaterMark(boolean showWaterMark) {
        this.showWaterMark = showWaterMark;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    /**
     * Expects a Status value, for example Status.STATUS_FAILED.getValue() (3), which makes
     * getNeedsUpload true.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setSyncText(String syncText) {
        this.syncText = syncText;
    }

    public void setSyncToSina(boolean isSyncToSina) {
        this.syncToSina = isSyncToSina;
    }

    public void setSyncToWechat(boolean isSyncToWeChat) {
        this.syncToWechat = isSyncToWeChat;
    }

    public void setTagJsonString(String tagJsonString) {
        this.tagJsonString = tagJsonString;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setTemplatePagerIndex(int templatePagerIndex) {
        this.templatePagerIndex = templatePagerIndex;
    }

    public void setTextTemplateId(String textTemplateId) {
        this.textTemplateId = textTemplateId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWatermarkIndex(int watermarkIndex) {
        this.watermarkIndex = watermarkIndex;
    }

    public void setWebTemplateInfo(WebTemplateInfo webTemplateInfo) {
        this.webTemplateInfo = webTemplateInfo;
    }

    public void setXiami(boolean isXiami) {
        this.xiami = isXiami;
    }

    /**
     * The same value as getAudioFilterName.
     */
    public String getFilterAudioName() {
        return audioFilterName;
    }

    public void setFilterAudioName(String filterAudioName) {
        this.audioFilterName = filterAudioName;
    }

    /**
     * The filtered audio that is previewed: the same value as getPreviewAudioPath.
     */
    public String getFilterAudioFilePath() {
        return previewAudioPath;
    }

    public void setFilterAudioFilePath(String filterAudioFilePath) {
        this.previewAudioPath = filterAudioFilePath;
    }

    /**
     * The length of the recording: the same value as getAudioDuration.
     */
    public long getRawAudioLength() {
        return audioDuration;
    }

    public void setRawAudioLength(long rawAudioLength) {
        this.audioDuration = rawAudioLength;
    }

    /**
     * Independent of getRawAudioLength; setting one leaves the other unchanged.
     */
    public long getFilterAudioLength() {
        return filterAudioLength;
    }

    public void setFilterAudioLength(long filterAudioLength) {
        this.filterAudioLength = filterAudioLength;
    }

    public String getRawImageFilePath() {
        return rawImageFilePath;
    }

    public void setRawImageFilePath(String rawImageFilePath) {
        this.rawImageFilePath = rawImageFilePath;
    }

    public float getBackgroundMusicVolume() {
        return backgroundMusicVolume;
    }

    public void setBackgroundMusicVolume(float backgroundMusicVolume) {
        this.backgroundMusicVolume = backgroundMusicVolume;
    }

    public MusicInfo getCustomFilterInfo() {
        return customFilterInfo;
    }

    public void setCustomFilterInfo(MusicInfo customFilterInfo) {
        this.customFilterInfo = customFilterInfo;
    }

    /**
     * The same flag as getSyncToSina.
     */
    public boolean getSyncToSinaWeibo() {
        return syncToSina;
    }

    public void setSyncToSinaWeibo(boolean syncToSinaWeibo) {
        this.syncToSina = syncToSinaWeibo;
    }

    /**
     * The same flag as getSyncToWechat.
     */
    public boolean getSyncToWeixin() {
        return syncToWechat;
    }

    public void setSyncToWeixin(boolean syncToWeixin) {
        this.syncToWechat = syncToWeixin;
    }

    public boolean getSyncToQQWeibo() {
        return syncToQQWeibo;
    }

    public void setSyncToQQWeibo(boolean syncToQQWeibo) {
        this.syncToQQWeibo = syncToQQWeibo;
    }

    public boolean getSyncToQQZone() {
        return syncToQQZone;
    }

    public void setSyncToQQZone(boolean syncToQQZone) {
        this.syncToQQZone = syncToQQZone;
    }

    public boolean getSyncToRenren() {
        return syncToRenren;
    }

    public void setSyncToRenren(boolean syncToRenren) {
        this.syncToRenren = syncToRenren;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Not yet handed to the upload: a temporary record.
     */
    public boolean getNeedsConfigure() {
        // Only status 0 qualifies, which is also the starting value of every new record.
        return status == Status.STATUS_TEMP.getValue();
    }

    /**
     * Waiting for its upload or for a retry after a failed one.
     */
    public boolean getNeedsUpload() {
        // Statuses 1 and 3 give true; 0, 2 and 4 give false.
        return status == Status.STATUS_PUBLISHING.getValue() || status == Status.STATUS_FAILED.getValue();
    }
}
