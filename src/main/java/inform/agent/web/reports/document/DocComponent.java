package inform.agent.web.reports.document;

/**
 * Base for the parts of a document that its containers list and store one by one: section
 * content, rows, texts and images. A hidden component stays in its container but is left out
 * when the container is stored or rendered.
 */
public abstract class DocComponent
extends DocElement
{
    protected DocComponent(Document document)
    {
        super(document);
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    private boolean visible = true;
}
