/*
 * Serves a node's document over HTTP, either as an HTML page or as one image embedded in it.
 * execute reads the node id from the path, requires READ_DATA access, and hands over to exec,
 * which picks the mode from the number of path segments. The document bytes come from the node
 * itself or, for longer paths, from a blob field of a table row. Images sit in a static cache
 * keyed by URL, shared by all requests. The cache is filled while a page is generated, or on a
 * cache miss by re-reading the whole document.
 */
package inform.agent.web;

import inform.adt.Cache;
import inform.adt.IO;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.FileSystemLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.server.Request;

/**
 * Сервлет для отображения содержимого документального ресурса узла
 * @implNote
 * При построении адреса для изображений используется следующий формат:
 * docBase/picture_ordinal.fileType;
 * где docBase - адрес документа, picture_ordinal - порядковый номер
 * изображения в документе, fileType - тип изображения (определяется по содержимому изображения)
 *
 * @see FileSystemLibrary#getFileType
 */
public class DocumentServlet extends AsmoServlet.WithSession {
    /**
     * Keyed by full image URL. It is read and written only inside blocks synchronized on the cache
     * itself, because concurrent requests share it.
     */
    private static final Cache<String, byte[]> globalImageCache = new Cache<>();

    private static void putImageInCache (String url, byte[] image) {
        synchronized (globalImageCache) {
            globalImageCache.put(url, image);
        }
    }

    public static byte[] getCachedImage(String url) {
        synchronized (globalImageCache) {
            return globalImageCache.get(url);
        }
    }

    public DocumentServlet() {
        super(Type.HTML);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        String url = req.getRequestURI();

        String [] path=null; double nodeId=0.0;
        try {
            // A missing path info throws NullPointerException, a path with no id segment throws
            // IndexOutOfBoundsException and a non-numeric id throws NumberFormatException. In each
            // case the method returns without writing a response.
            path=req.getPathInfo().split("/");
            nodeId=Double.parseDouble(path[1]);
        } catch (NullPointerException|IndexOutOfBoundsException|NumberFormatException ex) {
            /* No valid node id in the path: nothing to serve */
            return;
        }
        // Determine if the node exists at all
        BasicNode node=MtdEngine.getValidNode(nodeId).getRealNode();
        // Check the right to read the node's content, image resources are also subsumed under "content".
        Session.User user=session.user();
        Acl acl = Security.acl(node);

        if ((user.accessMask(acl) & AccessMask.READ_DATA) == 0)
            throw new InsufficientPrivilegiesException();

        // Request is cast to Jetty's Request to get its connection, which content later passes to
        // WebServerSideHost when reading a blob.
        exec(((Request)req).getConnection(), url, path, node, resp, user, root());
    }

    static void exec (AbstractConnection connection, String url, String[] path, BasicNode node, HttpServletResponse resp, Session.User user, String root) throws Exception {
        // Path info splits with an empty first element. "/123" gives 2 segments, an HTML page from
        // the node's content. "/123/0.png" gives 3 segments, an image. "/123/7/45" gives 4
        // segments, HTML from field 7 of row 45. "/123/7/45/0.png" gives 5 segments, an image from
        // that blob.
        if (path.length==5 || path.length==3) {
            // image requested
            byte[] image=getCachedImage(url);
            if (image==null) {
                // For example, ".../123/0.png" becomes ".../123", which is the page URL that the
                // HTML branch used as the base for its image URLs, so the keys match.
                String base= url.replaceAll("/[^/]+$", ""); // strip last path element
                // On a miss, every image of the document is cached and the requested one is
                // returned.
                final byte[] content=content(connection, node, path, user);
                if (content!=null) {
                    image=getDocumentImage(base, node, new TaggedReader(content), url, root);
                }
            }
            // Gives 404 when there is no content, no image has that index, or the URL's extension
            // differs from the type detected for the image, since matching uses the whole URL.
            if (image==null) {
                resp.sendError(404);
            } else {
                resp.getOutputStream().write(image);
            }
        } else {
            byte[] content=content(connection, node, path, user);
            if (content==null) return;
            // Images are numbered in the order the generator asks for them, and each URL is cached
            // at once so the browser's later request for it hits the cache.
            DocumentGenerator gen = new DocumentGenerator(Long.toString((long) node.getId())) {
                // Counts from 0, like pictIdx in fillDocumentImageCache. The two orders must
                // agree, or a cache miss resolves an index to a different image.
                private int currPictIndex;

                @Override
                protected String generateImageFromBytes(byte[] content) {
                    String result = getImageUrl(url, currPictIndex, content);
                    putImageInCache(result, content);
                    currPictIndex++;
                    return result;
                }
                @Override
                protected String generateImageFromNode(double nodeId) {
                    // "%.0f" prints the double id with no fraction, so 42.0 becomes root/node/42.
                    return String.format("%s/node/%.0f", root, nodeId);
                }
            };
            // The encoding is set before the writer is built, because the writer takes its charset
            // from getCharacterEncoding.
            resp.setCharacterEncoding("WINDOWS-1251");
            resp.setContentType("text/html");
            resp.setStatus(HttpServletResponse.SC_OK);
            TaggedReader   reader=new TaggedReader(content);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
            gen.generate(reader, out, node.getName());
        }
    }

