/*
 * Reads and writes a server-side datasource definition in a tagged binary stream. readTag receives
 * one tag at a time and fills the matching property, and storeAsBinary writes the same properties
 * back in a fixed order. Several values are framed as an empty marker tag followed by a payload
 * tag: 151 for a node double, or 202 for a raw nested stream. The reader therefore skips the
 * marker before reading the payload. Sort fields are written twice, once flat as tags 43/44/45 and
 * again inside a tag 52 block. Because case 52 clears sorting first, the block's version wins when
 * both are read.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerSideDatasource extends DServerSideComponent {

    public DServerSideDatasource() {
        dsl = "MtdServer.datasource";
    }

    /**
     * Tags with no case here are stored through addUnhandled rather than dropped.
     */
    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException {
        switch (tag) {
            case 40:
                // Consumes the empty 40 marker so the following 151 double becomes the current
                // value; storeAsBinary writes exactly this pair.
                in.skip();
                tableNode.setValue(in.getDouble());
                return;
            case 41:
                in.skip();
                searchNode.setValue(in.getDouble());
                return;
            case 42:
                in.skip();
                // The 42 marker is followed by a 202 raw block, read here as a nested stream into
                // the parameters map.
                parameters.loadTaggedContent(in.getStreamReader());
                return;
            case 43:
                // Flat sort entry: the field id is read from tag 43 itself, then the next tag
                // picks the direction, 44 for 0 and 45 for 1; any other tag leaves the direction
                // as constructed.
                DDatasourceSortField sortField = new DDatasourceSortField(this);
                sorting.add(sortField);
                sortField.fieldId.loadTaggedContent(in);
                switch (in.getNextTag()) {
                    case 44:
                        sortField.direction.setValue(0);
                        return;
                    case 45:
                        sortField.direction.setValue(1);
                        return;
                }
                return;
            case 46:
                // Tag 46 carries no payload; its presence alone means kind 1, matching the extra
                // marker storeAsBinary writes for that value.
                kind.setValue(1);
                return;
            case 47:
                kind.loadTaggedContent(in);
                return;
            case 48:
                blobReceiving.loadTaggedContent(in);
                return;
            case 49:
                lockRecords.loadTaggedContent(in);
                return;
            case 50:
                in.skip();
                relation.loadTaggedContent(in.getStreamReader());
                return;
            case 51:
                // Only children that turn out to be datasources are added, each with a back-link
                // to this one in parentDatasource; other component types read here are not kept.
                DServerSideComponent child = DServerSideComponent.createComponentFromStream(in.getStreamReader(51));
                if (child instanceof DServerSideDatasource) {
                    components.add(child);
                    ((DServerSideDatasource) child).parentDatasource = this;
                }
                return;
            case 52:
                {
                    // Replaces any sort fields already read from flat 43 tags, and customSort
                    // stays false unless a tag 1 appears inside the block.
                    sorting.clear();
                    customSort.setValue(false);
                    TaggedReader stream = in.getSubStreamReader();
                    int[] fieldPath = null;
                    // -1 marks a direction that was not given, so the new sort field keeps its
                    // default direction.
                    int direction = -1;
                    while (stream.next()) {
                        switch (stream.getCurrentTag()) {
                            case 1:
                                customSort.setValue(true);
                                break;
                            case 43:
                                // The 43 payload here is a little-endian int array; only its first
                                // element becomes the field id.
                                fieldPath = LittleEndian.toIntArray(stream.getRaw());
                                switch (stream.getNextTag()) {
                                case 44:
                                    direction = 0;
                                    break;
                                case 45:
                                    direction = 1;
                                    break;
                                }
                                break;
                        }
                        // Checked after every sub-tag, so a sort field is created as soon as a 43
                        // carrying at least one int has been read with its direction tag; the
                        // pending values then reset for the next pair.
                        if (fieldPath != null && (fieldPath.length > 0)) {
                            DDatasourceSortField sortField1 = new DDatasourceSortField(this);
                            sorting.add(sortField1);
                            sortField1.fieldId.setValue(fieldPath[0]);
                            if (direction >= 0) sortField1.direction.setValue(direction);
                            fieldPath = null;
                            direction = -1;
                        }
                    }
                }
                return;
            case 53:
                dataLinkId.loadTaggedContent(in);
                return;
            case 54:
                // Bind type 2 pairs with a date double and bind type 3 with a field id;
                // storeAsBinary writes 54 or 55 from the same two cases.
                actualPoint.bindType.setValue(2);
                actualPoint.date.setValue(in.getDouble());
                return;
            case 55:
                actualPoint.bindType.setValue(3);
                actualPoint.fieldId.setValue(in.getInt());
                return;
            case 57:
                nullSortType.loadTaggedContent(in);
                return;
            case 58:
                skipLockedRecords.loadTaggedContent(in);
                return;
            case 59:
                returnedFields.clear();
                // The payload is a packed little-endian int array. The count is the byte size
                // divided by 4, so a 10-byte payload yields two fields and its last two bytes are
                // ignored.
                byte[] fieldsData = new byte[in.getCurrentTagSize()];
                in.getRaw(fieldsData, fieldsData.length);
                int cnt = fieldsData.length / 4;
                for (int i = 0; i < cnt; ++i) {
                    DPropertyInt field = new DPropertyInt(this, null, 32);
                    field.setValue(LittleEndian.getInt(fieldsData, 4 * i));
                    returnedFields.add(field);
                }
                return;
            default:
                addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Content is always written in the binary form.
        storeAsBinary(out);
    }

    @Override
    protected void storeAsBinary(TaggedWriter out) throws IOException {
        // The script name is written only when non-empty, while the title is always handed to its
        // property for tag 21.
        if (!scriptName.isEmpty())
            scriptName.storeTaggedContentAs(20, out);
        title.storeTaggedContentAs(21, out);
        // Kind 1 is written both as the bare 46 marker and as the 47 value, and readTag accepts
        // either.
        if (kind.getValue() == 1) {
            out.putEmpty(46);
        }
        kind.storeTaggedContentAs(47, out);
        // A zero tableNode counts as unset and writes nothing.
        if (tableNode.getValue() != 0) {
            out.putEmpty(40);
            out.putDouble(151, tableNode.getValue());
        }
        // searchNode is written only when it is non-zero and differs from tableNode, and the
        // parameters map is written only inside this branch. Example: tableNode 7 with searchNode
        // 7 writes neither tag 41 nor tag 42.
        if (tableNode.getValue() != searchNode.getValue() && searchNode.getValue() != 0) {
            out.putEmpty(41);
            out.putDouble(151, searchNode.getValue());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            parameters.storeTaggedContent(stream);
            stream.flush();
            out.putEmpty(42);
            out.putRaw(202, data);
        }
        dataLinkId.storeTaggedContentAs(53, out);
        nullSortType.storeTaggedContentAs(57, out);

        if (!sorting.getProperties().isEmpty()) {
            // Counts sort fields with a non-zero id; fields with id 0 are left out of both
            // encodings.
            int countFields = 0;
            for (DProperty property : sorting.getProperties()) {
                if (property instanceof DDatasourceSortField) {
                    DDatasourceSortField field = (DDatasourceSortField) property;
                    int fieldId = field.fieldId.getValue();
                    if (fieldId == 0) continue;
                    ++countFields;
                    // write bindFieldId
                    out.putInt32(43, fieldId);
                    switch (field.direction.getValue()) {
                        case 0:
                            // write direction
                            out.putEmpty(44);
                            break;
                        case 1:
                            // write direction
                            out.putEmpty(45);
                            break;
                    }
                }
            }
            // Second encoding: the same fields go into a nested stream as one-element int arrays,
            // which case 52 of readTag parses.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            // The customSort flag is saved only when exactly one field is written. With two or
            // more fields, tag 1 is omitted, and readTag then leaves customSort false.
            if ((countFields == 1) && customSort.getValue()) {
                stream.putEmpty(1);
            }
            for (DProperty property : sorting.getProperties()) {
                if (property instanceof DDatasourceSortField) {
                    DDatasourceSortField field = (DDatasourceSortField) property;
                    int fieldId = field.fieldId.getValue();
                    if (fieldId == 0) continue;
                    // write bindFieldId
                    stream.putIntArray(43, new int[] {fieldId});
                    switch (field.direction.getValue()) {
                        case 0:
                            // write direction
                            stream.putEmpty(44);
                            break;
                        case 1:
                            // write direction
                            stream.putEmpty(45);
                            break;
                    }
                }
            }
            stream.flush();
            // An empty block is not written at all, so a sorting list holding only id-0 fields
            // produces no tag 52.
            if (data.size() > 0) {
                out.putEmpty(52);
                out.putRaw(202, data);
            }
        }

        blobReceiving.storeTaggedContentAs(48, out);
        lockRecords.storeTaggedContentAs(49, out);
        skipLockedRecords.storeTaggedContentAs(58, out);

        // Bind types other than 2 and 3 write nothing for actualPoint.
        switch (actualPoint.bindType.getValue()) {
            case 2:
                out.putDouble(54, actualPoint.date.getValue());
                break;
            case 3:
                out.putInt32(55, actualPoint.fieldId.getValue());
                break;
        }

        if (!returnedFields.getProperties().isEmpty()) {
            // Only DPropertyInt entries are collected, and tag 59 is skipped when none remain.
            IntegerList list = new IntegerList(2);
            for (DProperty property : returnedFields.getProperties()) {
                if (property instanceof DPropertyInt) {
                    list.add(((DPropertyInt) property).getValue());
                }
            }
            if (!list.empty())
                out.putIntArray(59, list.toArray());
        }

        // The relation map is serialized into its own buffer first, so an empty result writes
        // neither the 50 marker nor the 202 block.
        if (!relation.getProperties().isEmpty()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            relation.storeTaggedContent(stream);
            stream.flush();
            if (data.size() > 0) {
                out.putEmpty(50);
                out.putRaw(202, data);
            }
        }

        if (!components.getProperties().isEmpty()) {
            for (DProperty property : components.getProperties()) {
                if (property instanceof DServerSideDatasource) {
                    // Each child datasource is serialized into its own buffer first so that empty
                    // output can be skipped. A non-empty child is written as tag 51 with its
                    // header data, followed by tag 202 with the body.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    TaggedWriter stream = new TaggedWriter(data);
                    DServerSideDatasource ds = (DServerSideDatasource) property;
                    ds.storeAsBinary(stream);
                    stream.flush();
                    if (data.size() > 0) {
                        out.putRaw(51, ds.createHeaderData());
                        out.putRaw(202, data);
                    }
                }
            }
        }
        out.flush();
    }

    /**
     * A text name can be stored only when a script name is set.
     */
    @Override
    public boolean isTextNameStorable() {
        return (!scriptName.isEmpty());
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        // Without a script name the superclass decides the text name; otherwise the script name is
        // used as is.
        if (scriptName.isEmpty()) return super.storeTextName(out);
        return out.append(scriptName.value);
    }

    @Override
    public int getComponentType() {
        return 1102;
    }

    /**
     * Set by readTag on each child datasource read from tag 51.
     */
    protected DServerSideDatasource parentDatasource;

    /**
     * Zero means unset for both tableNode and searchNode when storing.
     */
    protected final DPropertyMetadataNode tableNode = new DPropertyMetadataNode(this, "tableNode", 0);
    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    protected final DParametersMap parameters = new DParametersMap(this);
    protected final DDatasourceSorting sorting = new DDatasourceSorting(this, "sorting");
    /**
     * Persisted only inside the tag 52 sort block, as its tag 1.
     */
    protected final DPropertyBool customSort = new DPropertyBool(this, "_customSort", 0);
    protected final DPropertyEnum nullSortType = new DPropertyEnum(this, "nullSortType",
            32770, DATAMODEL_NULL_SORT_KIND_NAMES);
    protected final DPropertyEnum kind = new DPropertyEnum(this, "kind",
            32770, DATASOURCE_SCLOLLABLE_KIND_NAMES);
    protected final DPropertyInt blobReceiving = new DPropertyInt(this, "blobReceiving", 32770);
    protected final DPropertyBool lockRecords = new DPropertyBool(this, "lockRecords", 4098);
    protected final DPropertyBool skipLockedRecords = new DPropertyBool(this, "skipLockedRecords", 4098);
    protected final DRelationMap relation = new DRelationMap(this, "relation", 2);
    /**
     * Holds nested datasources; only DServerSideDatasource entries are written out.
     */
    protected final DServerSideComponents components = new DServerSideComponents(this, "children");
    protected final DPropertyInt dataLinkId = new DPropertyInt(this, "dataLinkId", 32770);
    /**
     * bindType selects which of date or fieldId is persisted.
     */
    protected final DActualPoint actualPoint = new DActualPoint(this, "actualPoint");
    /**
     * Ordered list of DPropertyInt field ids, read and written as one packed int array under tag
     * 59.
     */
    protected final DArray returnedFields = new DArray(this, "returnedFields", 2);
}
