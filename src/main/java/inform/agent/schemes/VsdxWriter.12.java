package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VsdxWriter
{
  private final Scheme _scheme;

  private ZipOutputStream _zipOutputStream = null;
  private double _currentHeadingId = 0;
  private byte _currentHeadingEdge = 0;
  private double _posPageXFirst = 4.1207350731691, _posPageYFirst = 5.8442697003757;
  private boolean _useMasterPart = false;
  private boolean _usePageMasterDefMode = false;  // Определяет, писать определения Master или Page
  /**
   * Sheet numbering starts at 6.
   */
  private int _shapeCount = 6;
  private int _pageMasterDefID = 0;
  private boolean _relationshipTestMode = false;
  PhxGraphicInsert _curInsert = null; // Указатель на текущую вставку

  private static class VSDXItem
  {
    public VSDXItem()
    {
    }

    public String _name = null;
    public byte[] _bytes = null;
  };

  private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
  private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
  private final StringBuilder _docPropsAppTemplate = new StringBuilder();
  private final StringBuilder _contentTypesTemplate = new StringBuilder();
  private final StringBuilder _relsRelsTemplate = new StringBuilder();
  private final StringBuilder _visioCommentsTemplate = new StringBuilder();
  private final StringBuilder _visioWindowsTemplate = new StringBuilder();
  private final StringBuilder _visioDocumentTemplate = new StringBuilder();
  private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
  private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
  private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

  private final StringBuilder _contentTypeMastersPart = new StringBuilder();
  private final StringBuilder _contentTypePagePart = new StringBuilder();

  private final StringBuilder _visioPagesPagesPart = new StringBuilder();
  private final StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
  private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
  private final StringBuilder _visioMastersMastersPart = new StringBuilder();
  private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
  private final StringBuilder _visioAuthorEntryPart = new StringBuilder();
  private final StringBuilder _visioCommentEntryPart = new StringBuilder();
  private StringBuilder _visioPagesPage1Part = new StringBuilder();
  private StringBuilder _visioMastersMasterPart = new StringBuilder();
  private StringBuilder _pageMasterDef = new StringBuilder();

  private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
  private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>();
  private final List<VSDXItem> _mediaList = new ArrayList<>();
  private final List<VSDXItem> _masterList = new ArrayList<>();

  private void writeContainer( Container xContainer,
                               int parentId,
                               double parentWidth,
                               double parentHeight,
                               double parentWidthCoeff,
                               double parentHeightCoeff ) throws Exception
  {
    boolean isRelationship;

    // In the relationship test pass, only the container ID is recorded against the sheet number it
    // will receive. This happens before the empty check, so empty containers are also mapped. The
    // later real pass reads this map to build the DEPENDSON list.
    if ( _relationshipTestMode )
      _relationshipHashTable.put( xContainer.ID, _shapeCount );

    if ( xContainer.Objects == null || xContainer.Objects.isEmpty() )
      return;

    HashSet<Integer> xHash = new HashSet<>();
    int xLayerIndex = getLayerIndex( xContainer );
    StringBuilder xLayerMemberStr = new StringBuilder();
    if ( !_relationshipTestMode )
      xLayerMemberStr.append( xLayerIndex );

    // If the container's own layer is missing, the layer of the current insert is used, or else
    // the cosmetic layer. Without any layer the shape is skipped with a log message, and nothing
    // is logged in the test pass.
    SchemeObject xObj = _scheme.layerById( xContainer.LayerID );
    if ( xObj == null )
    {
      if ( _curInsert != null )
        xObj = _scheme.layerById( _curInsert.LayerID );
      else
        xObj = getCosmeticLayer();

      if ( xObj == null )
      {
        if ( !_relationshipTestMode )
          Core.logger.info( "Ошибка записи фигуры: отсутствует косметический слой" );

        return;
      }
    }

    BaseGraphic xBG = xObj.BG;
    // Layer membership is only listed for page shapes on a PhxLayer. Master shapes always get
    // layer "0" further below.
    if ( !_relationshipTestMode && !_useMasterPart && (xBG instanceof PhxLayer) )
    {
      xHash.add( xLayerIndex );
      fillLayerMemberStr( xContainer, xHash, xLayerMemberStr );
    }

    double xWidth = 0.0;
    double xHeight = 0.0;
    double xAngle = 0.0;
    double xPinX = 0.0;
    double xPinY = 0.0;
    double xLocPinX = 0.0;
    double xLocPinY = 0.0;
    double xScaleX = 0.0;
    double xScaleY = 0.0;

    String xPinXFStr = null;
    String xPinYFStr = null;
    String xWidthFStr = null;
    String xHeightFStr = null;
    String xLocPinXFStr = null;
    String xLocPinYFStr = null;
    String xFlipXStr = null;
    String xFlipYStr = null;

    String xCustomTagsContent = null;

    if ( !_relationshipTestMode )
    {
      // The angle is normalised, negated and converted from degrees to radians. Example: 90
      // degrees becomes -pi/2, since the two systems turn in opposite directions.
      xAngle = -SchemeEngine.NormAngle(xContainer.TransProps == null? 0: xContainer.TransProps.Angle) * Math.PI / 180.0;

      double xCenterX = xContainer.TransProps == null? 0: xContainer.TransProps.CenterX;
      double xCenterY = xContainer.TransProps == null? 0: xContainer.TransProps.CenterY;
      xScaleX = xContainer.TransProps == null? 1: xContainer.TransProps.ScaleX;
      xScaleY = xContainer.TransProps == null? 1: xContainer.TransProps.ScaleY;

      double xSizeX = Math.abs( xContainer.MaxPtX - xContainer.MinPtX );
      double xSizeY = Math.abs( xContainer.MaxPtY - xContainer.MinPtY );

      StringBuilder containerRelationship = new StringBuilder();
      containerRelationship.append( "<Cell V=\"15\" N=\"ShapePlaceStyle\"/>" );
      if ( xContainer.AsList )
        containerRelationship.append( "<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(2" );
      else
        containerRelationship.append( "<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(1" );

      isRelationship = false;
      // Every recorded object whose graphic sits in this container adds a Sheet.N!SheetRef() term
      // to the Relationships formula. The recorded sheet numbers must match the IDs given out in
      // the real pass.
      for ( DoubleIntegerMap.Cursor cursor : _relationshipHashTable )
      {
        SchemeObject obj = _scheme.getObjectSilent( cursor.key );
        if ( obj != null && obj.BG != null && obj.BG.ContainerID == xContainer.ID )
        {
          isRelationship = true;
          containerRelationship.append( String.format( ",Sheet.%d!SheetRef()", cursor.value ) );
        }
      }

      String containerContent;
      if ( xContainer.AsList )
        containerContent = String.format( getListTemplate(),
          getTrueFloatValStr( mmToInch( xContainer.Margin ) ),
          xContainer.AutomaticResize,
          xContainer.Locked? 1: 0,
          xContainer.ListAlignment,
          xContainer.ListDirection,
          Strings.isVoid( xContainer.Categories )? "ContainerStyleDefaults": xContainer.Categories.replace(",",";"),
          Strings.isVoid( xContainer.ListRequiredCategories ) ? "0" : xContainer.ListRequiredCategories.replace(",",";"),
          Strings.isVoid( xContainer.ListExcludedCategories ) ? "DoNotContain" : xContainer.ListExcludedCategories.replace(",",";") );
      else
        containerContent = String.format( getContainerTemplate(),
          getTrueFloatValStr( mmToInch( xContainer.Margin ) ),
          xContainer.AutomaticResize,
          xContainer.Locked? 1: 0,
          Strings.isVoid( xContainer.Categories )? "ContainerStyleDefaults": xContainer.Categories.replace(",",";"),
          Strings.isVoid( xContainer.RequiredCategories )? "0": xContainer.RequiredCategories.replace(",",";"),
          Strings.isVoid( xContainer.ExcludedCategories )? "DoNotContain": xContainer.ExcludedCategories.replace(",",";") );

      // Closes the SUM(DEPENDSON(...)) formula opened above. It is closed even when nothing was
      // added, but that text is only used when at least one dependent was found.
      containerRelationship.append( "))\"/>" );

      if ( isRelationship )
      {
        containerRelationship.append( containerContent );
        xCustomTagsContent = containerRelationship.toString();
      }
      else
        xCustomTagsContent = containerContent;

      // The centre offset and the size are converted to inches and scaled by the accumulated
      // parent coefficient and the container's own scale. The scale sign is dropped here and is
      // written as Flip instead.
      double xLocPinXOffset = mmToInch( xCenterX ) * parentWidthCoeff * Math.abs( xScaleX );
      double xLocPinYOffset = mmToInch( xCenterY ) * parentHeightCoeff * Math.abs( xScaleY );
      xWidth  = Math.abs( mmToInch( xSizeX ) ) * parentWidthCoeff * Math.abs( xScaleX );
      xHeight = Math.abs( mmToInch( xSizeY ) ) * parentHeightCoeff * Math.abs( xScaleY );
      xLocPinX = xWidth / 2 - xLocPinXOffset;
      xLocPinY = xHeight / 2 + xLocPinYOffset;

      xPinX = mmToInch( xContainer.OrgX ) * parentWidthCoeff + parentWidth / 2;
      // Y is negated because the scheme's Y axis runs opposite to the page's. The half-parent
      // offsets place the pin relative to the parent's centre.
      xPinY = mmToInch( -xContainer.OrgY ) * parentHeightCoeff + parentHeight / 2;

      xPinXFStr = "";
      xPinYFStr = "";
      xWidthFStr = "";
      xHeightFStr = "";
      xLocPinXFStr = " F=\"Width*0.5\"";
      xLocPinYFStr = " F=\"Height*0.5\"";
      if ( Math.abs( xLocPinXOffset ) > BaseGraphic.FloatTolerance && xWidth > 1E-5 )
        xLocPinXFStr = String.format( " F=\"Width*%s\"", getTrueFloatValStr( xLocPinX / xWidth ) );
      // LocPinX is stored as a fraction of the width, so the pin follows a resize. Example: width
      // 2.0 and a centre offset of 0.5 give LocPinX 0.5, written as Width*0.25. The 1E-5 guard
      // keeps a zero-width container from dividing by zero; without an offset the default
      // Width*0.5 is kept.
      if ( Math.abs( xLocPinYOffset ) > BaseGraphic.FloatTolerance && xHeight > 1E-5 )
        xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr( xLocPinY / xHeight ) );

      // Отрицательный масштабный коэффициент контейнера записывается как Flip
      xFlipXStr = xScaleX < 0? "1": "0";
      xFlipYStr = xScaleY < 0? "1": "0";

      if ( parentId != 0 )
      {
        if ( parentWidth > 1e-05 )
        {
          // Inside a parent sheet, position and size are written as fractions of the parent's
          // width. Example: PinX 1.5 in a parent 3.0 wide gives Sheet.N!Width*0.5. A parent of
          // near-zero width keeps absolute values only, which avoids dividing by zero.
          xPinXFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xPinX / parentWidth ) );
          xWidthFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xWidth / parentWidth ) );
        }

        if ( parentHeight > 1e-05 )
        {
          xPinYFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xPinY / parentHeight ) );
          xHeightFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xHeight / parentHeight ) );
        }
      }
    }

    // In master definition mode no shape is written for the container itself. Children are written
    // straight into _pageMasterDef, wrapped in a group only when checkUseGroup asks for one; they
    // then take the group's sheet ID as their parent.
    if ( _curInsert != null && _usePageMasterDefMode ) // если находимся в режиме заполнения мастера, то просто проходимся по объектам контейнера
    {
      int xActualParentId = 0;
      boolean xUseGroup = false;

      if ( !_relationshipTestMode )
      {
        xActualParentId = parentId;

        xUseGroup = checkUseGroup( xContainer );
        if ( xUseGroup )
          xActualParentId = _shapeCount;

        // Если нужно - открываем Group
        if ( xUseGroup )
        {
          _pageMasterDef.append( String.format(
            getShapeMasterGroupHeaderTemplate(),
            _shapeCount, _pageMasterDefID,
            getTrueFloatValStr( xPinX ), xPinXFStr,
            getTrueFloatValStr( xPinY ), xPinYFStr,
            getTrueFloatValStr( xWidth ), xWidthFStr,
            getTrueFloatValStr( xHeight ), xHeightFStr,
            getTrueFloatValStr( xLocPinX ), xLocPinXFStr,
            getTrueFloatValStr( xLocPinY ), xLocPinYFStr,
            xCustomTagsContent ));
        }
      }

      // Вызываем writeShape для всех дочерних объектов контейнера
      for ( int i = 0; i < xContainer.Objects.size(); i++ )
        if ( !(xContainer.Objects.get( i ) instanceof AttributeRef) && !( xContainer.Objects.get( i ) instanceof AttributeDef ) )
          writeShape( xContainer.Objects.get( i ), xActualParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );

      // Если нужно - закрываем Group
      if ( xUseGroup && !_relationshipTestMode )
        _pageMasterDef.append( "</Shapes></Shape>" );

      return;
    }

    StringBuilder xCurrentPart = null;
    // Записать шейп и получить его ID
    if ( !_relationshipTestMode )
    {
      if ( _useMasterPart )
      {
        xCurrentPart = _visioMastersMasterPart;
        xLayerMemberStr = new StringBuilder();
        xLayerMemberStr.append( "0" );
      }
      else
      {
        xCurrentPart = _visioPagesPage1Part;
        // Only page shapes get relationship content; master shapes do not.
        xCustomTagsContent += getShapeRelationshipContent( xContainer );
      }

      xCurrentPart.append( String.format(
        getVisioPagesPageGroupMainTemplate(),
        _shapeCount,
        getTrueFloatValStr( xPinX ), xPinXFStr,
        getTrueFloatValStr( xPinY ), xPinYFStr,
        getTrueFloatValStr( xWidth ), xWidthFStr,
        getTrueFloatValStr( xHeight ), xHeightFStr,
        getTrueFloatValStr( xLocPinX ), xLocPinXFStr,
        getTrueFloatValStr( xLocPinY ), xLocPinYFStr,
        xFlipXStr,
        xFlipYStr,
        getTrueFloatValStr( xAngle ),
        xLayerMemberStr,
        xCustomTagsContent,
        getMasterPropertySectionContent( xContainer )) );

      // The Shapes element opened here must be closed by the matching tags at the end of the
      // method. An early return between the two would leave the XML unbalanced.
      xCurrentPart.append( "<Shapes>" ); // Открыть тэг Shapes
    }

    // The parent ID is captured before the children are written, because writeShape is expected to
    // advance _shapeCount for each child.
    int xParentId = _shapeCount;
    // Определить данные заголовка
    _currentHeadingId = xContainer.getHeadingId();
    _currentHeadingEdge = xContainer.getHeadingEdge();

    // Записать примитивы контейнера в XML, кроме атрибутов
    for ( int i = 0; i < xContainer.Objects.size(); i++ )
      if ( !(xContainer.Objects.get( i ) instanceof AttributeRef) && !(xContainer.Objects.get( i ) instanceof AttributeDef) )
        writeShape( xContainer.Objects.get( i ), xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );

    // Записать атрибуты установленные шаблоном
    if ( xContainer.Objects != null && !xContainer.Objects.isEmpty() )
    {
      final int count = xContainer.Objects.size();
      for ( int i = 0; i < count; i++ )
      {
        final BaseGraphic bg = xContainer.Objects.get( i );
        // Only AttributeDef objects are written in this second loop, and never into a master. The
        // first loop skipped them, so each attribute is written at most once. Empty or invisible
        // ones are ignored.
        if ( bg == null || !(bg instanceof AttributeDef) || _useMasterPart ) continue;
        final Attribute attr = (Attribute) bg;
        if ( attr.invisible() || attr.getText().isEmpty() ) continue;

        // Only the first text line's font is checked. Attributes in the "symbol" font are not
        // exported.
        final RectTextLine line = (RectTextLine) attr.Lines.get( 0 );
        if ( !line.FontName.equalsIgnoreCase( "symbol" ) )
          writeShape( attr, xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );
      }
    }

    // Обнулить данные заголовка
    _currentHeadingId = 0;

    // Закрыть шейп
    if ( !_relationshipTestMode )
    {
      xCurrentPart.append( "</Shapes>" ); // Закрыть тэг Shapes
      xCurrentPart.append( "</Shape>" ); // Закрыть тэг Shape
    }
  }

  /**
   * Подготавливает VSDX файл к экспорту: записывает свойства документа, связи и document.xml,
   * создает каталоги архива.
   */
  private void prepareVSDXFile() throws Exception
  {
    putStateCaption( "Выполняется экспорт схемы" );
    putStateText( "Статус: подготавливается VSDX-файл" );

    // Directory entries are written as names ending in a slash with no data. The part files are
    // written later into the same archive, in finishVSDXFile.
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/core.xml" ) );
    _zipOutputStream.write( _docPropsCoreTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/app.xml" ) );
    _zipOutputStream.write( _docPropsAppTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/custom.xml" ) );
    _zipOutputStream.write( _docPropsCustomTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "_rels/.rels" ) );
    _zipOutputStream.write( _relsRelsTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/" ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/document.xml" ) );
    _zipOutputStream.write( _visioDocumentTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/media/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/_rels/" ) );
  }

  /**
   * Функция дописывает оставшиеся части VSDX файла и завершает запись ZIP-архива
   */
  private void finishVSDXFile() throws Exception
  {
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // VISIO/COMMENTS.XML
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/comments.xml" ) );
    // The comments template takes two %s slots: authors, then comments. Any literal percent sign
    // in a template would break String.format.
    String buffStr = String.format( _visioCommentsTemplate.toString(), _visioAuthorEntryPart, _visioCommentEntryPart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // VISIO/WINDOWS.XML
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/windows.xml" ) );
    buffStr = String.format( _visioWindowsTemplate.toString(), getTrueFloatValStr( _posPageXFirst ), getTrueFloatValStr( _posPageYFirst ), (_scheme.showGrid? 1: 0) );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // [Content_Types].xml
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "[Content_Types].xml" ) );
    buffStr = String.format( _contentTypesTemplate.toString(), _contentTypeMastersPart, _contentTypePagePart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/_rels/document.xml.rels
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/_rels/document.xml.rels" ) );
    buffStr = String.format( _visioRelsDocumentXmlRelsTemplate.toString(), _visioRelsDocumentXmlRelsMastersPart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/pages/pages.xml
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/pages.xml" ) );
    _zipOutputStream.write( _visioPagesPagesPart.toString().getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/pages/_rels/pages.xml.rels
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/pages.xml.rels" ) );
    _zipOutputStream.write( _visioPagesRelsPagesXmlRelsPart.toString().getBytes( StandardCharsets.UTF_8 ) );

    // Page relationship, media and master items collected during export are written only here, so
    // they must all be gathered before this call.
    for ( VSDXItem vsdxItem : _pageXmlRelsList )
    {
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/" + vsdxItem._name ) );
      _zipOutputStream.write( vsdxItem._bytes );
    }

    if ( _mediaList.size() > 0 )
    {
      for ( VSDXItem vsdxItem : _mediaList )
      {
        _zipOutputStream.putNextEntry( new ZipEntry( "visio/media/" + vsdxItem._name ) );
        _zipOutputStream.write( vsdxItem._bytes );
      }
    }

    // masters.xml and its rels file are written only when at least one master exists.
    if ( _masterList.size() > 0 )
    {
      for ( VSDXItem vsdxItem : _masterList )
      {
        _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/" + vsdxItem._name ) );
        _zipOutputStream.write( vsdxItem._bytes );
      }

      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // visio/masters/masters.xml
      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/masters.xml" ) );
      buffStr = String.format( _visioMastersMastersTemplate.toString(), _visioMastersMastersPart );
      _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // visio/masters/_rels/masters.xml.rels
      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/_rels/masters.xml.rels" ) );
      buffStr = String.format( _visioMastersRelsMastersXmlRelsTemplate.toString(), _visioMastersRelsMastersXmlRelsPart );
      _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );
    }

    // finish() completes the archive but does not close the underlying stream.
    _zipOutputStream.finish();

    putStateProgressPosition( _scheme.SortShapes.size() );
    putStateText( "Статус: VSDX-файл сформирован" );
  }

  /**
   * Функция преобразует цвет в цветовой код
   *
   * @param color цвет
   * @return Цветовой код
   */
  private String getColorCode( Color color )
  {
    if ( color == null )
    {
      color = Color.BLACK; // Цвет по умолчанию
    }

    // Produces an uppercase hex code such as #FF8000 for RGB 255,128,0. Alpha is dropped, and null
    // becomes black.
    return String.format( "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue() );
  }

  private String getTrueFloatValStr( double v )
  {
    // String.valueOf on a double does not depend on the locale, and the replace keeps a dot as the
    // decimal separator. Large or small values may come out in E notation, for example 1.0E-5.
    return String.valueOf( v ).replace( ",", "." );
  }
}
