/*
 * Holds the ordered column list of one search and fills it from several sources. With a table
 * descriptor and content fetch, the constructor pre-fills one column per table field; load then
 * reads a tagged stream that selects or creates columns and attaches aggregate functions and
 * expression items to the current one. addAdditionalFields appends computed columns such as a
 * hierarchy level or a hierarchic sort key, built from the search's sorting and from expressions
 * already loaded here, so it belongs after load. beginGenerate resets the generated flags and
 * numbers the columns.
 */
package inform.agent.db.sql.engine;

import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchFields {


    /**
     * With contentFetch false or no descriptor the list starts empty; otherwise each descriptor
     * field becomes a column with its type, a source label made from its caption and id, and the
     * FIELD_NO line text.
     */
    public SearchFields(TableDescriptor tableDescriptor, boolean contentFetch) {

        this.tableDescriptor = tableDescriptor;

        if (contentFetch && tableDescriptor != null) {

            List<FieldDescriptor> fieldDescriptors = tableDescriptor.getFields();

            for(FieldDescriptor fieldDescriptor : fieldDescriptors) {
                SearchField searchField = new SearchField(fieldDescriptor.getId());
                searchField.proxyField = fieldDescriptor;
                searchField.dataType = fieldDescriptor.getType();
                searchField.source = "выражении поля " + searchField.proxyField.getCaption() + " [" + searchField.proxyField.getId() + "]";
                searchField.line = FIELD_NO;
                items.add(searchField);
            }
        }
    }

    /**
     * The copy has no table descriptor, so a later load on it appends a new column for every id
     * tag instead of looking fields up.
     */
    public SearchFields(SearchFields src, boolean setFunction) {

        this.tableDescriptor = null;

        for(SearchField searchField : src.items) {
            items.add(new SearchField(searchField, setFunction));
        }
    }

    public SearchField find(int id) {

        for (SearchField searchField : items) {
            if (searchField.id == id)
                return searchField;
        }

        return null;
    }

    /**
     * Returns the first column whose mapping pair matches both ids, or null; passing (0, 0)
     * matches the first unmapped column.
     */
    public SearchField findMapField(int entryId, int fieldId) {
        for (SearchField searchField : items) {
            if (searchField.mapEntryId == entryId && searchField.mapFieldId == fieldId) {
                return searchField;
            }
        }

        return null;
    }

    /**
     * Clears every generated flag and numbers columns from 1 in list order, so three columns get
     * lineNo 1, 2 and 3.
     */
    public void beginGenerate() {

        int lineNo = 0;

        for(SearchField searchField : items) {
            searchField.generated(false);
            searchField.lineNo = ++lineNo;
        }
    }

    /**
     * Tag 1 selects the current column and resets the current expression item; the other handled
     * tags then apply to that column until the next tag 1. When tag 1 names a field the descriptor
     * lacks, the current column becomes null and the following tags are skipped.
     */
    public void load(TaggedReader reader) throws IOException {

        SearchField searchField = null;
        FieldExpression.Item expressionItem = null;

        while (reader.next()) {

            switch (reader.getCurrentTag()) {

                // field id
                case 1: {

                    expressionItem = null;
                    int id = reader.getInt();

                    // Without a descriptor, every id tag appends a new column, even when that id
                    // is already present.
                    if (tableDescriptor == null) {
                        searchField = new SearchField(id);
                        items.add(searchField);
                        break;
                    }

                    searchField = find(id);

                    if (searchField == null) {

                        // record id field
                        if (id == -1) {

                            // Id -1 is the record id column: typed PRIMARY_KEY, bound to the
                            // table's record id field or, failing that, to the internal primary
                            // key field, and inserted at the front so it precedes all other
                            // columns.
                            searchField = new SearchField(id);
                            searchField.dataType = DataType.PRIMARY_KEY;

                            if (tableDescriptor != null) {
                                searchField.proxyField = tableDescriptor.getRecordIdField();
                            }

                            if (searchField.proxyField == null) {
                                searchField.proxyField = FieldDescriptor.getInternalPrimaryKeyField();
                            }

                            items.add(0 , searchField);
                            break;
                        }

                        FieldDescriptor field = tableDescriptor.getFieldDescriptor(id);

                        if (field != null) {
                            searchField = new SearchField(id);
                            searchField.proxyField = field;
                            searchField.dataType = searchField.proxyField.getType();
                            searchField.source = "выражении поля " + searchField.proxyField.getCaption() + " [" + searchField.proxyField.getId() + "]";
                            searchField.line = FIELD_NO;
                            items.add(searchField);
                        }
                    }

                    break;
                }

                // aggregate function
                case 2: {

                    if (searchField == null)
                        break;

                    // The function tag is expected right after the id tag, before any expression
                    // item of this column.
                    assert expressionItem == null;
                    searchField.function = AggregateFunction.fromInt(reader.getInt());

                    break;
                }

                // braces of an expression item
                case 3: {

                    if (searchField == null)
                        break;

                    if (searchField.expression == null)
                        searchField.expression = new FieldExpression();

                    // A braces tag arriving before any kind tag starts a Field item to carry the
                    // count.
                    if (expressionItem == null)
                        expressionItem = searchField.expression.newItem(FieldExpression.Kind.Field);

                    expressionItem.braceCount = reader.getInt();
                    break;
                }

                // expression item values
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18: {

                    if (searchField == null)
                        break;

                    // Value tags go to FieldExpression.loadTag together with the current item,
                    // which they fill.
                    searchField.expression.loadTag(reader, expressionItem);

                    break;
                }

                // kind of a new expression item
                case 7: {

                    if (searchField == null)
                        break;

                    if (searchField.expression == null)
                        searchField.expression = new FieldExpression();

                    // Each kind tag starts a new item that the following value and braces tags
                    // fill.
                    expressionItem = searchField.expression.newItem(FieldExpression.Kind.fromInt(reader.getInt()));
                    break;
                }
            }
        }
    }


    public void addAdditionalFields(DatabaseCaps dbCaps, Search search, Search hiearachySearch, int hierarchicId) {

        if (search.additionalFields == null || search.additionalFields.isEmpty())
            return;

        for (SearchField searchField : search.additionalFields) {
            addAdditionalField(dbCaps, search, hiearachySearch, hierarchicId, searchField);
        }
    }

    public void addAdditionalField(DatabaseCaps dbCaps, Search search, Search hiearachySearch, int hierarchicId, SearchField src) {
        // The new column copies src without its aggregate function and gets an empty expression
        // that one of the branches below fills.
        SearchField additionalField = new SearchField(src, false);

        additionalField.expression = new FieldExpression();
        additionalField.expression.items = new ArrayList<>();

        // hierarchy level field
        if (src.mapEntryId == -10){

            // In the hierarchy root section the level is the constant 1; outside the root and
            // condition sections the method returns without adding the column.
            if (hiearachySearch.isHierarchicRootSection()) {
                FieldExpression.Item item = new FieldExpression.Item(FieldExpression.Kind.TypedValue);
                item.dataType = DataType.INTEGER;
                item.null_val = false;
                item.int_val = 1;
                additionalField.expression.items.add(item);
            }
            else if (hiearachySearch.isHierarchicConditionSection()) {

                // In a condition section the level becomes 1 + the src column read from
                // hierarchicId, with braceCount 1 on the first item and -1 on the last bracketing
                // the sum.
                FieldExpression.Item item = additionalField.expression.newItem(FieldExpression.Kind.TypedValue);
                item.dataType = DataType.INTEGER;
                item.null_val = false;
                item.int_val = 1;
                item.braceCount = 1;

                item = additionalField.expression.newItem(FieldExpression.Kind.Function);
                item.function = Function.Add;

                item = additionalField.expression.newField(hierarchicId, src.id);
                item.braceCount = -1;
            }
            else
                return;
        }
        else if (src.hierarchicSort()) {

            // Joins the expressions of root-entry sort fields that have one, separated by ", " and
            // wrapped in parentheses when longer than one item; sort expressions a and b + c give
            // a, (b + c). Items are added by reference from those columns' expressions.
            for(SearchSorting.Field sortField: search.sorting.fields()) {

                if (sortField.entry.parentEntry != null)
                    continue;

                SearchField searchField = find(sortField.fieldId);

                if (searchField == null || searchField.expression == null || searchField.expression.isEmpty())
                    continue;

                if (!additionalField.expression.isEmpty()) {
                    FieldExpression.Item item = additionalField.expression.newItem(FieldExpression.Kind.Function);
                    item.function = Function.Inline;
                    item.str_val = ", ";
                }

                boolean needBrace = searchField.expression.items.size() > 1;

                if (needBrace) {
                    FieldExpression.Item item = additionalField.expression.newItem(FieldExpression.Kind.Function);
                    item.function = Function.Inline;
                    item.str_val = "(";
                }

                additionalField.expression.items.addAll(searchField.expression.items);

                if (needBrace) {
                    FieldExpression.Item item = additionalField.expression.newItem(FieldExpression.Kind.Function);
                    item.function = Function.Inline;
                    item.str_val = ")";
                }


            }

            // With PostgreSQL hierarchic syntax, row_number() over() is appended as the last
            // component.
            if (dbCaps.isPostgreSqlHierarchicSyntax()) {
                FieldExpression.Item item = additionalField.expression.newItem(FieldExpression.Kind.Function);
                item.function = Function.Inline;
                item.str_val = ", row_number() over()";
            }


        }
        else {
            // Any other additional column is a plain reference to its mapped entry and field.
            additionalField.expression.newField(src.mapEntryId, src.mapFieldId);
        }

        items.add(additionalField);
    }

    /**
     * Column order matters: load inserts the record id column at index 0.
     */
    final ArrayList<SearchField> items = new ArrayList<>();

    private final TableDescriptor tableDescriptor;

    public static final String FIELD_NO = "номер поля ";
}
