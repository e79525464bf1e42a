package inform.agent.mtd.nodes;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.mtd.NodeRecord;
import inform.agent.scripts.libs.ExtFilesLibrary;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Node of external files (type 25): its content is a container of folders and files, one of them
 * marked as executable, in the format of ExtFilesLibrary.Container. The same container may be
 * kept in a blob field of a table record. A relative path is resolved from the folder of the
 * executable file, so the files it refers to are found; an empty relative path is the executable
 * itself.
 */
public class ExtFilesNode extends BasicNode {

    public ExtFilesNode(NodeRecord record) {
        super(record);
    }

    /**
     * @param path path of the file from the root of the container, '/' separated
     */
    public static byte[] getFileContent(ExtFilesNode node, String path) throws InformException {
        ExtFilesLibrary.Container container = container(node);
        // Here the path is looked up from the container itself, not from the folder of the
        // executable.
        return fileContent(find(container, container, path), path);
    }

    public static byte[] getFileContentRel(ExtFilesNode node, String path) throws InformException {
        return fileContentRel(container(node), path);
    }

    /**
     * Sends the executable file of the container kept in field fid of record rid of table
     * nodeId; a blob that holds no container is sent as it is.
     */
    public static void getFileContentFromBlob(String nodeId, String rid, String fid, HttpServletResponse resp,
                                              HttpServletRequest req, Session session) throws InformException, IOException {
        double tableId = Double.parseDouble(nodeId);
        // req must be Jetty's Request, because its connection is passed to the host.
        WebServerSideHost host = new WebServerSideHost(tableId, session.user(), ((Request) req).getConnection());
        byte[] data = readBlob(host, new BlobValueId(tableId, Integer.parseInt(fid), Double.parseDouble(rid)));
        ExtFilesLibrary.Container container = container(data);
        // The content is read completely before the status is set, so a failure throws before
        // anything is written.
        byte[] content = container == null ? data : fileContentRel(container, "");
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getOutputStream().write(content);
    }

    /**
     * @param path "record id/field id/" followed by the path relative to the executable file of the
     *             container kept in that blob field of table nodeId
     */
    public static byte[] getFileContentRelBlob(String nodeId, String path) throws InformException, IOException {
        // A limit of 3 keeps the rest of the path whole: "12/3/a/b.js" gives "12", "3", "a/b.js",
        // and "12/3" names the executable.
        String[] parts = path.split("/", 3);
        if (parts.length < 2)
            throw new InformException("Не задана запись и поле таблицы в пути \"" + path + "\"");
        // There is no host here, unlike getFileContentFromBlob.
        byte[] data = readBlob(null, new BlobValueId(Double.parseDouble(nodeId), Integer.parseInt(parts[1]), Double.parseDouble(parts[0])));
        ExtFilesLibrary.Container container = container(data);
        if (container == null)
            throw new InformException("Поле не содержит внешних файлов").detail(path);
        return fileContentRel(container, parts.length > 2 ? parts[2] : "");
    }

    private static ExtFilesLibrary.Container container(ExtFilesNode node) throws InformException {
        byte[] content = node.getContent();
        // A node without content cannot hold a container, so it is reported as holding no files.
        if (content == null || content.length == 0)
            throw new InformException("Узел " + node.toLogString() + " не содержит файлов");
        try {
            return new ExtFilesLibrary.Container(new TaggedReader(content));
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Reads a container kept in a blob: tag 2 holds it as a stream, tag 3 raw-deflated, and a blob
     * that starts with tag 150 is the container itself. Anything else gives null.
     */
    private static ExtFilesLibrary.Container container(byte[] data) throws IOException {
        // This check returns null for a blob holding none of the three tags before a reader is set
        // up.
        if (!TaggedReader.containsTag(ExtFilesLibrary.TAG_BLOB_FIELD_EXTERNAL_FILE, data)
                && !TaggedReader.containsTag(ExtFilesLibrary.TAG_BLOB_FIELD_EXTERNAL_FILE_ZIP, data)
                && !TaggedReader.containsTag(CoreTags.TAG_PHENIX_MTD_SIGNATURE, data))
            return null;
        TaggedReader reader = new TaggedReader(data);
        // Only the first tag decides the format; an empty blob gives null.
        if (reader.next()) {
            switch (reader.getCurrentTag()) {
                case ExtFilesLibrary.TAG_BLOB_FIELD_EXTERNAL_FILE:
                    return new ExtFilesLibrary.Container(reader.getStreamReader());
                case ExtFilesLibrary.TAG_BLOB_FIELD_EXTERNAL_FILE_ZIP:
                    // Inflater(true) reads raw deflate data without the zlib header and checksum.
                    return new ExtFilesLibrary.Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
                case CoreTags.TAG_PHENIX_MTD_SIGNATURE:
                    return new ExtFilesLibrary.Container(reader);
            }
        }
        return null;
    }

    private static byte[] readBlob(ServerSideHost host, BlobValueId blobId) throws InformException, IOException {
        try {
            BlobDataReader reader = new BlobDataReader(-1, host);
            try {
                TableDescriptor table = TableDescriptor.get(blobId.getTableId());
                InputStream in = reader.readData(null, table.getDbId(), blobId);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // A blob without data reads as an empty array rather than null.
                if (in != null) {
                    try {
                        IO.transfer(in, data);
                    } finally {
                        in.close();
                    }
                }
                return data.toByteArray();
            } finally {
                // Released in finally so the reader is freed even when reading fails.
                reader.release();
            }
        } catch (SQLException | InterruptedException e) {
            throw InformException.wrap(e);
        }
    }

    private static byte[] fileContentRel(ExtFilesLibrary.Container container, String path) throws InformException {
        ExtFilesLibrary.Entry executable = container.getExecutable();
        if (executable == null)
            throw new InformException("Не задан исполняемый файл внешних файлов");
        if (path.isEmpty())
            return fileContent(executable, executable.path());
        // The search starts from the folder holding the executable, so its neighbours are found by
        // name alone.
        return fileContent(find(container, executable.getParentScope(), path), path);
    }

    /**
     * Descends from folder along the path; each folder keeps its entries in its "files" property.
     */
    private static ExtFilesLibrary.Entry find(ExtFilesLibrary.Container container, Scriptable folder, String path) throws InformException {
        Scriptable entry = folder;
        for (String name : path.split("/")) {
            // Empty segments are skipped, so leading, trailing or doubled slashes do not change
            // the result.
            if (name.isEmpty())
                continue;
            Object files = ScriptableObject.getProperty(entry, "files");
            Object next = files instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) files, name) : null;
            if (!(next instanceof ExtFilesLibrary.Entry))
                throw new InformException("Файл \"" + path + "\" не найден");
            entry = (Scriptable) next;
        }
        // A path made only of slashes, looked up from the container, leaves the container itself,
        // which is not a file.
        if (entry == container)
            throw new InformException("Не задан путь к файлу");
        return (ExtFilesLibrary.Entry) entry;
    }

    private static byte[] fileContent(ExtFilesLibrary.Entry entry, String path) throws InformException {
        byte[] content = entry.internalGetContent();
        // A null content means the entry is a folder, not a file.
        if (content == null)
            throw new InformException("\"" + path + "\" не является файлом");
        return content;
    }
}
