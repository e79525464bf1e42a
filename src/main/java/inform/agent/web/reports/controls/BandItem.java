/*
 * Contract for band parts that report their output region and write themselves into a document
 * section.
 */
package inform.agent.web.reports.controls;

import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;

public interface BandItem {
	
	public int getOutputRegion();
	public int getOutputRegionPages();
	public DocSection generate(Document document, DocSection dstSection) throws Exception;

}
