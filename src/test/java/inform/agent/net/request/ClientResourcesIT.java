/*
 * Checks how files reach the client. Requests 69 and 110 serve update and renewal files, and only
 * from the patch folder. Request 568 takes help topics from a nested zip inside the client's
 * package, and request 557 serves fonts, joining the ini files. Requests 563 and 564 give icons
 * and their list, and request 85 is also checked. The tests write their files under the agent's
 * run folder before connecting, and they decode the tagged replies into "tag=value" strings for
 * comparison.
 */
package inform.agent.net.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;
import inform.agent.VersionInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The client's distribution and resources: update and renewal files, help topics, fonts and
 * icons; and the obsolete request 85.
 */
class ClientResourcesIT {

    /**
     * Encodes the tags written by body into a byte array.
     */
    static byte[] content(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        body.write(w);
        w.flush();
        return out.toByteArray();
    }

    /** The chunks of a file sent back to back. */
    static byte[] download(TestClient client, int code, TestClient.TaggedWriterBody body) throws Exception {
        List<byte[]> chunks = client.send(code, 0, content(body));
        assertNotNull(chunks, client.requestError);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks)
            all.write(chunk);
        return all.toByteArray();
    }

    /** The reply as text: each tag and its value; kinds.charAt(tag) is 'i' for an int, 'r' for raw bytes. */
    static List<String> reply(TaggedReader r, String kinds) throws Exception {
        List<String> tags = new ArrayList<>();
        while (r.next()) {
            int tag = r.getCurrentTag();
            char kind = tag < kinds.length() ? kinds.charAt(tag) : 's';
            tags.add(tag + "=" + (kind == 'r' ? new String(r.getRaw()) : kind == 'i' ? String.valueOf(r.getInt()) : r.getString()));
        }
        return tags;
    }

    /**
     * One zip entry named name; the archive is complete only after the stream closes, which is why
     * the bytes are taken after try.
     */
    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
        }
        return out.toByteArray();
    }

    @Test
    void clientUpdateAndRenewalFilesAreSentFromThePatchFolderOnly() throws Exception {
        // Started first so TestAgent.dir exists before files are written under it.
        TestAgent.start();
        Path folder = Files.createDirectories(TestAgent.dir.resolve("run/patch/renewals" + System.nanoTime()));
        // Byte i holds i mod 256, so any chunk that is lost or out of order breaks the array
        // comparison.
        byte[] update = new byte[3000];
        for (int i = 0; i < update.length; i++)
            update[i] = (byte) i;
        Files.write(folder.resolve("client.zip"), update);
        Files.write(folder.resolve("renewal-5.2.10.zip"), "old".getBytes());
        Files.write(folder.resolve("renewal-5.2.12.zip"), "new".getBytes());
        try (TestClient client = TestClient.admin()) {
            assertArrayEquals(update, download(client, 69, w -> w.putAnsi(5, folder.resolve("client.zip").toString())));
            // An absolute path outside the folder, a path that climbs out with "..", and a missing
            // file must all fail with the same error text.
            for (String path : new String[] {"/etc/hostname", folder.resolve("../../etc/hostname").toString(), folder.resolve("none.zip").toString()}) {
                assertNull(client.send(69, 0, content(w -> w.putAnsi(5, path))), path);
                assertTrue(client.requestError.startsWith("Файл не существует"), client.requestError);
            }
            assertNull(client.send(69, 0, new byte[0]));

            // the newest renewal above the client's version, none when it has that one
            String name = folder.getFileName().toString();
            // The three tag 2 ints give the client version 5.2.10, so the newer renewal, 5.2.12,
            // is sent; at 5.2.12 the reply is empty.
            assertEquals("new", new String(download(client, 110, w -> { w.putAnsi(1, name); w.putInt32(2, 5); w.putInt32(2, 2); w.putInt32(2, 10); })));
            assertEquals(0, download(client, 110, w -> { w.putAnsi(1, name); w.putInt32(2, 5); w.putInt32(2, 2); w.putInt32(2, 12); }).length);
        }
    }

    @Test
    void helpTopicsComeFromTheHelpArchiveOfTheClientsPackage() throws Exception {
        TestAgent.start();
        // the test client names no product nor version: the default product, version 0.0.0
        Path product = Files.createDirectories(TestAgent.dir.resolve("run/patch/phx-windows-x32"));
        byte[] help = zip("Intro.asmodoc", "<h1>Введение</h1>".getBytes("UTF-8"));
        // The package zip holds help/main.ahelp, which is itself a zip holding Intro.asmodoc.
        Files.write(product.resolve("phx-" + new VersionInfo() + "-windows-x32.zip"), zip("help/main.ahelp", help));
        try (TestClient client = TestClient.admin()) {
            // Topic "intro" is asked for twice and "absent" once, yet the expected reply has a
            // single name/body pair.
            TaggedReader r = client.request(568, 0, w -> { w.putAnsi(2, "intro"); w.putAnsi(1, "main"); w.putAnsi(2, "intro"); w.putAnsi(2, "absent"); });
            assertEquals(List.of("2=intro", "3=" + new String("<h1>Введение</h1>".getBytes("UTF-8"))), reply(r, "---r"));
        }
    }

    @Test
    void fontsAreSentFromTheFontsFolderWithTheIniFilesJoined() throws Exception {
        TestAgent.start();
        Path fonts = Files.createDirectories(TestAgent.dir.resolve("run/fonts"));
        Files.writeString(fonts.resolve("a.ini"), "[A]\n");
        Files.writeString(fonts.resolve("b.ini"), "[B]\n");
        Files.writeString(fonts.resolve("x.ttf"), "glyphs");
        try (TestClient client = TestClient.admin()) {
            assertEquals(List.of("2=x.ttf", "3=glyphs"), reply(client.request(557, 0, w -> w.putAnsi(2, "x.ttf")), "---r"));
            // The name is matched without regard to case and answered as "fonts.ini". The ini
            // bodies are joined in either order, which the next assertion allows.
            List<String> ini = reply(client.request(557, 0, w -> w.putAnsi(2, "Fonts.INI")), "---r");
            assertEquals("2=fonts.ini", ini.get(0));
            assertTrue(ini.get(1).equals("3=[A]\n[B]\n") || ini.get(1).equals("3=[B]\n[A]\n"), ini.get(1));
            // A path that climbs out, a missing font and an empty name each answer tag 1 with text
            // starting "The ".
            for (String name : new String[] {"../../agent.properties", "none.ttf", ""})
                assertTrue(reply(client.request(557, 0, w -> w.putAnsi(2, name)), "").get(0).startsWith("1=The "), name);
        }
    }

    @Test
    void iconsAndTheirListComeFromTheWebRoot() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // 7 has an ico and an svg, 8 and 0 have nothing
            List<String> icons = reply(client.request(563, 0, w -> { w.putInt32(1, 8); w.putInt32(1, 7); w.putInt32(1, 0); }), "-irr");
            assertEquals(3, icons.size());
            assertEquals("1=7", icons.get(0));
            // An ico file starts with the bytes 0, 0, 1, 0.
            assertTrue(icons.get(1).startsWith("2=\0\0\1\0"));
            assertTrue(icons.get(2).startsWith("3=<svg"));

            assertEquals(List.of("1=7", "2=Square", "3=shape", "1=42", "1=9", "2=Circle"), reply(client.request(564, 0, w -> { }), "-i"));

            // 85, obsolete, always answers an int 0 under tag 10
            TaggedReader style = client.request(85, 0, w -> w.putInt32(1, 5));
            assertTrue(style.next());
            assertEquals(10, style.getCurrentTag());
            assertEquals(0, style.getInt());
            assertFalse(style.next());
        }
    }
}
