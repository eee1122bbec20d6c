package me.papa.api;

/**
 * The outcome of one API call with the type of the object its request makes of the body.
 */
public class ApiResponse<T> extends ObjectMappedApiResponse {

    @Override
    @SuppressWarnings("unchecked")
    public T getSuccessObject() {
        return (T) super.getSuccessObject();
    }
}
