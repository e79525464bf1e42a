package inform.agent.schemes;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
	
    private int convertFillPattern( int fillPattern ) {
        // Both gradient fields are reset on every call, so a fill pattern that is not a gradient
        // never inherits the direction or angle of the previous shape; callers must read them
        // after this call.
        _fillGradientDir = 0;
        _fillGradientAngle = 0;

        // Codes 1 to 67 map to solid or hatch patterns and several source codes share one result;
        // codes from 10002 up are gradients that return 1 and set an angle or direction as a side
        // effect.
        switch ( fillPattern ) {
            case 1: return 0;
            case 2: return 4;
            case 3: return 3;
            case 4: return 2;
            case 5: return 5;
            case 6: return 7;
            case 7: return 6;
            case 8: return 8;
            case 9: return 8;
            case 10: return 8;
            case 11: return 9;
            case 12: return 10;
            case 13: return 11;
            case 14: return 12;
            case 15: return 6;
            case 16: return 6;
            case 17: return 19;
            case 18: return 13;
            case 19: return 19;
            case 20: return 7;
            case 21: return 7;
            case 22: return 20;
            case 23: return 14;
            case 24: return 14;
            case 25: return 2;
            case 26: return 2;
            case 27: return 22;
            case 28: return 16;
            case 29: return 16;
            case 30: return 5;
            case 31: return 5;
            case 32: return 21;
            case 33: return 15;
            case 34: return 15;
            case 35: return 3;
            case 36: return 3;
            case 37: return 23;
            case 38: return 23;
            case 39: return 23;
            case 40: return 24;
            case 41: return 24;
            case 42: return 24;
            case 43: return 17;
            case 44: return 17;
            case 45: return 17;
            case 46: return 17;
            case 47: return 4;
            case 48: return 12;
            case 49: return 12;
            case 50: return 4;
            case 51: return 4;
            case 52: return 4;
            case 53: return 4;
            case 54: return 23;
            case 55: return 18;
            case 56: return 23;
            case 57: return 4;
            case 58: return 4;
            case 59: return 12;
            case 60: return 4;
            case 61: return 4;
            case 62: return 4;
            case 63: return 4;
            case 64: return 4;
            case 65: return 4;
            case 66: return 12;
            case 67: return 3;
            // Gradient angles are in radians; for example 10005 gives 3π/4, about 2.356.
            case 10002:
                _fillGradientAngle = Math.PI;
                return 1;
            case 10003:
            case 10013:
            case 10014:
                _fillGradientAngle = Math.PI / 2;
                return 1;
            case 10004:
                _fillGradientAngle = 3.0 * Math.PI / 2;
                return 1;
            case 10005:
                _fillGradientAngle = 3.0 * Math.PI / 4;
                return 1;
            case 10006:
            case 10015:
            case 10016:
                _fillGradientAngle = 7.0 * Math.PI / 4;
                return 1;
            case 10007:
                _fillGradientAngle = 5.0 * Math.PI / 4;
                return 1;
            case 10008:
            case 10017:
            case 10018:
                _fillGradientAngle = Math.PI / 4;
                return 1;
            // These two codes set a direction of 10 and leave the angle at zero.
            case 10019:
            case 10020:
                _fillGradientDir = 10;
                return 1;
            // Unknown codes, including 0 and negatives, fall back to 1 with no gradient set.
            default:
                return 1;
        }
    }

    private static int convertLinePattern( int linePattern ) {
        switch ( linePattern ) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 10;
            case 3:
                return 11;
            case 4:
                return 12;
            default:
                // Codes above 1000 map to 1 and any other unlisted code, negatives included, maps
                // to 0.
                return (linePattern > 1000) ? 1 : 0;
        }
    }

    /**
     * Converts millimetres to inches at 25.4 mm per inch; 210 mm gives about 8.268.
     */
    private static double mmToInch( double mm ) {
        return mm / 25.4;
    }

    private ZipOutputStream _zipOutputStream = null;
    private SchemePage _currentPage = null;

    private double _schemeScale = 1.0;
    private double _scaleFloat = 1.0;
    private boolean _isHidden = false;
    private double _currentHeadingId = 0.0;
    private byte _currentHeadingEdge = 0;

    /**
     * Lower bound used for widths and heights so that no dimension is written as exactly zero.
     */
    private static final double MIN_WIDTH_HEIGHT = 0.00001;
    private double _pageWidth = DEFAULT_PAGE_WIDTH;
    private double _pageHeight = DEFAULT_PAGE_HEIGHT;
    private double _posPageX = DEFAULT_VIEW_CENTER_X;
    private double _posPageY = DEFAULT_VIEW_CENTER_Y;
    private double _posPageXFirst = DEFAULT_VIEW_CENTER_X;
    private double _posPageYFirst = DEFAULT_VIEW_CENTER_Y;
    private double offsetPosX;
    private double offsetPosY;
    private boolean _firstPosSetted = false;
    private int _fillGradientDir = 0;
    private double _fillGradientAngle = 0.0;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private boolean _useContentTypeMaster = false;
    /**
     * Shape ids start at 6, so ids below that are never handed out by this counter.
     */
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    private int commentID = 1;
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;

    GraphicBlock _primBlock = null;
    private int _pageLayerIndex = 0;
    private double _currentPageId = 0.0f;
    private String _printSettingsStr = "";
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";
    private String _heightStrDef = "";
    private String _beginXYEndXYDef = "";
    private StringBuilder _connectionsPart = new StringBuilder();
    private boolean _isConnection = false;
    private boolean _isDynamicLine = false;

    private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _contentTypesTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioCommentsTemplate = new StringBuilder();
    private final StringBuilder _visioWindowsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _contentTypeMastersPart = new StringBuilder();
    private final StringBuilder _contentTypePagePart = new StringBuilder();
    private final StringBuilder _visioPagesPagesPart = new StringBuilder();
    private final StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    private final StringBuilder _visioAuthorEntryPart = new StringBuilder();
    private final StringBuilder _visioCommentEntryPart = new StringBuilder();
    /**
     * Unlike the final builders above, these can be replaced with a fresh builder, for example per
     * page or per master.
     */
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    
    /**
     * Keyed by a double id; the _used flags are cleared by resetAllUsedMasterHashEntries so each
     * page can track its own master usage.
     */
    private final HashMap<Double, MasterHashEntry> _hashTable = new HashMap<Double, MasterHashEntry>();
    private final List<String> authors = new ArrayList<String>();

    /**
     * Clears only the _used flag; ids, relationship indexes and target names are kept across
     * pages.
     */
    private void resetAllUsedMasterHashEntries() {
        for (Map.Entry<Double, MasterHashEntry> entry : _hashTable.entrySet()) {
            MasterHashEntry value = entry.getValue();
            value._used = false;
        }
    }

    private final HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<Double, ConnPointHashEntry>();
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
    private final DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();
    private final List<VSDXItem> _pageList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _pageXmlRelsList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _mediaList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _masterList = new ArrayList<VSDXItem>();

    private static final String SHAPE_MASTER_GROUP_FOOTER_TEMPLATE = "</Shapes></Shape>";
    private static final String BEGIN_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrowSize\"/>";
    private static final String END_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrowSize\"/>";
    private static final String BEGIN_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrow\"/>";
    private static final String END_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrow\"/>";
    private static final String DBL_CLICK_EVENT_TEMPLATE = "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>";
    private static final String HIDE_TEXT_TEMPLATE = "<Cell V=\"1\" N=\"HideText\"/>";
    private static final String TXTBGND_COLOR_TEMPLATE = "<Cell N=\"TextBkgnd\" V=\"%s\"/>";

    private static final int MASTER_BASE_INDEX = 0;
    /**
     * Media items are numbered from this base and masters from MASTER_BASE_INDEX, so the two index
     * ranges do not overlap while masters stay below 100000.
     */
    private static final int MEDIA_BASE_INDEX = 100000;
    /**
     * These equal 210 by 297 mm in inches, the same conversion mmToInch does.
     */
    private static final double DEFAULT_PAGE_WIDTH = 8.26771653543307;
    private static final double DEFAULT_PAGE_HEIGHT = 11.69291338582677;
    private static final double DEFAULT_VIEW_CENTER_X = 4.1207350731691;
    private static final double DEFAULT_VIEW_CENTER_Y = 5.84426970037570;
    /**
     * Negative sentinel id, apart from the zero used for the current page and heading ids.
     */
    private static final double DYNAMIC_LINE_ID = -1000.0;

    /**
     * Arc kinds: open arc, sector closed through the centre, and chord closed by a straight
     * segment.
     */
    private static final int ptArc = 0;
    private static final int ptSector = 1;
    private static final int ptChord = 2;

    private static final double DEFAULT_LINE_JUMP_FACTOR = 0.6667;
    private final int DEFAULT_LINE_JUMP_CODE = 5;
    
    private ServerSideHost stateHost;
	
	private static class Sides {
        double SideX;
        double SideY;

        public Sides( double[] Points ) {
            if ( Points == null ) {
                SideX = 0.0;
                SideY = 0.0;

                return;
            }

            // Fewer than two coordinate pairs give no extent, so both sides stay zero; an
            // odd-length array with at least four values would index past the end in the loop
            // below.
            if ( Points.length / 2 < 2 ) {
                SideX = 0.0;
                SideY = 0.0;

                return;
            }

            double xmin, ymin;
            double xmax, ymax;
            xmin = Points[0];
            ymin = Points[1];
            xmax = Points[0];
            ymax = Points[1];

            // The loop reads Points[i + 1], so the array is expected to hold x,y pairs of even
            // length.
            for ( int i = 0; i < Points.length; i += 2 ) {
                if ( xmin > Points[i] )
                    xmin = Points[i];
                if ( xmax < Points[i] )
                    xmax = Points[i];
                if ( ymin > Points[i + 1] )
                    ymin = Points[i + 1];
                if ( ymax < Points[i + 1] )
                    ymax = Points[i + 1];
            }

            SideX = xmax - xmin;
            // SideY is ymin minus ymax, so it is zero or negative whenever at least two points are
            // read; SideX is always zero or positive.
            SideY = ymin - ymax;
        }
    }
	
    private static class ConnPointHashEntry {
        public ConnPointHashEntry( int shapeId, int connectionId ) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }

        public int _shapeId;
        public int _connectionId;
    }

    /**
     * _masterIdStart is kept alongside _masterId, and _relIndex is the relationship index that
     * points at _targetName.
     */
    private static class MasterHashEntry {
        public MasterHashEntry( int masterId, int masterIdStart, int relIndex, String targetName ) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }

        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;
    }
	
	/**
	 * A named byte payload, used for page, relationship, media and master entries.
	 */
	private static class VSDXItem {
        public VSDXItem() {
        }

        public String _name = null;
        public byte[] _bytes = null;
    }
	
	/**
	 * The N fields hold numeric values and the matching String fields hold the text written out;
	 * the FStr fields hold formula text for the same cells.
	 */
	private static class ShapeStyle {
        public ShapeStyle() {
        }

        double pinXN = 0;
        double pinYN = 0;
        double locPinXN = 0;
        double locPinYN = 0;
        double locPinXOffsetN = 0;
        double locPinYOffsetN = 0;
        double widthN = 0;
        double heightN = 0;

        String pinX = null;
        String pinY = null;
        String width = null;
        String height = null;
        String locPinX = null;
        String locPinY = null;
        String angle = null;
        String pColor = null;
        String bkColor = null;
        String color = null;
        String fontColor = null;
        String lineWeight = null;
        String linePattern = null;
        int lineCap = 0;
        String fillPattern = null;

        String transparent = null;
        String transparentBorder = null;
        String fillGradientDir = null;
        String fillGradientAngle = null;
        String fillGradientEnabled = null;
        String colorRowIX0 = null;
        String colorRowIX1 = null;
        String colorRowIX2 = null;
        String stopPositionIX1 = null;
        String noFill = null;

        String pinXFStr = null;
        String pinYFStr = null;
        String widthFStr = null;
        String heightFStr = null;
        String locPinXFStr = null;
        String locPinYFStr = null;
    }

	public void setStateHost(ServerSideHost host) {
		this.stateHost = host;
	}
    
	/**
	 * All state reporting is optional; with no host set, these methods do nothing.
	 */
	private void putStateCaption(String caption) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateCaption(caption);
	}

	private void putStateText(String value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateText(value);
	}
	
	private void putStateInstruction(String value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateInstruction(value);
	}
	
	/**
	 * Unlike the other reporters, logging swallows any host failure and only records it, so a
	 * failed log line never aborts the export.
	 */
	private void putStateLog(String value) {
		if (this.stateHost == null) {
			return;
		}
		
		try {
			this.stateHost.putRequestStateLog(value);
		}
		catch (Exception ex) {
			Core.logger.error("", ex);
		}
	}
    
	private void putStateProgressMin(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressMin(value);
	}
	
	private void putStateProgressMax(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressMax(value);
	}
	
	private void putStateProgressPosition(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressPosition(value);
	}
}
