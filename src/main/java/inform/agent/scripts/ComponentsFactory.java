/*
 * Builds server-side components from a tagged stream. It reads a fixed 28-byte header under the
 * component tag and decodes it into a ComponentHeader. The entry's nested sub-stream then goes,
 * through a new reader, to the Folder, Datasource or Script constructor chosen by the header's
 * type id.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ComponentsFactory {
    private final static int HEADER_SIZE = 28;                                   //  TAG_SS_COMPONENT header size
    public final static int TAG_SS_COMPONENT = 2;                                //  Server-Side Component
    
    public final static int CT_FOLDER = 1101;
    public final static int CT_DATASOURCE = 1102;
    public final static int CT_SCRIPT = 1103;
    

    /**
     * Uses the default TAG_SS_COMPONENT tag.
     */
    public static ServerSideComponent readAndCreateComponent(SSContext parentContext, Task task, Scriptable parentScope, TaggedReader reader) throws InformException {
        return readAndCreateComponent(parentContext, task, parentScope, TAG_SS_COMPONENT, reader);
    }

    /**
     * Returns null for a type id other than the three CT_ constants, and also when reading fails,
     * after logging the error. An InformException from a component constructor is not caught here.
     */
    public static ServerSideComponent readAndCreateComponent(SSContext parentContext, Task task, Scriptable parentScope, int componentTag, TaggedReader reader) throws InformException {
        ServerSideComponent createdComponent = null;
        try {
            byte[] headerData = new byte[HEADER_SIZE];
            reader.get(componentTag, headerData, HEADER_SIZE);
            ComponentHeader header = new ComponentHeader(headerData);
            // A separate reader over the sub-stream lets the component parse its own nested tags.
            TaggedReader subReader = new TaggedReader(reader.getSubStream());
            switch (header.getTypeID()) {
                case CT_FOLDER: createdComponent = new Folder(parentContext, task, parentScope, header, subReader);
                    break;
                case CT_DATASOURCE: createdComponent = new Datasource(parentContext, task, parentScope, header, subReader);
                    break;
                case CT_SCRIPT: createdComponent = new Script(parentContext, task, parentScope, header, subReader);
                    break;
            };
        } catch (IOException | TaggedReaderException ex) {
            Core.logger.error(null, ex);
        }
        return createdComponent;
    }
}
