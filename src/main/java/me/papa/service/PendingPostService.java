/*
 * Keeps the user's pending posts (temp, draft, publishing, failed, succeeded) in a static map
 * keyed by post key. The map is stored as JSON in a per-user draft file, and the posts' media work
 * and publishing run on an IntentService worker thread. Static entry points such as upload,
 * configure, filterTranscode, transcode, remove and saveDraft start the service with an integer
 * action code and the post key; onHandleIntent looks the post up, runs the action, then calls
 * saveDraftsToFile. Publishing gets media ids, posts the form, records the returned feed, fetches
 * related posts for the first tag and announces the outcome by local broadcast. The map is loaded
 * from disk lazily on first access and reset to null by clearPendingPostMap.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.HttpResponseCode;
import me.papa.api.RequestParams;
import me.papa.audio.utils.AudioUtil;
import me.papa.filter.PaPaAudioFilter;
import me.papa.model.FeedInfo;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.model.PostInfo;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.store.FeedStore;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

/**
 * Service for uploading media files and submitting posts asynchronously. Callers should be written
 * with an eventual consistency model in mind, rather than synchronous.
 */
public class PendingPostService extends IntentService {

    public static final String TAG = "PendingPostService";

    /**
     * Integer action code read by handleIntent: 0 uploads media, 1 publishes, 2 discards, 3 only
     * persists drafts, 4 filters audio and 5 transcodes audio. A missing extra reads as 0.
     */
    private static final String INTENT_EXTRA_ACTION = "me.papa.PendingPostService.INTENT_EXTRA_ACTION";

    /**
     * Carries PendingPost.getKey() both in service intents and in result broadcasts; receivers
     * look the post up with getPendingPost(String).
     */
    public static final String INTENT_EXTRA_PENDING_POST_KEY =
            "me.papa.PendingPostService.INTENT_EXTRA_PENDING_POST_ID";
    public static final String INTENT_EXTRA_POST_ID =
            "me.papa.PendingPostService.INTENT_EXTRA_POST_ID";

    /**
     * Broadcast by markFailed after a publish attempt that did not succeed, including the
     * no-network case.
     */
    public static final String INTENT_ACTION_POST_FAILED =
            "me.papa.PendingPostService.INTENT_ACTION_NEW_POST";

    /**
     * Broadcast by publishPost after a successful post, and also by postToServer when a 200
     * response is empty or cannot be mapped to a post.
     */
    public static final String INTENT_ACTION_POST_SUCCESS =
            "me.papa.PendingPostService.INTENT_ACTION_POST_SUCCESS";

    public static final String INTENT_ACTION_DRAFT_DELETED =
            "me.papa.PendingPostService.INTENT_ACTION_DRAFT_DELETED";

    private int getActionExtra(Intent intent) {
        return intent.getIntExtra(INTENT_EXTRA_ACTION, 0);
    }


    /**
     * All pending posts by key. It is null until the first getPendingPostMap call loads it from
     * the current user's draft file, and null again after clearPendingPostMap, so the next access
     * reloads it.
     */
    private static Map<String, PendingPost> pendingPostMap;

    /**
     * Server id of the latest post published by this service instance, set in publishPost's
     * success callback.
     */
    private String lastPostId;
    /**
     * Feed built from each successful server response, keyed by pending-post key. postToServer
     * fills it, publishPost reads it to find related posts, and an entry is dropped when its post
     * is discarded.
     */
    public static Map<String, FeedInfo> sSuccessFeedMap = new HashMap<>();

    /**
     * Related posts for the latest successful publish. It is computed before the success
     * broadcast, so receivers can read it; configure and clearPendingPostMap reset it.
     */
    public static SubscribedChannelInfo sRelatedPosts;

    /**
     * Handler created in onCreate on the main thread; onHandleIntent runs on a worker thread, so
     * toasts are posted through this handler.
     */
    private Handler mainHandler;

    /**
     * The name labels the IntentService worker thread.
     */
    public PendingPostService() {
        super("PendingPostService");
    }

