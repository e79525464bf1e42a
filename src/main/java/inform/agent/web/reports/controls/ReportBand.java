/*
 * Defines a report band that reads page layout and print options from tagged input, holds child
 * controls, and writes those settings into a Document when it is generated. readTag fills the
 * PageSettings, PageNumbers and SheetProtection objects built in the constructor. generate later
 * hands those same objects to the document and to a new section, so tags must be read before
 * generate runs. The script functions createTable and insertControl let scripts build tables and
 * place tables or paragraphs into the child list that generate walks in order.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.PageFormatLibrary;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ReportBand extends WebControlContainer<WebControl> {

    /**
     * The settings holders are created here and kept in final fields, because readTag loads into
     * them and generate passes them on by reference.
     */
    public ReportBand(Task task, Scriptable scope, ComponentHeader header) {
        super(task, scope, header);
        pageSettings = new PageSettings(null);
        pageNumbers = new PageNumbers(null);
        firstPageProtection = new SheetProtection(null);
        allPageProtection = new SheetProtection(null);
    }

    @Override
    protected WebControl createElementControl(ComponentHeader header) throws IOException, InformException {
        return ReportControlFactory.createControl(task, null, header);
    }

    @Override
    public WebControl createClone(Task task, Scriptable scope) {
        return null;
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        // Tags not handled here go to the superclass, so a band also accepts every tag its
        // container base class reads.
        switch (tag) {
            case TAG_WEB_BAND_MARGINS:
                pageSettings.pageMargins.load(in.getSubStreamReader());
                break;

            case TAG_WEB_REPORT_SIZE: {
	                // The raw payload holds two little-endian doubles, width at byte offset 0 and
	                // height at offset 8, so it must be at least 16 bytes long.
	                byte[] bytes = in.getRaw();
	                pageSettings.pageWidth = LittleEndian.getDouble(bytes, 0);
	                pageSettings.pageHeight = LittleEndian.getDouble(bytes, 8);
	            }
            	break;
                
            case TAG_WEB_REPORT_PAGE_ORIENTATION:
                pageSettings.orientation = ReportPageOrientation.create(in.getInt());
                break;

            // Flag tags such as this one, black-and-white and grid-not-show carry no value. Their
            // presence alone sets the flag to true, and nothing here clears it again.
            case TAG_WEB_REPORT_USE_XLS_SCALE:
                useXlsScale = true;
                break;

            case TAG_WEB_REPORT_XLS_SCALE: {
            	// Only the first two bytes of the raw payload are read, as a little-endian short.
            	// The zoom tag below is read the same way.
            	byte[] scaleBytes = in.getRaw();
            	scale = LittleEndian.getShort(scaleBytes, 0);	                
              }
            break;            

            
            case TAG_WEB_REPORT_MAX_PAGES_PER_WIDTH:
                maxPagesPerWidth = in.getInt();
                break;

            case TAG_WEB_REPORT_MAX_PAGES_PER_HEIGHT:
                maxPagesPerHeight = in.getInt();
                break;
                
            case TAG_WEB_REPORT_DIMENSION:
                dimension = in.getAnsi();
                break;
                
            case TAG_WEB_REPORT_PAGE_CAPTION:
                pageCaption = in.getString();
                break;

            case TAG_WEB_REPORT_BLACK_N_WHITE:
            	blackNwhite = true;
                break;

            case TAG_WEB_REPORT_FIRT_PAGE_PROTECTION:
            	firstPageProtection.load(in.getSubStreamReader());
            	break;

            case TAG_WEB_REPORT_ALL_PAGE_PROTECTION:
            	allPageProtection.load(in.getSubStreamReader());
            	break;

            case TAG_WEB_REPORT_GRID_NOT_SHOW:
            	gridNotShow = true;
                break;

            case TAG_WEB_REPORT_HEADER_MARGIN:
            	headerMargin = in.getDouble();
            	break;

            case TAG_WEB_REPORT_FOOTER_MARGIN:
            	footerMargin = in.getDouble();
            	break;
            	
            case TAG_WEB_REPORT_ZOOM: {
	            	byte[] zoomBytes = in.getRaw();
	            	zoom = LittleEndian.getShort(zoomBytes, 0);	                
            	  }
            	  break;            	

            case TAG_WEB_REPORT_PAGE_NUMBERS:
                // Page numbers load from the substream data, while margins and protections load
                // from a substream reader.
                pageNumbers.load(in.getSubStreamData());
                break;
                
            default:
                super.readTag(tag, in);
                break;
        }
    }

    @Override
    public void print(Writer out) throws IOException {
        for (WebControl c : controls) {
            c.print(out);
        }
    }

    @Override
    public String getClassName() {
        return "Band";
    }

    /**
     * beforeGenerate runs even when the band is hidden. A hidden band adds no section and changes
     * no document settings.
     */
    public void generate(Document document) throws Exception {
        beforeGenerate();
        if (getVisible()) {
            int color = getColor();
            Font font = getFont();
            if (blackNwhite) {
            	document.setUseBlackAndWhite(blackNwhite);
    			// In black-and-white mode the band colour is replaced by this fixed constant and
    			// the font colour is set to 0. The page settings, the document font and the
    			// section all receive these changed values.
    			color = 536870911;
    			font.setColor(0);
            }
                        
            pageSettings.color = color;
            pageSettings.font.assign(font);
            pageSettings.headerMargin = headerMargin;
            pageSettings.footerMargin = footerMargin;
            
            // Root page settings and the document font are set before appendSection, and the
            // section then gets its own copy of each option from the same fields.
            document.setRootPageSettings(pageSettings);
            document.setDocumentFont(font);

            DocSection section = document.appendSection();
            section.setFont(font);
            section.setColor(color);
            section.setMargins(pageSettings.pageMargins);
            section.setPageCaption(pageCaption);
            section.setPageNumbers(pageNumbers);
            section.setPageWidth(pageSettings.pageWidth);
            section.setPageHeight(pageSettings.pageHeight);
            
            section.setMaxPagesPerHeight(maxPagesPerHeight);
            section.setMaxPagesPerWidth(maxPagesPerWidth);
            section.setUseXlsScale(useXlsScale);
            section.setScale(scale);
            section.setZoom(zoom);            	
            
            section.setOrientation(pageSettings.orientation);
            section.setDimension(dimension);
            section.setBlackAndWhite(blackNwhite);
            section.setGridNotShow(gridNotShow);
            section.setFirstPageProtection(firstPageProtection);
            section.setAllPageProtection(allPageProtection);
            section.setHeaderMargin(headerMargin);
            section.setFooterMargin(footerMargin);                        
            
            // Only controls that are BandItem instances and report isGenerated are emitted; others
            // are skipped, and list order decides output order.
            for (WebControl control : controls) {
                if (control.isGenerated() && (control instanceof BandItem)) {
                    BandItem item = (BandItem) control;
                    switch (item.getOutputRegion()) {
                        case 1: // header
                            // Region 1 builds a header and region 2 builds a footer on whichever
                            // section is current at that point, limited to the item's
                            // output-region pages.
                            item.generate(document, section.createHeader(item.getOutputRegionPages()));
                            break;
                        case 2: // footer
                            item.generate(document, section.createFooter(item.getOutputRegionPages()));
                            break;
                        default:
                            // Any other region is body content, and the item may return a
                            // different section. Later headers, footers and items then attach to
                            // that returned section.
                            section = item.generate(document, section);
                    }
                }
            }
        }
    }

    public TableMargins getMargins() {
		return pageSettings.pageMargins;
	}

	public PageNumbers getPageNumbers() {
        return pageNumbers;
    }

    public String getPageCaption() {
        return pageCaption;
    }

    public void setPageCaption(String pageCaption) {
        this.pageCaption = pageCaption;
    }    
    
    /**
     * Script function. If the first argument is a ReportTable, it returns a clone of that table
     * scoped to this band and runs afterLoad on the clone when one is produced. Otherwise it
     * returns a new empty table with a fresh id. Nothing in this method adds the result to the
     * band's controls.
     */
    public static Object createTable(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
        ReportBand self = (ReportBand)thisObj;
        if ((args.length > 0) && (args[0] instanceof ReportTable)) {
            ReportTable table = (ReportTable)args[0];
            table = table.createClone(self.task, self);
            if (table != null) {
                table.afterLoad();
            }
            return table;
        } else {
            return new ReportTable(self.task, null, self.task.generateId(), null);
        }
    }

    /**
     * Script function. It inserts a ReportTable or ReportParagraph that belongs to this band's
     * task and returns it. It returns null for any other object, a control from another task, or
     * no arguments.
     */
    public static Object insertControl(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if (args.length < 1) {
            return null;
        }
        ReportBand self = (ReportBand)thisObj;
        Object control = args[0];
        WebControl insertedControl = null;
        if (control instanceof ReportTable) {
            insertedControl = (WebControl)control;
        } else if (control instanceof ReportParagraph) {
            insertedControl = (WebControl)control;
        }
        if ((insertedControl != null) && (insertedControl.getTask() == self.task)) {
            // With one argument the control is appended. A second argument must already be a
            // child, and the new control goes just before it. For example, with children [A, B, C]
            // and args[1] = B, the index is 1 and the result is [A, new, B, C].
            int insertionIndex = self.controls.size();					
            if (args.length > 1) {
                Object insertionObject = args[1];
                insertionIndex = self.controls.indexOf(insertionObject);
                // An anchor that is not in the list, including null, cancels the insert and leaves
                // the list unchanged.
                if (insertionIndex < 0) {
                    return null;
                }
            }            
            self.controls.add(insertionIndex, insertedControl);
            return insertedControl;
        }
        return null;
    }
    
	/**
	 * Looks up the library format that matches the current width, height and landscape flag, and
	 * returns its id.
	 */
	public int getPageFormat() {
		return PageFormatLibrary.pageFormat(pageSettings.pageWidth, pageSettings.pageHeight, pageSettings.orientation == ReportPageOrientation.LANDSCAPE).id;
	}

	public void setPageFormat(int pageFormat) {
		PageFormatLibrary.PageFormat format = PageFormatLibrary.pageFormat(pageFormat);
		// A format with a non-positive width or height is ignored, and orientation and size keep
		// their old values. A valid format sets orientation from its landscape flag and copies its
		// height and width.
		if ((format.height > 0) && (format.width > 0)) {
			if (format.landscape) {
				pageSettings.orientation = ReportPageOrientation.LANDSCAPE;
			} else {
				pageSettings.orientation = ReportPageOrientation.PORTRAIT;
			}
			pageSettings.pageHeight = format.height;
			pageSettings.pageWidth = format.width;
		}
	}

	public boolean getBlackAndWhite() {
		return blackNwhite;
	}

	public void setBlackAndWhite(boolean blackAnsWhite) {
		this.blackNwhite = blackAnsWhite;
	}

	public boolean getGridNotShow() {
		return gridNotShow;
	}

	public void setGridNotShow(boolean gridNotShow) {
		this.gridNotShow = gridNotShow;
	}
	
	public double getHeaderMargin() {
		return headerMargin;
	}

	public void setHeaderMargin(double headerMargin) {
		this.headerMargin = headerMargin;
	}

	public double getFooterMargin() {
		return footerMargin;
	}

	public void setFooterMargin(double footerMargin) {
		this.footerMargin = footerMargin;
	}

	private final PageSettings pageSettings;

	/**
	 * Defaults used when no tag overrides them: one page across and one page down, zoom and scale
	 * of 100, and XLS scaling off.
	 */
	private int maxPagesPerWidth = 1;
	private int maxPagesPerHeight = 1;
	private short zoom = 100;
	private short scale = 100;
	private boolean useXlsScale = false;
	
    private final PageNumbers pageNumbers;
    private String pageCaption = "";
    private boolean blackNwhite = false;
    private boolean gridNotShow = false;
    private String dimension = "";
    private final SheetProtection firstPageProtection;
    private final SheetProtection allPageProtection;
    /**
     * The default header and footer margins of 12.5 stay unchanged unless a margin tag or a setter
     * replaces them.
     */
    private double headerMargin = 12.5;
    private double footerMargin = 12.5;
    
    /**
     * The band's own tags run from 40 to 58. Values 47 and 57 are not defined here, so any tag
     * with those values falls through to the superclass.
     */
    public static final int TAG_WEB_BAND_MARGINS = 40;
    public static final int TAG_WEB_REPORT_SIZE = 41;
    public static final int TAG_WEB_REPORT_PAGE_ORIENTATION = 42;
    public static final int TAG_WEB_REPORT_USE_XLS_SCALE = 43;
    public static final int TAG_WEB_REPORT_XLS_SCALE = 44;
    
    public static final int TAG_WEB_REPORT_MAX_PAGES_PER_WIDTH = 45;
    public static final int TAG_WEB_REPORT_MAX_PAGES_PER_HEIGHT = 46;
    public static final int TAG_WEB_REPORT_DIMENSION = 48;
    public static final int TAG_WEB_REPORT_PAGE_NUMBERS = 49; 
    
    /**
     * These page-number constants reuse the small values 1 to 8, which overlap no band tag handled
     * in readTag.
     */
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_ENABLED = 1;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_LOCATION = 2;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_ALIGN = 3;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_AT_FIRST_PAGE = 4;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_MARGIN = 5;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_FONT = 6;    
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_CAPTION = 7;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_SECTION = 8;     
    
    public static final int TAG_WEB_REPORT_PAGE_CAPTION = 50;
    public static final int TAG_WEB_REPORT_BLACK_N_WHITE = 51;
    public static final int TAG_WEB_REPORT_FIRT_PAGE_PROTECTION = 52;
    public static final int TAG_WEB_REPORT_ALL_PAGE_PROTECTION = 53;
    public static final int TAG_WEB_REPORT_GRID_NOT_SHOW = 54;
    public static final int TAG_WEB_REPORT_HEADER_MARGIN = 55;
    public static final int TAG_WEB_REPORT_FOOTER_MARGIN = 56;    
    public static final int TAG_WEB_REPORT_ZOOM = 58;
    
}
