/*
 * Loads a list of ContactInfo through the support AsyncTaskLoader lifecycle. onStartLoading starts
 * a background load only when no list is held and deliverOnly has been cleared through
 * setDeliverOnly; if a list is held, it delivers that list instead. onStopLoading and onReset
 * cancel any running load, and onReset also drops the held list.
 */
package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import me.papa.model.ContactInfo;

public class ContactsLoader extends AsyncTaskLoader<List<ContactInfo>>{

    private List<ContactInfo> contacts;
    /**
     * Starts as true, so starting the loader never forces a load until setDeliverOnly(false) is
     * called.
     */
    private boolean deliverOnly = true;

    public ContactsLoader(Context context){
        super(context);
    }

    @Override
    public void deliverResult(List<ContactInfo> contacts) {
        super.deliverResult(contacts);
    }

    @Override
    public List<ContactInfo> loadInBackground() {
        return null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if(contacts != null){
            contacts = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if(contacts == null && !deliverOnly){
            forceLoad();
        }
        if(contacts != null){
            deliverResult(contacts);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void setDeliverOnly(boolean deliverOnly){
        this.deliverOnly = deliverOnly;
    }
}
