/*
 * Renders a barcode image from the current row of a bound dataset field into a report container.
 * readTag stores the size, the binding ids and the barcode options. afterLoad turns the ids into a
 * Dataset and a DatasetField. setupDatamodel registers that dataset, and generate selects it if
 * needed, reads the field value and draws a PNG barcode of the requested format. Without a
 * resolved field, the image is still added but gets null content.
 */
package inform.agent.web.reports.controls;

import com.google.zxing.BarcodeFormat;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.Document;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportBarCode extends WebControl implements Control {

	@Override
	public void beforeGenerate() {
		hasBindedData = field != null;
	}

	@Override
	public void setupDatamodel(Datamodel datamodel) {
		if (field != null) {
			datamodel.add(datasource);
		}
	}

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public void generate(Document document, Container container) throws Exception {
		// The image is added to the container before any data is read. If no row turns out to be
		// available, the early return leaves it in place without content.
		if ((container != null) && getVisible() && isGenerated()) {
			DocImage docImage = container.addImage();
			docImage.setVisible(isVisible());
			docImage.setWidth(getWidth());
			docImage.setHeight(getHeight());
			byte[] imageContent = null;
			if (field != null) {				
					if (!datasource.isSelected()) {
						datasource.executeSelect();
					}
					// Uses the current row if one is available. Otherwise it advances once, and an
					// empty result ends generation.
					if (!datasource.isCurrentRowAvailable() && !datasource.next()) {
						return;
					}
					if (!field.getIsNull()) {
						String content = field.getAsString();
						// The size is treated as millimetres and converted to pixels at the set
						// resolution. For example, width 50 at 300 dpi gives 300*50/25.4 = 590.55,
						// rounded to 591 pixels, and height 20 gives 236.22, rounded to 236.
						int pixelWidth = (int) Math.round(((double) resolution * width) / MM_PER_INCH);
						int pixelHeight = (int) Math.round(((double) resolution * height) / MM_PER_INCH);						
						BarcodeFormat format = null;
						switch (barCodeType) {
						case BarCodeType.EAN8:
							format = BarcodeFormat.EAN_8;
							break;
							
						case BarCodeType.EAN13:
							format = BarcodeFormat.EAN_13;
							break;
							
						case BarCodeType.C39:
							format = BarcodeFormat.CODE_39;
							break;
							
						case BarCodeType.PDF417:
							format = BarcodeFormat.PDF_417;
							break;
							
						case BarCodeType.QRCODE:
							format = BarcodeFormat.QR_CODE;
							break;
							
						// Any unrecognised type code falls back to EAN-13, the same as the field's
						// default.
						default:	
							format = BarcodeFormat.EAN_13;
							break;
						}							
						// The chosen format is passed as its enum ordinal, together with the
						// orientation code and "PNG" as the image format.
						imageContent = BarcodeRequest.drawBarCode(null, format.ordinal(), content, pixelWidth, pixelHeight, "PNG", orientation, false);							
					}
			}
			docImage.setImageContent(imageContent);
		}                    	
	}

	public ReportBarCode(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportBarCode(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}	
	
	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert scope instanceof WebControlContainer;
		// The clone copies properties and binding ids but not the resolved dataset or field. Those
		// stay null until afterLoad runs on the clone.
		return createClone(task, (WebControlContainer)scope);
	}

	public WebControl createClone(Task task, WebControlContainer container) {
		ReportBarCode bc = new ReportBarCode(task, null, task.generateId(), cloneName(container, getName()));
		bc.assignProps(this);
		bc.datasourceId = datasourceId;
		bc.fieldIdPath = fieldIdPath;		
		bc.resolution = resolution;
		bc.symbVisible = symbVisible;
		bc.barCodeType = barCodeType;
		bc.orientation = orientation;
		return bc;		
	}	
	
	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch(tag) {
		// Tags 2 and 3 supply the width and height that generate converts to pixels.
		case 2: // width
			width = in.getDouble();
			break;
			
		case 3: // height
			height = in.getDouble();
			break;
		
		case TAG_WEB_BARCODE_DATASOURCE:
			datasourceId = in.getInt();
			break;
			
		case TAG_WEB_BARCODE_FIELD:
			// The raw payload is decoded as little-endian ints that form the path from the dataset
			// to the field.
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
			
		case TAG_WEB_BARCODE_TYPE:
			barCodeType = in.getInt();
			break;
			
		case TAG_WEB_BARCODE_SYMB_VISIBLE:
			symbVisible = in.getBoolean();
			break;
			
		case TAG_WEB_BARCODE_ORIENTATION:
			orientation = in.getInt();
			break;
			
		case TAG_WEB_BARCODE_RESOLUTION:
			resolution = in.getInt();
			break;
			
		default:
			super.readTag(tag, in);
			break;			
		}
	}
	
	@Override
	public void afterLoad() throws InformException {
		// Resolution is repeated from scratch each time. If the dataset id is 0, the path is
		// missing or the lookup fails, field stays null and generate produces an empty image.
		datasource = null;
		field = null;
		if ((datasourceId != 0) && (fieldIdPath != null)) {
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null) {
				field = datasource.findFieldPath(fieldIdPath);
			}
		}		
	}	
	

	@Override
	public void print(Writer out) throws IOException {
		throw new IllegalStateException();
	}

	@Override
	public String getClassName() {
		return "BarCode";
	}	
	
    private static final int TAG_WEB_BARCODE_DATASOURCE = 40;
    private static final int TAG_WEB_BARCODE_FIELD = 41;
    private static final int TAG_WEB_BARCODE_TYPE = 42;
    private static final int TAG_WEB_BARCODE_SYMB_VISIBLE = 43;
    private static final int TAG_WEB_BARCODE_ORIENTATION = 44;
    private static final int TAG_WEB_BARCODE_RESOLUTION = 45;
 
    private static final double MM_PER_INCH = 25.4;
    
    private int datasourceId = 0;
    private int[] fieldIdPath = null;
    private Dataset datasource = null;
    private DatasetField field = null;
    /**
     * Default resolution is 300, which the pixel calculation uses as dots per inch.
     */
    private int resolution = 300;
    private boolean symbVisible = true;
    private int barCodeType = BarCodeType.EAN13;
    private int orientation = BarCodeOrientation.boLeftRight;
    
    /**
     * The integer codes in these holders are compared against the values read by the type and
     * orientation tags.
     */
    private static class BarCodeType {
    	private static final int EAN8 = 0;
    	private static final int EAN13 = 1;
    	private static final int C39 = 2;
    	private static final int PDF417 = 3;
    	private static final int QRCODE = 4;
    }

    private static class BarCodeOrientation {
    	private static final int boLeftRight = 0;
    	private static final int boRightLeft = 1;
    	private static final int boTopBottom = 2;
    	private static final int boBottomTop = 3;    	
    }
    
}
