/*
 * Integration tests that run small scripts through the agent and check what the host packages
 * return, usually as one pipe-joined string per script. The packages covered are dates, strings,
 * decimals, formats and tagged serialization; files, archives, processes and mutexes;
 * spreadsheets, XML and ODT documents; keystores and signatures; HTTP and SOAP against an
 * in-process HttpServer; SMTP and POP3 against a MailServer; and the Server and Session objects.
 * Each test writes script source as a Java text block and patches in values known only at run time
 * with String.replace: ports, base64 data or a file URI. It then hands the source to the static
 * helpers from Scripts and compares the result.
 */
package inform.agent.scripts;

import static inform.agent.scripts.Scripts.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;
import inform.agent.TestClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;

/**
 * The host packages that ScriptableRequest.TopLevelScope builds by name, used by server
 * modules run through the agent. Net, Soap and Mail talk to servers started here.
 */
class HostPackagesIT {

    /**
     * The first script packs many results into one joined string so a single comparison covers
     * them, and the later scripts each pin one edge case. Worked values: incMonth from 31 March
     * back one month gives 2-29, because 2024 is a leap year and the day is kept within the month.
     * incYear from 29 February gives 2025-2-28. A JavaScript Date of February 29 at noon (month
     * index 1) minus the encoded date is 0.5, so date values count days and fractions of a day.
     */
    @Test
    void datesStringsTextAndValues() throws Exception {
        // More worked values. 'Я' in windows-1251 is one byte, so cp.size is 1 and it decodes
        // back. Decimal 0.1 incremented by 0.2 prints exactly 0.3, and adding '1.10' and '2.205'
        // gives 3.305. '#,##0.00' groups 12345.6 with a space as 12 345.60. The TaggedIO round
        // trip keeps nested arrays, booleans and null. The final 1 is Text.DOCUMENT_TEXT, the
        // value determineFormat reports for plain text in packages_grown.
        assertEquals("4|2-29|2025-2-28|29|true|0.5|a-5|12 345.60|x|0J/RgNC40LLQtdGC|1|Я|a+b%26c|Hi there"
                + "|{\"a\":1,\"b\":[\"x\",true],\"c\":{\"d\":null}}|0.3|3.305|Red|1", eval("packages_values", """
                function run() {
                  var d = Dates.encodeDate(2024, 2, 29), m = Dates.incMonth(Dates.encodeDate(2024, 3, 31), -1), y = Dates.incYear(d);
                  var t = Dates.encodeDateTime(2024, 2, 29, 13, 30), dec = new Decimal('0.1'), cp = Text.stringToBinary('Я', 'windows-1251');
                  dec.inc('0.2');
                  return [Dates.dayOfWeek(d), Dates.monthOf(m) + '-' + Dates.dayOf(m), Dates.yearOf(y) + '-' + Dates.monthOf(y) + '-' + Dates.dayOf(y),
                    Dates.dayOf(Dates.endOfMonth(d)), Math.abs(Dates.fromDate(Dates.toDate(t)) - t) < 1e-8, Dates.fromDate(new Date(2024, 1, 29, 12, 0)) - d,
                    Strings.format('%s-%d', 'a', 5), Strings.formatFloat('#,##0.00', 12345.6), Strings.trimAll('  x  '),
                    Text.binaryToBase64(Text.stringToBinary('Привет', 'utf-8')), cp.size, Text.binaryToString(cp, 'windows-1251'),
                    Text.formUrlEncodedStringOf('a b&c'), Text.extractText(Text.stringToBinary('<html><body>Hi there</body></html>', 'utf-8')),
                    JSON.stringify(TaggedIO.deserialize(TaggedIO.serialize({a: 1, b: ['x', true], c: {d: null}}))),
                    dec.toString(), Decimal.add('1.10', '2.205'), Colors.colorName(Colors.fromRgb(255, 0, 0)), Text.DOCUMENT_TEXT].join('|');
                }"""));
        // spelled money with kopecks, whose separator is a dot here
        assertEquals("десять рублей пятьдесят копеек", eval("packages_money", """
                function run() { var m = Formats.createFormat(Formats.FLOAT_MONEY_SPELL); m.showCents = true; return m.format(10.5); }"""));
        // a negative fraction, and a negative half rounded to a whole
        assertEquals("-0.5|-3", eval("packages_float", """
                function run() { var r = Formats.createFormat(Formats.FLOAT_STD); r.scale = 0; return Formats.createFormat(Formats.FLOAT_STD).format(-0.5) + '|' + r.format(-2.5); }"""));
        // a negative number with thousand separators
        assertEquals("-123 456", eval("packages_separators", """
                function run() { var s = Formats.createFormat(Formats.FLOAT_STD); s.withSeparator = true; return s.format(-123456); }"""));
        // the tenth day is in the first decade
        assertEquals("I декада", eval("packages_decade", """
                function run() { return Formats.createFormat(Formats.DATETIME_10D).format(Dates.encodeDate(2024, 3, 10)); }"""));
        // a spelled fraction, whose separator is a dot here, and eleven wholes
        assertEquals("одна целая пять десятых|одиннадцать целых", eval("packages_spell", """
                function run() {
                  var f = Formats.createFormat(Formats.FLOAT_SPELL), w = Formats.createFormat(Formats.FLOAT_SPELL);
                  w.kind = 1; w.showWhole = true;
                  return (f.format(1.5) + '|' + w.format(11)).replace(/ +/g, ' ').trim();
                }"""));
        // an object's integer keys come back too
        assertEquals("x|y|1,b", eval("packages_indexed", """
                function run() {
                  var o = TaggedIO.deserialize(TaggedIO.serialize({1: 'x', b: 'y'}));
                  return [o[1], o.b, Object.keys(o)].join('|');
                }"""));
        // width after the sign, left-justified width, %% and a trailing %; a double written and read back; a negative sleep
        assertEquals("-0042|ab    |7%||0.1|", eval("packages_format", """
                function run() {
                  var b = Text.stringToBinary('', 'utf-8');
                  b.writeDouble(0.1);
                  b.seek(0);
                  return [Strings.format('%5d|%-6s|%d%%|%', -42, 'ab', 7), b.readDouble(), sleep(-5)].join('|');
                }"""));
        // integer formats of numbers past the int range
        assertEquals("3000000000|3000000000|b2d05e00|3000000000", eval("packages_format_long", """
                function run() { return Strings.format('%d|%u|%x|%d', 3000000000, 3000000000, 3000000000, '3000000000'); }"""));
        // a binary that grew has spare room past its size, which is no part of the text
        assertEquals("plain words |1", eval("packages_grown", """
                function run() {
                  var b = Text.stringToBinary('plain words', 'utf-8');
                  b.seek(b.size);
                  b.writeByte(32);
                  return Text.extractText(b) + '|' + Text.determineFormat(b);
                }"""));
    }

