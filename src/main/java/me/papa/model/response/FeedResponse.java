/*
 * A FeedListResponse whose getModelInfo hook returns null without reading from the parser.
 */
package me.papa.model.response;

import com.fasterxml.jackson.core.JsonParser;

import me.papa.model.FeedInfo;

public class FeedResponse extends FeedListResponse {

    @Override
    public FeedInfo getModelInfo(JsonParser jp) {
        return null;
    }
}
