/*
 * Runs the create-or-edit screen for an album's title and summary. onCreate reads the mode, album
 * id, starting text, refer and channel type from the arguments. onCreateView fills the fields and
 * attaches watchers that keep the action bar's Done button in step with the text. Done sends a
 * create or update request. Delete asks for confirmation, sends an unrecommend or favor request,
 * and that request's finish callback chains into the delete request. Results are shown in a
 * toaster dialog whose dismissal backs out of the activity, and hardware back and Cancel both go
 * through handleBackPress.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.album.AlbumFavorRequest;
import me.papa.api.request.album.AlbumUnrecommendRequest;
import me.papa.api.request.album.AlbumUpdateMetaRequest;
import me.papa.api.request.album.CreateAlbumRequest;
import me.papa.api.request.album.DeleteAlbumRequest;
import me.papa.enumeration.ChannelType;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.response.AlbumDetailResponse;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.dialog.ToasterDialog;
import me.papa.widget.text.CustomLengthFilter;

/**
 * 专辑编辑
 */
public class AlbumEditFragment extends BaseFragment implements OnInterceptKeyListener {

    /**
     * Argument keys read in onCreate. Callers must store values under these exact strings,
     * whatever class name the strings carry.
     */
    public static final String ARGUMENT_EXTRA_ALBUM_ID = "me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID";

    public static final String ARGUMENT_EXTRA_ALBUM_TITLE = "me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_ALBUM_TITLE";
    public static final String ARGUMENT_EXTRA_ALBUM_SUMMARY = "me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_ALBUM_DESC";

    public static final String ARGUMENT_EXTRA_IS_CREATE = "me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_IS_CREATE";

    /**
     * When true, the delete button and its separators are hidden, back leaves without a confirm
     * dialog, and Done sends CreateAlbumRequest instead of AlbumUpdateMetaRequest.
     */
    boolean isCreate;
    String albumId;
    
    EditText titleEdit;
    EditText summaryEdit;
    ActionbarButton cancelButton;
    ActionbarButton doneButton;
    
