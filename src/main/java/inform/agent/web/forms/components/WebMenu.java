/*
 * Writes a menu as a JavaScript "new WebMenu({...})" call whose items array is built from child
 * components. Each child is an Item, which is itself a container, so items can hold sub-items and
 * are written recursively with deeper indentation. WebMenu.createTypedComponent turns type 1601
 * into an Item, and Item sends its own child creation to its parent cast as WebMenu. Each item
 * reports the datasource fields of its caption and image to the usage scanner.
 */
package inform.agent.web.forms.components;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.web.JSON;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.JSRequire;
import inform.agent.web.forms.WebForm;

import java.io.IOException;
import java.util.Arrays;

@JSRequire({"WebMenu","css!WebMenu"})
public class WebMenu extends WebComponentContainer {

    // Menu entry whose caption and image can come from fixed values or from fields of a
    // datasource, and which can carry event pairs.
    @SuppressWarnings("unused")
    protected static class Item extends WebComponentContainer implements DatasourceUsage {

        // Tag definitions (WebMenu.Item):
        static final int
            TAG_WEB_TOOLBUTTON_CAPTION        =40,
            TAG_WEB_TOOLBUTTON_HINT           =41,
            TAG_WEB_TOOLBUTTON_IMAGE_ID       =42,
            TAG_WEB_TOOLBUTTON_SEPARATOR      =47,
            TAG_WEB_TOOLBUTTON_DATASOURCE     =48,
            TAG_WEB_TOOLBUTTON_CAPTION_FIELD  =49,
            TAG_WEB_TOOLBUTTON_IMAGE_FIELD    =50,
            TAG_WEB_TOOLBUTTON_EVENT          =53;

        String hint, caption;
        /**
         * dsid and imageId use 0 for "not set", and the int arrays use null; generate leaves out
         * any key in that state.
         */
        int imageId, dsid, fcap[], fimg[], event[];

        Item(int id, int options, WebComponentContainer parent) { super(id, parent, true); }

        @Override
        protected void loadTag(TaggedReader reader) throws IOException {
            switch (reader.getCurrentTag()) {
                case TAG_WEB_TOOLBUTTON_CAPTION:
                   caption=reader.getString();
                   break;
                case TAG_WEB_TOOLBUTTON_HINT:
                    hint=reader.getString();
                    break;
                case TAG_WEB_TOOLBUTTON_IMAGE_ID:
                    imageId=reader.getInt();
                    break;
                // The separator tag is consumed with no effect on this item.
                case TAG_WEB_TOOLBUTTON_SEPARATOR:
                    break;
                case TAG_WEB_TOOLBUTTON_DATASOURCE:
                    dsid=reader.getInt();
                    break;
                case TAG_WEB_TOOLBUTTON_CAPTION_FIELD:
                    fcap=LittleEndian.toIntArray(reader.getRaw());
                    break;
                case TAG_WEB_TOOLBUTTON_IMAGE_FIELD:
                    fimg=LittleEndian.toIntArray(reader.getRaw());
                    break;
                case TAG_WEB_TOOLBUTTON_EVENT:
                    event=LittleEndian.toIntArray(reader.getRaw());
                    break;
                default:
                    super.loadTag(reader);
                    break;
            }
        }

        /**
         * Both the caption and the image field paths are reported against the same datasource id.
         */
        public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
            out.append(this,dsid,fcap);
            out.append(this,dsid,fimg);
        }

        protected WebComponent createTypedComponent(int type, int id, int options) {
            // The parent is cast to WebMenu, so this works only when the item's parent is the menu
            // itself.
            return ((WebMenu)parent).createTypedComponent(type,id,options);
        }

        public void generate(Appendable out, String pad) throws IOException {
            // The caption key is always written, even when no caption tag was loaded.
            out.append('\n').append(pad).append("\t{caption:").append(JSON.toString(caption));
            if (!Strings.isVoid(hint)) out.append(",hint:").append(JSON.toString(hint));
            if (imageId!=0) out.append(",image:").append(Integer.toString(imageId));
            if (dsid!=0) out.append(",ds:datamodel._datasources[").append(Integer.toString(dsid)).append(']');
            if (fcap!=null) out.append(",fc:").append(Arrays.toString(fcap));
            if (fimg!=null) out.append(",fi:").append(Arrays.toString(fimg));
            if (event!=null) {
                out.append(",event:[");
                boolean ncc=false;
                // The event array is read as pairs, and an odd trailing element is dropped;
                // [3,7,4,9] is written as [[3,7],[4,9]].
                for (int ei=0; ei<event.length/2; ei++) {
                    if (ncc) out.append(',');
                    ncc=true;
                    out.append('[').append(Integer.toString(event[ei*2+0]));
                    out.append(',').append(Integer.toString(event[ei*2+1])).append(']');
                }
                out.append(']');
            }
            // Children are cast to Item, so any non-Item child would fail here; each level is
            // indented one more tab.
            if (!components.isEmpty()) {
                out.append(",items:[");
                boolean nc=false;
                for (WebComponent i:components) {
                    if (nc) out.append(',');
                    nc=true;
                    ((Item)i).generate(out,pad+'\t');
                }
                out.append('\n').append(pad).append("\t]");
            }
            out.append('}');
        }

    }

    // Constant definitions:
    private static final int
        COMPONENT_WC_FORM_MENU_ITEM=1601;

    public WebMenu(int id, int options, WebComponentContainer parent) { super(id,parent,false); }

    // The coms key passes the shared components table so the menu can reach other components.
    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException {
        out
            .append(pad).append("components[").append(Integer.toString(id)).append("] = new WebMenu({id:").append(Integer.toString(id))
            .append(",coms:components,items:[");

        boolean nc=false;
        for (WebComponent i:components) {
            if (nc) out.append(',');
            nc=true;
            ((Item)i).generate(out,pad);
        }

        out.append('\n').append(pad).append("]});\n");
    }

    // Only the menu item type is handled here; every other type goes to the container's default
    // factory.
    protected WebComponent createTypedComponent(int type, int id, int options) {
        if (type==COMPONENT_WC_FORM_MENU_ITEM)
            return new Item(id, options, this);
        else
            return super.createTypedComponent(type, id, options);
    }
}
