/*
 * Exposes to scripts four functions (a 2D canvas, an image loaded from a metadata node, AVES
 * scheme export to other formats, and PNG barcode drawing), plus string constants that name
 * barcode kinds. Objects it creates get this library's parent scope, so they live in the same
 * script scope. Export first resolves optional storage settings from a metadata node, then builds
 * the scheme either from passed bytes or from a table record, and writes it with the writer for
 * the requested format. Barcode drawing checks a parameter object field by field and passes the
 * values to BarcodeRequest.
 */
package inform.agent.scripts;

import com.google.zxing.BarcodeFormat;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.schemes.DxfWriter;
import inform.agent.schemes.MifWriter;
import inform.agent.schemes.OdgWriter;
import inform.agent.schemes.PdfWriter;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeKeepSettings;
import inform.agent.schemes.SchemesManager;
import inform.agent.schemes.SvgWriter;
import inform.agent.schemes.VsdxWriter;
import inform.agent.srv.ProxyConverterService;

import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WebCanvasLibrary extends ScriptableObject {

	/**
	 * Each name must match a public method of this class, since defineFunctionProperties looks
	 * them up by name on the class and binds them as script functions.
	 */
	private static final String[] availJSFunctionsNames = new String[] { "createCanvas2D", "imageFromNode", "convertAvesTo", "createBarcode" };

	public WebCanvasLibrary(Scriptable scope) {
		setParentScope(scope);
		defineFunctionProperties(WebCanvasLibrary.availJSFunctionsNames, this.getClass(), 0);
		// The constants are strings because createBarcode matches the format by its string form,
		// so BARCODE_EAN_8 resolves to "64" and then to EAN_8.
		putConstProperty(this, "BARCODE_EAN_8", "64");
		putConstProperty(this, "BARCODE_EAN_13", "32");
		putConstProperty(this, "BARCODE_CODE_39", "2");
		putConstProperty(this, "BARCODE_PDF417", "2048");
		putConstProperty(this, "BARCODE_QR_CODE", "256");
	}


	@Override
	public String getClassName() {
		return "WebCanvasLibrary";
	}

	/**
	 * The canvas is bound to the parent scope, not to this library object.
	 */
	public Object createCanvas2D(int width, int height) {
		return new WebCanvas(this.getParentScope(), width, height);
	}

	public Object imageFromNode(double nodeid) {
		return new WebImage(this.getParentScope(), nodeid);
	}

	/**
	 * NaN or 0 for keepSettingID means no storage settings, and the scheme is then loaded without
	 * them. Bytes in data take priority over the table, field and record ids, which are used only
	 * when data is null or empty. With no source, null is returned. An unknown or null format
	 * throws, because every equalsIgnoreCase test fails. The connection is released in finally on
	 * every path, including the early vsd return and any exception.
	 */
	public BinaryObject convertAvesTo(String format, BinaryObject data, double keepSettingID, double tableID, int fieldID, double recordID) throws Exception {
		SchemeKeepSettings keepSettings = null;
		if ((!Double.isNaN(keepSettingID)) && (keepSettingID != 0)) {
			final Node node = MtdEngine.getNode(keepSettingID);
			// The node must exist and be of type SCHEME_KEEP_SETTINGS; an empty or null node
			// content still leaves keepSettings null.
			if (node == null) { throw new InformException("Не найден узел настройки хранения схем"); }
			if (node.getType() != NodeType.SCHEME_KEEP_SETTINGS) { throw new InformException("Неправильный тип узла метаданных настройки хранения схем"); }
			final byte[] nodeContent = MtdEngine.getNodeContent(keepSettingID);
			if ((nodeContent != null) && (nodeContent.length > 0)) {
				keepSettings = new SchemeKeepSettings(new TaggedReader(nodeContent));
			}
		}

		// Writers receive this connection manager, so it has to stay open until the output is
		// complete.
		final ConnectionManager dbMgr = new ConnectionManager(null, "js:convertAvesTo");
		try {
			Scheme scheme = null;

			final byte[] content = (data == null) ? null : data.toByteArray();
			if ((content != null) && (content.length > 0)) {
				final double id = 1;
				scheme = SchemesManager.getScheme(id, content, dbMgr.getSSHost(), keepSettings);
			} else
				if ((!Double.isNaN(tableID)) && (!Double.isNaN(recordID)) && (tableID != 0) && (fieldID != 0) && (recordID != 0)) {
					// The date field comes from the settings when present, otherwise 0 is passed.
					final int dateFieldID = (keepSettings == null) ? 0 : keepSettings.getSchemeDate();
					scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, false, true, keepSettings);
				}

			if (scheme == null) { return null; }

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Format names are compared case-insensitively, so "SVG" and "svg" take the same
			// branch; mif/mid and odg/otg share a writer each.
			if ("aves".equalsIgnoreCase(format)) {
				scheme.saveAll(out, null, true, false, false);
			} else
				if ("dxf".equalsIgnoreCase(format)) {
					final DxfWriter dxfWriter = new DxfWriter(scheme);
					dxfWriter.saveToStream(dbMgr, out);
				} else
					if ("svg".equalsIgnoreCase(format)) {
						final SvgWriter svgWriter = new SvgWriter(scheme);
						svgWriter.saveToStream(dbMgr, out);
					} else
						if ("pdf".equalsIgnoreCase(format)) {
							final PdfWriter pdfWriter = new PdfWriter(scheme);
							pdfWriter.saveToStream(dbMgr, out);
						} else
							if (("mif".equalsIgnoreCase(format)) || ("mid".equalsIgnoreCase(format))) {
								final MifWriter mifWriter = new MifWriter(scheme);
								mifWriter.saveToStream(dbMgr, out);
							} else
								if ("vsdx".equalsIgnoreCase(format)) {
									final VsdxWriter vsdxWriter = new VsdxWriter(scheme);
									vsdxWriter.saveToStream(dbMgr, out);
								} else
									if ("vsd".equalsIgnoreCase(format)) {
										// VSD is produced by first writing VSDX and then sending
										// those bytes to the conversion service at the
										// connection's host, so this branch returns its own
										// result.
										final VsdxWriter vsdxConverter = new VsdxWriter(scheme);
										vsdxConverter.saveToStream(dbMgr, out);
										return new BinaryObject(ProxyConverterService.convertVSDXtoVSD(dbMgr.getSSHost(), out.toByteArray()));
									} else
										if ("svgz".equalsIgnoreCase(format)) {
											final SvgWriter svgzWriter = new SvgWriter(scheme);
											// SvgWriter finishes the gzip stream, so out holds the whole
											// compressed file.
											svgzWriter.saveToStream(dbMgr, new GZIPOutputStream(out));
										} else
											if (("odg".equalsIgnoreCase(format)) || ("otg".equalsIgnoreCase(format))) {
												final OdgWriter odfWriter = new OdgWriter(scheme);
												// The boolean selects the flat variant: false for
												// odg/otg, true for fodg.
												odfWriter.saveToStream(dbMgr, out, false);
											} else
												if ("fodg".equalsIgnoreCase(format)) {
													final OdgWriter odfWriter = new OdgWriter(scheme);
													odfWriter.saveToStream(dbMgr, out, true);
												} else { throw new InformException("Неизвестный формат ('" + format + "') для экспорта схемы AVES"); }

			return new BinaryObject(out.toByteArray());
		} finally {
			dbMgr.release();
		}
	}
	
	/*
	 * Создание штрихкода (PNG)
	 * 
	 * param barcodeParameters
	 * format - формат штрихкода, одна из констант BARCODE_*
	 * value - значение для штрихкода
	 * width - Ширина изображения
	 * height - Высота изображения
	 * color - цвет изображения (число), например 0xFF0000
	 * borderVisible - отобразить границу изображения, по умолчанию false
	 * symbVisible - отобразить значение штрихкода, по умолчанию false
	 * orientation - Ориентация изображения, по умолчанию = 0
	 * borderWidthDesired - ширина границы, по умолчанию 10
	 */
	public BinaryObject createBarcode(ScriptableObject barcodeParameters) {

		// Any exception inside, including the InformExceptions thrown below and a
		// ClassCastException from the boolean casts, is rethrown as a new InformException carrying
		// only the message.
		try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final TaggedWriter writer = new TaggedWriter(out);
				
				String value;
				int format;
				int width;
				int height;
				int orientation = 0;
				int borderWidthDesired = 10;
				// Defaults apply when a field is absent: color 0xFFFFFF, border width 10,
				// orientation 0, and both flags false.
				int color = 0xFFFFFF;
				boolean symbVisible = false;
				boolean borderVisible = false;
				
				/*
				 * настраиваемые параметры 
				 */
				
				if (barcodeParameters.get("format") == null) {
					 throw new InformException("Не задан параметр format.");
			  }
			  if (Objects.equals(barcodeParameters.get("format").toString(), "")) {
					throw new InformException("format: Невенро задан параметр.");
			  }
			  
			  // The same five constants are set again on each call, with the same values as in the
			  // constructor.
			  putConstProperty(this, "BARCODE_EAN_8", "64");
			  putConstProperty(this, "BARCODE_EAN_13", "32");
			  putConstProperty(this, "BARCODE_CODE_39", "2");
			  putConstProperty(this, "BARCODE_PDF417", "2048");
			  putConstProperty(this, "BARCODE_QR_CODE", "256");
			  
			  String type = barcodeParameters.get("format").toString();
			  // The string form of format is mapped to a ZXing BarcodeFormat ordinal; any other
			  // text, such as "128", is rejected as an incorrect format.
			  switch (type) {
			  case "32":
				  format = BarcodeFormat.EAN_13.ordinal();
				  break;
			  case "64":
				  format = BarcodeFormat.EAN_8.ordinal();
				  break;
			  case "2":
				  format = BarcodeFormat.CODE_39.ordinal();
				  break;
			  case "2048":
				  format = BarcodeFormat.PDF_417.ordinal();
				  break;
			  case "256":
				  format = BarcodeFormat.QR_CODE.ordinal();
				  break;
			  default:
				  throw new InformException("Некорректный формат");
			  }
			  
			  if (barcodeParameters.get("value") == null) {
					 throw new InformException("Не задан параметр value.");
			  }
			  value = barcodeParameters.get("value").toString();
			  
			  if (barcodeParameters.get("width") == null) {
					 throw new InformException("Не задан параметр width.");
			  }
			  // width and height must be numbers; they are truncated to int, so 120.7 becomes 120.
			  if (!(barcodeParameters.get("width") instanceof Number)) {
					throw new InformException("width: Невенро задан параметр.");
			  }
			  width = ((Number)barcodeParameters.get("width")).intValue();
			 
			  if (barcodeParameters.get("height") == null) {
					 throw new InformException("Не задан параметр height.");
				 }
			  if (!(barcodeParameters.get("height") instanceof Number)) {
					throw new InformException("height: Невенро задан параметр.");
				}
			  height = ((Number)barcodeParameters.get("height")).intValue();
			  
			  if (barcodeParameters.get("orientation") != null) {
				  
				  if (!(barcodeParameters.get("orientation") instanceof Number)) {
						throw new InformException("orientation: Невенро задан параметр.");
					}
				  orientation = ((Number)barcodeParameters.get("orientation")).intValue();
			  }
			  
			  /*
			   * Необязательные параметры
			   */
		  if (barcodeParameters.get("symbVisible") != null) {		  
			  // The value is cast straight to boolean, so it must be a script boolean.
			  symbVisible = (boolean) barcodeParameters.get("symbVisible");		  
		  }
		  if (barcodeParameters.get("borderVisible") != null) {		  
			  borderVisible = (boolean) barcodeParameters.get("borderVisible");		  
		  }
		  if (barcodeParameters.get("color") != null) {
			  // Unlike width and height, a non-numeric color or border width is ignored and the
			  // default is kept.
			  if (barcodeParameters.get("color") instanceof Number) {
				  color = ((Number)barcodeParameters.get("color")).intValue();
			  }
		  }
		  if (barcodeParameters.get("borderWidthDesired") != null) {
			  if (barcodeParameters.get("borderWidthDesired") instanceof Number) {
				  borderWidthDesired = ((Number)barcodeParameters.get("borderWidthDesired")).intValue();
			  }
		  }
		  // The image is always drawn as "PNG"; the bytes returned by drawBarCode are wrapped for
		  // the script.
		  return new BinaryObject(BarcodeRequest.drawBarCode(writer, format, value, width, height, "PNG",orientation, symbVisible, borderVisible, color, borderWidthDesired));
		} catch (Exception e) {
			throw new InformException(e.getMessage());		
		}
		}
}
