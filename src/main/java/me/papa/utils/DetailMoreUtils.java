/*
 * Offers a "more" menu for one post, holding a copy-link action plus delete when the signed-in
 * user wrote the post, or report otherwise. updateActionItems (also reached through refresh)
 * decides authorship and builds the labels, and showMoreDialog (also reached through showMenu)
 * displays them. The two share actionItems and isAuthor, so updateActionItems must run before the
 * first showMoreDialog and again after setPost to keep the menu in step with the post. Choosing
 * delete opens a confirmation dialog before a delete request is sent, while report is sent at
 * once.
 */
package me.papa.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.text.ClipboardManager;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.DeletePostRequest;
import me.papa.api.request.ReportPostRequest;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.widget.PapaDialogBuilder;

public class DetailMoreUtils {

    PostInfo post;

    /**
     * Labels shown by the dialog; null until updateActionItems runs. Position 0 is always copy
     * link and position 1 is delete or report, matching the switch in showMoreDialog.
     */
    private String[] actionItems;

    protected Handler handler = new Handler();

    Context context;

    LoaderManager loaderManager;

    /**
     * Written only by updateActionItems and read when item 1 is chosen, so it decides between
     * delete and report.
     */
    boolean isAuthor = false;


    public DetailMoreUtils(Context context, LoaderManager loaderManager, PostInfo post) {
        this.context = context;
        this.loaderManager = loaderManager;
        setPost(post);
    }

    public final void updateActionItems() {
        // A missing post, author or signed-in user makes the viewer a non-author with the report
        // option; author and user are compared by id only.
        if (getPost() != null && getPost().getAuthor() != null && AuthHelper.getInstance().getCurrentUser() != null && StringUtils.equals(getPost().getAuthor().getId(), AuthHelper.getInstance().getCurrentUser().getId())) {
            isAuthor = true;
            actionItems = new String[]{context.getResources().getString(R.string.post_detail_more_action_copy_link), context.getResources().getString(R.string.post_detail_more_action_delete)};
        } else {
            isAuthor = false;
            actionItems = new String[]{context.getResources().getString(R.string.post_detail_more_action_copy_link), context.getResources().getString(R.string.post_detail_more_action_report)};
        }
    }

    public final void showMoreDialog() {
        new PapaDialogBuilder(context).setMessage(R.string.post_detail_more_action_dlg_message).
                setItems(actionItems,
                        new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {
                                // which is the index into actionItems, so reordering the labels in
                                // updateActionItems would swap these actions.
                                switch (which) {
                                    case 0: // copy link
                                        ClipboardManager clipboard = (ClipboardManager)
                                                AppContext.getContext().getSystemService(android
                                                        .content.Context.CLIPBOARD_SERVICE);
                                        // getPostUrl reads the post id, so this needs a non-null
                                        // post.
                                        clipboard.setText(getPostUrl());
                                        Toaster.show(AppContext.getContext(), R.string
                                                .post_detail_more_action_message_copy_ok);
                                        break;
                                    case 1: // delete or report
                                        if (isAuthor) {
                                            if (context != null) {
                                                // Deleting asks for confirmation in a second dialog,
                                                // and only the positive button sends the request.
                                                new PapaDialogBuilder(context).setMessage(R.string
                                                        .prompt_delete_post_message).setTitle(R
                                                        .string.prompt_delete_post_title)
                                                        .setPositiveButton(R.string.action_ok,
                                                                new DialogInterface.OnClickListener
                                                                        () {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface
                                                                                    dialogInterface,
                                                                            int i) {
                                                                        if (context != null) {
                                                                            DeletePostRequest
                                                                                    request = new
                                                                                    DeletePostRequest(context, loaderManager, new DeletePostCallback(DetailMoreUtils.this, (byte) 0));
                                                                            request.perform(getPost().getId());
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(R.string
                                                                        .action_cancel,
                                                                new DialogInterface
                                                                        .OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface
                                                                                    dialogInterface,
                                                                            int i) {
                                                                        dialogInterface.dismiss();
                                                                    }
                                                                }).getDialog().show();
                                            }
                                        } else {
                                            // Report is sent without any confirmation.
                                            ReportPostRequest request = new
                                                    ReportPostRequest(context, loaderManager, new AbstractApiCallbacks() {
                                                // onSuccess and onResponse each show their own
                                                // toast; which one fires for a given reply depends
                                                // on how AbstractApiCallbacks dispatches it.
                                                @Override
                                                protected void onSuccess(Object obj) {
                                                    Toaster.show(context, R.string.toast_post_reported);
                                                }

                                                @Override
                                                protected void onResponse(ApiResponse apiResponse) {
                                                    // super.onResponse keeps the base class's handling
                                                    // before this toast is added.
                                                    super.onResponse(apiResponse);
                                                    Toaster.show(context, R.string
                                                            .toast_you_have_report_post);
                                                }
                                            }
                                            );
                                            request.reportPost(getPost().getId());
                                        }
                                        break;
                                }
                            }
                        }
                ).getDialog().show();

    }

    public PostInfo getPost() {
        return post;
    }

    public String getPostUrl() {
        // Builds the link from a fixed host, the segment post and the post id, so a post with id
        // 42 ends in /post/42.
        return String.format(
                "http://%s/%s/%s",
                "app.example",
                "post",
                getPost().getId()
        );
    }

    /**
     * Does not rebuild the menu; call refresh afterwards so authorship and labels follow the new
     * post.
     */
    public void setPost(PostInfo post) {
        this.post = post;
    }

    public final void refresh() {
        updateActionItems();
    }

    public final void showMenu() {
        showMoreDialog();
    }
}
