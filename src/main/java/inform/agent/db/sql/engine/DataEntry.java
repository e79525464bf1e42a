/*
 * Holds the shared behaviour of query-scheme entries that read a table. Tagged input sets the link
 * id, the join type, the field bindings and an actual-point setting, and once loading ends the
 * link to the parent table is resolved into a link condition. adjustRelations then adjusts both
 * conditions and collects the entries referenced by field bindings into linkedEntries, which
 * addLinkUsage and excludeByRelations later mark as used. expandPeriodic builds a nested advanced
 * search that joins each periodic storage table with begin and end bounds against an actual point.
 * hasDistinctRelations decides from the link and the bindings whether rows may repeat.
 */
package inform.agent.db.sql.engine;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.ArrayMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.sql.JoinType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An abstract entry in the query scheme, which describes the data source
 */
abstract public class DataEntry extends SearchEntry {

    /**
     * Method define actual data ahead of time
     */
    public enum ActualPointKind {
        /**
         * Default means no actual point was loaded. Bind and Value are set by loadActualPointBind
         * or setActualPointValue. Disabled, set by tag 16, makes a later tag 12 be skipped.
         */
        Default(0), Bind(1), Value(2), Disabled(-1);

        private final int typeId;

        ActualPointKind(int value) {
            typeId = value;
        }

        public int toInt() {
            return typeId;
        }

        /**
         * Resolves an integer id through kindMap, which is filled from the four constants.
         */
        public static ActualPointKind fromInt(int typeId) {
            return kindMap.get(typeId);
        }

        final static ArrayMap<ActualPointKind> kindMap = new ArrayMap<>(ActualPointKind.values());
    }


    public DataEntry(int entryId, Kind kind, double tableId) {
        super(entryId, kind, tableId);
    }

