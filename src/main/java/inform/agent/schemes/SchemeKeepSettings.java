/*
 * Holds a scheme's distributed-storage mapping: which tables, and which field numbers in them,
 * hold shapes, scheme records, primitive libraries, primitives and marks. The constructor reads
 * every value from a TaggedReader and checks that the required shape-table ids are set. It then
 * resolves the shape table and its fields into TableDescriptor and FieldDescriptor objects, which
 * the getters hand out. store writes the values back through a TaggedWriter under tags 50 to 89,
 * which the constructor also accepts. Zero in any id field means the value is not configured.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

import java.io.IOException;
import java.util.ArrayList;

public class SchemeKeepSettings
{
	/**
	 * Table ids are doubles, read with getNodeID or getDouble depending on the tag. The int fields
	 * after each table id are field numbers in that table, and 0 means not set.
	 */
	private double schemeTable = 0;
	private int schemeBlob = 0;
	private int schemeName = 0;
	private int schemeDist = 0;
	private int schemeDate = 0;

	/**
	 * Shape-table group, the only one the constructor validates and resolves into descriptors.
	 * table and nine of these ints must be non-zero for construction to succeed.
	 */
	private double table = 0;
	private int geometry = 0;
	private int geometryLrs = 0;
	private int shapeData = 0;
	private int shapeID = 0;
	private int shapeType = 0;
	private int lastModificationDate = 0;
	private int lastModificationAuthor = 0;
	private int shapeOrder = 0;
	private int schemeID = 0;
	private int layerID = 0;
	private int revision = 0;
	private int parentID = 0;
	private int precendingID = 0;
	private int caption = 0;

	/**
	 * The primitive library, primitive and mark groups are only read, stored and exposed through
	 * accessors; nothing in this class checks or resolves them.
	 */
	private double primLibTable = 0;
	private int primLibID = 0;
	private int primLibName = 0;
	private int primLibBlob = 0;

	private double primTable = 0;
	private int primID = 0;
	private int primName = 0;
	private int primLib = 0;
	private int primBlob = 0;
	private int primParent = 0;
	private int primFolder = 0;
	private int primOrder = 0;

	private double marksTable = 0;
	private int markData = 0;
	private int markID = 0;
	private int markType = 0;
	private int markLastModificationDate = 0;
	private int markLastModificationAuthor = 0;
	private int markSchemeID = 0;
	private int markCaption = 0;

	/**
	 * Filled at the end of the constructor from table and the shape-table ids. A constructed
	 * instance always has non-null tableDesc and primaryKeyFieldDesc, while geometryFieldDesc and
	 * geometryLrsFieldDesc stay null when their ids are 0.
	 */
	TableDescriptor tableDesc = null;
	FieldDescriptor primaryKeyFieldDesc = null;
	FieldDescriptor geometryFieldDesc = null;
	FieldDescriptor geometryLrsFieldDesc = null;
	FieldDescriptor lastModificationAuthorFieldDesc = null;
	FieldDescriptor lastModificationDateFieldDesc = null;
	FieldDescriptor layerIDFieldDesc = null;
	FieldDescriptor schemeIDFieldDesc = null;
	FieldDescriptor shapeDataFieldDesc = null;
	FieldDescriptor shapeIDFieldDesc = null;
	FieldDescriptor shapeOrderFieldDesc = null;
	FieldDescriptor shapeTypeFieldDesc = null;
	FieldDescriptor revisionFieldDesc = null;
	FieldDescriptor parentIDFieldDesc = null;
	FieldDescriptor precendingIDFieldDesc = null;
	FieldDescriptor captionFieldDesc = null;

	public static final String WRONG_KEEP_SETTINGS_ERROR = "Неверно заданы настройки распределленного хранения схемы";
	public static final String WRONG_KEEP_FIELDS = "Существуют несопоставленные поля в настройках распределенного хранения схемы";

	/**
	 * Reading and resolving happen in one pass and any failure throws, so an instance exists only
	 * once its shape table was found with a record id field and at least one primary key field.
	 */
	public SchemeKeepSettings(TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		// getNextTag returns 0 at the end of the settings. Each other tag's value is read by its
		// matching case, and tags with no case read nothing here. If a field's tags appear twice,
		// the later value wins.
		while (reader.getNextTag() != 0)
		{
			// Each value has two tags 49 apart, for example shapeID at 4 and 53, or primOrder at
			// 32 and 81, and store writes only the higher one. Table ids also differ in form: tag
			// 1 reads table with getNodeID, while tag 50 reads it with getDouble.
			switch (reader.getCurrentTag())
			{
				case 1:
					table = reader.getNodeID();
					break;
				case 2:
				case 51:
					geometry = reader.getInt();
					break;
				case 3:
				case 52:
					shapeData = reader.getInt();
					break;
				case 4:
				case 53:
					shapeID = reader.getInt();
					break;
				case 5:
				case 54:
					shapeType = reader.getInt();
					break;
				case 6:
				case 55:
					lastModificationDate = reader.getInt();
					break;
				case 7:
				case 56:
					lastModificationAuthor = reader.getInt();
					break;
				case 8:
				case 57:
					shapeOrder = reader.getInt();
					break;
				case 9:
				case 58:
					schemeID = reader.getInt();
					break;
				case 10:
				case 59:
					layerID = reader.getInt();
					break;
				case 11:
				case 60:
					revision = reader.getInt();
					break;
				case 12:
				case 61:
					parentID = reader.getInt();
					break;
				case 13:
				case 62:
					precendingID = reader.getInt();
					break;
				case 14:
				case 63:
					caption = reader.getInt();
					break;
				case 15:
				case 64:
					geometryLrs = reader.getInt();
					break;
				case 16:
					schemeTable = reader.getNodeID();
					break;
				case 17:
				case 66:
					schemeBlob = reader.getInt();
					break;
				case 18:
				case 67:
					schemeName = reader.getInt();
					break;
				case 19:
				case 68:
					schemeDist = reader.getInt();
					break;
				case 20:
					primLibTable = reader.getNodeID();
					break;
				case 21:
				case 70:
					primLibID = reader.getInt();
					break;
				case 22:
				case 71:
					primLibName = reader.getInt();
					break;
				case 23:
				case 72:
					primLibBlob = reader.getInt();
					break;
				case 24:
					primTable = reader.getNodeID();
					break;
				case 25:
				case 74:
					primID = reader.getInt();
					break;
				case 26:
				case 75:
					primName = reader.getInt();
					break;
				case 27:
				case 76:
					primLib = reader.getInt();
					break;
				case 28:
				case 77:
					primBlob = reader.getInt();
					break;
				case 29:
				case 78:
					primParent = reader.getInt();
					break;
				case 30:
				case 79:
					primFolder = reader.getInt();
					break;
				case 31:
				case 80:
					schemeDate = reader.getInt();
					break;
				case 32:
				case 81:
					primOrder = reader.getInt();
					break;
				case 33:
					marksTable = reader.getNodeID();
					break;
				case 34:
				case 83:
					markData = reader.getInt();
					break;
				case 35:
				case 84:
					markID = reader.getInt();
					break;
				case 36:
				case 85:
					markType = reader.getInt();
					break;
				case 37:
				case 86:
					markLastModificationDate = reader.getInt();
					break;
				case 38:
				case 87:
					markLastModificationAuthor = reader.getInt();
					break;
				case 39:
				case 88:
					markSchemeID = reader.getInt();
					break;
				case 40:
				case 89:
					markCaption = reader.getInt();
					break;
				// Tags 50, 65, 69, 73 and 82 are the table tags store emits with putDouble, so
				// they are read back here with getDouble.
				case 50:
					table = reader.getDouble();
					break;
				case 65:
					schemeTable = reader.getDouble();
					break;
				case 69:
					primLibTable = reader.getDouble();
					break;
				case 73:
					primTable = reader.getDouble();
					break;
				case 82:
					marksTable = reader.getDouble();
					break;
			}
		}

		// Validation comes before any lookup, so getIfExists only ever receives a non-zero table
		// id.
		if (checkKeepSettingsFields())
		{
			// A null result for an unknown table falls to the else branch and throws; a table
			// without a record id field is rejected the same way.
			tableDesc = TableDescriptor.getIfExists(table);
			if (tableDesc != null && tableDesc.getRecordIdField() != null)
			{
				ArrayList<FieldDescriptor> primaryFields = tableDesc.getPrimaryKeyFields();
				if (primaryFields.size() < 1)
				{
					throw new InformException("В таблице настроек распределленого хранения схемы отсутствует первичный ключ");
				}

				// Only the first primary key field is kept, even when the key spans several
				// fields.
				primaryKeyFieldDesc = primaryFields.get(0);

				// geometry and geometryLrs are optional, so their descriptors are looked up only
				// when configured and otherwise stay null.
				if (geometry != 0)
				{
					geometryFieldDesc = tableDesc.getFieldDescriptor(geometry);
				}

				if (geometryLrs != 0)
				{
					geometryLrsFieldDesc = tableDesc.getFieldDescriptor(geometryLrs);
				}

				// The remaining ids are looked up unconditionally. parentID, precendingID and
				// caption are not part of the required check and may still be 0 at this point.
				lastModificationAuthorFieldDesc = tableDesc.getFieldDescriptor(lastModificationAuthor);
				lastModificationDateFieldDesc = tableDesc.getFieldDescriptor(lastModificationDate);
				layerIDFieldDesc = tableDesc.getFieldDescriptor(layerID);
				schemeIDFieldDesc = tableDesc.getFieldDescriptor(schemeID);
				shapeDataFieldDesc = tableDesc.getFieldDescriptor(shapeData);
				shapeIDFieldDesc = tableDesc.getFieldDescriptor(shapeID);
				shapeOrderFieldDesc = tableDesc.getFieldDescriptor(shapeOrder);
				shapeTypeFieldDesc = tableDesc.getFieldDescriptor(shapeType);
				revisionFieldDesc = tableDesc.getFieldDescriptor(revision);
				parentIDFieldDesc = tableDesc.getFieldDescriptor(parentID);
				precendingIDFieldDesc = tableDesc.getFieldDescriptor(precendingID);
				captionFieldDesc = tableDesc.getFieldDescriptor(caption);
			}
			else
			{
				throw new InformException("Неверная таблица настроек распределленого хранения схемы");
			}
		}
		else
		{
			throw new InformException(WRONG_KEEP_FIELDS);
		}
	}

	/**
	 * True only when table and all nine required shape-table ids are non-zero; geometry,
	 * geometryLrs, parentID, precendingID, caption and the other groups are not checked. Example:
	 * settings with neither tag 11 nor tag 60 leave revision at 0, this returns false, and the
	 * constructor throws WRONG_KEEP_FIELDS.
	 */
	private boolean checkKeepSettingsFields()
	{
		return table != 0 && shapeData != 0 && shapeID != 0 && shapeType != 0 && lastModificationDate != 0 && lastModificationAuthor != 0 && shapeOrder != 0 && schemeID != 0 && layerID != 0 && revision != 0;
	}

	/**
	 * Optional values are written only when non-zero, and reading settings without them leaves
	 * them at 0 anyway. The shape-table values from table through caption are always written,
	 * including parentID, precendingID and caption when they are 0.
	 */
	public void store(TaggedWriter writer) throws IOException
	{
		if (schemeTable != 0)
		{
			writer.putDouble(65, schemeTable);
		}

		if (schemeBlob != 0)
		{
			writer.putInt32(66, schemeBlob);
		}

		if (schemeName != 0)
		{
			writer.putInt32(67, schemeName);
		}

		if (schemeDist != 0)
		{
			writer.putInt32(68, schemeDist);
		}

		if (schemeDate != 0)
		{
			writer.putInt32(80, schemeDate);
		}

		// table always goes out with putDouble under tag 50, the tag the constructor reads with
		// getDouble.
		writer.putDouble(50, table);

		if (geometry != 0)
		{
			writer.putInt32(51, geometry);
		}

		writer.putInt32(52, shapeData);
		writer.putInt32(53, shapeID);
		writer.putInt32(54, shapeType);
		writer.putInt32(55, lastModificationDate);
		writer.putInt32(56, lastModificationAuthor);
		writer.putInt32(57, shapeOrder);
		writer.putInt32(58, schemeID);
		writer.putInt32(59, layerID);
		writer.putInt32(60, revision);
		writer.putInt32(61, parentID);
		writer.putInt32(62, precendingID);
		writer.putInt32(63, caption);

		if (geometryLrs != 0)
		{
			writer.putInt32(64, geometryLrs);
		}

		// The library, primitive and mark groups follow, each value under its higher tag, for
		// example primOrder under 81 and markCaption under 89.
		if (primLibTable != 0)
		{
			writer.putDouble(69, primLibTable);
		}

		if (primLibID != 0)
		{
			writer.putInt32(70, primLibID);
		}

		if (primLibName != 0)
		{
			writer.putInt32(71, primLibName);
		}

		if (primLibBlob != 0)
		{
			writer.putInt32(72, primLibBlob);
		}

		if (primTable != 0)
		{
			writer.putDouble(73, primTable);
		}

		if (primID != 0)
		{
			writer.putInt32(74, primID);
		}

		if (primName != 0)
		{
			writer.putInt32(75, primName);
		}

		if (primLib != 0)
		{
			writer.putInt32(76, primLib);
		}

		if (primBlob != 0)
		{
			writer.putInt32(77, primBlob);
		}

		if (primParent != 0)
		{
			writer.putInt32(78, primParent);
		}

		if (primFolder != 0)
		{
			writer.putInt32(79, primFolder);
		}

		if (primOrder != 0)
		{
			writer.putInt32(81, primOrder);
		}

		if (marksTable != 0)
			{
			writer.putDouble(82, marksTable);
		}

		if (markData != 0)
		{
			writer.putInt32(83, markData);
		}

		if (markID != 0)
		{
			writer.putInt32(84, markID);
		}

		if (markType != 0)
		{
			writer.putInt32(85, markType);
		}

		if (markLastModificationDate != 0)
		{
			writer.putInt32(86, markLastModificationDate);
		}

		if (markLastModificationAuthor != 0)
		{
			writer.putInt32(87, markLastModificationAuthor);
		}

		if (markSchemeID != 0)
		{
			writer.putInt32(88, markSchemeID);
		}

		if (markCaption != 0)
		{
			writer.putInt32(89, markCaption);
		}
	}

	/**
	 * Scheme-table values have setters, so they can change after construction, and the next store
	 * call writes whatever non-zero values they then hold.
	 */
	public double getSchemeTable()
	{
		return schemeTable;
	}
	public void setSchemeTable(double Value)
	{
		schemeTable = Value;
	}

	public int getSchemeBlob()
	{
		return schemeBlob;
	}
	public void setSchemeBlob(int Value)
	{
		schemeBlob = Value;
	}

	public int getSchemeName()
	{
		return schemeName;
	}
	public void setSchemeName(int Value)
	{
		schemeName = Value;
	}

	public int getSchemeDist()
	{
		return schemeDist;
	}
	public void setSchemeDist(int Value)
	{
		schemeDist = Value;
	}

	public int getSchemeDate()
	{
		return schemeDate;
	}
	public void setSchemeDate(int Value)
	{
		schemeDate = Value;
	}

	/**
	 * Shape-table ids have no setters, with caption the one exception, so the descriptors resolved
	 * in the constructor keep matching them.
	 */
	public int getGeometry()
	{
		return geometry;
	}

	public int getLastModificationAuthor()
	{
		return lastModificationAuthor;
	}

	public int getLastModificationDate()
	{
		return lastModificationDate;
	}

	public int getLayerID()
	{
		return layerID;
	}

	public int getSchemeID()
	{
		return schemeID;
	}

	public int getShapeData()
	{
		return shapeData;
	}

	public int getShapeID()
	{
		return shapeID;
	}

	public int getShapeOrder()
	{
		return shapeOrder;
	}

	public int getShapeType()
	{
		return shapeType;
	}

	public double getTable()
	{
		return table;
	}

	public int getParentID()
	{
		return parentID;
	}

	public int getPrecendingID()
	{
		return precendingID;
	}

	public int getRevision()
	{
		return revision;
	}

	public int getCaption()
	{
		return caption;
	}

	// Resolves the caption field descriptor only if it has not been resolved yet
	public void setCaption(int NewCaption)
	{
		// The new id is what store writes under tag 63.
		caption = NewCaption;
		if (captionFieldDesc == null)
		{
			// The constructor already called getFieldDescriptor for caption, so this lookup runs
			// only when that call gave null. Otherwise getCaptionFieldDesc keeps returning the
			// descriptor found earlier while caption holds the new id. tableDesc is non-null here
			// for any constructed instance.
			captionFieldDesc = tableDesc.getFieldDescriptor(caption);
		}
	}

	/**
	 * Library, primitive and mark accessors only read or replace stored values; no descriptor
	 * depends on them, and store picks up any new non-zero value.
	 */
	public double getPrimLibTable()
	{
		return primLibTable;
	}
	public void setPrimLibTable(double Value)
	{
		primLibTable = Value;
	}

	public int getPrimLibID()
	{
		return primLibID;
	}
	public void setPrimLibID(int Value)
	{
		primLibID = Value;
	}

	public int getPrimLibName()
	{
		return primLibName;
	}
	public void setPrimLibName(int Value)
	{
		primLibName = Value;
	}

	public int getPrimLibBlob()
	{
		return primLibBlob;
	}
	public void setPrimLibBlob(int Value)
	{
		primLibBlob = Value;
	}

	public double getPrimTable()
	{
		return primTable;
	}
	public void setPrimTable(double Value)
	{
		primTable = Value;
	}

	public int getPrimID()
	{
		return primID;
	}
	public void setPrimID(int Value)
	{
		primID = Value;
	}

	public int getPrimName()
	{
		return primName;
	}
	public void setPrimName(int Value)
	{
		primName = Value;
	}

	public int getPrimLib()
	{
		return primLib;
	}
	public void setPrimLib(int Value)
	{
		primLib = Value;
	}

	public int getPrimBlob()
	{
		return primBlob;
	}
	public void setPrimBlob(int Value)
	{
		primBlob = Value;
	}

	public int getPrimParent()
	{
		return primParent;
	}
	public void setPrimParent(int Value)
	{
		primParent = Value;
	}

	public int getPrimFolder()
	{
		return primFolder;
	}
	public void setPrimFolder(int Value)
	{
		primFolder = Value;
	}

	public int getPrimOrder()
	{
		return primOrder;
	}
	public void setPrimOrder(int Value)
	{
		primOrder = Value;
	}

	public double getMarksTable()
	{
		return marksTable;
	}
	public void setMarksTable(double Value)
	{
		marksTable = Value;
	}

	public int getMarkData()
	{
		return markData;
	}
	public void setMarkData(int Value)
	{
		markData = Value;
	}

	public int getMarkID()
	{
		return markID;
	}
	public void setMarkID(int Value)
	{
		markID = Value;
	}

	public int getMarkType()
	{
		return markType;
	}
	public void setMarkType(int Value)
	{
		markType = Value;
	}

	public int getMarkLastModificationDate()
	{
		return markLastModificationDate;
	}
	public void setMarkLastModificationDate(int Value)
	{
		markLastModificationDate = Value;
	}

	public int getMarkLastModificationAuthor()
	{
		return markLastModificationAuthor;
	}
	public void setMarkLastModificationAuthor(int Value)
	{
		markLastModificationAuthor = Value;
	}

	public int getMarkSchemeID()
	{
		return markSchemeID;
	}
	public void setMarkSchemeID(int Value)
	{
		markSchemeID = Value;
	}

	public int getMarkCaption()
	{
		return markCaption;
	}
	public void setMarkCaption(int Value)
	{
		markCaption = Value;
	}

	/**
	 * Descriptor getters return what the constructor resolved; the geometry and geometryLrs
	 * descriptors are null when their ids were 0.
	 */
	public FieldDescriptor getGeometryFieldDesc()
	{
		return geometryFieldDesc;
	}

	public FieldDescriptor getGeometryLrsFieldDesc()
	{
		return geometryLrsFieldDesc;
	}

	public FieldDescriptor getLastModificationAuthorFieldDesc()
	{
		return lastModificationAuthorFieldDesc;
	}

	public FieldDescriptor getLastModificationDateFieldDesc()
	{
		return lastModificationDateFieldDesc;
	}

	public FieldDescriptor getLayerIDFieldDesc()
	{
		return layerIDFieldDesc;
	}

	public FieldDescriptor getParentIDFieldDesc()
	{
		return parentIDFieldDesc;
	}

	public FieldDescriptor getPrecendingIDFieldDesc()
	{
		return precendingIDFieldDesc;
	}

	public FieldDescriptor getPrimaryKeyFieldDesc()
	{
		return primaryKeyFieldDesc;
	}

	public FieldDescriptor getRevisionFieldDesc()
	{
		return revisionFieldDesc;
	}

	public FieldDescriptor getSchemeIDFieldDesc()
	{
		return schemeIDFieldDesc;
	}

	public FieldDescriptor getShapeDataFieldDesc()
	{
		return shapeDataFieldDesc;
	}

	public FieldDescriptor getShapeIDFieldDesc()
	{
		return shapeIDFieldDesc;
	}

	public FieldDescriptor getShapeOrderFieldDesc()
	{
		return shapeOrderFieldDesc;
	}

	public FieldDescriptor getShapeTypeFieldDesc()
	{
		return shapeTypeFieldDesc;
	}

	public FieldDescriptor getCaptionFieldDesc()
	{
		return captionFieldDesc;
	}

	/**
	 * Descriptor of the shape table, never null for a constructed instance because the constructor
	 * throws when the table cannot be resolved.
	 */
	public TableDescriptor getTableDesc()
	{
		return tableDesc;
	}
}
