/*
 * Both public showDialog overloads wrap a profile fragment's AnalyticsCallBack in the private
 * Analytics interface and lead to one private showDialog. That dialog offers a single item chosen
 * by the user's current blocking flag. Tapping it reports a label and calls changeBlackList with
 * the opposite flag. On success the request callback updates the user object, saves it to
 * UserStore and notifies the listener; on failure it shows a toast.
 */
package me.papa.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.BlackListRequest;
import me.papa.listener.BlackListListener;
import me.papa.model.Meta;
import me.papa.model.ProfileInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * The "more" menu of another user's profile: it puts the user on the blacklist, or takes them off
 * it when they are on it already. The listener hears of the changed user.
 */
public class ProfileMoreUtils {
    private final Context context;
    private final LoaderManager loaderManager;
    /**
     * May stay null, in which case nobody is notified after a change.
     */
    private BlackListListener blackListListener;

    public ProfileMoreUtils(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    public void setBlackListListener(BlackListListener listener) {
        this.blackListListener = listener;
    }

    public void showDialog(UserInfo user, ProfileInfo profileInfo, final me.papa.fragment.ProfileFragment.AnalyticsCallBack callBack) {
        showDialog(user, new Analytics() {
            @Override
            public void analytics(String label) {
                // A null callBack only drops the analytics label; the dialog still works.
                if (callBack != null) {
                    callBack.analytics(label);
                }
            }
        });
    }

    public void showDialog(UserInfo user, ProfileInfo profileInfo, final me.papa.profile.fragment.ProfileFragment.AnalyticsCallBack callBack) {
        showDialog(user, new Analytics() {
            @Override
            public void analytics(String label) {
                if (callBack != null) {
                    callBack.analytics(label);
                }
            }
        });
    }

    private interface Analytics {
        void analytics(String label);
    }

    private void showDialog(final UserInfo user, final Analytics analytics) {
        // Without a context, a user or a user id, no dialog is shown.
        if (context == null || user == null || TextUtils.isEmpty(user.getId())) {
            return;
        }
        // Read once when the dialog is built; the click acts on this snapshot, not on the flag's
        // value at tap time.
        final boolean blocking = user.getBlocking();
        String[] items = new String[]{context.getString(blocking ? R.string.remove_black_list : R.string.profile_action_view_blacklist)};
        new PapaDialogBuilder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "c_black_cancel" is reported when removing from the blacklist, "c_black_confirm"
                // when adding.
                analytics.analytics(blocking ? "c_black_cancel" : "c_black_confirm");
                changeBlackList(user, !blocking);
            }
        }).create().show();
    }

    /**
     * add true puts the user on the blacklist and false takes them off; it is sent to the server
     * along with the id.
     */
    private void changeBlackList(final UserInfo user, final boolean add) {
        new BlackListRequest(context, loaderManager, new AbstractApiCallbacks<Meta>() {
            @Override
            protected void onSuccess(Meta meta) {
                user.setBlocking(add);
                // Blacklisting also clears the followed flag locally; removing leaves it as it is.
                if (add) {
                    user.setFollowed(false);
                }
                // Storing the changed user lets other screens that read UserStore see the new
                // flags.
                UserStore.getInstance().put(user.getId(), user);
                Toaster.toastShort(add ? R.string.add_to_black_list_ok : R.string.remove_from_black_list_ok);
                if (blackListListener != null) {
                    blackListListener.onSuccess(user);
                }
            }

            @Override
            protected void onError(ApiResponse<Meta> response) {
                // The server's own error text is shown when there is one; otherwise a generic
                // failure message for the direction of the change.
                if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                    Toaster.toastShort(response.getErrorDescription());
                } else {
                    Toaster.toastShort(add ? R.string.add_to_black_list_fail : R.string.remove_from_black_list_fail);
                }
            }
        }).perform(user.getId(), add);
    }
}
