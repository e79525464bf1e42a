/*
 * Holds the settings of one expression node as typed properties and converts them to and from a
 * tagged binary stream. loadTaggedContent pulls tags from a reader until tag 0 and routes each tag
 * number to the property it fills. storeTaggedContent writes kindType as tag 1 on the outer writer
 * and packs every other property into a nested buffer emitted as raw tag 202. The tag numbers
 * loadTaggedContent dispatches on match those written into that nested buffer, so loading pairs
 * with the buffer's contents. kindType has no load case and is assigned through setKindType.
 * isDefault reports whether every storable property still holds its default.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DExpression extends DObject {

	protected final DPropertyEnum kindType = new DPropertyEnum(this,
			"kindType", 32768, 0, null, EXPRESSION_KIND_TYPES_NAMES, EXPRESSION_KIND_TYPES_TITLES);
	protected final DPropertyEnum operationKind = new DPropertyEnum(this,
			"operationKind", 32770, 0, null, EXPRESSION_OPERATION_TYPES_NAMES, EXPRESSION_OPERATION_TYPES_TITLES);
	protected final DPropertyEnum operationRange = new DPropertyEnum(this,
			"operationRange", 32770, 0, null, EXPRESSION_OPERATION_RANGES_NAMES, EXPRESSION_OPERATION_RANGES_TITLES);
	protected final DPropertyEnum symbolKind = new DPropertyEnum(this,
			"symbolKind", 32770, -1, null, EXPRESSION_SYMBOL_KINDS_NAMES, EXPRESSION_SYMBOL_KINDS_TITLES);
	protected final DPropertyInt elementId = new DPropertyInt(this, "elementId", 32768);
	protected final DPropertyInt globalConstId = new DPropertyInt(this,
			"globalConstId", 32770);
	protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32770);
	protected final DPropertyInt argumentFieldId = new DPropertyInt(this,
			"argumentFieldId", 32770);
	protected final DPropertyInt datatypeConstant = new DPropertyInt(this,
			"datatypeConstant", 32770);
	protected final DPropertyInt colorValConstant = new DPropertyInt(this,
			"colorValConstant", 32770);
	protected final DPropertyInt fontStyleConstant = new DPropertyInt(this,
			"fontStyleConstant", 32770);
	protected final DPropertyInt propId = new DPropertyInt(this, "propId", 32770);
	protected final DPropertyInt functionId = new DPropertyInt(this, "functionId", 32770);
	/**
	 * Filled from raw tag 14 on load and written back as the same packed little-endian id list on
	 * store; every entry must be a DFieldRef because the store path casts each one.
	 */
	protected final DFieldRefs argumentFieldIds = new DFieldRefs(this, "argumentFieldIds");
	protected final DPropertyDouble numberConstant = new DPropertyDouble(this, "numberConstant", 2);
	protected final DPropertyDouble datetimeConstant = new DPropertyDouble(this, "datetimeConstant", 2);
	protected final DPropertyDouble subId = new DPropertyDouble(this, "subId", 2);
	protected final DPropertyDatasource datasourceId = new DPropertyDatasource(this, "datasourceId", 2);
	protected final DPropertyDatasource propDatasourceId = new DPropertyDatasource(this, "propDatasourceId", 2);
	protected final DPropertyString elementTag = new DPropertyString(this, "elementTag", 2097154);
	protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString elementCaption = new DPropertyString(this, "elementCaption", 2097154);
	protected final DPropertyString textConstant = new DPropertyString(this, "textConstant", 2097154);
	protected final DPropertyString decorationText = new DPropertyString(this, "decorationText", 2097154);
	protected final DPropertyString insertValue = new DPropertyString(this, "insertValue", 2097154);
	/**
	 * sameAsPrev, isCollapsed and isConstantNull are loaded from payload-free tags: the tag's
	 * presence alone sets them to true, and its absence leaves them false.
	 */
	protected final DPropertyBool sameAsPrev = new DPropertyBool(this, "sameAsPrev", 4096, false);
	protected final DPropertyBool boolConstant = new DPropertyBool(this, "boolConstant", 4096);
	protected final DPropertyBool operationRangeAny = new DPropertyBool(this, "operationRangeAny", 4098, false);
	protected final DPropertyBool isCollapsed = new DPropertyBool(this, "isCollapsed", 4098, false);
	protected final DPropertyBool isConstantNull = new DPropertyBool(this, "isConstantNull", 4098, false);

	public DExpression(DProperty propertyOwner) {
		super(propertyOwner, null, 32);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Labelled loop: tag 0 ends the content, and a plain break would only leave the switch, so
		// the label is needed to exit; tags without a case match no branch and nothing is assigned
		// for them.
		loadTagLoop: for(;;) {
			switch(in.getNextTag()) {
			case 0: break loadTagLoop;
			// Tag 22 carries no payload; seeing it is what marks the value true.
			case 22: sameAsPrev.value = true; break;
			case 19: boolConstant.loadTaggedContent(in); break;
			case 5: symbolKind.loadTaggedContent(in); break;
			case 10: globalConstId.loadTaggedContent(in); break;
			case 11: paramId.loadTaggedContent(in); break;
			case 12: datasourceId.loadTaggedContent(in); break;
            case 13: argumentFieldId.loadTaggedContent(in); break;
			case 14: {
                // packed little-endian field id path
                byte[] data = in.getRaw();
                // A length that is not a multiple of 4 cannot be split into whole ints, so the
                // load fails with InformException instead of reading a partial id.
                if(data.length % 4 != 0)
                    throw new InformException("Invalid TAG_ELEMENT_ARGUMENT_FIELD_ID_PATH size");
                int numberOfInts = data.length / 4;
                for(int i = 0; i < numberOfInts; i++) {
                    // Each id gets its own DFieldRef owned by this expression; entries are
                    // appended to the list as it stands, which is not cleared first.
                    DFieldRef prop = new DFieldRef(this);
                    prop.setValue(LittleEndian.getInt(data, i * 4));
                    argumentFieldIds.properties.add(prop);
                }
                break;
            }
			case 1: elementId.loadTaggedContent(in); break;
			case 2: name.loadTaggedContent(in); break;
			case 3: elementTag.loadTaggedContent(in); break;
			case 4: operationKind.loadTaggedContent(in); break;
			case 27: operationRangeAny.value = true; break;
			case 26: operationRange.loadTaggedContent(in); break;
			case 21: datatypeConstant.loadTaggedContent(in); break;
			case 28: colorValConstant.loadTaggedContent(in); break;
			case 29: fontStyleConstant.loadTaggedContent(in); break;
			case 6: functionId.loadTaggedContent(in); break;
			case 31: propId.loadTaggedContent(in); break;
			case 17: numberConstant.loadTaggedContent(in); break;
			case 18: datetimeConstant.loadTaggedContent(in); break;
			case 32: subId.loadTaggedContent(in); break;
			case 30: propDatasourceId.loadTaggedContent(in); break;
			case 15: elementCaption.loadTaggedContent(in); break;
			case 7: textConstant.loadTaggedContent(in); break;
			case 24: decorationText.loadTaggedContent(in); break;
			case 25: insertValue.loadTaggedContent(in); break;
			case 16: isCollapsed.value = true; break;
			case 20: isConstantNull.value = true; break;
			}
		}
	}

	/**
	 * kindType has no case in loadTaggedContent, so this setter is how it gets a value here;
	 * storeTaggedContent writes it as outer tag 1.
	 */
	public void setKindType(int kindType) {
		this.kindType.value = kindType;
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// kindType goes to the outer writer ahead of raw tag 202, so a reader meets it before the
		// nested content.
		kindType.storeTaggedContentAs(1, out);
		
		// All other properties go to a separate in-memory tagged stream first so they can be
		// wrapped as a single raw block.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		// elementId, name and elementTag are written with direct put calls rather than
		// storeTaggedContentAs, so they go into the block whatever their value.
		stream.putInt32(1, elementId.value);
		stream.putString(2, name.value);
		stream.putString(3, elementTag.value);
		if(sameAsPrev.value)
			stream.putEmpty(22);
		boolConstant.storeTaggedContentAs(19, stream);
		symbolKind.storeTaggedContentAs(5, stream);
		globalConstId.storeTaggedContentAs(10, stream);
		paramId.storeTaggedContentAs(11, stream);
		argumentFieldId.storeTaggedContentAs(13, stream);
		datasourceId.storeTaggedContentAs(12, stream);
        // The packed id list is emitted only when the list is not default; its buffer is sized at
        // 4 bytes per entry, so three entries give 12 bytes, matching the multiple-of-4 check on
        // load.
        if(!argumentFieldIds.isDefault()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(argumentFieldIds.properties.size() * 4);
            // Little-endian order mirrors LittleEndian.getInt on the load side, so ids round-trip
            // unchanged.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for(DProperty p : argumentFieldIds.properties)
                byteBuffer.putInt(((DFieldRef)p).fieldId.value);
            stream.putRaw(14, byteBuffer.array());
        }
		// these elements always write the operation kind
		if(elementId.value == 2 || elementId.value == 4 || elementId.value == 6)
			stream.putInt32(4, operationKind.value);
		else
			operationKind.storeTaggedContentAs(4, stream);
		// The remaining properties are written through storeTaggedContentAs under the same tag
		// numbers loadTaggedContent dispatches on.
		datatypeConstant.storeTaggedContentAs(21, stream);
		operationRange.storeTaggedContentAs(26, stream);
		colorValConstant.storeTaggedContentAs(28, stream);
		fontStyleConstant.storeTaggedContentAs(29, stream);
		functionId.storeTaggedContentAs(6, stream);
		propId.storeTaggedContentAs(31, stream);
		numberConstant.storeTaggedContentAs(17, stream);		
		datetimeConstant.storeTaggedContentAs(18, stream);
		subId.storeTaggedContentAs(32, stream);
		propDatasourceId.storeTaggedContentAs(30, stream);
		elementCaption.storeTaggedContentAs(15, stream);
		textConstant.storeTaggedContentAs(7, stream);
		decorationText.storeTaggedContentAs(24, stream);
		insertValue.storeTaggedContentAs(25, stream);
		if(operationRangeAny.value)
			operationRangeAny.storeTaggedContentAs(27, stream);
		if(isCollapsed.value)
			stream.putEmpty(16);
		if(isConstantNull.value)
			stream.putEmpty(20);
		// Flush before handing the buffer to putRaw so the raw block includes every byte the
		// nested writer holds.
		stream.flush();

		// The whole nested block becomes raw tag 202 on the outer writer.
		out.putRaw(202, data);
	}

	@Override
	public boolean isDefault() {
		// Properties that are not storable are ignored; a single storable property away from its
		// default makes the whole expression non-default.
		for(DProperty p : properties) {
			if(!p.isDefault() && p.isStorable())
				return false;
		}
		return true;
	}
}
