/*
 * Reads and writes one extension button of a form as a bracketed tagged record. Store opens it
 * with an empty tag 1 and closes it with an empty tag 10, and load returns as soon as it meets tag
 * 10, which leaves the reader just after the button. isPropVisible uses imageId and parentFont to
 * hide imageSize and font when they do not apply. On load, showCaption is derived when the stream
 * has no tag 11, and parentFont is set from whether tag 31 appeared.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
	Form extension button object.
*/
public class DFormExtButton extends DObject implements PropertyVisibilityReflection {

    /**
     * Ties the font property to parentFont, the same flag isPropVisible uses to hide font.
     */
    public DFormExtButton(DProperty owner)
    {
        super(owner, null, 32);
	    font.setStorableBy(parentFont, false);
    }

    @Override
    public boolean isPropVisible(DProperty prop){
	    // imageSize is shown only once an image id is set, which matches store writing it only
	    // then. font is shown only while the button has its own font.
	    if(prop == imageSize)
		    return imageId.value != 0;
	    if(prop == font)
		    return !parentFont.value;
	    return true;
    }
// Given a stream, load the button properties; tag 10 ends the button content
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
	    // Records whether tag 11 arrived, so that tag 10 knows whether it must derive showCaption.
	    boolean	showCaptionReaded = false;
	    // parentFont is not stored: a button without its own font (tag 31) inherits the parent's.
	    parentFont.setValue(true);

		while(in.next())
		{
			switch(in.getCurrentTag())
            {
	            // Unknown tags are skipped, including the opening tag 1 written by store.
	            default:
					break;
	            case 3:
		            imageSize.loadTaggedContent(in);
                case 2: imageId.loadTaggedContent(in);break;
				case 4: caption.loadTaggedContent(in);break;
				case 5: hint.loadTaggedContent(in);break;
				case 7: separator.loadTaggedContent(in);break;
				case 8: onClick.loadTaggedContent(in);break;
				case 9: visible.loadTaggedContent(in);break;
	            case 10:
		            // Without tag 11, showCaption becomes true only for a non-empty caption with
		            // no image. For example, caption "Save" with imageId 0 gives true, and the
		            // same caption with imageId 5 gives false. If the stream ends before tag 10,
		            // neither this step nor the return is reached.
		            if(!showCaptionReaded)
			            showCaption.setValue(!caption.isEmpty() && imageId.value == 0);
		            return;
	            case 11:
		            showCaption.loadTaggedContent(in);
		            showCaptionReaded = true;
		            break;
                case 19: action.loadTaggedContent(in);break;
                case 20: scriptName.loadTaggedContent(in);break;
                case 21: enabled.loadTaggedContent(in);break;
                case 23:
		            newToolBar.loadTaggedContent(in);
		            break;
                case 24: keystroke.loadTaggedContent(in);break;
                case 28:
	                autoSave.loadTaggedContent(in);
		            break;
                case 30:
	                editModeOnly.loadTaggedContent(in);
	                break;
                case 31:
	                font.loadTaggedContent(in);
		            // Reading tag 31 marks the font as the button's own, undoing the true set at
		            // the start.
		            parentFont.setValue(false);
		            break;
                case 37: security.loadTaggedContent(in);break;
                case 154: accessRights.loadTaggedContent(in);break;
            }
        }
    }
//write the button properties into the stream
    @Override
    public void storeTaggedContent(TaggedWriter out)throws IOException
    {
        // Opening marker; load ignores it through its default case.
        out.putEmpty(1);

	    accessRights.storeTaggedContentAs(154, out);

        // The image pair is written only when imageId is non-zero, imageSize first, the same rule
        // isPropVisible uses.
        if(imageId.value != 0)
				{
				imageSize.storeTaggedContentAs(3, out);
        imageId.storeTaggedContentAs(2, out);
				}
        caption.storeTaggedContentAs(4, out);
        hint.storeTaggedContentAs(5, out);

        action.storeTaggedContentAs(19, out);

        separator.storeTaggedContentAs(7, out);
        visible.storeTaggedContentAs(9, out);
        onClick.storeTaggedContentAs(8, out);
        // Writing showCaption as tag 11 lets a reload take it from the stream instead of deriving
        // it.
        showCaption.storeTaggedContentAs(11, out);

        scriptName.storeTaggedContentAs(20, out);
        keystroke.storeTaggedContentAs(24, out);
        enabled.storeTaggedContentAs(21, out);
        newToolBar.storeTaggedContentAs(23, out);

        autoSave.storeTaggedContentAs(28, out);
        editModeOnly.storeTaggedContentAs(30, out);
        // parentFont has no tag of its own; load rebuilds it from whether tag 31 is present.
        font.storeTaggedContentAs(31, out);
        security.storeTaggedContentAs(37, out);

//end
        out.putEmpty(10);
    }

    protected final DPropertyEnum imageSize = new DPropertyEnum(this, "imageSize", 32768, IMAGE_SIZE_NAMES);
    protected final DPropertyInt imageId = new DPropertyInt(this, "imageId", 32770, 0);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /**
     * During load, showCaption is either read from tag 11 or derived at tag 10.
     */
    protected final DPropertyBool showCaption = new DPropertyBool(this, "showCaption", 0, false);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    protected final DPropertyAction action = new DPropertyAction(this, "action");

    protected final DPropertyBool separator = new DPropertyBool(this, "separator", 4098, false);
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 8194, true);

    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");

    protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 8194, true);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
    protected final DPropertyBool newToolBar = new DPropertyBool(this, "newToolBar", 4098, false);
    protected final DPropertyInt keystroke = new DPropertyInt(this, "shortcut", 49154);
    protected final DPropertyBool autoSave = new DPropertyBool(this, "autoSave", 4098, false);
    protected final DPropertyBool editModeOnly = new DPropertyBool(this, "editModeOnly", 4098, false);
    protected final DFont font = new DFont(this, "font");
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
    protected final DPropertySecurity security = new DPropertySecurity(this, "security");
}
