/*
 * Holds a single string id behind a getter and setter.
 */
package me.papa.model;

public class IdInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
