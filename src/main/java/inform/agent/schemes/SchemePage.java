package inform.agent.schemes;

import inform.adt.collections.DoubleHash;

import java.awt.Color;

/**
 * Описание страницы схемы: ее границы в координатах схемы, параметры
 * печатной разметки и диапазон печатных листов, покрывающих страницу.
 */
public class SchemePage implements DoubleHash.Entry {

    public double SchemePageLeft = 0; // левая граница страницы
    public double SchemePageTop = 0; // верхняя граница страницы
    public double SchemePageRight = 0; // правая граница страницы
    public double SchemePageBottom = 0; // нижняя граница страницы
    public double SchemePageWidth = 0;   // ширина страницы
    public double SchemePageHeight = 0;  // высота страницы
    protected double basePageX;             // смещение координ. начала отсчета
    protected double basePageY;             // страницы по осям X и Y
    protected double pageScale = 1;      // масштаб перевода в формат документа

    /**
     * Also the hash key; it cannot change after construction.
     */
    private final double id;              // системный идентификатор страницы
    /**
     * Sheet range set by calcPageDimensions: i1 inclusive, i2 exclusive, in sheet units from the
     * base point.
     */
    protected int i1x, i1y, i2x, i2y;
    private String caption; // заголовок вкладки
    private int order;      // текущий порядок
    public Color BkColor = Color.WHITE;                //цвет подложки страницы
    protected SchemePageLayout pageLayout = null;      // описание формата страницы
    public SchemePageNotes pageNotes = null;           // дополнительный текст
    public double backPageId = -1;                   // номер страницы, фоновой для данной
    public boolean isBackPage = false;               // страница является фоновой

    public static double DEF_PAGE_ID = 1; //системный идентификатор страницы в дефолтном состоянии

    // параметры скачков линий
    private static final double DEFAULT_LINE_JUMP_SIZE = 2.0;
    public static final int LINE_JUMP_TYPE_NONE = 0;
    public static final int LINE_JUMP_TYPE_ARC = 1; //дуга
    public static final int LINE_JUMP_TYPE_SQUARE = 2;
    public static final int LINE_JUMP_TYPE_2SIDES = 3;
    public static final int LINE_JUMP_TYPE_3SIDES = 4;
    public static final int LINE_JUMP_TYPE_4SIDES = 5;
    public static final int LINE_JUMP_TYPE_5SIDES = 6;
    public static final int LINE_JUMP_TYPE_6SIDES = 7;
    public static final int LINE_JUMP_TYPE_7SIDES = 8;

    public boolean LineJumpEnable = false;
    public double LineJumpSize = DEFAULT_LINE_JUMP_SIZE;
    public int LineJumpType = LINE_JUMP_TYPE_ARC;


    public SchemePage(double id, int order) {
        super();
        this.id = id;
        this.order = order;
    }

    public double getId() {
        return id;
    }

    /**
     * Для дефолтной страницы возвращает 0
     * @return нормализованный id закладки схемы
     */
    public double getNormalizeId() {
        // The default page id is reported as 0, so callers see 0 instead of DEF_PAGE_ID.
        return (id == DEF_PAGE_ID) ? 0 : id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int value) {
        order = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String value) {
        caption = value;
    }

    /**
     * Вычисляет диапазон печатных листов (i1x..i2x, i1y..i2y), покрывающих
     * границы страницы схемы.
     *
     * @param xPageLayoutSettings страничный формат
     * @param schemeScale масштаб документа
     */
    public void calcPageDimensions(SchemePageLayout xPageLayoutSettings, double schemeScale) {
        pageLayout = xPageLayoutSettings;
        pageScale = schemeScale;
        double dist, distP;
        double stepX = pageLayout.getPagePrintWidth()*schemeScale;
        double stepY = pageLayout.getPagePrintHeight()*schemeScale;
        double XY_TOLERANCE = 1.0e-8;

        // A zero or negative printable size leaves the previous sheet range unchanged, though the
        // layout and scale are already stored.
        if ((stepX <= 0) || (stepY <= 0)) {return;}

        // Without an active layout the base point keeps its previous value, which starts at 0.
        getBasePageXY();
        //---выясняем границы для X
        dist = SchemePageLeft - basePageX;
        // Rounding the absolute value to the nearest integer, restoring the sign and then
        // decrementing when that overshoots gives a floor. Example with step 100: left -150 gives
        // -2; left 250 rounds to 3, 300 > 250, so the result is 2.
        i1x = (int) ( Math.abs(dist) / stepX + 0.5);
        if (dist<0) {i1x*=-1;}
        distP = i1x *stepX;
        // A boundary within 1e-8 of a sheet edge is treated as lying on it, so float noise does
        // not add a sheet.
        if (Math.abs(dist-distP)>=XY_TOLERANCE) {
            if (distP> dist) { i1x--;}
        }
        dist = SchemePageTop - basePageY;
        i1y = (int) ( Math.abs(dist) / stepY + 0.5);
        if (dist<0) {i1y*=-1;}
        distP = i1y *stepY;
        if (Math.abs(dist-distP)>=XY_TOLERANCE) {
            if (distP> dist) { i1y--;}
        }
        // Example with step 100: right 300 lands exactly on an edge, so i2x becomes 2 and then 3
        // after the final increment, with no extra empty sheet.
        dist = SchemePageRight - basePageX;
        i2x = (int) (Math.abs(dist) / stepX + 0.5);
        if (dist<0) {i2x*=-1;}
        distP = i2x *stepX;
        if (Math.abs(dist-distP)>=XY_TOLERANCE) {
            if (distP> dist) { i2x--;}
        }
        else {
            //попали в правую границу
            i2x--;
            // Keeps at least one sheet when the page has zero width on a sheet edge.
            if (i2x<i1x) {i2x = i1x;}
        }
        dist = SchemePageBottom - basePageY;
        i2y = (int) ( Math.abs(dist) / stepY + 0.5);
        if (dist<0) {i2y*=-1;}
        distP = i2y *stepY;
        if (Math.abs(dist-distP)>=XY_TOLERANCE) {
            if (distP> dist) { i2y--;}
        }
        else {
            //попали в нижнюю границу
            i2y--;
            if (i2y<i1y) {i2y = i1y;}
        }
       
        //Правая и нижняя границы диапазона листов - не включительно
        i2x++; i2y++;

    }

