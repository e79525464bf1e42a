/*
 * Publishes a script object named TextDocuments that holds integer constants for paragraph and
 * table kinds, alignment, picture types and underline styles. Its one function, openDocument,
 * first settles a format name. That name comes either from an explicit DOCX or ODT argument or
 * from a file-name extension. It then passes the source to the Word or ODT opener that matches
 * both the format and the source's Java type.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.textdocuments.odt.OdtDocument;
import inform.agent.scripts.textdocuments.word.WordDocument;
import inform.common.SmartScriptableObject;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Библиотека обработки текстовых документов различных типов
 */
public class TextDocumentsLibrary extends SmartScriptableObject {

    public static final int TEXTDOCUMENTS_PARAGRAPH = 1;
    public static final int TEXTDOCUMENTS_TABLE = 2;

    public static final int ALIGN_LEFT = 11;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 12;
    public static final int ALIGN_BOTH = 4;

    public static final int PICTURE_TYPE_PNG = 1;
    public static final int PICTURE_TYPE_JPEG = 2;

    private static final String MESSAGE_BADTYPE = "Невозможно прочитать документ из объекта с типом '%s'. "
	    + "Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) "
	    + "или строкой с именем файла.";

    /**
     * Registers each constant as a read-only property. The underline constants are generated from
     * every UnderlinePatterns value, so SINGLE appears as FONT_UNDERLINE_SINGLE and carries that
     * enum's numeric value.
     */
    public TextDocumentsLibrary(Scriptable scope) {
	this.setParentScope(scope);
	putConstProperty(this, "TEXTDOCUMENTS_PARAGRAPH", TEXTDOCUMENTS_PARAGRAPH);
	putConstProperty(this, "TEXTDOCUMENTS_TABLE", TEXTDOCUMENTS_TABLE);

	putConstProperty(this, "ALIGN_LEFT", ALIGN_LEFT);
	putConstProperty(this, "ALIGN_CENTER", ALIGN_CENTER);
	putConstProperty(this, "ALIGN_RIGHT", ALIGN_RIGHT);
	putConstProperty(this, "ALIGN_BOTH", ALIGN_BOTH);

	putConstProperty(this, "PICTURE_TYPE_PNG", PICTURE_TYPE_PNG);
	putConstProperty(this, "PICTURE_TYPE_JPEG", PICTURE_TYPE_JPEG);

	for (UnderlinePatterns type : UnderlinePatterns.values()) {
	    putConstProperty(this, "FONT_UNDERLINE_" + type.name(), type.getValue());
	}
    }

    @Override
    public String getClassName() {
	return "TextDocuments";
    }

    @FunctionTag
    public Object openDocument(Object dataSource, Object documentFormat) throws Exception {

	String fileFormat;

	// With no format argument, the extension of the source's string form decides, so report.docx
	// yields docx; a source whose string has no usable extension fails here.
	if (documentFormat instanceof Undefined) {
	    fileFormat = getFileFormat(dataSource.toString());
	    if (fileFormat.equals(""))
		throw new InformException(
			String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));

	} else if (documentFormat.toString().equalsIgnoreCase("DOCX")
		|| documentFormat.toString().equalsIgnoreCase("ODT")) {

	    fileFormat = documentFormat.toString();

	} else {
	    fileFormat = getFileFormat(documentFormat.toString());
	    if (fileFormat.equals(""))
		throw new InformException(
			String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));
	}

	if (fileFormat != null) {
	    // Matching ignores case. An unknown extension, or a known format paired with a source that
	    // is not a String, BinaryObject or DatasourceField, falls through to the error below.
	    if (fileFormat.equalsIgnoreCase("DOCX")) {
		if (dataSource instanceof String) {
		    return WordDocument.openWordDocument(this, (String)dataSource);
		} else if (dataSource instanceof BinaryObject) {
		    return WordDocument.openWordDocument(this, (BinaryObject)dataSource);
		} else if (dataSource instanceof DatasourceField) {
		    return WordDocument.openWordDocument(this, (DatasourceField)dataSource);
		}
	    }
	    else if (fileFormat.equalsIgnoreCase("ODT")) {
		if (dataSource instanceof String) {
		    return OdtDocument.openOdtDocument(this, (String)dataSource);
		} else if (dataSource instanceof BinaryObject) {
		    return OdtDocument.openOdtDocument(this, (BinaryObject)dataSource);
		} else if (dataSource instanceof DatasourceField) {
		    return OdtDocument.openOdtDocument(this, (DatasourceField)dataSource);
		}
	    }
	}

	throw new InformException(String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));
    }

    /**
     * Takes the text after the last dot: report.docx gives docx and a.tar.odt gives odt, while
     * report. and report both give an empty string.
     */
    private String getFileFormat(String filePath) {
	String extension;
	int lastDotIndex = filePath.lastIndexOf(".");
	if (lastDotIndex != -1 && lastDotIndex < filePath.length() - 1)
	    extension = filePath.substring(lastDotIndex + 1);
	else
	    extension = "";
	return extension;
    }
}
