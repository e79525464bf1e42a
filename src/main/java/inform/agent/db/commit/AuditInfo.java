package inform.agent.db.commit;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

import java.sql.SQLException;

/**
 * Информация по протоколируемой операции
 */
public class AuditInfo
{

    /**
     * Receives every setX call below; each call passes the same table, row id and modification
     * kept here, so one instance covers a single row operation.
     */
    TableDataAudit auditWriter;
    TableDescriptor tableInfo;
    double rowId;

    /** Признак операции (добавление/изменение/удаление) */
    AuditModification modification;
    FieldDescriptor field;
    int fieldId;

    public AuditInfo(TableDataAudit auditWriter, TableDescriptor table, double id, AuditModification modification)
    {
        this.auditWriter = auditWriter;
        this.tableInfo = table;
        this.rowId = id;
        this.modification = modification;
        // Zero until setField or setFieldId is called; the setX methods pass whatever field id is
        // current at call time.
        fieldId = 0;
    }

    // ==========================================================================

    /**
     * Записать данные операции "SetNull".
     */
    public void setNull() throws SQLException, InformException
    {
        auditWriter.registrateSetNull(tableInfo, rowId, modification, fieldId);
    }

    /**
     * Записать данные операции "SetNumber".
     *
     * @param value число двойной точности
     */
    public void setNumber(double value) throws SQLException, InformException
    {
        auditWriter.registrateSetNumber(tableInfo, rowId, modification, fieldId, value);
    }

    /**
     * Записать данные операции "SetString".
     *
     * @param value строка
     */
    public void setString(String value) throws SQLException, InformException
    {
        auditWriter.registrateSetString(tableInfo, rowId, modification, fieldId, value);
    }

    /**
     * Записать данные операции "SetUnicode".
     *
     * @param value Unicode-строка
     */
    public void setUnicode(String value) throws SQLException, InformException
    {
        auditWriter.registrateSetUnicode(tableInfo, rowId, modification, fieldId, value);
    }

    /**
     * Записать данные операции "SetDateTime".
     *
     * @param dtValue дата/время
     */
    public void setDateTime(double dtValue) throws SQLException, InformException
    {
        auditWriter.registrateSetDateTime(tableInfo, rowId, modification, fieldId, dtValue);
    }

    /**
     * Записать данные операции "SetBlob".
     *
     * @param blValue - образ BLOB- данных
     */
    public void setBlob(byte[] blValue) throws SQLException, InformException
    {
        // Unlike the other setX methods this passes the descriptor, not the id, so after
        // setFieldId it passes null.
        auditWriter.registrateSetBlob(tableInfo, rowId, modification, field, blValue);
    }

    // ==========================================================================

    /**
     * Задать поле, в котором фиксируются данные старого значения и устанавливается новое.
     */
    public AuditInfo setField(FieldDescriptor value)
    {
        // Both the descriptor and its id are kept, so setBlob and the other setX methods see the
        // same field.
        this.field = value;
        fieldId = value.getId();
        return this;
    }
    /**
     * Задать код поля по его номеру поля, в котором фиксируются данные старого значения и устанавливается новое.
     */
    public AuditInfo setFieldId(int value)
    {
        // Descriptor is cleared so a blob write cannot pick up a field left over from an earlier
        // setField.
        field = null;
        fieldId = value;
        return this;
    }

    /**
     * Получить код поля, в котором фиксируются данные старого значения и устанавливается новое.
     */
    public int getFieldId()
    {
        return fieldId;
    }
    
    // ==========================================================================

}
