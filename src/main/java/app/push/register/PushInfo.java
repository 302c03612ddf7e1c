package app.push.register;

/**
 * Plain holder that starts as false, null and 0.
 */
public class PushInfo {
    public boolean active;
    public String name;
    public int count;

    public PushInfo() {
    }
}
