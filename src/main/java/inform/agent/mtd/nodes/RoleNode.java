package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Роль (тип 57): группа, назначаемая учётным записям явно; права её передаются так же, как права
 * группы.
 */
public class RoleNode
   extends GroupNode
{
   public RoleNode(NodeRecord record)
   {
      super(record);
   }
}
