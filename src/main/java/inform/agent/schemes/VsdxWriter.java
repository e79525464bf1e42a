package inform.agent.schemes;

import inform.adt.collections.DoubleDoubleMap;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
    private ZipOutputStream _zipOutputStream = null;
    private double _schemeScale = 1.0;

    private final Scheme _scheme;
    private final SchemeEngine _engine;

    public VsdxWriter(Scheme s) {
        _scheme = s;
        _engine = new SchemeEngine(_scheme);
        _engine.InitTmpProps();
        fillAllTemplates();
    }
    private int _pageLayerIndex = 0;
    private final StringBuilder _visioPagesPagesPart = new StringBuilder();
    private final StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    private final List<String> authors = new ArrayList<>();
    private final DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();
    private SchemePage _currentPage = null;

    private void fillAllTemplates() {
        fillDocPropsTemplates();
        fillContentTypesTemplate();
        fillRelsRelsTemplate();
        fillVisioCommentsTemplate();
        fillVisioWindowsTemplate();

        fillVisioDocumentTemplate();
        fillVisioRelsDocumentXmlRelsTemplate();
        fillVisioMastersRelsMastersXmlRelsTemplate();
        fillVisioMastersMastersTemplate();
        fillVisioMastersMasterTemplate();
        fillVisioPagesPageTemplate();
    }

    /**
     * Only formats 4, 5 and 6 have a mapping; every other format yields 0.
     */
    private static int pageFormatToVSDX(int f) {
        switch (f) {
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 11;
            //отсутствуют и не пишутся
            default:
                return 0;
        }
    }

    
    public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {

        // The zip stream must exist before the parts are prepared and written; the scheme is
        // parsed and its bounds computed first, because scale and page position feed the written
        // shapes.
        _zipOutputStream = new ZipOutputStream(out);
        _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

        _scheme.parse(dbMgr, true); //принудительно парсит сам себя
        _scheme.sortObjectsWithConnPoints();

        if (!_scheme.SortLayers.isEmpty()) {
            _scheme.calcSchemeBounds();
            double w = _scheme.getSchemeWidth();
            double h = _scheme.getSchemeHeight();

            // Keep the larger side within MAX_SIZE while preserving the aspect ratio; for example,
            // 4000 by 1000 gives a scale of 0.5.
            if (w > MAX_SIZE || h > MAX_SIZE) {
                if (w > h) {
                    _schemeScale = MAX_SIZE / w;
                } else {
                    _schemeScale = MAX_SIZE / h;
                }
            }

            // Move the page origin only when the scheme starts off the default A4 sheet (210 by
            // 297 mm); otherwise the default page position is kept.
            if (_scheme.getSchemeLeft() < 0 || _scheme.getSchemeLeft() > PAGE_WIDTH) {
                _posPageX = mmToInch(_scheme.getSchemeLeft());
            }

            if (_scheme.getSchemeBottom() < 0 || _scheme.getSchemeBottom() > PAGE_HEIGHT) {
                // The Y offset is measured from the top of the sheet, so the bottom is subtracted
                // from PAGE_HEIGHT before converting to inches.
                _posPageY = mmToInch(PAGE_HEIGHT - _scheme.getSchemeBottom());
            }
        }

        prepareVSDXFile();
        writeScheme();
        finishVSDXFile();
    }

    private SchemeObject getCosmeticLayer() {
        SchemeObject result = null;
        for (int layerIndex = 0; layerIndex < _scheme.SortLayers.size(); layerIndex++) {
            SchemeObject schemeLayer = _scheme.SortLayers.get(layerIndex);
            // The first cosmetic layer wins; the result is null when no layer is cosmetic.
            if (((PhxLayer) schemeLayer.BG).Cosmetic) {
                result = schemeLayer;
                break;
            }
        }

        return result;
    }

    private void writeScheme() throws Exception {

        fillPageIdHash();

        _firstPosSetted = false;

        _visioPagesPagesPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<Pages xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("xml:space=\"preserve\">");
        _visioPagesRelsPagesXmlRelsPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

        // A scheme without pages still gets one page, so the package always holds a page part.
        if (_scheme.Pages.empty()) writePage(null);
        else {
            int pgSize = _scheme.Pages.size();
            // Pages are written by their order value rather than list order; an order with no
            // matching page is skipped, and a duplicate order writes only the first match.
            for (int i = 0; i < pgSize; i++) {

                for (SchemePage currentPage : _scheme.Pages) {
                    if (i != currentPage.getOrder()) continue;

                    _currentPage = currentPage;
                    writePage(_currentPage);
                    writePageNotes(currentPage);
                    break;
                }
            }
        }
        _visioPagesRelsPagesXmlRelsPart.append("</Relationships>");
        _visioPagesPagesPart.append("</Pages>");
    }

    private void writePageNotes(SchemePage page) {
        // Page notes fall back to scheme-level notes when the page has none of its own.
        SchemePageNotes pageNotes = page.pageNotes == null ? _scheme.getPageNotes() : page.pageNotes;
        ArrayList<SchemePageNotes.SchemeNote> notes = pageNotes.getNotes();
        if (notes == null || notes.isEmpty()) return;

        processComments(notes, false);
    }

    /**
     * Each distinct non-empty user name is registered once, and its author id is its 1-based
     * position in the list, which processComments recovers with indexOf.
     */
    private void processAuthors(List<SchemePageNotes.SchemeNote> notes) {
        notes.stream()
                .filter(Objects::nonNull)
                .filter(n -> n.userName != null && !n.userName.isEmpty())
                .filter(n -> !authors.contains(n.userName))
                .forEach(n -> {
                    authors.add(n.userName);
                    // The initials are just the first character of the name; the filter guarantees
                    // the name is non-empty.
                    String initials = n.userName.substring(0, 1);
                    String authorEntry = String.format(getPageAuthorTemplate(), n.userName, initials, n.userName, authors.size());
                    _visioAuthorEntryPart.append(authorEntry);
                });
    }

    private int commentID = 1;

    private void processComments(List<SchemePageNotes.SchemeNote> notes, boolean isShape) {
        processAuthors(notes);
        for (SchemePageNotes.SchemeNote note : notes) {
            String dateFormat = VsdxUtils.doubleToDateFormat(note.dateTime);
            // For an unknown or empty author, indexOf returns -1, so authorId becomes 0.
            int authorId = authors.indexOf(note.userName) + 1;

            String commentTemplate = isShape ? getShapeCommentTemplate() : getPageCommentTemplate();
            // Page comments refer to the previous layer index, since writePage has already
            // advanced it; shape comments use the current index and shape count.
            Object[] templateArgs = isShape ?
                    new Object[]{authorId, _pageLayerIndex, _shapeCount, dateFormat, dateFormat, commentID++, note.text} :
                    new Object[]{authorId, _pageLayerIndex - 1, dateFormat, dateFormat, commentID++, note.text};

            _visioCommentEntryPart.append(String.format(commentTemplate, templateArgs));
        }

    }


    private void fillPageIdHash() {
        if (_scheme.Pages.empty()) return;

        // Page ids start from the current layer index; each page takes one index, and a page with
        // a non-white background takes one more for its background page, so pages at order 0 and 1
        // where the first has a background get indexes 0 and 2.
        int idx = _pageLayerIndex; //с первой страницы
        int pgSize = _scheme.Pages.size();
        for (int i = 0; i < pgSize; i++) {

            for (final SchemePage p : _scheme.Pages) {
                if (i != p.getOrder()) continue;

                Color bkColor = p.BkColor;
                boolean useBackgroundPage = bkColor != null && !bkColor.equals(Color.WHITE);

                //индекс страницы; страница с фоном занимает ещё один индекс
                _pageIdHashTable.put(p.getNormalizeId(), idx);

                idx++;
                if (useBackgroundPage) idx++;

                break;
            }
        }
    }

    private double getPageScaleByPageLayout(SchemePageLayout layout) {
        // Only scale type 1 uses the fixed table; any other non-zero type uses the free scale
        // factor, and type 0 or a null layout falls back to 1/25.4 (millimetres to inches at 1:1).
        if (layout != null && layout.getScalePageType() != 0) {
            if (layout.getScalePageType() == 1) {
                switch (layout.getScalePage()) {
                    case 0:
                        return 1.0 / 25400.0;
                    case 1:
                        return 1.0 / 12700.0;
                    case 2:
                        return 1.0 / 5080.0;
                    case 3:
                        return 1.0 / 2540.0;
                    case 4:
                        return 1.0 / 1270.0;
                    case 5:
                        return 1.0 / 635.0;
                    case 6:
                        return 1.0 / 508.0;
                    case 7:
                        return 1.0 / 254.0;
                    case 8:
                        return 1.0 / 127.0;
                    case 9:
                        return 1.0 / 63.5;
                    case 10:
                        return 1.0 / 50.8;
                    case 12:
                        return 1.0 / 2.54;
                    case 13:
                        return 1.0 / 1.27;
                    case 14:
                        return 1.0 / 0.508;
                    // Unlisted values, including 11, fall back to the 1:1 factor.
                    default:
                        return 1.0 / 25.4;
                }
            } else {
                double scaleFloat = layout.getScaleFloat();
                // Clamp tiny or non-positive factors so the division cannot blow up; 0 becomes
                // 1e-3, giving (1/0.001)/25.4 ≈ 39.37.
                if (scaleFloat < 1e-3) scaleFloat = 1e-3;

                return (1.0 / scaleFloat) / 25.4;
            }
        }

        return 1.0 / 25.4;
    }

    private static final double PAGE_WIDTH = 210;
    private static final double PAGE_HEIGHT = 297;
    private static final double MAX_SIZE = 2000d;

    private final StringBuilder _visioAuthorEntryPart = new StringBuilder();
    private final StringBuilder _visioCommentEntryPart = new StringBuilder();

    private double _posPageX = 4.1207350731691;
    private double _posPageY = 5.8442697003757;
    private boolean _firstPosSetted = false;
    private int _shapeCount = 6;

}
