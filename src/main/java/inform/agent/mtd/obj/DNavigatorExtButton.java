/*
 * One button of an extended navigator button list, with caption, hint, image, flags, action, click
 * handler, access rights and security. Its tagged form is a flat run of tags inside the parent
 * stream, framed by a type tag 34 and an empty tag 1 at the start and an empty tag 10 at the end.
 * Storing writes the whole frame. Loading begins after tag 1 and returns at tag 10. The button
 * never reads tag 34 itself: DNavigatorExtButtons reads that tag and sets buttonType after the
 * load.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Extended navigator button. */
public class DNavigatorExtButton extends DObject {
    /** Constructs a new navigator extended button. */
    public DNavigatorExtButton(DProperty object) {
        super(object, null, 32);
    }
    
    /** Loads extended button from tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
                                   throws IOException {
        // The reader is shared with the surrounding list, so the loop must stop at tag 10. Without
        // that stop, it would go on consuming the next button's tags.
        while (in.next()) {
            // Tags not listed, including 34 and 1, are ignored. Tag 10 returns at once, leaving
            // the reader positioned for the list's next tag.
            switch (in.getCurrentTag()) {
                case 3: {
                    // With no break, tag 3 also runs imageId's load on the same current tag. A
                    // later tag 2 then loads imageId again.
                    imageSize.loadTaggedContent(in);
                }
                case 2: { // fall-through
                    imageId.loadTaggedContent(in);
                    break;
                }
                case 5: {
                    hint.loadTaggedContent(in);
                    break;
                }
                case 4: {
                    caption.loadTaggedContent(in);
                    break;
                }
                case 7: {
                    separator.loadTaggedContent(in);
                    break;
                }
                case 19: {
                    action.loadTaggedContent(in);
                    break;
                }
                case 10: {
                    // end of this button's data
                    return;
                }
                case 22: {
                    checked.loadTaggedContent(in);
                    break;
                }
                case 9: {
                    visible.loadTaggedContent(in);
                    break;
                }
                case 32: {
                    saveChecked.loadTaggedContent(in);
                    break;
                }
                case 35: {
                    menuIndicator.loadTaggedContent(in);
                    break;
                }
                case 8: {
                    onClick.loadTaggedContent(in);
                    break;
                }
                case 33: {
                    buttonId.loadTaggedContent(in);
                    break;
                }
                case 28: {
                    autoSave.loadTaggedContent(in);
                    break;
                }
                case 30: {
                    editModeOnly.loadTaggedContent(in);
                    break;
                }
                case 154: {
                    accessRights.loadTaggedContent(in);
                    break;
                }
                case 20: {
                    scriptName.loadTaggedContent(in);
                    break;
                }
                case 21: {
                    enabled.loadTaggedContent(in);
                    break;
                }
                case 29: {
                    security.loadTaggedContent(in);
                    break;
                }
            }
        }
    }
    
    /** Saves extended button to a tagged IO stream. */
    @Override
    public void storeTaggedContent(TaggedWriter out)
                                    throws IOException {
        // The type and the empty tag 1 must come first and in this order.
        // DNavigatorExtButtons.loadTaggedContent records tag 34 and starts a new button at tag 1.
        buttonType.storeTaggedContentAs(34, out);
        out.putEmpty(1);
        
        caption.storeTaggedContentAs(4, out);
        hint.storeTaggedContentAs(5, out);
        separator.storeTaggedContentAs(7, out);
        visible.storeTaggedContentAs(9, out);
        scriptName.storeTaggedContentAs(20, out);
        enabled.storeTaggedContentAs(21, out);

        // Access rights come before the image tags here. The loader dispatches by tag, so only the
        // opening pair and the closing tag 10 depend on position.
        accessRights.storeTaggedContentAs(154, out);
        
        // An imageId of 0 means no image, so both image tags are left out. Otherwise the size goes
        // under tag 3 before the id under tag 2.
        if (imageId.value != 0) {
            imageSize.storeTaggedContentAs(3, out);
            imageId.storeTaggedContentAs(2, out);
        }
        
        action.storeTaggedContentAs(19, out);
        onClick.storeTaggedContentAs(8, out);
        checked.storeTaggedContentAs(22, out);
        autoSave.storeTaggedContentAs(28, out);
        editModeOnly.storeTaggedContentAs(30, out);
        saveChecked.storeTaggedContentAs(32, out);
        buttonId.storeTaggedContentAs(33, out);
        menuIndicator.storeTaggedContentAs(35, out);
        // Security uses tag 29 but is written last, after 35. Reloading is unaffected because
        // every tag between the frame markers is matched by number.
        security.storeTaggedContentAs(29, out);
        
        // The empty tag 10 closes the button. Without it, the loader would keep reading tags that
        // belong to the next button or to the parent.
        out.putEmpty(10);
    }
    
    /** Button type. */
    protected final DPropertyEnum buttonType = new DPropertyEnum(this, "buttonType", 32768, NAVIGATOR_BUTTON_TYPES);
    /** Image size. */
    protected final DPropertyEnum imageSize = new DPropertyEnum(this, "imageSize", 32768, IMAGE_SIZE_NAMES);
    
    /** Some image id. */
    protected final DPropertyInt imageId = new DPropertyInt(this, "imageId", 32770, 0);
    /** Some caption. */
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /** Some hint. */
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    /** Some name (for scripting). */
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    
    /** Some command assoc with button click. */
    protected final DPropertyAction action = new DPropertyAction(this, "action");
    
    /** Button separator. */
    protected final DPropertyBool separator = new DPropertyBool(this, "separator", 4098, false);
    
    /** Button visibility. */
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 8194, true);
    /** Save checked state. */
    protected final DPropertyBool saveChecked = new DPropertyBool(this, "saveChecked", 4098, false);
    
    /** Button checked state. */
    protected final DPropertyBool checked = new DPropertyBool(this, "checked", 4098, false);
    
    /** Use menu indicator. */
    protected final DPropertyBool menuIndicator = new DPropertyBool(this, "menuIndicator", 4098, false);
    /** Custom button id. */
    protected final DPropertyInt buttonId = new DPropertyInt(this, "buttonId", 32770);
    
    /** Access rights. */
    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
    
    /** Button enabled. */
    protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 8194, true);
    /** Button handler. */
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
    
    /** Auto save. */
    protected final DPropertyBool autoSave = new DPropertyBool(this, "autoSave", 4098, false);
    /** Button is visible in Edit mode only. */
    protected final DPropertyBool editModeOnly = new DPropertyBool(this, "editModeOnly", 4098, false);
    
    /** Button access security. */
    protected final DPropertySecurity security = new DPropertySecurity(this, "security");
};
