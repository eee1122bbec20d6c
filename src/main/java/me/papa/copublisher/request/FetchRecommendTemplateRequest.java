/*
 * Variant of FetchPhotoTemplateRequest that asks for recommended templates; it inherits request
 * building, parsing and the disabled alert.
 */
package me.papa.copublisher.request;

import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.CoPublisherTemplateResponse;

public class FetchRecommendTemplateRequest extends FetchPhotoTemplateRequest{

    public FetchRecommendTemplateRequest(BaseListFragment fragment, LoaderManager loaderManager, int id,
                                         AbstractStreamingApiCallbacks<CoPublisherTemplateResponse> callback) {
        super(fragment, loaderManager, id, callback);
    }

    /**
     * The path is fixed with no count or cursor query, so paging state never changes the URL.
     */
    @Override
    protected String getPath() {
        return "photo/template/recommend";
    }
}
