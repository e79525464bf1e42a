/*
 * Direction of one sort key; SortingField negates its comparison result for DESCENDING.
 */
package inform.agent.db;

public enum SortDirection
{
    ASCENDING,
    DESCENDING,
    ;
}
