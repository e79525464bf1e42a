package inform.agent.mtd.request;

/**
 * Working state of a node copy in the working metabase.
 */
public enum NodeStatus
{
    /**
     * Узел изменен в рабочей метабазе по сравнению с сохраненной уже версией
     */
    MODIFIED,

    /**
     * Копия метабазы, когда метабаза не содержит нужного узла
     * и он извлечен из какой-то другой метабазы
     */
    COPIED,

    /**
     * Узел создается в рабочей метабазе
     */
    CREATING
}
