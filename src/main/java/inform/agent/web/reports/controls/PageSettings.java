/*
 * Holds page layout and default text settings for a report page, as public fields with matching
 * accessors.
 */
package inform.agent.web.reports.controls;

import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import org.mozilla.javascript.Scriptable;

public class PageSettings {

    public PageSettings(Scriptable parentScope) {
	}

	
	/**
	 * Copies every setting; margins and font are copied into the existing final objects, so
	 * references to them stay valid.
	 */
	public void assign(PageSettings p) {
		this.orientation = p.orientation;
		this.pageWidth = p.pageWidth;
		this.pageHeight = p.pageHeight;
		this.pageMargins.assign(p.pageMargins);
		this.font.assign(p.font);
		this.color = p.color;
		this.headerMargin = p.headerMargin;
		this.footerMargin = p.footerMargin;
	}
	
	/**
	 * Copies only the font, color and header and footer margins, keeping this instance's
	 * orientation, page size and page margins.
	 */
	public void assignRoot(PageSettings p) {
		this.font.assign(p.font);
		this.color = p.color;
		this.headerMargin = p.headerMargin;
		this.footerMargin = p.footerMargin;
	}
	
	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; } 

	public Font getFont() { return font; }
	
	public ReportPageOrientation getOrientation() { return orientation; }
	public void setOrientation(ReportPageOrientation orientation) {	this.orientation = orientation; }
	
	public double getPageHeight() { return pageHeight; }
	public void setPageHeight(double pageHeight) { this.pageHeight = pageHeight; }
	
	public double getHeaderMargin() { return headerMargin; } 
	public void setHeaderMargin(double hm) { headerMargin = hm; }
	
	public double getFooterMargin() { return footerMargin; }
	public void setFooterMargin(double fm) { footerMargin = fm; }
	
	public TableMargins getPageMargins() { return pageMargins; }
	
	public double getPageWidth() { return pageWidth; }
	public void setPageWidth(double pageWidth) { this.pageWidth = pageWidth; }
		
	public ReportPageOrientation orientation = ReportPageOrientation.PORTRAIT;
	public double pageWidth = 210.0;
	public double pageHeight = 297.0;
	public final TableMargins pageMargins = new TableMargins(null);
	public final Font font = new Font();
	public int color;
	public double headerMargin = 12.5;
	public double footerMargin = 12.5;
	
}
