/*
 * Describes one table field as a set of typed properties and decides which of them get written,
 * based on the field's data type, its kind and settings of the owning table. Script loading reads
 * the type first, so that a script defaultValue gets the matching data type, and makes constraints
 * storable only when the script names them. updateStorableProps recomputes every conditional
 * storable flag; both tagged and text output call it first, so output always reflects the current
 * type and table settings. Tagged output writes each property under a fixed numeric tag and packs
 * the event handlers into a nested stream.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DFormatOptions;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DNodeTypeFilter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTableField extends DObjectWithTable
{
  // имена соответствующих типов
  public static final String[] FIELD_KIND_NAMES = new String[]{ "native", "multilookup", "calculated" };
  // значения безопасной записи
  public static final String[] MULTIPLE_WRITE_PROTECTION_NAMES = new String[]{ "none", "fields", "allFields" };
  // тип blob - поля
  public static final String[] BLOB_KIND_NAMES = new String[]{ "text", "image", "object", "scheme", "report", "document" };
  public static final String[] BLOB_TYPE_NAMES = new String[]{ "binary", "text" }; // binary/text
  public static final String[] BLOB_FILE_FS_TYPE_NAMES  = new String[]{ "default", "sha1" };//default
  public static final String[] BLOB_PGSQL_TYPE_NAMES  = new String[]{ "default", "vector" };//default
  public static final String[] STORED_INTERVAL_FORMAT_NAMES = new String[]{ "day", "hour" }; // day/hour
  public static final String[] FLOAT_TYPE_NAMES = new String[]{ "number", "recordID" }; // number/recordID
  /**
   * The position of a name in each of these arrays is what updateStorableProps compares against,
   * for example kind 0 is "native" and kind 1 is "multilookup".
   */
  public static final String[] ONCHANGE_INVOKE_NAMES = new String[]{ "default", "withAnyChange" };  // default/withAnyChange

  // конструктор по умолчанию
  public DTableField( DTable table ) { super( table, null, 32, table ); }

  @Override
  public void loadScriptContent( ScriptableObject source )
  {
    // считываем свойство типа поля
    DataType dataType = DataType.NONE;
    // Without a type key the type stays NONE, and a default value in the same script then gets
    // DataType.NONE as its data type.
    if( source.has( type.name, null ) )
     dataType = DataType.getDataTypeById( type.scriptableToValue( source.get( type.name, null ) ) );

    // если присвоено значение по умолчанию, то загружаем его
    if( source.has( defaultValue.name, null ) )
      defaultValue.setDataType( dataType );

    // Constraints are marked storable only when the script object contains a constraints key.
    // DTableFieldConstraints also checks the field type before writing.
    constraints.setStorable( source.has( constraints.name, null ) );

    // считываем остальные свойства
    super.loadScriptContent( source );
  }

  @Override
  protected void doAssign( DItem obj )
  {
    // When the source field had its constraints set from script, this copy also marks them
    // storable, so they are written as the source would write them.
    if( checkAssignType( obj, getClass() ) )
    {
      DTableField source = (DTableField)obj;

      for( String propertyName : source.scriptModifiedProperties() )
      {
        if( propertyName.equalsIgnoreCase( constraints.name ) )
          constraints.setStorable( true );
     }
    }

    // The base assignment runs even when the type check fails, so the class check is left to the
    // base class.
    super.doAssign( obj );
  }

  // обновляет информацию о выводе свойств
  public void updateStorableProps()
  {
    // All flags below derive from the current type value, so changing the type and then storing
    // switches the type-specific properties on or off.
    DataType dataType = DataType.getDataTypeById( type.getValue() );

    // свойство detailedAudit выводим тогда, когда audit у таблицы имеет какое-либо значение
    detailedAudit.setStorable( table.auditType.getValue() != TableDescriptor.AuditType.NONE.toInt() );

    // isPrimaryKey
    isPrimaryKey.setStorable( table.kind.getValue() == TableDescriptor.Kind.EXTERNAL.toInt() );

    // размер
    size.setStorable( dataType == DataType.STRING || dataType == DataType.UNICODE );

    // вид BLOB -поля
    blobKind.setStorable( dataType == DataType.BLOB || dataType == DataType.FILE );
    // BLOB fields store blobKind, blobPgsqlType and blobType, while FILE fields store blobKind,
    // the mount point and the file type.
    blobPgsqlType.setStorable( dataType == DataType.BLOB );
    blobType.setStorable( dataType == DataType.BLOB );
    floatType.setStorable( dataType == DataType.FLOAT );
    blobFileMountPoint.setStorable(dataType == DataType.FILE );
    blobFileType.setStorable(dataType == DataType.FILE );

    // формат для интервала
    storedIntervalFormat.setStorable( dataType == DataType.INTERVAL );

    // свойство множественной защиты записи может быть только у некоторых типов
    // и когда поле не является primary key
    boolean storeMultipleWriteProtection;
    // Only INTEGER, FLOAT, DATE_TIME and INTERVAL fields can carry multipleWriteProtection.
    switch ( dataType )
    {
      case INTEGER:
      case FLOAT:
      case DATE_TIME:
      case INTERVAL:
        // Stored when the field is not a primary key and either the table's fields do not have
        // hasAllMwp set or this field is itself set to AllFields. For example, with hasAllMwp true
        // and this field set to Fields, the flag is false.
        storeMultipleWriteProtection = !isPrimaryKey.getValue() && ( !table.fields.hasAllMwp || multipleWriteProtection.getValue() == FieldDescriptor.MultipleWriteProtection.AllFields.toInt() );
        break;

      default:
        storeMultipleWriteProtection = false;
        break;
    }

    multipleWriteProtection.setStorable( storeMultipleWriteProtection );

    // mwpLabel: по умолчанию выводится
    mwpLabel.setStorable( true );

    // mwpLabel is written only when the table lacks hasAllMwp, the field is not a primary key, its
    // own protection is not written or is 0, and the label value is non-zero.
    if( !table.fields.hasAllMwp && !isPrimaryKey.getValue() && ( !storeMultipleWriteProtection || multipleWriteProtection.getValue() == 0 ) && mwpLabel.getValue() != 0 )
    {
      // The label must also point to a field of the same table whose protection is Fields; a
      // missing field or any other protection value suppresses it.
      DTableField f = table.fields.find( mwpLabel.getValue() );
      if( f == null || f.multipleWriteProtection.getValue() != FieldDescriptor.MultipleWriteProtection.Fields.toInt() )
        mwpLabel.setStorable( false );
    }
    else
      mwpLabel.setStorable( false );

    // Lookups are written for multilookup fields (kind 1) and for VARIANT fields of any kind.
    lookups.setStorable( kind.getValue() == 1 || dataType == DataType.VARIANT );

    // формат выводится для FLOAT, DATE_TIME, INTERVAL и STRING
    // свойство leftPadding определяет наличие ведущих нулей и выводится только в полях STRING
    switch( dataType )
    {
      case FLOAT:
      case DATE_TIME:
      case INTERVAL:
      case STRING:
        format.setStorable( true );
        // formatOption depends on format, so it is written only when format is non-zero.
        formatOption.setStorable( format.getValue() != 0 );
        break;

      default:
        format.setStorable( false );
        formatOption.setStorable( false );
        break;
    }

    leftPadding.setStorable( dataType == DataType.STRING );

    // для типов, которые позволяют указывать precision и к тому же precision не 0
    precision.setStorable( dataType == DataType.FLOAT && precision.getValue() > 0 );

    // свойство directory выводим тогда, когда тип поля равен DataType.DIRECTORY
    directory.setStorable( dataType == DataType.DIRECTORY );

    // фильтр выводим тогда, когда тип поля равен DataType.METATREE_NODE
    nodeTypes.setStorable( dataType == DataType.METATREE_NODE );

    // секция периодического хранения (periodicStorage)
    boolean storePeriodicStorage;

    // periodicStorage is written only when the table defines periodic storage, the type is neither
    // PRIMARY_KEY nor VARIANT, and the field is native (kind 0).
    if( !table.periodicStorage.isEmpty() )
    {
      switch( dataType )
      {
        case PRIMARY_KEY:
        case VARIANT:
          storePeriodicStorage = false;
          break;

        default:
          // выводится только для полей, у которых kind == native
          storePeriodicStorage = kind.getValue() == 0;
          break;
      }
    }
    else
      storePeriodicStorage = false;

    periodicStorage.setStorable( storePeriodicStorage );
  }

  // вывод объекта
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException
  {
    // обновляем признаки вывода свойств перед сохранением
    updateStorableProps();

    // id
    id.storeTaggedContentAs( 10, out );

    // type
    type.storeTaggedContentAs( 12, out );

    // isPrimaryKey
    isPrimaryKey.storeTaggedContentAs( 55, out );

    // alternativeKey
    alternativeKey.storeTaggedContentAs( 56, out );

    // valueGenerator
    if( valueGenerator.scriptable() )
    {
      // The generator kind decides which of the extra generator properties are written.
      FieldDescriptor.AutoValueGenerator g = FieldDescriptor.AutoValueGenerator.get( valueGenerator.type.getValue() );

      valueGenerator.type.storeTaggedContentAs( 58, out );

      // псевдоним для sequence
      if( g == FieldDescriptor.AutoValueGenerator.ORACLE_SEQUENCE || g == FieldDescriptor.AutoValueGenerator.ORACLE_PROC ) // sequence/generator
        valueGenerator.generatorName.storeTaggedContentAs( 71, out );

      // ссылки на id полей
      if( g == FieldDescriptor.AutoValueGenerator.TIMESTAMP || g == FieldDescriptor.AutoValueGenerator.USER || g == FieldDescriptor.AutoValueGenerator.BLOBSIZE )
        valueGenerator.referenceField.storeTaggedContentAs( 72, out );

      // флаги генератора
      int options = 0;
      // NONE, MAX_VALUE and both Oracle generators write no options tag. Every other generator
      // writes tag 75, even when it is 0. For example, TIMESTAMP with onlyWhenInsert set writes 75
      // = 1, and without it writes 75 = 0.
      switch( g )
      {
        case NONE:
        case MAX_VALUE:
        case ORACLE_SEQUENCE:
        case ORACLE_PROC:
          // параметры не устанавливаем
          break;

        default:
          if( valueGenerator.onlyWhenInsert.getValue() )
            options |= 1;

          out.putInt32( 75, options );
          break;
      }
    }

    // detailedAudit
    detailedAudit.storeTaggedContentAs( 76, out );

    // auditOnDeletion
    auditOnDeletion.storeTaggedContentAs( 77, out );

    // caption
    caption.storeTaggedContentAs( 13, out );

    // comment
    comment.storeTaggedContentAs( 57, out );

    // rawName
    rawName.storeTaggedContentAs( 11, out );

    // scriptName
    scriptName.storeTaggedContentAs( 19, out );

    // size
    size.storeTaggedContentAs( 14, out );

    // kind
    kind.storeTaggedContentAs( 40, out );

    // blobKind
    blobKind.storeTaggedContentAs( 32, out );

    // blobPostgreType
    blobPgsqlType.storeTaggedContentAs( 84, out );

    // blobType
    blobType.storeTaggedContentAs( 39, out );

    // floatType
    floatType.storeTaggedContentAs( 81, out );

    // blobFileMountPoint
    blobFileMountPoint.storeTaggedContentAs( 44, out );

    // blobFileType
    blobFileType.storeTaggedContentAs( 46, out );

    // storedIntervalFormat
    storedIntervalFormat.storeTaggedContentAs( 73, out );

    // multipleWriteProtection
    multipleWriteProtection.storeTaggedContentAs( 67, out );

    // mwpLabel
    mwpLabel.storeTaggedContentAs( 68, out );

    // lookups
    lookups.storeTaggedContentAsNonEmptyStream( 41, out );

    // format
    this.format.storeTaggedContentAs( 21, out );

    // formatOption
    this.formatOption.storeTaggedContentAs( 79, out );

    // leftPadding
    leftPadding.storeTaggedContentAs( 24, out );

    // notNull
    notNull.storeTaggedContentAs( 26, out );

    // precision
    precision.storeTaggedContentAs( 69, out );

    // directory
    directory.storeTaggedContent( out );

    // nodeTypes
    nodeTypes.storeItems( 25, out );

    // constraints
    constraints.storeTaggedContent( out );

    // defaultValue
    if( defaultValue.getType() == DPropertyValue.Type.String )
      out.putString( 83, ValueCaster.toString( defaultValue.getValue() ) );
    else if( defaultValue.getType() != null )
      out.putDouble( 82, ValueCaster.toDouble( defaultValue.getValue() ) );

    // useForParameters
    useForParameters.storeTaggedContentAs( 38, out );

    // события пишем в отдельный поток
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The event handlers are first written into a separate buffer with their own tags 1 to 4.
    TaggedWriter stream = new TaggedWriter( data );

    onValidate.storeTaggedContentAs( 1, stream );
    onGetField.storeTaggedContentAs( 2, stream );
    onChange.storeTaggedContentAs( 3, stream );
    invokeOnChange.storeTaggedContentAs( 4, stream );

    // The writer is flushed before the size check so that buffered bytes are counted.
    stream.flush();

    // When no event property was written, the buffer stays empty and neither tag 33 nor tag 202
    // appears in the output.
    if( data.size() != 0 )
    {
      // An empty tag 33 goes before the raw tag 202 block that holds the nested event stream.
      out.putEmpty( 33 );
      out.putRaw( 202, data );
    }

    // periodicStorage
    periodicStorage.storeTaggedContentAsNonEmptyStream( 63, out );

    blobTextExtraction.storeTaggedContentAsNonEmptyStream( 85, out );
  }

  // вывод объекта
  @Override
  public int storeTextContent( int textOptions, StringBuilder text, int level, boolean needComma )
  {
    // Flags are refreshed here as well, so text output hides and shows the same properties as
    // tagged output.
    updateStorableProps();

    return super.storeTextContent(textOptions, text, level, needComma);
  }

  // перечень содержимого объекта
  public final DPropertyString caption = new DPropertyString( this, "caption", 2097280 );
  /**
   * The script name of this property is "name", and it is written under tag 19, apart from rawName
   * under tag 11.
   */
  public final DPropertyString scriptName = new DPropertyString( this, "name", 2097282 );
  public final DPropertyString rawName = new DPropertyString( this, "rawName", 2097280 );

  public final DPropertyInt size = new DPropertyInt( this, "size", 32896, 100 );

  // id
  public final DPropertyInt id = new DPropertyInt( this, "id", 32768 );

  // kind - вид поля: native/multilookup/calculated
  public final DPropertyEnum kind = new DPropertyEnum( this, "kind", 33408, FIELD_KIND_NAMES );

  // isPrimaryKey
  public final DPropertyBool isPrimaryKey = new DPropertyBool( this, "isPrimaryKey", 4226 );
  // alternativeKey
  public final DPropertyBool alternativeKey = new DPropertyBool( this, "alternativeKey", 4226 );

  // comment
  public final DPropertyString comment = new DPropertyString( this, "comment", 2097154 );

  // valueGenerator
  public final DTableFieldValueGenerator valueGenerator = new DTableFieldValueGenerator( this, "valueGenerator", table );

  // type
  public final DPropertyEnum type = new DPropertyEnum( this, "type", 32896, DATA_TYPE_VALUES, DATA_TYPE_NAMES );
  // format
  public final DPropertyEnum format = new DPropertyEnum( this, "format", 32770, FORMAT_VALUES, FORMAT_NAMES );
  // formatOption
  public final DFormatOptions formatOption = new DFormatOptions( this, "formatOption", 32770, format, type );

  // precision
  public final DPropertyInt precision = new DPropertyInt( this, "precision", 32770 );

  // floatType
  public final DPropertyEnum floatType  = new DPropertyEnum( this, "floatType", 32770, FORMAT_VALUES, FLOAT_TYPE_NAMES );

  // notNull
  public final DPropertyBool notNull = new DPropertyBool( this, "notNull", 4098 );
  // leftPadding
  public final DPropertyBool leftPadding = new DPropertyBool( this, "leftPadding", 4098 );
  // defaultValue
  public final DPropertyValue defaultValue = new DPropertyValue( this, "defaultValue", 2, null );
  // detailedAudit
  public final DPropertyBool detailedAudit = new DPropertyBool( this, "detailedAudit", 4098 );
  // auditOnDeletion
  public final DPropertyBool auditOnDeletion = new DPropertyBool( this, "auditOnDeletion", 4098 );

  // periodicStorage
  public final DTableFieldPeriodicStorage periodicStorage = new DTableFieldPeriodicStorage( this, "periodicStorage", table );

  // multipleWriteProtection
  public final DPropertyEnum multipleWriteProtection = new DPropertyEnum( this, "multipleWriteProtection", 32770, MULTIPLE_WRITE_PROTECTION_NAMES );
  // mwpLabel
  public final DPropertyField mwpLabel = new DPropertyField( this, "mwpLabel", 32770, table );

  // blobKind
  public final DPropertyEnum blobKind = new DPropertyEnum( this, "blobKind", 33280, BLOB_KIND_NAMES );
  // blobType
  public final DPropertyEnum blobType = new DPropertyEnum( this, "blobType", 33280, BLOB_TYPE_NAMES );
  // blobFileType
  public final DPropertyEnum blobFileType = new DPropertyEnum( this, "blobFileType", 32770, BLOB_FILE_FS_TYPE_NAMES );
  /**
   * Written only for FILE fields, under tag 44.
   */
  public final DPropertyString blobFileMountPoint = new DPropertyString( this, "blobFileMountPoint", 2097154 );
  //blobPostgreSqlType
  public final DPropertyEnum blobPgsqlType = new DPropertyEnum( this, "blobPgsqlType", 32770, BLOB_PGSQL_TYPE_NAMES );
  // blobTextExtraction
  public final DPropertyTableFields blobTextExtraction = new DPropertyTableFields( this, "blobTextExtraction", (DTable)object );

  // storedIntervalFormat
  public final DPropertyEnum storedIntervalFormat  = new DPropertyEnum( this, "storedIntervalFormat", 32770, STORED_INTERVAL_FORMAT_NAMES );

  // constraints
  public final DTableFieldConstraints constraints = new DTableFieldConstraints( this, "constraints" );

  // useForParameters
  public final DPropertyBool useForParameters = new DPropertyBool( this, "useForParameters", 4098 );

  /**
   * The directory writes itself only when the field type is DIRECTORY; it also checks the type on
   * its own.
   */
  public final DTableFieldDirectory directory = new DTableFieldDirectory( this, "directory" );
  /**
   * Lookups share the owning table so that lookup fields resolve against it.
   */
  public final DTableFieldLookups lookups = new DTableFieldLookups( this, "lookups", table );

  // список валидных идентификаторов узлов
  public final DNodeTypeFilter nodeTypes = new DNodeTypeFilter( this, "nodeTypes" );

  // события
  public final DPropertyString onValidate = new DPropertyString( this, "onValidate", 2097154 );
  /**
   * The three event handlers and invokeOnChange are written only inside the nested event stream,
   * not directly into the field's output.
   */
  public final DPropertyString onGetField = new DPropertyString( this, "onGetField", 2097154 );
  public final DPropertyString onChange = new DPropertyString( this, "onChange", 2097154 );
  // invokeOnChange
  public final DPropertyEnum invokeOnChange = new DPropertyEnum( this, "invokeOnChange", 32770, ONCHANGE_INVOKE_NAMES );
}