    /**
     * Baseline text from the arguments, defaulting to "" when a key is absent; hasChanges and
     * updateDoneState compare the live fields against it.
     */
    private String initialTitle;
    private String initialSummary;
    private TextView deleteView; // 删除按钮
    private View separatorView; // 删除按钮上部分隔线
    private View separatorBottomView; // 删除按钮底部分隔线
    /**
     * Compared with ChannelType.CHANNEL_HOT's value to choose unrecommend or favor before
     * deleting, and whether a delete index is recorded. It reads 0 if the key is missing.
     */
    private int channelType; //频道类型

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_album_edit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                onDeleteClicked();
                break;
        }
    }

    /**
     * Compares untrimmed text, so adding only a space still counts as a change and triggers the
     * discard prompt on back.
     */
    private boolean hasChanges() {
        String title = titleEdit.getText().toString();
        String desc = summaryEdit.getText().toString();

        return !StringUtils.equals(title, initialTitle)
                || !StringUtils.equals(desc, initialSummary);
    }

    /**
     * Called from both text watchers. Worked cases: a title of "   " disables Done; text identical
     * to the initial values disables it; a non-blank title plus an edit to either field enables
     * it.
     */
    private void updateDoneState() {
        String title = titleEdit.getText().toString();
        String desc = summaryEdit.getText().toString();

        if (TextUtils.isEmpty(title.trim())) {
            doneButton.setEnabled(false);
        } else if (StringUtils.equals(title, initialTitle)
                && StringUtils.equals(desc, initialSummary)) {
            doneButton.setEnabled(false);
        } else {
            doneButton.setEnabled(true);
        }
    }

    /**
     * Makes the title field focusable before requesting focus and opening the keyboard. The null
     * check covers a delayed call that arrives before the view exists.
     */
    private void focusTitleField() {
        if (titleEdit != null) {
            titleEdit.setFocusable(true);
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            showKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        titleEdit = ((EditText) view.findViewById(R.id.title_text));
        // The initial text is set before the length filter and the watchers are attached. Because
        // of that, it is not cut by the filter and does not call updateDoneState.
        if (!TextUtils.isEmpty(initialTitle)) {
        	titleEdit.setText(initialTitle);
        	titleEdit.setSelection(initialTitle.length());
        }
        // Built with 40; when the filter reports full input, the edit_limit toast is shown.
        CustomLengthFilter mEditTextFilter = new CustomLengthFilter(40);
		mEditTextFilter.setOnFullListener(new CustomLengthFilter.onFullListener() {

			@Override
			public void isFull() {
				Toaster.toastShort(R.string.edit_limit);
			}
		});
		titleEdit.setFilters(new InputFilter[] { mEditTextFilter });

        summaryEdit = ((EditText) view.findViewById(R.id.summary));
        if (!TextUtils.isEmpty(initialSummary)) {
            summaryEdit.setText(initialSummary);
            summaryEdit.setSelection(initialSummary.length());
        }
        // 描述限制0~100个字
        titleEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateDoneState();
			}
		});
        summaryEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: pasting 120 characters keeps the first 100 and moves the cursor to the
				// end. The setText call re-enters this method with length 100, which skips
				// truncation and just updates Done before the outer call does so again.
				if (s.length() > 100) {
					String truncated = s.toString().substring(0, 100);
					summaryEdit.setText(truncated);
					summaryEdit.setSelection(truncated.length());
					Toaster.toastShort(R.string.edit_limit);
				}
				updateDoneState();
			}
		});
        
        deleteView = (TextView) view.findViewById(R.id.delete);
        deleteView.setOnClickListener(this);
        
        separatorView = view.findViewById(R.id.separator);
        separatorBottomView = view.findViewById(R.id.separator_bottom);
        
        // In create mode there is nothing to delete, so the button and both separator lines are
        // removed from the layout.
        if (isCreate) {
        	deleteView.setVisibility(View.GONE);
        	separatorView.setVisibility(View.GONE);
        	separatorBottomView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Leaves at once in create mode or when nothing changed. Otherwise, OK dismisses the dialog
     * and backs out, and Cancel only closes the dialog and stays on the screen.
     */
    private void handleBackPress() {
        if (isCreate || !hasChanges()) {
            getActivity().onBackPressed();
            return;
        }
        PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
        builder.setMessage(R.string.cancel_album_edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public boolean onBackPressed() {
    	// Returns true (back consumed) only while attached to an activity, because handleBackPress
    	// needs one for the dialog and the back call.
    	Activity activity = getActivity();
    	if (activity != null) {
    		handleBackPress();
    		return true;
    	} else {
    		return false;
    	}
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isCreate = args.getBoolean(ARGUMENT_EXTRA_IS_CREATE);
            albumId = args.getString(ARGUMENT_EXTRA_ALBUM_ID);
            initialTitle = args.getString(ARGUMENT_EXTRA_ALBUM_TITLE, "");
            initialSummary = args.getString(ARGUMENT_EXTRA_ALBUM_SUMMARY, "");
            refer = args.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
            channelType = args.getInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE");
        }
    }

    @Override
    public boolean isInterceptKey(KeyEvent keyEvent) {
        // Only the down event of the back key is intercepted. Short-circuiting means onBackPressed
        // runs only for that event, so the up event passes through.
        return keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                && onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and keyboard are requested 400 ms after resume rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusTitleField();
            }
        }, 400);
    }
    
    private void showDeleteConfirm(){
    	PapaDialogBuilder dialogBuilder = new PapaDialogBuilder(getActivity());
		// The positive button carries the album_delete_cancel label and only dismisses. The
		// negative button, album_delete_ok, performs the removal.
		dialogBuilder.setTitle(R.string.warning).setMessage(R.string.album_delete_confirm)
				.setPositiveButton(R.string.album_delete_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.album_delete_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (channelType == ChannelType.CHANNEL_HOT.getValue()) {
							//来自热门频道
							unrecommendAlbum();
						} else {
							favorAlbum();
						}
						dialog.dismiss();
					}
				}).create().show();
	}
    
    /**
     * No dialog is shown once the fragment is detached, since the builder needs the activity.
     */
    private void onDeleteClicked(){
    	if(getActivity() != null){
    		showDeleteConfirm();
    	}
    }
    
    private void deleteAlbum(){
    	// Has no onRequestStart, so the loading dialog shown by the preceding unrecommend or favor
    	// request stays up. Its onRequestFinished dismisses it under the same getSimpleName() tag.
    	new DeleteAlbumRequest(getActivity(), getLoaderManager(),
				new AbstractApiCallbacks<String>() {

					@Override
					protected void onSuccess2(String response) {
						DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								getActivity().onBackPressed();
							}
						};
						
						ToasterDialog.showToasterDialog(AlbumEditFragment.this,
								R.string.delete_success,
								R.drawable.toaster_success_icon,
								dismissListener);
						// Records the removal for other screens. The delete index, from the
						// inherited argumentIndex, is stored only when the screen was not opened
						// from the hot channel.
						Variables.setAlbumRemoved(albumId);
						
						if (channelType != ChannelType.CHANNEL_HOT.getValue()) {
							//不是从热门频道来的
							Variables.setAlbumDeleteIndex(argumentIndex);
						}
					}

					@Override
					public void onRequestFinished() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								LoadingDialogFragment.dismissLoading(
										getFragmentManager(), getSimpleName());
							}
						});
					}

				}).perform(albumId);
    }
    
    //从热门频道过来的，其是删除，仅仅是取消推荐
    private void unrecommendAlbum(){
    	// Shows the loading dialog on start and records the unrecommended id on success.
    	// deleteAlbum is called from the finish callback, not onSuccess2, so the delete request
    	// always follows this one.
    	new AlbumUnrecommendRequest(this, new AbstractApiCallbacks<String>() {

			@Override
			protected void onSuccess2(String response) {
				Variables.setUnRecommendId(albumId);
			}

			@Override
			public void onRequestFinished() {
				deleteAlbum();
			}

			@Override
			public void onRequestStart() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialogFragment.newInstance(R.string.handling)
								.showLoadingAllowingStateLoss(
										getFragmentManager(),
										getSimpleName());
					}
				});
			}

		}).perform(refer, albumId);
    }
    
    private void favorAlbum(){
    	// Same chaining as unrecommendAlbum: shows loading on start and calls deleteAlbum when
    	// finished, with no work on success. It performs with albumId and true.
    	new AlbumFavorRequest(this, new AbstractApiCallbacks<String>() {

			@Override
			protected void onSuccess2(String response) {
				
			}

			@Override
			public void onRequestFinished() {
				deleteAlbum();
			}

			@Override
			public void onRequestStart() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialogFragment.newInstance(R.string.handling)
								.showLoadingAllowingStateLoss(
										getFragmentManager(),
										getSimpleName());
					}
				});
			}

		}).perform(albumId, true);
    }

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public View customViewLeft(LayoutInflater inflater,
					ViewGroup container) {
				// Cancel calls this fragment's onBackPressed, so it gets the same discard
				// confirmation as the hardware back key.
				View view = inflater.inflate(R.layout.actionbar_text, container);
				cancelButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
				cancelButton.setText(R.string.cancel);
				cancelButton.setEnabled(true);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				return view;
			}

			@Override
			public String getTitle() {
				return AppContext.getString(isCreate ? R.string.album_create : R.string.album_edit);
			}

			@Override
			public boolean showBackButton() {
				return false;
			}

			@Override
			public View customViewRight(LayoutInflater inflater,
					ViewGroup container) {
				View view = inflater.inflate(R.layout.actionbar_text, container);
				doneButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
				doneButton.setText(R.string.done);
				// Starts disabled; the text watchers enable it only after a valid change.
				doneButton.setEnabled(false);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both values are trimmed before sending, so " a " is saved as "a". A
                        // title that is empty after trimming sends nothing, which also guards
                        // against a detached activity.
                        String title = StringUtils.trim(titleEdit.getText().toString());
                        String summary = StringUtils.trim(summaryEdit.getText().toString());
                        if (getActivity() == null || TextUtils.isEmpty(title)) {
                            return;
                        }
                        AbstractApiCallbacks<AlbumDetailResponse> save = new AbstractApiCallbacks<AlbumDetailResponse>() {
                            @Override
                            protected void onSuccess2(AlbumDetailResponse data) {
                            	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            						@Override
            						public void onDismiss(DialogInterface dialog) {
            							getActivity().onBackPressed();
            						}
            					};
            					
                                // Sets a different Variables flag for create and update so other
                                // screens can refresh. Dismissing the toaster dialog backs out of
                                // the activity.
                                if (isCreate) {
                                	ToasterDialog.showToasterDialog(AlbumEditFragment.this,
            								R.string.create_success,
            								R.drawable.toaster_success_icon,
            								dismissListener);
                                	Variables.setAlbumCreated(true);
                                } else {
                                	ToasterDialog.showToasterDialog(AlbumEditFragment.this,
                                			R.string.edit_success,
                                			R.drawable.toaster_success_icon,
            								dismissListener);
                                    Variables.setAlbumInfoUpdated(true);
                                }
                            }

                            @Override
                            protected void onResponse(ApiResponse<AlbumDetailResponse> result) {
                                String error = null;
                                if (result != null) {
                                    error = result.getErrorDescription();
                                }
                                if (TextUtils.isEmpty(error)) {
                                    ResponseMessage.show(result);
                                } else {
                                	ToasterDialog.showToasterDialog(AlbumEditFragment.this,
            								error,
            								R.drawable.toaster_failed_icon);
                                }
                            }

                            @Override
                            public void onRequestStart() {
                                // The loading dialog is shown and dismissed through the handler
                                // under the getSimpleName() tag, so start and finish pair up on
                                // the same dialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialogFragment.newInstance(R.string.handling)
                                                .showLoadingAllowingStateLoss(getFragmentManager(), getSimpleName());
                                    }
                                });
                            }

                            @Override
                            public void onRequestFinished() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
                                    }
                                });
                            }
                        };
                        if (isCreate) {
                            new CreateAlbumRequest(getActivity(), getLoaderManager(), save)
                                    .perform(title, summary);
                        } else {
                            new AlbumUpdateMetaRequest(getActivity(), getLoaderManager(), save)
                                    .perform(albumId, title, summary);
                        }
                    }
                });
				return view;
			}
			
			
		};
	}
}
