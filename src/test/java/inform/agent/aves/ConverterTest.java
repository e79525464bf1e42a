/*
 * Tests the static Converter API of library mode. A start call returns a request id,
 * waitLocalRequest blocks until the request ends, and the state, result and error calls read it
 * until removeLocalRequest forgets the id. export builds the tagged request for content export,
 * which runs either synchronously through contentToExport or in the background through
 * startContentToExport. A request that fails keeps its error text and detail in its state instead
 * of throwing from the start call.
 */
package inform.agent.aves;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemesManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The static API of library mode. A request runs in the background and is polled by its id.
 */
class ConverterTest {

    /**
     * Process states as ints, compared with what stateLocalRequest returns.
     */
    static final int SUCCESS = LocalRequestState.ProcessState.SUCCESS.getValue();
    static final int ERROR = LocalRequestState.ProcessState.ERROR.getValue();

    /**
     * Builds an export request: an empty tag 103, the scheme bytes under tag 104 and the output
     * format under tag 102.
     */
    static byte[] export(byte[] content, int format) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(request);
        w.putEmpty(103);
        w.putRaw(104, content);
        w.putInt32(102, format);
        return request.toByteArray();
    }

    @Test
    void aDrawioFileIsImportedAndExportedByRequestId(@TempDir Path dir) throws Exception {
        // A minimal one-page diagram with a single vertex labelled Hi, so the imported scheme must
        // have exactly one shape.
        Path file = Files.writeString(dir.resolve("a.drawio"), "<mxfile><diagram name=\"P\"><mxGraphModel><root><mxCell id=\"0\"/>"
                + "<mxCell id=\"1\" parent=\"0\"/><mxCell id=\"2\" value=\"Hi\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"4\" y=\"4\""
                + " width=\"40\" height=\"20\" as=\"geometry\"/></mxCell></root></mxGraphModel></diagram></mxfile>");
        int id = Converter.startDrawioToAves(file.toString());
        Converter.waitLocalRequest(id);
        // The error detail is built only if the assertion fails.
        assertEquals(SUCCESS, Converter.stateLocalRequest(id), () -> Converter.errorDetailLocalRequest(id));
        byte[] aves = Converter.resultLocalRequest(id);
        Scheme scheme = SchemesManager.getScheme(0, aves, null, null);
        scheme.parse(null, true);
        scheme.sortObjects();
        assertEquals(1, scheme.SortShapes.size());
        // Cancelling a request that has already ended gives -2; once the id is removed, cancel
        // gives -1, as the next test checks.
        assertEquals(-2, Converter.cancelLocalRequest(id, null));
        assertEquals(0, Converter.removeLocalRequest(id));
        // After removal the id is unknown: its state is -1 and it has no result.
        assertEquals(-1, Converter.stateLocalRequest(id));
        assertNull(Converter.resultLocalRequest(id));

        String svg = new String(Converter.contentToExport(export(aves, 2)), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<path d=\"M") && svg.contains(">Hi</tspan>"), svg);
        int svgz = Converter.startContentToExport(export(aves, 8));
        Converter.waitLocalRequest(svgz);
        // Format 8 must give the same SVG gzipped: unzipped, its text equals the synchronous
        // format 2 output.
        assertEquals(svg, new String(new GZIPInputStream(new ByteArrayInputStream(Converter.resultLocalRequest(svgz))).readAllBytes(), StandardCharsets.UTF_8));
        Converter.removeLocalRequest(svgz);
    }

    @Test
    void aFailedRequestKeepsItsError(@TempDir Path dir) throws Exception {
        // A missing input file does not make the start call fail; the request ends in ERROR and
        // keeps an error text and a detail.
        int missing = Converter.startVsdxToAves(dir.resolve("missing.vsdx").toString());
        Converter.waitLocalRequest(missing);
        assertEquals(ERROR, Converter.stateLocalRequest(missing));
        assertEquals("Ошибка импорта из файла vsdx", Converter.errorTextLocalRequest(missing));
        assertTrue(Converter.errorDetailLocalRequest(missing).contains("NoSuchFileException"));
        assertNull(Converter.resultLocalRequest(missing));
        Converter.removeLocalRequest(missing);

        // Format 6 is rejected inside the background run, so the error shows up in the request's
        // state and detail rather than as an exception from the start call.
        int unknown = Converter.startContentToExport(export(new byte[] {(byte) 150, 0}, 6));
        Converter.waitLocalRequest(unknown);
        assertEquals(ERROR, Converter.stateLocalRequest(unknown));
        assertTrue(Converter.errorDetailLocalRequest(unknown).contains("Неизвестный формат(6)"));
        Converter.removeLocalRequest(unknown);
        assertEquals(-1, Converter.cancelLocalRequest(unknown, null));
    }
}
