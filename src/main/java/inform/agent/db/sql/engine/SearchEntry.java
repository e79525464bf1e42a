package inform.agent.db.sql.engine;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An entry of the query scheme: a data source of the search with its child entries.
 * Entries are found in Search.entries by their entry id.
 */
abstract public class SearchEntry implements IntegerHash.Entry {

    /**
     * Kinds of entries; the ids are those of the stored search scheme
     */
    public enum Kind {
        Table(0), Directory(2), Find(5), Hierarchic(6), Subject(7);

        public final int typeId;

        Kind(int typeId) {
            this.typeId = typeId;
        }

        public int toInt() {
            return typeId;
        }

        /** Returns null for an unknown id. */
        public static Kind fromInt(int typeId) {
            // Linear scan over the kinds; ids not listed, such as 1 or 3, give null.
            for (Kind kind : values())
                if (kind.typeId == typeId) return kind;
            return null;
        }
    }

    /**
     * Visitor of the entry tree, see process()
     */
    public interface Process {
        void processEntry(SearchEntry entry);
    }

    //region Свойства
    private final static int PROP_ignored = 1;
    private final static int PROP_selected = 2;
    /**
     * generated, the two inverted flags and the flags up to PROP_hasExplicitRelations are outside
     * PROPS_generation, so reset() keeps them.
     */
    private final static int PROP_generated = 4;
    private final static int PROP_linkVisibility = 8;
    private final static int PROP_checkUsageCount = 16;
    /** stored inverted: a clear bit means the entry may be left out */
    private final static int PROP_notExcludable = 32;
    /** stored inverted: a clear bit means the entry goes out with the conditions on it */
    private final static int PROP_keepIfExcludedFromConditions = 64;
    private final static int PROP_excludeUnusedFields = 128;
    private final static int PROP_periodicExpanded = 256;
    private final static int PROP_excludePeriodicData = 512;
    private final static int PROP_hasExplicitRelations = 1024;
    private final static int PROP_maybeIneffective = 2048;
    private final static int PROP_notIneffective = 4096;
    /**
     * Set by markRequired; ignoreWithParent reads it so that a required child stays in even under
     * an ignored parent.
     */
    private final static int PROP_required = 8192;

    /** Per-generation state, cleared by reset() */
    private final static int PROPS_generation = PROP_ignored | PROP_selected | PROP_linkVisibility
            | PROP_checkUsageCount | PROP_maybeIneffective | PROP_notIneffective | PROP_required;
    //endregion

    public SearchEntry(int entryId, Kind kind, double tableId) {
        this.entryId = entryId;
        this.kind = kind;
        this.tableId = tableId;
    }

    @Override
    public int key() {
        return entryId;
    }

    @Override
    public String toString() {
        return description != null && !description.isEmpty()
                ? description + " [" + entryId + "]" : "[" + entryId + "]";
    }

    //region Структура
    public abstract double entryNodeId();

    public TableDescriptor getTableDescriptor() {
        return TableDescriptor.get(tableId);
    }

    public TableDescriptor tryGetTableDescriptor() {
        return TableDescriptor.getIfExists(tableId);
    }

    public boolean isEmpty() {
        // Having no children list and having an empty one both count as empty.
        return children == null || children.isEmpty();
    }

    public boolean isRoot() {
        return parentEntry == null;
    }

    boolean isSubject() {
        return false;
    }

    public boolean isCTE() {
        return false;
    }

    /** True when entryId is this entry or one of its parents */
    boolean isChildOf(int entryId) {
        for (SearchEntry entry = this; entry != null; entry = entry.parentEntry)
            if (entry.entryId == entryId) return true;
        return false;
    }

    public void addEntry(SearchEntry entry) {
        // The list is made on the first add, so leaves hold no list.
        if (children == null) children = new ArrayList<>();
        children.add(entry);
    }

    /** Entries joined to this one by explicit relations (hierarchic sections) */
    public void addRelated(SearchEntry entry) {
        if (related == null) related = new ArrayList<>();
        related.add(entry);
    }

    /**
     * Finds or creates the directory entry reached from this entry by its reference field
     */
    SearchEntry addDirectory(Search search, double tableId, int fieldId) {
        // A child directory with the same table and reference field is reused, so each reference
        // joins its directory only once.
        if (children != null)
            for (SearchEntry child : children)
                if (child instanceof DirectoryEntry && child.tableId == tableId
                        && ((DirectoryEntry) child).directoryReferenceFieldId == fieldId)
                    return child;
        // Each new entry takes the number after search.lastEntryId and goes into search.entries as
        // well as into children.
        DirectoryEntry directory = new DirectoryEntry(++search.lastEntryId, tableId, fieldId);
        directory.owner = search;
        directory.parentEntry = this;
        addEntry(directory);
        search.entries.add(directory);
        return directory;
    }

