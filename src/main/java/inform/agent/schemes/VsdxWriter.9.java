package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.web.utils.ImageInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;

public class VsdxWriter {
    private double _pageWidth = 8.26771653543307; //inches

    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;

    private int _shapeCount = 6;

    private boolean _relationshipTestMode = false;

    PhxGraphicInsert _curInsert = null;

    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _beginXYEndXYDef = "";

    private StringBuilder _visioPagesPage1Part  = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private final List<VSDXItem> _mediaList = new ArrayList<>();

    private static class VSDXItem {
        public VSDXItem() { }
        public String _name = null;
        public byte[] _bytes = null;
    }

    private void writeImage(Image shape, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if(shape.ContainerID != 0) _relationshipHashTable.put(shape.ID, _shapeCount);
            return;
        }

        if(_useMasterPart) return;
        if(_curInsert != null && _usePageMasterDefMode) return;

        byte[] content = shape instanceof PhxImage ? ((PhxImage)shape).Content : shape.Bmp;
        boolean isContent = (content != null && content.length > 0);

        if(!isContent) {
            writeRectangle(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            return;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ImageInfo ii = new ImageInfo();
        ii.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        String ext = ".bmp";
        String compressionTypeStr = "";

        if(!ii.check()) {
            // Not a format known to ImageInfo: try ICO header, then EMF/WMF, else re-encode as bitmap
            boolean isIco = false;
            // An ICO file starts with a little-endian reserved word of 0 and a type word of 1,
            // which is the check used here before handing the bytes to the ICO decoder.
            int idReserved = getShortLittleEndian(content, 0);
            int idType = getShortLittleEndian(content, 2);
            if (idReserved == 0 && idType == 1) {
                ByteArrayInputStream bis = new ByteArrayInputStream(content);
                List<ICOImage> images = ICODecoder.readExt(bis);
                if (!images.isEmpty()) {
                    ICOImage img = images.get(0);
                    // Only the first icon entry is kept, and it is always re-encoded as PNG so the
                    // media part and its CompressionType attribute agree.
                    if (!img.isPngCompressed()) img.setPngCompressed(true);
                    ImageIO.write(img.getImage(), "png", out);
                    isIco = true;
                    ext = ".png";
                    compressionTypeStr = "CompressionType=\"png\" ForeignType=\"Bitmap\"";
                }
            }

            if (!isIco) {
                if (EmfReader.isEmf(content)) {
                    ext = ".emf";
                    compressionTypeStr = "ForeignType=\"EnhMetaFile\" MappingMode=\"8\"";
                    out.write(content);
                } else if (EmfReader.isWmf(content)) {
                    ext = ".wmf";
                    compressionTypeStr = "ForeignType=\"MetaFile\" MappingMode=\"8\"";
                    out.write(content);
                } else {
                    // Anything not recognised as ICO, EMF or WMF is written through the shape's
                    // own bitmap encoder, so the default ".bmp" extension and empty compression
                    // attributes stay in effect.
                    shape.saveBitmapToStream(out);
                }
            }

        } else {
            out.write(content);
            ext = "." + ii.getFormatName();

            // Format 3 gets no CompressionType or ForeignType attributes, while every other
            // recognised format is tagged with its format name.
            if(ii.getFormat() != 3)
                compressionTypeStr = String.format("CompressionType=\"%s\" ForeignType=\"Bitmap\"", ii.getFormatName());
        }

        int xLayerIndex = getLayerIndex(shape);

        VSDXItem xFileStream = addVsdxItem(_mediaList, "image", ext);
        xFileStream._bytes = out.toByteArray();
        // Relationship ids are offset by 100000 so media relationships follow the media list
        // order: the first image gets 100001, the second 100002.
        int xRelIndex = 100000 + _mediaList.size();

        _visioPagesRelsPage1XmlRelsPart.append(String.format(
                getRelationshipMediaTemplate(),
                xRelIndex, xFileStream._name)
        );

        // The angle is negated and converted to radians, so a 90 degree source angle is written as
        // about -1.5708.
        double xAngle = shape.TransProps == null ? 0 : -SchemeEngine.NormAngle(shape.TransProps.Angle) * Math.PI / 180;
        double xCenterX = shape.TransProps == null ? 0 : shape.TransProps.CenterX;
        double xCenterY = shape.TransProps == null ? 0 : shape.TransProps.CenterY;
        double xScaleX = shape.TransProps == null ? 1 : shape.TransProps.ScaleX;
        double xScaleY = shape.TransProps == null ? 1 : shape.TransProps.ScaleY;
        // The rotation centre offsets and the sizes are scaled by the absolute scale factor, so a
        // mirrored shape (negative scale) keeps a positive width and height.
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(shape.SideX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(shape.SideY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = xWidth / 2 - xLocPinXOffset;
        // The X offset is subtracted but the Y offset is added because the Y axis is flipped
        // between the source and page coordinates, as the negated OrgY on the pin shows.
        double xLocPinY = xHeight / 2 + xLocPinYOffset;
        double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2;
        // Pins are measured from the parent's centre, so a shape at origin 0,0 lands at
        // parentWidth/2, parentHeight/2.
        double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2;
        double xImgWidth = xWidth;
        double xImgHeight = xHeight;
        double xImgOffsetX = 0;
        double xImgOffsetY = 0;

        String xCustomTagsContent = getGluePointsContent(shape, xPinX, xPinY, xLocPinX, xLocPinY) + getShapeRelationshipContent(shape);

        StringBuilder xCurrentPart;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        }
        else xCurrentPart = _visioPagesPage1Part;

        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xImgWidthFStr = " F=\"Width*1\"";
        String xImgHeightFStr = " F=\"Height*1\"";
        String xImgOffsetXFStr = " F=\"ImgWidth*0\"";
        String xImgOffsetYFStr = " F=\"ImgWidth*0\"";

        if(SchemeUtils.hasCrop(shape)) {
            // Crop percentages enlarge the image relative to the shape. For example, 0.1 left and
            // 0.1 right give a coefficient of 1.2, so the width formula becomes Width*1.2.
            double xImgWidthCoeff = 1 + shape.LeftCropPercentage + shape.RightCropPercentage;
            double xImgHeightCoeff = 1 + shape.TopCropPercentage + shape.BottomCropPercentage;

            xImgWidthFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xImgWidthCoeff));
            xImgHeightFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xImgHeightCoeff));

