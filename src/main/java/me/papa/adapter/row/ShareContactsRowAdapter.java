/*
 * Builds and fills list rows for a contact-sharing screen. createView inflates the row and stores
 * a holder of its child views as the view's tag. bindView reads that tag back to show a contact's
 * name, number and photo. The search keyword comes from the fragment and is marked in red inside
 * the name, and also inside the number when the keyword is digits only. The share button hands the
 * bound contact back to the fragment, and bindView casts the tag unchecked, so it must only
 * receive views made by createView.
 */
package me.papa.adapter.row;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.ShareContactsFragment;
import me.papa.model.ContactInfo;
import me.papa.utils.FileUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

public class ShareContactsRowAdapter {

    /**
     * Does nothing when contact is null, so a recycled row keeps what it showed before. Name and
     * number are first set as plain text and replaced by highlighted text only when a keyword is
     * present.
     */
    public static void bindView(View convertView, final ContactInfo contact, final ShareContactsFragment fragment) {
        ShareContactsViewHolder holder = (ShareContactsViewHolder) convertView.getTag();
        if (contact != null) {
            String keyWord = fragment.getKeyWord();
            String phoneNumber = contact.getPhoneNumber();
            String username = contact.getDisplayName();
            long contactId = contact.getContactId();
            long photoId = contact.getPhotoId();

            holder.username.setText(username);
            holder.phoneNumber.setText(phoneNumber);

            // A non-positive photo id or contact id means there is nothing to look up, so the
            // default avatar is decoded instead of querying the contacts provider.
            if(photoId <= 0 || contactId <= 0)
            {
                holder.avatar.setImageBitmap(BitmapFactory.decodeResource(AppContext.getResources(),
                        R.drawable.avatar_default));
            }
            else
            {
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                        contactId);
                // The photo is opened and decoded on the calling thread. A null stream means the
                // contact has no photo, which falls back to the default avatar below.
                InputStream photoDataStream = Contacts.openContactPhotoInputStream(
                        AppContext.getContext().getContentResolver(), contactUri);
                if (photoDataStream != null) {
                    Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
                    holder.avatar.setImageBitmap(photo);
                    // The stream is closed only after decoding has consumed it. If decodeStream
                    // returns null for unreadable data, the avatar is cleared.
                    FileUtils.closeSilently(photoDataStream);
                } else {
                    holder.avatar.setImageBitmap(BitmapFactory.decodeResource(AppContext.getResources(),
                            R.drawable.avatar_default));
                }
            }

            // With an empty keyword, the plain texts set above stay as they are.
            if (!TextUtils.isEmpty(keyWord)) {
                int start;
                SpannableString props;
                // Matching is case-sensitive and only the first occurrence is marked. For example,
                // name "Joanna" with keyword "an" gives start 2, so the span covers indexes 2 to
                // 4.
                if(username.contains(keyWord))
                {
                    start = username.indexOf(keyWord);
                    props = new SpannableString(username);
                    props.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.username.setText(props);
                }
                else
                {
                    holder.username.setText(username);
                }

                // A keyword containing letters never marks the number. A digit keyword must appear
                // as one unbroken run in the number text as stored, so separators inside the
                // number can prevent a match.
                if (TextUtils.isDigitsOnly(keyWord) && phoneNumber.contains(keyWord)) {
                    props = new SpannableString(phoneNumber);
                    start = phoneNumber.indexOf(keyWord);
                    props.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.phoneNumber.setText(props);
                }
                else
                {
                    holder.phoneNumber.setText(phoneNumber);
                }
            }

            // The label is reset and the loading state turned off on every bind because this view
            // may be reused from another row.
            holder.followButton.setText(R.string.share, R.color.dark_gray);
            holder.followButton.setNeedLoading(false);

            // A fresh listener is attached on each bind, so the click reports the contact this row
            // shows now.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    fragment.shareClick(contact);
                }
            });
        }
    }

    /**
     * The view is inflated without a parent; root only supplies the context. The holder set as tag
     * here is what bindView casts back.
     */
    public static View createView(ViewGroup root) {
        View convertView = LayoutInflater.from(root.getContext()).inflate(
                R.layout.row_contact, null);

        ShareContactsViewHolder holder = new ShareContactsViewHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        holder.phoneNumber = (TextView) convertView.findViewById(R.id.phone_number);
        holder.followButton = (ActionButton) convertView.findViewById(R.id.follow_button);
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Child views of one row are cached here, so binding skips repeated findViewById lookups.
     */
    private static class ShareContactsViewHolder {
        public CircleImageView avatar;
        public TextView username;
        public TextView phoneNumber;
        public ActionButton followButton;
    }
}
