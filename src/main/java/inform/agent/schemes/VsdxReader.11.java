package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

public class VsdxReader {

    /** Флаг, что читается чертеж формата *.vsdx из ресурсов **/
    private boolean isEmbeddingsVsdx = false;

    /** Внешний ключ владельца читаемого чертежа **/
    private double userId = 0;

    /** Время модификации читаемого чертежа **/
    private double modifiedTime;

    private boolean currentLayerColor;

    /** текущий масштаб страницы (только при чтении страницы) **/
    private double currentPageScale,
        /** Коэффициент масштабирования **/
        koefScale = 1;

    /** ID слоя, к которому относится текущая страница **/
    private double currentLayerID;

    private SchemeEngine engine;

    private void addTextToMaster(VsdxShape shape, GraphicBlock parent) {
        if (shape == null || parent == null || parent.Objects == null || parent.Objects.isEmpty())
            return;

        if (shape.isInvalidConverting()) return;

        // Подавление лишнего атрибута во всех блоках
        if (parent.Objects.stream().anyMatch(bg0 -> bg0 instanceof AttributeDef))
            return;

        // A lone open polyline with at most four vertices gets no attribute, which rules out a
        // single line or a simple path.
        if (parent.Objects.size() == 1) {
            BaseGraphic bg = parent.Objects.get(0);
            if (bg instanceof Polyline && !(bg instanceof Polygon || bg instanceof Region)
                    && ((Polyline)bg).getVerticesCount() <= 4)
                return;
        }

        AttributeDef lAtt = new AttributeDef();

        VsdxCharacter shapeCharacter = shape.getCharacter(shape.getPreferredCharacterIX());
        String lFontName = shapeCharacter.getFont();
        final double lFontSize = VsdxUtils.convertDouble(shapeCharacter.getSize(), shape);
        byte lFontStyle = (byte) (int) VsdxUtils.convertDouble(shapeCharacter.getStyle(), shape);
        byte lfStyle = 0;
        // Bits 1, 2 and 4 of the source style are copied as they stand; strikethrough from the
        // separate field is added as bit 8.
        if ((lFontStyle & 1) == 1) {
            lfStyle |= 1;
        }
        if ((lFontStyle & 2) == 2) {
            lfStyle |= 2;
        }
        if ((lFontStyle & 4) == 4) {
            lfStyle |= 4;
        }
        if ("1".equals(shapeCharacter.getStrikethru())) {
            lfStyle |= 8;
        }

        final double lFontScale = VsdxUtils.convertDouble(shapeCharacter.getFontScale(), shape);
        Color lFontColor = currentLayerColor ? null : shape.parseColor(shapeCharacter.getColor());

        lAtt.setCaption("Атрибут 1");
        lAtt.setEngine(engine);
        lAtt.ID = Core.generateId();

        // Embedded drawings use the fixed coefficient; page drawings use the scale of the page
        // being read.
        final double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        // Font height in mm at drawing scale, rounded to 0.1. Example: 0.1 inch at scale 1 is 2.54
        // mm, which rounds to 2.5.
        final double lFontHeight = SchemeUtils.roundWithTol(currentScale * SchemeUtils.inchToMM(lFontSize), 0.1, false);
        if (lFontHeight > 0) {
            lAtt.lfHeight = lFontHeight;
        }
        // A font scale outside 0.01..6 keeps the default WidthScale.
        if (lFontScale >= 0.01 && lFontScale <= 6) {
            lAtt.WidthScale = lFontScale;
        }
        lAtt.Lines = new Paragraph.Lines();
        lAtt.Lines.Engine = engine;
        if (lFontName != null) {
            lAtt.Lines.FontName = lFontName;
        }
        lAtt.Lines.FontSize =  SchemeUtils.inchToPT(lFontSize);
        lAtt.Lines.FontStyle = lfStyle;
        lAtt.Lines.FontColor = lFontColor;

        lAtt.Align = 2;

        lAtt.LayerID = currentLayerID;

        boolean isTextTransformRow = shape.hasTextTransform();

        BaseGraphic.RealPoint lSize = shape.getShapeSizeMM();
        BaseGraphic.RealPoint lTextSize = isTextTransformRow ? new BaseGraphic.RealPoint(inchToMM(shape.getTxtWidth(), shape), inchToMM(shape.getTxtHeight(), shape)) : new BaseGraphic.RealPoint(lSize);

        RectTextLine line = new RectTextLine();
        // A single blank line so the font can be applied and the line sized before any real text
        // is set.
        line.Text = " ";
        lAtt.Lines.add(line);
        lAtt.Lines.applyFontToLines();

        // Height of the attribute: width scale times 1.3 x font height, or 5 mm when no height was
        // set. Example: lfHeight 4, WidthScale 1 gives 5.2. Its half becomes SideX.
        final double lAttSideY = lAtt.WidthScale * (lAtt.lfHeight > 0 ? 1.3 * lAtt.lfHeight : 5);
        lAtt.SideX = lAttSideY / 2;
        line.SideX = lAtt.SideX;
        line.SideY = lAtt.SideY;

        // Трансформация текста из вертикального положения к точке выбора
        if (isTextTransformRow) {
            lAtt.genDistRadius(true);
            final double lTextPinX = VsdxUtils.convertDouble(shape.getTxtPinX(), shape);
            final double lTextPinY = VsdxUtils.convertDouble(shape.getTxtPinY(), shape);
            final double lTextLocX = VsdxUtils.convertDouble(shape.getTxtLocPinX(), shape);
            final double lTextLocY = VsdxUtils.convertDouble(shape.getTxtLocPinY(), shape);
            // TxtPin minus TxtLocPin gives the text box corner in the shape; adding half the text
            // size gives its centre in mm.
            double lTextX = SchemeUtils.inchToMM(lTextPinX - lTextLocX) + 0.5 * lTextSize.X;
            double lTextY = SchemeUtils.inchToMM(lTextPinY - lTextLocY) + 0.5 * lTextSize.Y;

            VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(shape, lSize, null, false);
            AffineTransform TM = props.genTransform(true, true, true, true);

            double[] pt = new double[2];
            // Text centre relative to the shape centre, with Y flipped, so the shape transform
            // maps it to page coordinates. Subtracting the parent origin then makes it relative to
            // the block.
            pt[0] = lTextX - 0.5 * lSize.X;
            pt[1] = -lTextY + 0.5 * lSize.Y;
            pt = SchemeEngine.MulPointsTM(TM, pt);
            pt[0] -= parent.OrgX;
            pt[1] -= parent.OrgY;

            BiPredicate<Double, Double> SnapToParent = (PtX, PtY) -> {
                // Расчёт угла относительно МСК блока
                int lAxis = (int) ((Math.round(props.Angle / 90) % 4));

                lAtt.OrgX = PtX;
                // Расчёт смещения по высоте
                final boolean lHorz = lAxis == 0 || lAxis == 2;
                final double lMinPtX = parent.MinPtX, lMinPtY = parent.MinPtY, lMaxPtX = parent.MaxPtX, lMaxPtY = parent.MaxPtY;
                final double lSidesX = lMaxPtX - lMinPtX, lSidesY = lMaxPtY - lMinPtY;
                double lOrgY;
                if (lHorz) {
                    final double tol = 1e-06;
                    // Returns false when the point and the text fit inside the parent's box with a
                    // 1e-06 margin; the caller then marks the attribute as inscribed instead of
                    // snapping it.
                    if (tol + Math.abs(PtY) < 0.5 * lSidesY && tol + lAttSideY < lSidesY
                            && tol + lAttSideY < lSidesX) return false;

                    // A point outside the parent puts the text outside the parent's bounding box:
                    // below it when the point is under the origin (shifted down by the text
                    // height), otherwise on the top edge.
                    lOrgY = PtY < 0 ? -0.5 * lSidesY - lAttSideY : 0.5 * lSidesY;
                    if (lAxis == 2) lOrgY += lAttSideY;
                } else {
                    lOrgY = 0.5 * lAtt.SideX;
                    if (lAxis == 1) lOrgY = -lOrgY;
                }
                lAtt.OrgY = lOrgY;

                // угол поворота
                if (lAxis != 0) {
                    if (lAtt.TransProps == null) {
                        lAtt.TransProps = new TransformProps();
                    }
                    lAtt.TransProps.Angle = lAxis * 90;
                }

                return true;
            };

            if (!SnapToParent.test(pt[0], pt[1])) {
                lAtt.Inscribe = true;
            }
        } else {
            // Без трансформации считаем, что текст вписан в примитив
            lAtt.Inscribe = true;
        }

        // Inscribed text follows the primitive's box, so it must not resize itself.
        if (lAtt.Inscribe) {
            lAtt.AutoSize = false;
        }

        parent.Objects.add(lAtt);
    }

