package app.push.register;

/**
 * Each constructor sets only its own arguments. The rest keep false, 0 or null.
 */
public class PushOptions {
    public String channelName;
    public String message;
    public boolean silent = false;
    public boolean vibrate = false;
    public int priority = 0;

    public PushOptions() {
    }

    public PushOptions(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public PushOptions(int priority) {
        this.priority = priority;
    }

    public PushOptions(int priority, String message, boolean silent) {
        this.priority = priority;
        this.message = message;
        this.silent = silent;
    }
}
