/*
 * Mutable holder with public fields for a stop flag, a name and an id.
 */
package app.push.register;

public class PushInfo {
    public boolean isStop;
    public String name;
    public int id;

    public PushInfo() {
    }
}
