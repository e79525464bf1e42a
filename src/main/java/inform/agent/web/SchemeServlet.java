/*
 * Serves scheme map tiles as PNG images and, under the layersConfig path, a JSON list of a
 * scheme's layers with their names and visibility. execute picks the handler from the first path
 * segment. Both handlers resolve the scheme-storage node through getKeepSettings and load the
 * scheme through SchemesManager on a new ConnectionManager, which a finally block releases. Each
 * builds an ETag from the scheme's size and date and answers 304 when If-None-Match equals it.
 * Tile requests also bump a per-tile counter in callCounts; the count goes to the raster call and
 * the counter key goes into the ETag.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeKeepSettings;
import inform.agent.schemes.SchemeObject;
import inform.agent.schemes.SchemesManager;
import inform.agent.scripts.SSContext;

import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SchemeServlet extends AsmoServlet {

    /**
     * Counts requests per scheme, layer string and tile; a plain HashMap shared by all requests on
     * this servlet instance, accessed only while holding its own lock and emptied when it grows
     * past 10000 keys. The count goes into the raster call and into the tile ETag, so each repeat
     * of the same tile gets a new ETag.
     */
    HashMap<String, Integer> callCounts = new HashMap<String, Integer>();
    /**
     * Always null, so every ConnectionManager created here gets a null script context.
     */
    private final SSContext ssContext = null;


    // throw exception to send error response to http caller
    void error(String msg) {
        // Never returns normally, so code after an error call runs only when its check passed.
        throw new InformException(msg);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        String pathInfo = req.getPathInfo();

        String page = null;
        try {
            // For "/layersConfig/5/12" the split gives ["", "layersConfig", "5", "12"], so index 1
            // is the first segment. A null path info, or "/" alone (which splits to an empty
            // array), ends in the catch.
            page = pathInfo.split("/")[1];
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            error("Неправильный путь к тайлу");
        }

        if (null == page)
            error("Неправильный путь к тайлу");

        // The match ignores case; any other first segment is taken as a node id and handled as a
        // tile request.
        if (page.equalsIgnoreCase("layersConfig"))
            executeLayersConfig(req, resp);
        else executeTile(req, resp);
    }


    protected void executeTile(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        // /{node}/{scheme_id}/{layers_state}/{z}s{x}s{y}
        // - узел хранения схем, id схемы, строка слоев для отрисовки (может отсутствовать),
        //  z, x, y
        String pathInfo = null;
        long startTime = System.currentTimeMillis();
        try {
            pathInfo = req.getPathInfo();
            if (Ini.TraceScheme)
                Core.logger.info("SCHEME: get tile({})", pathInfo);

            // "/5/12/ab/3s4s7" splits into five elements and "/5/12/3s4s7" into four, so fewer
            // than four means the node, the scheme or the coordinates are missing.
            String[] paths = pathInfo.split("/");
            if (paths.length < 4)
                error("Неправильный путь к тайлу");
            String id = paths[1];
            double nodeId = -1;
            try {
                nodeId = Double.parseDouble(id);
            } catch (NumberFormatException e) {
                throw new InformException("Неправильный путь к тайлу", e);
            }
            // A node id of -1 is rejected even when the segment parsed cleanly.
            if (-1 == nodeId)
                error("Неправильный путь к тайлу");
            // getKeepSettings throws for a wrong or badly set-up node, so the node is checked
            // before the scheme id is parsed.
            SchemeKeepSettings keepSettings = getKeepSettings(nodeId);

            String sScheme = paths[2];
            double schemeId = Double.parseDouble(sScheme);

            int coordIdx = 3;
            String layersConfig = "";
            // With five or more elements the fourth is the layer string and the coordinates move
            // to the fifth; with exactly four the layer string stays empty.
            if (paths.length > 4) {
                layersConfig = paths[3];    // 'state'
                coordIdx = 4;
            }

            // Coordinates come in z, x, y order split on 's', so "3s4s7" yields z=3, x=4, y=7.
            String coords[] = paths[coordIdx].split("s");
            if (coords == null || coords.length < 3)
                error("Нет координат тайла");

            String sz = coords[0];
            String sx = coords[1];
            String sy = coords[2];

            byte[] image = null;
            String eTag = null;
            if (sx != null && sy != null && sz != null) {
                // A non-numeric coordinate throws NumberFormatException out of this method.
                int x = Integer.parseInt(sx);
                int y = Integer.parseInt(sy);
                int z = Integer.parseInt(sz);

                // The key uses the raw coordinate texts, so "04" and "4" count as different tiles.
                // The scheme id appears as rendered by NumberConverter.
                String callCountKey = "s:" + NumberConverter.doubleToString(schemeId) + ",l:" + layersConfig + ",x:" + sx + ",y:" + sy + ",z:" + sz;
                Integer callCount;
                // The map is shared by concurrent requests, so the read, increment and put happen
                // under its lock. Reaching 10000 keys clears every counter, and counts start again
                // from 1.
                synchronized (callCounts) {
                    if (callCounts.size() >= 10000) callCounts.clear();
                    callCount = callCounts.get(callCountKey);
                    if (callCount == null) callCount = 0;
                    Integer previous = callCount;
                    // The first request for a key gets a count of 1, the next one 2.
                    callCount++;
                    callCounts.put(callCountKey, callCount);
                }

                // This branch never touches the database and sets no ETag, so the image is always
                // sent.
                if (Ini.SchemeTailEmpty) {
                    SchemeEngine engine = new SchemeEngine(null);
                    image = engine.RasterDbg(schemeId, x, y, z, callCount);
                } else {
                    ConnectionManager dbMgr = new ConnectionManager(ssContext, "SchemeServlet");
                    try {
                        Scheme scheme = SchemesManager.getScheme(null, dbMgr,
                                keepSettings.getSchemeTable(), schemeId, keepSettings.getSchemeBlob(), keepSettings.getSchemeDate(), true, true, keepSettings);
                        // With no scheme found, the method returns without a body or an explicit
                        // status.
                        if (scheme == null) return;

                        // The scheme date is in days, so multiplying by 86400 gives seconds before
                        // truncation: a date of 1.5 becomes 129600, written as "1fa40". The ETag
                        // changes only when the size, the date or the tile key changes.
                        eTag = Long.toHexString(scheme.getSchemeSize()) + "_" + Long.toHexString((long) (scheme.getSchemeDate() * 24.0 * 3600.0)) + "_" + callCountKey;

                        String ifNoneMatch = req.getHeader("If-None-Match");
                        // An absent header never equals the ETag, so the tile is rendered. On a
                        // match, image stays null and only the 304 status goes out.
                        if (!eTag.equals(ifNoneMatch)) {
                            SchemeEngine engine = new SchemeEngine(scheme);
                            image = engine.Raster(dbMgr, layersConfig, x, y, z, callCount);
                        } else
                            resp.setStatus(304);  //SC_NOT_MODIFIED
                    } finally {
                        // Released even when getScheme or Raster throws.
                        dbMgr.release();
                    }
                }
                if (image != null) {
                    // Tiles may be cached only briefly (ten seconds), and the ETag lets clients
                    // revalidate after that.
                    resp.setHeader("Cache-Control", "public, max-age=10");
                    resp.setHeader("Content-Type", "image/png");
                    if (eTag != null)
                        resp.setHeader("ETag", eTag);
                    ServletOutputStream stream = resp.getOutputStream();
                    stream.write(image);
                }
            } else
                error("Не заданы параметры");
        } finally {
            // Runs in finally, so the timing is also logged for requests that failed.
            if (Ini.TraceScheme) {
                long totalTime = System.currentTimeMillis() - startTime;
                Core.logger.info("SCHEME: tile({}) done {}ms", pathInfo, totalTime);
            }
        }
    }

    protected void executeLayersConfig(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        // /layersConfig/{node}/{scheme_id}
        String pathInfo = null;
        long startTime = System.currentTimeMillis();
        try {
            pathInfo = req.getPathInfo();

            if (Ini.TraceScheme)
                Core.logger.info("SCHEME: get layers config({})", pathInfo);

            // "/layersConfig/5/12" gives the node id at index 2 and the scheme id at index 3.
            String[] paths = pathInfo.split("/");
            // layersConfig/id
            String id = pathInfo.split("/")[2];
            double nodeId = Double.parseDouble(id);
            SchemeKeepSettings keepSettings = getKeepSettings(nodeId);

            String sScheme = paths[3];
            double schemeId = Double.parseDouble(sScheme);

            String eTag = null;
            ConnectionManager dbMgr = new ConnectionManager(ssContext, "SchemeServlet");
            try {
                Scheme scheme = SchemesManager.getScheme(null, dbMgr,
                        keepSettings.getSchemeTable(), schemeId, keepSettings.getSchemeBlob(), keepSettings.getSchemeDate(), true, true, keepSettings);
                if (scheme == null) return;

                // This ETag uses spaces and ends with the scheme id but has no counter, so it
                // stays the same until the scheme's size or date changes.
                eTag = Long.toHexString(scheme.getSchemeSize()) + " " + Long.toHexString((long) (scheme.getSchemeDate() * 24.0 * 3600.0)) + " " + NumberConverter.doubleToString(schemeId);
                String ifNoneMatch = req.getHeader("If-None-Match");
                if (!eTag.equals(ifNoneMatch)) {
                    // The scheme is parsed, sorted and bounded here so that SortLayers is filled
                    // before the loop below reads it.
                    scheme.parse(dbMgr, false);
                    scheme.sortObjects();
                    scheme.calcSchemeBounds();

                    SchemeObject so = null;
                    String name = "";
                    boolean visible = false;
                    boolean nc = false;

                    // Encoding and headers are set before getWriter, because the writer's charset
                    // is fixed when it is obtained.
                    resp.setCharacterEncoding("WINDOWS-1251");
                    resp.setHeader("Cache-Control", "no-cache");
                    resp.setHeader("Content-Type", "application/json");
                    resp.setHeader("ETag", eTag);

                    PrintWriter w = resp.getWriter();
                    w.append('[');
                    // Output looks like [{"n":"Roads","v":true}]. Null entries and objects without
                    // BG are skipped, and nc puts a comma before every entry but the first.
                    for (int i = 0; i < scheme.SortLayers.size(); i++) {
                        so = scheme.SortLayers.get(i);
                        if (so != null)
                            synchronized (so) {
                                if (so.BG != null) {
                                    if (nc) w.append(',');
                                    nc = true;
                                    name = "";
                                    // Without string properties the name stays empty, not null.
                                    if (so.BG.getStringProps() != null) name = so.BG.getStringProps().Caption;
                                    // Assumes every BG in SortLayers is a PhxLayer; any other type
                                    // throws ClassCastException.
                                    visible = ((PhxLayer) so.BG).isVisible();
                                    w.append("{\"n\":").append(JSON.toString(name));
                                    w.append(",\"v\":").append(JSON.toString(visible));
                                    w.append('}');
                                }
                            }
                    }

                    w.append(']');
                } else
                    resp.setStatus(304);  //SC_NOT_MODIFIED
            } finally {
                dbMgr.release();
            }
        } finally {
            if (Ini.TraceScheme) {
                long totalTime = System.currentTimeMillis() - startTime;
                Core.logger.info("SCHEME: layers config{} done {}ms", pathInfo, totalTime);

            }
        }
    }

    /**
     * given MTD node id, raise exception in case of wrong node type
     * ... or return SchemeKeepSettings when node type is valid
     **/
    protected SchemeKeepSettings getKeepSettings(double nodeId) throws Throwable {
        // Accepts only a SCHEME_KEEP_SETTINGS node with non-empty content whose decoded settings
        // name both a scheme table and a scheme blob field. Every other case ends in error, so a
        // returned value is never null.
        SchemeKeepSettings keepSettings = null;
        BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
        if (node == null) {
            error("MtdEngine.getValidNode node == null");
        }

        switch (node.getType()) {
            case NodeType.SCHEME_KEEP_SETTINGS:
                // проверим узел хранения схем
                byte[] content = node.getContent();
                if (content.length > 0) {
                    // The node content is decoded as tagged data into the storage settings.
                    TaggedReader reader = new TaggedReader(content);
                    keepSettings = new SchemeKeepSettings(reader);
                    // проверим что в этом узле хранения схем все ОК
                    if (keepSettings.getSchemeTable() == 0)
                        error("Не установлена таблица схем в узле хранения схем");
                    if (keepSettings.getSchemeBlob() == 0)
                        error("Не установлено поле схемы в узле хранения схем");
                } else error("Нулевой размер узла хранения схем");
                break;
            default:
                error("Неверный тип узла хранения схем [" + NumberConverter.doubleToString(nodeId) + "] (" + node.getType() + ')');
                break;
        }
        return keepSettings;

    }
}