    private static BufferedImage getTransformedImage(BufferedImage image, double scaleX, double scaleY, double tX, double tY){
        if (image == null)
            return null;

        AffineTransform transform = new AffineTransform();
        // The scale is applied before the translate, so the translation is in scaled units. The
        // result keeps the source dimensions, so scaled content beyond them is lost.
        if (scaleX != 1 || scaleY != 1)
            transform.scale(scaleX, scaleY);

        if (tX != 0 || tY != 0)
            transform.translate(tX, tY);

        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());

        op.filter(image, result);

        return result;
    }

    private PhxImage convertBitmapShape(VsdxShape shape, BaseGraphic.RealPoint sizeShape) {
        if (shape == null || shape.getForeignData() == null) {
            return null;
        }
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        // Размеры битмапа в мм.
        final double imgWidth = inchToMM(shape.getImgWidth(), shape);
        final double imgHeight = inchToMM(shape.getImgHeight(), shape);

        if (imgWidth == 0 || imgHeight == 0) return null;

        // Смещения битмапа от точки вставки в мм.
        final double imgOffsetX = inchToMM(shape.getImgOffsetX(), shape);
        final double imgOffsetY = inchToMM(shape.getImgOffsetY(), shape);

        assert sizeShape != null;

        BiPredicate<Double, Double> IsEqual = (value1, value2) -> Double.compare(value1, value2) == 0;

        PhxImage image = new PhxImage();
        image.setEngine(engine);

        boolean needTransform = false;
        // если на вход пришли нулевые значения, то данные некорректны - точно трансформировать будет неправильно
        if (!IsEqual.test(sizeShape.X, 0d) && !IsEqual.test(sizeShape.Y, 0d) && !IsEqual.test(imgWidth, 0d) && !IsEqual.test(imgHeight, 0d))
            // Если размеры рисунка не совпадают с размерами примитива
            needTransform = !IsEqual.test(imgWidth, sizeShape.X) || !IsEqual.test(imgHeight, sizeShape.Y) ||
                    // или ширина рисунка равна ширине примитива, но рисунок смещён по X
                    IsEqual.test(imgWidth, sizeShape.X) && !IsEqual.test(imgOffsetX, 0d) ||
                    // или высота рисунка равна высоте примитива, но рисунок смещён по Y
                    IsEqual.test(imgHeight, sizeShape.Y) && !IsEqual.test(imgOffsetY, 0d);

        if (!needTransform) {
            String imageType;
            if (shape.getForeignData().hasAttribute("CompressionType")) {
                imageType = shape.getForeignData().getAttribute("CompressionType");
            } else {
                imageType = "BMP";
            }
            // Only JPEG and PNG are kept as the original bytes. Any other type, including the BMP
            // default, is re-encoded to PNG further down.
            image.StoreImage = "JPEG".equalsIgnoreCase(imageType) || "JPG".equalsIgnoreCase(imageType) ||"PNG".equalsIgnoreCase(imageType);
            if (image.StoreImage) {
                image.Content = bytes;
            }
        }

        BufferedImage bmp = null;
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            bmp = ImageIO.read(inputStream);
        } catch (IOException ex) {
            final String message = "Ошибка при получении контента картинки";
            Core.logger.error(message, ex);
            putStateLog(message + ": " + ex.getMessage());
        }

        if (bmp == null) {
            return null;
        }

        bmp = SchemeUtils.transformImageToABGR(bmp);

        if (needTransform) {
            // Для корректной отрисовки может потребоваться обрезка битмапа
            // размеры битмапа больше примитива и смещение на -X/-Y (либо размеры/смещение Х/У меньше 0)
            if (imgOffsetX < 0) image.LeftCropPercentage = -imgOffsetX / imgWidth;
            if (sizeShape.X - imgOffsetX < imgWidth) image.RightCropPercentage = 1 - (sizeShape.X - imgOffsetX) / imgWidth;

            // Для трансформации битмапа может потребоваться изменение Width/Height/OrgX/OrgY графического примитива
            if (imgOffsetX > 0) {
                sizeShape.X -= imgOffsetX;
                image.OrgX += imgOffsetX;
                if (sizeShape.X > imgWidth) {
                    sizeShape.X = imgWidth;
                }
            } else if (sizeShape.X - imgOffsetX > imgWidth) {
                sizeShape.X = imgWidth + imgOffsetX;
            }

            // аналогично, если размеры битмапа больше примитива и смещение на -X/-Y (либо размеры и смещение Х/У меньше 0)
            if (imgOffsetY < 0) image.BottomCropPercentage = -imgOffsetY / imgHeight;
            if (sizeShape.Y - imgOffsetY < imgHeight) image.TopCropPercentage = 1 - (sizeShape.Y - imgOffsetY) / imgHeight;

            if (imgOffsetY > 0) {
                sizeShape.Y -= imgOffsetY;
                // Y moves down here, while X moves right, so the vertical offset is subtracted
                // from the origin.
                image.OrgY -= imgOffsetY;
                if (sizeShape.Y > imgHeight) {
                    sizeShape.Y = imgHeight;
                }
            } else if (sizeShape.Y - imgOffsetY > imgHeight) {
                sizeShape.Y = imgHeight + imgOffsetY;
            }
        }

        if (bmp != null) {
            image.Bmp = SchemeUtils.getImagePixels24(bmp);
            image.BmpHeight = bmp.getHeight();
            image.BmpWidth = bmp.getWidth();
            if (image.Bmp != null) {
                image.ImageSize = image.Bmp.length;
            }

            // Content is null unless the original bytes were kept, so transformed or unsupported
            // images are stored as PNG.
            if (image.Content == null) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    ImageIO.write(bmp, "PNG", outputStream);
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                } catch (Exception ex) {
                    final String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error(message, ex);
                    putStateLog(message + ": " + ex.getMessage());
                }
            }
        }

        image.SideX = sizeShape.X;
        image.SideY = sizeShape.Y;

        image.initClipPoints();
        return image;
    }

    private BufferedImage correctShiftCut(BufferedImage image, int offX, int offY, int cutW, int cutH) {
        if (image == null)
            return null;
        final int w = image.getWidth(), h = image.getHeight();
        // The image is returned as is when no shift is needed and it fits in the cut size.
        // Otherwise it is copied into a cutW x cutH canvas filled with -1, which is opaque white
        // in ARGB, and shifted by the negative offsets. The source plus the shift must fit in the
        // cut size, or the index goes out of bounds.
        if (offX >= 0 && offY >= 0 && w >= cutW && h >= cutH)
            return image;
        int[] imgPixels = image.getRGB(0, 0, w, h, null, 0, w);
        int[] pixels = new int[cutW * cutH];
        Arrays.fill(pixels, -1);
        BufferedImage result = new BufferedImage(cutW, cutH, image.getType());
        final int shiftX = offX < 0 ? -offX : 0, shiftY = offY < 0 ? -offY : 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[(y+shiftY)*cutW + x+shiftX] = imgPixels[y*w + x];
            }
        }
        result.setRGB(0, 0, cutW, cutH, pixels, 0, cutW);
        return result;
    }

    /** Повернуть заданый блок, убрав углы у его детей
     * @param block - Заданый блок
     * @param angle - угол, на который был повернут Block **/
    private void rotateWithoutChildren(GraphicBlock block, double angle) {
        if (angle == 0) return;

        assert block != null;
        // Rotates a point about the origin by angleDeg degrees, keeping its distance. The angle is
        // rebuilt from atan plus the x<0 reflection, so it covers the full circle.
        BiFunction<BaseGraphic.RealPoint, Double, BaseGraphic.RealPoint> rotatePoint = (point, angleDeg) -> {
            double x = point.X, y = point.Y,
                modV = Math.sqrt(x*x + y*y),
                angV;
            if (Math.abs(x) <= BaseGraphic.FloatTolerance) {
                angV = y >= 0 ? Math.PI / 2 : -Math.PI / 2;
            }
            else {
                // 0..PI/2
                angV = Math.atan(y / Math.abs(x));
            }
            if (x < 0) {
                // 0..PI
                angV = Math.PI - angV;
            }
            angV += angleDeg * Math.PI / 180;
            x = modV * Math.cos(angV);
            y = modV * Math.sin(angV);
            return new BaseGraphic.RealPoint(x, y);
        };

        if (block.TransProps == null)
            block.TransProps = new TransformProps();
        int cnt = block.Objects == null ? 0 : block.Objects.size();
        for (int i = 0; i < cnt; i++) {
            BaseGraphic obj = block.Objects.get(i);
            if (obj.TransProps == null)
                obj.TransProps = new TransformProps();
            // Each child loses the block's angle, and its origin is rotated back by the same
            // angle. The block then gains the angle itself, so the drawing looks the same but the
            // rotation sits on the block.
            obj.TransProps.Angle -= angle;

            if (Math.abs(obj.OrgX) > BaseGraphic.FloatTolerance || Math.abs(obj.OrgY) > BaseGraphic.FloatTolerance) {
                BaseGraphic.RealPoint p = rotatePoint.apply(new BaseGraphic.RealPoint(obj.OrgX, obj.OrgY), -angle);
                obj.OrgX = p.X;
                obj.OrgY = p.Y;
            }
        }
        // Bounds are recomputed from the children before the block angle changes.
        block.minMaxPt(false, true);
        block.TransProps.Angle += angle;
    }

    private boolean emptyText(String text){
        // Text made only of whitespace counts as empty.
        return text == null || text.replaceAll("\\s+", "").isEmpty();
    }

    public static BaseGraphic.RealPoint calcTextSize(Font font, String text) {
        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint();
        // A null font, null text or empty text gives a 0x0 size. The bounds use an identity
        // transform with antialiasing and fractional metrics on, so the size is in font units.
        if (font != null && text != null && !text.isEmpty()) {
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
            String fontName = null;
            try {
                fontName = font.getFontName();
                Rectangle2D stringBounds = font.getStringBounds(text, frc);
                p.X = stringBounds.getWidth();
                p.Y = stringBounds.getHeight();
            } catch (Throwable e) {
                throw new InformException("Ошибка вызова getStringBounds для шрифта " + fontName, e);
            }
        }
        return p;
    }
    /**
     * Установить внешний ключ владельца загружаемого чертежа
     * @param userId - внешний ключ владельца объектом чертежа
     */
    public void setUserId(double userId) {
        this.userId = userId;
        // Setting the owner also stamps the modification time with the current moment.
        modifiedTime = DateTime.currentDateTime();
    }

}
