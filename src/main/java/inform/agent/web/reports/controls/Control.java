/*
 * Contract for controls that write themselves into a document under a parent container.
 */
package inform.agent.web.reports.controls;

import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.Document;

public interface Control {

	public void generate(Document document, Container parent) throws Exception;
	
}
