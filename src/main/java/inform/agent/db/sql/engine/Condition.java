/*
 * Holds a search condition as an ordered list of items, each comparing a left operand with a right
 * operand or a right-side field expression, and prepares that list for rendering. Each item
 * carries a logical connective to the item before it and a signed brace count. Several loaders
 * fill the list from tagged streams, link descriptors or fixed system-link patterns. Link and
 * system-link conditions go in front of any items already present, and field bindings are
 * appended. adjust then resolves operands against the owning Search, fixes data types and drops
 * ignored items, and prepare flattens the survivors into a PlainItem sequence of connectives,
 * braces and comparisons. Both adjust and prepare cache their work until reset clears the cache,
 * so the usual order is load, adjust, then prepare or fillUsedFields.
 */
package inform.agent.db.sql.engine;

import inform.adt.LittleEndian;
import inform.adt.TimeInfo;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.util.ArrayList;

public class Condition {
    public Condition( Search search, String source) {this( search, source, false);}

    public Condition( Search search, String source, boolean havingContext) {
        this.search = search;
        this.source = source;
        this.havingContext = havingContext;
    }

    /**
     * Copies the origin's items deeply through the Item copy constructor, so adjusting this copy
     * leaves the origin's operands untouched. originalItems, plainItems and the adjusted flag are
     * not carried over, so the copy starts unadjusted and is bound to newSearch instead.
     */
    public Condition(Search newSearch, Condition origin) {
        this.search = newSearch;
        this.source = origin.source;
        this.havingContext = origin.havingContext;
        if ( origin.items != null ) {
            items = new ArrayList<>( origin.items.size());
            for( Item s_i : origin.items )
                items.add( new Item( s_i));
        }
    }

    /**
     * True both for a list that was never created and for an empty one; adjust turns a fully
     * emptied list into null, so both states must count as empty.
     */
    public boolean isEmpty() { return items == null || items.isEmpty(); }

