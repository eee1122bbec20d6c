/*
 * Builds and commits one tag list for a post, edited through a TopicLayout and confirmed with an
 * action-bar button. onCreate fills originalTags, tagCount and ownTagCount from the stored feed's
 * post or from the arguments, then clones the list into editedTags, which every later edit
 * changes. onCreateView must run before onActivityCreated, which shows originalTags in the layout.
 * Adds from the layout listener and from pending editor text at commit pass the same limits (10 in
 * total, 5 own, 20 characters, one own tag for a non-author), and removals undo the counters. The
 * button is enabled only while editor text exists or editedTags differs from originalTags.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.UpdateTagRequest;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.TagInfo;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.TopicLayout;

/**
 * Edits the tag list of a post. With needSendRequest set, changes go to the server through
 * UpdateTagRequest. Otherwise the list comes from the arguments, and the edited list goes back as
 * the activity result ("tag") without any request.
 */
public class TopicEditFragment extends BaseFragment {

    /**
     * Tag editor view, assigned in onCreateView and read by the button handler, the listener and
     * onActivityCreated.
     */
    TopicLayout topicLayout;

    /**
     * Assigned when the action bar's right view is built; applyEnabledStyle and onEditorChanged
     * switch it between enabled and disabled looks.
     */
    ActionbarButton actionButton;

    private ScrollView scrollView;

    /**
     * Read from the arguments in onCreate and left false when there are none; picks the server
     * branch or the activity-result branch at commit.
     */
    boolean needSendRequest;

    /**
     * Resolved from FeedStore only in server mode, so it stays null in local mode and
     * isAuthorCurrentUser then returns false.
     */
    PostInfo post;

    /**
     * Baseline that editedTags is compared with and diffed against. In server mode for a
     * non-author it holds only the current user's tags, not all tags on the post.
     */
    ArrayList originalTags;

    /**
     * Working copy shown in the layout. It is compared with originalTags through ArrayList.equals,
     * which is order-sensitive, so the same tags in another order still count as a change.
     */
    ArrayList editedTags;

    /**
     * Tags counted as the current user's. Updated on every add and on every removal of an own tag.
     */
    int ownTagCount;

    /**
     * Counts every tag on the post, including other users' tags that a non-author never sees in
     * originalTags, so the limit of 10 covers those too.
     */
    int tagCount;

    // 检查标签总数、本人标签数和标签长度，通过时计数
    private boolean tryAddTag(String text) {
        // Checks run in order: total limit, then own limit, then length, and only the first
        // failure is toasted. For example, with tagCount 4 and ownTagCount 5 the "has added" toast
        // shows and nothing is counted. Only the counters change here; the caller appends the text
        // to editedTags.
        boolean added = false;

        if (tagCount >= 10) {
            Toaster.show(getActivity(), R.string.sending_tags_reach_limit);
        } else {
            if (ownTagCount >= 5) {
                Toaster.show(getActivity(), R.string.sending_tags_has_added);
            } else {
                if (text.length() > 20) {
                    Toaster.show(getActivity(), R.string.sending_tags_length_reach_limit);
                } else {
                    ownTagCount++;
                    tagCount++;
                    added = true;
                }
            }
        }

        return added;
    }

