/*
 * Applies a table description from the design (ntd) to the live database, moving it from the last
 * saved description (otd). updateStructure creates, renames or alters the table, view and columns,
 * and returns the ids of indexes it dropped along the way. restructureIndices then uses that set
 * to decide which indexes to drop and create, so the two run in that order, as updateTable does.
 * Column changes the driver cannot apply in place are redone by copying values into new columns;
 * this sets Progress.needRestart so updateStructure runs the column pass again. upcreateTable is a
 * separate, additive path that only adds columns, widens strings and syncs indexes.
 */
package inform.agent.db.schema;

import inform.adt.Collections;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Only static entry points and nested helper types; the one static field is the shared DDL_LOGGER.
 */
public class Restructure {

    /**
     * updateStructure accepts only UPDATE and throws for RECREATE. restructureIndices still has a
     * RECREATE branch that drops all old indexes and creates all new ones.
     */
    public static enum Strategy {
        UPDATE,
        RECREATE
    }

    /**
     * log writes to the DDL channel of Core.logger, prefixed with the table's toString and a
     * colon. The formatting overload skips both formatting and output when dummy() is true, while
     * the plain String overload always writes. info does nothing unless a subclass overrides it.
     */
    static public abstract class Logger {
        /**
         * A true result makes the formatting log overload drop its message before String.format is
         * called.
         */
        abstract public boolean dummy();

        public void info(String text) {
        }

        /**
         * With a table the text becomes "<table>:<msg>", for example "T1:удален столбец X"; with a
         * null table the message is logged bare.
         */
        public void log(TableDescriptor td, String msg) {
            if (td != null) {
                Core.logger.ddl("{}:{}", td.toString(), msg);
            } else {
                Core.logger.ddl(msg);
            }
        }

        /**
         * The pattern follows String.format rules, so log(td, "Удален индекс: %s", "IX1") logs
         * "Удален индекс: IX1" under the table prefix.
         */
        public void log(TableDescriptor td, String fmt, Object... args) {
            if (!dummy()) {
                log(td, String.format(fmt, args));
            }
        }
    }

    /**
     * Never dummy, so every formatted log call reaches the DDL log; info stays silent.
     */
    static public class RealLogger extends Logger {

        @Override
        public boolean dummy() {
            return false;
        }
    }

    /**
     * Receives localized action names for display. It also carries the needRestart flag, which
     * restructureColumns sets and updateStructure reads between column passes.
     */
    static abstract public class Progress {

        /**
         * Discards all text; updateTable passes this instance to both phases.
         */
        public static final Progress NULL = new Progress() {
            @Override
            public void progress(String text) {
            }
        };

        /**
         * Shows progress as the request state text of a server-side host. Any exception is
         * rethrown through InformException.wrap, so progress() needs no checked exceptions.
         */
        static public class FromSSHost extends Progress {

            private final ServerSideHost ssHost;

            public FromSSHost(ServerSideHost ssHost) {
                this.ssHost = ssHost;
            }

            @Override
            public void progress(String text) {
                try {
                    ssHost.putRequestStateText(text);
                } catch (Exception ex) {
                    throw InformException.wrap(ex);
                }
            }
        }

        /**
         * Indicates that we need to repeat operation after making changes in DB
         */
        public boolean needRestart = false;

        /**
         *
         * @param text имя действия (локализовано)
         */
        abstract public void progress(String text);

        /**
         * Joins the action and its subject with a colon, so ("удаление индекса", "IX_NAME") shows
         * "удаление индекса: IX_NAME".
         */
        public void progress(String text, String subText) {
            progress(text + ": " + subText);
        }
    }

    /**
     * Logger used for DDL output; it writes every formatted message.
     */
    static public final Logger DDL_LOGGER = new RealLogger();

