/*
 * Serves stored blob contents over HTTP and keeps uploaded data as temporary files. A POST writes
 * the body, or the first multipart part, to a uniquely named .blob file under an upload directory
 * and answers with a JSON array holding that file's absolute path. A GET whose path carries that
 * array streams the file back. A GET of the form table/field/record reads the stored value through
 * BlobDataReader and either streams it unchanged or, when it is a tagged container, sends only the
 * container's executable entry. With a preview parameter the bytes are buffered and rendered by
 * preview() instead.
 */
package inform.agent.web.rq;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.DataFormat;
import inform.agent.Ini;
import inform.agent.db.BlobDataReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.db.types.DataType;
import inform.agent.scripts.libs.ExtFilesLibrary;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.sql.SQLException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;

public class BlobData extends AsmoServlet.WithSession {

    /**
     * Upload directory, built from the server temp directory, ASMO_UPLOAD and the blob file system
     * id from Ini. post() creates it on demand, and doGet() only serves temp files whose canonical
     * path lies inside it.
     */
    private final File BFS_ROOT;

    public BlobData() {
        super(AsmoServlet.Type.RAW);

        String tempDirProp = Core.getTempDir();
        if (tempDirProp == null) {
            // Without a temp directory the upload root cannot be built, so construction of the
            // servlet fails here.
            throw new InformException("Can not determine temp directory path");
        }

        this.BFS_ROOT = new File(tempDirProp + "/ASMO_UPLOAD/" + Ini.blobfsId());
    }

