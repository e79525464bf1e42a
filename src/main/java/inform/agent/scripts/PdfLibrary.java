/*
 * Opens a PDF document by choosing a PdfDocument.openPdfDocument overload from the runtime type of
 * the argument, and passes this library object along with the source. A String, a BinaryObject and
 * a DatasourceField are each accepted. Any other type, null included, ends in an InformException
 * naming that type. The constructor makes the given scope this object's parent scope.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.pdf.PdfDocument;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Работа с pdf документами.
 */
public class PdfLibrary extends SmartScriptableObject {
	/**
	 * Format string with a single %s, filled with the rejected argument's class name or with
	 * "null".
	 */
	static final private String MESSAGE_BADTYPE = "Невозможно прочитать PDF-документ из объекта с типом '%s'. Передаваемый аргумент должен быть "
			+ "бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";

	public PdfLibrary(Scriptable scope) {
		setParentScope(scope);
	}

	public String getClassName() {
		return "Pdf";
	}

	/**
	 * Открыть документ.
	 * 
	 * @param dataSource
	 *            - имя/путь к файлу, bin_object или поле таблицы.
	 * @return открытый документ
	 * @throws Exception
	 */
	@FunctionTag
	public PdfDocument openPdfDocument(Object dataSource) throws Exception {
		// Null fails every instanceof check below, so it falls through to the throw.
		if (dataSource instanceof String)
			return PdfDocument.openPdfDocument(this, (String) dataSource);
		if (dataSource instanceof BinaryObject)
			return PdfDocument.openPdfDocument(this, (BinaryObject) dataSource);
		if (dataSource instanceof DatasourceField)
			return PdfDocument.openPdfDocument(this, (DatasourceField) dataSource);
		// For example, passing an Integer puts 'java.lang.Integer' into the message.
		throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass()
				.getName()));
	}
}
