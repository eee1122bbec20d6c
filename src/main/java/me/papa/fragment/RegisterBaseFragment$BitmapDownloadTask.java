/*
 * Background task that fetches the avatar from a URL and hands the decoded bitmap back to the
 * screen. doInBackground downloads and decodes off the UI thread, and onPostExecute then either
 * posts a SetAvatarRunnable, which shows and uploads the bitmap, or falls back to the placeholder.
 */
package me.papa.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.utils.Utils;

public class RegisterBaseFragment$BitmapDownloadTask extends AsyncTask<String, Void, Bitmap>
{
    private static Bitmap downloadBitmap(String...strs)
    {
        Bitmap bitmap = null;
        // Only the first URL is read; the fragment passes a single avatarUrl.
        String url = strs[0];
        InputStream inputStream = null;
        try
        {
            HttpResponse httpResponse = ApiHttpClient.getInstance(AppContext.getContext()).get(url);
            // The entity of an error response is still consumed so its stream is released, and the
            // result stays null.
            if (Utils.isErrorResponse(httpResponse))
            {
                EntityUtils.consume(httpResponse.getEntity());
                return bitmap;
            }
            HttpEntity entity = httpResponse.getEntity();
            if (entity == null)
            {
                return bitmap;
            }
            inputStream = entity.getContent();
            // decodeStream returns null for data it cannot decode, which onPostExecute treats the
            // same as a failed download.
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... urls)
    {
        return downloadBitmap(urls);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
    	// Any one of these conditions, such as a null bitmap or a fragment that is no longer
    	// resumed, shows the placeholder instead of the image.
    	if (!owner.isResumed() || owner.avatarView == null || bitmap == null || owner.getActivity() == null)
        {
            RegisterBaseFragment.showAvatarPlaceholder(owner);
        }else {
        	owner.handler.post(new RegisterBaseFragment$SetAvatarRunnable(this, bitmap));
		}
    }

    final RegisterBaseFragment owner;
    
    public RegisterBaseFragment$BitmapDownloadTask(RegisterBaseFragment owner)
    {
        super();
        this.owner = owner;
    }
}