    private void getBasePageXY() {
        if (this.usePageLayoutSettings()) {
            basePageX = pageLayout.getLeftField();
            // Y is negated because the top margin is measured downward from the origin.
            basePageY = -pageLayout.getTopField();
        }

    }

    /**
     * @return задан ли активный страничный формат
     */
    public boolean usePageLayoutSettings() {
        return ((pageLayout != null) && (pageLayout.getActive()));
    }

    public int getPageHeight() {
        if (pageLayout == null) { return 0;}
        int       y          = (i2y - i1y);
        int      height      = pageLayout.getHeight();
        int  tbField         =(pageLayout.getBottomField() + pageLayout.getTopField());
        // Overlapping margins between adjacent sheets are counted once. Example: height 297,
        // fields 10+10, two sheets: 594-20 = 574, times the scale.
        return (int)((height*y - tbField*(y-1))     * this.pageScale);

    }

    public int getPageWidth() {
        if (pageLayout == null) { return 0;}
        int       x  = (i2x - i1x);
        int  width   = pageLayout.getWidth();
        int  lrField = (pageLayout.getLeftField() + pageLayout.getRightField());
        // Example: width 210, fields 10+10, two sheets: 420-20 = 400, times the scale. This
        // returns 0 without a layout, even if the range is set.
        return (int)((width*x - lrField*(x-1))     * this.pageScale);

    }

    public int getPageLeft() {
        if (pageLayout == null) { return 0;}
        double originX = pageLayout.getWidth()*i1x;
        double fieldsX = pageLayout.getLeftField() + pageLayout.getRightField();
        // Each sheet step shrinks by the left and right fields.
        if (i1x!=0) originX -=  fieldsX*i1x;
        return (int)( originX * this.pageScale);

    }

    public int getPageTop() {
        if (pageLayout == null) { return 0;}
        double originY = pageLayout.getHeight()*i1y;
        double fieldsY = pageLayout.getTopField() + pageLayout.getBottomField();
        // The top field is subtracted twice on top of the per-sheet field reduction.
        originY -= pageLayout.getTopField()*2;
        if (i1y!=0) originY -=  fieldsY*i1y;



        return (int) (originY * this.pageScale);

    }

    public boolean noShapes() {
        // All four bounds at 0 are taken to mean the page has no shapes; a real page exactly at
        // the origin reads the same.
        return ((SchemePageLeft == 0) &&  (SchemePageRight == 0) && (SchemePageBottom == 0) && (SchemePageTop == 0));
    }

    /**
     *
     * @return идентификатор страницы как ключ хеша
     */

    @Override
    public double key() {
        return id;
    }


    /**
     * Scale indexes from 1:1000 to 50:1 in order; the values are positions, not ratios.
     */
    public static final int sp1to1000 = 0;
    public static final int sp1to500  = 1;
    public static final int sp1to200  = 2;
    public static final int sp1to100  = 3;
    public static final int sp1to50   = 4;
    public static final int sp1to25   = 5;
    public static final int sp1to20   = 6;
    public static final int sp1to10   = 7;
    public static final int sp1to5    = 8;
    public static final int sp1to2_5  = 9;
    public static final int sp1to2    = 10;
    public static final int sp1to1    = 11;
    public static final int sp10to1   = 12;
    public static final int sp20to1   = 13;
    public static final int sp50to1   = 14;
}
