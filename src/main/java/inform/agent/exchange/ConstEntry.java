package inform.agent.exchange;

import inform.agent.db.types.DataType;

/**
 * Plain field holder for one constant; fields are package-private so Constant and ConstantsSet
 * read and write them directly.
 */
public class ConstEntry {
    /* Entry ID */
    public int id = 0;
    /* DataType */
    DataType data_type = DataType.NONE;
    /* Variable name */
    String name = "";
    /* Caption */
    String caption = "";
    /* Comment */
    String comment = "";
    /* Variable value */
    Object value = null;
    /* Directory node */
    double ref_node = 0;
    /* Directory begin field number */
    int ref_field = 0;
    /* Directory relation record ID */
    double ref_rec = 0;
    /* Ignore value */
    boolean ignore = false;
    /* Directory node parent inheritance */
    boolean parented = false;

    /* Function type */
    int func = FUNC_TYPE_NONE;
    /* Variable value from parent */
    Object prnt_value = null;
    /* Parent directory relation record ID */
    double prnt_rec = 0;
    /* Ignore parent value */
    boolean prnt_ignore = false;
    /* Parent Function type */
    int prnt_func = FUNC_TYPE_NONE;

    /* Selected value from directory node */
    double value_sel_ref = 0;
    /* Selected field number from directory node */
    int value_sel_fld = 0;

    /** The form is content binary data. */
    byte[] associateForm = null;

    /** Access type. */
    int access = ACCESS_ADMIN;
    
    /**
     * Set when a tag 17 is read; kept apart from value, which stays null either way.
     */
    boolean isNull = false;
    
    boolean prntIsNull = false;
    
    /**
     * Display format; save writes it only for DATE_TIME and only when nonzero.
     */
    int formatId = 0;
    
    public int getFormatId(){
        return formatId;
    }

    /**
     * Default for func; save writes tag 27 only when func differs from this.
     */
    public static final int FUNC_TYPE_NONE = 0;

    
    /**
     * Access level: administrator.
     */
    public static final int ACCESS_ADMIN = 1;
}