    /**
     * @param ntd - описание таблицы в дизайне
     * @param otd - описание таблицы в последней сохраненной версии
     * @return массив удаленных индексов
     */
    static public IntegerSet updateStructure(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor ntd, TableDescriptor otd, Logger logger, Strategy strategy, Progress progress) throws SQLException {
        // RECREATE is rejected before any database work or validation happens.
        if (strategy == Strategy.RECREATE) {
            throw new UnsupportedOperationException(strategy + " not supported yet");
        }

        // A null result, rather than an empty set, marks a table that was skipped. updateTable
        // then skips the index phase. canRestructure returns false for virtual tables, external
        // databases and external tables with unmanaged structure, and throws on bad names.
        if (!canRestructure(ntd, logger)) {
            return null;
        }

        progress.progress("создание таблицы");

        // A table with a system name is refused with an InformException for any kind other than
        // VIRTUAL. The message differs for EXTERNAL tables with managed structure.
        if (ntd.isSystemTableName()) {
            switch (ntd.getKind()) {
                case VIRTUAL:
                    break;
                case EXTERNAL:
                    throw new InformException("Таблица " + ntd.toString() + " c управляемой структурой не подлежит реструктуризации, так как является системной");
                default:
                    throw new InformException("Таблица " + ntd.toString() + " не подлежит реструктуризации, так как является системной");
            }
        }

        IntegerSet droppedIndices = null;

        // When the current log context is a Request, the work is bracketed as a very long
        // operation. The finally block ends it even when DDL throws, so begin and end stay paired.
        LogContext lc = LogContext.CURRENT.get();
        Request rq = lc instanceof Request ? (Request) lc : null;
        if (rq != null) {
            rq.vlongOp_begin();
        }
        try {
            // Views are never altered: any view under the old raw name is dropped and a new one is
            // created from ntd. droppedIndices stays null here, so updateTable does no index work
            // for views.
            if (ntd.getKind() == TableDescriptor.Kind.VIEW) {
                DbView view = scheme.getView(ssContext, otd.getRawName());
                if (view != null) {
                    view.drop(ssContext, statement);
                    logger.log(otd, "таблица(View): старое представление удалено");
                }

                progress.progress("создание представления");
                scheme.createView(ssContext, statement, ntd);
                logger.log(ntd, "таблица(View): создано новое представление");
            } else {
                // An empty set that restructureColumns fills with the ids of indexes it drops
                // while changing column types.
                droppedIndices = new IntegerSet();

                // The table is looked up by its old raw name. An old description without a raw
                // name counts as a table that does not exist yet.
                DbTable table = otd.urawnamed() ? null : scheme.getTable(ssContext, otd.getRawName());
                if (table == null) {
                    table = scheme.getTable(ssContext, ntd.getRawName());

                    // When creating, the new physical name must be free. An existing table under
                    // that name is an error, never adopted.
                    if (table != null) {
                        throw new InformException("Невозможно создать таблицу")
                                .detail(String.format("физическое имя [%s] уже используется в СУБД", table.name()));
                    }

                    progress.progress("создание таблицы");
                    // A freshly created table already matches ntd, so only field info is refreshed
                    // and no column pass runs.
                    table = createTable(ssContext, scheme, statement, ntd, logger);
                    table.updateFieldsInfo(ssContext, statement, ntd);
                } else {
                    String name = ntd.getRawName();
                    // Names are compared with the scheme's own rule. Renaming requires that no
                    // table already holds the target name.
                    if (!scheme.isNamesEquals(table.name(), name)) {
                        if (scheme.getTable(ssContext, name) != null) {
                            throw new InformException("Невозможно переименовать таблицу")
                                    .detail(String.format("переименование таблицы [%s]: новое имя [%s] уже используется",
                                            table.name(), name));
                        }
                        try {
                            progress.progress("переименование таблицы");
                            table.rename(ssContext, statement, name);
                            logger.log(otd, "таблица переименована");
                        } catch (SQLFeatureNotSupportedException e) {
                            statement.connection().restoreTransactionAfterException(false);
                            //  regenerate on table rename is not supported
                            Core.logger.warn("Failed to rename table", e);
                            DbTable nTable = createTable(ssContext, scheme, statement, ntd, logger);
                            copyTableData(ssContext, statement, otd, ntd, table, nTable);
                            logger.log(otd, "данные успешно скопированы");
                            table.drop(ssContext, statement);
                            logger.log(otd, "старая таблица удалена");
                            table = null; // means dropped
                            nTable.updateFieldsInfo(ssContext, statement, ntd);
                        }
                    }

                    // Up to three passes. Each pass clears needRestart, and restructureColumns
                    // sets it when a column had to be rebuilt by copying. The cached column list
                    // is then refreshed so the next pass sees the new columns. Typically pass one
                    // copies a column and pass two finds nothing left and breaks.
                    if (table != null) {
                        int tryCount = 3;
                        for (int i = 0; i < tryCount; i++) { // repeat while column changes ask for a restart
                            progress.needRestart = false;
                            restructureColumns(ssContext, statement, otd, ntd, table, logger, strategy, droppedIndices, progress);
                            if (!progress.needRestart) {
                                break;
                            }
                            table.invalidateColumns(ssContext); // refresh columns list;
                        }
                        // Field info is refreshed after the loop even if the last pass still asked
                        // for a restart.
                        table.updateFieldsInfo(ssContext, statement, ntd);
                        return droppedIndices;
                    }
                }
            }
        } finally {
            if (rq != null) {
                rq.vlongOp_end();
            }
        }
        return droppedIndices;
    }

