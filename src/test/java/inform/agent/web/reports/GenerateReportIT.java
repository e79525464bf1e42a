package inform.agent.web.reports;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;
import inform.agent.db.TestData;
import inform.agent.web.WebClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Request 200: client reports (a document the client built) and server reports (a web
 * report node's band) through the document model and every generator; a web report
 * opened in the browser asks for its parameters.
 */
class GenerateReportIT {

    interface Body {
        void write(TaggedWriter w) throws Exception;
    }

    static byte[] tagged(Body body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        body.write(w);
        w.flush();
        return out.toByteArray();
    }

    static void text(TaggedWriter w, String text) throws Exception {
        w.putInt32(1, 7);
        w.putRaw(202, tagged(t -> t.putString(40, text)));
    }

    static void cell(TaggedWriter row, boolean begin, int col, int colSpan, String text) throws Exception {
        if (begin)
            row.putEmpty(39);
        row.putRaw(40, tagged(c -> {
            c.putInt32(46, col);
            c.putInt32(41, colSpan);
            c.putInt32(42, 1);
            c.putDouble(53, col * 40);
            c.putDouble(5, colSpan == 2 ? 100 : 40 + col * 20);
            c.putEmpty(40);
            c.putRaw(202, tagged(m -> { m.putDouble(1, 1); m.putDouble(2, 1); m.putDouble(3, 0.5); m.putDouble(4, 0.5); }));
            c.putEmpty(39);
            text(c, text);
        }));
    }

    static final byte[] PNG;

    static {
        try {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            PNG = png.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As a client sends it: a section with a title, a subtitle, a picture, a table whose first row
     * spans both columns and has filter buttons, whose last row has one begin marker for its cells as a stored row has,
     * and no begin marker of its own, as a stored table has one for all its rows,
     * a footer for all its pages, then a second section.
     */
    static byte[] clientDocument() throws Exception {
        byte[] section = tagged(s -> {
            s.putRaw(40, tagged(m -> { m.putDouble(1, 20); m.putDouble(2, 10); m.putDouble(3, 15); m.putDouble(4, 15); }));
            s.putRaw(62, tagged(w -> { w.putDouble(1, 40); w.putDouble(1, 60); }));
            s.putEmpty(39);
            s.putInt32(1, 3);
            s.putRaw(202, tagged(p -> { p.putEmpty(39); text(p, "Заголовок отчёта"); }));
            s.putInt32(1, 3);
            s.putRaw(202, tagged(p -> { p.putDouble(43, 25.4); p.putEmpty(39); text(p, "Подзаголовок"); }));
            s.putInt32(1, 3);
            s.putRaw(202, tagged(p -> { p.putEmpty(39); p.putInt32(1, 8); p.putRaw(202, tagged(i -> { i.putInt32(48, 7); i.putRaw(43, PNG); })); }));
            s.putInt32(1, 4);
            s.putRaw(202, tagged(t -> {
                t.putRaw(42, tagged(c -> { c.putDouble(5, 40); c.putDouble(5, 60); }));
                for (int r = 0; r < 4; r++) {
                    int row = r;
                    // the last row comes after the marker of the row before, as a stored table
                    // has one marker for all its rows
                    if (row < 3)
                        t.putEmpty(39);
                    t.putRaw(40, tagged(w -> {
                        w.putDouble(41, 6);
                        // the first row gets filter buttons
                        if (row == 0)
                            w.putEmpty(44);
                        if (row == 0)
                            cell(w, true, 0, 2, "Итоги");
                        else
                            for (int c = 0; c < 2; c++)
                                cell(w, row < 3 || c == 0, c, 1, "ячейка " + row + c);
                    }));
                }
            }));
        });
        byte[] footer = tagged(s -> { s.putEmpty(39); s.putInt32(1, 3); s.putRaw(202, tagged(p -> { p.putEmpty(39); text(p, "Подвал страницы"); })); });
        byte[] second = tagged(s -> { s.putEmpty(39); s.putInt32(1, 3); s.putRaw(202, tagged(p -> { p.putEmpty(39); text(p, "Второй раздел"); })); });
        return tagged(d -> { d.putRaw(40, section); d.putInt32(52, 6); d.putRaw(40, footer); d.putInt32(52, 0); d.putRaw(40, second); });
    }

    static double addReportNode(TestClient client) throws Exception {
        TaggedReader added = client.request(2, 0, w -> { w.putInt32(2, 54); w.putAnsi(4, "report" + System.nanoTime()); });
        assertTrue(added.next());
        return added.getDouble();
    }

    static Map<Integer, byte[]> tags(TaggedReader r) throws Exception {
        Map<Integer, byte[]> tags = new HashMap<>();
        while (r.next())
            tags.put(r.getCurrentTag(), r.getRaw());
        return tags;
    }

    /** The entry of a zip, or with a name ending in '/' the names of the entries in that folder. */
    static String zipEntry(byte[] zip, String name) throws Exception {
        Path file = Files.createTempFile("report", ".zip");
        Files.write(file, zip);
        StringBuilder names = new StringBuilder();
        try (ZipFile in = new ZipFile(file.toFile())) {
            for (ZipEntry e : Collections.list(in.entries()))
                if (e.getName().equals(name) && !name.endsWith("/"))
                    return new String(in.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                else if (e.getName().startsWith(name) && !e.isDirectory())
                    names.append(e.getName()).append(' ');
        } finally {
            Files.delete(file);
        }
        return name.endsWith("/") ? names.toString() : fail(name + " missing");
    }

    /** The text a person sees in each format. */
    static String textOf(int format, byte[] file) throws Exception {
        switch (format) {
            case 1: case 4: return new String(file, Charset.forName("cp1251"));
            case 2:
                try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(file))) {
                    StringBuilder s = new StringBuilder();
                    for (Sheet sheet : book) {
                        s.append(sheet.getMergedRegions()).append(sheet.getFooter().getLeft());
                        sheet.forEach(row -> row.forEach(c -> s.append(' ').append(c.getAddress()).append('=').append(new DataFormatter(Locale.US).formatCellValue(c))));
                    }
                    return s.toString();
                }
            case 3:
                try (XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file)))) {
                    return x.getText();
                }
            case 5:
                try (var pdf = Loader.loadPDF(file)) {
                    return new PDFTextStripper().getText(pdf);
                }
            default: return zipEntry(file, "content.xml");
        }
    }

    @Test
    void clientReportIsRenderedInEveryFormat() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double node = addReportNode(client);
            byte[] document = clientDocument();
            for (int format = 1; format <= 7; format++) {
                int f = format;
                Map<Integer, byte[]> result = tags(client.request(200, node, w -> { w.putRaw(2, document); w.putInt32(3, f); w.putEmpty(4); }));
                String text = textOf(format, result.get(140));
                for (String s : new String[] {"Заголовок отчёта", "Итоги", "ячейка 10", "ячейка 21", "ячейка 31", "Второй раздел"})
                    assertTrue(text.contains(s), format + ": " + s + " in " + text);
                // the footer goes to every page of the formats that have pages
                if (format != 1 && format != 4)
                    assertTrue((format < 6 ? text : zipEntry(result.get(140), "styles.xml")).contains("Подвал страницы"), format + ": footer");
                assertTrue(new String(result.get(142), Charset.forName("cp1251")).startsWith("Total server time: "));
                // the picture: sent beside the HTML, embedded in the other formats but TXT
                String[] media = {null, null, "xl/media/", "word/media/", null, null, "media/", "pictures/"};
                if (media[format] != null)
                    assertFalse(zipEntry(result.get(140), media[format]).isEmpty(), format + ": picture");
                switch (format) {
                    case 1:
                        assertArrayEquals(PNG, result.get(141));
                        assertTrue(text.contains("<img src=\"files/0\""), text);
                        assertTrue(text.contains("<td class='c0' colspan='2'>"), text);
                        break;
                    case 5:
                        try (var pdf = Loader.loadPDF(result.get(140))) {
                            assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "PDF picture");
                        }
                        break;
                    case 2: assertTrue(text.contains("[A4:B4]") && text.contains("A5=ячейка 10") && text.contains("B6=ячейка 21"), text); break;
                    case 7:
                        assertTrue(text.contains("table:number-columns-spanned=\"2\" office:value-type=\"string\"><text:p>Итоги"), text);
                        // the picture is placed below the 25.4 mm high paragraph
                        assertTrue(text.contains("svg:y=\"1.0in\""), text);
                        // the rows from the one with filter buttons are a database range
                        assertTrue(text.contains("table:display-filter-buttons=\"true\" table:target-range-address=\"'Лист1'.A4:'Лист1'.B7\""), text);
                        break;
                }
            }
        }
    }

    @Test
    void pageNumbersWithoutAFooterAndABackgroundReachEveryPage() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double node = addReportNode(client);
            double image = WebClient.node(client, 14, 0, "background" + System.nanoTime(), PNG);
            // numbers in the footer of a section with no footer, a background and three pages of lines
            byte[] document = tagged(d -> d.putRaw(40, tagged(s -> {
                s.putRaw(41, tagged(p -> { p.putBool(1, true); p.putInt32(2, 1); p.putBool(4, true); p.putString(7, "Страница "); }));
                s.putRaw(59, tagged(b -> { b.putDouble(1, 10); b.putDouble(2, 10); b.putDouble(3, 30); b.putDouble(4, 15); b.putDouble(5, image); }));
                s.putEmpty(39);
                for (int i = 0; i < 300; i++) {
                    s.putInt32(1, 3);
                    s.putRaw(202, tagged(p -> { p.putEmpty(39); text(p, "строка"); }));
                }
            })));
            byte[] docx = tags(client.request(200, node, w -> { w.putRaw(2, document); w.putInt32(3, 3); w.putEmpty(4); })).get(140);
            assertTrue(zipEntry(docx, "word/footer1.xml").contains("Страница "), zipEntry(docx, "word/"));
            try (var pdf = Loader.loadPDF(tags(client.request(200, node, w -> { w.putRaw(2, document); w.putInt32(3, 5); w.putEmpty(4); })).get(140))) {
                assertEquals(3, pdf.getNumberOfPages());
                for (var page : pdf.getPages())
                    assertTrue(page.getResources().getXObjectNames().iterator().hasNext(), "background on every page");
            }
        }
    }

    @Test
    void serverReportIsBuiltFromTheBandOfItsNode() throws Exception {
        byte[] band = tagged(b -> {
            b.putInt32(1, 1); b.putInt32(2, 1); b.putInt32(3, 0);
            b.putRaw(202, tagged(p -> {
                p.putInt32(1, 2); p.putInt32(2, 9); p.putInt32(3, 0);
                p.putRaw(202, tagged(l -> l.putAnsi(40, "Текст метки")));
                // a field showing the expression 2 + 3 * 4 - 1
                p.putInt32(1, 3); p.putInt32(2, 2); p.putInt32(3, 0);
                p.putRaw(202, tagged(f -> f.putRaw(46, tagged(e -> {
                    double[] values = {2, 3, 4, 1};
                    int[] operations = {0, 2, 1};
                    for (int i = 0; i < values.length; i++) {
                        int v = i;
                        e.putInt32(1, 2);
                        e.putRaw(202, tagged(t -> t.putDouble(17, values[v])));
                        if (i < operations.length) {
                            e.putInt32(1, 6);
                            e.putRaw(202, tagged(t -> t.putInt32(4, operations[v])));
                        }
                    }
                }))));
            }));
        });
        try (TestClient client = TestClient.admin()) {
            double node = addReportNode(client);
            for (String init : new String[] {"missing", "init"}) {
                byte[] content = tagged(c -> { c.putAnsi(11, "function init() { }"); c.putAnsi(13, init); c.putEmpty(14); c.putRaw(202, band); });
                assertNotNull(client.send(11, node, content), client.requestError);
                if (init.equals("missing")) {
                    // onInitialize names a function the script does not declare
                    assertNull(client.send(200, node, new byte[0]));
                    assertTrue(client.requestError.contains("missing"), client.requestError);
                }
            }
            for (int format = 1; format <= 7; format++) {
                int f = format;
                Map<Integer, byte[]> result = tags(client.request(200, node, w -> w.putInt32(3, f)));
                String text = textOf(format, result.get(140)).replaceAll("<[^>]+>", "");
                assertTrue(text.contains("Текст метки13"), format + ": " + text);
                assertFalse(result.containsKey(142), "profiling is for client reports");
            }
            // without a format, and with one out of 1..7, the document itself is returned
            for (int format : new int[] {0, 9}) {
                Map<Integer, byte[]> stored = tags(client.request(200, node, w -> { if (format > 0) w.putInt32(3, format); }));
                assertFalse(stored.containsKey(140));
                assertTrue(stored.containsKey(7) && stored.containsKey(39));
                assertTrue(new String(stored.get(40), Charset.forName("cp1251")).contains("Текст метки"));
            }
        }
    }

    /** A control of a band, a table, a row or a cell: id, type, options, then its body. */
    static void control(TaggedWriter w, int id, int type, Body body) throws Exception {
        w.putInt32(1, id); w.putInt32(2, type); w.putInt32(3, 0);
        w.putRaw(202, tagged(body));
    }

    /** A table (control type 3) with columns of the widths, a negative one suppress-blank, then its rows. */
    static void table(TaggedWriter band, int id, double[] widths, Body rows) throws Exception {
        control(band, id, 3, t -> {
            t.putEmpty(40);
            t.putRaw(202, tagged(cs -> {
                for (int i = 0; i < widths.length; i++) {
                    int k = i;
                    cs.putInt32(1, id * 10 + k); cs.putInt32(3, 0);
                    cs.putRaw(202, tagged(c -> { c.putDouble(2, Math.abs(widths[k])); if (widths[k] < 0) c.putEmpty(45); }));
                }
            }));
            rows.write(t);
        });
    }

    /** A cell of a row at the column, spanning colSpan columns and rowSpan rows. */
    static void cell(TaggedWriter row, int id, int col, int colSpan, int rowSpan, Body more) throws Exception {
        control(row, id, 0, c -> { c.putInt32(40, col); c.putInt32(41, colSpan); c.putInt32(42, rowSpan); more.write(c); });
    }

    /** A float shown with thousands separators and two decimals (format 601 and its options). */
    static void amount(TaggedWriter cell) throws Exception {
        cell.putInt32(45, 2); cell.putInt32(43, 601);
        cell.putRaw(44, tagged(o -> { o.putEmpty(96); o.putEmpty(97); o.putInt32(100, 2); }));
    }

    static final int DS = 501;

    /**
     * A server report of a table of static rows (a header over both columns, a cell two rows high,
     * the expression 1000 + 163, a row with a cell in the second column only) and a table whose
     * row shows the records of the table node through the datasource DS, grouped by KIND with the
     * AMOUNT of a group summed, the sums of next rows with an equal first AMOUNT merged (down merge
     * key) and a blank suppress-blank column; a last cell shows the expression, which may name a
     * field the table lacks.
     */
    static byte[] tableReport(double table, Body expression) throws Exception {
        byte[] band = tagged(b -> {
            table(b, 10, new double[] {40, 60}, t -> {
                control(t, 11, 0, r -> cell(r, 111, 0, 2, 1, c -> c.putString(49, "Заголовок таблицы")));
                control(t, 12, 0, r -> { cell(r, 121, 0, 1, 2, c -> c.putString(49, "Слева")); cell(r, 122, 1, 1, 1, c -> c.putString(49, "Справа")); });
                control(t, 13, 0, r -> cell(r, 131, 1, 1, 1, c -> { amount(c); c.putRaw(85, tagged(expression)); }));
                control(t, 14, 0, r -> cell(r, 141, 1, 1, 1, c -> c.putString(49, "Справа2")));
            });
            table(b, 20, new double[] {40, 60, -30}, t -> {
                control(t, 21, 0, r -> { cell(r, 211, 0, 1, 1, c -> c.putString(49, "Регион")); cell(r, 212, 1, 1, 1, c -> c.putString(49, "Сумма")); });
                control(t, 22, 0, r -> {
                    r.putInt32(81, 0);
                    r.putRaw(202, tagged(k -> { k.putInt32(1, DS); k.putRaw(2, TestData.le(1)); }));
                    cell(r, 221, 0, 1, 1, c -> { c.putInt32(81, DS); c.putRaw(82, TestData.le(1)); });
                    cell(r, 222, 1, 1, 1, c -> { c.putInt32(81, DS); c.putRaw(82, TestData.le(2)); amount(c); c.putEmpty(84); c.putRaw(202, tagged(f -> f.putInt32(1, 1)));
                        c.putInt32(83, 0); c.putRaw(202, tagged(k -> { k.putInt32(1, DS); k.putRaw(2, TestData.le(2)); })); });
                    cell(r, 223, 2, 1, 1, c -> {});
                });
            });
        });
        byte[] datasource = tagged(d -> { d.putAnsi(20, "sales"); d.putEmpty(40); d.putDouble(151, table); });
        return tagged(c -> {
            c.putEmpty(12);
            c.putRaw(202, tagged(cs -> {
                cs.putRaw(2, ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(1102).putInt(DS).array());
                cs.putRaw(202, datasource);
            }));
            c.putEmpty(14);
            c.putRaw(202, band);
        });
    }

    @Test
    void tablesGiveTheirRowsWithValuesSpansAndGroups() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = TestData.table(client, 2, "REPORT_SALES", "{id:1, rawName:\"KIND\", type:3, size:20}, {id:2, rawName:\"AMOUNT\", type:2}");
            String[] kinds = {"north", "south", "north", "west"};
            double[] amounts = {1000, 2.5, 234.5, 2.5};
            assertNull(TestData.commit(client, 2, w -> {
                w.putDouble(5, table);
                for (int i = 0; i < kinds.length; i++) {
                    int k = i;
                    TestData.append(w, k + 1, f -> { f.putInt32(4, 1); f.putAnsi(13, kinds[k]); f.putInt32(4, 2); f.putDouble(12, amounts[k]); });
                }
            }));
            double node = addReportNode(client);
            Body sum = e -> {
                e.putInt32(1, 2); e.putRaw(202, tagged(v -> v.putDouble(17, 1000)));
                e.putInt32(1, 6); e.putRaw(202, tagged(o -> o.putInt32(4, 0)));
                e.putInt32(1, 2); e.putRaw(202, tagged(v -> v.putDouble(17, 163)));
            };
            assertNotNull(client.send(11, node, tableReport(table, sum)), client.requestError);
            String html = textOf(1, tags(client.request(200, node, w -> w.putInt32(3, 1))).get(140)).replaceAll("<span[^>]*>|</span>", "");
            for (String s : new String[] {"colspan='2'> Заголовок таблицы<", "rowspan='2'> Слева<", "> Справа<", "> 1 163.00<",
                    "> north<", "> 1 234.50<", "> south<", "rowspan='2'> 2.50<", "> west<"})
                assertTrue(html.contains(s), s + " in " + html);
            // the two records of north are one row
            assertEquals(1, html.split("> north<", -1).length - 1, html);
            // the blank column is hidden
            assertEquals(4, html.split("<col ", -1).length - 1, html);
            // the first column of the last row of the first table is an empty cell
            assertTrue(html.matches("(?s).*</td><td[^>]*> Справа2<.*"), html);
            assertTrue(textOf(4, tags(client.request(200, node, w -> w.putInt32(3, 4))).get(140)).contains("Справа2"));
            String xlsx = textOf(2, tags(client.request(200, node, w -> w.putInt32(3, 2))).get(140));
            for (String s : new String[] {"[A1:B1]", "[A2:A3]", "[B7:B8]", "A1=Заголовок таблицы", "A2=Слева", "B3=1,163.00", "B4=Справа2", "A6=north B6=1,234.50", "A7=south B7=2.50"})
                assertTrue(xlsx.contains(s), s + " in " + xlsx);
            // B8 is merged into B7, and no column C has the blank cells
            assertTrue(xlsx.endsWith(" A8=west B8="), xlsx);
            // roundTo(-2.7) rounds to the nearest whole number
            assertNotNull(client.send(11, node, tableReport(table, e -> {
                e.putInt32(1, 5); e.putRaw(202, tagged(f -> f.putInt32(6, 0)));
                e.putInt32(1, 7); e.putRaw(202, tagged(b -> b.putInt32(5, 0)));
                e.putInt32(1, 2); e.putRaw(202, tagged(v -> v.putDouble(17, -2.7)));
                e.putInt32(1, 7); e.putRaw(202, tagged(b -> b.putInt32(5, 1)));
            })), client.requestError);
            html = textOf(1, tags(client.request(200, node, w -> w.putInt32(3, 1))).get(140)).replaceAll("<span[^>]*>|</span>", "");
            assertTrue(html.contains("> -3.00<"), html);
            // max(min(7, ()), ()): an empty argument is skipped
            assertNotNull(client.send(11, node, tableReport(table, e -> {
                for (int fn : new int[] {1, 2}) {
                    e.putInt32(1, 5); e.putRaw(202, tagged(f -> f.putInt32(6, fn)));
                    e.putInt32(1, 7); e.putRaw(202, tagged(b -> b.putInt32(5, 0)));
                }
                e.putInt32(1, 2); e.putRaw(202, tagged(v -> v.putDouble(17, 7)));
                for (int i = 0; i < 2; i++)
                    for (int symbol : new int[] {2, 0, 1, 1})
                        { e.putInt32(1, 7); e.putRaw(202, tagged(b -> b.putInt32(5, symbol))); }
            })), client.requestError);
            html = textOf(1, tags(client.request(200, node, w -> w.putInt32(3, 1))).get(140)).replaceAll("<span[^>]*>|</span>", "");
            assertTrue(html.contains("> 7.00<"), html);
            // an expression with a field the table does not have
            assertNotNull(client.send(11, node, tableReport(table, e -> { e.putInt32(1, 1); e.putRaw(202, tagged(f -> { f.putInt32(12, DS); f.putInt32(13, 9); })); })));
            assertNull(client.send(200, node, new byte[0]));
            assertTrue(client.requestError.contains("Поле [9] источника"), client.requestError);
        }
    }

    @Test
    void webReportAsksForItsParametersAndIsBuiltWithTheValuesSent() throws Exception {
        // a band with a field of parameter 1 (the parameters' datasource is -1)
        byte[] band = tagged(b -> {
            b.putInt32(1, 1); b.putInt32(2, 1); b.putInt32(3, 0);
            b.putRaw(202, tagged(p -> {
                p.putInt32(1, 3); p.putInt32(2, 2); p.putInt32(3, 0);
                p.putRaw(202, tagged(f -> f.putRaw(46, tagged(e -> { e.putInt32(1, 1); e.putRaw(202, tagged(t -> { t.putInt32(12, -1); t.putInt32(13, 1); })); }))));
            }));
        });
        // parameter 1: a required string, ignored until given
        byte[] parameters = tagged(l -> { l.putRaw(1, new byte[] {1, 0, 0, 0, 3, 0, 0, 0}); l.putAnsi(2, "City"); l.putEmpty(22); l.putEmpty(23); l.putEmpty(7); });
        double node, slow;
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_report", "secret", "salt0003");
            node = WebClient.node(admin, 54, 0, "web_params", tagged(c -> {
                c.putInt32(15, 1);
                c.putEmpty(14); c.putRaw(202, band);
                c.putEmpty(152); c.putRaw(202, tagged(d -> { d.putEmpty(0x99); d.putRaw(202, parameters); }));
            }));
            // a report whose build takes 3 s, of a label in a band
            slow = WebClient.node(admin, 54, 0, "web_slow", tagged(c -> {
                c.putAnsi(11, "function init() { var t = new Date().getTime(); while (new Date().getTime() - t < 3000); }");
                c.putAnsi(13, "init"); c.putEmpty(14);
                c.putRaw(202, tagged(b -> control(b, 1, 1, p -> control(p, 2, 9, l -> l.putAnsi(40, "Текст отчёта")))));
            }));
        }
        WebClient web = new WebClient();
        web.login("web_report", "secret");
        String page = web.get("/node/" + (long) node).body();
        assertTrue(page.contains("<title>web_params</title>") && page.contains("new P.P(P.STR,\"City\",'@1',true,false)"), page);
        // the page sends @id=JSON value back to its own address
        String report = web.get("/node/" + (long) node + "?@1=" + URLEncoder.encode("\"Tver\"", StandardCharsets.UTF_8)).body();
        assertTrue(report.contains("Tver"), report);

        // with the default output (0) the page that polls the build comes before the build is done
        for (boolean cancel : new boolean[] {true, false}) {
            String async = web.get("/node/" + (long) slow).body();
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("/async/(\\w+)'").matcher(async);
            assertTrue(id.find(), async);
            String state = web.get("/async/" + id.group(1) + (cancel ? "?cancel" : "")).body();
            assertEquals(cancel ? "{\"error\":\"Отменено\",\"changes\":[]}" : "{\"state\":\"RUNNING\",\"changes\":[]}", state);
            if (!cancel)
                assertTrue(web.get("/node/" + (long) slow + "/async/" + id.group(1) + "/web_slow.html").body().contains("Текст отчёта"));
        }
    }

    @Test
    void clientPdfOrXlsxGoesThroughThePostProcessingModule() throws Exception {
        String module = "//#region SERVER PARAMETERS\nconst parameters = [MtdServer.parameter({id: 1, name: 'file', dataType: 'blob', returning: true})];\n"
                + "//#endregion SERVER PARAMETERS\n//#region SERVER COMPONENTS\nconst components = [];\n//#endregion SERVER COMPONENTS\n"
                + "//#region SERVER PROPS\nconst serverModule = MtdServer.serverModule({onExecute: 'run'});\n//#endregion SERVER PROPS\n"
                + "//#region SERVER SCRIPT\nfunction run() { var b = parameters.file.asBinary; b.seek(b.size); b.writeByte(33); parameters.file.asBinary = b; }\n"
                + "//#endregion SERVER SCRIPT\n";
        try (TestClient client = TestClient.admin()) {
            double node = addReportNode(client);
            TaggedReader added = client.request(2, 0, w -> { w.putInt32(2, 47); w.putAnsi(4, "postprocess" + System.nanoTime()); });
            assertTrue(added.next());
            double moduleId = added.getDouble();
            assertNotNull(client.send(573, moduleId, module.getBytes(StandardCharsets.UTF_8)), client.requestError);
            byte[] document = clientDocument();
            for (int format : new int[] {5, 1}) {
                Map<Integer, byte[]> result = tags(client.request(200, node, w -> { w.putRaw(2, document); w.putInt32(3, format); w.putEmpty(4); w.putDouble(5, moduleId); w.putAnsi(6, "file"); }));
                String file = new String(result.get(140), StandardCharsets.ISO_8859_1);
                // the module appended a '!' to the PDF; HTML is not handed to it
                assertTrue(format == 5 ? file.endsWith("%%EOF\n!") : file.trim().endsWith("</html>"), file.substring(file.length() - 10));
            }
        }
    }
}
