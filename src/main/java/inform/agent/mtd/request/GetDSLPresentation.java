/*
 * Returns the DSL text of a form, table, report, find or server-task node as UTF-8 bytes. The node
 * id is translated, resolved through getValidNode and getRealNode, and its type is checked before
 * the request content is read. Any other type raises an InformException whose detail holds the
 * node name and type title. DSL text stored with the node is sent as is; otherwise DslRuntime
 * builds the presentation from the node's content.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DslRuntime;

public class GetDSLPresentation extends Request
    {
    public static final int TAG_GET_DSL_PRESENTATION_PIN_ID = 1;

    
    public GetDSLPresentation(RequestHeader rq)
        {
        super(rq, RequestDuration.NORMAL);
        }


    @Override
    public void execute() throws Throwable
        {
        final double nodeId = getTranslatedNodeID();
        BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
        // Типы узлов, для которых поддерживается DSL
        switch (node.getType())
            {
            case NodeType.FORM:
            case NodeType.TABLE:
            case NodeType.REPORT:
            case NodeType.FIND:
            case NodeType.SERVER_TASK:
                break;
            default:
                // The detail combines the node's log name with the type's title, mapped from
                // NODE_TYPE_VALUES to NODE_TYPE_TITLES.
                StringBuilder detail = new StringBuilder();
                MtdEngine.appendNodeNameForLog(detail, nodeId);
                detail.append("\nТип узла ").append(DPropertyEnum.mapValue(node.getType(), DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES));
                throw new InformException("DSL не поддерживается для данного типа узла").detail(detail.toString());
            }
        
        // pinId stays 0 when tag 1 is absent; a later tag 1 overwrites an earlier one.
        double pinId = 0;
        TaggedReader in = createRequestContentReader();
        while (in.next())
            {
            switch (in.getCurrentTag())
                {
                case TAG_GET_DSL_PRESENTATION_PIN_ID:
                    pinId = in.getDouble();
                }
            }

        // The second argument is true exactly when no pin id was supplied, that is, when pinId is
        // 0.
        BasicNode.NodeContent nodeContent = node.getNodeContent(pinId, pinId == 0);
        
        // Stored DSL content takes precedence, so DslRuntime is called only when it is null.
        if (nodeContent.dslContent != null)
            {
            sendResult(nodeContent.dslContent.getBytes(TaggedWriter.UTF8));
            }
        else
            {
            sendResult(DslRuntime.getDslPresentation(this, nodeId, node.getName(), node.getType(), 
                nodeContent.content).getBytes(TaggedWriter.UTF8));
            }
        }
    }
