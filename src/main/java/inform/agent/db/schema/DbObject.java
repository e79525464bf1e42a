/*
 * Base for every schema object. It holds the object's name, finds its scheme and dotted full name
 * by walking getParent, and drives drop and rename. drop and rename are final templates: each
 * calls a subclass hook, then updates the name or tells the parent, then logs. The hooks throw
 * SQLFeatureNotSupportedException unless a subclass overrides them. The parent is told of a drop
 * or rename through package-private callbacks that do nothing here.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Объект структуры БД
 */
public abstract class DbObject
{
    protected String name;

    public DbObject(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toFullName(String name) {
        // Prepends each ancestor's name with a dot and stops when the chain ends or reaches an
        // ancestor with a void name. Name c under table t under scheme s gives s.t.c; if the
        // scheme's name is void the result is t.c.
        StringBuilder result = new StringBuilder(name);
        DbObject o = getParent();
        while (o != null && !Strings.isVoid(o.name)) {
            // The dot is skipped while the name built so far is empty.
            if (result.length() > 0)
                result.insert(0, '.');
            result.insert(0, o.name);
            o = o.getParent();
        }
        return result.toString();
    }

    public String fullName() {
        return toFullName(this.name);
    }

    public final void drop(SSContext ssContext, Statement statement) throws SQLException {
        LogContext lc = LogContext.CURRENT.get();
        // Only when the current log context is a Request is the operation wrapped in vlongOp_begin
        // and vlongOp_end.
        Request rq = (lc instanceof Request) ? (Request) lc : null;
        if (rq != null)
            rq.vlongOp_begin();
        try {
            internal_drop(ssContext, statement);
        } finally {
            if (rq != null)
                rq.vlongOp_end();
        }
        // The parent is told only after internal_drop returns, so a failed drop leaves the tree
        // unchanged.
        DbObject parent = getParent();
        if (parent != null)
            parent.deleteInternalDbObject(this);
        log("DROPPED");
    }

    protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }


    public final void rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        String old = this.name;
        // The scheme adjusts the case of the new name first, so scheme() must be non-null here.
        to = scheme().toCaseIfNeed(to);
        internal_rename(ssContext, statement, to);
        // The name changes only after internal_rename returns, and the parent is then given the
        // old name.
        this.name = to;
        log("RENAMED", "[%s] -> [%s]", toFullName(old), fullName());
        DbObject parent = getParent();
        if (parent != null) {
            parent.renameInternalDbObject(this, old);
        }
    }

    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name + "@" + hashCode();
    }

    void deleteInternalDbObject(DbObject obj) {
        //ignore this
    }

    void renameInternalDbObject(DbObject obj, String oldName) {
        //ignore this
    }

    public abstract DbObject getParent();

    public DbScheme scheme() {
        DbObject parent = getParent();
        // Recurses up the parent chain and gives null when no ancestor overrides scheme().
        return parent != null ? parent.scheme() : null;
    }

    public void log(String action) {
        // The log tag is the class name without Db, upper-cased: DbIndex logs as INDEX.
        final String cn = this.getClass().getSimpleName().replace("Db", "");
        Core.logger.info("{} {} [{}]", cn.toUpperCase(), action.toUpperCase(), fullName());
    }

    public void log(String action, String fmt, Object... args) {
        final String cn = this.getClass().getSimpleName().replace("Db", "");
        Core.logger.info("{} {} {}", cn.toUpperCase(), action.toUpperCase(), String.format(fmt, args));
    }
}
