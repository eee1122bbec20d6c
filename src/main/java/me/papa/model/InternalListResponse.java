/*
 * Wraps one paged users list, a LooseListResponse, in a class marked Serializable, with a plain
 * getter and setter.
 */
package me.papa.model;

import java.io.Serializable;
import me.papa.model.response.LooseListResponse;

public class InternalListResponse implements Serializable {
    private LooseListResponse users;

    public LooseListResponse getUsers() {
        return users;
    }

    public void setUsers(LooseListResponse users) {
        this.users = users;
    }
}
