/*
 * Turns a report paragraph definition into a DocParagraph inside a document section and fills it
 * with the output of its child controls. Loading reads the paragraph's own tags (output region,
 * onGenerate handler, borders) and passes all other tags to the container base. Child controls are
 * created through ReportControlFactory. print emits the children's HTML wrapped in a p element.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportParagraph extends WebControlContainer<WebControl> implements BandItem {
    
	public ReportParagraph(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportParagraph(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		// The scope passed in must be the target band, and the cast below depends on that.
		assert scope instanceof ReportBand;
		return createClone(task, (ReportBand)scope);
	}
	
	public WebControl createClone(Task task, ReportBand band) {
		// The clone gets a new id from the task and a name that cloneName builds from the band and
		// this name, and its scope is null. Base properties come from assignProps and the other
		// fields are copied one by one. Borders go through assignCopy into the clone's own final
		// Borders instance.
		ReportParagraph clone = 
			new ReportParagraph(
				task, null, task.generateId(), cloneName(band, getName()));
		clone.assignProps(this);
		clone.outputRegion = outputRegion;
		clone.outputRegionPages = outputRegionPages;
		clone.onGenerate = onGenerate;
		clone.borders.assignCopy(borders);
		return clone;
	}

	@Override
	public DocSection generate(Document parentDoc, DocSection docSection) throws Exception {
		// When an onGenerate handler was loaded, nothing is generated and the section is returned
		// as given.
		if (onGenerate != null) {
			return docSection;
		}
		// The data model is set up from this control and moved to its first record before any
		// child generates.
		Datamodel dataModel = new Datamodel();
		setupDatamodel(dataModel);
		dataModel.first();
		DocParagraph docPar =  null;
		// A paragraph is appended only when a section exists and the control is visible. Otherwise
		// docPar stays null, and the children still run with that null.
		if (docSection != null && getVisible()) {
			int color = getColor();
	        Font font = getFont();
	        // In black-and-white mode the colour is replaced by a fixed value and the font colour
	        // is set to 0 before both are applied.
	        if (parentDoc.getUseBlackAndWhite()) {
	            color = 536870911;
	            font.setColor(0);
	        }
	        docPar = docSection.appendParagraph();
	        docPar.setVisible(this.isVisible());
	        docPar.setFont(font);
	        docPar.setColor(color);
	        docPar.setWidth(this.getWidth());
	        docPar.align(this.align);
	        docPar.marginBottom(marginBottom);
	        docPar.marginTop(marginTop);
	        docPar.setBorders(borders);
		}
		for (WebControl con : controls) {
			// Only children that are generated and are Control instances produce output; all
			// others are skipped.
			if (con.isGenerated() && 
				con instanceof Control) {
				Control control = (Control)con;
				control.generate(parentDoc, docPar);
			}			
		}
		if (docPar != null) {
			docPar.prepareStore();
		}
		return docSection;
	}
	
	public Borders getBorders() {
		return borders;
	}
	
	@Override
	public void readTag(int tag, TaggedReader xml) throws IOException, TaggedReaderException {
		switch (tag) {
        case TAG_WR_LINE_OUTPUT_REGION:
            // The output region arrives as a nested stream where subtag 1 holds the region and
            // subtag 2 its page setting. Any other subtag is read past and ignored.
            TaggedReader outWRReader = xml.getSubStreamReader();
            while (outWRReader.next()) {
                switch (outWRReader.getCurrentTag()) {
                case 1:
                    outputRegion = outWRReader.getInt();
                    break;
                case 2:
                    outputRegionPages = outWRReader.getInt();
                    break;
                }
            }
            outWRReader = null;
            break;
		case TAG_WR_LINE_ON_GENERATE:
			onGenerate = xml.getAnsi();
			break;
		case 11:
			borders.load(xml.getSubStreamReader());
			break;
		default:
			super.readTag(tag, xml);			
		}		
	}	
	
	private int outputRegion = 0;
    private int outputRegionPages = 0;
    
   
    @Override
    public int getOutputRegion() {
        return outputRegion;
    }

    public void setOutputRegion(int outputRegion) {
        this.outputRegion = outputRegion;
    }

    @Override
    public int getOutputRegionPages() {
        return outputRegionPages;
    }

    public void setOutputRegionPages(int outputRegionPages) {
        this.outputRegionPages = outputRegionPages;
    }
	
	@Override
	public void print(Writer out) throws IOException {
		out.append("<p>");
		for(WebControl control : controls) {
			control.print(out);
		}		
		out.append("</p>");
	}
	
	@Override
	protected WebControl createElementControl(ComponentHeader header) throws IOException, TaggedReaderException, InformException {
		return ReportControlFactory.createControl(task, null, header);
	}
	@Override
    public String getClassName() {
	    return "Line";    	
    }
	
	private String onGenerate = null;
	private final Borders borders = new Borders(null);
	
	public static final int TAG_WR_LINE_ON_GENERATE = 41;
	public static final int TAG_WR_LINE_OUTPUT_REGION = 42;

}
