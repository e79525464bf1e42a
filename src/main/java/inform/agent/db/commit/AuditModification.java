/*
 * Lists the kinds of change recorded in the update history. Each constant has a fixed integer
 * code: toInt returns it and fromInt maps it back.
 */
package inform.agent.db.commit;

/**
 * Тип модификации записи операций (добавление/изменение/удаление) в таблице истории обновлений.
 */
public enum AuditModification
{
    APPEND(0),
    MODIFY(1),
    DELETE(2),
    LINK_CREATE(3),
    LINK_DROP(4),
    DROP_TABLE(5),
    EXTERNAL_DELETE(6),
    BACKUP(7),
    EFFECTIVE_USER(8)
    ;

    // ==========================================================================

    private int code;

    AuditModification(int code)
    {
        this.code = code;
    }

    // ==========================================================================
    // Методы

    public int toInt()
    {
        return code;
    }

    public static AuditModification fromInt(int code)
    {
        // Scans all nine constants in order. An unknown code, such as 9 or -1, gives null rather
        // than an exception, so callers must check.
        for (AuditModification t : AuditModification.values()) if (t.code == code) return t;
        return null;
    }

    // ==========================================================================

}
