package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
	private final Scheme _scheme;

	private ZipOutputStream _zipOutputStream = null;
	private double _scaleFloat = 1.0;
	private boolean _isHidden = false;
	private double offsetPosX;
	private double offsetPosY;
	private boolean _useMasterPart = false;
	private boolean _usePageMasterDefMode = false;
	private boolean _useContentTypeMaster = false;
	private int _shapeCount = 6;
	private int _pageMasterDefID = 0;
	private boolean _relationshipTestMode = false;
	PhxGraphicInsert _curInsert = null;
	GraphicBlock _primBlock = null;
	private double _currentPageId = 0.0;
	private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
	private final StringBuilder _contentTypeMastersPart = new StringBuilder();
	private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
	private final StringBuilder _visioMastersMastersPart = new StringBuilder();
	private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
	private StringBuilder _visioPagesPage1Part = new StringBuilder();
	private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
	private final HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();
	private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
	private final List<VSDXItem> _masterList = new ArrayList<>();

	/**
	 * Writes one shape of any kind: resolves its layer, rescales and offsets it, dispatches to the
	 * matching writer, then flushes the page buffer to the zip. Mutates the graphic itself (scale,
	 * origin, polyline points), so calling it twice on the same object shifts it twice.
	 */
	private void writeShape(BaseGraphic graphic, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
		// Both counters advance even when the shape is skipped below for a missing or
		// non-exportable layer, so ids stay in step with call count, not with written shapes.
		_shapeCount++;
		_pageMasterDefID++;
		// Layer lookup falls back to the current insert's layer, then to the cosmetic layer; with
		// none of them found the shape is dropped.
		SchemeObject xObj = _scheme.layerById(graphic.LayerID);
		if (xObj == null) {
			if (_curInsert != null) {
				xObj = _scheme.layerById(_curInsert.LayerID);
			} else {
				xObj = getCosmeticLayer();
			}
			if (xObj == null) {
				if (!_relationshipTestMode) {
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
				}
				return;
			}
		}
		// The layer object's BG is assumed to be a PhxLayer; any other type throws
		// ClassCastException here.
		PhxLayer xLayer = (PhxLayer) xObj.BG;
		if (!xLayer.Exportable) {
			return;
		}
		// Hidden state is inherited by children: once a parent is hidden, everything written
		// beneath it stays hidden until this call restores the saved value at the end.
		boolean oldIsHidden = _isHidden;
		if (graphic.Hidden) {
			_isHidden = true;
		}

		if (!_relationshipTestMode) {
			if (!_useMasterPart) {
				if (graphic.ParentGB != null && graphic.TransProps != null && !SchemeObjectsTypes.ObjTypeIsText(graphic.shapeType())) {
					boolean inInsert = graphic.ParentGB.ParentGB != null && graphic.ParentGB.ParentGB.shapeType() == 207;
					boolean outsideContainer = graphic.ParentGB.ParentGB == null;
					if (inInsert || outsideContainer) {
						// for right-angle rotations, undo the parent's scale on the axes with fixed scale
						double parentScaleX = 1;
						double parentScaleY = 1;
						double angle = graphic.TransProps == null ? 0 : graphic.TransProps.Angle;
						// True when the angle is within half a degree of a multiple of 90, e.g.
						// 89.7 or 180.4; other angles keep the parent scale untouched.
						if (Math.abs(angle - 90.0 * (int) (angle / 90.0)) <= 0.5) {
							BaseGraphic parent = inInsert ? graphic.ParentGB.ParentGB : graphic.ParentGB;
							// Near 90 or 270 degrees the axes are swapped, so the child's fixed X
							// scale is divided by the parent's Y scale and vice versa.
							boolean vert = Math.abs(angle - 180.0 * (int) (angle / 180.0)) > 0.5;
							if (!vert) {
								if (graphic.FixScaleX && parent.TransProps != null) {
									parentScaleX = parent.TransProps.ScaleX;
								}
								if (graphic.FixScaleY && parent.TransProps != null) {
									parentScaleY = parent.TransProps.ScaleY;
								}
							} else {
								if (graphic.FixScaleX && parent.TransProps != null) {
									parentScaleY = parent.TransProps.ScaleX;
								}
								if (graphic.FixScaleY && parent.TransProps != null) {
									parentScaleX = parent.TransProps.ScaleY;
								}
							}
							// Divides in place; a parent scale of zero would leave infinity or NaN
							// in the graphic's transform.
							graphic.TransProps.ScaleX /= parentScaleX;
							graphic.TransProps.ScaleY /= parentScaleY;
						}
					}
				}
			}

			// Only top-level shapes are shifted by the page offset; children are positioned
			// relative to their parent and must not be shifted again.
			if (graphic.ParentGB == null) {
				graphic.OrgX -= offsetPosX;
				graphic.OrgY -= offsetPosY;
				if (graphic instanceof Polyline) {
					Polyline line = (Polyline) graphic;
					if (line.PointsWithJump != null) {
						int index = 0;
						// PointsWithJump is read as x,y pairs; with an odd length the last value
						// is left unshifted.
						for (int cnt = line.PointsWithJump.length / 2; cnt > 0; cnt--) {
							line.PointsWithJump[index++] -= offsetPosX;
							line.PointsWithJump[index++] -= offsetPosY;
						}
					}
				}
			}
		}
		// Order matters: subclasses must be tested before their base types (for example Polygon,
		// Region and Spline before Polyline if they extend it), or the more general writer would
		// take them.
		if (graphic instanceof Polygon) {
			writePolygon((Polygon) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Region) {
			writeRegion((Region) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Spline) {
			writeSpline((Spline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Polyline) {
			writePolyline((Polyline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Pie) {
			writePie((Pie) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Ellipse) {
			writeEllipse((Ellipse) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Paragraph) {
			writeParagraph((Paragraph) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Image) {
			writeImage((Image) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Rectangle) {
			writeRectangle((Rectangle) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Container) {
			writeContainer((Container) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof PhxGraphicInsert) {
			writeGraphicInsert((PhxGraphicInsert) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof GraphicBlock) {
			writeGraphicBlock((GraphicBlock) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Guide) {
			writeGuide((Guide) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		if (!_relationshipTestMode) {
			if (graphic.containsNotes()) {
				SchemePageNotes schemeNotes = graphic.getBgNotes();
				List<SchemePageNotes.SchemeNote> notes = schemeNotes.getNotes();
				processComments(notes, true);
			}
			// Streams each shape's page XML as soon as it is written so the buffer does not grow
			// with the whole page.
			if (_visioPagesPage1Part.length() > 0) {
				_zipOutputStream.write(_visioPagesPage1Part.toString().getBytes(StandardCharsets.UTF_8));
				_visioPagesPage1Part.setLength(0);
			}
		}
		_isHidden = oldIsHidden;
	}

	/**
	 * Returns the position of the shape's layer among exportable layers of the current page, in
	 * SortLayers order. An unmatched layer yields 0, the same as the first layer, and master mode
	 * always yields 0.
	 */
	private int getLayerIndex(BaseGraphic shape) {
		if (_useMasterPart) {
			return 0;
		}
		int index = 0;
		for (int i = 0; i < _scheme.SortLayers.size(); i++) {
			PhxLayer xCurrLayer = (PhxLayer) _scheme.SortLayers.get(i).BG;
			if (xCurrLayer.Exportable && xCurrLayer.PageId == _currentPageId) {
				// Layer ids are doubles, so they are compared with a tolerance rather than by
				// equality.
				if (Math.abs(shape.LayerID - xCurrLayer.ID) <= 1e-12) {
					return index;
				}
				index++;
			}
		}
		return 0;
	}

	/**
	 * Maps an internal arrow type to a Visio arrowhead number; unknown types fall back to 14, the
	 * same as type 1.
	 */
	private static int convertArrowTypeToVisioType(int arrowType) {
		int visioType;
		switch (arrowType) {
			case 1:
				visioType = 14;
				break;
			case 2:
				visioType = 12;
				break;
			case 3:
				visioType = 13;
				break;
			case 5:
				visioType = 1;
				break;
			case 7:
				visioType = 10;
				break;
			case 8:
			case 32:
				visioType = 20;
				break;
			case 9:
				visioType = 9;
				break;
			case 10:
				visioType = 11;
				break;
			case 11:
				visioType = 21;
				break;
			case 14:
				visioType = 2;
				break;
			case 15:
				visioType = 15;
				break;
			case 16:
				visioType = 3;
				break;
			case 17:
				visioType = 4;
				break;
			case 19:
				visioType = 24;
				break;
			case 20:
				visioType = 27;
				break;
			case 22:
				visioType = 22;
				break;
			case 23:
				visioType = 38;
				break;
			case 24:
				visioType = 34;
				break;
			case 25:
				visioType = 25;
				break;
			case 26:
				visioType = 30;
				break;
			case 27:
				visioType = 29;
				break;
			case 28:
				visioType = 28;
				break;
			case 29:
				visioType = 43;
				break;
			case 30:
				visioType = 39;
				break;
			case 31:
				visioType = 40;
				break;
			default:
				visioType = 14;
				break;
		}
		return visioType;
	}

	private static boolean inRange(double value, double min, double max) {
		return ((value <= max) && (value >= min));
	}

	/**
	 * Buckets the arrow size into Visio's size index 0..6. The size is first normalised by a
	 * per-type base length and the drawing scale; e.g. type 9, size 3.0, scale 1.0 gives 2.0, past
	 * 1.25+0.1 but within 3.25+0.1, so index 5.
	 */
	private static int convertArrowSizeToVisioSize(int arrowType, double size, double scaleFloat) {
		double TOL = 0.1;
		double flScaleRatio;
		int visValue;
		double visArrowSizeVerySmall = 0.25;
		double visArrowSizeSmall = 0.5;
		double visArrowSizeMedium = 0.75;
		double visArrowSizeLarge = 1.0;
		double visArrowSizeVeryLarge = 1.25;
		double visArrowSizeJumbo = 3.25;

		switch (arrowType) {
			case 7:
			case 8:
			case 10:
			case 11:
				flScaleRatio = size / 1.2;
				break;
			case 9:
			case 19:
			case 20:
				flScaleRatio = size / 1.5;
				break;
			case 16:
			case 18:
				flScaleRatio = size / 2.0;
				break;
			case 17:
				flScaleRatio = size / 1.65;
				break;
			default:
				flScaleRatio = size / 3.0;
				break;
		}
		flScaleRatio /= scaleFloat;
		// Ranges overlap by TOL, and the first match wins, so a ratio of 0.3 lands in index 0, not
		// 1. A negative ratio, as from a line width larger than half the arrow size, fails every
		// range and becomes 6.
		if (inRange(flScaleRatio, 0.0, visArrowSizeVerySmall + TOL)) {
			visValue = 0;
		} else if (inRange(flScaleRatio, visArrowSizeVerySmall, visArrowSizeSmall + TOL)) {
			visValue = 1;
		} else if (inRange(flScaleRatio, visArrowSizeSmall, visArrowSizeMedium + TOL)) {
			visValue = 2;
		} else if (inRange(flScaleRatio, visArrowSizeMedium, visArrowSizeLarge + TOL)) {
			visValue = 3;
		} else if (inRange(flScaleRatio, visArrowSizeLarge, visArrowSizeVeryLarge + TOL)) {
			visValue = 4;
		} else if (inRange(flScaleRatio, visArrowSizeVeryLarge, visArrowSizeJumbo + TOL)) {
			visValue = 5;
		} else {
			visValue = 6;
		}

		return visValue;

	}

	/**
	 * Returns an empty string when there is no insert or it has no parameters, so callers can
	 * always append the result.
	 */
	private String getShapePropertySectionContent(PhxGraphicInsert gbx) {
		if (gbx == null || gbx.BlockParams.size() == 0) {
			return "";
		}
		PrimParam param;
		StringBuilder propertySection = new StringBuilder();
		String propertySectionBegin = "<Section N='Property'>";
		String propertySectionEnd = "</Section>";
		propertySection.append(propertySectionBegin);
		for (int i = 0; i < gbx.BlockParams.size(); i++) {
			param = gbx.BlockParams.get(i);
			// Values go into single-quoted XML attributes, so apostrophes are escaped; other XML
			// special characters are passed through as they are.
			String name = replaceApostropheWithEntity(param.getName());
			propertySection.append(String.format("    <Row N='%s'>", name));

			String strValue = replaceApostropheWithEntity(param.getValue());
			String valType = param.getVisioValueType();

			propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>", strValue, valType));
			propertySection.append("    </Row>");
		}
		propertySection.append(propertySectionEnd);
		return propertySection.toString();
	}

	private String getMasterPropertySectionContent(GraphicBlock block) {
		if (block == null || block.BlockParams.size() == 0) {
			return "";
		}
		PrimParam param;
		StringBuilder propertySection = new StringBuilder();
		String propertySectionBegin = "<Section N='Property'>";
		String propertySectionEnd = "</Section>";
		propertySection.append(propertySectionBegin);

		for (int i = 0; i < block.BlockParams.size(); i++) {
			param = block.BlockParams.get(i);
			String name = replaceApostropheWithEntity(param.getName());
			propertySection.append(String.format("    <Row N='%s'>", name));
			String strValue = replaceApostropheWithEntity(param.getValue());
			String valType = param.getVisioValueType();

			propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>", strValue, valType));

			//control prompt str
			propertySection.append("        <Cell N='Prompt' V=''/>");

			//control label
			String paramCaption = replaceApostropheWithEntity(param.getCaption());
			propertySection.append(String.format("        <Cell N='Label' V='%s'/>", paramCaption));

			// The parameter's dictionary entries are joined with semicolons to form the Format
			// cell.
			String dictionary = replaceApostropheWithEntity(String.join(";", param.getDict()));
			propertySection.append(String.format("        <Cell N='Format' V='%s'/>", dictionary));

			//control SortKey str
			propertySection.append("        <Cell N='SortKey' V=''/>");

			//control Type str
			String strVisioParamType = param.getVisioParamType();
			propertySection.append(String.format("        <Cell N='Type' V='%s'/>", strVisioParamType));
			//control Invisible str
			propertySection.append("        <Cell N='Invisible' V='0'/>");
			//control Verify str
			propertySection.append("        <Cell N='Verify' V='0'/>");
			//control DataLinked str
			propertySection.append("        <Cell N='DataLinked' V='0'/>");
			//control LangID str
			propertySection.append("        <Cell N='LangID' V='ru-Ru'/>");
			//control Calendar str
			propertySection.append("        <Cell N='Calendar' V='0'/>");
			propertySection.append("    </Row>");
		}
		propertySection.append(propertySectionEnd);
		return propertySection.toString();
	}

	/**
	 * Throws NullPointerException on a null argument.
	 */
	public static String replaceApostropheWithEntity(String textWithApostrophe) {
		String apostrophe = "'";
		String entity = "&apos;";
		return textWithApostrophe.replace(apostrophe, entity);
	}

	/**
	 * Adds the formula that ties a shape to its container's sheet. It is emitted only when the
	 * container id is known in the relationship table and resolves to an object of shape type 232;
	 * list containers use DEPENDSON code 5, others 4.
	 */
	private String getShapeRelationshipContent(BaseGraphic gr) {
		if (gr == null || gr.ContainerID == 0 || !_relationshipHashTable.contains(gr.ContainerID)) {
			return "";
		}
		int shapeId = _relationshipHashTable.get(gr.ContainerID,-1);
		if (shapeId == -1) {
			return "";
		}
		SchemeObject obj = _scheme.getObjectSilent(gr.ContainerID);
		if (obj == null || obj.BG == null || obj.BG.shapeType() != 232) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		if (((Container) obj.BG).AsList) {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(5,Sheet.%d!SheetRef()))\"/>", shapeId));
		} else {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(4,Sheet.%d!SheetRef()))\"/>", shapeId));
		}
		result.append("<Cell V=\"1\" N=\"ObjType\"/>");
		return result.toString();

	}

	/**
	 * Heading edge 0, 2 and 3 give Right, Bottom and Top; any other value, including 1, gives
	 * Left.
	 */
	private String getContainerHeadingContent(byte headingEdge) {
		StringBuilder result = new StringBuilder();
		result.append("<Section N=\"User\">");
		result.append(" <Row N=\"msvStructureType\">");
		result.append("     <Cell V=\"Heading\" N=\"Value\" U=\"STR\"/>");
		result.append("     <Cell V=\"\" N=\"Prompt\"/>");
		result.append(" </Row>");
		result.append(" <Row N=\"msvSDContainerHeadingEdge\">");
		switch (headingEdge) {
			case 0:
				result.append("     <Cell V=\"Right\" N=\"Value\" U=\"STR\"/>");
				break;
			case 2:
				result.append("     <Cell V=\"Bottom\" N=\"Value\" U=\"STR\"/>");
				break;
			case 3:
				result.append("     <Cell V=\"Top\" N=\"Value\" U=\"STR\"/>");
				break;
			default:
				result.append("     <Cell V=\"Left\" N=\"Value\" U=\"STR\"/>");
				break;
		}
		result.append("     <Cell V=\"\" N=\"Prompt\"/>");
		result.append(" </Row>");
		result.append("</Section> ");
		return result.toString();
	}

	private String getArrowsContent(Polyline polyline) {
		StringBuilder result = new StringBuilder();

		if (!_scheme.drawArrows) {
			return "";
		}
		// arrow size is reduced by the line width on both sides
		double xLineWidth;
		if (polyline.lWidth == -1) {
			if (_useMasterPart && _primBlock != null) {
				SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
				if (xObj == null) {
					// Reached only when the block's layer is missing; _curInsert is not
					// null-checked here.
					xObj = _scheme.layerById(_curInsert.LayerID);
				}
				xLineWidth = ((PhxLayer) xObj.BG).lWidth;
			} else if (_usePageMasterDefMode && _curInsert != null) {
				xLineWidth = ((PhxLayer) _scheme.layerById(_curInsert.LayerID).BG).lWidth;
			} else {
				xLineWidth = ((PhxLayer) _scheme.layerById(polyline.LayerID).BG).lWidth;
			}
		} else {
			xLineWidth = polyline.lWidth;
		}
		if (polyline.StartVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrow\"/>", convertArrowTypeToVisioType(polyline.StartVisArrowType)));
			// The line width is subtracted twice, once for each side, before bucketing; e.g. size
			// 3.0 with width 0.5 is bucketed as 2.0.
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrowSize\"/>", convertArrowSizeToVisioSize(polyline.StartVisArrowType, polyline.StartVisArrowSize - 2 * xLineWidth, _scaleFloat)));
		}
		if (polyline.EndVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrow\"/>", convertArrowTypeToVisioType(polyline.EndVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrowSize\"/>", convertArrowSizeToVisioSize(polyline.EndVisArrowType, polyline.EndVisArrowSize - 2 * xLineWidth, _scaleFloat)));
		}
		return result.toString();
	}

	private static class VSDXItem {

		public VSDXItem() {
		}

		public String _name = null;
		public byte[] _bytes = null;
	}

	/**
	 * _masterId counts from 1; _used records whether the page's relationship part already
	 * references this master, so it is referenced once.
	 */
	private static class MasterHashEntry {
		public int _masterId;       //1 based
		public int _masterIdStart;
		public boolean _used;
		public int _relIndex;
		public String _targetName;

		public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
			_masterId = masterId;
			_masterIdStart = masterIdStart;
			_used = false;
			_relIndex = relIndex;
			_targetName = targetName;
		}
	}

	/**
	 * Creates the dynamic line master once per writer and links it from the page once. The first
	 * master of any kind also registers masters.xml in the content types and document rels; the
	 * _useContentTypeMaster flag keeps that from repeating.
	 */
	private void prepareDynamicLineMaster() {
		StringBuilder xRelationshipMasterTemplate = new StringBuilder();
		xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\" Target=\"%s\"/>");
		StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
		xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\" PartName=\"/visio/masters/masters.xml\"/>");
		StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
		xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\" Target=\"masters/masters.xml\"/>");

		// the dynamic line master is stored under the key -1000.0
		MasterHashEntry xMasterHashEntry = _hashTable.get(-1000.0);
		if (xMasterHashEntry == null) {
			if (_masterList.isEmpty() && !_useContentTypeMaster) {
				_contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
				_visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
				_useContentTypeMaster = true;
			}
			VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
			xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), getVisioMastersDynamicLineMasterTemplate()).getBytes(StandardCharsets.UTF_8);
			_contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
			// The relationship index equals the master's 1-based position in _masterList, so the
			// first master gets rId1.
			int xRelIndex = 0 + _masterList.size();

			_visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
			_visioMastersMastersPart.append(getDynamicLineMastersXmlContent(xRelIndex));

			xMasterHashEntry = new MasterHashEntry(_masterList.size(), 0, xRelIndex, xFileStream._name);
			_hashTable.put(-1000.0, xMasterHashEntry);
		}
		// A master created earlier may not yet be referenced by this page's rels; the flag keeps
		// the reference from being written twice.
		if (!xMasterHashEntry._used) {
			_visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
			xMasterHashEntry._used = true;
		}
	}

}
