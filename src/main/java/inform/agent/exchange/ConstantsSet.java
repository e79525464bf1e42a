/*
 * Holds an ordered list of Constant objects that is filled from tagged binary content and written
 * back to it. load walks the tags in stream order: tag 10 appends a new Constant, and later tags
 * fill that most recent entry until the next tag 10. Content comes either from a byte array or
 * from constants tree node 3 through MtdEngine; open() also records the node's last content time,
 * which setContent passes back when storing new content. merge folds another set in by id.
 * getConstantDescriptors keeps a static id-to-entry map that is rebuilt whenever the node's
 * content time changes.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

public class ConstantsSet extends ArrayList<Constant> {

    /**
     * Id of the tree node holding the constants content; open(), setContent and
     * getConstantDescriptors all address it.
     */
    private static final int CONST_NODE_ID = 3;
    /**
     * Last change date of node content.
     */
    private long lastContentTime = 0;

    /**
     * Message carried by every InformException that load throws.
     */
    private static final String ERROR_LOADING_CONSTANT_VALUES = "Ошибка загрузки константных значений";

    /**
     * Tags the switch does not handle are passed over silently. A tag 10 payload with fewer than
     * two ints still appends a Constant, which keeps id 0 and type NONE. Value tags are accepted
     * only for a matching type; tag 13 on a FLOAT constant, for example, throws.
     */
    private void load(TaggedReader in) throws IOException {
        Constant c = null;
        int[] header;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 10:
                    header = LittleEndian.toIntArray(in.getRaw());
                    c = new Constant();
                    add(c);
                    if (header.length > 1) {
                        c.constEntry().id = header[0];
                        c.constEntry().data_type = DataType.getDataTypeById(header[1]);
                    }
                    break;
                case 11:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().name = in.getAnsi();
                    break;
                case 12:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().caption = in.getAnsi();
                    break;
                case 30:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().comment = in.getAnsi();
                    break;
                case 35:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().access = in.getInt();
                    break;
                case 27:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().func = in.getInt();
                    break;
                case 17:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    // The null marker only sets isNull; value stays null.
                    c.constEntry().isNull = true;
                    break;
                case 13:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.BOOLEAN) {
                        // Any nonzero int is stored as Integer 1, and zero as 0.
                        c.constEntry().value = (in.getInt() != 0 ? 1 : 0);
                    } else if (c.constEntry().data_type == DataType.INTEGER) {
                        c.constEntry().value = in.getInt();
                    } else {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    break;
                case 14:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.FLOAT
                            || c.constEntry().data_type == DataType.INTERVAL
                            || c.constEntry().data_type == DataType.METATREE_NODE) {
                        c.constEntry().value = in.getDouble();
                    } else {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    break;
                case 15:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.STRING) {
                        c.constEntry().value = in.getAnsi();
                    } else {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    break;
                case 16:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.DATE_TIME) {
                        c.constEntry().value = in.getDouble();
                    } else {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    break;
                case 34:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.UNICODE) {
                        c.constEntry().value = in.getUnicode();
                    } else {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    break;
                case 22:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    // For a directory constant, ref_rec, ref_field and ref_node are read from tag
                    // 22 and from the tags save writes after it (23 and 151). For other types the
                    // tag is ignored rather than rejected.
                    if (c.constEntry().data_type == DataType.DIRECTORY) {
                        c.constEntry().ref_rec = in.getDouble();
                        c.constEntry().ref_field = in.getInt();
                        c.constEntry().ref_node = in.getDouble(151);
                    }
                    break;
                case 28:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.PRIMARY_KEY) {
                        c.constEntry().ref_rec = in.getDouble();
                        // ref_field is set to -1 here, whereas a directory entry takes its field
                        // from the stream.
                        c.constEntry().ref_field = -1;
                    c.constEntry().ref_node = in.getDouble(29);
                    }
                    break;
                case 29:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    if (c.constEntry().data_type == DataType.PRIMARY_KEY) {
                        c.constEntry().ref_node = in.getDouble();
                    }
                    break;
                case 26:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().ignore = true;
                    break;
                case 24:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    // Tag 24 is an empty marker; after skipping it, the selected node id is read
                    // from tag 151, matching the order in which save writes them.
                    in.skip();
                    c.constEntry().value_sel_ref = in.getDouble(151);
                    break;
                case 25:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().value_sel_fld = in.getInt();
                    break;
                case 33:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    // Tag 33 is accepted but nothing is stored.
                    in.skip();
                    break;
                case 32:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    // Tag 32 is an empty marker for the form, whose bytes are read from tag 202.
                    in.skip();
                    c.constEntry().associateForm = in.getRaw(202);
                    break;
                case 36:
                    if (c == null) {
                        throw new InformException(ERROR_LOADING_CONSTANT_VALUES);
                    }
                    c.constEntry().formatId = in.getInt();
                    break;
            }
        }
    }

    public void save(TaggedWriter out) throws IOException {
        // Constants are written in list order, and the writer is flushed once after all of them.
        for (int i = 0; i < size(); i++) {
            get(i).save(out);
        }
        out.flush();
    }

    /**
     * Linear search; if ids repeat, the first match wins, and null means no constant has that id.
     */
    public Constant findById(int constId) {
        for (int i = 0; i < size(); i++) {
            if (get(i).id() == constId) {
                return get(i);
            }
        }
        return null;
    }

    /**
     * Ids absent here are appended as copies of src's entries. For an existing id, only type,
     * texts, node, field, function, selection, form and access are overwritten; value, ref_rec,
     * ignore, isNull, parent fields and formatId are kept. For example, if this set's constant 5
     * has value 7 and src's has 10, the value stays 7 while the name becomes src's.
     */
    public void merge(ConstantsSet src) {
        Constant c;
        Constant cur;
        for (int i = 0; i < src.size(); i++) {
            c = src.get(i);
            cur = findById(c.id());
            if (cur == null) {
                cur = new Constant();
                cur.assign(c.constEntry());
                add(cur);
            } else {
                cur.constEntry().data_type = c.constEntry().data_type;
                cur.constEntry().name = c.constEntry().name;
                cur.constEntry().caption = c.constEntry().caption;
                cur.constEntry().comment = c.constEntry().comment;
                cur.constEntry().ref_node = c.constEntry().ref_node;
                cur.constEntry().ref_field = c.constEntry().ref_field;
                cur.constEntry().func = c.constEntry().func;
                cur.constEntry().value_sel_ref = c.constEntry().value_sel_ref;
                cur.constEntry().value_sel_fld = c.constEntry().value_sel_fld;
                cur.constEntry().associateForm = c.constEntry().associateForm;
                cur.constEntry().access = c.constEntry().access;
            }
        }
    }

    /**
     * Opens the description of the constants.
     *
     * @param content The contents of the node.
     * @throws IOException
     */
    public void open(byte[] content) throws IOException {
        // Null content leaves the set unchanged. Loaded constants are appended after any existing
        // elements rather than replacing them.
        if (content != null) {
            TaggedReader reader = new TaggedReader(content);
            load(reader);
        }
    }

    /**
     * Opens a constants tree node.
     *
     * @return true if open ok, false otherwise
     * @throws IOException
     */
    public boolean open() throws IOException {
        BasicNode node = MtdEngine.getValidNode(CONST_NODE_ID).getRealNode();
        // Returns false only when the node has no real node behind it; otherwise its content is
        // appended to this set.
        if (node == null) {
            return false;
        }
        BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);
        // This time is what setContent later passes to MtdEngine.setNodeContent; it stays 0 if
        // open() was never called.
        lastContentTime = nodeContent.lastContentTime;
        TaggedReader reader = new TaggedReader(nodeContent.content);
        load(reader);
        return true;
    }

    /**
     * Saves a constants tree node.
     *
     * @param status (I) the status of SS
     * @param host (I) server side host(current connection session)
     * @param content (I) new node content
     * @param dslContent Content for ASCII representation search subsystem.
     * @throws InformException
     * @throws SQLException
     */
    public void setContent(SSContext status, ServerSideHost host,
            byte[] content, String dslContent)
            throws InformException, SQLException {
        // Empty content returns without storing anything.
        if (content.length == 0) {
            return;
        }
        MtdEngine.setNodeContent(status, host, CONST_NODE_ID,
                lastContentTime, content, dslContent, host.getUserID(),
                host.getSessionID(), host.security());
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to ArrayList list equality, which compares elements pairwise in order.
        return super.equals(o);
    }

    // Constant descriptor cache:
    private static long cachedConstantDescriptorsTime = 0;

    /**
     * Static and shared by all callers; every read and rebuild goes through the synchronized
     * getConstantDescriptors.
     */
    private static Hashtable<Integer, ConstEntry> cachedConstantDescriptors
            = null;

    /**
     * Returns a cache of constant descriptors.
     *
     * @return The collection, containing ConstEntry instances, each of which is
     * associated with a corresponding key (an instance of the constant id).
     */
    public static synchronized Hashtable<Integer, ConstEntry>
            getConstantDescriptors()
    {
        BasicNode constNode
            = MtdEngine.getValidNode(CONST_NODE_ID).getRealNode();
        // The node content is fetched on every call, even when the cache turns out to be current.
        BasicNode.NodeContent nodeContent = constNode.getNodeContent(0, true);

        // The map is rebuilt on the first call or when the node's content time differs. Time and
        // map are replaced before loading, so if loading fails, later calls with the same time
        // return the empty or partly filled map.
        if (cachedConstantDescriptors == null ||
            nodeContent.lastContentTime != cachedConstantDescriptorsTime)
        {
            cachedConstantDescriptorsTime = nodeContent.lastContentTime;
            cachedConstantDescriptors = new Hashtable<>();

            try {
                ConstantsSet constants = new ConstantsSet();

                constants.load(new TaggedReader(nodeContent.content));

                // For a duplicate id, the later entry replaces the earlier one. Callers receive
                // the cached map itself, whose values are the loaded ConstEntry objects.
                for (Constant constant : constants)
                    cachedConstantDescriptors.put(
                        constant.id(),
                        constant.constEntry());
            }
            catch (IOException ex) {
                // The IOException from load is rethrown through InformException.wrap.
                throw InformException.wrap(ex);
            }
        }

        return cachedConstantDescriptors;
    }
}
