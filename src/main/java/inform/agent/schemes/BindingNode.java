/*
 * Holds one data-binding metadata node that links scheme shapes to database objects. parse fetches
 * the node by id and reads from its tagged content which table and field IDs describe the binding.
 * It then calls loadDBObjects, which selects the rows of the bind table for one scheme and caches
 * a map from shape ID to object ID. getDBObject answers lookups from that cache. The getters only
 * return what parse has read, so they stay 0 until parse succeeds.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

public class BindingNode implements DoubleHash.Entry
{
    private double id = 0;
    private double infoTable = 0;
    private double bindTable = 0;
    private int scheme = 0;
    private int layer = 0;
    private int shape = 0;
    private int convertStyle = 0;
    private int fkField = 0;
    private int infoKeyField = 0;
    /**
     * Keyed by shape ID through DBObject.key; filled only by loadDBObjects.
     */
    private DoubleHash<DBObject> dbObjects = new DoubleHash<>();
    
    /**
     * The binding node's own metadata ID is the hash key, so BindingNode objects can themselves be
     * stored in a DoubleHash.
     */
    @Override public double key()
    {
        return id; 
    }
    
    public BindingNode(double id)
    {
        this.id = id;
    }
    
    /**
     * In library mode no metadata lookup happens, so the node stays null and only a log line is
     * written. A node of the wrong type is also only logged. The fields stay 0, and loadDBObjects
     * runs only when the node content is non-empty.
     */
    protected void parse(SSContext ssContext, ConnectionManager dbMgr, double schemeID) throws IOException, TaggedReaderException, InformException, SQLException
    {
        BasicNode node = null;
        Node n = null;
        if(!Ini.libraryMode) n = MtdEngine.getNode(id);
        if(n != null) node = n.getRealNode();

        if(node == null)
            Core.logger.info("Чтение узла привязки {}: не найден узел метаданных", NumberConverter.doubleToString(id));
        else if(node.getType() != NodeType.SCHEME_DATABIND)
            Core.logger.info("Чтение узла привязки {}: неверный тип узла метаданных {}", NumberConverter.doubleToString(id), node.getType());
        else
        {
            byte[] content = node.getContent();
            if(content.length > 0)
            {
                TaggedReader reader = new TaggedReader(content);
                // Tags are read until getNextTag returns 0, and unknown tags are skipped; tag 1
                // and tag 20 are node IDs, and the rest are field IDs inside the bind table.
                while(reader.getNextTag() != 0)
                    switch(reader.getCurrentTag())
                    {
                        case 1:
                            infoTable = reader.getNodeID();
                            break;
                        case 20:
                            bindTable = reader.getNodeID();
                            break;
                        case 21:
                            scheme = reader.getFieldID();
                            break;
                        case 22:
                            layer = reader.getFieldID();
                            break;
                        case 23:
                            shape = reader.getFieldID();
                            break;
                        case 24:
                            convertStyle = reader.getFieldID();
                            break;
                        case 25:
                            fkField = reader.getFieldID();
                            break;
                        case 26:
                            infoKeyField = reader.getFieldID();
                            break;
                    }
                loadDBObjects(ssContext, dbMgr, schemeID);
            }
        }
    }

    protected void loadDBObjects(SSContext ssContext, ConnectionManager dbMgr, double schemeID) throws IOException, TaggedReaderException, InformException, SQLException
    {
        // Returns without querying when the bind table, scheme field or foreign-key field is 0, or
        // when any descriptor is missing. The shape field is not checked for 0, but its descriptor
        // must exist.
        if(bindTable == 0 || scheme == 0 || fkField == 0) return;
        TableDescriptor tableDesc = TableDescriptor.getIfExists(bindTable);
        if(tableDesc == null) return;
        DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();
        if(dbDesc == null) return;
        FieldDescriptor schemeFieldDesc = tableDesc.getFieldDescriptor(scheme);
        if(schemeFieldDesc == null) return;
        FieldDescriptor shapeFieldDesc = tableDesc.getFieldDescriptor(shape);
        if(shapeFieldDesc == null) return;
        FieldDescriptor fkFieldFieldDesc = tableDesc.getFieldDescriptor(fkField);
        if(fkFieldFieldDesc == null) return;
        String schemeStr = "";
        // A non-null database schema is prefixed to the table name with a dot.
        if(dbDesc.getScheme() != null) schemeStr = dbDesc.getScheme() + ".";
        long t1 = System.currentTimeMillis();
        DatabaseConnection conn = tableDesc.getDatabaseDescriptor().connect(dbMgr.getSSHost(), "BindingNode::LoadDBObjects");
        try
        {
            // The scheme ID is put into the SQL text as a Double via %s, so schemeID 5 appears as
            // 5.0. The first column is selected for the filter but never read back.
            String sql = String.format("SELECT %s, %s, %s" + " FROM %s%s" + " WHERE %s = %s", schemeFieldDesc.getRawName(), shapeFieldDesc.getRawName(), fkFieldFieldDesc.getRawName(), schemeStr, tableDesc.getRawName(),
                    schemeFieldDesc.getRawName(), Double.valueOf(schemeID));
            PreparedStatement stmt = conn.prepareStatement(sql);
            try
            {
                ResultSet result = stmt.executeQuery(ssContext);
                if(result != null)
                    try
                    {
                        double shapeID = 0;
                        double objID = 0;
                        // A row is kept only when both IDs are non-zero. For a duplicate shape ID
                        // the first row wins, and later rows are dropped.
                        while(result.next())
                        {
                            shapeID = result.getDouble(2);
                            objID = result.getDouble(3);
                            if(shapeID != 0 && objID != 0 && dbObjects.get(shapeID) == null)
                                dbObjects.add(new DBObject(shapeID, objID));
                        }
                    }
                    finally
                    {
                        // The result set, then the statement and then the connection are closed in
                        // nested finally blocks, so each closes even if an earlier step throws.
                        // The commit runs only after the query has finished.
                        result.close();
                    }
            }
            finally
            {
                stmt.close();
            }
            conn.commit();
        }
        finally
        {
            conn.close();
        }
        long t2 = System.currentTimeMillis();
        // Logs how many objects were cached and the elapsed time in milliseconds, measured from
        // before connecting.
        Core.logger.info("Загрузка объектов БД ({}) узла привязки {}: {}ms", Integer.valueOf(dbObjects.size()), NumberConverter.doubleToString(id), Long.valueOf(t2 - t1));
    }
    
    public double getInfoTable()
    {
        return infoTable;
    }

    public double getBindTable()
    {
        return bindTable;
    }

    public int getScheme()
    {
        return scheme;
    }

    public int getLayer()
    {
        return layer;
    }

    public int getShape()
    {
        return shape;
    }

    public int getConvertStyle()
    {
        return convertStyle;
    }

    public int getFKField()
    {
        return fkField;
    }

    public int getInfoKeyField()
    {
        return infoKeyField;
    }
    
    /**
     * One cached pair: the shape ID is the hash key, and objID is the database object bound to
     * that shape.
     */
    private static class DBObject implements DoubleHash.Entry
    {        
        private double shapeID;
        private double objID;
        
        public DBObject(double shapeID, double objID)
        {
            this.shapeID = shapeID;
            this.objID = objID;
        }

        @Override public double key()
        {
            return shapeID;
        }        
    }
    
    /**
     * Returns the object ID bound to shapeID, or 0 if the shape has no row. Because rows with a
     * zero object ID are never cached, 0 always means no binding.
     */
    public double getDBObject(double shapeID)
    {
        DBObject obj = dbObjects.get(shapeID);
        if(obj != null) return obj.objID;
        return 0;
    }
}