    /**
     * Scripts that touch files work under 'data:/packages_' plus a fresh GUID, so repeated runs do
     * not share a directory or file name.
     */
    @Test
    void filesArchivesProcessesAndMutexes() throws Exception {
        // In windows-1251, 'Привет мир' is ten bytes. Add a one-byte line end and 'ab' padded to
        // width 4, and a.txt and its copy c.txt are 15 bytes each. readLine returns both writeLine
        // arguments joined by a space. The first raw byte comes back as 207, above 127, so
        // readByte is unsigned. The shell exits with 3, which run returns, and prints out-42. A
        // second lock of a held mutex gives an empty field in the join. A lock on a list takes the
        // free name. After close, the name can be locked again.
        assertEquals("Привет мир|ab  |207|a.txt:15,c.txt:15|2|первый|true|сжатый|3|out-42||packages_other|true|true", eval("packages_files", """
                function run() {
                  var dir = 'data:/packages_' + createGuid(), o = [];
                  FileSystem.makeDirectoryPath(dir);
                  var w = FileSystem.createTextFile(dir + '/a.txt', 'windows-1251');
                  w.writeLine('Привет', 'мир');
                  w.write('ab', 4);
                  w.close();
                  var r = FileSystem.openTextFile(dir + '/a.txt', 'windows-1251');
                  o.push(r.readLine(), r.readToEnd());
                  r.close();
                  var b = FileSystem.openBinaryFile(dir + '/a.txt');
                  o.push(b.readByte());
                  b.close();
                  FileSystem.copyFile(dir + '/a.txt', dir + '/b.txt');
                  FileSystem.renameFile(dir + '/b.txt', dir + '/c.txt');
                  var e = FileSystem.enumDirectory(dir), names = [];
                  while (e.next()) names.push(e.name + ':' + e.size);
                  o.push(names.sort());
                  var z = FileSystem.createZipWriter('');
                  z.add('one.txt', 'первый', 'utf-8');
                  z.addFile('a.txt', dir + '/a.txt');
                  z.close();
                  var zr = FileSystem.createZipReader(z.asBinary);
                  o.push(zr.count, zr.readText('one.txt', 'utf-8'));
                  zr.extractAll(dir + '/out');
                  zr.close();
                  o.push(FileSystem.isFileExists(dir + '/out/a.txt'));
                  var g = FileSystem.createGZipWriter(dir + '/g.gz');
                  g.write('сжатый', 'utf-8');
                  g.close();
                  o.push(FileSystem.createGZipReader(dir + '/g.gz').readText('utf-8'));
                  var p = System.createProcess('sh', '-c', 'echo out-$((6*7)); exit 3');
                  o.push(p.run(), p.output.trim());
                  var mutex = System.lockMutex('packages_mutex');
                  o.push(System.lockMutex('packages_mutex'), System.lockMutex(['packages_mutex', 'packages_other']).name);
                  mutex.close();
                  o.push(System.lockMutex('packages_mutex') != null);
                  try { FileSystem.isFileExists('nomount:/x'); } catch (x) { o.push(String(x).indexOf('nomount') > 0); }
                  return o.join('|');
                }"""));
        // a renamed file is found under its new name
        assertEquals("b.txt", eval("packages_extfiles", """
                function run() {
                  var c = ExtFiles.create(), f = c.addFile('a.txt'), o = [];
                  f.name = 'b.txt';
                  for (var k in c.files) o.push(k);
                  return o.join(',');
                }"""));
        // a UTF-16BE text file starts with the high byte
        assertEquals("0,65", eval("packages_utf16be", """
                function run() {
                  var f = 'data:/packages_' + createGuid() + '.txt', w = FileSystem.createTextFile(f, 'UTF-16BE');
                  w.writeLine('A');
                  w.close();
                  var r = FileSystem.openBinaryFile(f), o = [r.readByte(), r.readByte()];
                  r.close();
                  return o.join(',');
                }"""));
        // a size the script computes comes as a Double, and a whole one is taken
        assertEquals("ab  ", eval("packages_size", """
                function run() {
                  var f = 'data:/packages_' + createGuid() + '.txt', n = 2, w = FileSystem.createTextFile(f, 'utf-8');
                  w.write('ab', n * 2);
                  w.close();
                  var r = FileSystem.openTextFile(f, 'utf-8'), s = r.readToEnd();
                  r.close();
                  return s;
                }"""));
    }

