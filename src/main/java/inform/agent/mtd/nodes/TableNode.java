/*
 * Wraps a metadata node that describes a database table, parsing its stored binary or DSL content
 * into a lazily cached TableDescriptor. Saving goes through setContent, which takes the content
 * barrier, then setContentEx, which either stores the content directly or first alters the live
 * database structure and indexes to match, and then rebuilds the content attribute. The cached
 * descriptor is shared by getRecordCount, the attribute writers and dependency replacement. It is
 * cleared after each save so the next read reparses the stored content. Dependency replacement
 * either rewrites tagged binary content or refactors the DSL text.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.table.DTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

public class TableNode extends BasicNode {

    /**
     * Parsed form of the stored content, filled on demand by getDescriptor; null means it must be
     * rebuilt, and setContentEx resets it after each save.
     */
    private TableDescriptor descriptor;
    
    public TableNode(NodeRecord nodeRecord) {
        super(nodeRecord);
    }

    @Override
    public boolean needCreateContentAttr() {
        // An attribute is requested only while contentAttr is still null.
        return contentAttr == null;
    }

    @Override
    public int getRecordCount() {
        // Counts rows with a live SELECT count(*) on the table's raw name, quoted through the
        // database descriptor; any failure, even an Error, is logged and answered with the
        // inherited count.
        try {
            TableDescriptor descriptor = getDescriptor();
            if (descriptor == null)
                return super.getRecordCount();
            DatabaseConnection connection =
                    descriptor.getDatabaseDescriptor().connect(null, "TableNode::getRecordCount");
            try {
                StringBuilder sql = new StringBuilder("SELECT count(*) FROM ");
                connection.getDescriptor().appendTableRawName(descriptor.getRawName(), sql);
                PreparedStatement statement = connection.prepareStatement(sql.toString());
                try {
                    ResultSet rs = statement.executeQuery(null);
                    // Result set, statement and connection are closed in reverse order of opening,
                    // each in its own finally, so an exception at any step still releases what was
                    // already opened.
                    try {
                        if (rs.next())
                            return rs.getInt(1);
                    } finally {
                        rs.close();
                    }
                } finally {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
            return super.getRecordCount();
        }
        // Reached only when the count query returns no row.
        return 0;
    }
    

    /**
     * Every content write in this class funnels through here, so
     * TableDirectoryDependencis.invalidate runs with this node id after each stored change.
     */
    private void _setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        super.setContent(content, dslContent, arg);
        TableDirectoryDependencis.invalidate(getId());
    }


    private void _setContent_restruct(byte[] content, String dslContent,
            ModifyNodeArg arg, TableDescriptor newDescriptor, boolean skipIndexes) throws InformException, SQLException {

        // Structure is left alone for virtual tables, a database id of 0, an external database, or
        // an external table whose structure is not managed; since && binds tighter than ||, a
        // managed external table in a non-external database is still restructured.
        boolean skipRestructure = false;
        if (newDescriptor.getKind() == TableDescriptor.Kind.VIRTUAL
                || newDescriptor.getDbId() == 0
                ) {
            skipRestructure = true;
        } else {
            DatabaseDescriptor db = newDescriptor.getDatabaseDescriptor();
            if (db.isExternal()
                    || newDescriptor.getKind() == TableDescriptor.Kind.EXTERNAL
                        && !newDescriptor.isExternalStructureManaged()) {
                skipRestructure = true;
            }
        }
        if (skipRestructure) {
            _setContent(content, dslContent, arg);
            return;
        }
        Restructure.Progress progress = new Restructure.Progress.FromSSHost(arg.ssHost);
        progress.progress("реструктуризация таблицы");
        // Read before the new content is stored: if no descriptor is cached yet, loading it after
        // _setContent would return the new structure and the comparison would see no change.
        TableDescriptor oldDescriptor = getDescriptor();
        DatabaseConnection connection =
                newDescriptor.getDatabaseDescriptor().connect(arg.ssHost, "TableNode::_setContent_restruct");
        try {
            DbScheme scheme = connection.openScheme();
            Statement statement = connection.createStatement();
            try {
                // Alters the live table to match the new descriptor and returns the changed
                // indexes or null; content is stored only after this succeeds, and commit is
                // reached only if every following step succeeds too.
                IntegerSet changedIndexes =
                    Restructure.updateStructure(null, scheme, statement,
                            newDescriptor, oldDescriptor,
                            Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, progress);
                _setContent(content, dslContent, arg);
                // Index rebuild is skipped when the caller passed skipIndexes or when no changed
                // index set was returned.
                if (!skipIndexes && changedIndexes != null) {
                    Restructure.restructureIndices(null, scheme, statement, newDescriptor, oldDescriptor,
                            Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, changedIndexes, progress);
                }
                connection.commit();
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }


    /**
     * Builds the same attribute layout as setContentEx without touching any node: tag 1 holds the
     * given time, then tag 2 from the static writeContentAttr; an IOException is rethrown wrapped
     * as InformException.
     */
    public static byte[] generateContentAttr(
            double nodeId, String nodeName,
            double dateTime, byte[] content, String dslContent) {
        TableDescriptor nd = new TableDescriptor(nodeId, nodeName, content, dslContent);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(stream);
        try {
            out.putDouble(1, dateTime);
            writeContentAttr(out, nd);
            out.flush();
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        return stream.toByteArray();
    }

    @Override
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        // The barrier is taken with the caller's content stamp before anything is parsed or
        // written, and this path always rebuilds changed indexes (skipIndexes false).
        MetadataNodeReader.lockContentBarrier(arg.ssContext, getId(), arg.contentStamp, arg.connector.connection());
        setContentEx(content, dslContent, arg, false);
    }


    public void setContentEx(byte[] content, String dslContent, ModifyNodeArg arg, boolean skipIndexes) throws InformException, SQLException {

        // Parses the incoming content and checks its table links before any write, so if either
        // throws, nothing has been stored yet.
        TableDescriptor nd = new TableDescriptor(getId(), getName(), content, dslContent);
        nd.checkTableLinks();
        // The restructure is bypassed when urawnamed holds, or when Ini.SkipRestructureIfUnchanged
        // is set and the non-null binary bytes equal the current content.
        if (nd.urawnamed() || (Ini.SkipRestructureIfUnchanged && content != null && Arrays.equals(content, getContent()))) {
            _setContent(content, dslContent, arg);
        } else {
            _setContent_restruct(content, dslContent, arg, nd, skipIndexes);
        }
        // Rebuilds the content attribute: tag 1 is the modification time converted from Unix time,
        // tag 2 the storage subtype; the node is then flagged so the new attribute gets saved.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(stream);
        try {
            out.putDouble(1, DateTime.fromUnixTime(arg.contentModificationTime));
            writeContentAttr(out, nd);
            out.flush();
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        contentAttr = stream.toByteArray();
        setContentAttrModified();
        // Cleared rather than set to nd, so the next getDescriptor reparses what was actually
        // stored.
        descriptor = null;
    }

    public TableDescriptor getDescriptor() throws InformException {
        if (descriptor == null) {
            // Loads content for the pinned id, not the node id; the result stays cached until
            // setContentEx clears it or replaceDependencies replaces it.
            BasicNode.NodeContent nodeContent = getNodeContent(getPinId(), false);
            descriptor = new TableDescriptor(getId(), getName(), nodeContent.content, nodeContent.dslContent);
        }
        return descriptor;
    }

    // тег 23 заменяется только для внешних таблиц
    @Override
    protected void replaceTagDependencies(TaggedReader tag, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
        // Any other tag is delegated; a tag 23 on a table that is not external, or not yet parsed,
        // reaches no writer here and so is dropped from the rewritten content.
        if (tag.getCurrentTag() != 23
                || descriptor != null && descriptor.getKind() == TableDescriptor.Kind.EXTERNAL)
            super.replaceTagDependencies(tag, out, dependencies);
    }

    @Override
    public GenericNodeContent replaceDependencies(Correlations dependencies, ServerSideHost ssHost,
            byte[] content, String dslContent) throws InformException {
        assert( status != null );

        // Binary path: content without tag 150 is returned as is; otherwise the descriptor is set
        // from this content first, because replaceTagDependencies reads its kind for every tag 23.
        if (Strings.isVoid(dslContent)) {
            if (!TaggedReader.containsTag(150, content)) {
                return new GenericNodeContent(content, dslContent);
            }
            descriptor = new TableDescriptor(getId(), getName(), content, dslContent);
            TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(result);
            try {
                while (in.next())
                    replaceTagDependencies(in, out, dependencies);
                out.flush();
                return new GenericNodeContent(result.toByteArray(), null);
            } catch (IOException ex) {
                throw InformException.wrap(ex);
            }
        }

        else {
            // DSL path: each non-external DTable gets its raw name cleared and the callback
            // returns true; any other item, or an external table, returns false. The result
            // carries only DSL text.
            try {
                dslContent = DslRuntime.doRefactoring(
                        ssHost, getId(), getType(), getName(), dslContent, item -> {
                            if (!(item instanceof DTable))
                                return false;
                            DTable table = (DTable)item;
                            if (table.kind.getValue() == TableDescriptor.Kind.EXTERNAL.toInt()) {
                                return false;
                            }
                            table.rawName.setValue("");
                            return true;
                        });
            } catch (Exception e) {
                throw InformException.wrap(e);
            }
            return new GenericNodeContent(null, dslContent);
        }
    }

    /**
     * Returns false without writing when the descriptor cannot be built, so no attribute is
     * produced for unreadable content.
     */
    @Override
    protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException {
        TableDescriptor descriptor;
        try {
            descriptor = getDescriptor();
        } catch (InformException ex) {
            Core.logger.error(null, contentAttr);
            return false;
        }
        return writeContentAttr(out, descriptor);
    }

    /**
     * Writes only tag 2: value 4 when the table has periodic storage, which takes precedence over
     * the kind, otherwise the kind's subtype; the result is always true.
     */
    private static boolean writeContentAttr(TaggedWriter out, TableDescriptor descriptor) throws IOException {
        if (descriptor.isHasPeriodicStorage())
            out.putInt32(2, 4);
        else
            out.putInt32(2, descriptor.getKind().getSubType());
        return true;
    }


}
