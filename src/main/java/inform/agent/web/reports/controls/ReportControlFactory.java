/*
 * Builds report controls from a component header's type id, and ReportCell.createElementControl
 * uses it to create a cell's children. CT_FIELD and CT_PARAMFIELD both produce a ReportField, and
 * CT_LINE produces a ReportParagraph. Any other type id returns null, and the caller receives that
 * null as it is.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ReportControlFactory 
{
    public static final int CT_LINE = 1;
    public static final int CT_LABEL = 9;
    public static final int CT_TABLE = 3;
    public static final int CT_IMAGE = 6;
    public static final int CT_BARCODE = 7;
	public static final int CT_PAGEBREAK = 8;
    public static final int CT_FIELD = 2;
    public static final int CT_PARAMFIELD = 10;
	public static final int CT_DOCUMENT = 11;

    public static WebControl createControl(Task task, Scriptable scope, ComponentHeader header) throws IOException, TaggedReaderException, InformException
    {
        WebControl control = null;
        // Each type id selects one constructor, which receives the same task, scope and header.
        switch (header.getTypeID())
        {
			case CT_DOCUMENT: control = new ReportDocument(task, scope, header); break;
            case CT_LINE: control = new ReportParagraph(task, scope, header); break;
            case CT_FIELD: control = new ReportField(task, scope, header); break;
			case CT_PARAMFIELD: control = new ReportField(task, scope, header); break;
            case CT_TABLE: control = new ReportTable(task, scope, header); break;
            case CT_IMAGE: control = new ReportImage(task, scope, header); break;
            case CT_BARCODE: control = new ReportBarCode(task, scope, header); break;
			case CT_PAGEBREAK: control = new ReportPageBreak(task, scope, header); break;
            case CT_LABEL: control = new ReportLabel(task, scope, header); break;
        }
        return control;
    }
	
}
