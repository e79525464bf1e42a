/*
 * Holds the display and input format settings of one value as a set of typed properties, and
 * converts them to and from a tagged binary stream. loadTaggedContent reads tags until a zero tag,
 * either setting a property to a fixed value or handing the reader to a property to read its
 * payload, and storeTaggedContent writes the matching tags back. formatId and formatType come from
 * the owner and decide two things at store time: whether a zero scale counts as storable, through
 * beforeStore, and whether stringCase is written at all. isDefault and storeTaggedContentAs both
 * run beforeStore, so a zero scale that is not storable never makes the object non-default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

public class DFormatOptions extends DObject {

    /**
     * Values held in stringCase.value; loadTaggedContent sets 1 for tag 52 and 2 for tag 65, and 0
     * is what remains when neither tag appears.
     */
    protected static final int StrCaseNominative = 0;
    protected static final int StrCaseGenitive = 1;
    protected static final int StrCasePrepositional = 2;
    /**
     * Values held in spellFormat.value; only SpellFormatTextNumberFull has its own empty tag, 59,
     * while any value can also be read through spellFormat's own payload under tag 60.
     */
    protected static final int SpellFormatDefault = 0;
    protected static final int SpellFormatTextNumberFull = 1;
    protected static final int SpellFormatTextNumberShort = 2;
    protected static final int SpellFormatNumberFull = 3;
    protected static final int SpellFormatNumberShort = 4;
    /**
     * Supplied by the owner and read only at store time, by beforeStore and by the stringCase
     * check; formatType may be null, but formatId must be non-null once isDefault or
     * storeTaggedContent runs.
     */
    public final DPropertyEnum formatId;
    public final DPropertyEnum formatType;

    /**
     * The property fields below are built by their initializers before this body runs, so formatId
     * and formatType are still null while those properties are created; nothing reads them until a
     * store.
     */
    public DFormatOptions(DProperty object, String name, int propOptions, DPropertyEnum formatId, DPropertyEnum formatType) {
        super(object, name, propOptions);
        this.formatId = formatId;
        this.formatType = formatType;
    }

    /**
     * Flag tags carry no payload and move a property away from its declared starting value, e.g.
     * tag 50 turns showCents from true to false and tag 51 turns thousandSeparator on; the other
     * tags pass the reader to the property, which reads its own payload. Tags not listed here are
     * not applied to any property.
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
        int tag;
        while((tag = in.getNextTag()) != 0) {
            switch(tag) {
                case 50: showCents.value = false; break;
                case 51: thousandSeparator.value = true; break;
                // Tags 52 and 65 both write stringCase, so if both appear the one later in the
                // stream wins.
                case 52: stringCase.value = StrCaseGenitive; break;
                case 53: showInts.value = false; break;
                case 54: showUnit.value = false; break;
                case 55: showNumber.value = false; break;
                case 56: scaleNumber.loadTaggedContent(in); break;
                case 57: spellNumberKind.loadTaggedContent(in); break;
                case 58: showWholeWord.value = true; break;
                // Tag 59 fixes spellFormat at 1 with no payload, while tag 60 reads any value into
                // it; if both appear the later one wins.
                case 59: spellFormat.value = SpellFormatTextNumberFull; break;
                case 60: spellFormat.loadTaggedContent(in); break;
                case 61: template.loadTaggedContent(in); break;
                case 62: minValue.loadTaggedContent(in); break;
                case 63: maxValue.loadTaggedContent(in); break;
                case 64: notZero.value = true; break;
                case 65: stringCase.value = StrCasePrepositional; break;
                case 66: noYear.value = true; break;
                case 67: monthTwoSigns.value = false; break;
                case 73: storeFormat.loadTaggedContent(in); break;
                case 91: decimalPoint.loadTaggedContent(in); break;
                case 92: invalidChars.loadTaggedContent(in); break;
                case 93: validChars.loadTaggedContent(in); break;
                case 94: filteredStringFormat.loadTaggedContent(in); break;
                case 95: scaleConstant.loadTaggedContent(in); break;
                case 96: withSeparator.value = true; break;
                case 97: keepTailZero.value = true; break;
                case 98: falsePresentation.loadTaggedContent(in); break;
                case 99: truePresentation.loadTaggedContent(in); break;
                // Tag 100 loads scale; whether a zero scale is written back depends on formatId
                // and formatType at store time, through beforeStore.
                case 100: scale.loadTaggedContent(in); break;
            }
        }
    }

    /**
     * Skips output entirely when isDefault finds no storable non-default property. Otherwise the
     * content is first written to an in-memory buffer so it can go out as one raw entry under the
     * caller's tag, and a buffer that ends up empty writes no tag at all.
     */
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws java.io.IOException {
        if(isDefault()) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter data = new TaggedWriter(baos);
        storeTaggedContent(data);
        data.flush();
        if(baos.size() == 0) {
            return;
        }
        out.putRaw(tag, baos);
    }

    /**
     * Marks a zero scale as not storable, so that isDefault and storeTaggedContent skip it. A zero
     * scale stays storable only when the formatId is in 600..699 with formatType 0, or when
     * formatType is 2 with a nonzero formatId. Storable is set back on each call before the check.
     */
    private void beforeStore() {
        this.scale.setStorable(true);
        if(scale.value == 0) { // a zero scale is kept only for some format kinds
            if(this.formatType != null) {
                // Example: formatType 4 with formatId 452 and scale 0 matches neither alternative,
                // so scale is marked not storable and isDefault ignores it; formatType 0 with
                // formatId 650, or formatType 2 with formatId 5, keeps it storable.
                if(!((this.formatType.value == 0 && this.formatId.value >= 600 && this.formatId.value < 700) || (this.formatType.value == 2 && this.formatId.value != 0))) {
                    this.scale.setStorable(false);
                }
            } else {
                // With no formatType only the range check applies: formatId 650 keeps a zero scale
                // storable, while 700 or 599 does not.
                if(this.formatId.value < 600 || this.formatId.value >= 700) {
                    this.scale.setStorable(false);
                }
            }
        }
    }

    /**
     * Runs beforeStore first so the storable state of scale matches the current formatId,
     * formatType and scale value. Most flag properties are written as empty tags only when they
     * differ from their declared starting values, the same tags loadTaggedContent turns back into
     * those values; valued properties go out under the tag their load case reads.
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
        beforeStore();

        if(!showInts.value) out.putEmpty(53);
        scale.storeTaggedContentAs(100, out);
        filteredStringFormat.storeTaggedContentAs(94, out);
        scaleConstant.storeTaggedContentAs(95, out);
        storeFormat.storeTaggedContentAs(73, out);
        validChars.storeTaggedContentAs(93, out);
        invalidChars.storeTaggedContentAs(92, out);
        truePresentation.storeTaggedContentAs(99, out);
        falsePresentation.storeTaggedContentAs(98, out);
        if(!spellNumberKind.isDefault()) {
            spellNumberKind.storeTaggedContentAs(57, out);
        }
        if(showWholeWord.value) {
            out.putBool(58, showWholeWord.value);
        }
        scaleNumber.storeTaggedContentAs(56, out);
        if(!showCents.value) {
            out.putEmpty(50);
        }
        // A spellFormat of 1 goes out as the empty tag 59, and spellFormat is still written under
        // tag 60 right after it.
        if(this.spellFormat.value == SpellFormatTextNumberFull) {
            out.putEmpty(59);
        }
        template.storeTaggedContentAs(61, out);
        spellFormat.storeTaggedContentAs(60, out);

        // For any format other than formatType 4 with formatId 452 or 454, stringCase is left out
        // of the stream entirely, so a reload keeps its starting value.
        if(formatType != null && formatType.value == 4 && (formatId.value == 452 || formatId.value == 454)) {
            // The genitive is written under tag 52 and the prepositional under tag 65. The
            // nominative has no tag: with neither tag the format reads as nominative.
            if(stringCase.value == StrCaseGenitive) {
                stringCase.storeTaggedContentAs(52, out);
            } else if(stringCase.value == StrCasePrepositional) {
                stringCase.storeTaggedContentAs(65, out);
            }
        }

        minValue.storeTaggedContentAs(62, out);
        maxValue.storeTaggedContentAs(63, out);
        decimalPoint.storeTaggedContentAs(91, out);
        // Each remaining flag is a bare marker that loadTaggedContent turns back into the
        // non-starting value, e.g. tag 67 clears monthTwoSigns, which starts as true.
        if(notZero.value) out.putEmpty(64);
        if(keepTailZero.value) out.putEmpty(97);
        if(thousandSeparator.value) out.putEmpty(51);
        if(withSeparator.value) out.putEmpty(96);
        if(noYear.value) out.putEmpty(66);
        if(!monthTwoSigns.value) out.putEmpty(67);
        if(!showUnit.value) out.putEmpty(54);
        if(!showNumber.value) out.putEmpty(55);
    }

    /**
     * Returns false at the first entry in properties that is both non-default and storable, so an
     * entry marked not storable, such as a zero scale rejected by beforeStore, never counts.
     * beforeStore runs here too because storeTaggedContentAs calls isDefault before
     * storeTaggedContent.
     */
    public boolean isDefault() {
        beforeStore();
        for(DProperty p : properties) {
            if(!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    final protected DPropertyEnum storeFormat =                 new DPropertyEnum(this, "storeFormat",                  32770, -1, null, SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES, SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES);
    final protected DPropertyEnum spellFormat =                 new DPropertyEnum(this, "spellFormat",                  32770, -1, null, SHEET_FORMAT_SPELL_FORMATS_NAMES, SHEET_FORMAT_SPELL_FORMATS_TITLES);
    final protected DPropertyInt filteredStringFormat =         new DPropertyInt(this, "filteredStringFormat",          32770, -1);
    final protected DPropertyInt scaleConstant =                new DPropertyInt(this, "scaleConstant",                 32770, -1);
    final protected DPropertyInt scaleNumber =                  new DPropertyInt(this, "scaleNumber",                   32770, -1);
    final protected DPropertyInt spellNumberKind =              new DPropertyInt(this, "spellNumberKind",               32770, -1);
    /**
     * The one property whose storable flag beforeStore resets and may clear on every isDefault or
     * storeTaggedContent call.
     */
    final protected DPropertyInt scale =                        new DPropertyInt(this, "scale",                         32768);
    final protected DPropertyEnum decimalPoint =                new DPropertyEnum(this, "decimalPoint",                 32770, -1, null, SHEET_FORMAT_DECIMAL_POINTS_NAMES, SHEET_FORMAT_DECIMAL_POINTS_TITLES);
    final protected DPropertyEnum stringCase =                  new DPropertyEnum(this, "stringCase",                   32770, -1, null, SHEET_FORMAT_STRING_CASE_NAMES, SHEET_FORMAT_STRING_CASE_TITLES);


    final protected DPropertyString validChars =                new DPropertyString(this, "validChars",                 2097154);
    final protected DPropertyString invalidChars =              new DPropertyString(this, "invalidChars",               2097154);
    final protected DPropertyString minValue =                  new DPropertyString(this, "minValue",                   2097666, "_");
    final protected DPropertyString maxValue =                  new DPropertyString(this, "maxValue",                   2097666, "_");
    /**
     * The boolean argument of each DPropertyBool below is the value it starts with; its flag tag
     * is written and read only to record a change from that value.
     */
    final protected DPropertyBool notZero =                     new DPropertyBool(this, "notZero",                      4098, false );
    final protected DPropertyString falsePresentation =         new DPropertyString(this, "falsePresentation",          2097154);
    final protected DPropertyString truePresentation =          new DPropertyString(this, "truePresentation",           2097154);
    final protected DPropertyString template =                  new DPropertyString(this, "template",                   524290, "_");
    final protected DPropertyBool keepTailZero =                new DPropertyBool(this, "keepTailZero",                 4098, false );
    final protected DPropertyBool showWholeWord =               new DPropertyBool(this, "showWholeWord",                4098, false);
    final protected DPropertyBool thousandSeparator =           new DPropertyBool(this, "thousandSeparator",            4098, false);
    final protected DPropertyBool withSeparator =               new DPropertyBool(this, "withSeparator",                4098, false);
    final protected DPropertyBool noYear =                      new DPropertyBool(this, "noYear",                       4098, false);
    final protected DPropertyBool showInts =                    new DPropertyBool(this, "showInts",                     4098, true);
    final protected DPropertyBool showCents =                   new DPropertyBool(this, "showCents",                    4098, true);
    final protected DPropertyBool monthTwoSigns =               new DPropertyBool(this, "monthTwoSigns",                4098, true);
    final protected DPropertyBool showUnit =                    new DPropertyBool(this, "showUnit",                     4098, true);
    final protected DPropertyBool showNumber =                  new DPropertyBool(this, "showNumber",                   4098, true);
}
