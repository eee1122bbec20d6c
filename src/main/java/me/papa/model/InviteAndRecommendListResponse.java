package me.papa.model;

/**
 * A page of inviters and recommended users (InviteAndRecommendInfo), its size and the id of the last one.
 */
public class InviteAndRecommendListResponse extends ListResponse {
}
