/*
 * Checks the agent's scheme conversions end to end through SchemeClient. A scheme is either stored
 * in a node with 502 and exported with 561 by node id, or sent as content. importFile posts a file
 * under tag 104 with its format under 105 to 566, and exportContent posts content to 561 after an
 * empty tag 103. The import answers with scheme content that can go straight back into an export,
 * and most formats are round-tripped that way. Results are checked through shapes, through the
 * scheme model after parse and sortObjects, or with PDFBox, POI and the zip and gzip streams; one
 * test runs two more agents, one serving conversions for the other.
 */
package inform.agent.schemes;

import static inform.agent.schemes.SchemeClient.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Import (566) and export (561) of schemes, each format made by an export and read
 * back by the import; Excel to a diagram table (576). Export 7 through the conversion service (567)
 * of a second agent.
 */
class SchemeConvertIT {

    /**
     * One page: cell 2 is a rounded vertex labelled Hello, cell 3 an ellipse and cell 4 an edge
     * from 2 to 3. The tests edit this text to build their other cases.
     */
    static final String DRAWIO = "<mxfile><diagram name=\"P1\"><mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
            + "<mxCell id=\"2\" value=\"Hello\" style=\"rounded=1;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"40\" y=\"40\" width=\"120\" height=\"60\" as=\"geometry\"/></mxCell>"
            + "<mxCell id=\"3\" style=\"ellipse;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"240\" y=\"40\" width=\"80\" height=\"80\" as=\"geometry\"/></mxCell>"
            + "<mxCell id=\"4\" edge=\"1\" parent=\"1\" source=\"2\" target=\"3\"><mxGeometry relative=\"1\" as=\"geometry\"/></mxCell>"
            + "</root></mxGraphModel></diagram></mxfile>";

    static byte[] importFile(SchemeClient c, int format, byte[] file) throws Exception {
        return c.request(566, 0, w -> { w.putRaw(104, file); w.putInt32(105, format); });
    }

    static byte[] exportContent(SchemeClient c, int format, byte[] content) throws Exception {
        return c.request(561, 0, w -> { w.putEmpty(103); w.putRaw(104, content); w.putInt32(102, format); });
    }

