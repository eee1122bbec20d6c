/*
 * Stand-in for the Getui push SDK class unnamed.il (obscured name): a popup push message; a() is its
 * title, b() its text, c() its buttons (unnamed.id).
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class il implements Serializable {

    private String title;

    private String message;

    private List<id> buttons;

    public il(String title, String message, List<id> buttons) {
        this.title = title;
        this.message = message;
        this.buttons = buttons;
    }

    public String a() {
        return title;
    }

    public String b() {
        return message;
    }

    public List<id> c() {
        return buttons;
    }
}
