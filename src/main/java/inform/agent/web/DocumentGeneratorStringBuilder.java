/*
 * Collects generated text in a StringBuilder behind the Appendable interface, with every append
 * overload returning this builder so calls can be chained. It also holds formatting state that
 * callers read and set between appends: whether a paragraph or a marker is open, and the last list
 * tag written.
 */
package inform.agent.web;

public class DocumentGeneratorStringBuilder implements Appendable{
    /**
     * Package-private, so code in the same package can reach the buffer without going through the
     * append methods.
     */
    StringBuilder content = new StringBuilder();

    /**
     * An empty string means no paragraph is open; any other value both marks one as open and keeps
     * its text for getPrgrStarted.
     */
    private String prgrStarted = "";
    private boolean markerStarted = false;

    private String lastListTag = "";

    public String toString(){
        return content.toString();
    }

    public DocumentGeneratorStringBuilder append(CharSequence val){
        content.append(val);
        return this;
    }

    public DocumentGeneratorStringBuilder append(int val){
        content.append(val);
        return this;
    }

    public DocumentGeneratorStringBuilder append(long val){
        content.append(val);
        return this;
    }

    public String getLastListTag() {
        return lastListTag;
    }

    public void setLastListTag(String lastListTag) {
        this.lastListTag = lastListTag;
    }

    public boolean isMarkerStarted() {
        return markerStarted;
    }

    public void setMarkerStarted(boolean markerStarted) {
        this.markerStarted = markerStarted;
    }

    /**
     * True for any non-empty value, so calling setPrgrStarted("") closes the paragraph; passing
     * null would make this call throw.
     */
    public boolean isPrgrStarted() {
        return !prgrStarted.isEmpty();
    }

    public void setPrgrStarted(String prgrStarted) {
        this.prgrStarted = prgrStarted;
    }

    public String getPrgrStarted() {
        return prgrStarted;
    }

    public int length() {
        return content.length();
    }

    @Override
    public DocumentGeneratorStringBuilder append(CharSequence csq, int start, int end) {
        content.append(csq, start, end);
        return this;
    }

    @Override
    public DocumentGeneratorStringBuilder append(char c) {
        content.append(c);
        return this;
    }
}