    /** A placeable WMF of 100 x 50 points holding one rectangle. */
    static byte[] wmf() {
        // The 80 bytes fill exactly: a 22-byte placeable header, an 18-byte standard header, two
        // 10-byte window records, a 14-byte rectangle record and the 6-byte end record.
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 100).putShort((short) 50).putShort((short) 72).putInt(0);
        short checksum = 0;
        // The placeable header's checksum is the XOR of the ten 16-bit words before it, read back
        // from the buffer by absolute index.
        for (int i = 0; i < 20; i += 2)
            checksum ^= b.getShort(i);
        b.putShort(checksum);
        // 29 is the size in 16-bit words of the 58 bytes after the placeable header; 7 is the size
        // of the largest record, the rectangle.
        b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(29).putShort((short) 0).putInt(7).putShort((short) 0);
        // Each record opens with its own size in words, its six-byte header included: 5 for two
        // parameters, 7 for four and 3 for the end record.
        b.putInt(5).putShort((short) 0x20B).putShort((short) 0).putShort((short) 0);        // window origin
        b.putInt(5).putShort((short) 0x20C).putShort((short) 50).putShort((short) 100);     // window extent
        b.putInt(7).putShort((short) 0x41B).putShort((short) 40).putShort((short) 90).putShort((short) 10).putShort((short) 10);
        b.putInt(3).putShort((short) 0);
        return b.array();
    }

    @Test
    void aStoredSchemeIsExportedToEveryFormat() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            double node = c.addNode(26, "scheme-export");
            c.request(502, node, w -> {
                w.putInt32(11, 0);
                command(w, 2, 1, 204, 0, 1, layer(1).asBinary());
                command(w, 2, 2, 214, 0, 2, rect(2, 1, 10, 10, 50, 30).asBinary());
            });
            // Sixteen slots let each format number index its own output; formats that are not
            // exported leave their slots null.
            byte[][] out = new byte[16][];
            for (int f : new int[] {0, 1, 2, 3, 4, 5, 8, 14, 15})
                out[f] = c.request(561, node, w -> w.putInt32(102, f));

            assertEquals(List.of("Rectangle"), shapes(out[0]));
            // ISO-8859-1 maps each byte to one char, so the DXF text is checked as sent, down to
            // the closing EOF with CR LF.
            String dxf = new String(out[1], StandardCharsets.ISO_8859_1);
            assertTrue(dxf.contains("ENTITIES") && dxf.contains("LWPOLYLINE") && dxf.endsWith("EOF\r\n"), dxf);
            String svg = new String(out[2], StandardCharsets.UTF_8);
            assertTrue(svg.contains("viewBox=\"10 10 40.1563 20.1563\"") && svg.contains("<g inkscape:label=\"L1\">")
                    && svg.contains("d=\"M10 10 L50 10 L50 30 L10 30 Z\""), svg);
            // Format 8 is the SVG gzipped, so once unpacked it must equal the output of format 2.
            assertEquals(svg, new String(new GZIPInputStream(new ByteArrayInputStream(out[8])).readAllBytes(), StandardCharsets.UTF_8));
            try (var pdf = Loader.loadPDF(out[3])) {
                assertEquals(1, pdf.getNumberOfPages());
            }
            // The MIF output is tagged: tag 1 holds the layer name and tag 2 the drawing text in
            // Cp1251. Y is negated there, so the rectangle 10,10 to 50,30 becomes RECT 10.0 -10.0
            // 50.0 -30.0.
            TaggedReader mif = new TaggedReader(out[4]);
            assertEquals("L1", mif.getString(1));
            assertTrue(new String(mif.getRaw(2), "Cp1251").contains("RECT 10.0 -10.0 50.0 -30.0"));
            // The first entry of the ODF package is mimetype, and its bytes give the document
            // type.
            try (ZipInputStream odg = new ZipInputStream(new ByteArrayInputStream(out[14]))) {
                assertEquals("mimetype", odg.getNextEntry().getName());
                assertEquals("application/vnd.oasis.opendocument.graphics", new String(odg.readAllBytes()));
            }
            // each file is read back by the import of its format
            assertEquals(List.of("Rectangle"), shapes(importFile(c, 1, out[5])));
            assertEquals(List.of("Polygon"), shapes(importFile(c, 14, out[14])));
            assertEquals(List.of("Polygon"), shapes(importFile(c, 16, out[15])));

            // An unknown format gets a null answer and an error that names the number.
            assertNull(c.send(561, node, w -> w.putInt32(102, 9)));
            assertTrue(c.error.startsWith("Неизвестный формат(9)"), c.error);
        }
    }

    /** The page contents of a PDF. */
    static byte[] pdfContent(byte[] pdf) throws Exception {
        // Only the content stream of page 0 is returned, so comparisons cover its drawing
        // operators alone.
        try (var doc = Loader.loadPDF(pdf)) {
            return doc.getPage(0).getContents().readAllBytes();
        }
    }

    @Test
    void anExportLeavesAFixedScaleShapeAsStored() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            // a block scaled twice in X, and inside it a rectangle that keeps its own X scale
            Rectangle fixed = rect(3, 1, -10, -5, 10, 5);
            fixed.OrgX = fixed.OrgY = 0;
            fixed.FixScaleX = true;
            fixed.TransProps = new TransformProps();
            GraphicBlock block = new GraphicBlock();
            block.ID = 2;
            block.LayerID = 1;
            block.Objects = new ArrayList<>(List.of(fixed));
            block.TransProps = new TransformProps();
            block.TransProps.ScaleX = 2;
            // The block's box, 40 to 60 by 45 to 55, is its -10..10 by -5..5 extent around the
            // origin 50,50, unscaled.
            block.OrgX = block.OrgY = 50;
            block.Left = 40;
            block.Top = 45;
            block.Right = 60;
            block.Bottom = 55;
            block.MinPtX = -10;
            block.MinPtY = -5;
            block.MaxPtX = 10;
            block.MaxPtY = 5;
            double node = c.addNode(26, "scheme-fixed-scale");
            c.request(502, node, w -> {
                w.putInt32(11, 0);
                command(w, 2, 1, 204, 0, 1, layer(1).asBinary());
                command(w, 2, 2, 202, 0, 2, block.asBinary());
            });
            // the stored scheme is exported again as it was the first time
            String svg = new String(c.request(561, node, w -> w.putInt32(102, 2)), StandardCharsets.UTF_8);
            assertEquals(svg, new String(c.request(561, node, w -> w.putInt32(102, 2)), StandardCharsets.UTF_8));
            byte[] pdf = pdfContent(c.request(561, node, w -> w.putInt32(102, 3)));
            assertArrayEquals(pdf, pdfContent(c.request(561, node, w -> w.putInt32(102, 3))));
        }
    }

    /** The zipped files of a document, with the text replaced in each. */
    static byte[] replace(byte[] zip, String text, String by) throws Exception {
        java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
        // Each entry is read whole, decoded as UTF-8, edited and written under the same name into
        // a new archive; the loop's update step closes each entry after it is written.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream out = new ZipOutputStream(result)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; out.closeEntry()) {
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(text, by).getBytes(StandardCharsets.UTF_8));
            }
        }
        return result.toByteArray();
    }

    @Test
    void drawioWmfAndAvesAreImported() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            // Import 23 reads the mxfile and lists the edge last, as a Polyline.
            byte[] drawio = importFile(c, 23, DRAWIO.getBytes(StandardCharsets.UTF_8));
            assertEquals(List.of("Rectangle Hello", "Ellipse", "Polyline"), shapes(drawio));
            // exported from the imported content and read back: ODF has no text inside a shape
            assertEquals(List.of("Rectangle Hello", "Ellipse", "Polyline"), shapes(importFile(c, 1, exportContent(c, 5, drawio))));
            // the shapes' style sheet has a Character section with no rows, and it and its parent name each other
            String styles = "</DocumentSheet><StyleSheets><StyleSheet ID=\"3\" LineStyle=\"4\" FillStyle=\"4\" TextStyle=\"4\"><Section N=\"Character\"/></StyleSheet>"
                    + "<StyleSheet ID=\"4\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\"/></StyleSheets>";
            // The replacement puts a StyleSheets block just after DocumentSheet; the import has to
            // finish and give the same three shapes.
            assertEquals(List.of("Rectangle Hello", "Ellipse", "Polyline"), shapes(importFile(c, 1, replace(exportContent(c, 5, drawio), "</DocumentSheet>", styles))));
            // The ODF import gives the label as a separate Paragraph after the first Polygon.
            List<String> odf = List.of("Polygon", "Paragraph Hello", "Polygon", "Polyline");
            assertEquals(odf, shapes(importFile(c, 14, exportContent(c, 14, drawio))));
            assertEquals(odf, shapes(importFile(c, 16, exportContent(c, 15, drawio))));
            // a shape placed by a translate in inches lands where svg:x and svg:y in cm put it
            byte[] inches = replace(exportContent(c, 14, drawio), "svg:x=\"1.016cm\" svg:y=\"1.016cm\"", "draw:transform=\"translate (0.4in 0.4in)\"");
            assertEquals(new String(exportContent(c, 2, importFile(c, 14, exportContent(c, 14, drawio))), StandardCharsets.UTF_8),
                    new String(exportContent(c, 2, importFile(c, 14, inches)), StandardCharsets.UTF_8));

            // a second page with the first page's ids and no line: its shapes are joined to nothing
            String page2 = DRAWIO.substring(DRAWIO.indexOf("<diagram"), DRAWIO.indexOf("</mxfile>")).replace("P1", "P2")
                    .replaceAll("<mxCell id=\"4\".*?</mxCell>", "");
            Scheme pages = SchemesManager.getScheme(0, importFile(c, 23, DRAWIO.replace("</mxfile>", page2 + "</mxfile>").getBytes(StandardCharsets.UTF_8)), null, null);
            pages.parse(null, true);
            pages.sortObjects();
            List<String> joined = new ArrayList<>();
            for (SchemeObject o : pages.SortShapes)
                joined.add(o.BG.getClass().getSimpleName() + (o.BG.DynamicGluePoint != null && o.BG.DynamicGluePoint.joinId != 0 ? " joined" : ""));
            assertEquals(List.of("Rectangle joined", "Ellipse joined", "Polyline", "Rectangle", "Ellipse"), joined);

            // a label with a comment in its html, bold text over two lines and a blank row between two breaks
            String label = DRAWIO.replace("value=\"Hello\"", "value=\"&lt;b&gt;a&lt;!-- c --&gt;b&#10;c&lt;/b&gt;&lt;br&gt;&lt;br&gt;d\"");
            Scheme labels = SchemesManager.getScheme(0, importFile(c, 23, label.getBytes(StandardCharsets.UTF_8)), null, null);
            labels.parse(null, true);
            labels.sortObjects();
            StringBuilder lines = new StringBuilder();
            for (Object line : labels.SortShapes.get(0).BG.EmbeddedText.Lines) {
                for (RectTextLine.PartTextLine part : ((RectTextLine) line).getParts())
                    lines.append(part.getText()).append(part.getFontStyle());
                lines.append('|');
            }
            assertEquals("a1b1|c1||d0|", lines.toString());

            // a stencil path with no fill keeps its outline (the stand-in library in src/test/resources)
            Scheme stencil = SchemesManager.getScheme(0, importFile(c, 23, DRAWIO.replace("ellipse;", "shape=mxgraph.test.t.box;").getBytes(StandardCharsets.UTF_8)), null, null);
            stencil.parse(null, true);
            stencil.sortObjects();
            // Element 1 of the sorted shapes is the stencil's block, and the check reads the
            // PenPattern of the Polyline that is its first object.
            assertEquals(0, ((Polyline) ((GraphicBlock) stencil.SortShapes.get(1).BG).Objects.get(0)).PenPattern);

            // the draw.io shape library is not in the tree (README)
            assertNull(c.send(566, 0, w -> { w.putRaw(104, DRAWIO.replace("ellipse;", "triangle;").getBytes(StandardCharsets.UTF_8)); w.putInt32(105, 23); }));
            assertTrue(c.error.contains("shapes.js"), c.error);

            // the metafile is drawn at 96 dpi: 100 x 50 points give a picture of 133 x 67 pixels
            byte[] picture = importFile(c, 4, wmf());
            assertEquals(List.of("PhxImage"), shapes(picture));
            String svg = new String(exportContent(c, 2, picture), StandardCharsets.UTF_8);
            // 100 points at 96/72 give 133.3, so 133 pixels wide; 50 points give 66.7, so 67 high.
            // The picture is embedded as a PNG data URI.
            assertTrue(svg.contains("width=\"133\" height=\"67\"") && svg.contains("data:image/png;base64,"), svg);
            // Import format 0 of the scheme content answers with an empty array.
            assertEquals(0, importFile(c, 0, drawio).length);
        }
    }

    @Test
    void export7GoesThroughTheConversionServiceOfASecondAgent() throws Exception {
        // B: the conversion service, with the stand-in converter at its RootPath
        Path b = Files.createTempDirectory("agentB");
        // COPY_ATTRIBUTES keeps the script's file attributes on the copy that takes the
        // converter's name.
        Files.copy(Path.of("stubs/converter_service.sh"), b.resolve("converter_service.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        Process agentB = TestAgent.launch(b, TestAgent.settings() + "\nRootPath=.\nbuiltInServiceUser=true\n");
        int portB = TestAgent.clientPort(b, agentB);
        Path a = Files.createTempDirectory("agentA");
        // Agent A's conversion service settings point at B's client port.
        Process agentA = TestAgent.launch(a, TestAgent.settings()
                + "\nconversionServiceHost=localhost\nconversionServicePort=" + portB + "\nconversionServiceAgent=agent\n");
        try (SchemeClient c = new SchemeClient(TestAgent.clientPort(a, agentA))) {
            byte[] drawio = importFile(c, 23, DRAWIO.getBytes(StandardCharsets.UTF_8));
            // the stand-in converts nothing: B's converter gives back the VSDX that A made
            assertEquals(List.of("Rectangle Hello", "Ellipse", "Polyline"), shapes(importFile(c, 1, exportContent(c, 7, drawio))));
            // a converter that writes its switch: B converts VSDX to VSD for export 7
            Files.writeString(b.resolve("converter_service.exe"), "#!/bin/sh\nprintf %s \"$1\" > \"$3\"\n");
            assertEquals("--vsd", new String(exportContent(c, 7, drawio), StandardCharsets.UTF_8));

            // waitFor returns only once B's process has exited, so the next export meets a closed
            // port and fails with a refused connection.
            agentB.destroy();
            agentB.waitFor();
            assertNull(c.send(561, 0, w -> { w.putEmpty(103); w.putRaw(104, drawio); w.putInt32(102, 7); }));
            assertTrue(c.error.contains("Connection refused"), c.error);
        }
    }

    /**
     * The caption is the name followed by ?, and the dictionary entries are appended in the order
     * given.
     */
    static PrimParam param(String name, int type, String value, String... dict) {
        PrimParam p = new PrimParam();
        p.Name = name;
        p.Caption = name + "?";
        p.Type = type;
        p.Value = value;
        p.Dict.addAll(List.of(dict));
        return p;
    }

    /**
     * Each parameter becomes name/caption/type/value followed by the dictionary list and a space;
     * for example, Kind with dictionary A, B gives Kind/Kind?/1/B[A, B].
     */
    static String params(List<PrimParam> params) {
        StringBuilder s = new StringBuilder();
        for (PrimParam p : params)
            s.append(p.Name).append('/').append(p.Caption).append('/').append(p.Type).append('/').append(p.Value).append(p.Dict).append(' ');
        return s.toString();
    }

    @Test
    void libraryPrimitivesTravelThroughVisioMastersAndStencils() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            // a library node (27) with one primitive: a block of a rectangle, with two parameters
            GraphicBlock block = new GraphicBlock();
            block.Objects = new ArrayList<>(List.of(rect(1, 0, -10, -5, 10, 5)));
            block.MinPtX = -10;
            block.MinPtY = -5;
            block.MaxPtX = 10;
            block.MaxPtY = 5;
            Primitive prim = new Primitive();
            prim.setID(3);
            prim.BG = block;
            prim.PrimParams.add(param("Kind", 1, "B", "A", "B"));
            prim.PrimParams.add(param("Qty", 2, "3"));
            PrimLibrary library = new PrimLibrary(0);
            // The insert below reaches this primitive through the library node and SourceID 3, the
            // id set above.
            library.Primitives.put(prim.key(), prim);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(content);
            library.store(w);
            double libraryNode = c.addNode(27, "scheme-library");
            // The library, written through TaggedWriter, is stored as the content of the type 27
            // node with request 11.
            assertNotNull(c.send(11, libraryNode, content.toByteArray()), () -> c.error);

            // a scheme that refers to the library (object 104) and inserts the primitive (207)
            double node = c.addNode(26, "scheme-insert");
            PhxGraphicInsert insert = new PhxGraphicInsert();
            insert.ID = 5;
            insert.LayerID = 1;
            insert.LibID = libraryNode;
            insert.SourceID = 3;
            insert.OrgX = 20;
            insert.OrgY = 20;
            insert.Left = 10;
            insert.Top = 15;
            insert.Right = 30;
            insert.Bottom = 25;
            insert.MaxPtX = insert.MaxPtY = 5;
            insert.MinPtX = insert.MinPtY = -5;
            c.request(502, node, r -> {
                r.putInt32(11, 0);
                command(r, 2, 1, 204, 0, 1, layer(1).asBinary());
                // The payload of the library reference is the library node id as an 8-byte
                // little-endian double.
                command(r, 2, 4, 104, 0, 2, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(libraryNode).array());
                command(r, 2, 5, 207, 0, 3, insert.asBinary());
            });
            // The primitive's rectangle is drawn in the insert's box: Left 10, Top 15, Right 30,
            // Bottom 25.
            assertTrue(new String(c.request(561, node, r -> r.putInt32(102, 2))).contains("d=\"M10 15 L30 15 L30 25 L10 25 Z\""));

            // the primitive becomes a Visio master with its parameters as shape data
            byte[] vsdx = c.request(561, node, r -> r.putInt32(102, 5));
            String expected = "Kind/Kind?/1/B[A, B] Qty/Qty?/2/3[] ";
            Scheme scheme = SchemesManager.getScheme(0, importFile(c, 1, vsdx), null, null);
            scheme.parse(null, true);
            scheme.sortObjects();
            assertEquals(expected, params(((GraphicBlock) scheme.SortShapes.get(0).BG).BlockParams));
            // Import format 3 of the same file gives a stencil of exactly one tagged item, which
            // parses as a Primitive with the same parameters.
            TaggedReader stencil = new TaggedReader(importFile(c, 3, vsdx));
            assertTrue(stencil.next());
            Primitive master = new Primitive();
            master.parse(new SchemeParser(), stencil.getStreamReader());
            assertEquals(expected, params(master.PrimParams));
            assertFalse(stencil.next());
        }
    }

    @Test
    void anExcelSheetBecomesADiagramTable() throws Exception {
        try (SchemeClient c = new SchemeClient(); XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // The first row gives the column names; each later row holds one string and one
            // number.
            Object[][] cells = {{"Name", "Qty"}, {"a", 1.5}, {"b", 2.0}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < 2; j++)
                    if (cells[i][j] instanceof String)
                        row.createCell(j).setCellValue((String) cells[i][j]);
                    else
                        row.createCell(j).setCellValue((Double) cells[i][j]);
            }
            java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
            book.write(xlsx);
            DiagramTable table = new DiagramTable();
            // The answer is a BLOB that blobToDiagramTable reads into the table.
            DiagramTable.blobToDiagramTable(table, c.request(576, 0, w -> w.putRaw(1, xlsx.toByteArray())));
            StringBuilder s = new StringBuilder();
            for (DiagramTable.DiagramColumn col : table.Columns) {
                s.append(col.Name).append(col.ValueType).append(':');
                for (DiagramTable.DiagramValue v : col.Values)
                    s.append(' ').append(v.ValueType == DiagramTable.COLUMN_TYPE_STRING ? v.StrValue : String.valueOf(v.NumValue));
                s.append(';');
            }
            // Each column shows its name and ValueType, then its values: StrValue for string
            // columns and NumValue otherwise, so 1.5 and 2.0.
            assertEquals("Name5: a b;Qty3: 1.5 2.0;", s.toString());

            // Replaces the Qty header with the number 7, so the header row no longer holds only
            // strings.
            sheet.getRow(0).createCell(1).setCellValue(7);
            xlsx.reset();
            book.write(xlsx);
            assertNull(c.send(576, 0, w -> w.putRaw(1, xlsx.toByteArray())));
            assertTrue(c.error.contains("name isn't a string"), c.error);
        }
    }
}
