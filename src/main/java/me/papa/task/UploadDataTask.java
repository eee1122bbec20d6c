package me.papa.task;

/**
 * Runs after registration: with params[0] true the address book is uploaded (see
 * UploadContactTask). finishUpload follows on the main thread either way.
 */
public class UploadDataTask extends BaseAsyncTask {

    protected Void uploadData(Boolean... params) {
        if (params != null && params.length > 0 && Boolean.TRUE.equals(params[0])) {
            UploadContactTask.uploadContacts();
        }
        return null;
    }

    protected void finishUpload(Void result) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadData((Boolean[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishUpload((Void) result);
    }
}