    /**
     * Content-Type comes from the servlet context's mapping for the file name, falling back to
     * application/octet-stream. Content-Disposition is set to attachment so the browser downloads
     * the content.
     */
    private void setFileHeaders(HttpServletRequest request, HttpServletResponse response, String fname) {
        String mime = request.getServletContext().getMimeType(fname);
        response.setHeader("Content-Type", (mime != null) ? mime : "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment");
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable {
        String method = request.getMethod();
        // Only GET and POST are handled, and only GET needs the session, for the database host.
        // Any other method gets 405.
        if ("GET".equals(method)) {
            doGet(request, response, session);
        }
        else if ("POST".equals(method)) {
            doPost(request, response);
        }
        else {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response, Session session)
            throws ServletException, IOException {
        final String preview = request.getParameter("preview");

        // Set before any branch, so temp files, record blobs and previews all carry it.
        response.setHeader("Cache-Control", "no-cache");

        // A path with fewer than three segments names a temp file uploaded by POST; the second
        // segment is a JSON array whose first element is the absolute file path returned by
        // post(), kept whole where that path holds '/'. A longer path is
        // table/field/record[/filename].
        String pathInfo = request.getPathInfo();
        String[] path = pathInfo.startsWith("/[") ? new String[] {"", pathInfo.substring(1)} : pathInfo.split("/");
        if (path.length < 3) {
            // временный файл, загруженный через post-запрос
            String fname = (String) ((Object[]) JSON.parse(path[1]))[0];
            // First check on the raw string: the name must carry the .blob suffix that post()
            // gives and must start with the upload root.
            if (!fname.endsWith(".blob") || !fname.startsWith(BFS_ROOT.getAbsolutePath())) {
                throw new InformException("Bad temp-id: " + fname);
            }

            // Canonicalizing resolves '..' segments and links before the containment test. The
            // root gets a trailing separator so that a sibling directory whose name only starts
            // with the root's name, such as root /tmp/X/7 against /tmp/X/70, does not match.
            File tempFile = new File(fname).getCanonicalFile();
            String rootPath = BFS_ROOT.getCanonicalPath();
            if (!rootPath.endsWith(File.separator)) {
                rootPath += File.separator;
            }
            if (!tempFile.getPath().startsWith(rootPath)) {
                throw new InformException("Bad temp-id: " + fname);
            }

            // The stream is closed in the finally whether the file is previewed or copied.
            FileInputStream in = new FileInputStream(tempFile);
            try {
                if (preview != null) {
                    // Preview needs the whole content in memory, because format detection and
                    // rendering work on a byte array.
                    ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                    IO.transfer(in, tmp);
                    preview(tmp.internalBuffer(), tmp.size(), response, preview);

                    return;
                }

                if (path.length > 2) {
                    setFileHeaders(request, response, path[2]);
                }

                IO.transfer(in, response.getOutputStream());
            }
            finally {
                in.close();
            }

            return;
        }

        // Segment 0 is empty because the path starts with '/'. For example, /12/3/456/report.pdf
        // gives table 12, field 3, record 456, and report.pdf as the name for the headers.
        String requestTable = path[1];
        String requestField = path[2];
        String requestRecord = path[3];

        if (path.length > 4) {
            setFileHeaders(request, response, path[4]);
        }

        double nodeId = 0;
        // Table and record ids are parsed as doubles and the field id as an int, matching
        // BlobValueId. A non-numeric segment throws NumberFormatException before any database
        // work.
        double tableId = Double.parseDouble(requestTable);
        int fieldId = Integer.parseInt(requestField);
        double rowId = Double.parseDouble(requestRecord);
        BlobValueId blobId = new BlobValueId(tableId, fieldId, rowId);

        Session.User user = session.user();

        // The cast to Jetty's Request ties this servlet to Jetty, which supplies the connection
        // for the host.
        WebServerSideHost host = new WebServerSideHost(nodeId, user, ((Request) request).getConnection());
        BlobDataReader blobData;
        try {
            blobData = new BlobDataReader(-1, host);
        } catch (InterruptedException e) {
            throw InformException.wrap(e);
        }

        // Holds a wrapped SQLException so that release() in the finally runs first. If release()
        // also fails, its text is added as detail to the earlier error instead of replacing it.
        RuntimeException exception = null;
        try {
            OutputStream out = response.getOutputStream();

            TableDescriptor tableDescriptor = TableDescriptor.get(tableId);
            InputStream in = blobData.readData(null, tableDescriptor.getDbId(), blobId);
            if (in == null) {
                // Объект с заданными параметрами не существует,
                // ошибок не генерируем.
                return;
            }

            try {
                // Up to 1024 bytes are read first so the start of the blob can be checked for tags
                // 2 and 3 before deciding how to send it.
                byte buffer[] = new byte[1024];

                int l = readFullyIfPossible(in, buffer, buffer.length);

                FieldDescriptor field = tableDescriptor.getExistingFieldDescriptor(blobId.getFieldId());
                // FILE fields, and values whose first bytes contain neither tag 2 nor tag 3, are
                // sent unchanged: the prefix already read goes first, then the rest of the stream.
                if (field.getType() == DataType.FILE || !TaggedReader.containsTag(2, buffer) && !TaggedReader.containsTag(3, buffer)) {
                    if (preview != null) {
                        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        tmp.write(buffer, 0, l);
                        IO.transfer(in, tmp);

                        preview(tmp.internalBuffer(), tmp.size(), response, preview);

                        return;
                    }

                    out.write(buffer, 0, l);

                    IO.transfer(in, out);
                    return;
                }

                in = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, l), in);

                ExtFilesLibrary.Container c = null;
                TaggedReader reader = new TaggedReader(in);
                if(reader.next()) {
                    // Tag 2 holds the container as a nested tagged stream and tag 3 holds it
                    // raw-deflated. For tag 150 the container reads from this reader directly. Any
                    // other first tag, or an empty stream, leaves c null.
                    switch (reader.getCurrentTag()) {
                        case 2:
                            c = new ExtFilesLibrary.Container(reader.getStreamReader());
                            break;
                        case 3:
                            // содержимое сжато (raw deflate)
                            c = new ExtFilesLibrary.Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
                            break;
                        case 150:
                            c = new ExtFilesLibrary.Container(reader);
                            break;
                    }
                }

                // Only the executable entry is sent. With no container, no executable entry or no
                // content, the response body stays empty.
                if (c != null) {
                    ExtFilesLibrary.Entry e = c.getExecutable();
                    if (e != null) {
                        final byte[] content = e.internalGetContent();
                        if (content != null) {
                            if (preview != null) {
                                preview(content, content.length, response, preview);
                            }
                            else {
                                out.write(content);
                            }
                        }
                    }
                }
            } finally {
                in.close();
            }
        }
        catch (SQLException e) {
            exception = InformException.wrap(e);
        }
        finally {
            try {
                blobData.release();
            }
            catch (SQLException e) {
                if (exception != null) {
                    InformException.detail(exception, e.toString());
                }
            }

            if (exception != null) {
                throw exception;
            }
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The reply is a one-element JSON array holding the stored file's absolute path, which is
        // the form doGet() expects back as its second path segment.
        PrintWriter writer = response.getWriter();
        writer.append('[');

        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // Only the first multipart part is stored, since the loop breaks after it. A multipart
            // request with no parts yields [].
            for (Part p : request.getParts()) {
                writer.append(JSON.toString(post(p.getInputStream())));
                break;
            }
        }
        else {
            writer.append(JSON.toString(post(request.getInputStream())));
        }

        writer.append(']');
    }