    /**
     * True only when a live index with the descriptor's raw name exists and equals the descriptor.
     * The index must also not be a spatial one whose SRID was flagged as changed.
     * restructureIndices uses this to skip creating an index that is already in place.
     */
    private static boolean isIndexWithSameStructureExists(SSContext ssContext, DbTable table, IndexDescriptor id) throws SQLException {
        DbIndex idx = table.getIndex(ssContext, id.getRawName());
        if (idx == null) {
            return false;
        }
        if (idx.equals(id)) {
            // a spatial index with a changed SRID has to be recreated
            if (id.isSDOType() && id.isSRIDChanged()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Expects the table to exist under ntd's raw name, which updateStructure arranges. Index ids
     * in droppedIndices were already removed during column changes and are left out when choosing
     * deletions.
     */
    static public void restructureIndices(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor ntd, TableDescriptor otd, Logger logger, Strategy strategy, IntegerSet droppedIndices, Progress progress) throws SQLException {
        if (!canRestructure(ntd, logger)) {
            return;
        }

        DatabaseType dbt = scheme.getDatabaseType();

        progress.progress("реструктуризация индексов");

        DbTable table = ntd.urawnamed() ? null : scheme.getTable(ssContext, ntd.getRawName());
        assert table != null;

        LogContext lc = LogContext.CURRENT.get();
        Request rq = lc instanceof Request ? (Request) lc : null;
        if (rq != null) {
            rq.vlongOp_begin();
        }
        try {
            // Create new SRID for oracle spatial index
            for (IndexDescriptor ni : ntd.getIndexes()) {
                ni.setSRIDChanged(false);
                if (ni.isSDOType()) {
                    ni.setSRIDChanged(CreateNewSRID(ssContext, statement, table, ni));
                }
            }
            Set<IndexDescriptor> create = new HashSet<>();
            Set<IndexDescriptor> delete = new HashSet<>();

            // RECREATE drops every old index not already dropped and creates every new one,
            // whether or not it changed.
            if (strategy == Strategy.RECREATE) {
                //удаляем все ранее созданные индексы, которые не идут в счет при изменении таблицы
                //храним поля в промежуточной коллекции
                for (IndexDescriptor index : otd.getIndexes()) {
                    if (droppedIndices != null && droppedIndices.contains(index.getId())) {
                        continue;
                    }
                    delete.add(index);
                }

                create.addAll(ntd.getIndexes());
            } else {
                // modify collects ids found in both descriptions, plus ids of new indexes that are
                // not live-and-invalid.
                Set<Integer> modify = new HashSet<>();

                //находим и удаляем старые индексы
                for (IndexDescriptor oi : otd.getIndexes()) {

                    if (droppedIndices != null && droppedIndices.contains(oi.getId())) {
                        continue;
                    }

                    if (ntd.getIndexDescriptor(oi.getId()) == null) {
                        delete.add(oi);
                    } else {
                        modify.add(oi.getId());
                    }
                }

                // Check if index is valid
                for (IndexDescriptor ni : ntd.getIndexes()) {
                    // A live index that reports itself invalid is both dropped and recreated. All
                    // deletions run before all creations, so the drop comes first.
                    DbIndex idx = table.getIndex(ssContext, ni.getRawName());
                    if (idx != null && !idx.isValid()) {
                        create.add(ni);
                        delete.add(ni);
                    } else {
                        modify.add(ni.getId());
                    }
                }

                // For ids present only in ntd, oi is null and the last branch applies. Otherwise:
                // a new index not applicable to this database type drops the old one. An old one
                // not applicable creates the new one. A changed raw name drops the old and creates
                // the new. If none of these hold, the live index decides: missing means create,
                // and different or SRID-changed means drop and create.
                for (Integer id : modify) {
                    IndexDescriptor oi = otd.getIndexDescriptor(id);
                    IndexDescriptor ni = ntd.getIndexDescriptor(id);

                    if (oi != null && !ni.isApplicableTo(dbt)) {
                        delete.add(oi);
                    } else if (oi != null && !oi.isApplicableTo(dbt)) {
                        create.add(ni);
                    } else if (oi != null && !scheme.isNamesEquals(oi.getRawName(), ni.getRawName())) {
                        delete.add(oi);
                        create.add(ni);
                    } else {
                        DbIndex idx = table.getIndex(ssContext, ni.getRawName());
                        if (idx == null) {
                            create.add(ni);
                        } else if (!idx.equals(ni) || ni.isSDOType() && ni.isSRIDChanged()) {
                            delete.add(ni);
                            create.add(ni);
                        }
                    }
                }
            }

            // remove indices which changed
            for (IndexDescriptor i : delete) {
                DbIndex idx = table.getIndex(ssContext, i.getRawName());
                if (idx == null) {
                    continue;
                }

                progress.progress("удаление индекса", i.getName());
                idx.drop(ssContext, statement);
                logger.log(ntd, "Удален индекс: %s", idx.name());
            }

            // Creation skips indexes not applicable to this database type and indexes whose live
            // version already matches.
            for (IndexDescriptor i : create) {

                if (!i.isApplicableTo(dbt)) {
                    continue;
                }

                if (isIndexWithSameStructureExists(ssContext, table, i)) {
                    logger.log(ntd, "Индекс уже существует: %s", i.getRawName());
                    continue;
                }

                progress.progress("создание индекса", i.getName());
                DbIndex di = table.createIndex(ssContext, statement, i);
                logger.log(ntd, "Создан индекс: %s", di.name());
            }
        } finally {
            if (rq != null) {
                rq.vlongOp_end();
            }
        }
    }

    // Find index, which need new SRID and geometrical metadata info.
    private static boolean IndexNeedNewSRID(SSContext ssContext, DbTable table, IndexDescriptor ni) throws SQLException {
        boolean res = false;

        if (table == null || table.scheme == null || table.scheme.connection == null || ni == null || !ni.isSDOType()) {
            return res;
        }
        if (!table.scheme.connection.getDescriptor().getDatabaseType().isOracle()) {
            return res;
        }
        res = true;

        DatabaseConnection conn = table.scheme.connection;
        StringBuilder sql = new StringBuilder("SELECT SDO_LB, SDO_UB, SDO_TOLERANCE");
        sql.append(" FROM TABLE(SELECT DIMINFO");
        sql.append(" FROM USER_SDO_GEOM_METADATA WHERE ");
        sql.append("TABLE_NAME='").append(Strings.unquote(table.name())).
                append("' AND COLUMN_NAME='");
        for (FieldDescriptor fd : ni.getFields()) {
            sql.append(fd.getRawName()).append("')");
            break;
        }
        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        try {
            ResultSet rs = stmt.executeQuery(ssContext);
            try {
                if (rs != null) {
                    int DimsCount = 0;
                    while (rs.next()) {
                        DimsCount++;
                        if (DimsCount == 1) {
                            // Each getDouble is followed by wasNull, so a NULL bound in the
                            // metadata counts as a mismatch and forces new metadata.
                            if (rs.getDouble(1) != ni.getDim1Min() || rs.wasNull() || rs.getDouble(2) != ni.getDim1Max() || rs.wasNull() || rs.getDouble(3) != ni.getDimTolerance() || rs.wasNull()) {
                                return true;
                            }
                        } else if (DimsCount == 2) {
                            if (rs.getDouble(1) != ni.getDim2Min() || rs.wasNull() || rs.getDouble(2) != ni.getDim2Max() || rs.wasNull() || rs.getDouble(3) != ni.getDimTolerance() || rs.wasNull()) {
                                return true;
                            }
                            res = false;
                        } else {
                            return true;
                        }
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            stmt.close();
        }
        return res;
    }

    // delete current SRID metadata record and create new one, if need be
    private static boolean CreateNewSRID(SSContext ssContext, Statement statement, DbTable table, IndexDescriptor ni) throws SQLException {
        boolean res = false;

        if (IndexNeedNewSRID(ssContext, table, ni)) {

            StringBuilder sql = new StringBuilder("DELETE FROM USER_SDO_GEOM_METADATA WHERE ");
            sql.append("TABLE_NAME='").append(Strings.unquote(table.name())).
                    append("' AND COLUMN_NAME='");
            for (FieldDescriptor fd : ni.getFields()) {
                sql.append(fd.getRawName()).append("'");
                break;
            }
            statement.execute(ssContext, sql.toString());

            StringBuilder sql1 = new StringBuilder("INSERT INTO USER_SDO_GEOM_METADATA");
            sql1.append(" (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES (");
            sql1.append("'").append(Strings.unquote(table.name())).
                    append("', '");
            for (FieldDescriptor fd : ni.getFields()) {
                sql1.append(fd.getRawName());
                sql1.append("', SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X', ");
                sql1.append(ni.getDim1Min()).append(", ").append(ni.getDim1Max()).append(", ").append(ni.getDimTolerance());
                sql1.append("), SDO_DIM_ELEMENT('Y', ");
                sql1.append(ni.getDim2Min()).append(", ").append(ni.getDim2Max()).append(", ").append(ni.getDimTolerance());
                sql1.append(")), NULL)");
                break;
            }
            statement.execute(ssContext, sql1.toString());
            res = true;
        }
        return res;
    }

    /**
     * False when the description has no raw name or no table exists under that name; no validation
     * is done.
     */
    static public boolean isTableExists(SSContext ssContext, DbScheme scheme, TableDescriptor descriptor) throws SQLException {

        if (descriptor.urawnamed()) {
            return false;
        }

        DbTable table = scheme.getTable(ssContext, descriptor.getRawName());
        if (table == null) {
            return false;
        }
        return true;
    }

    /**
     * Drops each index of the description that exists live. Returns false when the table is not
     * restructurable or not present, and true otherwise, even when nothing was dropped.
     */
    static public boolean tryDropAllIndices(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor descriptor, Logger logger) throws SQLException {
        if (!canRestructure(descriptor, logger)) {
            return false;
        }

        DbTable table = descriptor.urawnamed() ? null : scheme.getTable(ssContext, descriptor.getRawName());
        if (table == null) {
            return false;
        }

        for (IndexDescriptor index : descriptor.getIndexes()) {
            DbIndex idx = table.getIndex(ssContext, index.getRawName());
            if (idx == null) {
                continue;
            }
            idx.drop(ssContext, statement);
            logger.log(descriptor, "Удален индекс: %s", idx.name());
        }
        return true;
    }

    /**
     * Runs both phases in the required order with no progress output. The index phase is skipped
     * when the structure phase returned null, which happens for skipped tables and for views.
     */
    static public void updateTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor ntd, TableDescriptor otd, Logger logger, Strategy strategy) throws InformException, SQLException {
        IntegerSet droppedIndices = updateStructure(ssContext, scheme, statement, ntd, otd, logger, strategy, Progress.NULL);
        if (droppedIndices != null) {
            restructureIndices(ssContext, scheme, statement, ntd, otd, logger, strategy, droppedIndices, Progress.NULL);
        }
    }

    /**
     * Additive update: it never drops tables or columns and does not call canRestructure. manual
     * decides whether index sync always runs and whether its errors are rethrown.
     */
    static public void upcreateTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor descriptor, Logger logger, boolean manual) throws SQLException, InformException {
        logger.info("\"Мягкое\" обновление таблицы " + descriptor.getRawName() + ":");

        DbTable table = scheme.getTable(ssContext, descriptor.getRawName());
        // A missing table is created together with all of its indexes, and the method ends there.
        if (table == null) {
            table = createTable(ssContext, scheme, statement, descriptor, logger);
            for (IndexDescriptor id : descriptor.getIndexes()) {
                DbIndex di = table.createIndex(ssContext, statement, id);
                logger.log(descriptor, "Создан индекс: %s", di.name());
            }
            return;
        }

        // Counts added columns; an automatic run syncs indexes only if this ends above zero.
        int ccc = 0;
        for (FieldDescriptor fd : descriptor.getFields()) {
            DbColumn column = table.getColumn(ssContext, fd.getRawName());
            if (column == null) {
                column = table.createColumn(ssContext, statement, fd.getRawName(), fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isNullable(), fd);
                ccc++;
                logger.log(descriptor, "Добавлен столбец: %s", column.name());
            } else if (column.type == DataType.STRING && fd.getSize() > column.size) {
                int oldSize = column.size;
                column.setType(ssContext, statement, fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isNullable(), fd.isRecordIdPresentation(), fd);
                logger.log(descriptor, "Изменен размер столбца: %s с %d на %d", column.name(), oldSize, column.size);
            }
        }

        if (!manual && ccc <= 0) {
            logger.info("Создание индексов проигнорировано, т.к. не было добавлено ни одного столбца");
            return;
        }

        // The first index error stops the loop. A manual run rethrows it; an automatic run logs it
        // and returns, leaving later indexes unprocessed.
        try {
            for (IndexDescriptor id : descriptor.getIndexes()) {
                DbIndex idx = table.getIndex(ssContext, id.getRawName());
                if (idx == null) {
                    DbIndex di = table.createIndex(ssContext, statement, id);
                    logger.log(descriptor, "Создан индекс: %s", di.name());
                } else if (!idx.equals(id)) {
                    logger.log(descriptor, "! Индекс в БД не соответствует метаданным: %s", idx.name());
                    idx.drop(ssContext, statement);
                    DbIndex di = table.createIndex(ssContext, statement, id);
                    logger.log(descriptor, "Пересоздан индекс: %s", di.name());
                }
            }
        } catch (SQLException e) {
            logger.log(descriptor, "Ошибка создания индекса %s", e);
            if (manual) {
                throw e;
            } else {
                Core.logger.error("Can`t create indices", e);
            }
        }
    }

    /**
     * All table creation in this class goes through the scheme, which receives the logger for its
     * own DDL output.
     */
    private static DbTable createTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table, Logger logger) throws InformException, SQLException {
        return scheme.createTable(ssContext, statement, table, logger);
    }

    /**
     * Pairs each column of the target table with a source column through the shared field id.
     * Virtual fields on either side and source fields with no live column are skipped. One INSERT
     * ... SELECT then moves all rows; if field 7 is A in the old design and B in the new one, this
     * gives INSERT INTO new (B) SELECT A FROM old.
     */
    private static void copyTableData(SSContext ssContext, Statement statement, TableDescriptor dFrom, TableDescriptor dTo, DbTable from, DbTable to) throws SQLException {
        Collection<String> fromNames = new ArrayList<String>();
        Collection<String> toNames = new ArrayList<String>();

        for (DbColumn c : to.getColumns(ssContext).values()) {
            FieldDescriptor fd = dTo.getField(c.name());
            if (fd != null && !fd.isVirtual()) {
                FieldDescriptor ffd = dFrom.getFieldDescriptor(fd.getId());
                if (ffd != null && !ffd.isVirtual()) {
                    DbColumn fc = from.getColumn(ssContext, ffd.getRawName());
                    if (fc == null) {
                        continue;
                    }
                    fromNames.add(fc.name());
                    toNames.add(c.name());
                }
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(to.fullName()).append(" (");
        Collections.join(toNames, ',', sql);
        sql.append(") SELECT ");
        Collections.join(fromNames, ',', sql);
        sql.append(" FROM ").append(from.fullName());
        statement.execute(ssContext, sql.toString());
    }

    /**
     * Finds indexes of the description that contain the field, skipping those already recorded in
     * droppedIndices. It drops the live ones and records every id found, even when no live index
     * existed, so restructureIndices will not drop it again.
     */
    private static void dropIndicesIfNeed(SSContext ssContext, Statement statement, int fieldId, TableDescriptor descriptor, DbTable table, IntegerSet droppedIndices, Logger logger) throws SQLException {
        Set<IndexDescriptor> delete = null;
        for (IndexDescriptor index : descriptor.getIndexes()) {
            for (FieldDescriptor field : index.getFields()) {
                if (field.getId() == fieldId) {
                    if (droppedIndices.contains(index.getId())) {
                        break;
                    }
                    if (delete == null) {
                        delete = new HashSet<>();
                    }
                    delete.add(index);
                    break;
                }
            }
        }

        if (delete == null || delete.isEmpty()) {
            return;
        }

        for (IndexDescriptor index : delete) {
            DbIndex idx = table.getIndex(ssContext, index.getRawName());
            if (idx != null) {
                idx.drop(ssContext, statement);
                logger.log(descriptor, "удален индекс: %s", idx.name());
            }
            droppedIndices.add(index.getId());
        }
    }

    /**
     * Works in three phases whose order matters. First it drops columns that are gone, then adds
     * new ones, then renames and retypes surviving ones. Columns whose change the driver cannot
     * apply go into copyMap and are rebuilt at the end by copying values.
     */
    private static void restructureColumns(SSContext ssContext, Statement statement, TableDescriptor told, TableDescriptor tnew, DbTable table, Logger logger, Strategy strategy, IntegerSet droppedIndices, Progress progress) throws SQLException {
        //удаление столбцов
        for (FieldDescriptor fdo : told.getFields()) {
            if (fdo.isVirtual()) {
                continue;
            }

            FieldDescriptor fdn = tnew.getFieldDescriptor(fdo.getId());
            if (fdn != null) {
                boolean rawNameChanged = !table.scheme().isNamesEquals(fdn.getRawName(), fdo.getRawName());

                if (!rawNameChanged || told.getField(fdn.getRawName()) == null) {
                    continue;
                }
            }

            DbColumn c = table.getColumn(ssContext, fdo.getRawName());
            if (c == null) {
                continue;
            }

            FieldDescriptor rn = tnew.getField(fdo.getRawName());
            if (rn != null) {
                continue;
            }

            progress.progress("удаление столбца", fdo.getCaption());
            c.drop(ssContext, statement);
            logger.log(told, "удален столбец %s", c.name());
        }

        //добавление столбцов
        for (FieldDescriptor fdn : tnew.getFields()) {
            if (fdn.isVirtual()) {
                continue;
            }

            FieldDescriptor fdo = told.getFieldDescriptor(fdn.getId());
            if (fdo != null && !fdo.isVirtual()) {
                boolean rawNameChanged = !table.scheme().isNamesEquals(fdn.getRawName(), fdo.getRawName());

                if (!rawNameChanged) {
                    continue;
                }

                DbColumn cn = table.getColumn(ssContext, fdn.getRawName());
                if (cn != null) {
                    continue;
                }

                if (told.getField(fdn.getRawName()) == null) {
                    DbColumn co = table.getColumn(ssContext, fdo.getRawName());
                    if (co != null) {
                        continue;
                    }
                }
            }

            // An existing column under the name is reused only if it can hold the field. Otherwise
            // the error lists both the design and the database definitions.
            DbColumn c = table.getColumn(ssContext, fdn.getRawName());
            if (c != null) {
                if (c.canHold(fdn)) {
                    continue;
                }

                StringBuilder msg = new StringBuilder();
                msg.append("Невозможно реструктурировать таблицу.\n")
                        .append("Существующий столбец ").append(fdn.getCaption()).append(" таблицы ").append(tnew.toString())
                        .append(" не совпадает с новым.");
                StringBuilder detail = new StringBuilder();
                detail.append("Поле: ").append(fdn.getCaption())
                        .append(", id : ").append(fdn.getId())
                        .append(", name: ").append(fdn.getIdent())
                        .append(", rawName: ").append(fdn.getRawName())
                        .append(", тип: ").append(fdn.getType().toString());
                // Size is shown only for string types, for example "тип: STRING(50)".
                switch (fdn.getType()) {
                    case STRING:
                    case UNICODE:
                        detail.append('(').append(fdn.getSize()).append(')');
                        break;
                }

                detail.append(", обязательно для ввода: ")
                        .append(fdn.isNullable() ? "нет" : "да")
                        .append(", тип существующего поля в субд: ")
                        .append(c.getType().toString());
                switch (c.getType()) {
                    case STRING:
                    case UNICODE:
                        detail.append('(').append(c.getSize()).append(')');
                        break;
                }

                detail.append(", обязательно для ввода в субд: ")
                        .append(c.isNullable() ? "нет" : "да");

                throw (new InformException(msg.toString()))
                        .detail(detail.toString());
            }

            progress.progress("создание столбца", fdn.getCaption());
            TableDescriptor foreignKeyDir = fdn.foreignKeyDir();

            c = table.createColumn(ssContext, statement, fdn.getRawName(), fdn.getType(), fdn.getBlobRawType(), fdn.getSize(), fdn.isNullable(), fdn);

            // Log text holds the SQL type plus NOT NULL and the foreign key target when present.
            String colInfo = c.getSqlType();

            if (!fdn.isNullable()) {
                colInfo += " NOT NULL";
            }

            if (foreignKeyDir != null) {
                colInfo += " FOREIGN KEY REFERENCE " + foreignKeyDir.getRawName();
            }

            logger.log(tnew, "добавлен столбец %s %s", c.name(), colInfo);
        }

        //изменение типа существующих столбцов, а также их размера
        Map<FieldDescriptor, DbColumn> copyMap = new HashMap<>();

        for (FieldDescriptor fdn : tnew.getFields()) {
            if (fdn.isVirtual()) {
                continue;
            }

            FieldDescriptor fdo = told.getFieldDescriptor(fdn.getId());
            if (fdo == null || fdo.isVirtual()) {
                continue;
            }

            // If another old field used the new name and that column exists, the field adopts that
            // column without renaming. If a new field takes over the old name, the column under
            // the new name is used, or none if it does not exist.
            boolean needRename = !table.scheme().isNamesEquals(fdo.getRawName(), fdn.getRawName());

            DbColumn co = table.getColumn(ssContext, fdo.getRawName());

            if (needRename) {
                FieldDescriptor orn = told.getField(fdn.getRawName());

                if (orn != null) {
                    DbColumn cn = table.getColumn(ssContext, fdn.getRawName());
                    if (cn != null) {
                        needRename = false;
                        co = cn;
                    }
                } else {
                    FieldDescriptor nrn = tnew.getField(fdo.getRawName());
                    if (nrn != null) {
                        needRename = false;
                        co = table.getColumn(ssContext, fdn.getRawName());
                    }
                }
            }

            // A target name held by a different live column is an error. With no old column and a
            // compatible column already under the new name there is nothing to do; an incompatible
            // one is an error.
            if (needRename) {
                DbColumn cn = table.getColumn(ssContext, fdn.getRawName());
                if (cn != null) {
                    if (co != null && co != cn) {
                        throw new InformException("Невозможно изменить имя столбца " + co.name())
                                .detail(String.format("Таблица [%s] столбец [%s] уже существует",
                                        table.name(), fdn.getRawName()));
                    }
                    if (co == null) {
                        if (cn.canHold(fdn)) {
                            continue;
                        } else {
                            throw new InformException("Невозможно изменить структуру таблицы")
                                    .detail(String.format("Таблица [%s] существует столбец [%s] несовместимого типа",
                                            table.name(), fdn.getRawName()));
                        }
                    }
                }
            }

            if (co != null) {
                // droppedFK starts true so that a column without a foreign key gets one added
                // below if the design asks for it. An existing key is dropped when its references
                // differ, or when a design key name is given and differs.
                boolean droppedFK = true;
                try {
                    if (co.isForeignKey()) {
                        droppedFK = !Strings.equals(co.getForeignKeyRefs(), fdn.foreignKeyRefs());
                        if (!droppedFK && !Strings.isVoid(fdn.foreignKeyRawName()) && !table.scheme().isNamesEquals(co.getForeignKeyName(), fdn.foreignKeyRawName())) {
                            droppedFK = true;
                        }
                        if (droppedFK) {
                            String foreignKeyRefs = co.getForeignKeyRefs();
                            co.dropForeignKey(ssContext, statement);
                            if (foreignKeyRefs != null) {
                                logger.log(told, "изменен столбец %s DROP FOREIGN KEY REFERENCE %s", co.name(), foreignKeyRefs);
                            }
                        }
                    }

                    // The rename happens after the foreign key drop and before the type check, so
                    // compatibleTo sees the column under its new name.
                    if (needRename) {
                        String oldName = co.name();
                        progress.progress("переименование столбца", fdn.getCaption());
                        co.rename(ssContext, statement, fdn.getRawName());
                        logger.log(told, "переименован столбец: %s -> %s", oldName, co.name());
                    }

                    try {
                        // Before the type changes, indexes on the field are dropped and recorded
                        // in droppedIndices. The old type text comes from the old description and
                        // is used for the log line.
                        if (!co.compatibleTo(fdn)) {
                            dropIndicesIfNeed(ssContext, statement, fdo.getId(), told, table, droppedIndices, logger);

                            progress.progress("изменение типа столбца", fdn.getCaption());
                            final String oldType = co.scheme().ct2sql(fdo);
                            co.setType(ssContext, statement, fdn.getType(), fdn.getBlobRawType(), fdn.getSize(), fdn.isNullable(), fdn.isRecordIdPresentation(), fdn);
                            final String newType = co.getSqlType();
                            logger.log(told, "изменён тип столбца %s %s -> %s", co.name(), oldType, newType);
                        }
                    } catch (SQLFeatureNotSupportedException e) {
                        statement.connection().restoreTransactionAfterException(false);
                        Core.logger.warn("Failed to change column type", e);
                        // the column is recreated and its data copied, unless the type cannot be converted at all
                        if (co != null && co.isCannotConvertType(fdn)) {
                            StringBuilder msg = new StringBuilder();
                            msg.append("Ошибка реструктуризации таблицы. ")
                                    .append("Поле ").append(fdn.getCaption())
                                    .append(" таблицы ").append(tnew.toString())
                                    .append(" не возможно преобразовать к требуемому типу.");
                            StringBuilder detail = new StringBuilder();
                            detail.append("Поле: ").append(fdn.getCaption())
                                    .append(", id : ").append(fdn.getId())
                                    .append(", name: ").append(fdn.getIdent())
                                    .append(", rawName: ").append(fdn.getRawName())
                                    .append(", тип: ").append(fdn.getType().toString())
                                    .append(", тип существующего поля в субд: ")
                                    .append(co.getType().toString());
                            throw new InformException(msg.toString(), e).detail(detail.toString());
                        }
                        copyMap.put(fdn, co);
                        progress.needRestart = true;
                        statement.connection().setAutoCommit();
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    statement.connection().restoreTransactionAfterException(false);
                    Core.logger.warn("Failed to change column", e);
                    copyMap.put(fdn, co);
                    progress.needRestart = true;
                    statement.connection().setAutoCommit();
                }
                // The foreign key is added when the design has one and the old key was dropped or
                // never existed.
                if (fdn.isForeignKey() && droppedFK) {
                    TableDescriptor foreignKeyDir = fdn.foreignKeyDir();
                    table.addForeignKey(ssContext, statement, fdn.getRawName(), fdn);
                    if (foreignKeyDir != null) {
                        logger.log(told, "изменен столбец %s ADD FOREIGN KEY REFERENCE %s", co.name(), foreignKeyDir.getRawName());
                    }
                }
            } else {
                // The old column is missing, so the field is created fresh under its new name.
                progress.progress("создание столбца", fdn.getCaption());
                TableDescriptor foreignKeyDir = fdn.foreignKeyDir();

                DbColumn cn = table.createColumn(ssContext, statement, fdn.getRawName(), fdn.getType(), fdn.getBlobRawType(), fdn.getSize(), fdn.isNullable(), fdn);

                String colInfo = cn.getSqlType();

                if (!fdn.isNullable()) {
                    colInfo += " NOT NULL";
                }

                if (foreignKeyDir != null) {
                    colInfo += " FOREIGN KEY REFERENCE " + foreignKeyDir.getRawName();
                }

                logger.log(tnew, "добавлен столбец: %s %s", cn.name(), colInfo);
            }
        }

        // The suffix is "_TMP" plus a random number, so NAME becomes for example NAME_TMP12345.
        // One UPDATE fills every new column with values converted from its source column.
        if (!copyMap.isEmpty()) {
            final String rnd = "_TMP" + Math.abs(Core.randomInt());
            StringBuilder sql1 = new StringBuilder("UPDATE ");
            sql1.append(table.fullName()).append(" SET");
            StringBuilder sql2 = new StringBuilder(sql1.toString());
            Map<FieldDescriptor, DbColumn> tmp = new HashMap<>();
            char comma = ' ';
            progress.progress("подготовка к копированию данных");

            for (Map.Entry<FieldDescriptor, DbColumn> e : copyMap.entrySet()) {
                FieldDescriptor fd = e.getKey();
                // The comparison ignores case. A source column already under a different name lets
                // the new column take the real name directly; otherwise a temporary name is used.
                final boolean needRename = !fd.getRawName().equalsIgnoreCase(e.getValue().name());
                String name = needRename ? fd.getRawName() : fd.getRawName() + rnd;

                // New columns are created nullable so existing rows accept them before values are
                // copied; NOT NULL is restored on temporary columns after the copy.
                DbColumn c = table.createColumn(ssContext, statement, name, fd.getType(), fd.getBlobRawType(), fd.getSize(), true, fd);
                sql1.append(comma).append(c.name()).append('=');
                e.getValue().appendConvertTo(c, sql1);

                if (!needRename) {
                    sql2.append(comma).append(e.getKey().getRawName()).append('=').append(c.name());
                    tmp.put(fd, c);
                }

                comma = ',';
            }

            try {
                progress.progress("копирование данных");
                statement.execute(ssContext, sql1.toString());
            } catch (SQLException e) {
                try {
                    try {
                        logger.log(told, "ошибка пересоздания столбцов \n%s", e.toString());
                    } catch (Throwable eee) {
                        Core.logger.error(null, eee);
                    }

                    Core.logger.warn("Restore transaction (rollback)");
                    statement.connection().restoreTransactionAfterException(false);

                    for (DbColumn c : tmp.values()) {
                        c.dropForeignKey(ssContext, statement);
                        c.drop(ssContext, statement);
                    }
                } catch (Throwable ex) {
                    Core.logger.error(null, ex);
                }
                throw e;
            }

            // After a successful copy every source column is dropped, its foreign key first.
            for (DbColumn c : copyMap.values()) {
                c.dropForeignKey(ssContext, statement);
                c.drop(ssContext, statement);
            }

            // Each temporary column gets NOT NULL back if required. Any column still under the
            // real name is dropped, and the temporary column is renamed to it. The log compares
            // old and new type, nullability and foreign key, for example "NAME VARCHAR(50) ->
            // VARCHAR(100)".
            if (!tmp.isEmpty()) {
                for (Map.Entry<FieldDescriptor, DbColumn> e : tmp.entrySet()) {
                    FieldDescriptor fd = e.getKey();
                    DbColumn c = e.getValue();

                    if (!fd.isNullable()) {
                        c.setType(ssContext, statement, fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isNullable(), fd.isRecordIdPresentation(), fd);
                    }

                    DbColumn old = table.getColumn(ssContext, fd.getRawName());

                    String oldType = null, oldNullable = null, oldFK = null;
                    if (old != null) {
                        oldType = old.getSqlType();
                        if (old.isNullable()) {
                            oldNullable = "NULLABLE";
                        } else {
                            oldNullable = "NOT NULL";
                        }
                        oldFK = old.getForeignKeyRefs();
                        old.dropForeignKey(ssContext, statement);
                        old.drop(ssContext, statement);
                    }

                    c.rename(ssContext, statement, fd.getRawName());

                    String newType = c.getSqlType();
                    final String newNullable = c.isNullable() ? "NULLABLE" : "NOT NULL";
                    String newFK = c.getForeignKeyRefs();

                    String colInfo = c.name();

                    if (old == null) {
                        colInfo += " " + newType;
                        if (!c.isNullable()) {
                            colInfo += " NOT NULL";
                        }
                        if (newFK != null) {
                            colInfo += " FOREIGN KEY REFERENCE " + newFK;
                        }
                    } else {
                        if (!Strings.equals(newType, oldType)) {
                            colInfo += " " + oldType + " -> " + newType;
                        }
                        if (!Strings.equals(oldNullable, newNullable)) {
                            colInfo += " " + oldNullable + " -> " + newNullable;
                        }
                        if (!Strings.equals(oldFK, newFK)) {
                            if (oldFK == null) {
                                colInfo += " ADD FOREIGN KEY REFERENCE " + newFK;
                            } else if (newFK == null) {
                                colInfo += " DROP FOREIGN KEY REFERENCE " + oldFK;
                            } else {
                                colInfo += " FOREIGN KEY REFERENCE " + oldFK + " FOREIGN KEY REFERENCE " + newFK;
                            }
                        }
                    }
                    logger.log(tnew, "пересоздан столбец %s", colInfo);
                }
            }
        }
    }

    /**
     * Check that reports instead of throwing on bad names, unlike canRestructure. It also returns
     * false when the table has no raw name or no known database description.
     */
    public static boolean isRestructurable(TableDescriptor table) throws InformException {
        if (table.getKind() == TableDescriptor.Kind.VIRTUAL) {
            return false;
        }
        if (table.getKind() == TableDescriptor.Kind.EXTERNAL && !table.isExternalStructureManaged()) {
            return false;
        }
        if (table.urawnamed()) {
            return false;
        }
        DatabaseDescriptor databaseDescriptor = table.getDbDescIfExists();
        if (databaseDescriptor == null || databaseDescriptor.isExternal()) {
            return false;
        }
        return true;
    }

    /**
     * Name validation runs before the external-table check. An external table with unmanaged
     * structure but bad names therefore throws instead of returning false, and only the unmanaged
     * case is reported through cause.info.
     */
    private static boolean canRestructure(TableDescriptor table, Restructure.Logger cause) throws InformException {
        if (table.getKind() == TableDescriptor.Kind.VIRTUAL) {
            return false;
        }

        DatabaseDescriptor db = table.getDatabaseDescriptor();
        if (db.isExternal()) {
            return false;
        }

        checkTablePreconditions(table);

        if (table.getKind() == TableDescriptor.Kind.EXTERNAL && !table.isExternalStructureManaged()) {
            cause.info("таблица не подлежит реструктуризации");
            return false;
        }

        return true;
    }

    /**
     * Проверка корректности описания таблицы
     *
     * @param td
     */
    private static void checkTablePreconditions(TableDescriptor td) throws InformException {
        //TODO может, вынести куда-нибудь? зачем здесь
        if (td.urawnamed()) {
            // The node id is printed without decimals, so 42.0 shows as "ID:42".
            throw new InformException(String.format("Таблица [ID:%.0f] не имеет физического имени", td.getNodeId()));
        }
        String rawName = td.getRawName();

        // A database id of zero means no database is assigned to the table.
        if (td.getDbId() == 0) {
            throw new InformException(String.format("У таблицы [%s] не задана база данных", rawName));
        }

        // The letter-first rule applies only to INTERNAL tables; the quote pairing rule applies to
        // every table and field.
        final boolean internal = td.getKind() == TableDescriptor.Kind.INTERNAL;

        if (!checkQuotes(rawName)) {
            throw new InformException(String.format("Непарные кавычки в физическом имени таблицы. Имя не подходит [%s]", rawName));
        }

        if (internal && !checkIdentificator(rawName)) {
            throw new InformException(String.format("Физическое имя таблицы должно начинаться с буквы. Имя не подходит [%s]", rawName));
        }

        for (FieldDescriptor f : td.getFields()) {
            final String fieldRawName = f.getRawName();

            if (fieldRawName == null || fieldRawName.isEmpty()) {
                throw new InformException(String.format("Поле [ID:%d] не имеет физического имени", f.getId()));
            }

            if (!checkQuotes(fieldRawName)) {
                throw new InformException(String.format("Непарные кавычки в физическом имени поля. Имя не подходит [%s]", fieldRawName));
            }

            if (internal && !checkIdentificator(fieldRawName)) {
                throw new InformException(String.format("Физическое имя поля должно начинаться с буквы. Имя не подходит [%s]", fieldRawName));
            }
        }
    }

    /**
     * Null or empty names fail. A name opening with a double quote must also end with one, so
     * "\"T\"" passes and "\"T" fails; names without a leading quote always pass.
     */
    private static boolean checkQuotes(final String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        if (name.charAt(0) == '\"') {
            return name.charAt(name.length() - 1) == '\"';
        }
        return true;
    }

    /**
     * Passes a quoted name or one starting with a Unicode letter per Character.isLetter, so
     * Cyrillic first letters pass while "1T" and "_T" fail.
     */
    private static boolean checkIdentificator(final String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        final char first = name.charAt(0);

        return first == '\"' || Character.isLetter(first);
    }
}
