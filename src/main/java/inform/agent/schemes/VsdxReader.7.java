package inform.agent.schemes;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class VsdxReader {
    private SchemeEngine engine;

    /**
     * Copies the reflection, glow, soft-edge and shadow cells of the shape onto the block. Lengths
     * are converted to millimetres and fractions to percentages.
     */
    private static void convertEffects(VsdxShape shape, BaseGraphic block) {
        // ------------------------------- Reflection -------------------------------------------------
        int reflectionTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getReflectionTrans(), shape);
        int reflectionSize = (int) VsdxUtils.convertFromRealToPercent(shape.getReflectionSize(), shape);
        double reflectionBlur = inchToMM(shape.getReflectionBlur(), shape);
        double reflectionDist = inchToMM(shape.getReflectionDist(), shape);
        block.ReflectionEffect = new Reflection(reflectionTrans, reflectionSize, reflectionBlur, reflectionDist);
        // -------------------------------- Glow ------------------------------------------------------
        Color glowColor = shape.getVsdx().parseNullableColor(shape.getGlowColor()).orElse(SchemeUtils.Colors.NONE);
        double glowSize = inchToMM(shape.getGlowSize(), shape);
        int glowColorTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getGlowColorTrans(), shape);
        block.GlowEffect = new Glow(glowColor, glowSize, glowColorTrans);

        // -------------------------------- Soft Edges ------------------------------------------------
        double softEdgesSize = inchToMM(shape.getSoftEdgesSize(), shape);
        block.SoftEdgesEffect = new SoftEdges(softEdgesSize);

        // -------------------------------- Shadow -----------------------------------------------------
        Color shdwForegnd = shape.getVsdx().parseColor(shape.getShdwForegnd());
        int shdwForegndTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getShdwForegndTrans(), shape);
        double shapeShdwOffsetX = inchToMM(shape.getShapeShdwOffsetX(), shape);
        double shapeShdwOffsetY = inchToMM(shape.getShapeShdwOffsetY(), shape);
        int shapeShdwType = (int) VsdxUtils.convertDouble(shape.getShapeShdwType(), shape);
        // The oblique angle is converted from radians to degrees, so pi/4 becomes 45.
        double ShapeShdwObliqueAngle = VsdxUtils.convertDouble(shape.getShapeShdwObliqueAngle(), shape) * 180 / Math.PI;
        int ShapeShdwScaleFactor = (int) VsdxUtils.convertFromRealToPercent(shape.getShapeShdwScaleFactor(), shape);
        double shapeShdwBlur = inchToMM(shape.getShapeShdwBlur(), shape);

        // The shadow offset is passed to the shadow factories as an angle and a distance rather
        // than as X and Y values.
        VsdxUtils.PolarPoint shadowPos = VsdxUtils.convertCartesianToPolar(shapeShdwOffsetX, shapeShdwOffsetY);
        // Black, opaque, with no offset, no scale and no blur is treated as having no shadow,
        // whatever the shadow type is.
        if (shdwForegnd.equals(Color.BLACK) && shdwForegndTrans == 0 && shapeShdwOffsetX == 0 && shapeShdwOffsetY == 0 &&
                ShapeShdwScaleFactor == 0 && shapeShdwBlur == 0){
            block.ShadowEffect = Shadow.NO_EFFECT;
        } else {
            // Only types 1, 2 and 3 produce a shadow. Only the perspective shadow uses the oblique
            // angle, and the inner shadow ignores the scale factor.
            switch (shapeShdwType){
                case 1: //outer
                    block.ShadowEffect = Shadow.createOuterShadow(shdwForegnd, shdwForegndTrans, ShapeShdwScaleFactor,
                            shapeShdwBlur, shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                case 2: //Perspective
                    block.ShadowEffect = Shadow.createPerspectiveShadow(shdwForegnd, shdwForegndTrans, ShapeShdwScaleFactor,
                            shapeShdwBlur,  shadowPos.getDegrees(), shadowPos.getLength(), ShapeShdwObliqueAngle);
                    break;
                case 3: //Inner
                    block.ShadowEffect = Shadow.createInnerShadow(shdwForegnd, shdwForegndTrans, shapeShdwBlur,
                            shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                default:
                    block.ShadowEffect = Shadow.NO_EFFECT;
            }
        }
    }

    private SchemePageLayout convertPageLayout(VsdxPage page){
        //scaling:
        double pageScale = VsdxUtils.convertDouble(page.getPageScale(), null);
        double drawingScale = VsdxUtils.convertDouble(page.getDrawingScale(), null);
        if (drawingScale == 0) drawingScale = 1;
        // Page scale is the page-to-drawing ratio. If either value is within FloatTolerance of
        // zero, 1 is used instead, which avoids dividing by zero or getting a zero scale. For
        // example, a page scale of 1 and a drawing scale of 100 give 0.01.
        double valuePageScale = (Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance) ?
                Math.abs(pageScale / drawingScale) : 1;
        if (valuePageScale == 0 ) valuePageScale = 1;
        //sizes:
        double pageWidth = 25.4 * VsdxUtils.convertDouble(page.getPageWidth(), null);
        double pageHeight = 25.4 * VsdxUtils.convertDouble(page.getPageHeight(), null);
        // A page with no size at all falls back to A4 in millimetres, with width and height
        // swapped for landscape.
        if (pageWidth == 0 && pageHeight == 0){
            if (page.isLandscape()){
                pageWidth = 297; pageHeight = 210;
            } else {
                pageWidth = 210; pageHeight = 297;
            }
        }
        //rescale
        pageWidth = valuePageScale * pageWidth;
        pageHeight = valuePageScale * pageHeight;
        //from Page Properties (Page Setup):
        String paperKind = page.getPaperKind();
        String printPageOrientation = page.getPrintPageOrientation();
        // Missing Page Setup values are taken from the page's fill style. Values already present
        // on the page are never overwritten.
        if (paperKind == null || printPageOrientation == null) {
            Vsdx vsdx = page.getVsdx();
            if (vsdx != null && vsdx.styles != null) {
                VsdxStyle fillStyle = (page.getFillStyle() != null && !page.getFillStyle().isEmpty()) ? vsdx.styles.get(page.getFillStyle()) : null;
                if (fillStyle != null && fillStyle.cellValues != null){
                    if (paperKind == null) paperKind = fillStyle.cellValues.get("PaperKind");
                    if (printPageOrientation == null) printPageOrientation = fillStyle.cellValues.get("PrintPageOrientation");
                }
            }
        }
        // A recognised paper kind replaces the computed size, including the rescaled size. When it
        // is not recognised, the method returns null and the computed size stays.
        BaseGraphic.RealPoint paperSize = VsdxUtils.convertPaperSize(paperKind);
        if (paperSize != null){
            pageWidth = paperSize.getX();
            pageHeight = paperSize.getY();
        }

        // The layout becomes active when the scale is not 1, when there is a positive page size,
        // or when any margin differs from 10 mm.
        SchemePageLayout layout = new SchemePageLayout();
        //scale
        if (!SchemeUtils.isEqual(valuePageScale, 1)) {
            layout.setActive(true);
            // The scale is turned into an integer in millionths so it can be matched exactly; a
            // scale of 0.001 gives 1000 and a scale of 1 gives 1000000. Any value not in the list
            // falls through with preScale left at -1.
            int scaleInt = (int) (valuePageScale * 1000000);
            byte preScale = -1;
            switch (scaleInt){
                case 1000: preScale = 0; break;
                case 2000: preScale = 1; break;
                case 5000: preScale = 2; break;
                case 10000: preScale = 3; break;
                case 20000: preScale = 4; break;
                case 40000: preScale = 5; break;
                case 50000: preScale = 6; break;
                case 100000: preScale = 7; break;
                case 200000: preScale = 8; break;
                case 400000: preScale = 9; break;
                case 500000: preScale = 10; break;
                case 1000000: preScale = 11; break;
                case 10000000: preScale = 12; break;
                case 20000000: preScale = 13; break;
                case 50000000: preScale = 14; break;
            }
            // A listed scale is stored as a preset index with scale type 1. Any other scale is
            // stored with type 2 as its reciprocal, so a scale of 0.25 is saved as 4.
            if (preScale >= 0){
                layout.setScalePageType((byte) 1);
                layout.setScalePage(preScale);
            } else {
                layout.setScalePageType((byte) 2);
                layout.setScaleFloat(1 / valuePageScale);
            }
        }
        //Orientation
        if (pageWidth > 0 && pageHeight > 0) {
            layout.setActive(true);
            boolean portrait = pageWidth < pageHeight;
            // An explicit print orientation of "1" or "2" overrides the orientation inferred from
            // the page's width and height.
            if ("1".equals(printPageOrientation)) portrait = true;
            else if ("2".equals(printPageOrientation)) portrait = false;
            layout.setPortrait(portrait);
            //Size
            int w = (int) Math.round(pageWidth);
            int h = (int) Math.round(pageHeight);
            // The smaller and larger sides are compared, so the format match works in either
            // orientation; a page of 297 by 210 mm matches the same entry as 210 by 297.
            int v1 = (w < h) ? w : h;
            int v2 = (w < h) ? h : w;
            int format = 0;
            // These pairs are A-series paper sizes in whole millimetres after rounding. Any other
            // size keeps format 0 and writes its explicit width and height.
            if (v1 == 26 && v2 == 37) format = 11;
            else if (v1 == 37 && v2 == 52) format = 10;
            else if (v1 == 52 && v2 == 74) format = 9;
            else if (v1 == 74 && v2 == 105) format = 8;
            else if (v1 == 105 && v2 == 148) format = 7;
            else if (v1 == 148 && v2 == 210) format = 6;
            else if (v1 == 210 && v2 == 297) format = 5;
            else if (v1 == 297 && v2 == 420) format = 4;
            else if (v1 == 420 && v2 == 594) format = 3;
            else if (v1 == 594 && v2 == 841) format = 2;
            else if (v1 == 841 && v2 == 1189) format = 1;
            layout.setFormat(format);
            if (format == 0){
                layout.setWidth(w);
                layout.setHeight(h);
            }
        }
        //Margins
        VsdxStyle noStyle = (page.getVsdx() != null && page.getVsdx().styles != null) ? page.getVsdx().styles.get("0") : null;
        Map<String, String> defValues = (noStyle == null) ? null : noStyle.cellValues;

        // Margins are converted from inches to millimetres and rounded up. For example, 0.5 inch
        // gives 12.7, which becomes 13. Any margin other than 10 mm marks the layout as active.
        int margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageLeftMargin() == null && defValues != null) ? defValues.get("PageLeftMargin") : page.getPageLeftMargin(), null));
        layout.setLeftField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageRightMargin() == null && defValues != null) ? defValues.get("PageRightMargin") : page.getPageRightMargin(), null));
        layout.setRightField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageTopMargin() == null && defValues != null) ? defValues.get("PageTopMargin") : page.getPageTopMargin(), null));
        layout.setTopField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageBottomMargin() == null && defValues != null) ? defValues.get("PageBottomMargin") : page.getPageBottomMargin(), null));
        layout.setBottomField(margin);
        if (margin != 10) layout.setActive(true);
        return layout;
    }

    /**
     * Returns null when there is no foreign data, when the data is empty, or when it is neither
     * EMF nor WMF. WMF parsing also needs the foreign-data extents.
     */
    private PhxImage convertEmfImage(VsdxShape shape) throws IOException {
        if (shape == null || shape.getForeignData() == null) return null;
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) return null;
        PhxImage image = null;
        if (EmfReader.isEmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseEmfImage(bytes);
        } else if (EmfReader.isWmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseWmfImage(bytes, shape.getForeignData().getExtentX(), shape.getForeignData().getExtentY());
        }
        return image;
    }

    /**
     * Returns false when there is no data, when parsing fails, or when the data is neither EMF nor
     * WMF. On success, emf.Objects is replaced with a list that holds only the parsed image.
     */
    private boolean convertEmf(GraphicBlock emf, VsdxShape shape) throws IOException {

        if (shape == null || shape.getForeignData() == null) return false;
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) return false;

        if (EmfReader.isEmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            PhxImage image = emfReader.parseEmfImage(bytes);
            if (image == null) return false;
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        } else if (EmfReader.isWmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            PhxImage image = emfReader.parseWmfImage(bytes, shape.getForeignData().getExtentX(), shape.getForeignData().getExtentY());
            if (image == null) return false;
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        }
        if (emf.Objects == null || emf.Objects.isEmpty()) return false;
        int cnt = emf.Objects.size();
        for (int i = 0; i < cnt; i++){
            BaseGraphic bg = emf.Objects.get(i);
            bg.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            boolean isPolyline = false;
            // Only an open polyline is flagged as a polyline here, since a Polygon is also a
            // Polyline.
            if (bg instanceof Polyline){
                isPolyline = bg instanceof Polygon ? false : true;
            }
            convertGluePoints(shape, bg, false, isPolyline);
        }
        emf.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
        // The parsed extent is scaled to the shape size in millimetres. For example, a 50 mm wide
        // picture in a 100 mm shape gives a scaleX of 2.
        double ptX = emf.MaxPtX - emf.MinPtX;
        double ptY = emf.MaxPtY - emf.MinPtY;
        BaseGraphic.RealPoint shapeSizeMM = shape.getShapeSizeMM();
        double scaleX = shapeSizeMM.X / ptX;
        double scaleY = shapeSizeMM.Y / ptY;
        emf.OrgX = 0;
        emf.OrgY = 0;
        if (scaleX != 1 && scaleY != 1){
            if (emf.TransProps == null) emf.TransProps = new TransformProps();
            emf.TransProps.ScaleX = scaleX;
            emf.TransProps.ScaleY = scaleY;
            // Line widths are scaled by the mean of the two axis scales. A width of -1 is left
            // unchanged.
            double scaleXY = (scaleX + scaleY) / 2;
            int cnt1 = emf.Objects.size();
            for (int i = 0; i < cnt1; i++){
                BaseGraphic bg = emf.Objects.get(i);
                if (bg instanceof BaseShape){
                    BaseShape bs = (BaseShape) bg;
                    if (bs.lWidth != -1) bs.lWidth *= scaleXY;
                }
            }
        }
        return true;
    }

    private String getPageInfo(VsdxPage page){
        assert (page != null);
        return ((page.getName() == null) ? "" : page.getName()) + " (ID=" + page.getID() +") ";
    }

    private String getMasterInfo(VsdxMaster master){
        assert (master != null);
        return (master.Name == null ? "" : master.Name) + " (ID=" + master.ID +") ";
    }

    /**
     * The result always begins with the shape id, even when it is null. The name and id are
     * appended in brackets only when the shape path is found and there is either a name or a
     * graphic.
     */
    private String getShapeInfo(VsdxPage page, String vsdxShape, BaseGraphic shape){
        StringBuilder sb = new StringBuilder();
        sb.append(vsdxShape);
        if (vsdxShape != null && page != null){
            VsdxShape[] findShapePath = page.findShapePath(vsdxShape);
            if (findShapePath != null && findShapePath.length > 0){
                // The last entry of the path is the shape itself.
                VsdxShape s = (findShapePath[findShapePath.length - 1]);
                String name = ((s != null && s.getName() != null) ? s.getName() : "");
                if (name.isEmpty() == false || shape != null) {
                    sb.append(" (").append(name);
                    if (shape != null) {
                        sb.append(" id=").append((long) shape.ID);
                    }
                    sb.append(')');
                }
            }
        }
        return sb.toString();
    }

}
