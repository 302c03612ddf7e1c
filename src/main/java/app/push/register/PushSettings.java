package app.push.register;

import common.LogUtils;

/**
 * Defaults are enabled, project type 1 and percentage 100. Everything else starts null or 0.
 */
public class PushSettings {
    public String title;
    public String startDate;
    public String projectChain;
    public String endDate;
    public String formattedSeconds;
    public String color;
    public boolean enabled = true;
    public int projectType = 1;
    public int percentage = 100;
    public int parts;
    public int id;
    public int seconds;

    public String getHashtag() {
        return LogUtils.start("#").append(this.color).toString();
    }
}
