package me.papa.api;

/**
 * The outcome of a streaming request: the envelope fields are read as the body streams by, and
 * the request parses the "response" value into the success object itself.
 */
public class StreamingApiResponse<T> extends ApiResponse<T> {
}
