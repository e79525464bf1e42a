package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import java.util.HashSet;
import java.util.Objects;

public class VsdxWriter
   {
   private void writeGraphicBlock(GraphicBlock block, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception
      {
      // This runs before the empty-object check, so in the relationship pass every contained block
      // maps to the current shape count, even if it writes nothing.
      if (this._relationshipTestMode == true && block.ContainerID != 0)
         _relationshipHashTable.put(block.ID, _shapeCount);

      StringBuilder xCurrentPart = null;
      // A block without objects produces no shape in either pass. Only the relationship mapping
      // above is recorded for it.
      if (block.Objects == null || block.Objects.isEmpty())
         return;

      HashSet<Integer> xHash = new HashSet<>();
      int xLayerIndex = this.getLayerIndex(block);
      StringBuilder xLayerMemberStr = new StringBuilder(); //хранит в себе номер слоя к которому относится данный примитив
      if (_relationshipTestMode == false)
         {
         xLayerMemberStr.append(xLayerIndex);
         }

      SchemeObject xObj = this._scheme.layerById(block.LayerID);
      // Layer fallback order: the block's own layer, then the current insert's layer, then the
      // cosmetic layer. If all three are missing, the block is skipped, and the message is logged
      // only outside the relationship pass.
      if (xObj == null)
         {
         if (this._curInsert != null)
            xObj = this._scheme.layerById(this._curInsert.LayerID);
         else
            xObj = this.getCosmeticLayer();

         if (xObj == null)
            {
            if (this._relationshipTestMode == false)
               Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
            return;
            }
         }

      BaseGraphic xBG = xObj.BG;

      // Layer membership is widened through fillLayerMemberStr only for page output from PhxLayer
      // layers. The set starts with the block's own layer index.
      if (this._relationshipTestMode == false && this._useMasterPart == false && xBG instanceof PhxLayer)
         {
         xHash.add(xLayerIndex);
         this.fillLayerMemberStr(block, xHash, xLayerMemberStr);
         }

      String xCustomTagsContent = "";
      double xWidth = 0;
      double xHeight = 0;
      double xLocPinX = 0;
      double xLocPinY = 0;
      double xPinX = 0;
      double xPinY = 0;
      String xPinXFStr = "";
      String xPinYFStr = "";
      String xWidthFStr = "";
      String xHeightFStr = "";
      String xLocPinXFStr = " F=\"Width*0.5\"";
      String xLocPinYFStr = " F=\"Height*0.5\"";
      double xAngle = 0;
      double xScaleX = 0;
      double xScaleY = 0;
      String xFlipXStr = null;
      String xFlipYStr = null;
      double parentWC = parentWidthCoeff;
      double parentHC = parentHeightCoeff;
      boolean heading90 = false;

      if(this._relationshipTestMode == false)
         {
         // The angle is normalized, negated and converted to radians. For example, 90 degrees
         // becomes -π/2 (about -1.5708).
         xAngle = -SchemeEngine.NormAngle(block.TransProps == null ? 0.0 : block.TransProps.Angle) * Math.PI / 180.0;
         double xCenterX = block.TransProps == null ? 0.0 : block.TransProps.CenterX;
         double xCenterY = block.TransProps == null ? 0.0 : block.TransProps.CenterY;
         xScaleX = block.TransProps == null ? 1.0 : block.TransProps.ScaleX;
         xScaleY = block.TransProps == null ? 1.0 : block.TransProps.ScaleY;
         double xSizeX = Math.abs(block.MaxPtX - block.MinPtX);
         double xSizeY = Math.abs(block.MaxPtY - block.MinPtY);
         if (this._useMasterPart == true && block == this._primBlock)
            xCustomTagsContent = String.format(getMargnsTemplate(), "0", "0", "0", "0");
         else
            {
            xCustomTagsContent = getShapeRelationshipContent(block);
            if (block.ID == _currentHeadingId)
               xCustomTagsContent += getContainerHeadingContent(_currentHeadingEdge);
         }

         double xLocPinXOffset = mmToInch(xCenterX) * parentWC * Math.abs(xScaleX);
         double xLocPinYOffset = mmToInch(xCenterY) * parentHC * Math.abs(xScaleY);
         xWidth = Math.abs(mmToInch(xSizeX)) * parentWC * Math.abs(xScaleX);
         xHeight = Math.abs(mmToInch(xSizeY)) * parentHC * Math.abs(xScaleY);
         // A heading block rotated by 270 degrees, on an edge other than 2 or 3, is laid out
         // turned, so the parent width and height coefficients swap for its size and pin offsets.
         heading90 = (parentId != 0 && block.ID == this._currentHeadingId && _currentHeadingEdge != 2 && _currentHeadingEdge != 3
                 && block.TransProps != null && SchemeUtils.isEqual(block.TransProps.Angle, 270.0));
         if (heading90)
            {
            xLocPinXOffset = mmToInch(xCenterX) * parentHC * Math.abs(xScaleX);
            xLocPinYOffset = mmToInch(xCenterY) * parentWC * Math.abs(xScaleY);
            xWidth = Math.abs(mmToInch(xSizeX)) * parentHC * Math.abs(xScaleX);
            xHeight = Math.abs(mmToInch(xSizeY)) * parentWC * Math.abs(xScaleY);
            }

         // LocPin is measured from the shape's centre and shifted by the scaled centre offset.
         // With width 2 in and an X offset of 0.5 in, LocPinX is 0.5. The Y offset is added
         // because the Y axis is flipped.
         xLocPinX = (xWidth / 2) - xLocPinXOffset;
         xLocPinY = (xHeight / 2) + xLocPinYOffset;
         // The pin is placed relative to the parent's centre, and Y is negated to match the page's
         // upward Y. With OrgX 25.4 mm, coefficient 1 and parent width 4 in, PinX is 3 in.
         xPinX = mmToInch(block.OrgX) * parentWidthCoeff + parentWidth / 2;
         xPinY = mmToInch(-block.OrgY) * parentHeightCoeff + parentHeight / 2;

         // The structure block written into a master is anchored at the origin.
         if (this._useMasterPart && block == this._primBlock)
            {
            xPinX = 0;
            xPinY = 0;
            }

         // A LocPin formula is written only for a real offset and a non-zero size. Otherwise the
         // default Width*0.5 / Height*0.5 stays and no division by zero occurs.
         if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 0.00001)
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
         if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 0.00001)
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
         xFlipXStr = xScaleX < 0.0 ? "1" : "0";
         xFlipYStr = xScaleY < 0.0 ? "1" : "0";

         // For nested shapes, the formulas tie position and size to the parent sheet, so resizing
         // the parent scales the child. For example, PinX 1 in inside a 4 in parent gives
         // Sheet.N!Width*0.25.
         if (parentId != 0)
            {
            if (parentWidth > 0.00001)
               {
               xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
               xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
               }
            if (parentHeight > 0.00001)
               {
               xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
               xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
               }
            // A turned heading takes its width from the parent's height and its height from the
            // parent's width, matching the swapped coefficients above.
            if (heading90)
               {
               if (parentHeight > 0.00001)
                  xWidthFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xWidth / parentHeight));
               if (parentWidth > 0.00001)
                  xHeightFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xHeight / parentWidth));
               }
            }//if (parentId != 0)

         // Glue defaults replace the pin formulas computed above and add begin/end cells, so they
         // must come after them.
         if (getConnPointDef(block, -1))
            {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;
            xCustomTagsContent += _beginXYEndXYDef;
            }

         }
      // In page-master definition mode, the children go into _pageMasterDef, optionally wrapped in
      // a group, and the method returns. Glue points, embedded text and attribute definitions are
      // not written in this mode.
      if (this._curInsert != null && this._usePageMasterDefMode == true)
         {
         int xActualParentId = parentId;
         boolean xUseGroup = false;

         if(this._relationshipTestMode == false)
            {
            xUseGroup = this.checkUseGroup(block);
            // When grouping, children refer to the group's own shape number instead of the
            // caller's parent.
            if (xUseGroup == true)
               xActualParentId = _shapeCount;

            if (xUseGroup == true)
               {
               _pageMasterDef.append(String.format(this.getShapeMasterGroupHeaderTemplate(), _shapeCount, _pageMasterDefID, getTrueFloatValStr(xPinX), xPinXFStr,
                       getTrueFloatValStr(xPinY), xPinYFStr, getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                       getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr, xCustomTagsContent));
               }
            }

         for (int i = 0; i < block.Objects.size(); i++)
            {
            if (block.Objects.get(i) instanceof AttributeRef || block.Objects.get(i) instanceof AttributeDef)
               continue;

            this.writeShape(block.Objects.get(i), xActualParentId, xWidth, xHeight, parentWC * Math.abs(xScaleX), parentHC * Math.abs(xScaleY));
            }

         if(this._relationshipTestMode == false)
            {
            if (xUseGroup == true)
               _pageMasterDef.append("</Shapes></Shape>");
            }
         return;
      }

      // Parameters of the library primitive replace the block's parameters only when it has some.
      Primitive prim = this._scheme.findPrimInLibsById(block.SourceID, block.LibID);
      if (prim != null)
         if (!prim.PrimParams.isEmpty())
            block.BlockParams = prim.PrimParams;

      if(this._relationshipTestMode == false)
         {
         xCustomTagsContent += this.getGluePointsContent(block, xPinX, xPinY, xLocPinX, xLocPinY);
         }

      if(this._relationshipTestMode == false)
         {
         if (this._useMasterPart == true)
            {
            // Master output always uses layer member "0", whatever was collected above.
            xCurrentPart = this._visioMastersMasterPart;
            xLayerMemberStr = new StringBuilder();
            xLayerMemberStr.append("0");
         }
         else
            xCurrentPart = this._visioPagesPage1Part;

         // This opens a group shape. Its "<Shapes>" and closing tags are appended at the end of
         // the method, so every early return must come before this point.
         xCurrentPart.append(String.format(this.getVisioPagesPageGroupMainTemplate(), _shapeCount, getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                 getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr, getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                 getTrueFloatValStr(xLocPinY), xLocPinYFStr, xFlipXStr, xFlipYStr, getTrueFloatValStr(xAngle), xLayerMemberStr, xCustomTagsContent,
                 getMasterPropertySectionContent(block)));

         if (block.emText())
            {
            if (block.EmbeddedText.Inscribe)
               {
               this.fillEmStyle(block.EmbeddedText, xCurrentPart);
               this.addEm(block.EmbeddedText, xCurrentPart);
               }
            else
               {
               // Non-inscribed text is written as a separate shape. Sizes are converted from mm to
               // inches (25.4 mm per inch).
               this.writeTextShape(block, parentId, Math.abs(block.MaxPtX - block.MinPtX) / 25.4, Math.abs(block.MaxPtY - block.MinPtY) / 25.4, parentWidthCoeff, parentHeightCoeff);
               }
            }

         xCurrentPart.append("<Shapes>");
         }

      // This captures this group's shape number before the children are written, so all of them
      // name this group as their parent.
      int xParentId = _shapeCount; // Применяется, например, для определения родительских контуров блока.

      // Attributes are skipped here. Visible definitions are written in the next loop, after the
      // geometry.
      for (int i = 0; i < block.Objects.size(); i++) // записываем содержимое блока
         {
         if (block.Objects.get(i) instanceof AttributeRef || block.Objects.get(i) instanceof AttributeDef)
            continue; // инорирование обработки аттрибутов в блоке
         // Inside a turned heading, the children get the swapped coefficients too.
         if (heading90)
            this.writeShape(block.Objects.get(i), xParentId, xWidth, xHeight, parentHC * Math.abs(xScaleX), parentWC * Math.abs(xScaleY));
         else
            this.writeShape(block.Objects.get(i), xParentId, xWidth, xHeight, parentWC * Math.abs(xScaleX), parentHC * Math.abs(xScaleY));
         }

      // Only AttributeDef objects with visible, non-empty text are written, and never into a
      // master. Symbol-font text is left out.
      if (block.Objects != null && !block.Objects.isEmpty())
         {
         int count = block.Objects.size();
         for (int i = 0; i < count; i++)
            {
            BaseGraphic bg = block.Objects.get(i);
            if (bg == null)
               continue;
            if (!(bg instanceof AttributeDef))
               continue;
            if (this._useMasterPart == true)
               continue;

            Attribute attr = (Attribute) bg;
            if (attr.invisible())
               continue;
            if (attr.getText().isEmpty())
               continue;

            RectTextLine line = (RectTextLine) attr.Lines.get(0);
            if (line.FontName.equalsIgnoreCase("symbol"))
               continue; // Avoid symbol writing

            // Fixed-size inscribed attributes are fitted into the block first, with the writer's
            // engine attached if none is set.
            if (attr.Inscribe == true && attr.AutoSize == false)
               {
                  if (attr.getEngine() == null)
                     attr.setEngine(this._engine);
                  attr.setInscribeExt(block, true, true, false);
               }
            // Outside the relationship pass, a non-inscribed attribute is never shrunk by a block
            // scale below 1. For example, a scale of 0.5 becomes 1, while 2 stays 2.
            double scaleX = this._relationshipTestMode==false && attr.Inscribe == false && xScaleX < 1.0 ? 1.0 : xScaleX;
            double scaleY = this._relationshipTestMode==false && attr.Inscribe == false && xScaleY < 1.0 ? 1.0 : xScaleY;
            this.writeShape(attr, xParentId, xWidth, xHeight, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
            }
         }

      // xCurrentPart is null in the relationship pass, so nothing is closed there.
      if(this._relationshipTestMode == false && xCurrentPart != null)
         {
         xCurrentPart.append("</Shapes>");
         xCurrentPart.append("</Shape>");
         }
   }

   private final Scheme _scheme;

   private final SchemeEngine _engine;

   /**
    * Compared with block.ID. When the block matches, heading content is added and the
    * turned-heading layout may apply.
    */
   private double _currentHeadingId = 0;                // Идентификатор блока-заголовка контейнера
   private byte _currentHeadingEdge = 0;                // Край контейнера, у которого расположен заголовок

   private boolean _useMasterPart = false;              // true - если идет запись в мастера
   private boolean _usePageMasterDefMode = false;         // Режим определения мастера на странице
   private int _shapeCount = 6;
   private int _pageMasterDefID = 0;
   /**
    * When true, coordinates stay zero and only relationships and traversal are done.
    */
   private boolean _relationshipTestMode = false;  // Предварительный проход: сбор связей без записи фигур

   PhxGraphicInsert _curInsert = null;
   GraphicBlock _primBlock = null; //Блок структуры, для вставки в мастер

   // *** Для надежного склеивания ***
   private String _pinXStrDef = "";
   private String _pinYStrDef = "";
   private String _beginXYEndXYDef = "";

   private StringBuilder _visioPagesPage1Part = new StringBuilder();
   private StringBuilder _visioMastersMasterPart = new StringBuilder();
   private StringBuilder _pageMasterDef = new StringBuilder();

   private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
   }//cls
