/*
 * A non-visual component of type 603 that keeps a set of string, flag and number settings and
 * serialises them as a nested tagged block. storeTaggedContent lets the base class fill the header
 * and writes the settings into an in-memory tagged stream. It then emits an empty tag 40 followed
 * by that stream as raw tag 202. loadTaggedContent reverses this by skipping one item and opening
 * tag 202 as a reader. Tags this class does not own are handed to the base class loader.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DExternalAppComponent extends NonVisualComponent {

    /**
     * Value names for the type property.
     */
    private final String[] appTypes = {"external", "phenix"};

    protected final DPropertyEnum type = new DPropertyEnum(this, "appType", 32770, 1, appTypes);
    protected final DPropertyBool useSelfDb = new DPropertyBool(this, "useSelfDb", 8194, false);
    protected final DPropertyDouble nodeID = new DPropertyDouble(this, "nodeID", 2, 0.0);
    protected final DPropertyInt nodeAction = new DPropertyInt(this, "nodeAction", 32770, 0);
    /**
     * While this is true, user and password are left out of the stored block.
     */
    protected final DPropertyBool userFromConnection = new DPropertyBool(this, "userFromCon", 32770, true);
    protected final DPropertyBool showLogin = new DPropertyBool(this, "showLogin", 2, true);
    protected final DPropertyString user = new DPropertyString(this, "user", 2097154);
    protected final DPropertyString password = new DPropertyString(this, "password", 2097154);
    protected final DPropertyString iniFile = new DPropertyString(this, "iniFile", 2097154);
    protected final DPropertyString server = new DPropertyString(this, "server", 2097154);
    protected final DPropertyString database = new DPropertyString(this, "database", 2097154);
    protected final DPropertyString appName = new DPropertyString(this, "appName", 2097154);
    protected final DPropertyString appParam = new DPropertyString(this, "appParam", 2097154);
    protected final DPropertyString appFolder = new DPropertyString(this, "appFolder", 2097154);

    public DExternalAppComponent(int componentId, int window) {
        super(603, componentId, window);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Skips the item ahead of the block, matching the empty tag 40 that storeTaggedContent
        // writes before raw tag 202; without it the reader would not reach the 202 block.
        in.skip();
        TaggedReader stream = in.getStreamReader(202);
        // Reads nested tags until tag 0; the label lets case 0 leave the loop rather than only the
        // switch.
        loadTagLoop: for(;;) {
            switch (stream.getNextTag()) {
            case 0:
                break loadTagLoop;
            case 11:
                type.loadTaggedContent(stream);
                break;
            case 1:
                appName.loadTaggedContent(stream);
                break;
            case 3:
                appFolder.loadTaggedContent(stream);
                break;
            case 2:
                appParam.loadTaggedContent(stream);
                break;
            case 4:
                server.loadTaggedContent(stream);
                break;
            case 5:
                database.loadTaggedContent(stream);
                break;
            case 7:
                userFromConnection.loadTaggedContent(stream);
                break;
            case 8:
                user.loadTaggedContent(stream);
                break;
            case 9:
                password.loadTaggedContent(stream);
                break;
            case 10:
                showLogin.loadTaggedContent(stream);
                break;
            case 12:
                iniFile.loadTaggedContent(stream);
                break;
            case 14:
                nodeID.loadTaggedContent(stream);
                break;
            case 15:
                nodeAction.loadTaggedContent(stream);
                break;
            case 16:
                useSelfDb.loadTaggedContent(stream);
                break;
            default:
                // Any tag without its own case goes to the base class, and the loop then continues
                // with the next tag.
                super.loadTag(stream);
            }
        }
    }
    
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter writer) throws IOException{
        // The base class fills the caller's header array before any content is written.
        getHeader(header);
        
        // Settings are collected in a separate buffer so they can be written as one raw block.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(baos);
        type.storeTaggedContentAs(11, out);
        appName.storeTaggedContentAs(1, out);
        appParam.storeTaggedContentAs(2, out);
        appFolder.storeTaggedContentAs(3, out);
        server.storeTaggedContentAs(4, out);
        database.storeTaggedContentAs(5, out);
        iniFile.storeTaggedContentAs(12, out);
        useSelfDb.storeTaggedContentAs(16, out);
        nodeID.storeTaggedContentAs(14, out);
        nodeAction.storeTaggedContentAs(15, out);
        userFromConnection.storeTaggedContentAs(7, out);
        // Explicit credentials are written only when not taken from the connection; with
        // userFromConnection true, tags 8 and 9 are left out, and loading that block into a fresh
        // object leaves user and password at their defaults.
        if(!userFromConnection.value) {
            user.storeTaggedContentAs(8, out);
            password.storeTaggedContentAs(9, out);
        }
        showLogin.storeTaggedContentAs(10, out);
        
        // Flush so the buffer holds every byte before putRaw copies it.
        out.flush();
        
        // The empty tag 40 must come before the raw block, because loadTaggedContent skips exactly
        // one item before opening tag 202.
        writer.putEmpty(40);
        writer.putRaw(202, baos);
    }
    
}