    /** Registers this entry and its children in entries */
    public void fillEntries(IntegerHash<SearchEntry> entries) {
        // Keyed by key(), the entryId; parents are added before their children, depth first.
        entries.add(this);
        if (children != null)
            for (SearchEntry child : children) child.fillEntries(entries);
    }

    /** Calls the process for this entry and its children, parents first */
    public void process(Process process) {
        process.processEntry(this);
        if (children != null)
            for (SearchEntry child : children) child.process(process);
    }

    SearchEntry cloneEntry() {
        // Entry kinds that can be copied must override this; the base always throws.
        throw new InformException("Источник поиска " + this + " не копируется");
    }

    protected void assignProps(SearchEntry entry) {
        // The per-generation flags are copied too, and visibleFields becomes the same set object,
        // not a copy.
        props = entry.props;
        description = entry.description;
        visibleFields = entry.visibleFields;
        oracleHint_Index = entry.oracleHint_Index;
        oracleHint_JoinType = entry.oracleHint_JoinType;
    }

    /** Called once the search scheme is loaded */
    void loaded() {
        if (children != null)
            for (SearchEntry child : children) child.loaded();
    }

    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 4: description = in.getString(); break;
            case 13: {
                // A repeated tag 13 replaces the earlier set; inside it only subtags 1 are field
                // ids, and others are skipped.
                visibleFields = new IntegerSet();
                for (TaggedReader stream = in.getSubStreamReader(); stream.next(); )
                    if (stream.getCurrentTag() == 1) visibleFields.add(stream.getInt());
                break;
            }
            case 14: excludeUnusedFields(in.getBoolean()); break;
            // the flag is stored only when the entry may not be left out
            case 15: excludable(in.getBooleanDef(false)); break;
            case 17: {
                // database options: Oracle join type and index hints
                for (TaggedReader stream = in.getSubStreamReader(); stream.next(); )
                    switch (stream.getCurrentTag()) {
                        case 1: oracleHint_JoinType = stream.getInt(); break;
                        case 2: oracleHint_Index = stream.getString(); break;
                    }
                break;
            }
            // Unknown tags are skipped without error.
            default:
        }
    }

    /** Search error with the search path when the entry belongs to a search */
    private InformException error(String message) {
        return owner != null ? new Search.Exception(owner, message) : new InformException(message);
    }

    /** Checks that the source of every entry exists before the query is generated */
    public void checkEntry(boolean checkValues) {
        // With checkValues false the tree is walked but nothing is checked.
        if (checkValues && tryGetTableDescriptor() == null)
            throw error("Не найдена таблица источника поиска (entryId: " + entryId + ")");
        if (children != null)
            for (SearchEntry child : children) child.checkEntry(checkValues);
    }
    //endregion

    //region Поля
    /** Field of the entry by id, -1 is the record id; null when there is none */
    public FieldDescriptor findFieldDescriptor(int id) {
        // A field with a proxy in the in-place search takes precedence over the table's field of
        // the same id.
        if (inplaceSearch != null && inplaceSearch.fields != null) {
            SearchField field = inplaceSearch.fields.find(id);
            if (field != null && field.proxyField != null) return field.proxyField;
        }
        TableDescriptor table = tryGetTableDescriptor();
        if (table == null) return null;
        FieldDescriptor field = table.getFieldDescriptor(id);
        // Id -1 on an internal table with no record-id field of its own falls back to the shared
        // internal primary key.
        if (field == null && id == -1 && table.getKind() == TableDescriptor.Kind.INTERNAL)
            field = FieldDescriptor.getInternalPrimaryKeyField();
        return field;
    }

    public FieldDescriptor getValidFieldDescriptor(int id) {
        FieldDescriptor field = findFieldDescriptor(id);
        // Unlike the four-argument form, this never raises a Search.Exception, even for an entry
        // with an owner.
        if (field == null)
            throw new InformException("Поле не найдено " + id)
                .detail("[таблица: " + tryGetTableDescriptor() + ", id поля: " + id + "]");
        return field;
    }

    public FieldDescriptor getValidFieldDescriptor(int id, String source, String line, int lineNo) {
        FieldDescriptor field = findFieldDescriptor(id);
        if (field == null)
            throw error("Поле не найдено в " + source + " (" + line + ": " + lineNo + ")")
                .detail("[таблица: " + tryGetTableDescriptor() + ", id поля: " + id + "]");
        return field;
    }

    public void addUsedField(int fieldId) {
        if (usedFields == null) usedFields = new IntegerSet();
        usedFields.add(fieldId);
    }

    public void clearUsedFields() {
        // null means no fields are used; finishFillSignificantFields turns that into an empty set.
        usedFields = null;
        if (children != null)
            for (SearchEntry child : children) child.clearUsedFields();
    }

    /** Collects the fields of the entry used anywhere in the owner search */
    void fillUsedFields(SearchEntry entry) {
        // The base adds nothing itself and only recurses into its children.
        if (children != null)
            for (SearchEntry child : children) child.fillUsedFields(entry);
    }

    /**
     * In an advanced search the nested searches of entries that exclude unused fields
     * return only the fields the top search uses
     */
    void fillUsedFieldsAdvanced(Search topSearch) {
        // Ignored entries are skipped, but their children are still visited.
        if (!ignored() && excludeUnusedFields() && inplaceSearch != null)
            topSearch.fillUsedFields(this);
        if (children != null)
            for (SearchEntry child : children) child.fillUsedFieldsAdvanced(topSearch);
    }

    public void fillSignificantFields() {
        // An entry that is ignored or has no owner adds nothing, but its children are still
        // visited.
        if (!ignored() && owner != null) owner.fillUsedFields(this);
        if (children != null)
            for (SearchEntry child : children) child.fillSignificantFields();
    }

    /** The used fields become the significant ones */
    public void finishFillSignificantFields() {
        // An entry with no used fields gets an empty set, which makes none of its fields
        // significant, unlike null, which makes them all significant.
        setSignificantFields(usedFields != null ? usedFields : new IntegerSet());
        if (children != null)
            for (SearchEntry child : children) child.finishFillSignificantFields();
    }

    public void setSignificantFields(IntegerSet significantFields) {
        // The set is stored as given: after finishFillSignificantFields it is usedFields itself,
        // so addSignificantField adds to usedFields too.
        this.significantFields = significantFields;
    }

    public void addSignificantField(int fieldId) {
        if (significantFields == null) significantFields = new IntegerSet();
        significantFields.add(fieldId);
    }

    /** Without a set every field is significant */
    public boolean isFieldSignificant(int fieldId) {
        return significantFields == null || significantFields.contains(fieldId);
    }
    //endregion

    //region Генерация
    /** Numbers this entry and its children after alias; returns the last number given */
    public int initEntryAlias(int alias) {
        // Numbering is pre-order. With two leaf children, initEntryAlias(0) gives this entry 1 and
        // the children 2 and 3, and returns 3, the start for the next sibling.
        this.alias = ++alias;
        if (children != null)
            for (SearchEntry child : children) alias = child.initEntryAlias(alias);
        return alias;
    }

    public int initCTEAlias(int alias) {
        // The base takes no CTE alias of its own; only the children may.
        if (children != null)
            for (SearchEntry child : children) alias = child.initCTEAlias(alias);
        return alias;
    }

    public int initNestedAlias(int alias) {
        return initChildNestedAlias(alias);
    }

    int initChildNestedAlias(int alias) {
        if (children != null)
            for (SearchEntry child : children) alias = child.initNestedAlias(alias);
        return alias;
    }

    public StringBuilder generateAlias(StringBuilder sql) {
        // Alias 3 gives T3. Before initEntryAlias has run, every alias is 0, so the names are not
        // distinct.
        return sql.append('T').append(alias);
    }

    public void generateTableRawName(StringBuilder sql) {
        TableDescriptor table = getTableDescriptor();
        table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), sql);
    }

    public StringBuilder generateFieldAlias(FieldDescriptor field, StringBuilder sql) {
        return generateAlias(sql).append('.').append(field.getRawName());
    }

    public StringBuilder generateFieldAlias(int fieldId, StringBuilder sql) {
        return generateFieldAlias(getValidFieldDescriptor(fieldId), sql);
    }

    /** Big numbers are read as strings so that no digits are lost */
    public StringBuilder generateFieldAliasCasted(FieldDescriptor field, StringBuilder sql) {
        // Only BIG_NUMBER is wrapped: with a function text F( and a suffix ), the result is
        // F(T3.NAME).
        if (field.getType() != DataType.BIG_NUMBER) return generateFieldAlias(field, sql);
        DatabaseCaps caps = getTableDescriptor().getDatabaseDescriptor().getDatabaseType().caps();
        sql.append(caps.numberToStringFunction());
        return generateFieldAlias(field, sql).append(caps.numberToStringSuffix());
    }

    /** Name of the extra select column that carries a field of the entry */
    public StringBuilder generateTempField(FieldDescriptor field, StringBuilder sql) {
        generateAlias(sql.append("TMP_"));
        int id = field.getId();
        // Field 7 of alias T2 gives TMP_T2_7 and field -1 gives TMP_T2_M1, so no minus sign
        // appears in the name.
        return sql.append(id < 0 ? "_M" : "_").append(Math.abs(id));
    }

    /** Entries have no system fields unless they say otherwise */
    public boolean generateSystemFieldAlias(Search search, Engine engine, int fieldId, Generate.Section field) {
        return false;
    }

    public boolean hasRelations() {
        return false;
    }

    public boolean hasDistinctRelations() {
        // The base has no relations of its own, so the answer comes from the subtree.
        return hasChildrenDistinctRelations();
    }

    boolean hasChildrenDistinctRelations() {
        if (children != null)
            for (SearchEntry child : children)
                if (child.hasDistinctRelations()) return true;
        return false;
    }

    public void adjustRelations(DatabaseCaps caps) {
        if (children != null)
            for (SearchEntry child : children) child.adjustRelations(caps);
    }

    /** Marks the entries this one depends on through its relations as used */
    public void addLinkUsage() {
    }

    public void excludeByRelations() {
        if (children != null)
            for (SearchEntry child : children) child.excludeByRelations();
    }

    public void clearLinkVisibility() {
        linkVisibility(false);
        if (children != null)
            for (SearchEntry child : children) child.clearLinkVisibility();
    }

    void expandPeriodic() {
    }

    public void expandPeriodicTables() {
        // Ignored entries are not expanded, but their children still are.
        if (!ignored()) expandPeriodic();
        if (children != null)
            for (SearchEntry child : children) child.expandPeriodicTables();
    }

    public void excludePeriodicDataRecursive() {
        // Sets the flag on the whole subtree, ignored entries included.
        excludePeriodicData(true);
        if (children != null)
            for (SearchEntry child : children) child.excludePeriodicDataRecursive();
    }

    /** Clears the state of the previous generation */
    public void reset() {
        usageCount = 0;
        // usageCount and the per-generation bits are cleared; the flags loaded from the scheme
        // survive.
        props &= ~PROPS_generation;
        if (children != null)
            for (SearchEntry child : children) child.reset();
    }

    public void addUsage() {
        ++usageCount;
    }

    public void withdraw() {
        // Stops at 0, so an extra withdraw is absorbed.
        if (usageCount > 0) --usageCount;
    }

    /**
     * Decides which entries are left out of the query. An entry stays when it is used, may not be
     * left out, or a child that stays is joined through it. An unused entry goes out when conditions
     * on it were dropped (checkUsageCount); with the WithParent method it also goes out with its parent.
     */
    public void checkIgnored() {
        markRequired();
        // the entry the check starts from is kept by the caller
        if (children != null)
            for (SearchEntry child : children) child.ignoreWithParent(false);
    }

    private boolean markRequired() {
        // Every child is visited even once required is already true, because each child must set
        // its own required and ignored flags.
        boolean required = usageCount != 0 || !excludable() || !excludeIfExcludedFromConditions();
        if (children != null)
            for (SearchEntry child : children)
                if (child.markRequired()) required = true;
        // An unused entry without checkUsageCount is still kept unless the search uses WithParent;
        // an entry with no owner never counts as WithParent.
        if (!required && !checkUsageCount()
                && (owner == null || owner.entryExclusionMethod != Generate.EntryExclusionMethod.WithParent))
            required = true;
        setProp(PROP_required, required);
        // With WithParent and no checkUsageCount the entry ends neither required nor ignored here;
        // ignoreWithParent then decides.
        ignored(!required && checkUsageCount());
        return required;
    }

    private void ignoreWithParent(boolean parentIgnored) {
        // The child's own ignored state, not the parent's, is passed down, so a required entry
        // shields its whole subtree.
        if (parentIgnored && (props & PROP_required) == 0) ignored(true);
        if (children != null)
            for (SearchEntry child : children) child.ignoreWithParent(ignored());
    }

    /**
     * Drops the conditions on entries whose fields only feed fields that are not returned
     */
    public void applyIneffective() {
        // PROP_notIneffective wins over maybeIneffective: after setIsNotIneffective the conditions
        // on the entry stay until reset().
        if (maybeIneffective() && (props & PROP_notIneffective) == 0 && excludable()
                && excludeIfExcludedFromConditions() && owner != null)
            owner.applyIneffectiveEntry(entryId);
        if (children != null)
            for (SearchEntry child : children) child.applyIneffective();
    }

    public void setIsNotIneffective() {
        // Clears maybeIneffective too, so the two flags do not both hold after this call.
        props |= PROP_notIneffective;
        props &= ~PROP_maybeIneffective;
    }
    //endregion

    //region Признаки
    private boolean getProp(int prop) {
        return (props & prop) != 0;
    }

    private void setProp(int prop, boolean value) {
        if (value)
            props |= prop;
        else
            props &= ~prop;
    }

    public boolean ignored() { return getProp(PROP_ignored); }
    public void ignored(boolean value) { setProp(PROP_ignored, value); }

    public boolean selected() { return getProp(PROP_selected); }
    public void selected(boolean value) { setProp(PROP_selected, value); }

    public boolean generated() { return getProp(PROP_generated); }
    public void generated(boolean value) { setProp(PROP_generated, value); }

    public boolean linkVisibility() { return getProp(PROP_linkVisibility); }
    public void linkVisibility(boolean value) { setProp(PROP_linkVisibility, value); }

    public boolean checkUsageCount() { return getProp(PROP_checkUsageCount); }
    public void checkUsageCount(boolean value) { setProp(PROP_checkUsageCount, value); }

    public boolean excludable() { return !getProp(PROP_notExcludable); }
    public void excludable(boolean value) { setProp(PROP_notExcludable, !value); }

    public boolean excludeIfExcludedFromConditions() { return !getProp(PROP_keepIfExcludedFromConditions); }
    public void excludeIfExcludedFromConditions(boolean value) { setProp(PROP_keepIfExcludedFromConditions, !value); }

    public boolean excludeUnusedFields() { return getProp(PROP_excludeUnusedFields); }
    public void excludeUnusedFields(boolean value) { setProp(PROP_excludeUnusedFields, value); }

    public boolean periodicExpanded() { return getProp(PROP_periodicExpanded); }
    public void periodicExpanded(boolean value) { setProp(PROP_periodicExpanded, value); }

    public boolean excludePeriodicData() { return getProp(PROP_excludePeriodicData); }
    public void excludePeriodicData(boolean value) { setProp(PROP_excludePeriodicData, value); }

    public boolean hasExplicitRelations() { return getProp(PROP_hasExplicitRelations); }
    public void hasExplicitRelations(boolean value) { setProp(PROP_hasExplicitRelations, value); }

    public boolean maybeIneffective() { return getProp(PROP_maybeIneffective); }
    public void maybeIneffective(boolean value) { setProp(PROP_maybeIneffective, value); }
    //endregion

    final int entryId;
    final Kind kind;
    /**
     * addDirectory compares table ids with ==, so a match needs exactly the same double value.
     */
    double tableId;

    /** Search the entry belongs to */
    Search owner;
    /**
     * null for a root entry; addDirectory sets it for the entries it creates.
     */
    SearchEntry parentEntry;
    /** Search standing in place of the table: nested search, subject or periodic tables */
    Search inplaceSearch;

    /**
     * null until the first addEntry, so every walk checks it first.
     */
    ArrayList<SearchEntry> children;
    ArrayList<SearchEntry> related;

    int alias;
    String description;
    /**
     * Bit set of the PROP_ flags. Because two flags are stored inverted, a fresh entry with props
     * 0 is excludable and leaves the query together with its conditions.
     */
    int props;

    /**
     * Raised by addUsage, lowered by withdraw and cleared by reset(); any nonzero value keeps the
     * entry in markRequired.
     */
    int usageCount;
    IntegerSet usedFields;
    /**
     * null means every field is significant; an empty set means none is.
     */
    IntegerSet significantFields;
    /** Fields the nested search returns (returned fields of the scheme) */
    IntegerSet visibleFields;

    /**
     * Set from subtag 2 of tag 17; subtag 1 sets the join type below. assignProps carries both
     * over.
     */
    String oracleHint_Index;
    int oracleHint_JoinType;
}