    private String post(InputStream in) throws IOException {
        // mkdirs() returns false when the directory already exists, so the warning is logged only
        // when the directory is still missing. createTempFile then fails.
        boolean mkdirs = BFS_ROOT.mkdirs();
        if (!mkdirs && !BFS_ROOT.exists()) {
            Core.logger.warn("Ошибка вызова mkdirs() для " + BFS_ROOT.getPath());
        }

        // createTempFile picks a unique name inside the root with the blob prefix and the .blob
        // suffix that doGet() checks for.
        File filePath = File.createTempFile("blob", ".blob", BFS_ROOT);
        try {
            RandomAccessFile file = new RandomAccessFile(filePath, "rw");
            try {
                byte[] chunk = new byte[1024 * 1024];
                int count;
                // Copies in 1 MiB chunks until read() returns -1. A zero-length read writes
                // nothing, and the loop goes on.
                do {
                    count = in.read(chunk);
                    if (count > 0) {
                            file.write(chunk, 0, count);
                    }
                } while (count > -1);

                return filePath.getAbsolutePath();
            } finally {
                file.close();
            }
        } catch (Throwable e) {
            if (!filePath.delete()) {
                Core.logger.warn("Ошибка вызова delete() для " + filePath.getPath());
            }

            throw InformException.wrap(e);
        }
    }

    /**
     * A single read() may return fewer bytes than are available, so this loops until length bytes
     * are in the buffer or the stream ends. The result is below length only at end of stream; for
     * example, a 300-byte blob gives 300 with a 1024-byte buffer.
     */
    private int readFullyIfPossible(InputStream in, byte[] buffer, int length) throws IOException {
        int off = 0;
        while (off < length) {
            int l = in.read(buffer, off, length - off);
            if (l < 0) {
                return off;
            }

            off += l;
        }

        return off;
    }

    private void preview(byte[] buffer, int length, HttpServletResponse resp, String arg) throws IOException {
        // The format is detected from the bytes themselves, not from a file name or header.
        DataFormat fmt = DataFormat.determine(buffer, 0, length);
        if (fmt instanceof DataFormat.WebPreview) {
            // The argument is two integers joined by a colon, e.g. "64:48" passes 64 and 48 to the
            // renderer. Formats without web preview support redirect to a fixed icon under the
            // application root instead.
            String[] sp = arg.split(":");
            ((DataFormat.WebPreview)fmt).preview(buffer, 0, length, resp.getOutputStream(), Integer.parseInt(sp[0]), Integer.parseInt(sp[1]));
        }
        else {
            resp.sendRedirect(root() + "/images/icons/24/1075");
        }
    }
}
