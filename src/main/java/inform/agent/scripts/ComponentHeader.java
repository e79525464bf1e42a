/*
 * Holds a server-side component's type id, component id and option bits, given directly or read as
 * little-endian ints at offsets 0, 4 and 24 of a serialized header of at least 28 bytes.
 */
package inform.agent.scripts;

import inform.adt.LittleEndian;

public class ComponentHeader {
    
    private int id;
    private int options;
    private int typeID;
    
    ComponentHeader(byte[] headerData) {
        typeID  = LittleEndian.getInt(headerData,  0);
        id      = LittleEndian.getInt(headerData,  4);
        options = LittleEndian.getInt(headerData, 24);
    }

    public ComponentHeader(int id, int options, int typeID) {
        this.id = id;
        this.options = options;
        this.typeID = typeID;
    }
    
    public int getTypeID() { return typeID; }

    int getID() { return id; }

    int getOptions() { return options; }

}
