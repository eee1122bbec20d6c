package me.papa.model;

/**
 * A page of invitable users (InviteInfo) and the id of the last one.
 */
public class InviteListResponse extends ListResponse {
}
