package me.papa.model;

/**
 * A page of a user list: the rows and the id of the last one, which the next page starts after.
 */
public class FollowListResponse extends ListResponse {
}
