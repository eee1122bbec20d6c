package me.papa.fragment;

/**
 * What the global search looks for: people or topics.
 */
public enum SearchType {
    SEARCH_PERSON,
    SEARCH_TOPIC
}
