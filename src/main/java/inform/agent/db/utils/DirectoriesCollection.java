/*
 * Builds the FROM and WHERE text of an SQL query that joins tables along paths of reference
 * fields. add takes a path of FieldLocation steps. If an earlier path already covers the request,
 * add returns the matching stored step. Otherwise it records the path and, through addToFrom and
 * addTableToFrom, appends the path's tables to from and its join conditions to where. Each path
 * after the first has its root step given the first path's root alias, so all paths start from one
 * table entry. setActualPoint only affects periodic-storage tables added after it is called.
 */
package inform.agent.db.utils;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class DirectoriesCollection {

    /**
     * Every path accepted so far, in order of addition; the first step of the first path holds the
     * root alias shared by all paths.
     */
    private ArrayList<ArrayList<FieldLocation>> locations;
    private ServerSideHost ssHost;
    /**
     * Next number handed out by newAlias.
     */
    private int no;
    private boolean hasActualPoint = false;
    private double actualPoint;

    /**
     * Comma-separated table list, built up by add and read by callers once all paths are added.
     */
    public StringBuilder from;
    /**
     * Join conditions, one per non-root step, joined with " and ".
     */
    public StringBuilder where;

    public DirectoriesCollection(ServerSideHost ssHost) {
        this.ssHost = ssHost;
        locations = new ArrayList<ArrayList<FieldLocation>>();
        no = 0;
        from = new StringBuilder();
        where = new StringBuilder();
    }

    public String newAlias() {
        // Yields A0, A1, A2 and so on; the counter belongs to this instance, so aliases are unique
        // only within one collection.
        return "A" + no++;
    }

    public void setActualPoint(double actualPoint) {
        this.actualPoint = actualPoint;
        this.hasActualPoint = true;
    }

    public FieldLocation add(ArrayList<FieldLocation> fieldPath) throws IOException, InformException {
        if (!locations.isEmpty()) {
            // Searches the newest paths first and skips any stored path shorter than the request,
            // because only a stored path that has the request as a prefix can supply its aliases.
            for (ListIterator<ArrayList<FieldLocation>> lit = locations.listIterator(locations.size()); lit.hasPrevious();) {
                ArrayList<FieldLocation> r = lit.previous();
                if (fieldPath.size() > r.size()) {
                    continue;
                }
                Iterator<FieldLocation> flit = r.iterator();
                int index = -1;
                boolean matching = true;
                for (Iterator<FieldLocation> fpit = fieldPath.iterator(); fpit.hasNext();) {
                    index++;
                    FieldLocation fp = fpit.next();
                    FieldLocation fl = flit.next();
                    // Steps match on table id and field id only; aliases are not compared.
                    if ((fp.tableId != fl.tableId) || (fp.fieldId != fl.fieldId)) {
                        matching = false;
                        break;
                    }
                }
                if (matching) {
                    // On a match, index is the last position of the request, so the stored step at
                    // that position is returned. For example, stored [(t1,f5),(t2,f3)] and request
                    // [(t1,f5)] return stored step 0, whose alias is already in FROM. An empty
                    // request leaves index at -1 and gets the stored path's last step.
                    if (0 <= index && index < r.size()) {
                        return r.get(index);
                    } else {
                        return r.get(r.size() - 1);
                    }
                }
            }
        }
        // The list is copied, but its FieldLocation objects are the caller's own.
        ArrayList<FieldLocation> fp = new ArrayList<FieldLocation>(fieldPath);
        if (!locations.isEmpty()) {
            // Giving every path the root alias keeps the root table to a single FROM entry,
            // because addToFrom writes the first step's table only while from is still empty.
            String alias = locations.get(0).get(0).alias;
            fp.get(0).alias = alias;
            fieldPath.get(0).alias = alias;
        }
        locations.add(fp);
        addToFrom(fieldPath);
        return fp.get(fp.size()-1);
    }

    /**
     * Appends one table under the alias of loc. A table with periodic storage becomes a
     * parenthesized subquery, produced by SqlGenerator from a tagged request. That request holds
     * the table node id, an empty tag 30, the actual point when one is set, and a nested block
     * with an empty tag 2. Other tables are written by raw name through their database descriptor.
     */
    private void addTableToFrom(TableDescriptor tableInfo, FieldLocation loc) throws IOException, TaggedReaderException, InformException {
        if (tableInfo.isHasPeriodicStorage()) {
            ByteArrayOutputStream sqlGeneratorInput = new ByteArrayOutputStream();
            TaggedWriter sqlGeneratorWriter = new TaggedWriter(sqlGeneratorInput);
            sqlGeneratorWriter.putDouble(5, tableInfo.getNodeId());
            sqlGeneratorWriter.putEmpty(30);
            if (hasActualPoint) {
                sqlGeneratorWriter.putDouble(33, actualPoint);
            }
            ByteArrayOutputStream customization = new ByteArrayOutputStream();
            TaggedWriter customizationWriter = new TaggedWriter(customization);
            customizationWriter.putEmpty(2);
            customizationWriter.flush();
            sqlGeneratorWriter.putRaw(35, customization);
            sqlGeneratorWriter.flush();
            SqlGenerator sqlGenerator = new SqlGenerator(ssHost, Core.serverTimeZoneHost);
            sqlGenerator.setTableId(tableInfo.getNodeId());
            GeneratedSql sql = sqlGenerator.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500, sqlGeneratorInput.toByteArray());
            from.append('(').append(sql.getSqlText()).append(") ").append(loc.alias);
        } else {
            DatabaseDescriptor db = tableInfo.getDatabaseDescriptor();
            db.appendTableRawName(tableInfo.getRawName(), from);
            from.append(' ').append(loc.alias);
        }
    }

    /**
     * Each step after the first adds its table after a comma, plus a condition tying that table's
     * record ID field to the previous step's field. For [(t1,f5,A0),(t2,f3,A1)] this gives "<t1>
     * A0,<t2> A1" and "A1.<t2 id>=A0.<f5>". Every step's alias must already be set, since it is
     * appended as it stands.
     */
    private void addToFrom(ArrayList<FieldLocation> fieldPath) throws IOException, TaggedReaderException, InformException {
        Iterator<FieldLocation> it = fieldPath.iterator();
        FieldLocation loc = it.next();
        if (from.length() == 0) {
            addTableToFrom(TableDescriptor.get(loc.tableId), loc);
        }
        while (it.hasNext()) {
            FieldLocation prev = loc;
            loc = it.next();
            TableDescriptor tableInfo = TableDescriptor.get(loc.tableId);
            from.append(',');
            addTableToFrom(tableInfo, loc);
            if (where.length() > 0) {
                where.append(" and ");
            }
            FieldDescriptor primaryKeyField = tableInfo.getRecordIdField();
            where.append(loc.alias).append('.').append(primaryKeyField.getRawName());
            tableInfo = TableDescriptor.get(prev.tableId);
            where.append('=').append(prev.alias).append('.').append(tableInfo.getFieldDescriptor(prev.fieldId).getRawName());
        }
    }
}
