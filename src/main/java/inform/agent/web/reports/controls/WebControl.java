package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Asi zdedl bych vsechny dokumentove komponeny z tohohle.
 * Ikdyz jejich interni prace je ruzna aplikace by mei umet fungovan jednotne.
 */
public abstract class WebControl extends ServerSideComponent {
    /*
     *  Parametry ve streamu.
     */

    public static final int TAG_WEB_WIDTH = 2;
    public static final int TAG_WEB_HEIGHT = 3;
    public static final int TAG_WEB_HORZ_ALIGN = 4;
    public static final int TAG_WEB_VERT_ALIGN = 5;
    public static final int TAG_WEB_FONT = 6;
    public static final int TAG_WEB_COLOR = 7;
    public static final int TAG_WEB_INVISIBLE = 8;
    public static final int TAG_WEB_TOP_MARGIN = 9;
    public static final int TAG_WEB_BOTTOM_MARGIN = 10;
    public static final int TAG_WEB_BORDERS = 11;

    public static final int TAG_WEB_ON_GETDATA = 12;
    public static final int TAG_WEB_EXCLUDE_GENERATE = 13;

    /**
     * Konstruktox pro init.
     *
     * @param task Definovący task s kterým byl control nadefinován.
     * @param scope Rodičovský objekt ze kterého je control veden.
     * @param header Header pro komponentu do kterého jsou ukládány ServerSide eventy.
     */
    public WebControl(Task task, Scriptable scope, ComponentHeader header) {
        super(task, scope, header);
        // The parent is set only when the scope is a WebControlContainer; with any other scope it
        // stays null and the font has no parent to take defaults from.
        if (scope instanceof WebControlContainer) {
            this.parent = (WebControlContainer) scope;
        }
        if (this.parent != null) {
            this.font.setParent(this.parent.getFont());
        }
    }

    /**
     * Konstruktor pro klonování.
     * @param task Definovací task, ve který je control klonován.
     * @param scope parrent objekt na kterém bude control naveden.
     * @param id Id nového controlu. 
     * @param name
     */
    protected WebControl(Task task, Scriptable scope, int id, String name) {
        // This constructor passes the name and id to the superclass instead of a header, so the
        // component is not read from a stream.
        super(task, name, id);
        if (scope instanceof WebControlContainer) {
            this.parent = (WebControlContainer) scope;
        }
        if (this.parent != null) {
            this.font.setParent(this.parent.getFont());
        }
    }

    /**
     * Metoda pro sklonování komponenty s podpulním klonováním subcontroly.
     *
     * @param task Tašk do kterého je klon pořízen.
     * @param scope olvastí parrent objekt na kterém byl control v designeru nadefinován.
     * @return Klon kontrolu.
     * @throws InformException
     */
    public abstract WebControl createClone(Task task, Scriptable scope) throws InformException;

    /**
     *  Metoda navázání prvků na controly.
     *
     *  @param datamodel Seznam prvků která má generátor k dispozici.
     */
    public void setupDatamodel(Datamodel datamodel) {
    }

    /**
     * Zkopíruje vlastnosti z jiného controlu.
     * @param control Control ze kterého kopírujeme hodnoty.
     */
    protected void assignProps(WebControl control) {
        this.width = control.width;
        this.height = control.height;
        this.marginBottom = control.marginBottom;
        this.marginTop = control.marginTop;
        // The font values are copied into this control's own font, so the font keeps the parent
        // set by the constructor.
        this.font.assignValues(control.font);
        this.color = control.color;
        this.visible = control.visible;
        // The parent is not copied; the clone keeps the parent given to its own constructor.
        this.generated = control.generated;
    }

    /**
     * Při klonování kontrolů se dosazuje parentový control.
     *
     * @param parent
     */
    public void setParentControl(WebControlContainer parent) {
        this.parent = parent;
        if (this.parent != null) {
            this.font.setParent(this.parent.getFont());
        }
    }

    /**
     * Vrací generovaný dokument úlohy.
     *
     * @return Dokument.
     */
    Document getDocument() {
        return ((ReportTask)task).getDocument();
    }

    /**
     * Vrací, zda se control má generovat.
     * Pokud vrací false, control se přeskočí.
     *
     * @return True, pokud se control generuje.
     */
    public boolean isGenerated() {
        return this.generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public double getWidth() {
        return this.width;
    }

    public double getHeight() {
        return this.height;
    }

    /**
     *  Metoda volaná před generováním.
     */
    public void beforeGenerate() {
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
        switch (tag) {
            case TAG_WEB_FONT:
                this.font.load(in.getStreamReader());
                break;
            // The invisible and exclude tags carry no value; their presence alone sets the flag to
            // false.
            case TAG_WEB_INVISIBLE:
                this.visible = false;
                break;
            case TAG_WEB_COLOR:
                this.color = in.getInt();
                break;
            case TAG_WEB_TOP_MARGIN:
                this.marginTop = in.getDouble();
                break;
            case TAG_WEB_BOTTOM_MARGIN:
                this.marginBottom = in.getDouble();
                break;
            case TAG_WEB_WIDTH:
                this.width = in.getDouble();
                break;
            case TAG_WEB_HEIGHT:
                this.height = in.getDouble();
                break;
            case TAG_WEB_EXCLUDE_GENERATE:
                this.generated = false;
                break;
        }
    }

    /**
     * Metoda pro kolonování názvů.
     * Pokud název komponenty nemá kolizi je předán na další klonování jinak je vrácen null a použije se anonymní jméno.
     *
     * @param controlContainer do kterého chceme kontrol klonovat.
     * @param name Jméno komponenty.
     * @return name Vrací jméno pokud je v rámci contejneru unikátní, v opačném případe je vrací null.
     */
    public static String cloneName(WebControlContainer controlContainer, String name) {
        // A null name or a null container also yields null, so the clone is always anonymous in
        // those cases.
        if ((name != null) && (controlContainer != null) && (controlContainer.getByName(name) == null)) {
            return name;
        }
        return null;
    }

    /**
     * Vrací treu pokud kontrl je vložen do containeru.
     *
     * @return True/false.
     */
    public boolean isSubControl() {
        return false;
    }

    /**
     * Voláno po dokončení načtení controlu.
     *
     * @throws InformException
     */
    @Override
    public abstract void afterLoad() throws InformException;

    /**
     * Vypíše jednoduchou vizualizaci.
     *
     * @param out Přidáváme tagy v Html
     * @throws IOException
     */
    public abstract void print(Writer out) throws IOException;

    public WebControl getParent() {
        return this.parent;
    }

    public int getIndex() {
        if (this.parent == null) {
            return 0;
        }
        // The index is -1 when the parent does not hold this control, and 0 when there is no
        // parent.
        return this.parent.controls.indexOf(this);
    }

    public Font getFont() {
        return this.font;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    protected double width;
    protected double height;
    protected double marginTop;
    protected double marginBottom;

    private WebControlContainer parent = null;
    private final Font font = new Font( );       // je to predek sloupce, kterym se pak derivuji
    private int color = 0x1FFFFFFF ;                // 3 byty + 1 byte pro alpha channel.

    private boolean visible = true;
    // nastavuje jestli se golvní komponenta vypíše do PDF.
    private boolean generated = true;

    /**
     * Podporuje automatické generování hodnot pro proměnný fields.
     */
    boolean hasBindedData = false;


}
