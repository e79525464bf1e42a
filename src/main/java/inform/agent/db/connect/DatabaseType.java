/*
 * Identifies each supported database kind and ties it to its capability set and a short name. The
 * position of a constant in the declaration is its integer id, so get and getMetabaseType map a
 * stored kind number straight to a constant, and METABASE resolves its capabilities through the
 * kind the metadata database reports. FunctionArgument carries one argument value with its SQL
 * type and an inlined flag.
 */
package inform.agent.db.connect;

import inform.agent.Core;
import inform.agent.db.types.SqlDataType;

public enum DatabaseType
{
    INTERBASE( DatabaseCaps.ODBC ),
    ODBC( DatabaseCaps.ODBC ),
    ORACLE_ODBC( DatabaseCaps.ORACLE ),
    MSSQL_ODBC( DatabaseCaps.MSSQL ),
    /**
     * Passes null because caps() is overridden to look up the constant for the metadata database
     * kind and return that constant's capabilities on each call.
     */
    METABASE( null )
    {
        @Override public DatabaseCaps caps()
        {
            return DatabaseType.get( Core.getMetadataDBKind() ).caps;
        }
    },
    INSQL_ODBC( DatabaseCaps.MSSQL ),
    ORACLE( DatabaseCaps.ORACLE, "ORA" ), 
    JDBC( DatabaseCaps.JDBC ), 
    POSTGRESQL( DatabaseCaps.POSTGRESQL, "PGSQL" ), 
    MYSQL( DatabaseCaps.MYSQL ), 
    H2( DatabaseCaps.H2 );
    
    ///////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////
    
    private final DatabaseCaps caps;
    private final String shortName;
    
    private DatabaseType( DatabaseCaps caps )
    {
        this.caps = caps;
        // Without an explicit short name, the constant name is used, so MYSQL gets "MYSQL" while
        // ORACLE gets "ORA".
        this.shortName = this.name();
    }
    
    private DatabaseType( DatabaseCaps caps, String shortName )
    {
        this.caps = caps;
        this.shortName = shortName;
    }
    
    public String shortName()
    {
        return this.shortName;
    }
    
    public DatabaseCaps caps()
    {
        return this.caps;
    }
    
    /**
     * The id is the declaration index, so reordering or inserting constants changes which type a
     * stored id maps to; for example, 6 gives ORACLE.
     */
    public static DatabaseType get( int id )
    {
        if ( id < 0 || id >= values().length )
        {
            throw new IllegalArgumentException( "Unknown database type: " + id );
        }

        return DatabaseType.values() [ id ];
    }
    
    public static DatabaseType getMetabaseType() 
    {
        return get( Core.getMetadataDBKind() );
    }
    
    public boolean isOracle()
    {
        return ( this == ORACLE ) || ( this == ORACLE_ODBC );
    }
    
    public boolean useUserScheme()
    {
        return ( this == ORACLE ) || ( this == ORACLE_ODBC )
                        || ( this == POSTGRESQL );
    }
    
    @Override public String toString()
    {
        return this.name();
    }
    
    /**
     * Falls outside the range get accepts, so passing it to get throws IllegalArgumentException.
     */
    public static final int UNASSIGNED = -500;
    
    public static class FunctionArgument
    {
        public Object value;
        public SqlDataType sqlType;
        public boolean inlined;
    }
}
