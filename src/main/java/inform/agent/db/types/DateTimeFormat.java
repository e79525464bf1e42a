package inform.agent.db.types;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Варианты определения формата
 * для конвертации дат и времени
 * <p/>
 * TODO свободный формат на DateFormat
 */
public enum DateTimeFormat {
    DD_MM_YYYY(401, "dd.MM.yyyy"),
    MM_YYYY(402, "MM.yyyy"),
    YYYY(403, "yyyy"),
    HH_mm(404, "HH:mm"),
    HH_mm_SS(405, "HH:mm:ss"),
    DD_MM_YYYY_HH_mm(406, "dd.MM.yyyy HH:mm"),
    HH(407, "HH"),
    DD(408, "dd"),
    DD_MM(409, "dd.MM"),
    DD_MM_YYYY_HH_mm_SS(410, "dd.MM.yyyy HH:mm:ss"),
    /**
     * Shares the MM.yyyy pattern with MM_YYYY; only the id tells them apart.
     */
    QUARTER_YYYY(411, "MM.yyyy");


    private int id;

    private String pattern;

    private DateFormat formatter;

    private DateTimeFormat(int id, String pattern) {
        this.id = id;
        this.pattern = pattern;
    }

    /**
     * Unknown ids fall back to DD_MM_YYYY instead of failing.
     */
    public static DateTimeFormat getFormatById(int id) {
        for (DateTimeFormat formatType : DateTimeFormat.values()) {
            if (formatType.id == id)
                return formatType;
        }

        return DD_MM_YYYY;
    }

    /**
     * TODO отказаться идеологически
     * формат на уровне вызова форматирования
     * @deprecated не использовать
     */
    @Deprecated
    public DateFormat getFormatter() {

        // The formatter is created lazily and each caller receives its own copy;
        // SimpleDateFormat keeps mutable state.
        if (null == formatter)
            formatter = new SimpleDateFormat(this.pattern);

        return (DateFormat) formatter.clone();
    }
}
