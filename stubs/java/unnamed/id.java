/*
 * Stand-in for the Getui push SDK class unnamed.id (obscured name): a button of a popup push
 * message; a() is its label, b() the id of the action it starts.
 */
package unnamed;

import java.io.Serializable;

public class id implements Serializable {

    private String label;

    private String actionId;

    public id(String label, String actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    public String a() {
        return label;
    }

    public String b() {
        return actionId;
    }
}