    /**
     * Writing an occupied cell replaces both value and type: 5 then 'five' reads 'five', and 7
     * then '8' reads '8'. A column may be given as a number or a letter. The formula A2*B2 is 2.5
     * × 3 = 7.5, and it is read back only after evaluateCells.
     */
    @Test
    void spreadsheetsAndXml() throws Exception {
        // The XML writer escapes x<y and the reader returns it unescaped. A valid document
        // validates to an empty field, while an invalid one has errorCount above zero. Canonical
        // XML drops the doubled space before the attribute and writes the empty element x as a
        // start and end tag. determineFormat reports 3 for the xlsx binary, and opening plain text
        // as a workbook throws.
        assertEquals("name|7.5|true|X|old|3|unknown|root,1,item=x<y||true|<a b=\"1\"><x></x></a>|five|8", eval("packages_excel_xml", """
                function run() {
                  var wb = Excel.createXlsxWorkbook(), sh = wb.createSheet('S1');
                  sh.setCell(1, 1, 'name');
                  sh.setCell(4, 1, 5);
                  sh.setCell(4, 1, 'five');
                  sh.setCell(5, 1, 7);
                  sh.setCell(5, 1, '8');
                  sh.setCell(2, 1, 2.5);
                  sh.setCell(2, 'B', 3);
                  sh.setCellFormula(3, 1, 'A2*B2');
                  wb.evaluateCells();
                  var s = Excel.openWorkbook(wb.toBinary()).readSheet('S1'), xls = Excel.createXlsWorkbook(), unknown;
                  xls.createSheet('X').setCell(1, 1, 'old');
                  xls = Excel.openWorkbook(xls.toBinary());
                  try { Excel.openWorkbook(Text.stringToBinary('plain', 'utf-8')); } catch (x) { unknown = 'unknown'; }
                  var w = Xml.createWriter('utf-8');
                  w.begin('root').attr('a', '1').tag('item', 'x<y').end();
                  var rd = Xml.createReader(w.asString), items = [rd.tagName, rd.attr('a')], c = rd.subReader();
                  while (c.next()) items.push(c.tagName + '=' + c.tagText);
                  var xsd = '<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="n" type="xs:int"/></xs:schema>';
                  return [s.cells(1, 1), s.cells(3, 'A'), s.getCellType(1, 1) == Excel.CELL_TYPE_STRING, xls.sheetName(0), xls.readSheet(0).cells(1, 1),
                    Text.determineFormat(wb.toBinary()), unknown, items, Xml.validate('<n>5</n>', xsd), Xml.validate('<n>x</n>', xsd).errorCount > 0,
                    Text.binaryToString(Xml.canonicalize('<a  b="1"><x/></a>', 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315'), 'utf-8'), s.cells(4, 1), s.cells(5, 1)].join('|');
                }"""));
        // a tag's text before its children, and an XPath in a document that starts with a comment
        assertEquals("t|0|b|<x></x>", eval("packages_xml_read", """
                function run() {
                  var c = Xml.createReader('<r><a>t</a><b/></r>').subReader(), o = [];
                  c.next(); o.push(c.tagText, c.tagCount); c.next(); o.push(c.tagName);
                  o.push(Text.binaryToString(Xml.canonicalize('<!--c--><a b="1"><x/></a>', 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315', '/a/x'), 'utf-8'));
                  return o.join('|');
                }"""));
        // "]]>" and a nested writer in CDATA
        assertEquals("a]]>b|<a><![CDATA[<b/>]]></a>", eval("packages_xml_cdata", """
                function run() {
                  var w = Xml.createWriter('utf-8'), n = Xml.createWriter('utf-8');
                  w.begin('t').cdata('a]]>b').end();
                  n.tag('b');
                  return Xml.createReader(w.asString).tagText.trim() + '|' + Xml.createWriter('utf-8').begin('a').cdata(n).end().asString.replace(/\\s+/g, '');
                }"""));
        // an ODS sheet moved to the front, and a date written as its text
        assertEquals("B,Sheet1,A|true", eval("packages_ods", """
                function run() {
                  var wb = Spreadsheets.createOdsWorkbook(), a = wb.createSheet('A');
                  wb.createSheet('B');
                  wb.setSheetIndex('B', 0);
                  a.setCell(1, 1, new Date(2024, 1, 3));
                  return [[wb.sheetName(0), wb.sheetName(1), wb.sheetName(2)], a.cells(1, 1) == String(new Date(2024, 1, 3))].join('|');
                }"""));
        // an external entity is left unread and an internal one still expands, in a canonicalized document and in XML added to a SOAP body
        Path local = Files.writeString(Files.createTempFile("packages", ".txt"), "local");
        // The temp file holds 'local', and its file URI replaces URI in the DOCTYPE. The expected
        // 'in' with no 'local' shows that neither canonicalize nor body.addXml read the external
        // entity e, while the internal entity i still expands.
        assertEquals("<a>in</a>|in", eval("packages_xml_entities", """
                function run() {
                  var x = '<!DOCTYPE a [<!ENTITY i "in"><!ENTITY e SYSTEM "URI">]><a>&i;&e;</a>', m = Soap.createMessage();
                  m.body.addXml(x);
                  return Text.binaryToString(Xml.canonicalize(x, 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315'), 'utf-8') + '|' + m.body.text;
                }""".replace("URI", local.toUri().toString())));
        // The file is deleted only after the script ran, so it existed during the call and the
        // missing 'local' cannot come from a missing file.
        Files.delete(local);
    }

