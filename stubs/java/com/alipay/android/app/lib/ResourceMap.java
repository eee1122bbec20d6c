/*
 * Stand-in for the Alipay SDK's com.alipay.android.app.lib.ResourceMap: the resource ids of the
 * SDK's dialogs (com.alipay.android.app.dialog), looked up by name in the resources of the running
 * app. A name the app does not hold gives 0; the dialog's style then falls back to the platform's
 * dialog theme.
 */
package com.alipay.android.app.lib;

import android.app.Application;

public class ResourceMap {

    private static int get(String name, String type) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? 0 : app.getResources().getIdentifier(name, type, app.getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getStyle_alert_dialog() {
        int id = get("alert_dialog", "style");
        return id != 0 ? id : android.R.style.Theme_Dialog;
    }

    public static int getLayout_alert_dialog() {
        return get("alert_dialog", "layout");
    }

    public static int getString_processing() {
        return get("processing", "string");
    }

    public static int getId_left_button() {
        return get("left_button", "id");
    }

    public static int getId_right_button() {
        return get("right_button", "id");
    }

    public static int getId_dialog_split_v() {
        return get("dialog_split_v", "id");
    }

    public static int getId_dialog_title() {
        return get("dialog_title", "id");
    }

    public static int getId_dialog_message() {
        return get("dialog_message", "id");
    }

    public static int getId_dialog_divider() {
        return get("dialog_divider", "id");
    }

    public static int getId_dialog_content_view() {
        return get("dialog_content_view", "id");
    }

    public static int getId_dialog_button_group() {
        return get("dialog_button_group", "id");
    }
}