    /**
     * Returns null when the node is not a TableNode or the row has no stream for the field. The
     * HTML branch then writes nothing, and the image branch answers 404.
     */
    private static byte[] content (AbstractConnection connection, BasicNode node, String[] path, Session.User user) throws InterruptedException, SQLException, IOException {
        if (path.length >= 4) {
            int fid; double rid;
             try {
                 // Segment 2 is the field id as an int and segment 3 is the row id as a double. A
                 // bad number is reported as a client error.
                 fid = Integer.parseInt(path[2]);
                 rid = Double.parseDouble(path[3]);
             } catch (NumberFormatException e) {
                 throw new ClientRequestErrorException("Bad path");
             }
            // The nested finally blocks close the stream, the blob reader and the host in reverse
            // order of opening, even when reading fails.
            final WebServerSideHost host = new WebServerSideHost(node.getId(), user, connection);
            try {
                if (node instanceof TableNode) {
                    TableDescriptor table = ((TableNode) node).getDescriptor();
                    BlobDataReader reader = new BlobDataReader(-1, host, true);
                    try {
                        InputStream stream = reader.readData(null, table.getDbId(), table, fid, rid);
                        if (stream != null) {
                            try {
                                // The buffer is sized from getBlobSize, cast to int.
                                byte[] data = new byte[(int) reader.getBlobSize()];
                                return IO.readFully(stream, data, 0, data.length);
                            } finally {
                                stream.close();
                            }
                        }
                    } finally {
                        reader.close();
                    }
                }
            } finally {
                host.close();
            }

            return null; // not found
        }
        return node.getContent();
    }

    /**
     * Builds "docBase/index.type": base ".../123" with index 2 gives ".../123/2." followed by the
     * type that getFileType detects from the bytes.
     */
    private static String getImageUrl(String docBase, int pictIndex, byte[] imageContent) {
        String fileType = FileSystemLibrary.getFileType(imageContent);
        return String.format("%s/%s.%s", docBase, pictIndex, fileType);
    }

    /**
     * Загружает в кэш все изображения документа. Вернет необходимое изображение (если оно вообще там есть).
     *
     * @param docBase основа для url изображений
     * @param imageUrl url интересующего изображения
     * @param root не используется
     */
    public static byte[] getDocumentImage(String docBase, BasicNode node, TaggedReader reader, String imageUrl, String root) throws Exception {
        // Only the first top-level tag 1 is read. Without one, the result is null and nothing is
        // cached.
        byte[] result=null;
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    // A document
                    return fillDocumentImageCache(docBase, reader.getSubStreamReader(), imageUrl);
                default:
                    break;
            }
        return result;
    }

    /**
     * Every tag-5 entry in every tag-3 list gets the next index, so numbering continues from one
     * list into the next. All images are cached even after the match is found, and the first
     * matching one is returned.
     */
    private static byte[] fillDocumentImageCache(String docBase, TaggedReader reader, String imageUrl) throws IOException {
        int pictIdx=0; byte[] resultImage = null;
        while(reader.next())
            if (reader.getCurrentTag() == 3) {
                // Image list
                TaggedReader subReader=reader.getSubStreamReader();
                while(subReader.next())
                    if (subReader.getCurrentTag()==5) {
                        // It is an image, thus put it in the static cache
                        byte[] curImageContent=subReader.getRaw();
                        int curPictIdx = pictIdx++;
                        String curImageUrl=getImageUrl(docBase, curPictIdx, curImageContent);
                        if (resultImage==null && imageUrl.equals(curImageUrl)) resultImage = curImageContent;
                        putImageInCache(curImageUrl, curImageContent);
                    }
            }
        return resultImage;
    }
}