    /**
     * The ODT is built in Java with odfdom, not by the agent, so the script is tested against a
     * document it did not write itself.
     */
    @Test
    void textDocuments() throws Exception {
        // The new document holds one paragraph and one 1x1 table, the two places the script edits
        // by lookup text.
        OdfTextDocument doc = OdfTextDocument.newTextDocument();
        // The script later finds this paragraph with getParagraph('Total').
        doc.newParagraph("Total (EUR): 7");
        // Trace of the cell. "Sum (EUR): 5" becomes "Sum $: 5" after the first replace, then "Sum
        // $: $1", which getTable finds. The paragraph becomes "Total $: $1" the same way. The
        // document-wide 'Sum $' to '(EUR)' turns the cell into "(EUR): $1". Then '$1' to '$2'
        // changes both, so the last check finds "Total $: $2" and "(EUR): $2". Each '$1' stays
        // literal rather than acting as a group reference.
        OdfTable.newTable(doc, 1, 1).getCellByPosition(0, 0).setStringValue("Sum (EUR): 5");
        // The package is saved to memory and embedded in the script as base64 in place of B64, so
        // no file is needed.
        java.io.ByteArrayOutputStream odt = new java.io.ByteArrayOutputStream();
        // save writes the whole ODT package, which the script opens with Text.base64ToBinary and
        // the 'ODT' format.
        doc.save(odt);
        // a text with "(" and "$" is found and put as it is, in a cell, a paragraph and the document
        assertEquals("true|true|true|true|true|true|true|true", eval("packages_odt", """
                function run() {
                  var d = TextDocuments.openDocument(Text.base64ToBinary('B64'), 'ODT'), t = d.getTable(0), p = d.getParagraph('Total');
                  return [t.replaceTextInCell('(EUR)', '$', 0, 0), t.replaceTextAllInCell(': 5', ': $1', 0, 0), d.getTable('Sum $: $1') != null,
                    p.replaceText('(EUR)', '$'), p.replaceTextAll(': 7', ': $1'), d.replaceText('Sum $', '(EUR)'), d.replaceTextAll('$1', '$2'),
                    d.getParagraph('Total $: $2') != null && d.getTable('(EUR): $2') != null].join('|');
                }""".replace("B64", Base64.getEncoder().encodeToString(odt.toByteArray()))));
    }

