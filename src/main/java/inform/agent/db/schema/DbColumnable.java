package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Таблица или представление
 *
 * @see DbColumn
 */
public abstract class DbColumnable extends DbObject
{

    public final DbScheme scheme;
    protected Map<String, DbColumn> columns;

    public DbColumnable(String name, DbScheme scheme) {
        super(name);
        this.scheme = scheme;
    }

    /**
     * Чтение столбцов из метаданных БД (с кэшированием)
     */
    public Map<String, DbColumn> getColumns(SSContext ssContext) throws SQLException {
        // The columns are read once and cached; invalidateColumns clears the cache to force a
        // reread.
        if (this.columns == null) {
            //базово заполняем столбцы
            this.columns = new LinkedHashMap<>();
            // Without a connection the cache stays an empty map, so callers get no columns but not
            // null.
            if (this.scheme.connection != null) {
                // An empty scheme name becomes null, which JDBC treats as "do not filter by
                // schema".
                String sch = Strings.isVoid(this.scheme.name) ? null : Strings.unquote(this.scheme.name);
                try (ResultSet rsColumns = this.scheme.metadata.getColumns(null,
                        sch, Strings.unquote(this.name), null)) {
                    if (rsColumns != null) {
                        while (rsColumns.next()) {
                            // 1. COLUMN_NAME String => column name
                            // 2. DATA_TYPE java.sql.Type => SQL type from java.sql.Types
                            // 4. COLUMN_SIZE int => column size.
                            // 6. NUM_PREC_RADIX int => Radix (typically either 10 or 2)
                            // 7. NULLABLE int => is NULL allowed.
                            // columnNoNulls - might not allow NULL values
                            // columnNullable - definitely allows NULL values
                            // columnNullableUnknown - nullability unknown
                            // 8. REMARKS String => comment describing column (may be null)
                            // 16. IS_NULLABLE String => "NO" means column definitely does not allow NULL values
                            // "YES" means the column might allow NULL values.
                            // An empty string means nobody knows.
                            DbColumn c = newColumnObject(this.scheme.nameFromDb(rsColumns.getString("COLUMN_NAME")));
                            int sqlType = rsColumns.getInt("DATA_TYPE");
                            //--------------------------------------------------------------
                            String typeName = rsColumns.getString("TYPE_NAME");
                            c.setSqlTypeName(typeName);
                            // Some drivers report VARCHAR and NVARCHAR as OTHER; the type name is
                            // used to recover the real type, and tsvector is handled as binary.
                            if (sqlType == Types.OTHER) {
                                if (typeName != null) {
                                    if (typeName.startsWith("VARCHAR"))
                                        sqlType = Types.VARCHAR;
                                    else if (typeName.startsWith("NVARCHAR"))
                                        sqlType = Types.NVARCHAR;
                                    else if (typeName.equals("tsvector"))
                                        sqlType = Types.BINARY;
                                }
                            } else if (sqlType == Types.DECIMAL) {
                                // A DECIMAL with zero fractional digits is mapped to INTEGER; an
                                // unknown digit count keeps it DECIMAL.
                                Number n = (Number) rsColumns.getObject("DECIMAL_DIGITS");
                                if ((n != null) && (n.intValue() == 0))
                                    sqlType = Types.INTEGER;
                            }
                            //--------------------------------------------------------------
                            c.type = DataType.getDataTypeBySqlTypeId(sqlType);
                            c.keyable = scheme.getKeyableByType(sqlType);
                            c.blobRawType = DataType.getBlobRawType(sqlType);
                            // When the driver reports columnNullableUnknown, nullable keeps its
                            // default value of false.
                            int _null = rsColumns.getInt("NULLABLE");
                            if (_null == DatabaseMetaData.columnNullable)
                                c.nullable = true;
                            else if (_null == DatabaseMetaData.columnNoNulls)
                                c.nullable = false;
                            // The length may come back as a number, as text, or as null, depending
                            // on the driver; null becomes 0.
                            Object n = rsColumns.getObject("CHAR_OCTET_LENGTH");
                            if (n == null)
                                c.size = 0;
                            else if (n instanceof Number)
                                c.size = ((Number) n).intValue();
                            else
                                c.size = Integer.parseInt(String.valueOf(n));
                            String defValue = rsColumns.getString("COLUMN_DEF");
                            c.setDefValue(defValue);
                            // Columns are keyed by the name as converted by the scheme, and
                            // LinkedHashMap keeps the driver's column order.
                            columns.put(c.name, c);
                        }
                    }
                }
                /**
                 *  1. PKTABLE_CAT String => primary key table catalog being imported
                 *  2. PKTABLE_SCHEM String => primary key table schema being imported
                 *  3. PKTABLE_NAME String => primary key table name being imported
                 *  4. PKCOLUMN_NAME String => primary key column name being imported
                 *  5. FKTABLE_CAT String => foreign key table catalog (may be null)
                 *  6. FKTABLE_SCHEM String => foreign key table schema (may be null)
                 *  7. FKTABLE_NAME String => foreign key table name
                 *  8. FKCOLUMN_NAME String => foreign key column name
                 *  9. KEY_SEQ short => sequence number within foreign key
                 * 10. UPDATE_RULE short => What happens to foreign key when primary is updated:
                 *      * importedNoAction - do not allow update of primary key if it has been imported
                 *      * importedKeyCascade - change imported key to agree with primary key update
                 *      * importedKeySetNull - change imported key to NULL if its primary key has been updated
                 *      * importedKeySetDefault - change imported key to default values if its primary key has been updated
                 *      * importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x compatibility)
                 * 11. DELETE_RULE short => What happens to the foreign key when primary is deleted.
                 *      * importedKeyNoAction - do not allow delete of primary key if it has been imported
                 *      * importedKeyCascade - delete rows that import a deleted key
                 *      * importedKeySetNull - change imported key to NULL if its primary key has been deleted
                 *      * importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x compatibility)
                 *      * importedKeySetDefault - change imported key to default if its primary key has been deleted
                 * 12. FK_NAME String => foreign key name (may be null)
                 * 13. PK_NAME String => primary key name (may be null)
                 * 14. DEFERRABILITY short => can the evaluation of foreign key constraints be deferred until commit
                 *      * importedKeyInitiallyDeferred - see SQL92 for definition
                 *      * importedKeyInitiallyImmediate - see SQL92 for definition
                 *      * importedKeyNotDeferrable - see SQL92 for definition
                 */
                try (ResultSet rsKeys = this.scheme.metadata.getImportedKeys(null, sch, Strings.unquote(this.name))) {
                    if (rsKeys != null)
                        while (rsKeys.next()) {
                            String colName = rsKeys.getString("FKCOLUMN_NAME");
                            String consName = rsKeys.getString("FK_NAME");
                            String refName = rsKeys.getString("PKTABLE_NAME");
                            // Foreign key column names from the driver are passed through
                            // nameFromDb; a key whose column is not found is skipped.
                            DbColumn c = columns.get(this.scheme.nameFromDb(colName));
                            if (c != null) {
                                c.setForeignKey(consName, refName);
                            }
                        }
                }

            }
        }
        return this.columns;
    }

    public void updateFieldsInfo(SSContext ssContext, Statement statement, TableDescriptor tableDescriptor) throws SQLException {
    }


    /**
     * Drops the cache and rereads at once, so the fresh column list is ready after schema changes.
     */
    public void invalidateColumns(SSContext ssContext) throws SQLException {
        this.columns = null;
        getColumns(ssContext);
    }

    protected DbColumn newColumnObject(String name) {
        return new DbColumn(name, this);
    }


    @Override
    public DbScheme getParent() {
        return scheme;
    }


}
