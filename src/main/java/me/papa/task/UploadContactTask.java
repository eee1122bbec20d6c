package me.papa.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ch.boye.httpclientandroidlib.HttpResponse;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponseHelper;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

/**
 * Uploads the phone numbers of the address book, with their names, to "mobile/contact" so the
 * server can match friends who use the app. Nothing is sent when the book has no numbers or
 * cannot be read.
 */
public class UploadContactTask extends BaseAsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        uploadContacts();
        return null;
    }

    /**
     * True when the server took the list.
     */
    public static boolean uploadContacts() {
        ArrayNode contacts = readContacts();
        if (contacts.size() == 0) {
            return false;
        }
        RequestParams params = new RequestParams();
        params.put("contacts", contacts.toString());
        HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext())
                .post(ApiUrlHelper.expandPath("mobile/contact"), params);
        return ApiResponseHelper.isSuccessful(response);
    }

    private static ArrayNode readContacts() {
        ArrayNode contacts = JsonNodeFactory.instance.arrayNode();
        Cursor cursor = null;
        try {
            ContentResolver resolver = AppContext.getContext().getContentResolver();
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                ObjectNode contact = contacts.addObject();
                contact.put("mobile", number.replaceAll("[^0-9+]", ""));
                contact.put("name", cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }
}
