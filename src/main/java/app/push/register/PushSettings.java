package app.push.register;

import common.LogUtils;

/**
 * Defaults are enabled, display mode 1 and 100 max items. Everything else starts null or 0.
 */
public class PushSettings {
    public String title;
    public String body;
    public String sound;
    public String imageUrl;
    public String deepLink;
    public String tag;
    public boolean enabled = true;
    public int displayMode = 1;
    public int maxItems = 100;
    public int iconRes;
    public int notificationId;
    public int channel;

    public String getHashtag() {
        return LogUtils.start("#").append(this.tag).toString();
    }
}