    /**
     * Uploads one local file as multipart data and returns the text of the JSON field "response"
     * as the file's id. The form key is "image" for URLs under the expanded upload/image path and
     * "audio" otherwise, so upload/audio and upload/haudio both send "audio". Returns null for an
     * empty path, no response, a non-200 status, an empty body, unparsable JSON or a missing or
     * non-text "response" node. Transport exceptions are printed and then handled like an empty
     * body.
     */
    private String uploadFile2(String uploadPathUrl, String filePath) {
        // 上传时的key
        String uploadKey = "audio";
        String result = null;
        if (!TextUtils.isEmpty(filePath)) {
            String uploadUrl = ApiUrlHelper.expandPath(uploadPathUrl);

            Map<String, String> filePaths;
            String responseString = null;
            HttpResponse response = null;

            try {
                if (uploadUrl.startsWith(ApiUrlHelper.expandPath("upload/image"))) {
                    uploadKey = "image";
                }

                filePaths = new HashMap<>();
                filePaths.put(uploadKey, filePath);

                response = ApiHttpClient.getInstance().uploadBigFile(uploadUrl, null, filePaths);

                if (response == null) {
                    return null;
                }
                // A missing status line is not treated as an error; the body is still read.
                if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(response.getEntity());
                    Log.e(TAG, "uploadFile(), Bad response from server.");
                    return null;
                }
                responseString = EntityUtils.toString(response.getEntity());
                EntityUtils.consume(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(responseString)) {
                result = null;
            } else {
                try {
                    JsonNode rootNode = CustomObjectMapper.getInstance().readValue(responseString, JsonNode.class);
                    if (rootNode != null) {
                        if (rootNode.get("response") != null) {
                            // textValue() gives null when the node is not a JSON string, so a
                            // numeric id yields null here.
                            result = rootNode.get("response").textValue();
                        } else {
                            result = null;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Wraps the tag and the post list in a SubscribedChannelInfo.
     */
    private SubscribedChannelInfo createChannelInfo(String tag, List<PostInfo> relatedPosts) {
        SubscribedChannelInfo subscribedChannelInfo;
        subscribedChannelInfo = new SubscribedChannelInfo();
        subscribedChannelInfo.setPosts(relatedPosts);
        subscribedChannelInfo.setTag(tag);
        return subscribedChannelInfo;
    }


    /**
     * 请求相关标签下的图文，标签取当前post的第一个Tag
     *
     * @param newPost 当前发表的post
     */
    private SubscribedChannelInfo fetchRelatedPosts(final PostInfo newPost) {
        // Returns null only when the post has no usable first tag. Every later path, including
        // network and parse failures, returns a channel whose first post is newPost.
        SubscribedChannelInfo result = null;

        //relatedPost first post 意味着联动的post 一定会有
        //先从最新动态中 获取一样标签下的post
        if (CollectionUtils.isEmpty(newPost.getTagList()) || newPost.getTagList().get(0) == null ||
                TextUtils.isEmpty(newPost.getTagList().get(0).getTag())) {
            return result;
        }
        final String tag = newPost.getTagList().get(0).getTag();
        final List<PostInfo> relatedPosts = new ArrayList<>();
        relatedPosts.add(newPost);
        HttpResponse response;
        InputStream responseStream = null;
        // count limits the request and also the list. initModelInfo adds a post while the list
        // holds at most 3, so with newPost first the result holds up to 4: sizes 1, 2 and 3 each
        // admit one more post.
        final int count = 3;
        try {
            RequestParams requestParams = new RequestParams();
            requestParams.put("tag", tag);
            requestParams.put("count", String.valueOf(count));

            // Asks for the newest posts under the tag, using the /api/v2/ prefix.
            String uploadUrl = ApiUrlHelper.expandPath("timeline/tag/new", false, true, "/api/v2/");

            response = ApiHttpClient.getInstance().get(uploadUrl, requestParams);

            if (response == null) {
                return createChannelInfo(tag, relatedPosts);
            }

            // On an error status the entity is consumed and only newPost is returned.
            if (NetworkUtil.isResponseError(response)) {
                EntityUtils.consume(response.getEntity());
                return createChannelInfo(tag, relatedPosts);
            } else {
                responseStream = response.getEntity().getContent();
            }

            // Streams the top-level object. The value of "response" goes to BaseListResponse,
            // which parses its "feeds" list. skipChildren steps over nested values of other
            // fields, so a nested END_OBJECT token does not end the loop early.
            final JsonParser jsonParser = (new JsonFactory()).createJsonParser(responseStream);
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                final String fieldName = jsonParser.getCurrentName();
                if (fieldName != null) {
                    if ("response".equals(fieldName)) {
                        BaseListResponse<FeedInfo> baseListResponse = new BaseListResponse<FeedInfo>() {

                            @Override
                            public FeedInfo getModelInfo(JsonParser jsonParser) {
                                FeedInfo feedInfo = null;
                                try {
                                    feedInfo = FeedInfo.fromJsonParser(jsonParser);
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return feedInfo;
                            }

                            @Override
                            public void initModelInfo(FeedInfo modelInfo) {
                                // Feeds without a post are ignored, and a post with newPost's id
                                // is left out so the new post is not listed twice.
                                PostInfo post = modelInfo.getPost();
                                if (relatedPosts.size() <= count && post != null) {
                                    if (!StringUtils.equals(post.getId(), newPost.getId())) {
                                        relatedPosts.add(post);
                                    }
                                }
                            }

                        };
                        baseListResponse.parse(jsonParser, "feeds");
                    }
                    jsonParser.skipChildren();
                }
            }
            jsonParser.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the response stream on every path, parse exceptions included.
            FileUtils.closeSilently(responseStream);
        }

        result = createChannelInfo(tag, relatedPosts);
        return result;
    }


    /**
     * Removes a post from the map and from the success-feed map, then deletes its draft files.
     * When no post remains, the whole draft directory is cleared. Otherwise only files whose names
     * start with the key and have at least one more character are deleted: key abc removes
     * abc_filter.wav but not a file named abc.
     */
    private static void removePendingPostByKey(String key) {
        Map<String, PendingPost> pendingPostMap = getPendingPostMap();
        pendingPostMap.remove(key);
        sSuccessFeedMap.remove(key);
        //多张图片会存在多个文件，这边把剩余的删除
        if (pendingPostMap.size() == 0) {
            FileUtils.cleanDirectory(FileUtils.getDraftPath());
        } else {
            String path = "^" + key + ".+";
            try {
                File draftPath = FileUtils.getDraftPath();
                if (draftPath.exists()) {
                    File[] files = draftPath.listFiles();

                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.exists() && !file.isDirectory()) {
                                String fileName = file.getName();
                                if (fileName.matches(path)) {
                                    file.delete();
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one publish attempt on the worker thread. Without a connection the post is marked
     * failed and a toast is shown. Otherwise media ids are obtained (co-publishers skip this) and
     * the post is sent. On success, related posts are fetched, success is broadcast, the status
     * becomes success and two cached timeline files are deleted.
     */
    private void publishPost(final PendingPost post) {
        //check network
        if (!NetworkUtil.hasConnection()) {
            markFailed(post);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(R.string.error_network_unkown);
                }
            });
            return;
        }
        boolean success = false;
        int retry = 0;
        try {
            // retry starts at 0 and the bound is 1, so the body runs once; an attempt that does
            // not return falls through to markFailed.
            while (!success && retry < 1) {
                // Co-publishers go straight to postToServer. Other posts need prepareMediaIds to
                // return true, which requires a non-empty audio id.
                if (!post.isCoPublisher() && !prepareMediaIds(post)) {
                    success = false;
                } else {
                    success = true;
                }

                if (success) {
                    // The callback copies the server's post id into the pending post before
                    // postToServer returns true.
                    success = postToServer(post, new SuccessCallback() {
                        @Override
                        public void onSuccess(PostInfo postInfo) {
                            PendingPostService.this.lastPostId = postInfo.getId();
                            post.setPostId(lastPostId);
                        }
                    });
                }

                if (success) {
                    // postToServer stored this feed under the pending key. When the response could
                    // not be mapped to a post, no feed exists and sRelatedPosts becomes null.
                    FeedInfo newFeed = sSuccessFeedMap.get(post.getKey());
                    sRelatedPosts = newFeed != null && newFeed.getPost() != null ? fetchRelatedPosts(newFeed.getPost()) : null;

                    try {
                        // The 500 ms pause blocks the single worker thread, so every intent queued
                        // behind this one waits too.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    broadcastAction(post, INTENT_ACTION_POST_SUCCESS);
                    post.setStatus(PendingPost.Status.STATUS_SUCCESS.getValue());
                    // 清理缓存
                    FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "timeline_v4.json");
                    FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "profile_timeline.json");
                    return;
                }
                retry++;
            }
            markFailed(post);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the service with an action code. With a null post the intent has no key, so
     * handleIntent never reaches the action, but onHandleIntent still rewrites the drafts file;
     * that rewrite is all saveDraft(null) achieves.
     */
    private static void dispatchAction(PendingPost post, int mode) {
        Intent intent = new Intent(AppContext.getContext(), PendingPostService.class);
        intent.putExtra(INTENT_EXTRA_ACTION, mode);
        if (post != null) {
            intent.putExtra(INTENT_EXTRA_PENDING_POST_KEY, post.getKey());
        }
        AppContext.getContext().startService(intent);
    }

    /**
     * Sends an in-process local broadcast, tagged with the post key when a post is given.
     */
    private void broadcastAction(PendingPost post, String action) {
        Intent intent = new Intent(action);
        if (post != null) {
            intent.putExtra(INTENT_EXTRA_PENDING_POST_KEY, post.getKey());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * True only for a non-null meta whose status is neither 0 nor STATUS_CODE_OK and that carries
     * a message. An error status with an empty message counts as no error.
     */
    private boolean isMetaError(Meta meta) {
        if (meta != null && meta.getStatus() != 0 && meta.getStatus() != HttpResponseCode.STATUS_CODE_OK && !TextUtils.isEmpty(meta.getMsg())) {
            return true;
        }
        return false;
    }

    private interface SuccessCallback {
        void onSuccess(PostInfo postInfo);
    }

    /**
     * Builds the post form from the pending post's ids and fields, sends it to the post endpoint,
     * and reports whether the server accepted it. Optional fields are sent only when set. On a 200
     * response a meta error shows its message and returns false. A "response" node mapped to
     * PostInfo becomes a feed stored in sSuccessFeedMap and triggers the callback. A null or
     * non-200 response returns false.
     */
    private boolean postToServer(final PendingPost post, SuccessCallback successCallback) throws IOException {
        String responseString;
        String uploadUrl;
        boolean success = false;
        RequestParams requestParams = new RequestParams();
        requestParams.put("image", post.getImageId());
        requestParams.put("createTime", String.valueOf(post.getCreateTime()));
        // 发帖同步设置开关
        requestParams.put("syncSina", post.getSyncToSinaWeibo() ? String.valueOf(true) : String.valueOf(false));

        if (!TextUtils.isEmpty(post.getAudioId())) {
            // For a Xiami song the audio id is the song id, and the raw audio path, when present,
            // is sent as the song URL.
            if (post.isXiami()) {
                requestParams.put("xiamiSongId", post.getAudioId());
                if(!TextUtils.isEmpty(post.getRawAudioFilePath())) {
                    requestParams.put("xiamiSongUrl", post.getRawAudioFilePath());
                }
            } else {
                requestParams.put("audio", post.getAudioId());
            }
        }

        String audioFilterId = null;
        // A filter id of 0 means no filter, so soundFilterId is omitted.
        if (post.getAudioFilterId() != 0)
            audioFilterId = String.valueOf(post.getAudioFilterId());

        if (!TextUtils.isEmpty(audioFilterId))
            requestParams.put("soundFilterId", audioFilterId);

        if (!TextUtils.isEmpty(post.getTemplateId()))
            requestParams.put("tplId", post.getTemplateId());

        if (!TextUtils.isEmpty(post.getTextTemplateId()))
            requestParams.put("textTemplateId", post.getTextTemplateId());

        // Both coordinates must be positive; zero or a negative value in either omits both. For
        // example, latitude 30.5 with longitude -97.7 sends neither.
        if (post.getLatitude() > 0 && post.getLongitude() > 0) {
            requestParams.put("latitude", String.valueOf(post.getLatitude()));
            requestParams.put("longitude", String.valueOf(post.getLongitude()));
        }

        if (!TextUtils.isEmpty(post.getAtJsonString())) {
            requestParams.put("at", post.getAtJsonString());
        }

        //分享同步的文字
        if (!TextUtils.isEmpty(post.getSyncText())) {
            requestParams.put("attachMessage", post.getSyncText());
        }

        if (!TextUtils.isEmpty(post.getCaption())) {
            //如果存在非法字符 去掉他们
            requestParams.put("caption", CaptionUtil.findTagsAndTrim(post.getCaption()));
        }

        if (!TextUtils.isEmpty(post.getTitle())) {
            requestParams.put("title", post.getTitle());
        }

        if (!TextUtils.isEmpty(post.getTagJsonString())) {
            // Tags arrive as one comma-separated string. Each is trimmed and sent as its own "tag"
            // param; the LinkedHashSet keeps first-seen order and drops entries that ParamsInfo
            // equality treats as duplicates.
            String[] tags = post.getTagJsonString().split(",");
            List<ParamsInfo> paramsInfoList = new ArrayList<>();
            Set<ParamsInfo> paramsInfoSet = new LinkedHashSet<>();
            String texLastCoPublisher;
            for (int i = 0; i < tags.length; i++) {
                String ret = tags[i].trim();
                texLastCoPublisher = AppContext.getContext().getString(R.string.last_co_publisher);
                // A tag longer than 20 characters that contains the last-co-publisher text is cut
                // to its first 16 characters plus that text; a 25-character tag becomes 16
                // characters followed by the text.
                if (ret != null && ret.length() > 20 && ret.contains(texLastCoPublisher)) {
                    ret = ret.substring(0, 16) + texLastCoPublisher;
                }
                paramsInfoSet.add(new ParamsInfo("tag", ret));
            }
            paramsInfoList.addAll(paramsInfoSet);
            requestParams.put(paramsInfoList);
        }
        uploadUrl = ApiUrlHelper.expandPath("post");
        HttpResponse response;
        response = ApiHttpClient.getInstance().post(uploadUrl, requestParams);
        if (response != null) {
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                EntityUtils.consume(response.getEntity());
                SendReport.commonLogReport("PendingPostService 请求返回非200 ,statusLine= "
                        + response.getStatusLine().toString());
            } else {
                responseString = EntityUtils.toString(response.getEntity());
                EntityUtils.consume(response.getEntity());

                if (TextUtils.isEmpty(responseString)) {
                    SendReport.commonLogReport("PendingPostService 请求返回200了，但是内容是空的");
                    broadcastAction(post, INTENT_ACTION_POST_SUCCESS);
                    return success;
                }

                CustomObjectMapper objectMapper = CustomObjectMapper.getInstance();
                JsonNode rootNode = objectMapper.readValue(responseString, JsonNode.class);
                if (rootNode != null) {
                    JsonNode metaNode = rootNode.get("meta");
                    if (metaNode != null) {
                        // The meta node is mapped first, so a server error with a message stops
                        // before the response node is read.
                        final Meta meta = objectMapper.treeToValue(metaNode, Meta.class);
                        if (isMetaError(meta)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.toastShort(meta.getMsg());
                                }
                            });
                            return success;
                        }
                    }

                    JsonNode response2Node = rootNode.get("response");
                    if (response2Node != null) {
                        PostInfo postInfo = objectMapper.treeToValue(response2Node, PostInfo.class);

                        if (postInfo != null) {
                            // Marks the returned audio as post audio before FeedStore builds the
                            // feed from it.
                            postInfo.getAudio().setPostAudio(true);
                            FeedInfo feedInfo = FeedStore.getInstance().create(postInfo);
                            sSuccessFeedMap.put(post.getKey(), feedInfo);
                            successCallback.onSuccess(postInfo);
                            return true;
                        }
                    }
                }
                //当返回200，但是数据结构解析出错
                SendReport.commonLogReport("PendingPostService 解析返回数据出错 ，原始数据是 = " + responseString);
                broadcastAction(post, INTENT_ACTION_POST_SUCCESS);
                return true;
            }
        }
        return success;
    }

    private String getPendingPostKey(Intent intent) {
        return intent.getStringExtra(INTENT_EXTRA_PENDING_POST_KEY);
    }

    /**
     * Non-temp posts keyed by key, taken from getReadyPendingPostList(false). That call also
     * removes surplus temp posts from the map and turns stale publishing posts failed.
     */
    private static Map<String, PendingPost> getNonTempPendingPosts() {
        List<PendingPost> pendingPostList = getReadyPendingPostList(false);
        Map<String, PendingPost> pendingPosts = new ConcurrentHashMap<>();
        for (PendingPost pendingPost : pendingPostList) {
            if (pendingPost.getStatus() != PendingPost.Status.STATUS_TEMP.getValue()) {
                pendingPosts.put(pendingPost.getKey(), pendingPost);
            }
        }
        return pendingPosts;
    }

    /**
     * Sets failed before broadcasting, so receivers that read the post see the new status.
     */
    private void markFailed(PendingPost post) {
        post.setStatus(PendingPost.Status.STATUS_FAILED.getValue());
        broadcastAction(post, INTENT_ACTION_POST_FAILED);
    }

    /**
     * Right after a load, turns every post saved as publishing back into a draft. pendingPostMap
     * is already set, so the getPendingPostMap call inside getReadyPendingPostList does not
     * reload. That call first fails publishing posts older than 20 minutes, so those stay failed
     * while newer ones become drafts.
     */
    private static void resetPublishingDrafts() {
        if (!CollectionUtils.isEmpty(pendingPostMap)) {
            for (PendingPost pendingPost : getReadyPendingPostList(false)) {
                if (pendingPost.getStatus() != PendingPost.Status.STATUS_TEMP.getValue() &&
                        pendingPost.getStatus() == PendingPost.Status.STATUS_PUBLISHING.getValue()) {
                    pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
                }
            }
        }
    }

    /**
     * Resolves the post named by the intent and runs the matching action. A key with no post is
     * logged and ignored, and an unknown code throws, which onHandleIntent catches. Action 3 does
     * nothing here because onHandleIntent saves the drafts file after every intent.
     */
    private void handleIntent(Intent intent) {
        int action = getActionExtra(intent);
        PendingPost pendingPost = getPendingPost(getPendingPostKey(intent));
        if (pendingPost == null) {
            Log.e(TAG, "Pending post did not exist on handle intent");
            return;
        }
        switch (action) {
            case 0:
                uploadPost(pendingPost);
                break;
            case 1:
                publishPost(pendingPost);
                break;
            case 2:
                discardPendingPost(pendingPost);
                break;
            case 3:
                break;
            case 4:
                filterAudio(pendingPost);
                break;
            case 5:
                transcodeAudio(pendingPost);
                break;
            default:
                throw new UnsupportedOperationException("Unhandled action");
        }
    }

    /**
     * Uploads media ahead of publishing when online. The ids land on the post, so a later
     * prepareMediaIds skips files that already have ids. The result and any exception are only
     * logged.
     */
    private void uploadPost(PendingPost pendingPost) {
        //check network
        boolean isOnline = NetworkUtil.hasConnection();
        if (isOnline) {
            try {
                prepareMediaIds(pendingPost);
            } catch (Exception e) {
                Log.e(TAG, "Post failed upload", e);
            }
        }
    }

    /**
     * Turns every publishing post into failed and dispatches a save for each. The values are
     * copied to a list before the loop.
     */
    public static void cancelAllPendingPost() {
        Map<String, PendingPost> map = getPendingPostMap();
        if (!CollectionUtils.isEmpty(map)) {
            List<PendingPost> postList = new ArrayList<PendingPost>(map.values());
            for (PendingPost pendingPost : postList) {
                if (pendingPost.getStatus() == PendingPost.Status.STATUS_PUBLISHING.getValue()) {
                    pendingPost.setStatus(PendingPost.Status.STATUS_FAILED.getValue());
                    saveDraft(pendingPost);
                }
            }
        }
    }

    /**
     * Drops the in-memory state. The map becomes null, so the next getPendingPostMap call reloads
     * from the draft file of whichever user is logged in at that time.
     */
    public static void clearPendingPostMap() {
        if (pendingPostMap != null) {
            pendingPostMap.clear();
            pendingPostMap = null;
        }
        if (sSuccessFeedMap != null) {
            sSuccessFeedMap.clear();
        }
        sRelatedPosts = null;
    }

    /**
     * Submit the post to the server
     *
     * @param post the post info object which was constructed when create.
     */
    public static void configure(PendingPost post) {
        // The status becomes publishing before the intent is queued, so lists built before the
        // worker runs already show it. Related posts from an earlier publish are cleared.
        sRelatedPosts = null;
        post.setStatus(PendingPost.Status.STATUS_PUBLISHING.getValue());

        dispatchAction(post, 1);
    }

    /**
     * Rewrites the current user's draft file from the map. The old file is deleted first, so an
     * empty or null map leaves no file, and an empty non-temp selection leaves an empty file.
     * Nothing happens when no user is logged in, and any Throwable is printed.
     */
    private static void saveDraftsToFile() {
        if (!AuthHelper.getInstance().isLogined()) {
            return;
        }
        FileOutputStream fOut = null;
        try {
            File file = FileUtils.generateDraftFile("pending_post_v2.json_" + AuthHelper.getInstance().getUserId(), "");
            if (file.exists()) {
                file.delete();
            }

            if (CollectionUtils.isEmpty(pendingPostMap)) {
                return;
            }

            file.createNewFile();
            fOut = new FileOutputStream(file);

            Map<String, PendingPost> pendingPosts = getNonTempPendingPosts();

            if (!CollectionUtils.isEmpty(pendingPosts)) {
                new ObjectMapper().writeValue(fOut, pendingPosts);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null posts are ignored; removePendingPostByKey decides which draft files go.
     */
    private void discardPendingPost(PendingPost pendingPost) {
        if (pendingPost != null) {
            removePendingPostByKey(pendingPost.getKey());
        }
    }

    /**
     * Builds the map from the current user's draft file, whose name includes the user id. If that
     * file is absent, a file named without the id in the app's files directory is read instead and
     * deleted after a successful read. With neither file, or on a read or parse error, the map
     * stays the empty ConcurrentHashMap. Returns null without touching the field when no user is
     * logged in.
     */
    private static Map<String, PendingPost> loadPendingPosts() {
        if (!AuthHelper.getInstance().isLogined()) {
            return null;
        }
        pendingPostMap = new ConcurrentHashMap<String, PendingPost>();
        FileInputStream fIn = null;
        try {
            File file = FileUtils.generateDraftFile("pending_post_v2.json_" + AuthHelper.getInstance().getUserId(), "");
            boolean needDeleteOld = false;
            if (!file.exists()) {
                needDeleteOld = true;
                file = new File(AppContext.getContext().getFilesDir() + File.separator +
                        "pending_post_v2.json");
                if (!file.exists()) {
                    return pendingPostMap;
                }
            }

            fIn = new FileInputStream(file);
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            // Jackson builds its default Map type, a LinkedHashMap, which replaces the
            // ConcurrentHashMap set above; unknown JSON properties are ignored.
            pendingPostMap = mapper.readValue(
                    fIn,
                    mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, PendingPost.class)
            );
            if (needDeleteOld) {
                file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pendingPostMap;
    }

    /**
     * Upload the audio and image file to the backend, set the returned id info to [pendingPost]
     *
     * @param pendingPost the post info object which was constructed when create.
     * @return true if set media file ids successfully.
     */
    private boolean prepareMediaIds(PendingPost pendingPost) {

        // Ids already on the post are reused, so a retry or an earlier uploadPost does not upload
        // again. A failed image upload returns before any audio upload.
        String imageId = pendingPost.getImageId();
        if (TextUtils.isEmpty(imageId)) {
            imageId = uploadFile2("upload/image", pendingPost.getImageFilePath());
            if (TextUtils.isEmpty(imageId)) {
                return false;
            }
        }

        String audioId = pendingPost.getAudioId();
        if (TextUtils.isEmpty(audioId) && !TextUtils.isEmpty(pendingPost.getAudioFilePath())) {
            // Original music goes to upload/haudio and other audio to upload/audio; both use the
            // "audio" form key.
            if (pendingPost.isMusicOriginal()) {
                audioId = uploadFile2("upload/haudio", pendingPost.getAudioFilePath());
            } else {
                audioId = uploadFile2("upload/audio", pendingPost.getAudioFilePath());
            }
        }

        // Both ids are stored even when the result is false, so an uploaded image id survives for
        // the next attempt. A post with neither an audio id nor an audio path returns false.
        pendingPost.setImageId(imageId);
        pendingPost.setAudioId(audioId);
        return !TextUtils.isEmpty(audioId) ? true : false;
    }

    /**
     * Loads only once; later calls see a non-null map and do nothing. When no user is logged in,
     * the map stays null.
     */
    private static void resumeActivePendingPosts() {
        if (pendingPostMap == null) {
            pendingPostMap = loadPendingPosts();
            resetPublishingDrafts();
        }
    }

    /**
     * The static list and lookup methods go through here. When no user is logged in and nothing
     * has loaded, it returns null.
     */
    private static Map<String, PendingPost> getPendingPostMap() {
        resumeActivePendingPosts();
        return pendingPostMap;
    }

    /**
     * Re-renders the post's audio with its chosen filter into a fresh key_filter.wav draft file,
     * then encodes that file to Speex at the post's audio path. Posts that already have an audio
     * id, or that use local original music, are left alone. FilterAdd mixes in a custom effect
     * file; FilterADSeries puts an ad clip before, after or over the recording, as its filter info
     * says. Any other name applies that filter to the raw audio alone.
     */
    private void filterAudio(PendingPost pendingPost) {
        if (!TextUtils.isEmpty(pendingPost.getAudioId())) {
            return;
        }

        if (StringUtils.equals(pendingPost.getFilterAudioName(), PaPaAudioFilter.AudioFilterName.addLocalMusicOriginal.getValue())) {
            return;
        }

        // The file name starts with the key, so removePendingPostByKey deletes this file together
        // with its post.
        File filterAudioFile = FileUtils.generateDraftFile(pendingPost.getKey() + "_filter", ".wav");

        if (!filterAudioFile.exists()) {
            try {
                filterAudioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                filterAudioFile.delete();
                filterAudioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //add filter
        pendingPost.setFilterAudioFilePath(filterAudioFile.getPath());
        PaPaAudioFilter paPaAudioFilter = new PaPaAudioFilter(pendingPost.getFilterAudioName(), pendingPost.getBackgroundMusicVolume());
        if (StringUtils.equals(pendingPost.getFilterAudioName(), PaPaAudioFilter.AudioFilterName.FilterAdd.getValue())) {
            //添加自定义音效
            paPaAudioFilter.filter(pendingPost.getCustomFilterInfo().getPath(), pendingPost.getRawAudioFilePath(), filterAudioFile.getPath());
        } else if (StringUtils.equals(pendingPost.getFilterAudioName(), PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue())) {
            //添加广告音效
            if (pendingPost.getAudioFilterInfo().prefix()) {
                paPaAudioFilter.filterWithPrefix(pendingPost.getAudioFilterInfo().getLocalAudioPath(), pendingPost.getRawAudioFilePath(), filterAudioFile.getPath());
            } else if (pendingPost.getAudioFilterInfo().suffix()) {
                paPaAudioFilter.filterWithSuffix(pendingPost.getAudioFilterInfo().getLocalAudioPath(), pendingPost.getRawAudioFilePath(), filterAudioFile.getPath());
            } else if (pendingPost.getAudioFilterInfo().overlap()) {
                paPaAudioFilter.filter(pendingPost.getAudioFilterInfo().getLocalAudioPath(), pendingPost.getRawAudioFilePath(), filterAudioFile.getPath());
            }
        } else {
            paPaAudioFilter.filter(pendingPost.getRawAudioFilePath(), filterAudioFile.getPath());
        }
        AudioUtil.wavToSpeex(filterAudioFile.getPath(), pendingPost.getAudioFilePath());
        if (TextUtils.isEmpty(pendingPost.getMagicAudioUrl())) {
            pendingPost.setAudioId(null);
        }
    }

    /**
     * Queues action 4, which runs filterAudio on the worker thread.
     */
    public static void filterTranscode(PendingPost pendingPost) {
        dispatchAction(pendingPost, 4);
    }

    /**
     * Hands saveDraftsToFile to a BaseAsyncTask's doInBackground instead of writing the file
     * directly in onDestroy.
     */
    private void saveDraftsAsync() {
        BaseAsyncTask baseAsyncTask = new BaseAsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                saveDraftsToFile();
                return null;
            }
        };
        baseAsyncTask.originalExecute(new Void[0]);
    }

    /**
     * Recreates the post's audio file and encodes the raw WAV recording into it as Speex. It then
     * clears the audio id, so the next prepareMediaIds uploads the new file.
     */
    private void transcodeAudio(PendingPost pendingPost) {
        File audioFile = new File(pendingPost.getAudioFilePath());

        if (!audioFile.exists()) {
            try {
                audioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                audioFile.delete();
                audioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioUtil.wavToSpeex(pendingPost.getRawAudioFilePath(), pendingPost.getAudioFilePath());

        pendingPost.setAudioId(null);
    }

    /**
     * 草稿箱中获取数据
     */
    public static List<PendingPost> getDraftAndFailedPendingPostList() {

        // Returns draft and failed posts in the map's iteration order, unsorted and with their
        // status unchanged.
        List<PendingPost> tempList = new ArrayList<PendingPost>(getPendingPostMap().values());
        Map<String, PendingPost> pendingPostMap = getPendingPostMap();
        List<PendingPost> postList = new ArrayList<PendingPost>(tempList.size());
        for (PendingPost pendingPost : tempList) {
            if (pendingPost.getStatus() == PendingPost.Status.STATUS_DRAFT.getValue()) {
                postList.add(pendingPost);
            } else if (pendingPost.getStatus() == PendingPost.Status.STATUS_FAILED.getValue()) {
                postList.add(pendingPost);
            }
        }
        return postList;
    }

    /**
     * 获取草稿箱数据
     */
    public static List<PendingPost> getDraftPendingPostList() {
        // Lists drafts and failed posts, turning each failed one into a draft; if any changed,
        // saveDraft(null) is dispatched so the file is rewritten. Null entries are skipped. The
        // list is sorted newest first by createTime: for times 100, 300 and 200 the comparator
        // gives 300, 200, 100.
        List<PendingPost> tempList = new ArrayList<PendingPost>(getPendingPostMap().values());
        Map<String, PendingPost> pendingPostMap = getPendingPostMap();
        List<PendingPost> postList = new ArrayList<PendingPost>(tempList.size());
        boolean isNeedUpdate = false;
        for (PendingPost pendingPost : tempList) {
            if (null != pendingPost) {
                if (pendingPost.getStatus() == PendingPost.Status.STATUS_DRAFT.getValue()) {
                    postList.add(pendingPost);
                } else if (pendingPost.getStatus() == PendingPost.Status.STATUS_FAILED.getValue()) {
                    pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
                    postList.add(pendingPost);
                    isNeedUpdate = true;
                }
            }
        }

        if(isNeedUpdate){
            //失败的改为草稿后，这里更新一下数据
            saveDraft(null);
        }
        Comparator<PendingPost> comp = new Comparator<PendingPost>() {
            @Override
            public int compare(PendingPost lhs, PendingPost rhs) {
                if(rhs.getCreateTime() - lhs.getCreateTime() > 0){
                    return 1;
                }else if(rhs.getCreateTime() == lhs.getCreateTime()){
                    return 0;
                }else {
                    return -1;
                }
            }
        };
        try {
            Collections.sort(postList, comp);
        }catch (Exception e){
            e.printStackTrace();
        }

        return postList;
    }

    public static void applyAudioFilter(Context context, PendingPost pendingPost) {
        filterTranscode(pendingPost);
    }

    public static void delete(Context context, PendingPost pendingPost) {
        remove(pendingPost);
    }

    /**
     * The posts a feed shows: publishing, failed and published ones; temp posts and drafts are
     * left out.
     */
    public static List<PendingPost> filterPendingPosts(List<PendingPost> pendingPosts) {
        // Keeps the input order.
        List<PendingPost> postList = new ArrayList<PendingPost>();
        for (PendingPost pendingPost : pendingPosts) {
            if (pendingPost.getStatus() != PendingPost.Status.STATUS_TEMP.getValue()
                    && pendingPost.getStatus() != PendingPost.Status.STATUS_DRAFT.getValue()) {
                postList.add(pendingPost);
            }
        }
        return postList;
    }

    /**
     * Returns a snapshot list; later map changes do not alter it.
     */
    public static List<PendingPost> getPendingPost() {
        return new ArrayList<PendingPost>(getPendingPostMap().values());
    }

    public static List<PendingPost> getReadyPendingPostList() {
        return getReadyPendingPostList(false);
    }

    public static void publish(Context context, PendingPost pendingPost) {
        configure(pendingPost);
    }

    public static void recodeAudio(Context context, PendingPost pendingPost) {
        transcode(pendingPost);
    }

    public static void resumePendingPost(Context context, PendingPost pendingPost) {
        configure(pendingPost);
    }

    public static void save(PendingPost pendingPost) {
        putPendingPost(pendingPost);
    }

    public static void saveToDrafts(Context context, PendingPost pendingPost) {
        saveDraft(pendingPost);
    }

    public static PendingPost getPendingPost(String key) {
        return getPendingPostMap().get(key);
    }

    /**
     * 获取post列表
     */
    public static List<PendingPost> getReadyPendingPostList(boolean isAddFilePath) {
        // Collects succeeded, failed and publishing posts plus at most one temp post; drafts are
        // left out. A publishing post created more than 1200000 ms (20 minutes) ago is switched to
        // failed and saved, so one created 21 minutes ago shows as failed. Surplus temp posts, or
        // all temp posts when isAddFilePath is true, are removed from the map itself while the
        // loop walks the copied list. The result is sorted newest first by createTime.
        List<PendingPost> tempList = new ArrayList<PendingPost>(getPendingPostMap().values());
        Map<String, PendingPost> pendingPostMap = getPendingPostMap();
        List<PendingPost> postList = new ArrayList<PendingPost>(tempList.size());
        // 保留一个pending post即可
        boolean hasTemp = false;
        for (PendingPost pendingPost : tempList) {
            if (pendingPost.getStatus() == PendingPost.Status.STATUS_SUCCESS.getValue() ||
                    pendingPost.getStatus() == PendingPost.Status.STATUS_FAILED.getValue()) {
                postList.add(pendingPost);
                // 默认处理一些意外的失败情况
            } else if (pendingPost.getStatus() == PendingPost.Status.STATUS_PUBLISHING.getValue()) {
                if (System.currentTimeMillis() - pendingPost.getCreateTime() > 1200000L) {
                    pendingPost.setStatus(PendingPost.Status.STATUS_FAILED.getValue());
                    saveDraft(pendingPost);
                }
                postList.add(pendingPost);
            } else if (pendingPost.getStatus() == PendingPost.Status.STATUS_TEMP.getValue()) {
                if (isAddFilePath || hasTemp) {
                    pendingPostMap.remove(pendingPost.getKey());
                } else {
                    hasTemp = true;
                    postList.add(pendingPost);
                }
            }
        }
        Collections.sort(postList,new Comparator<PendingPost>() {
            public int compare(PendingPost obj1, PendingPost obj2) {
                // 降序排序
                return obj2.getCreateTime() > obj1.getCreateTime() ? 1 : (obj2.getCreateTime() < obj1.getCreateTime() ? -1 : 0);
            }
        });

        return postList;
    }

    /**
     * Counts posts of every status, temp posts included.
     */
    public static boolean hasPendingPost() {
        return getPendingPostMap().size() > 0;
    }

    /**
     * Replaces any post stored under the same key. Nothing is written to disk here; the file is
     * written after the next intent or in onDestroy.
     */
    public static void putPendingPost(PendingPost pendingPost) {
        String key = pendingPost.getKey();
        getPendingPostMap().put(key, pendingPost);
    }

    /**
     * Same effect as remove(PendingPost), but takes the key and goes through startService with
     * action 2.
     */
    public static void remove(String key) {
        startService(key, 2);
    }


    /**
     * Delete the pending post - dispatch the discard action.
     *
     * @param pendingPost the post info object which was constructed when create.
     */
    public static void remove(PendingPost pendingPost) {
        dispatchAction(pendingPost, 2);
    }

    /**
     * Save the pending post
     *
     * @param pendingPost the post info object which was constructed when create.
     */
    public static void saveDraft(PendingPost pendingPost) {
        // Action 3 runs nothing in handleIntent. The draft file is written by onHandleIntent's
        // finally block once this intent is processed.
        dispatchAction(pendingPost, 3);
    }


    /**
     * Unlike dispatchAction, always puts the key extra, even when it is null.
     */
    public static void startService(String key, int action) {
        Intent intent = new Intent(AppContext.getContext(), PendingPostService.class);
        intent.putExtra(INTENT_EXTRA_ACTION, action);
        intent.putExtra(INTENT_EXTRA_PENDING_POST_KEY, key);
        AppContext.getContext().startService(intent);
    }

    /**
     * Queues action 5 unless the post already has an audio id, because transcodeAudio would clear
     * that id and force a fresh upload. Local original music is skipped, as filterAudio does.
     */
    public static void transcode(PendingPost post) {
        //避免audioId重新合成
        if (!TextUtils.isEmpty(post.getAudioId())) {
            Log.w(TAG, "have audio id  return audioId=" + post.getAudioId());
            return;
        }
        if (StringUtils.equals(post.getFilterAudioName(), PaPaAudioFilter.AudioFilterName.addLocalMusicOriginal.getValue())) {
            return;
        }
        dispatchAction(post, 5);
    }

    /**
     * Upload media files & set the ids of returned data to [pendingPost]
     *
     * @param pendingPost the post info object which was constructed when create.
     */
    public static void upload(PendingPost pendingPost) {
        // Stores the post before queuing action 0, so handleIntent can find it by key.
        putPendingPost(pendingPost);
        dispatchAction(pendingPost, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler posts to the main looper.
        mainHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists the drafts when the service stops after its queue empties.
        saveDraftsAsync();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each intent runs alone on IntentService's single worker thread. Any exception is
        // printed, and the drafts file is rewritten afterwards whatever the action was.
        try {
            handleIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            saveDraftsToFile();
        }
    }
}
