/*
 * Shared numeric tag ids for the tagged format, plus the payload length of the signature tag.
 */
package inform.adt.taggedio;

public class CoreTags {

    public static final int TAG_EOF = 0;
    /**
     * A first header byte with this value marks a long header: the real tag id and a four-byte
     * little-endian size follow, as InOutMemory.peekTagHeader reads them.
     */
    public static final int TAG_LONG = 255;
    public static final int TAG_SIGNATURE = 201;
    public static final int TAG_STREAM = 202;

    public static final int TAG_PHENIX_MTD_SIGNATURE = 150;

    /**
     * Payload length that TagReader.getSignature requires for the signature tag.
     */
    public static final int SIGNATURE_SIZE = 6;
    public static final int TAG_NODE_REF = 151;
    public static final int TAG_DATAMODEL = 152;
    public static final int TAG_INPUT_PARAMETERS = 153;
    public static final int TAG_OBJECT_ACL = 154;
    public static final int TAG_NODE_BASED_ACL = 155;
    public static final int TAG_OBJECT_ACCESS = 156;
    public static final int TAG_CONTROL_PARAMETER = 157;
    public static final int TAG_DATASOURCE_DEFINITION = 158;
    public static final int TAG_DATASOURCE_FIELD_REF = 159;
    public static final int TAG_CONST_REF = 160;
    public static final int TAG_TABLE_FIELD_NAMESPACE = 161;
    public static final int TAG_DATASOURCE_FIELD_NAMESPACE = 162;
    public static final int TAG_FIELD_REF = 163;
    public static final int TAG_DATAMODEL_REF = 164;
}