    /**
     * Decides whether removing this tag should lower ownTagCount. It returns true in local mode,
     * when there is no post or tag list, and for tags added during this session (not in
     * originalTags).
     */
    private boolean isOwnTag(String tag) {
        if (!needSendRequest || post == null || post.getTags() == null || !originalTags.contains(tag)) {
            return true;
        }
        // For a tag that was on the post, it is own only if some TagInfo with the same text
        // belongs to the current user. For example, "a" tagged by another user returns false.
        for (TagInfo tagInfo : post.getTags()) {
            if (StringUtils.equals(tagInfo.getTag(), tag) && isCurrentUser(tagInfo.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the clickable done button. onEditorChanged applies the disabled counterpart, and
     * onResponse calls this again after a server reply.
     */
    final void applyEnabledStyle() {
        actionButton.setBackgroundResource(R.drawable.btn_actionbar_right_bg);
        actionButton.setImageResource(R.drawable.btn_actionbar_right_enabled);
        actionButton.setActive(true);
        actionButton.setClickEnabled(true);
    }

    /**
     * Returns false when nobody is logged in; otherwise compares the id with the current user's
     * id.
     */
    private static boolean isCurrentUser(String theUserId) {
        return AuthHelper.getInstance().getCurrentUser() == null ? false : StringUtils.equals(theUserId,
                AuthHelper.getInstance().getCurrentUser().getId());
    }

    /**
     * False when there is no post or no author, which covers all of local mode, so both add paths
     * then use the plain tryAddTag limits.
     */
    final boolean isAuthorCurrentUser() {
        boolean authorCurrentUser = false;

        if (post != null && post.getAuthor() != null) {
            authorCurrentUser = isCurrentUser(post.getAuthor().getId());
        }

        return authorCurrentUser;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {

            @Override
            public final View createRightView(LayoutInflater inflater, ViewGroup actionbar) {
                View view = inflater.inflate(R.layout.actionbar_topic_edit_right, actionbar);

                actionButton = (ActionbarButton) view.findViewById(R.id.actionbar_topic_edit_right);
                actionButton.setResource(R.string.actionbar_done);
                applyEnabledStyle();
                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Acts only when editor text is pending or the list changed. Otherwise a
                        // tap does nothing, matching the disabled state set by onEditorChanged.
                        if (topicLayout.hasText() || !editedTags.equals(originalTags)) {
                            boolean added = false;

                            // Text still in the editor is validated and committed first, so the
                            // user does not need to confirm it as a tag before tapping done.
                            if (topicLayout.hasText()) {
                                String text = topicLayout.getNormalText();

                                if (!needSendRequest) {
                                    added = tryAddTag(text);
                                } else {
                                    // Server mode always caps the visible list at 10 first. An
                                    // author then gets the usual limits. A non-author may hold
                                    // only one own tag: for example, ownTagCount 1 from an earlier
                                    // tag gives the "has added user" toast.
                                    if (editedTags.size() >= 10) {
                                        Toaster.show(getActivity(), R.string.sending_tags_reach_limit);
                                    } else {
                                        if (isAuthorCurrentUser()) {
                                            added = tryAddTag(text);
                                        } else {
                                            if (tagCount >= 10) {
                                                Toaster.show(getActivity(), R.string.sending_tags_reach_limit);
                                            } else {
                                                if (ownTagCount > 0) {
                                                    Toaster.show(getActivity(), R.string.sending_tags_has_added_user);
                                                } else {
                                                    if (text.length() > 20) {
                                                        Toaster.show(getActivity(),
                                                                R.string.sending_tags_length_reach_limit);
                                                    } else {
                                                        ownTagCount++;
                                                        tagCount++;
                                                        added = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // When a check fails, only the toast is shown; the steps below
                                // still run with editedTags as it stands.
                                if (added) {
                                    editedTags.add(topicLayout.getNormalText());
                                }
                            }

                            if (needSendRequest) {
                                // 新增的标签
                                ArrayList add = null;
                                // Builds the tags to add as entries of editedTags missing from
                                // originalTags. For example, original [a, b] and edited [b, c]
                                // give add [c] and remove [a]. A side with no difference stays
                                // null and is passed as null.
                                for (Iterator iterator = editedTags.iterator(); iterator.hasNext();) {
                                    String tag = (String) iterator.next();
                                    if (!originalTags.contains(tag)) {
                                        if (add == null) {
                                            add = new ArrayList();
                                        }

                                        add.add(tag);
                                    }
                                }

                                // 删除的标签
                                ArrayList remove = null;
                                for (Iterator iterator = originalTags.iterator(); iterator.hasNext();) {
                                    String tag = (String) iterator.next();
                                    if (!editedTags.contains(tag)) {
                                        if (remove == null) {
                                            remove = new ArrayList();
                                        }

                                        remove.add(tag);
                                    }
                                }

                                // Final copies so the anonymous callbacks can read the diff and
                                // whether editor text was committed.
                                final ArrayList addedTags = add;
                                final ArrayList removedTags = remove;
                                final boolean textAdded = added;

                                // Without a resolved post no request is sent, and the screen stays
                                // open.
                                if (post != null) {
                                    new UpdateTagRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks() {

                                        @Override
                                        protected final void onSuccess(Object response) {
                                            // Patches the post's local TagInfo list to match the
                                            // server. Every entry whose text matches a removed tag
                                            // is deleted, whoever created it. New entries are then
                                            // appended with the current user's id.
                                            List<TagInfo> tags = post.getTags();
                                            if (tags == null) {
                                                tags = new ArrayList<TagInfo>();
                                            }

                                            if (!CollectionUtils.isEmpty(removedTags)) {
                                                for (Object tag : removedTags) {
                                                    for (Iterator iterator = tags.iterator(); iterator.hasNext();) {
                                                        if (StringUtils.equals(((TagInfo) iterator.next()).getTag(),
                                                                (String) tag)) {
                                                            iterator.remove();
                                                        }
                                                    }
                                                }
                                            }

                                            if (!CollectionUtils.isEmpty(addedTags)) {
                                                for (Object tag : addedTags) {
                                                    TagInfo tagInfo = new TagInfo();
                                                    tagInfo.setTag((String) tag);
                                                    tagInfo.setUserId(AuthHelper.getInstance().getUserId());

                                                    tags.add(tagInfo);
                                                }

                                                // A list created above is attached to the post only
                                                // when something was added; a pure removal on a post
                                                // with no list leaves it null.
                                                if (post.getTags() == null) {
                                                    post.setTags(tags);
                                                }
                                            }

                                            // Leaving the screen is posted through the fragment's
                                            // handler instead of being called directly inside the
                                            // callback.
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    getActivity().onBackPressed();
                                                }
                                            });
                                        }

                                        @Override
                                        protected final void onResponse(ApiResponse response) {
                                            // A non-empty server error message is shown as a
                                            // toast.
                                            if (response != null) {
                                                if (!TextUtils.isEmpty(response.getErrorMessage())) {
                                                    Toaster.showText(getActivity(), response.getErrorMessage());
                                                }
                                            }

                                            // When editor text was committed, undoes the counters and
                                            // the last entry of editedTags. Both counters move together
                                            // and never go below zero.
                                            if (textAdded) {
                                                if (ownTagCount > 0 && tagCount > 0) {
                                                    ownTagCount--;
                                                    tagCount--;
                                                }
                                                editedTags.remove(editedTags.size() - 1);
                                            }
                                            // Re-enables the done button so another attempt is
                                            // possible.
                                            applyEnabledStyle();
                                        }
                                    }).update(post.getId(), add, remove);
                                }
                            } else {
                                // Local mode returns the whole edited list under "tag" with
                                // RESULT_OK, and hides the keyboard before going back.
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("tag", editedTags);
                                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
                                hideKeyboard();
                                getActivity().onBackPressed();
                            }
                        }
                    }
                });

                return view;
            }

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-author in server mode sees the one-own-tag hint; everyone else sees the general
        // one, matching the add rules.
        topicLayout.setEditorHint(getString((needSendRequest && !isAuthorCurrentUser()) ? R.string.sending_tags_has_added_user
                : R.string.sending_tags_has_added));
        // Caps the editor width at the display width.
        topicLayout.setEditorMaxWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        // Only originalTags is shown. For a non-author that means only their own tags, so other
        // users' tags can't be removed here.
        topicLayout.addTags(originalTags);
        topicLayout.focusEditor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            needSendRequest = getArguments().getBoolean("me.papa.TopicEditFragment.ARGUMENTS_KEY_NEED_SEND_REQUEST");

            if (needSendRequest) {
                // A post-type feed gives its post directly. Any other type picks one entry of
                // getLikes() by the selected photo index. A missing index (-1) leaves post null.
                String feedId = getArguments().getString("me.papa.TopicEditFragment.ARGUMENTS_KEY_FEED_ID");

                if (!TextUtils.isEmpty(feedId)) {
                    FeedInfo feedInfo = FeedStore.getInstance(getActivity()).getFeed(feedId);

                    if (feedInfo != null) {
                        if (StringUtils.equals(feedInfo.getType(), FeedInfo.FeedType.FeedTypePost.getValue())) {
                            post = feedInfo.getPost();
                        } else {
                            if (feedInfo.getLikes() != null) {
                                int selectedIndex = getArguments().getInt(
                                        "me.papa.TopicEditFragment.ARGUMENTS_KEY_SELECTED_PHOTO_INDEX", -1);
                                if (selectedIndex != -1) {
                                    post = feedInfo.getLikes().get(selectedIndex);
                                }
                            }
                        }
                    }
                }

                // The list is emptied or created fresh, so it holds only tags from this post.
                if (originalTags != null) {
                    originalTags.clear();
                } else {
                    originalTags = new ArrayList();
                }

                if (post != null && post.getAuthor() != null) {
                    List<TagInfo> tags = post.getTags();
                    if (!CollectionUtils.isEmpty(tags)) {
                        // The author sees and can remove every tag, and ownTagCount counts only
                        // their own. For example, 4 tags with 1 by the author give tagCount 4,
                        // ownTagCount 1 and all 4 in originalTags.
                        if (isCurrentUser(post.getAuthor().getId())) {
                            for (TagInfo tagInfo : tags) {
                                if (isCurrentUser(tagInfo.getUserId())) {
                                    ownTagCount++;
                                }
                                tagCount++;
                                originalTags.add(tagInfo.getTag());
                            }
                        } else {
                            // A non-author gets only their own tags listed, while tagCount still
                            // counts all. For example, 7 tags with 1 own give originalTags of size
                            // 1, ownTagCount 1 and tagCount 7.
                            for (TagInfo tagInfo : tags) {
                                if (isCurrentUser(tagInfo.getUserId())) {
                                    ownTagCount++;
                                    originalTags.add(tagInfo.getTag());
                                }
                                tagCount++;
                            }
                        }
                    }
                }

            } else {
                // Every passed tag counts as own. For example, 3 tags set both counters to 3, so
                // two more can be added before the own limit of 5.
                originalTags = getArguments().getStringArrayList("me.papa.TopicEditFragment.ARGUMENTS_KEY_TAGS");
                if (originalTags == null) {
                    originalTags = new ArrayList();
                }
                // A missing list becomes empty, so both counters start at 0.
                ownTagCount = tagCount = originalTags.size();
            }

            // Shallow copy: edits to editedTags leave originalTags unchanged, which keeps the diff
            // and the equals check meaningful.
            editedTags = (ArrayList) originalTags.clone();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_edit, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.fragment_topic_edit_wrapper);
        topicLayout = (TopicLayout) view.findViewById(R.id.fragment_topic_edit_labels);

        // Any touch on the scroll area resets the editor. Returning false lets the ScrollView
        // still handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                topicLayout.resetEditor();
                return false;
            }
        });

        topicLayout.setOnTopicSelectedListener(new TopicLayout.OnTopicChangedListener() {

            @Override
            public final void onEditorChanged() {
                // The button is disabled only when there is neither pending text nor any change
                // from originalTags.
                if (!(topicLayout.hasText() || !editedTags.equals(originalTags))) {
                    actionButton.setBackgroundResource(R.drawable.btn_actionbar_right_disabled_bg);
                    actionButton.setImageResource(R.drawable.btn_actionbar_right_disabled);
                    actionButton.setActive(false);
                    actionButton.setClickEnabled(false);

                } else {
                    applyEnabledStyle();
                }
            }

            @Override
            public final boolean onTagAdded(String text) {
                boolean added = false;

                if (!needSendRequest) {
                    added = tryAddTag(text);
                } else {
                    if (editedTags.size() >= 10) {
                        Toaster.show(getActivity(), R.string.sending_tags_reach_limit);
                    } else {
                        if (isAuthorCurrentUser()) {
                            added = tryAddTag(text);
                        } else {
                            if (tagCount >= 10) {
                                Toaster.show(getActivity(), R.string.sending_tags_reach_limit);
                            } else {
                                if (ownTagCount > 0) {
                                    Toaster.show(getActivity(), R.string.sending_tags_has_added_user);
                                } else {
                                    if (text.length() > 20) {
                                        Toaster.show(getActivity(), R.string.sending_tags_length_reach_limit);
                                    } else {
                                        ownTagCount++;
                                        tagCount++;
                                        added = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if (added) {
                    editedTags.add(text);
                    // Re-evaluates the button, since the list now differs from originalTags.
                    onEditorChanged();

                    return true;
                }

                return false;
            }

            @Override
            public final void onTagRemoved(int index) {
                // The index is applied to editedTags, so it relies on the layout listing tags in
                // the same order. An index out of range is ignored.
                if (!CollectionUtils.isEmpty(editedTags) && (index >= 0 && index < editedTags.size())) {
                    // tagCount always drops; ownTagCount drops only for an own tag. Both are
                    // guarded so they stay at zero or above.
                    if (tagCount > 0) {
                        tagCount--;
                        // Evaluated before the entry is removed below, because isOwnTag needs the
                        // tag text.
                        if (isOwnTag((String) editedTags.get(index)) && ownTagCount > 0) {
                            ownTagCount--;
                        }
                    }
                    editedTags.remove(index);
                    onEditorChanged();
                }
            }

            @Override
            public final void onEditorReset() {
                // Brings the keyboard back after the editor resets, for example after a touch on
                // the scroll area.
                showKeyboard();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyboard is hidden while paused and shown again in onResume, so it follows the
        // screen's visibility.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        showKeyboard();
    }

}