    /**
     * Reads a tagged stream and appends items to any already present. Tag 1 starts an item, and
     * each later operand tag fills the current item through loadOperand: the first fills the left
     * side and the second fills the right. The order of operand tags in the stream therefore
     * decides which side each value lands on. Unknown tags are skipped.
     */
    public void load( TaggedReader in) throws IOException {
        if ( items == null )
            items = new ArrayList<>();
        Operand operand;
        Item item = null;
        while( in.next()) {
            switch ( in.getCurrentTag()) {
                case 1: {
                    byte[] buf = in.getRaw();
                    item = new Item();
                    // Tag 1's raw buffer holds three little-endian ints: brace count at offset 0,
                    // operator at 4 and logical operator at 8. A positive brace count opens that
                    // many braces before the comparison and a negative one closes them after it,
                    // as prepare shows.
                    item.braceCount = LittleEndian.getInt( buf, 0);
                    item.operator = Operator.fromInt( LittleEndian.getInt( buf, 4));
                    item.logicalOperator = LogicalOperator.fromInt( LittleEndian.getInt( buf, 8));
                    items.add( item);
                    break;
                }
                case 2: {
                    assert( item != null);
                    byte[] buf = in.getRaw();
                    int entryId = LittleEndian.getInt( buf, 0);
                    // An entry id of -1 marks a parameter reference, and the second int then holds
                    // the parameter id rather than a field id.
                    operand = item.loadOperand( (entryId == -1) ? Operand.Kind.Parameter : Operand.Kind.Field);
                    operand.entryId = entryId;
                    operand.fieldId = LittleEndian.getInt( buf, 4);
                    break;
                }
                case 10: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Field);
                    byte[] buf = in.getRaw();
                    operand.entryId =  LittleEndian.getInt( buf, 0);
                    operand.fieldId = LittleEndian.getInt( buf, 4);
                    // Tag 10 reads the same 8-byte layout as a field reference but always makes a
                    // Field operand and flags it prior, which adjustAnsiHierarchicOperand later
                    // consumes.
                    operand.prior = true;
                    break;
                }
                case 8: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Parameter);
                    // Parameter operands always use entry id -1 with the parameter id in fieldId,
                    // the same convention that tag 2 uses.
                    operand.entryId = -1;
                    operand.fieldId = in.getInt();
                    break;
                }
                case 3: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Value);
                    operand.dataType = DataType.INTEGER;
                    operand.int_val = in.getInt();
                    break;
                }
                case 9: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Value);
                    // Primary-key literals are kept in dbl_val, as are FLOAT and DATE_TIME
                    // literals; only INTEGER uses int_val.
                    operand.dataType = DataType.PRIMARY_KEY;
                    operand.dbl_val = in.getDouble();
                    break;
                }
                case 4: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Value);
                    operand.dataType = DataType.FLOAT;
                    operand.dbl_val = in.getDouble();
                    break;
                }
                case 6: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Value);
                    operand.dataType = DataType.DATE_TIME;
                    operand.dbl_val = in.getDouble();
                    break;
                }
                case 5: {
                    assert( item != null);
                    operand = item.loadOperand( Operand.Kind.Value);
                    operand.dataType = DataType.STRING;
                    operand.str_val = in.getString();
                    break;
                }
                case 7: {
                    assert( item != null);
                    // Tag 7 gives an explicit Null operand on whichever side is next to fill.
                    item.loadOperand( Operand.Kind.Null);
                    break;
                }
                case 11: {
                    assert( item != null);
                    // The right side becomes a field expression read from a nested stream, and
                    // item.right stays null. Later code checks rightExpression before right.
                    item.rightExpression = new FieldExpression();
                    item.rightExpression.load( in.getSubStreamReader());
                    break;
                }
                case 13 : {
                    assert( item != null);
                    assert( item.right != null);
                    // The function belongs to the right operand, so tag 13 is only valid after
                    // both operand tags of the item have been read.
                    item.right.function = Function.fromInt( in.getInt());
                    break;
                }
                case 12 : {
                    assert( item != null);
                    item.modificator = in.getInt();
                    break;
                }
                default :
                    break;
            }
        }
        // Fills every missing side with a Null operand, including items added earlier by other
        // loaders. Later code such as adjust's type coercion dereferences left without a null
        // check. An item that had no operand tags at all ends with Null on both sides. An item
        // whose right side is an expression only gains a left operand.
        for( Item i : items) {
            if ( i.left == null)
                i.loadOperand( Operand.Kind.Null);
            if ( i.rightExpression == null && i.right == null)
                i.loadOperand( Operand.Kind.Null);
        }
    }

    /**
     * Builds items that compare fields of the root entry with literal values or with parameters.
     * Tag 10 starts an item and gives the field id. Tag 18 turns the right side into a new
     * parameter, and after that every value tag adds a value to that parameter instead of
     * replacing the right operand. This lasts until the next tag 10. For example, tags 10, 18, 13,
     * 13 yield one item whose parameter holds two ints. The operator is never set here, so it
     * keeps the Item default of NONE.
     */
    public void loadRelations( TaggedReader in) throws IOException {
        Item item = null;
        Parameter param = null;
        while( in.next()) {
            switch (in.getCurrentTag()) {
                case 10 : {
                    item = new Item();
                    // Only the item that creates the list gets NONE. Every other item is joined
                    // with AND, even when the existing list is empty, and adjust later resets the
                    // first item's connective to NONE.
                    if ( items == null)
                        items = new ArrayList<>();
                    else
                        item.logicalOperator = LogicalOperator.AND;
                    items.add(item);
                    item.modificator = 0;
                    item.ignored = false;
                    item.left = new Operand( Operand.Kind.Field);
                    item.left.entryId = search.rootEntry.entryId;
                    item.left.fieldId = in.getInt();
                    // Clears the parameter so value tags for the new item set its right operand
                    // directly.
                    param = null;
                    break;
                }
                case 11 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( in.getDouble());
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Value);
                    item.right.dataType = DataType.PRIMARY_KEY;
                    item.right.dbl_val = in.getDouble();
                    break;
                }
                case 13 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( in.getInt());
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Value);
                    item.right.dataType = DataType.INTEGER;
                    item.right.int_val = in.getInt();
                    break;
                }
                case 14 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( in.getDouble());
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Value);
                    item.right.dataType = DataType.FLOAT;
                    item.right.dbl_val = in.getDouble();
                    break;
                }
                case 16 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( in.getDouble());
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Value);
                    item.right.dataType = DataType.DATE_TIME;
                    item.right.dbl_val = in.getDouble();
                    break;
                }
                case 15 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( in.getString());
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Value);
                    item.right.dataType = DataType.STRING;
                    item.right.str_val = in.getString();
                    break;
                }
                case 12 : {
                    assert( item != null);
                    if ( param != null) {
                        param.internalAddValue( null);
                        break;
                    }
                    item.right = new Operand( Operand.Kind.Null);
                    // Without an open parameter, the Null tag's payload is not read, so it is
                    // skipped explicitly to keep the reader aligned.
                    in.skip();
                    break;
                }
                case 18 : {
                    assert( item != null);
                    // The parameter's type comes from a type id in the stream. Its id becomes the
                    // right operand's fieldId, with entry id -1 as for other parameter operands.
                    param = search.newParameter( DataType.getDataTypeById( in.getInt()));
                    item.right = new Operand( Operand.Kind.Parameter);
                    item.right.entryId = -1;
                    item.right.fieldId = param.getId();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a fixed four-item AND chain for system link ids 1 to 4, and any other id leaves the
     * items untouched. The first item joins the root entry's field -1 to a field of the entry that
     * Generate.LINK_ENTRY_ID gives for the id. The other three pin fields of that entry to
     * primary-key literals. For ids 1 and 2 the join uses link field 4, and fields 1, 2 and 3 hold
     * the parent table id, parent record id and root table id. For ids 3 and 4 the join uses field
     * 2, and fields 1, 3 and 4 hold the root table id, parent table id and parent record id.
     */
    public void loadSystemLink( int dataLinkId, double parentTableId, double parentRecordId) {
        ArrayList<Item> relations = null;
        Item item;
        int entryId = search.rootEntry.entryId;
        switch ( dataLinkId) {
            case 1:
            case 2: {
                relations = new ArrayList<>();
                item = new Item();
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = entryId;
                // Field id -1 is the one that getSearchFieldType types as PRIMARY_KEY when no
                // field descriptor matches.
                item.left.fieldId = -1;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Field);
                item.right.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.right.fieldId = 4;
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 1;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = parentTableId;
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 2;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = parentRecordId;
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 3;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = search.rootTableId();
                relations.add( item);
                break;
            }
            case 3:
            case 4: {
                relations = new ArrayList<>();
                item = new Item();
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = entryId;
                item.left.fieldId = -1;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Field);
                item.right.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.right.fieldId = 2;
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 1;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = search.rootTableId();
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 3;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = parentTableId;
                relations.add( item);
                item = new Item();
                item.logicalOperator = LogicalOperator.AND;
                item.left = new Operand( Operand.Kind.Field);
                item.left.entryId = Generate.LINK_ENTRY_ID[ dataLinkId];
                item.left.fieldId = 4;
                item.operator = Operator.Equal;
                item.right = new Operand( Operand.Kind.Value);
                item.right.dataType = DataType.PRIMARY_KEY;
                item.right.dbl_val = parentRecordId;
                relations.add( item);
                break;
            }
        }
        // The new relations are placed before the existing items. The old first item's NONE
        // connective becomes AND, so the whole list reads as the link chain AND the original
        // condition. The brace counts of the existing items are not changed.
        if ( relations != null) {
            if ( items != null && !items.isEmpty()) {
                items.get( 0).logicalOperator = LogicalOperator.AND;
                relations.addAll( items);
            }
            items = relations;
        }
    }

    /**
     * Builds one equality item per link field whose link type is 1, 2 or 3, and skips the others.
     * Type 1 compares the entry's field with a constant. Type 2 compares it with a field of the
     * parent entry. Type 3 compares it with the parent entry's field -1. Types 2 and 3 need
     * entry.parentEntry to be non-null. The first item built is given NONE and the later ones AND,
     * and the result is placed in front of existing items as in loadSystemLink.
     */
    public void loadDataLink( LinkDescriptor link, SearchEntry entry) {
        ArrayList<Item> relations = null;
        Item item;
        for( LinkField linkField : link.getFields()) {
            switch ( linkField.getLinkType()) {
                case 1:
                case 2:
                case 3:
                    if ( relations == null)
                        relations = new ArrayList<>();
                    item = new Item();
                    item.logicalOperator = relations.isEmpty() ? LogicalOperator.NONE : LogicalOperator.AND;
                    item.left = new Operand( Operand.Kind.Field);
                    item.left.entryId = entry.entryId;
                    item.left.fieldId = linkField.getFieldId();
                    item.operator = Operator.Equal;
                    switch ( linkField.getLinkType()) {
                        case 1: {
                            item.right = new Operand( Operand.Kind.Value);
                            item.right.dataType = linkField.getConstType();
                            item.right.dbl_val = linkField.getNumberValue();
                            // Fills all three value slots so the constant is usable whatever its
                            // declared type. The int form is truncated from the number, so 3.9
                            // gives 3.
                            item.right.int_val = (int)item.right.dbl_val;
                            item.right.str_val = linkField.getStringValue();
                            if ( item.right.str_val == null)
                                item.right.str_val = "";
                            break;
                        }
                        case 2 : {
                            item.right = new Operand( Operand.Kind.Field);
                            item.right.entryId = entry.parentEntry.entryId;
                            item.right.fieldId = linkField.getLinkField();
                            break;
                        }
                        case 3 : {
                            item.right = new Operand( Operand.Kind.Field);
                            item.right.entryId = entry.parentEntry.entryId;
                            item.right.fieldId = -1;
                            break;
                        }
                    }
                    relations.add( item);
                    break;
            }
        }
        if ( relations != null) {
            if ( items != null && !items.isEmpty()) {
                items.get( 0).logicalOperator = LogicalOperator.AND;
                relations.addAll( items);
            }
            items = relations;
        }
    }

    /**
     * Widens the field-to-field item nullBind so that two nulls also match. It appends an OR item
     * testing the left field against Null and an AND item testing the right field against Null.
     * Brace counts of 1, 1 and -2 make prepare emit ( a = b or ( a = Null and b = Null ) ). It is
     * skipped when nullBind is null, when its right side is not a field, or when either side is
     * field -1. The two items go at the end of items, so nullBind must be the last item in the
     * list when this runs.
     */
    private void addNullLinkBind( Item nullBind) {
        if ( nullBind == null || nullBind.right.kind != Operand.Kind.Field || nullBind.left.fieldId == -1 || nullBind.right.fieldId == -1)
            return;
        // Overwrites any earlier brace count of nullBind so the three items always balance to
        // zero.
        nullBind.braceCount = 1;
        Item b = new Item();
        b.braceCount = 1;
        b.operator = Operator.Equal;
        b.logicalOperator = LogicalOperator.OR;
        b.left = new Operand( Operand.Kind.Field);
        b.left.entryId = nullBind.left.entryId;
        b.left.fieldId = nullBind.left.fieldId;
        b.right = new Operand( Operand.Kind.Null);
        items.add( b);
        b = new Item();
        b.braceCount = -2;
        b.operator = Operator.Equal;
        b.logicalOperator = LogicalOperator.AND;
        b.left = new Operand( Operand.Kind.Field);
        b.left.entryId = nullBind.right.entryId;
        b.left.fieldId = nullBind.right.fieldId;
        b.right = new Operand( Operand.Kind.Null);
        items.add( b);
    }

    /**
     * Appends binding items for the entry's fields from a tagged stream. It returns at once,
     * without reading, when the entry has no table descriptor. Tag 1 starts an item on a field.
     * Tags 2 and 4, tags 7 to 11 and tag 12 set its right side. Tag 13 turns off null extensions
     * for the rest of the stream. Tag 14 hands the remaining nested stream to load and returns
     * immediately, so a null extension still pending at that point is not added.
     */
    public void loadFieldBindings(TaggedReader in, SearchEntry entry) throws IOException {
        TableDescriptor table = entry.tryGetTableDescriptor();
        if ( table == null)
            return;
        Item nullBind = null;
        Item b = null;
        int tmp_int;
        FieldDescriptor fieldDescriptor;
        boolean needAddNullBinds = true;
        while ( in.next()) {
            switch ( in.getCurrentTag()) {
                case 1 : {
                    tmp_int = in.getInt();
                    fieldDescriptor = table.getFieldDescriptor( tmp_int);
                    // A field id unknown to the table clears b, so every operand tag up to the
                    // next tag 1 is ignored.
                    if ( fieldDescriptor == null) {
                        b = null;
                        break;
                    }
                    if ( items == null)
                        items = new ArrayList<>();
                    if ( needAddNullBinds)
                        addNullLinkBind( nullBind);
                    nullBind = null;
                    b = new Item();
                    b.operator = Operator.Equal;
                    b.logicalOperator = items.isEmpty() ? LogicalOperator.NONE : LogicalOperator.AND;
                    b.left = new Operand( Operand.Kind.Field);
                    b.left.entryId = entry.entryId;
                    b.left.fieldId = tmp_int;
                    // lineNo is derived from the field instead of the item's position: 1 for field
                    // -1, otherwise the field index plus 2, so the field at index 0 gets 2. adjust
                    // keeps these values because it only fills a negative lineNo.
                    if ( b.left.fieldId == -1)
                        b.lineNo = 1;
                    else
                        b.lineNo = fieldDescriptor.getIndex() + 2;
                    items.add( b);
                    break;
                }
                case 2 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Parameter);
                    b.right.entryId = -1;
                    b.right.fieldId = in.getInt();
                    break;
                }
                case 4 : {
                    if ( b == null)
                        break;
                    if ( b.right == null)
                        b.right = new Operand( Operand.Kind.Field);
                    assert( b.right.kind == Operand.Kind.Field || b.right.kind == Operand.Kind.Parameter);
                    // An entry id of 0 means none was given, and it defaults to the parent entry.
                    // It stays 0 when there is no parent. It also keeps any value already set by
                    // an earlier tag 12.
                    if ( b.right.entryId == 0 && entry.parentEntry != null)
                        b.right.entryId = entry.parentEntry.entryId;
                    b.right.fieldId = in.getInt();
                    // Only an item whose right side was set by tag 4 becomes a candidate for the
                    // null extension. It is extended at the next tag 1 or at the end of the
                    // stream.
                    nullBind = b;
                    break;
                }
                case 7 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Value);
                    b.right.dataType = DataType.INTEGER;
                    b.right.int_val = in.getInt();
                    break;
                }
                case 8 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Value);
                    b.right.dataType = DataType.FLOAT;
                    b.right.dbl_val = in.getDouble();
                    break;
                }
                case 9 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Value);
                    b.right.dataType = DataType.STRING;
                    b.right.str_val = in.getString();
                    break;
                }
                case 10 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Value);
                    b.right.dataType = DataType.DATE_TIME;
                    b.right.dbl_val = in.getDouble();
                    break;
                }
                case 11 : {
                    if ( b == null)
                        break;
                    b.right = new Operand( Operand.Kind.Null);
                    break;
                }
                case 12 : {
                    if ( b == null)
                        break;
                    tmp_int = in.getInt();
                    // Entry id 0 means the binding entry itself. Any other id except -1 names a
                    // field's entry, and -1 marks a parameter.
                    if ( tmp_int == 0)
                        tmp_int = entry.entryId;
                    Operand.Kind kind = ( tmp_int != -1) ? Operand.Kind.Field : Operand.Kind.Parameter;
                    // Operand.kind is final, so a change of kind needs a new operand. The field id
                    // is carried over. For example, a Field with fieldId 5 followed by tag 12 with
                    // -1 becomes a Parameter with fieldId 5 and entry id -1.
                    if ( b.right != null) {
                        if ( b.right.kind != kind) {
                            Operand right = new Operand( kind);
                            right.fieldId = b.right.fieldId;
                            b.right = right;
                        }
                    } else
                        b.right = new Operand( kind);
                    b.right.entryId = tmp_int;
                    break;
                }
                case 13 : {
                    needAddNullBinds = false;
                    break;
                }
                case 14 : {
                    this.load( in.getSubStreamReader());
                    return;
                }
                default :
                    break;
            }
        }
        // Handles the null extension for the last item, which no following tag 1 has triggered.
        if ( needAddNullBinds)
            addNullLinkBind( nullBind);
    }

    /**
     * Builds the DATE_TIME operand that stands for a periodic search's actual point. Bind with
     * entry id -1 copies the outer search's parameter fieldId into a new parameter of
     * periodicSearch. Bind with any other entry id creates a parameter bound to that entry and
     * field. Value makes a literal from value. Every other kind reads the periodic search's
     * constant under key -7.
     */
    static Operand createPeriodicOperand( Search search, Search periodicSearch, DataEntry.ActualPointKind kind, int entryId, int fieldId, double value) {
        Parameter newParam;
        Operand arg;
        switch ( kind) {
            case Bind:
                if ( entryId == -1) {
                    Parameter param = search.getValidParameter( fieldId, "сопоставлении точки актуальности", "id источника", periodicSearch.parentEntry.entryId);
                    // An ignored or null bound parameter falls back to the Default behaviour by
                    // calling this method again with that kind.
                    if ( param.getIsIgnored() || param.getIsNull())
                        return createPeriodicOperand( search, periodicSearch, DataEntry.ActualPointKind.Default, entryId, fieldId, value);
                    if ( param.getDataType() != DataType.DATE_TIME)
                        throw new Search.Exception( search, "Не верный тип параметра (id: " + fieldId + ") в сопоставлении точки актуальности");
                    if ( periodicSearch.parameters == null)
                        periodicSearch.parameters = new ParametersList();
                    newParam = periodicSearch.parameters.createParameter( DataType.DATE_TIME);
                    newParam.applyParamBinding( param); /* copy */
                    newParam.unwrap();
                    // A parameter that, after unwrap, does not hold exactly one value is collapsed
                    // to getSingleValue(), so the operand compares with a single date.
                    if ( newParam.getValueCount() != 1)
                        newParam.setValue( newParam.getSingleValue());
                    arg = new Operand( Operand.Kind.Parameter);
                    arg.entryId = -1;
                    arg.fieldId = newParam.getId();
                    break;
                }
                if ( periodicSearch.parameters == null)
                    periodicSearch.parameters = new ParametersList();
                newParam = periodicSearch.parameters.createParameter( DataType.DATE_TIME);
                // The new parameter is bound to the data source entry and field instead of
                // carrying a value.
                newParam.setDatasourceBinding( entryId);
                newParam.setFieldBinding( fieldId);
                arg = new Operand( Operand.Kind.Parameter);
                arg.entryId = -1;
                arg.fieldId = newParam.getId();
                break;
            case Value:
                arg = new Operand( Operand.Kind.Value);
                arg.dataType = DataType.DATE_TIME;
                arg.dbl_val = value;
                break;
            default: {
                arg = new Operand( Operand.Kind.Value);
                arg.dataType = DataType.DATE_TIME;
                arg.dbl_val = periodicSearch.constants.get( -7).getAsDateValue();
                break;
            }
        }
        return arg;
    }

    /**
     * Only Field operands that belong to the given entry are registered; null, value, parameter
     * and other-entry operands are ignored.
     */
    void fillUsedFields( SearchEntry entry, Operand operand) {
        if ( operand == null || operand.kind != Operand.Kind.Field || operand.entryId != entry.entryId)
            return;
        entry.addUsedField( operand.fieldId);
    }

    /**
     * Registers every field of the entry that a comparison uses, walking the flattened list that
     * prepare builds. A non-empty right expression reports its own fields, and the right operand
     * is used only when no such expression exists. Because prepare caches its list, items changed
     * after this call are not seen until reset clears the cache.
     */
    public void fillUsedFields( SearchEntry entry) {
        prepare();
        if ( plainItems.isEmpty())
            return;
        for( PlainItem t : plainItems) {
            if ( t.kind != PlainKind.Condition)
                continue;
            fillUsedFields( entry, t.item.left);
            if ( t.item.rightExpression != null && !t.item.rightExpression.isEmpty())
                t.item.rightExpression.fillUsedFields( entry);
            else
                fillUsedFields( entry, t.item.right);
        }
    }

    /**
     * Marks items that reference entryId through a Field operand on either side, so the next
     * adjust drops them. Fields used only inside a right expression are not checked. This has to
     * run before adjust, because adjust does its work only once until reset.
     */
    void applyIneffectiveEntry( int entryId) {
        if ( isEmpty())
            return;
        for( Item item : items) {
            if ( item.left != null && item.left.kind == Operand.Kind.Field && item.left.entryId == entryId)
                item.ignored = true;
            if ( item.right != null && item.right.kind == Operand.Kind.Field && item.right.entryId == entryId)
                item.ignored = true;
        }
    }


    public void adjust(DatabaseCaps caps) {
        adjust(caps, true);
    }

    /**
     * Resolves a field's data type. In a having condition on the root entry (no parent),
     * search.fields is consulted first. FLOAT, INTEGER and BOOLEAN fields return their own type,
     * while other fields are typed by their aggregate function: Count and CountEx give INTEGER,
     * Avg gives FLOAT and StringAGG gives STRING. Otherwise field -1 is PRIMARY_KEY when the table
     * has a record id field or no descriptor matches. An unknown field of any other id gives NONE.
     */
    private DataType getSearchFieldType( SearchEntry entry, int fieldId, int lineNo) {
        if ( havingContext && entry.parentEntry == null) {
            SearchField searchField = search.fields.find( fieldId);
            if ( searchField != null) {
                if ( searchField.dataType == DataType.FLOAT || searchField.dataType == DataType.INTEGER || searchField.dataType == DataType.BOOLEAN)
                    return searchField.dataType;
                switch ( searchField.function) {
                    case Count:
                    case CountEx:
                        return DataType.INTEGER;
                    case Avg:
                        return DataType.FLOAT;
                    case StringAGG:
                        return DataType.STRING;
                    default:
                        return searchField.dataType;
                }

            }
        }
        if ( fieldId == -1 && entry.getTableDescriptor().getRecordIdField() != null)
            return DataType.PRIMARY_KEY;
        FieldDescriptor fieldDescriptor = entry.findFieldDescriptor( fieldId);
        if ( fieldDescriptor == null)
            return (fieldId == -1) ? DataType.PRIMARY_KEY : DataType.NONE;
        return fieldDescriptor.getType();
    }

    /**
     * Validates and normalizes the items once; later calls return until reset clears the flag. For
     * each item it resolves the operands and decides whether to drop it. A dropped item's brace
     * count moves to a neighbour, and a dropped item's counted entry usage is withdrawn. Integer
     * literals are coerced to the type of the field or parameter they compare with.
     */
    public void adjust(DatabaseCaps caps, boolean processUsage) {
        if ( adjusted)
            return;
        adjusted = true;
        if ( isEmpty())
            return;
        SearchField ex_field = null;
        Item dst = null, ref = null;
        int index = items.size() - 1, lineNo;
        // walk backwards so removed items don't shift the ones still to be processed
        for( ; index >= 0; --index) {
            try {
                ref = items.get(index);
                if ( ref.lineNo < 0)
                    ref.lineNo = index + 1;
                // Starts from the item's pre-set ignored flag. Later checks can only add reasons
                // to drop it.
                boolean ignored = ref.ignored;
                SearchEntry leftEntry = null;
                Parameter rightParam = null;
                if ( ref.left != null) {
                    // A left parameter is looked up only when the item is not already ignored, and
                    // it makes the item ignored if the parameter is.
                    if ( !ref.ignored && ref.left.kind == Operand.Kind.Parameter) {
                        Parameter param = search.getValidParameter(ref.left.fieldId, source, "номер строки ", ref.lineNo);
                        if ( param.getIsIgnored())
                            ignored = true;
                    } else if ( ref.left.kind == Operand.Kind.Field && ref.left.entryId != -10) {
                        // In a union item, references to the parent search's root entry are
                        // redirected to this search's own root entry.
                        if (search.isUnionItem() && search.parentSearch != null && ref.left.entryId == search.parentSearch.rootEntry.entryId)
                            ref.left.entryId = search.rootEntry.entryId;
                        leftEntry = search.getValidEntry(ref.left.entryId, source, "номер строки ", ref.lineNo);
                        ref.left.dataType = getSearchFieldType(leftEntry, ref.left.fieldId, ref.lineNo);
                        // Usage counted here is withdrawn again further down if the item turns out
                        // to be ignored.
                        if (processUsage) leftEntry.addUsage();
                    }
                }
                if ( ref.rightExpression != null) {
                    // A single SearchField with id Integer.MAX_VALUE is created lazily and reused
                    // for every expression in this pass; only its lineNo and expression change per
                    // item.
                    if ( ex_field == null) {
                        ex_field = new SearchField( Integer.MAX_VALUE);
                        ex_field.source = source;
                        ex_field.line = "номер строки ";
                    }
                    ex_field.lineNo = ref.lineNo;
                    ex_field.expression = ref.rightExpression;
                    ref.rightExpression.adjust( search, caps, ex_field);
                    // An expression that adjust reduces to no terms leaves nothing to compare, so
                    // the item is dropped.
                    if ( ref.rightExpression.terms == null ||ref.rightExpression.terms.isEmpty())
                        ignored = true;
                } else if ( ref.operator == Operator.Expression) {
                    ignored = true;
                } else if ( ref.right == null) {
                    ignored = true;
                } else if ( ref.right.kind == Operand.Kind.Parameter ) {
                    rightParam = search.getValidParameter( ref.right.fieldId, source, "номер строки ", ref.lineNo);
                    if ( rightParam.getIsIgnored())
                        ignored = true;
                } else if ( ref.right.kind == Operand.Kind.Field && ref.right.entryId != -10) {
                    if (search.isUnionItem() && search.parentSearch != null && ref .right.entryId == search.parentSearch.rootEntry.entryId)
                        ref.right.entryId = search.rootEntry.entryId;
                    SearchEntry entry = search.getValidEntry(ref.right.entryId, source, "номер строки ", ref.lineNo);
                    ref.right.dataType = getSearchFieldType(entry, ref.right.fieldId, ref.lineNo);
                    // Comparing with a field of a subject entry turns Equal into In and NotEqual
                    // into NotIn, and other operators are left as they are. Subject entries are
                    // not counted in usage.
                    if (entry.isSubject()) {
                        switch (ref.operator) {
                            case Equal:
                                ref.operator = Operator.In;
                                break;
                            case NotEqual:
                                ref.operator = Operator.NotIn;
                                break;
                            default:
                        }
                    } else {
                        if (processUsage) entry.addUsage();
                    }
                }
                if ( ignored) {
                    // checkUsageCount runs even when processUsage is false, and only the withdraw
                    // depends on it.
                    if (leftEntry != null) {
                        if (processUsage) leftEntry.withdraw( );
                        leftEntry.checkUsageCount(true);
                    }
                    // The dropped item's brace count moves to the previous item so braces stay
                    // balanced. At index 0 it moves to dst, the nearest kept item after it. With
                    // A(+1), B(0), C(-1): dropping C gives B -1 and ( A and B ); dropping A gives
                    // B +1 and ( B and C ).
                    if ( index > 0) {
                        Item prev = items.get(index - 1);
                        prev.braceCount += ref.braceCount;
                    } else if ( dst != null) {
                        dst.braceCount += ref.braceCount;
                    }
                    items.remove( index);
                } else {
                    if ( ref.right != null) {
                        // An integer literal takes the type of the field or parameter on the other
                        // side. Against a FLOAT field, 5 becomes 5.0, and against a STRING it
                        // becomes "5". Types that changeIntegerType does not list leave the
                        // literal unchanged.
                        if ( ref.left.isFieldOrParam() && ref.right.isIntegerValue())
                            ref.right.changeIntegerType( ref.left.dataType);
                        else
                        if ( ref.right.isFieldOrParam() && ref.left.isIntegerValue())
                            ref.left.changeIntegerType( ref.right.dataType);
                        if (search.isSubject() && processUsage) {
                            // In a subject search, a right parameter bound to a data source counts
                            // a use of that entry in the deep search, when both the deep search
                            // and the entry exist.
                            if ( rightParam != null && rightParam.getDatasourceBinding() != 0) {
                                Search deepSearch = search.getDeepSearch();
                                if ( deepSearch != null) {
                                    SearchEntry entry = deepSearch.entries.get(rightParam.getDatasourceBinding());
                                    if (entry != null)
                                        entry.addUsage();
                                }
                            }
                        }
                    }
                    // Because the walk is backwards, dst always holds the nearest kept item that
                    // follows the current index.
                    dst = ref;
                }

            } catch ( Search.Exception e) {
                throw e;
            } catch ( Throwable e ) {
                lineNo = index + 1;
                throw new Search.Exception( search, "Ошибка в " + source + " (строка: " + lineNo +")", e);
            }
        }
        // The first survivor's connective may have joined it to a removed predecessor, so it is
        // reset to NONE.
        if ( isEmpty())
            items = null;
        else
            items.get( 0).logicalOperator = LogicalOperator.NONE;
    }

    /**
     * Flattens items into connective, open-brace, comparison and close-brace entries, and caches
     * the result until reset. An AND item with brace count 2 gives Operator, OpenBrace, OpenBrace,
     * Condition. A brace count of -1 gives Condition, CloseBrace. An item with NONE gets no
     * Operator entry.
     */
    public void prepare() {
        if ( plainItems != null)
            return;
        plainItems = new ArrayList<PlainItem>();
        if ( isEmpty())
            return;
        PlainItem t;
        for( Item item : items) {
            if ( item.logicalOperator != LogicalOperator.NONE) {
                t = new PlainItem( PlainKind.Operator, item);
                plainItems.add( t);
            }

            for( int i = 0; i < item.braceCount; i++) {
                t = new PlainItem( PlainKind.OpenBrace, item);
                plainItems.add( t);
            }
            t = new PlainItem( PlainKind.Condition, item);
            plainItems.add( t);
            for( int i = 0; i > item.braceCount; i--) {
                t = new PlainItem( PlainKind.CloseBrace, item);
                plainItems.add( t);
            }
        }
    }

    /**
     * Returns the field id to use under the hierarchic entry. The id is unchanged when the entry
     * is the hierarchic one itself. Otherwise an existing additional field that maps this entry
     * and field is reused, and only if none exists is a new one created. It takes the prefix "R"
     * and the descriptor's type, size and nullability, so repeated references do not add duplicate
     * columns.
     */
    private int addAnsiHierarchicAdditionalField( int hierarchicId, Item item, SearchEntry entry, int fieldId) {
        if ( entry.entryId == hierarchicId)
            return fieldId;
        for( SearchField searchField : search.additionalFields)
            if ( searchField.mapFieldId == fieldId && searchField.mapEntryId == entry.entryId)
                return searchField.id;
        FieldDescriptor fieldDescriptor = entry.getValidFieldDescriptor( fieldId, source, "номер строки ", item.lineNo);
        SearchField searchField = search.newAdditionalFieldId( "R", entry.entryId, fieldId, fieldDescriptor.getType(), fieldDescriptor.getSize(), fieldDescriptor.isNullable());
        return searchField.id;
    }

    private void adjustAnsiHierarchicOperand( int hierarchicId, Item item, Operand operand, boolean force) {
        if ( operand == null)
            return;
        // Non-field operands and fields with a negative entry id just lose the prior flag.
        if ( operand.kind != Operand.Kind.Field || operand.entryId < 0) {
            operand.prior = false;
            return;
        }
        // Without force, only operands flagged prior are moved; with force, every field operand is
        // moved.
        if ( !force && !operand.prior)
            return;
        SearchEntry entry = search.getValidEntry( operand.entryId, source, "номер строки ", item.lineNo);
        // Fields of subject entries keep their own entry. The prior flag is still cleared, so a
        // later call without force leaves the operand alone.
        if ( !entry.isSubject()) {
            operand.fieldId = addAnsiHierarchicAdditionalField( hierarchicId, item, entry, operand.fieldId);
            operand.entryId = hierarchicId;
        }
        operand.prior = false;
    }

    /**
     * Runs adjust first, which does nothing if it has already run, and then moves field references
     * onto the hierarchic entry. With force, field arguments inside right expressions are remapped
     * as well, and unlike operands they get no subject-entry check.
     */
    public void adjustAnsiHierarchic( int hierarchicId, DatabaseCaps caps, boolean force) {
        adjust( caps);
        if ( items == null)
            return;
        for( Item item : items) {
            adjustAnsiHierarchicOperand( hierarchicId, item, item.left, force);
            adjustAnsiHierarchicOperand( hierarchicId, item, item.right, force);
            if ( force && item.rightExpression != null && item.rightExpression.terms != null) {
                for( FieldExpression.Term term : item.rightExpression.terms) {
                    if ( term.token == FieldExpression.Token.Argument && term.item != null && term.item.kind == FieldExpression.Kind.Field) {
                        SearchEntry entry = search.getValidEntry( term.item.entryId, source, "номер строки ", item.lineNo);
                        term.item.fieldId = addAnsiHierarchicAdditionalField( hierarchicId, item, entry, term.item.fieldId);
                        term.item.entryId = hierarchicId;
                    }
                }
            }
        }
    }

    /**
     * The first call after items exist stores a deep snapshot in originalItems and keeps the
     * current items. Every later call replaces items with a fresh deep copy of that snapshot. Both
     * paths clear the adjusted flag and the prepare cache, so adjust and prepare run again. The
     * snapshot is taken only once, so items added after it are lost at the next restore.
     */
    public void reset() {
        adjusted = false;
        plainItems = null;
        if ( items != null && originalItems == null) {
            originalItems = new ArrayList<>( items.size());
            for( Item item : items)
                originalItems.add( new Item( item));
        } else
        if ( originalItems != null) {
            items = new ArrayList<>( originalItems.size());
            for( Item item : originalItems)
                items.add( new Item( item));
        }
    }

    /**
     * Source labels passed as source and quoted in the error messages of adjust and the other
     * validations.
     */
    public static final String SOURCE_WHERE = "условие поиска";
    public static final String SOURCE_LINK = "условие связи";
    public static final String SOURCE_RELATIONS = "условие связи по полям";
    public static final String SOURCE_HAVING = "постусловие поиска";
    public static final String SOURCE_HIERARCHY_ROOT = "корне иерархии поиска";
    public static final String SOURCE_HIERARCHY_CONNECTION = "иерархии поиска";

    /**
     * Comparison operators with their numeric ids and the SQL text that goes between operands.
     */
    public enum Operator {
        NONE        ( 0, " "),
        Equal       ( 1, " = "),
        NotEqual    ( 2, " <> "),
        More        ( 3, " > "),
        MoreOrEqual ( 4, " >= "),
        Less        ( 5, " < "),
        LessOrEqual ( 6, " <= "),
        Like        ( 7, " like "),
        NotLike     ( 8, " not like "),
        LikeEx      ( 9, " like "),
        NotLikeEx   ( 10, " not like "),
        Expression  ( 11, " ???CUSTOM_SQL_EXPR??? "),
        In          ( 1000, " in "),
        NotIn       ( 1001, " not in ");

        private final int typeId;
        public  final String sql;

        Operator( int value, String sql) { typeId = value; this.sql = sql; }

        static final Operator[] items = values();

        public int toInt() { return typeId; }

        /**
         * Looks up by array index and accepts the result only when its id matches. Ids 0 to 11 map
         * directly, while In and NotIn (1000, 1001) and any out-of-range id return NONE; for
         * example, fromInt(1000) is NONE because 1000 is past the 14 values. Those two operators
         * come only from adjust.
         */
        public static Operator fromInt( int typeId) {
            if ( 0 <= typeId && typeId < items.length) {
                Operator result = items[ typeId];
                if ( result.typeId == typeId)
                    return result;
            }
            return Operator.NONE;
        }
    }

    public enum LogicalOperator {
        NONE    ( 0, " "),
        AND     ( 1, " and "),
        OR      ( 2, " or ");

        private final int typeId;
        public  final String sql;

        LogicalOperator( int value, String sql) { typeId = value; this.sql = sql; }

        static final LogicalOperator[] items = values();

        public int toInt() { return typeId; }

        /**
         * Relies on each constant's position equalling its id; any id outside 0 to 2 gives NONE.
         */
        public static LogicalOperator fromInt( int typeId) {
            if ( 0 <= typeId && typeId < items.length) {
                return items[ typeId];
            }
            return LogicalOperator.NONE;
        }
    }

    /**
     * For Field operands, entryId and fieldId name an entry's field. Parameters use entry id -1
     * with the parameter id in fieldId. Values keep their data in the slot that matches dataType:
     * int_val for INTEGER, dbl_val for FLOAT, DATE_TIME and PRIMARY_KEY, and str_val for STRING.
     */
    public static class Operand {

        public enum Kind {
            Null,
            Value,
            Parameter,
            Field
        }

        public Operand( Kind kind) { this.kind = kind; }

        public Operand( Operand o) {
            kind = o.kind;
            function = o.function;
            dataType = o.dataType;
            prior = o.prior;
            entryId = o.entryId;
            fieldId = o.fieldId;
            int_val = o.int_val;
            dbl_val = o.dbl_val;
            str_val = o.str_val;
        }

        /**
         * kind is final, so code that changes an operand's kind builds a new Operand, as
         * loadFieldBindings does.
         */
        final Kind kind;
        Function function = Function.NONE;
        DataType dataType = DataType.NONE;
        /**
         * Set by load's tag 10 and cleared by adjustAnsiHierarchicOperand.
         */
        boolean prior = false;
        int entryId = 0;
        int fieldId = 0;
        int int_val = 0;
        double dbl_val = 0;
        String str_val = "";

        boolean isFieldOrParam() {
            return kind == Kind.Parameter || kind == Kind.Field;
        }

        boolean isIntegerValue() {
            return kind == Kind.Value && dataType == DataType.INTEGER;
        }

        /**
         * Retypes an INTEGER literal. BOOLEAN only changes the type and keeps int_val. FLOAT and
         * INTERVAL copy the value into dbl_val. STRING, UNICODE and BIG_NUMBER store its decimal
         * text, so 7 becomes "7". Any other type leaves the literal as it is.
         */
        public void changeIntegerType( DataType dataType) {
            assert( isIntegerValue());
            switch ( dataType) {
                case BOOLEAN:
                    this.dataType = dataType;
                    break;
                case FLOAT:
                case INTERVAL:
                    this.dataType = dataType;
                    dbl_val = int_val;
                    break;
                case STRING:
                case UNICODE:
                case BIG_NUMBER:
                    this.dataType = dataType;
                    str_val = Integer.toString( int_val);
                    break;
            }
        }
    }

    /**
     * One comparison in the condition. logicalOperator joins it to the item before it, braceCount
     * gives the braces opened (positive) or closed (negative) around it, and a lineNo of -1 means
     * no line number has been assigned yet.
     */
    public static class Item {
        public int braceCount = 0;
        public LogicalOperator logicalOperator = LogicalOperator.NONE;
        public Operand left = null;
        public Operator operator = Operator.NONE;
        public Operand right = null;
        public FieldExpression rightExpression = null;
        public int modificator = 0;
        public boolean ignored = false;
        public int lineNo = -1;

        public Item() {}

        /**
         * Deep copy: both operands and the right expression are copied, so adjusting the copy does
         * not change the source item.
         */
        public Item( Item item) {
            braceCount = item.braceCount;
            logicalOperator = item.logicalOperator;
            if ( item.left != null)
                left = new Operand( item.left);
            operator = item.operator;
            if ( item.right != null)
                right = new Operand( item.right);
            if ( item.rightExpression != null)
                rightExpression = new FieldExpression( item.rightExpression);
            modificator = item.modificator;
            ignored = item.ignored;
            lineNo = item.lineNo;
        }

        /**
         * The first call fills left and the second fills right; the assertion guards against a
         * third operand for one item.
         */
        private Operand loadOperand( Operand.Kind kind) {
            Operand result ;
            if ( left == null) {
                left = new Operand( kind);
                result = left;
            } else {
                assert( right == null);
                right = new Operand( kind);
                result = right;
            }
            return result;
        }
    }

    /**
     * prepare never produces Empty.
     */
    public enum PlainKind {
        Empty,
        OpenBrace,
        CloseBrace,
        Operator,
        Condition
    }

    /**
     * Refers to the live Item rather than a copy, so changes to the item after prepare show
     * through.
     */
    public static class PlainItem {
        public final PlainKind kind;
        public final Item item;

        public PlainItem( PlainKind kind, Item item) {
            this.kind = kind;
            this.item = item;
        }
    }

    public final boolean havingContext;
    final Search search;
    final String source;
    /**
     * Null until a loader creates it, and set back to null when adjust removes every item.
     */
    ArrayList<Item> items;
    /**
     * Deep snapshot taken by the first reset and restored by later ones.
     */
    ArrayList<Item> originalItems = null;
    private boolean adjusted = false;
    /**
     * Cache built by prepare; null means it must be rebuilt.
     */
    ArrayList<PlainItem> plainItems = null;
    TimeInfo timeInfo = null;
}
