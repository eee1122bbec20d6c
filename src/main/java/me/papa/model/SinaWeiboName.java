package me.papa.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What ProfileWeiboRequest reads from a profile's "response". Nothing of it is used yet, so the
 * profile's fields are passed over.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SinaWeiboName {
}