    /**
     * A real PKCS12 keystore made by keytool feeds the script, so keys, certificates and
     * signatures come from the platform tools.
     */
    @Test
    void cryptoWithAKeyStore() throws Exception {
        // The keystore sits in its own fresh temp directory, so deleting that directory afterwards
        // leaves nothing behind.
        Path store = Files.createTempDirectory("packages").resolve("ks.p12");
        // keytool is taken from the running JDK's java.home, so no PATH lookup is involved. It
        // creates an RSA pair under the alias packages with store password secret, which the
        // script also uses for getPrivateKey. Merging stderr into stdout puts all of keytool's
        // output in one stream for the failure message.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "packages",
                "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-dname", "CN=packages")
                .redirectErrorStream(true).start();
        // waitFor blocks until keytool exits; a nonzero code fails the test and shows what keytool
        // printed.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        // The keystore bytes are base64 text so they can be pasted over KS in the script source.
        String ks = Base64.getEncoder().encodeToString(Files.readAllBytes(store));
        // The file goes first, because Files.delete on a directory that still has entries fails.
        Files.delete(store);
        // The parent is the temp directory from createTempDirectory, now empty.
        Files.delete(store.getParent());
        // Expected: one alias, an RSA key, CN packages, and the same serial from the certificate
        // re-read as PEM. Verify is true for 'hello' and false for 'hellx'. The digest is the
        // base64 SHA-256 of 'abc'. A wrong password is refused, and a missing alias is an empty
        // field. The signature copied byte by byte still verifies.
        assertEquals("1|RSA|packages|true|true|false|ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=|refused||true", eval("packages_crypto", """
                function run() {
                  var ks = Crypto.openKeyStore('PKCS12', Text.base64ToBinary('KS'), 'secret'), key = ks.getPrivateKey('packages', 'secret'), cert = ks.getCertificate('packages');
                  var s = Crypto.createSignature('SHA256withRSA');
                  s.initSign(key);
                  s.update('hello');
                  var sig = s.sign(), d = Crypto.createDigest('SHA-256'), wrong;
                  function verify(text) { var v = Crypto.createSignature('SHA256withRSA'); v.initVerify(cert); v.update(text); return v.verify(sig); }
                  d.update('abc');
                  d.finish();
                  var pem = Crypto.loadCertificate('-----BEGIN CERTIFICATE-----\\n' + cert.asBase64 + '\\n-----END CERTIFICATE-----\\n');
                  try { Crypto.openKeyStore('PKCS12', Text.base64ToBinary('KS'), 'wrong'); } catch (x) { wrong = 'refused'; }
                  // a signature copied byte by byte into a binary that grew still verifies
                  var grown = Text.stringToBinary('', 'utf-8'), v = Crypto.createSignature('SHA256withRSA');
                  while (!sig.eof) grown.writeByte(sig.readByte());
                  v.initVerify(cert);
                  v.update('hello');
                  return [ks.aliases.length, key.algorithm, cert.subject.CN, pem.serialNumber == cert.serialNumber, verify('hello'), verify('hellx'),
                    Text.binaryToBase64(d.value), wrong, ks.getPrivateKey('none', 'secret'), v.verify(grown)].join('|');
                }""".replace("KS", ks)));
    }

    /**
     * Net and Soap talk to an HttpServer in this JVM, and every handler answers with text that
     * shows what request arrived.
     */
    @Test
    void netAndSoapAgainstALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress().getPort() and
        // patched over PORT. A backlog of 0 leaves the queue length to the system.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The echo context answers with method, URI and body. A GET has an empty body, which is
        // why 'GET /a?b=1 ' ends in a space.
        http.createContext("/", x -> reply(x, 200, "text/plain", x.getRequestMethod() + " " + x.getRequestURI() + " "
                + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // HttpServer routes a request to the context with the longest matching path prefix, so
        // /soap requests come here rather than to the echo context.
        http.createContext("/soap", x -> {
            // The pattern captures the content of the first <a> element in the raw request body
            // that Soap.execute sends.
            Matcher a = Pattern.compile("<a>(.*)</a>").matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // find() picks the status, 200 or 500. find(0) resets the matcher and searches again,
            // giving the same answer and leaving group(1) set for the AddResult text. With no <a>,
            // a Fault whose faultstring is 'no a' is returned, and the script looks for that text
            // in the error it catches.
            reply(x, a.find() ? 200 : 500, "text/xml", "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>" + (a.find(0)
                    ? "<m:AddResponse xmlns:m='http://t/'><m:AddResult>" + a.group(1) + "!</m:AddResult></m:AddResponse>"
                    : "<S:Fault><faultcode>S:Client</faultcode><faultstring>no a</faultstring></S:Fault>") + "</S:Body></S:Envelope>");
        });
        // The server runs on its own threads from here until stop.
        http.start();
        // The try makes sure the server is stopped even when an assertion fails.
        try {
            // The request for far.invalid goes through the proxy set to this server. A request
            // sent to a proxy carries the full URL, so the echo shows it. urlEncode writes UTF-8
            // bytes with space as + and / as %2F, and urlDecode reverses it. 'x!' is the SOAP
            // handler appending '!' to a. httpParameter turns the next openTextFile into a POST
            // with a form-encoded body, where & becomes %26.
            assertEquals("GET /a?b=1 |GET /dl |GET http://far.invalid/x |900150983cd24fb0d6963f7d28e17f72|a+b%2F%D1%8F|a b/я|x!|true"
                    + "|POST /p name=%D0%92%D0%B0%D1%81%D1%8F+%26+co", eval("packages_net", """
                    function run() {
                      var base = 'http://localhost:PORT', f = 'data:/packages_' + createGuid() + '.txt';
                      function text(r) { var s = r.readToEnd(); r.close(); return s; }
                      var o = [text(Net.openTextFile(base + '/a?b=1'))];
                      Net.downloadTo(base + '/dl', f);
                      o.push(text(FileSystem.openTextFile(f)));
                      Net.useProxy = true;
                      Net.httpProxy = 'localhost:PORT';
                      o.push(text(Net.openTextFile('http://far.invalid/x')));
                      Net.useProxy = false;
                      var md5 = Net.createMD5();
                      md5.update('abc');
                      md5.finish();
                      o.push(md5.value, Net.urlEncode('a b/я'), Net.urlDecode('a+b%2F%D1%8F'), Soap.execute(base + '/soap', 'http://t/Add', {a: 'x'}).asString);
                      try { Soap.execute(base + '/soap', 'http://t/Add', {b: 1}); } catch (x) { o.push(String(x).indexOf('no a') >= 0); }
                      Net.httpParameter('name', 'Вася & co');
                      o.push(text(Net.openTextFile(base + '/p')));
                      return o.join('|');
                    }""".replace("PORT", String.valueOf(http.getAddress().getPort()))));
            // a proxy given by its host alone, and a number as a POST parameter
            assertEquals("localhost|POST /p n=5", eval("packages_net_values", """
                    function run() {
                      Net.httpProxy = 'localhost';
                      var proxy = Net.httpProxy, r;
                      Net.httpParameter('n', 5);
                      r = Net.openTextFile('http://localhost:PORT/p');
                      return [proxy, r.readToEnd()].join('|');
                    }""".replace("PORT", String.valueOf(http.getAddress().getPort()))));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    /**
     * Writes a complete response and ends the exchange, for both contexts.
     */
    private static void reply(HttpExchange x, int status, String type, String body) throws java.io.IOException {
        // The length must count UTF-8 bytes, not characters, because the echo can carry non-ASCII
        // text.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers must be added before sendResponseHeaders, which sends them.
        x.getResponseHeaders().add("Content-Type", type);
        // The exact byte count sends a fixed-length response, so the client knows where the body
        // ends.
        x.sendResponseHeaders(status, bytes.length);
        // The body must match the length declared above.
        x.getResponseBody().write(bytes);
        // close finishes the exchange and releases its streams.
        x.close();
    }

    /**
     * SMTP sends and POP3 reads go through one MailServer, whose messages list holds every stored
     * message in order.
     */
    @Test
    void mailSentBySmtpIsReadByPop3() throws Exception {
        // try-with-resources closes the server's listeners after the last script.
        try (MailServer server = new MailServer()) {
            // Expected: one message, with the subject, trimmed text and sender read back. The
            // second part is the error from sending a message with no recipient, taken from
            // javaException when the script error carries one. The same connection object is
            // connected again and sends m once more.
            assertEquals("1|Тема packages|Текст письма|robot@test|Не задан адрес получателя!", eval("packages_mail", """
                    function run() {
                      var smtp = Mail.createSMTPConnection(), m = Mail.createMessage(), empty = Mail.createMessage(), o = [];
                      smtp.host = 'localhost:@SMTP';
                      smtp.connect();
                      m.fromAddress = 'robot@test';
                      m.toAddress = 'Пользователь <user@test>';
                      m.subject = 'Тема packages';
                      m.text = 'Текст письма';
                      smtp.send(m);
                      smtp.close();
                      var pop = Mail.createPOP3Connection();
                      pop.host = 'localhost:@POP3';
                      pop.username = 'user';
                      pop.password = 'secret';
                      pop.connect();
                      var got = pop.messages;
                      o.push(got.count, got[0].subject, got[0].text.trim(), got[0].fromAddress);
                      pop.close();
                      smtp = Mail.createSMTPConnection();
                      smtp.host = 'localhost:@SMTP';
                      smtp.connect();
                      try { smtp.send(empty); } catch (x) { o.push(x.javaException ? x.javaException.getMessage() : String(x)); }
                      smtp.connect();
                      smtp.send(m);
                      smtp.close();
                      return o.join('|');
                    }""".replace("@SMTP", String.valueOf(server.smtp.getLocalPort())).replace("@POP3", String.valueOf(server.pop3.getLocalPort()))));
            // The display name in To is Cyrillic, so it is written as a windows-1251 MIME encoded
            // word.
            assertTrue(server.messages.get(0).contains("To: =?windows-1251?"), server.messages.get(0));
            // connecting again after the failed send reaches the same host and port
            assertEquals(2, server.messages.size());
            // text, HTML and an attachment: the attachment sits beside the alternatives, and its flags read back
            assertEquals("3|Текст|1|true|false", eval("packages_mail_parts", """
                    function run() {
                      var smtp = Mail.createSMTPConnection(), m = Mail.createMessage();
                      smtp.host = 'localhost:@SMTP';
                      smtp.connect();
                      m.toAddress = 'user@test';
                      m.text = 'Текст';
                      m.textHtml = '<b>Текст</b>';
                      var a = m.attachments.add();
                      a.loadFromBinary(Text.stringToBinary('data', 'utf-8'));
                      a.fileName = 'a.txt';
                      smtp.send(m);
                      smtp.close();
                      var pop = Mail.createPOP3Connection();
                      pop.host = 'localhost:@POP3';
                      pop.username = 'user';
                      pop.password = 'secret';
                      pop.connect();
                      var got = pop.messages, at = got[2].attachments;
                      var o = [got.count, got[2].text.trim(), at.count, at[0].isAttachment, at[0].isInline];
                      pop.close();
                      return o.join('|');
                    }""".replace("@SMTP", String.valueOf(server.smtp.getLocalPort())).replace("@POP3", String.valueOf(server.pop3.getLocalPort()))));
            // The message at index 2 is the one from packages_mail_parts: text and HTML form an
            // alternative part, and the attachment sits beside it in the mixed part.
            assertTrue(server.messages.get(2).contains("multipart/mixed") && server.messages.get(2).contains("multipart/alternative"), server.messages.get(2));
            // a received message with an inline text part and a forwarded message: the outer subject stays, the text is no attachment
            server.messages.add("Subject: outer\r\nFrom: a@test\r\nTo: user@test\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
                    + "--b\r\nContent-Type: text/plain\r\nContent-Disposition: inline\r\n\r\nbody\r\n--b\r\nContent-Type: message/rfc822\r\n"
                    + "Content-Disposition: attachment\r\n\r\nSubject: inner\r\nFrom: b@test\r\n\r\ninner\r\n--b--\r\n");
            // The raw message added to server.messages is served by POP3 as message 3. The subject
            // stays 'outer', and only the forwarded message counts as an attachment, not the
            // inline text part.
            assertEquals("outer|1", eval("packages_mail_received", """
                    function run() {
                      var pop = Mail.createPOP3Connection();
                      pop.host = 'localhost:@POP3';
                      pop.username = 'user';
                      pop.password = 'secret';
                      pop.connect();
                      var m = pop.messages[3], text = m.text, o = [m.subject, m.attachments.count];
                      pop.close();
                      return o.join('|');
                    }""".replace("@POP3", String.valueOf(server.pop3.getLocalPort()))));
        }
    }

    /**
     * Checks Server and Session values seen from inside a module run by a logged-in admin client.
     */
    @Test
    void serverAndSessionOfTheAgent() throws Exception {
        // The admin client is closed when the block ends, after the second login has been tried.
        try (TestClient client = TestClient.admin()) {
            // module returns the new module's id as a number, cast to long for a clean string and
            // parsed back to a double for run. Expected: agentID agent1, a positive current user
            // who is connected, and the refusal text for connecting to itself.
            String id = String.valueOf((long) module(client, "packages_server", """
                    function run() {
                      var o = [Server.serverVersion, Server.agentID, Session.currentUserID > 0, Server.isUserConnected(Session.currentUserID)];
                      try { Server.connectToServer('localhost:PORT', '', 'admin', ''); } catch (x) { o.push(String(x).indexOf('к самому себе') > 0); }
                      return o.join('|');
                    }""".replace("PORT", String.valueOf(TestAgent.port))));
            // the module logs in to this agent as a script client, which is refused only as a connection to itself
            assertEquals("5.2.3022r0|agent1|true|true|true", result(run(client, Double.parseDouble(id), new byte[0])));
            // and that login was closed: it takes no place of the two the licence allows
            try (TestClient second = new TestClient("admin", "")) {
                // A null error means the second admin login was accepted.
                assertNull(second.error);
            }
        }
    }
}
