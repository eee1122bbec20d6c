/*
 * Holds one page as a raw untyped item list, a count and a lastId string; nothing ties count to
 * the list size, so callers set each field on its own.
 */
package me.papa.model;

import java.util.List;

public class InternalListv1Response {
    private List items;
    private int count;
    private String lastId;

    public int getCount() {
        return count;
    }

    public List getItems() {
        return items;
    }

    public String getLastId() {
        return lastId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }
}
