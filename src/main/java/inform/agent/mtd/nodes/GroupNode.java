package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Группа пользователей (тип 4). Группа, в которую входит учётная запись явно или как в
 * вышестоящую папку, передаёт ей свои права.
 */
public class GroupNode
   extends AccountNode
{
   public GroupNode(NodeRecord record)
   {
      super(record);
   }
}
