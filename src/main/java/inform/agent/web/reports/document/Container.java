/*
 * Contract for document parts that create and return new text and image children.
 */
package inform.agent.web.reports.document;

public interface Container {
    DocText addText();
    DocImage addImage();
}
