/*
 * Builds a toolbar of buttons read from a tagged stream and renders it in two ways: as nested HTML
 * div and button elements through generate, and as a JSON description of script components through
 * generate_. createTypedControl turns each child of type 503 into a Button. The Button's loadTag
 * fills its fields from the stream before either renderer runs. A button flagged as a separator
 * starts a new group, unless it is the first child: a new toolbar div in HTML, or a new Toolbar
 * object inside a horizontal Flow in JSON. Buttons bound to a datasource become VeerButton
 * components whose caption and icon come from record fields.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.HashSet;

@JSRequire({ "WebToolbar", "static.wcl.controls.Toolbar", "static.wcl.controls.Button", "static.wcl.layouts.Flow" })
public class WebToolbar extends WebControlContainer {
    // Child type code that createTypedControl maps to Button; both renderers cast each child to
    // Button.
    private static final int WF_TOOLBUTTON = 503;

    // A single toolbar entry whose caption, hint, icon, click handler, action event and optional
    // datasource binding all come from tags handled in loadTag; unset fields stay null or zero,
    // and the renderers then leave the matching output out.
    protected static class Button extends WebControl implements DatasourceUsage, WebScript.EventHolder {
        static final int TAG_WEB_TOOLBUTTON_CAPTION = 40;
        static final int TAG_WEB_TOOLBUTTON_HINT = 41;
        static final int TAG_WEB_TOOLBUTTON_IMAGE_ID = 42;
        static final int TAG_WEB_TOOLBUTTON_ONCLICK = 43;
        static final int TAG_WEB_TOOLBUTTON_MENU = 44;
        static final int TAG_WEB_TOOLBUTTON_SEPARATOR = 47;
        static final int TAG_WEB_TOOLBUTTON_DATASOURCE = 48;
        static final int TAG_WEB_TOOLBUTTON_CAPTION_FIELD = 49;
        static final int TAG_WEB_TOOLBUTTON_IMAGE_FIELD = 50;
        static final int TAG_WEB_TOOLBUTTON_EVENT = 53;

        String caption;
        String hint;
        String onClick;
        int imageId;
        boolean separator;
        int dsid;
        /**
         * Field paths for the caption and the icon, decoded from raw little-endian bytes into
         * ints; they are written out only when dsid is non-zero.
         */
        int[] fcap;
        int[] fimg;
        WebEvent event;

        Button(int id, WebControlContainer parent) {
            super(id, parent, false);
        }

        @Override
        protected void loadTag(TaggedReader reader) throws IOException {
            // Tags not listed fall through to the superclass; the separator tag has no value read
            // here, because its presence alone sets the flag.
            switch (reader.getCurrentTag()) {

                case TAG_WEB_TOOLBUTTON_CAPTION:
                    caption = reader.getString();
                    break;
                case TAG_WEB_TOOLBUTTON_HINT:
                    hint = reader.getString();
                    break;
                case TAG_WEB_TOOLBUTTON_IMAGE_ID:
                    imageId = reader.getInt();
                    break;
                case TAG_WEB_TOOLBUTTON_ONCLICK:
                    onClick = reader.getString();
                    break;
                case TAG_WEB_TOOLBUTTON_SEPARATOR:
                    separator = true;
                    break;
                case TAG_WEB_TOOLBUTTON_DATASOURCE:
                    dsid = reader.getInt();
                    break;
                case TAG_WEB_TOOLBUTTON_CAPTION_FIELD:
                    fcap = LittleEndian.toIntArray(reader.getRaw());
                    break;
                case TAG_WEB_TOOLBUTTON_IMAGE_FIELD:
                    fimg = LittleEndian.toIntArray(reader.getRaw());
                    break;
                case TAG_WEB_TOOLBUTTON_EVENT:
                    event = new WebEvent(reader.getRaw());
                    break;

                default:
                    super.loadTag(reader);
            }
        }

        @Override
        public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
            writer.tag("button").attr("id", id);
            appendAttributes(writer, resolver);
            appendStyles(writer, resolver);
            if (hint != null)
                writer.attr("title", hint);
            // The caption is copied so the dropdown marker can be appended without changing the
            // stored field; a missing caption first becomes an empty string, so a dropdown with no
            // caption shows only the triangle.
            String cap = caption;
            if (event != null) {
                writer.attr("data-action", event.toValue());
                if (event.isDropdown(resolver)) {
                    if (cap == null)
                        cap = "";
                    cap += "<span class='dd'>&#9660;</span>"; // down-pointing triangle
                }
            }
            if (onClick != null)
                writer.attr("data-click", onClick);
            // Field-path attributes are written only together with a datasource id, so fcap and
            // fimg without one are dropped.
            if (dsid != 0) {
                writer.attr("data-datasource", dsid);
                if (fcap != null)
                    writer.attr("data-capfield", iarr2str(fcap));
                if (fimg != null)
                    writer.attr("data-imgfield", iarr2str(fimg));
            }
            // With an icon, the caption is wrapped in a span after the img; without one, it is
            // written directly. Both paths use html(), so the appended triangle markup stays
            // markup.
            if (imageId != 0) {
                writer.tag("img").attr("data-icon", Integer.valueOf(imageId)).end();
                if (cap != null) {
                    writer.tag("span").html(cap).end();
                }
            }
            else if (cap != null)
                writer.html(cap);
            writer.end();
        }

        @Override
        protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
            json.object();
            // dsid 0 gives a plain Button; any other value builds a VeerButton whose ds refers to
            // the component with that id, e.g. dsid 7 yields components[7], and whose field paths
            // are built at run time by DM.mkFieldPath against the same datasource.
            if (dsid == 0) {
                json.underscore("Button", this);
            }
            else { // VeerButton
                json.underscore("WebToolbar.VeerButton", this).prop("ds").js("components[").val(dsid).js("]");
                if (fcap != null) {
                    json.prop("fcap").js("DM.mkFieldPath(").val(fcap).js(",").val(dsid).js(",components)");
                }
                if (fimg != null)
                    json.prop("fimg").js("DM.mkFieldPath(").val(fimg).js(",").val(dsid).js(",components)");
            }
            // Enabled and display are written only when they differ from the defaults, that is,
            // only for a disabled or hidden button.
            boolean enabled = isEnabled();
            if (!enabled)
                json.prop("enabled").val(enabled);
            json.prop("tag").val(getTag());
            if (!visible)
                json.prop("display").val("none");
            addScriptProp(json, resolver);
            String cap = caption;
            // A form-script handler takes priority over the action event; when it applies, the
            // event is not wired to onclick and no dropdown triangle is added. Here the triangle
            // is plain text after a space, unlike the span used in the HTML output.
            if (!Strings.isVoid(onClick) && resolver.hasFormScript)
                json.prop("scriptclick").js("formScript." + onClick);
            else if (event != null) {
                json.prop("onclick").js("cact(new WF.ActionList(").val(event.toValue()).js(",components))");
                if (event.isDropdown(resolver)) {
                    if (cap == null)
                        cap = "";
                    cap += " &#9660;"; // down-pointing triangle
                }
            }
            if (cap != null)
                json.prop("text").val(cap);
            if (imageId != 0)
                json.prop("icon").val(imageId);
            if (hint != null)
                json.prop("hint").val(hint);
            json.end();
        }

        @Override
        public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
            // Both the caption field path and the icon field path are reported against the same
            // datasource.
            out.append(this, dsid, fcap);
            out.append(this, dsid, fimg);
        }

        @Override
        public HashSet<String> getScriptEvents(HashSet<String> events) {
            // Registers the onClick name as a script event through addScriptEvent and returns the
            // set.
            return addScriptEvent(events, onClick);
        }
    }

    public WebToolbar(int id, int options, WebControlContainer parent) {
        super(id, parent, false);
    }

    @Override
    public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
        writer.tag("div").attr("class", "toolbar");
        if (id != 0)
            writer.attr("id", id);
        // The id attribute is written only for a non-zero id. A separator button closes the
        // current div and opens a new toolbar div, then is itself rendered as the first button of
        // that group; a separator at index 0 starts no group, so no empty div appears.
        int idx = 0;
        for (WebControl c : controls) {
            Button b = (Button)c;
            if (b.separator && idx > 0)
                writer.end().tag("div").attr("class", "toolbar");
            b.generate(writer, resolver);
            idx++;
        }
        writer.end();
    }

    @Override
    protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        // A first pass finds whether any group break will occur, because the Flow wrapper must be
        // opened before the first Toolbar is written; it uses the same rule as the loop below, a
        // separator past index 0.
        boolean hasSeps = false;
        int idx = 0;
        for (WebControl c : controls) {
            if (((Button)c).separator && idx > 0) {
                hasSeps = true;
                break;
            }
            idx++;
        }
        // With groups, each toolbar becomes an item of a horizontal Flow with gap 1; the nameless
        // prop() is the same call made before each array element in the loop below.
        if (hasSeps) {
            json.object();
            json.underscore("Flow", this);
            json.prop("type").js("Flow.HORZ");
            json.prop("gap").val(1);
            json.prop("items").array();
            json.prop();
        }
        json.object();
        json.underscore("Toolbar", this);
        json.prop("items").array();

        int index = 0;
        for (WebControl c : controls) {
            Button b = (Button)c;
            // Closes the current items array and Toolbar object and opens a new Toolbar as the
            // next Flow item; e.g. buttons A, B, separator C, D give Flow[Toolbar[A,B],
            // Toolbar[C,D]].
            if (b.separator && index > 0) {
                json.end().end();
                json.prop().object().underscore("Toolbar", this);
                json.prop("items").array();
            }
            // Hidden buttons are left out of the JSON but still count toward index, so a hidden
            // separator still starts a new group.
            if (c.visible)
                c.generate(html, json.prop(), resolver);
            index++;
        }
        // Closes the last Toolbar's items array and object.
        json.end().end();
        if (hasSeps) {
            json.end().end(); // closes the Flow's items array and object
        }
    }

    @Override
    protected WebControl createTypedControl(int type, int id, int options) {
        // The options argument is not passed on to Button.
        if (type == WF_TOOLBUTTON)
            return new Button(id, this);
        return super.createTypedControl(type, id, options);
    }
}
