/*
 * Verifies that a search node can produce SQL. It loads the node's root table, search criterion
 * and input parameters into an SqlGenerator and asks it for the generated SQL. A generation error
 * is raised as an InformException with its details; otherwise an empty result is sent.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;

/** Проверка узла поиска на работоспособность. */
public class CheckFindNode extends AbstractDataRequest {

    public CheckFindNode(RequestHeader rq) {
        super(rq);
    }

    @Override
    public void execute() throws Throwable {
        FindNode node = getNode(getTranslatedNodeID(), FindNode.class);
        FindNode.Descriptor fd = node.getDescriptor();
        // The generator is then bound to the node id of the descriptor returned for the root
        // table.
        TableDescriptor td = checkTable(fd.getRootTableId());
        SqlGenerator sqlGenerator = new SqlGenerator(this, this);
        sqlGenerator.setTableId(td.getNodeId());
        byte[] searchContent = MtdEngine.getRuntimeContent(this, node.getId()); // критерий поиска
        // The generation method is read from the same runtime content that is then passed in as
        // the search content.
        SqlGenerator.Method generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);
        sqlGenerator.setSearchContent(searchContent);
        if (fd.getInputParams() != null) // входные параметры поиска
            sqlGenerator.getParameters().load(fd.getInputParams());
        GeneratedSql generatedSql = sqlGenerator.getGeneratedSql(generationMethod, -500); // проверить сборку sql
        if (generatedSql.isHasError())
            throw new InformException(generatedSql.getError()).detail(generatedSql.getErrorDetailing());
        sendResult();
    }

}