            // A coefficient of exactly 2 would divide by zero, so the image width then stays equal
            // to the shape width. With 1.2, a 2 inch shape gives 2/0.8 = 2.5 inch image width.
            if (xImgWidthCoeff != 2) xImgWidth = xWidth / (2 - xImgWidthCoeff);
            if (xImgHeightCoeff != 2) xImgHeight = xHeight / (2 - xImgHeightCoeff);

            double xImgOffsetXCoeff = -shape.LeftCropPercentage;
            double xImgOffsetYCoeff = -shape.BottomCropPercentage;

            xImgOffsetXFStr = String.format(" F=\"ImgWidth*%s\"", getTrueFloatValStr(xImgOffsetXCoeff));
            xImgOffsetYFStr = String.format(" F=\"ImgHeight*%s\"", getTrueFloatValStr(xImgOffsetYCoeff));

            xImgOffsetX = xImgWidth * xImgOffsetXCoeff;
            xImgOffsetY = xImgHeight * xImgOffsetYCoeff;
        }

        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";

        // A relative LocPin formula is written only when the rotation centre is really off-centre
        // and the size is non-zero. Otherwise the default half-size formula is kept.
        if(Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 1e-5)
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));

        if(Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 1e-5)
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));

        // For a shape inside a parent sheet, the position and size are expressed as fractions of
        // the parent's cells so they follow parent resizing. A near-zero parent dimension leaves
        // the formula empty rather than dividing by it.
        if(parentId != 0) {
            if(parentWidth > 1e-5) {
                xPinXFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }
            if(parentHeight > 1e-5) {
                xPinYFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }

        // A connection point definition overrides the parent-relative pin formulas just built and
        // adds its begin and end cells.
        if(getConnPointDef(shape, -1)) {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;

            xCustomTagsContent +=  _beginXYEndXYDef;
        }

        String transparent = "";
        if(shape.Transparent != 0) {
            // Transparency is stored on a 0 to 255 scale and written as a fraction, so 128 becomes
            // about 0.502.
            String transpVal = getTrueFloatValStr(shape.Transparent  / 255.0);
            transparent = String.format("   <Cell V=\"%s\" N=\"Transparency\"/>", transpVal);
        }

        if (shape instanceof PhxImage) {
            PhxImage image = (PhxImage) shape;
            // 50 is the neutral contrast and brightness value and 1 is the neutral gamma. Only
            // values that differ from these are emitted, divided by 100 to give a fraction.
            if (!SchemeUtils.isEqual(image.Contrast, 50.0)) xCustomTagsContent += String.format("<Cell N=\"Contrast\" V=\"%s\"/>", image.Contrast / 100.0);
            if (!SchemeUtils.isEqual(image.Brightness, 50.0)) xCustomTagsContent += String.format("<Cell N=\"Brightness\" V=\"%s\"/>", image.Brightness / 100.0);
            if (!SchemeUtils.isEqual(image.Gamma, 1.0)) xCustomTagsContent += String.format("<Cell N=\"Gamma\" V=\"%s\"/>", Double.valueOf(image.Gamma));
        }

        if (shape.emText() && shape.EmbeddedText.Inscribe) {
            StringBuilder sb = new StringBuilder();
            fillEmStyle(shape.EmbeddedText, sb);
            addEm(shape.EmbeddedText, sb);
            xCustomTagsContent += sb;
        }

        xCurrentPart.append(String.format(
                getVisioPagesPageImageTemplate(),
                _shapeCount, getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xImgOffsetX), xImgOffsetXFStr, getTrueFloatValStr(xImgOffsetY), xImgOffsetYFStr,
                getTrueFloatValStr(xImgWidth), xImgWidthFStr, getTrueFloatValStr(xImgHeight), xImgHeightFStr,
                getTrueFloatValStr(xAngle),
                xLayerIndex, xCustomTagsContent, transparent, compressionTypeStr, xRelIndex
            ));
    }

    private void writeRectangle(Rectangle rectangle, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if(_relationshipTestMode) {
            if(rectangle.ContainerID != 0) _relationshipHashTable.put(rectangle.ID, _shapeCount);
            return;
        }

        double[] points = rectangle.getRectPoints();
        double angle = rectangle.TransProps == null ? 0 : rectangle.TransProps.Angle;
        // Rotation is passed separately to writeAsPolygon, so points are transformed without it
        if (angle != 0) rectangle.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(rectangle), points);

        // The odd entries hold Y values, so negating them flips the Y axis to page orientation.
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        writeAsPolygon(rectangle, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) rectangle.TransProps.Angle = angle;
    }

    private void writeGuide(Guide shape, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if(_relationshipTestMode) {
            return;
        }
        if(_useMasterPart) return;
        if(_curInsert != null && _usePageMasterDefMode) return;

        // Direct equal to 1 marks a guide rotated by 90 degrees. Any other value is treated as
        // horizontal.
        double angle = shape.Direct == 1 ?  Math.PI / 2 : 0;
        // Guides always span the full page width, whatever the guide's own size.
        String strWidth = "" + _pageWidth;
        String strHalfWidth = "" + _pageWidth / 2;

        int xLayerIndex = getLayerIndex(shape);

        ShapeStyle xShapeStyle = new ShapeStyle();
        StringBuilder xCurrentPart = _visioPagesPage1Part;

        fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        xCurrentPart.append(
                String.format(
               getShapePageGuideTemplate(),
                _shapeCount, xShapeStyle.pinX, xShapeStyle.pinY, strWidth, strHalfWidth,
                angle, xLayerIndex,
                xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, "0",  xShapeStyle.transparentBorder,
                strWidth
            )
        );
    }

    private String getMastersXmlContent(PhxGraphicInsert shape, int relIdx) {
        // Fresh random ids are generated on every call, so repeated exports of the same master
        // never produce identical ids.
        String xBaseId = UUID.randomUUID().toString();
        String xUniqueId = UUID.randomUUID().toString();

        String xName = shape.StringProps != null && shape.StringProps.Caption != null && !shape.StringProps.Caption.isEmpty()
                ? shape.StringProps.Caption
                : shape.SourceName;

        // A missing name falls back to a numbered default, while NameU always uses the numbered
        // "Element" form.
        if(Strings.isVoid(xName)) xName = "Примитив" + relIdx;
        xName = correctText(xName);

        String xNameU = "Element" + relIdx;

        return String.format(getMasterTemplate(), xBaseId, xUniqueId, xName, xNameU, relIdx, relIdx);
    }

}