    @Override
    void loaded() {
        super.loaded();
        // Under the root of an advanced search the loaded link id and field bindings are
        // discarded, so such an entry keeps no relation to the root.
        if (parentEntry == owner.rootEntry && owner.kind == Search.Kind.Advanced) {
            linkId = 0; fieldBindings = null;
        }
        if (parentEntry != null) {
            // Link ids 1 to 4 are rejected for any entry with a parent; ids 0 and 5 fall through,
            // and only ids above 5 are looked up in the parent's link list.
            if (0 < linkId && linkId < 5)
                throw new Search.Exception(owner,
                        "Не поддерживаются устаревшие связи Элементы, Связанное, Владелец элементов, Владелец Связанного");
            if (linkId > 5) {
                TableDescriptor parentTable = parentEntry.getTableDescriptor();
                try {
                    // When the parent table has no link with this id, linkDescriptor stays null
                    // and no link condition is built; an IOException while reading the links is
                    // rethrown wrapped.
                    if (null != (linkDescriptor = parentTable.getLinkList().getLink(linkId))) {
                        linkCondition = new Condition(owner, "условие связи");
                        linkCondition.loadDataLink(linkDescriptor, this);
                    }
                } catch (IOException e) {
                    throw InformException.wrap(e);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Drops the entries collected by adjustRelations, so a later pass starts from an empty
        // list.
        if (linkedEntries != null) linkedEntries.clear();
        super.reset();
    }

    @Override
    public boolean hasDistinctRelations() {
        // Ignored entries, entries without a parent and directory links (id 5) defer entirely to
        // their children.
        if (ignored() || parentEntry == null || linkId == 5) return hasChildrenDistinctRelations();
        if (1 <= linkId && linkId <= 4) return true;

        // With no link id and no field bindings the entry is not constrained by its parent, so its
        // rows may repeat.
        if (linkId == 0 && (fieldBindings == null || fieldBindings.isEmpty())) return true;

        boolean hasRelationWithParents = false;

        // A link field of type 1, a field of type 2 or 3 whose field id is not -1, or a field of
        // any other type returns true; only types 2 and 3 with field id -1 let the loop continue.
        if (linkDescriptor != null) {
            for (LinkField f : linkDescriptor.getFields()) {
                switch (f.getLinkType()) {
                    case 1: return true;
                    case 2:
                    case 3:
                        if (f.getFieldId() != -1) return true;
                        break;
                    default: hasRelationWithParents = true; return true; // not supported
                }
            }
        }

        if (fieldBindings != null)
            for (Condition.Item item : fieldBindings.items) {
                if (item.left.kind != Condition.Operand.Kind.Field) return true;
                if (item.left.fieldId == -1) {
                    if (item.right.kind == Condition.Operand.Kind.Parameter
                            && owner != null && owner.parameters != null) {
                        Parameter p = owner.parameters.get(item.right.fieldId);
                        if (p == null) return true;
                        if (!p.getIsIgnored() && p.getValueCount() > 1) return true;
                    }
                    hasRelationWithParents = true; continue;
                }
                // A left operand naming another entry is resolved through the owner, which
                // receives the binding's source and line number; otherwise the field is looked up
                // in this entry's own table.
                var entry = item.left.entryId != entryId && owner != null
                        ? owner.getValidEntry(item.left.entryId, fieldBindings.source,
                                "номер строки ", item.lineNo) : this;
                var table = entry.getTableDescriptor();
                FieldDescriptor field = table.getFieldDescriptor(item.left.fieldId);
                if (field == null) return true;
                if (field.isPrimaryKey()) {
                    if (item.right.kind == Condition.Operand.Kind.Parameter
                            && owner != null && owner.parameters != null) {
                        Parameter p = owner.parameters.get(item.right.fieldId);
                        if (p == null) return true;
                        if (!p.getIsIgnored() && p.getValueCount() > 1) return true;
                    }
                    hasRelationWithParents = true; continue;
                }
                return true;    // условие зависит от поля некоторой таблицы
            }
        if (!hasRelationWithParents) return true;   // условия связи нет, зависимость от группы представлений (по связи от параметра - уникальна)
        // Reaching here means every binding ties this entry uniquely to its parents, so
        // distinctness depends only on the children.
        return hasChildrenDistinctRelations();
    }

    /**
     * Check if there are table links
     *
     * @see SearchEntry#hasRelations()
     * @return true if exists
     */
    @Override
    public boolean hasRelations() {
        // True when the resolved link condition or the field bindings are present and contain
        // items.
        return linkCondition != null && !linkCondition.isEmpty()
            || fieldBindings != null && !fieldBindings.isEmpty();
    }

    /**
     * Condition binds are constructed between the fields
     * @see SearchEntry#adjustRelations(DatabaseCaps )
     * @param caps database driver capabilities
     */
    @Override
    public void adjustRelations(DatabaseCaps caps) {
        super.adjustRelations(caps);
        // Both conditions are adjusted to the driver capabilities before the bindings are scanned,
        // so the scan sees the adjusted items.
        if (linkCondition != null) linkCondition.adjust(caps, false);
        if (fieldBindings != null) {
            fieldBindings.adjust(caps, false);
            if (!fieldBindings.isEmpty())
                for (Condition.Item item : fieldBindings.items) {
                    //<editor-fold desc="add dependencies">
                    if (item.left.kind == Condition.Operand.Kind.Field && !isChildOf(item.left.entryId)) {
                        if (linkedEntries == null) { linkedEntries = new ArrayList<>(); }
                        SearchEntry entry = owner.entries.get(item.left.entryId);
                        if (entry != null) linkedEntries.add(entry);
                    }

                    // Unlike the left operand, the right operand may be null, hence the extra
                    // check.
                    if (item.right != null
                            && item.right.kind == Condition.Operand.Kind.Field
                            && !isChildOf(item.right.entryId)) {
                        if (linkedEntries == null) { linkedEntries = new ArrayList<>(); }
                        SearchEntry entry = owner.entries.get(item.right.entryId);
                        if (entry != null) linkedEntries.add(entry);
                    }

                    // Field arguments inside a right-hand expression are collected the same way.
                    if (item.rightExpression != null && item.rightExpression.terms != null)
                        for (FieldExpression.Term term : item.rightExpression.terms) {
                            if (term.token == FieldExpression.Token.Argument
                                    && term.item.kind == FieldExpression.Kind.Field
                                    && !isChildOf(term.item.entryId)) {
                                if (linkedEntries == null) { linkedEntries = new ArrayList<>(); }
                                SearchEntry entry = owner.entries.get(term.item.entryId);
                                if (entry != null) linkedEntries.add(entry);
                            }
                        }
                    //</editor-fold>
                }

        }
    }

    /**
     * Marks the entries linked by field bindings as used;
     * they are collected in adjustRelations
     * @see DataEntry#adjustRelations(DatabaseCaps)
     */
    @Override
    public void addLinkUsage() {
        // Linked entries are marked only when this entry is not already link-visible. In addition,
        // it must be kept regardless of conditions, or have usage counting off under an exclusion
        // method other than WithParent, or already be used. Each linked entry that is not yet
        // visible is flagged before the recursion, so cycles among bindings terminate.
        if (!linkVisibility() && linkedEntries != null && !linkedEntries.isEmpty()
                && (!excludeIfExcludedFromConditions()
                    || !checkUsageCount() && owner.entryExclusionMethod != Generate.EntryExclusionMethod.WithParent
                    || usageCount != 0))
            for (var entry : linkedEntries) {
                if (entry.linkVisibility()) continue;
                entry.linkVisibility(true);
                entry.addUsage();
                entry.addLinkUsage();
            }

        super.addLinkUsage();
    }

    /**
     * Fill the list of used fields.
     * The links to the fields of the {@code entry} are found in this {@code Search}
     * @param entry the search entry, for which the links are found
     */
    @Override
    void fillUsedFields(SearchEntry entry) {
        // Ignored entries contribute no fields from their link condition or bindings, but the
        // base-class pass still runs.
        if (!ignored()) {
            owner.fillUsedFields(entry, linkCondition);
            owner.fillUsedFields(entry, fieldBindings);
        }
        super.fillUsedFields(entry);
    }

    @Override
    public int initNestedAlias(int alias) {
        // A nested periodic search numbers its aliases first, and the children continue from the
        // value it returns.
        if (inplaceSearch != null) alias = inplaceSearch.initEntryAlias(alias);
        return initChildNestedAlias(alias);
    }

    @Override
    void expandPeriodic() {
        // Runs at most once per entry. The flag is set before any early return, so a skipped
        // expansion is not retried.
        if (periodicExpanded()) return; periodicExpanded(true);
        if (inplaceSearch != null || excludePeriodicData()) return;
        var tableDescriptor = getTableDescriptor();
        if (!tableDescriptor.isHasPeriodicStorage()) return;

        // collect actual periodical tables
        var periodicTables = new PeriodicTables(tableDescriptor);
        // Only significant periodic fields, or every periodic field when there is no significant
        // set, contribute their storage table.
        for (var field : tableDescriptor.getFields()) {
            if (field.hasPeriodicStorage()
                    && (significantFields == null || significantFields.contains(field.getId())))
                periodicTables.add(field.getPeriodicStorage().tableId);
        }

        if (periodicTables.isEmpty()) { return; }

        // The nested search is an advanced one owned by this entry, with a generated root and one
        // table entry for the same table; each periodic table is joined beneath that table entry.
        inplaceSearch = new Search(owner); inplaceSearch.kind = Search.Kind.Advanced;
        inplaceSearch.searchNodeId = owner.searchNodeId;
        inplaceSearch.isNested(true);
        inplaceSearch.parentEntry = this;
        inplaceSearch.rootEntry = new TableEntry(++inplaceSearch.lastEntryId, tableId, inplaceSearch);
        inplaceSearch.rootEntry.generated(true);

        var entry = new TableEntry(++inplaceSearch.lastEntryId, tableId, inplaceSearch);
        inplaceSearch.rootEntry.addEntry(entry);
        inplaceSearch.entries.add(inplaceSearch.rootEntry);
        inplaceSearch.entries.add(entry);

        // flag that actual entries are already created in nested search
        inplaceSearch.periodicInitialized(true);
        // One operand, built from the loaded kind, bind entry, bind field and value, serves as the
        // actual point for the begin and end bounds of every periodic join.
        var periodicOperand = Condition.createPeriodicOperand(
                owner, inplaceSearch, actualPointKind, actualPointEntry, actualPointField, actualPointValue);

        for (var table : periodicTables.tables) {

            // A table whose descriptor did not resolve gets no join and keeps entryId 0, which the
            // field mapping below checks.
            if (table.table == null) { continue; }

            TableEntry e = new TableEntry(++inplaceSearch.lastEntryId, table.storage.tableId, inplaceSearch);
            entry.addEntry(e); e.parentEntry = entry; inplaceSearch.entries.add(e);
            // A left outer join keeps the base record even when no period matches the actual
            // point.
            table.entryId = e.entryId; e.joinType = JoinType.LEFT_OUTER;

            e.fieldBindings = new Condition(inplaceSearch, "условие связи по полям");
            e.fieldBindings.items = new ArrayList<>();

            // e.refField = entry.recordId
            var item = new Condition.Item(); e.fieldBindings.items.add(item);
            item.operator = Condition.Operator.Equal;
            item.left = new Condition.Operand(Condition.Operand.Kind.Field);
            item.left.entryId = e.entryId; item.left.fieldId = table.storage.referenceFieldId;
            item.right = new Condition.Operand(Condition.Operand.Kind.Field);
            item.right.entryId = entry.entryId; item.right.fieldId = -1;
            // e.begField <= actualDate
            item = new Condition.Item(); e.fieldBindings.items.add(item);
            item.logicalOperator = Condition.LogicalOperator.AND;
            // Together with the next bound the period is half-open, begin <= point < end, so two
            // adjacent periods sharing a boundary never both match.
            item.operator = Condition.Operator.LessOrEqual;
            item.left = new Condition.Operand(Condition.Operand.Kind.Field);
            item.left.entryId = e.entryId; item.left.fieldId = table.storage.beginFieldId;
            item.right = periodicOperand;
            // e.endField > actualDate
            item = new Condition.Item(); e.fieldBindings.items.add(item);
            item.logicalOperator = Condition.LogicalOperator.AND;
            item.operator = Condition.Operator.More;
            item.left = new Condition.Operand(Condition.Operand.Kind.Field);
            item.left.entryId = e.entryId; item.left.fieldId = table.storage.endFieldId;
            item.right = periodicOperand;

        }

        // fill default fields
        inplaceSearch.fields = new SearchFields(inplaceSearch.rootEntry.getTableDescriptor(), true);
        // Internal tables get a leading field with id -1 and primary-key type, proxied by the
        // table's record id field or, failing that, the generic internal primary key.
        if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
            var field = new SearchField(-1);
            field.dataType = DataType.PRIMARY_KEY; field.proxyField = tableDescriptor.getRecordIdField();
            if (field.proxyField == null)
                field.proxyField = FieldDescriptor.getInternalPrimaryKeyField();
            inplaceSearch.fields.items.add(0, field);
        }

        // Each plain field without an expression gets one. Id -1 maps to the base entry's record
        // id, periodic fields map to their column in the joined storage table, and other fields
        // map to the same field of the base entry. Variant, file and blob fields, fields without a
        // proxy, and proxies whose kind is not 0 are left unchanged.
        for (SearchField field : inplaceSearch.fields.items) {
            switch (field.dataType) {
                case VARIANT: case FILE: case BLOB:
                    continue;
                default: if (field.proxyField == null
                        || field.proxyField.getKind() != 0
                        || field.expression != null) continue;
                    field.expression = new FieldExpression();
                    if (field.id == -1) {
                        field.expression.newField(entry.entryId, -1); continue;
                    }
                    if (field.proxyField.hasPeriodicStorage()) {
                        PeriodicTables.Table table
                                = periodicTables.find(field.proxyField.getPeriodicStorage().tableId);
                        if (table == null || table.table == null || table.entryId == 0) continue;
                        field.expression.newField(table.entryId, field.proxyField.getPeriodicStorage().fieldId);
                    } else {
                        field.expression.newField(entry.entryId, field.id);
                    }
                    break;
            }
        }

    }

    @Override
    public void excludeByRelations() {

        // Applies the same test as addLinkUsage. When it holds, visibility flags across the whole
        // tree are cleared first, so marks left by an earlier pass do not block this one.
        if (!linkVisibility() && linkedEntries != null && !linkedEntries.isEmpty()
                && (!excludeIfExcludedFromConditions()
                    || !checkUsageCount() && owner.entryExclusionMethod != Generate.EntryExclusionMethod.WithParent
                    || usageCount != 0)) {
            owner.rootEntry.clearLinkVisibility(); addLinkUsage();
        }
        super.excludeByRelations();
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        // Tag 3 is the link id, 8 selects a left outer join, 10 carries the field bindings in a
        // sub-stream, 11 clears the exclude-if-excluded flag, 12 holds the actual point and 16
        // disables it; any other tag goes to the base class.
        switch (in.getCurrentTag()){
            case 3: linkId = in.getInt(); break;
            case 8:
                joinType = JoinType.LEFT_OUTER; break;
            case 10:
                fieldBindings = new Condition(owner, "связи по полям источника " + toString());
                fieldBindings.loadFieldBindings(in.getSubStreamReader(), this);
                break;
            case 11:
                // устанавливаем признак что список может не содержать записей из идматчей
                excludeIfExcludedFromConditions(false); break;
            case 12:
                // Disabling only affects a tag 12 read after tag 16; a tag 12 read earlier has
                // already set Bind or Value, which tag 16 then overwrites with Disabled.
                if (actualPointKind != ActualPointKind.Disabled)
                    loadActualPointBind(in.getSubStreamReader());
                else {
                    in.skip(); in.skip();
                }
                break;
            case 16:
                actualPointKind = ActualPointKind.Disabled; break;
            default: super.loadTag(in);
        }
    }

    /**
     * Reads sub-tags until the stream ends. Tag 1 carries raw bytes with the bind entry id at
     * offset 0 and the field id at offset 4, both little-endian; tag 2 carries a fixed value. The
     * last of these read decides the kind, and other tags are ignored.
     */
    private void loadActualPointBind(TaggedReader in) throws IOException {
        if (actualPointKind == ActualPointKind.Disabled) { return; }
        byte[] raw;
        while(in.next()){
            switch(in.getCurrentTag()){
                case 1:
                    raw = in.getRaw(); actualPointEntry = LittleEndian.getInt(raw, 0);
                    actualPointField = LittleEndian.getInt(raw, 4); actualPointKind = ActualPointKind.Bind; break;
                case 2: actualPointValue = in.getDouble();
                    actualPointKind = ActualPointKind.Value; break;
            }
        }
    }

    /**
     * Setting a value switches the kind to Value even when it was Disabled.
     */
    public void setActualPointValue(double actualPointValue) {
        this.actualPointValue = actualPointValue;
        actualPointKind = DataEntry.ActualPointKind.Value;
    }

    @Override
    protected void assignProps(SearchEntry entry) {
        // Copies the join type, link id and actual-point settings only from another DataEntry; the
        // link descriptor, conditions and linked entries are not copied.
        super.assignProps(entry);
        if (entry instanceof DataEntry) {
            DataEntry dataEntry = (DataEntry) entry;
            joinType = dataEntry.joinType;
            linkId = dataEntry.linkId;
            actualPointKind = dataEntry.actualPointKind;
            actualPointEntry = dataEntry.actualPointEntry;
            actualPointField = dataEntry.actualPointField;
            actualPointValue = dataEntry.actualPointValue;
        }
    }

    /**
     * Directory entries and tag 8 switch this to LEFT_OUTER.
     */
    JoinType joinType = JoinType.INNER;
    /**
     * 0 means no link, 1 to 4 are rejected on load, 5 marks a directory link, and values above 5
     * name a link of the parent table.
     */
    int linkId;
    LinkDescriptor linkDescriptor;  // descriptor of the link to parent entry
    /**
     * Built in loaded from linkDescriptor; it stays null when no link resolved.
     */
    Condition linkCondition;
    Condition fieldBindings;    // entry field bindings

    ActualPointKind actualPointKind = ActualPointKind.Default;      // date-time of parameter-free data treatment
    /**
     * Entry and field ids that the actual point is bound to when the kind is Bind.
     */
    int actualPointEntry;
    int actualPointField;
    /**
     * The fixed actual point used when the kind is Value.
     */
    double actualPointValue;

    ArrayList<SearchEntry> linkedEntries;   // list of entries used in fieldBindings

}
