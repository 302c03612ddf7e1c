/*
 * Mutable message holder with public fields. The constructor sets code and detail and starts
 * sequence at "0". getSubject and getLabel return an empty string instead of null; the other
 * fields are read raw.
 */
package app.push.register;

public class PushPayload {
    public int code;
    public String detail;
    public String summary;
    public String author;
    public String label;
    public String subject;
    public String sequence;
    public String status;

    public PushPayload(int code, String detail) {
        this.sequence = "0";
        this.code = code;
        this.detail = detail;
    }

    public String getSubject() {
        return this.subject == null ? "" : this.subject;
    }

    public String getLabel() {
        return this.label == null ? "" : this.label;
    }
}
