/*
 * Mutable option holder with public fields. The flags start false, the icon starts at 0 and the
 * strings start null. Each constructor sets only its own subset, and iconColor is only ever set
 * directly.
 */
package app.push.register;

public class PushOptions {
    public String iconColor;
    public String description;
    public boolean showArrow = false;
    public boolean separator = false;
    public int icon = 0;

    public PushOptions() {
    }

    public PushOptions(boolean separator) {
        this.separator = separator;
    }

    public PushOptions(int icon) {
        this.icon = icon;
    }

    public PushOptions(int icon, String description, boolean showArrow) {
        this.icon = icon;
        this.description = description;
        this.showArrow = showArrow;
    }
}
