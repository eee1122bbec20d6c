/*
 * Stand-in for the Getui push SDK class unnamed.im (obscured name): a web push message; a() is the
 * address of its page, c() whether that address is used in place of the intent's "url".
 */
package unnamed;

import java.io.Serializable;

public class im implements Serializable {

    private String url;

    private boolean useUrl;

    public im(String url, boolean useUrl) {
        this.url = url;
        this.useUrl = useUrl;
    }

    public String a() {
        return url;
    }

    public boolean c() {
        return useUrl;
    }
}
