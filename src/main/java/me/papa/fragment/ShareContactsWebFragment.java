/*
 * Sends an invitation by opening an SMS app through an ACTION_SENDTO intent. The intent uses an
 * "smsto:" URI for the number and a prefilled body. If starting the activity throws, a toast says
 * SMS is not supported.
 */
package me.papa.fragment;

import android.content.Intent;
import android.net.Uri;

import me.papa.R;
import me.papa.utils.Toaster;

public class ShareContactsWebFragment extends ShareContactsFragment
{
    @Override
    protected final void sendSms(String phoneNumber, String inviteMessage, String smsBodyTemplate)
    {
        Uri smsToUri = Uri.parse((new StringBuilder("smsto:")).append(phoneNumber).toString());
        // The body is the template, a space, then the invite message; a null template becomes the
        // text "null" through String.valueOf.
        String invitationBody = (new StringBuilder(String.valueOf(smsBodyTemplate))).append(" ").append(inviteMessage).toString();
        try
        {
            Intent sendIntent = new Intent("android.intent.action.SENDTO", smsToUri);
            sendIntent.putExtra("sms_body", invitationBody);
            startActivity(sendIntent);
        }
        catch (Exception exception)
        {
            Toaster.showMessage(getActivity(), R.string.sms_not_supported);
            exception.printStackTrace();
        }
    }
}
