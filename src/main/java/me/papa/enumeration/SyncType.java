package me.papa.enumeration;

/**
 * Each value is the preference key holding the last sync choice for that target.
 */
public enum SyncType {
    SinaWeibo("save_sync_setting_sinaWeibo"),
    Wechat("save_sync_setting_wechat");

    private String value;

    private SyncType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
