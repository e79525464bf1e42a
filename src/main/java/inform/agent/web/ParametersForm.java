/*
 * Fills a script's parameter list from an HTTP request and decides whether the user must first see
 * an input form. processParameters copies request values into parameters and applies a
 * forced-visibility list. Depending on Force, it then either calls generate and returns false, or
 * returns true, optionally saving the values first. generate copies in the values this user saved
 * earlier for the same node, then writes an HTML page from a template with one script entry per
 * visible parameter. Saved values sit in the user's configuration under CONF_NAME, in a folder
 * keyed by node id and TOPIC_NAME, at content index 0.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParametersForm {
    /**
     * NONE shows the form only when a visible parameter still needs input, REQUEST always shows
     * it, and PROCESS never does, going straight to storing and returning true.
     */
    public static enum Force {
        NONE,
        REQUEST,
        PROCESS
    }

    private static final String CONF_NAME = ".диалог ввода значений параметров";
    private static final String TOPIC_NAME = "Params";

    /**
     * Returns false once the form page has been written to resp, so the caller must stop and wait
     * for the submit; true means the parameters are ready to use.
     */
    public static boolean processParameters(Session.User user, HttpServletRequest rq, HttpServletResponse resp, ParametersList parameters,
            String title, double nodeId, Constants constants, Force force, String root) throws InformException, ParseException, IOException, SQLException {
        boolean oneSetted = false;
        boolean needStoreParams = false;
        Enumeration<String> i = rq.getParameterNames();
        while (i.hasMoreElements()) {
            String n = i.nextElement();
            // Checked before any lookup; otherwise the name would reach the "@" branch below and
            // be looked up as a parameter.
            if ("@store_params".equals(n)) { // не параметр, а признак
                needStoreParams = true;
                continue;
            }

            String v = rq.getParameter(n);
            Parameter p = parameters.get(n);
            if (p != null) {
                p.setWebValue(v);
                oneSetted = true;
                continue;
            }

            if (!n.startsWith("@")) // не параметр для подстановки, и не спецтег
                continue;
            // For "@12", the parameter named "12" is tried first and, failing that, the one with
            // id 12; "@x" with no parameter named "x" fails to parse, is logged and skipped.
            n = n.substring(1);
            p = parameters.get(n);
            if (p == null) {
                try {
                    p = parameters.get(Integer.parseInt(n));
                } catch (NumberFormatException e) {
                    Core.logger.error(null, e);
                }
            }
            if (p != null) {
                p.setAsmoWebValue(v);
                oneSetted = true;
            }
        }

        // For "3,7", every parameter is hidden and then only ids 3 and 7 are shown again; ids with
        // no parameter are ignored.
        String vis_params = rq.getParameter("$vis_params");
        if (vis_params != null) { // list of forced visible
            for (Parameter p : parameters.values())
                p.hidden(true);

            for (String pid : vis_params.split(",")) {
                Parameter p = parameters.get(Integer.parseInt(pid));
                if (p == null)
                    continue;
                p.hidden(false);
            }
        }

        // The test reads (notNull and ignored) or nothing set: the form is needed when a visible
        // required parameter has no value, or when the request set no parameter at all, so any
        // visible parameter triggers it.
        switch (force) {
            case NONE:
                boolean need = false;
                for (Parameter p : parameters.values()) {
                    if (p.hidden())
                        continue;

                    if (p.notNull() && p.getIsIgnored() || !oneSetted) {
                        need = true;
                        break;
                    }
                }
                if (!need)
                    break;
            // NONE falls through here when input is needed; PROCESS has no case and skips to
            // storing.
            case REQUEST:
                generate(user, resp, parameters, title, nodeId, constants, root);
                return false;
        }

        // Saving needs a known user and a non-zero node, the same conditions generate checks
        // before reading the values back.
        if (needStoreParams && !user.anonymous() && nodeId != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(out);
            parameters.store(writer);
            writer.flush();
            ConfigurationNode conf = ConfigurationNode.load(user.id(), CONF_NAME);
            conf.folder(nodeId, TOPIC_NAME).content(0, out.toByteArray());
            ConfigurationNode.store(conf, user.id(), CONF_NAME);
        }
        return true;
    }

    private static void generate(Session.User user, HttpServletResponse resp, ParametersList parameters, String title, double nodeId, Constants constants,
            String root) throws IOException, InformException, SQLException {
        if (!user.anonymous() && nodeId != 0) {
            ConfigurationNode conf = ConfigurationNode.load(user.id(), CONF_NAME);
            byte[] td = conf.folder(nodeId, TOPIC_NAME).content(0);
            if (td != null && td.length != 0) {
                ParametersList plist = new ParametersList();
                plist.load(constants, new TaggedReader(td), Core.serverTimeZoneHost);
                for (Parameter p : plist.values()) {
                    Parameter pp = parameters.get(p.getId());
                    // Parameters changed by this request keep their new values, so only untouched
                    // ones take the stored ones; clearModified keeps the copy from counting as a
                    // change.
                    if (pp == null || pp.isModified())
                        continue;
                    pp.assignParameter(p);
                    if (p.getIsIgnored())
                        pp.setIgnore();
                    pp.clearModified();
                }
            }
        }

        // The same encoding is used below to turn the page into bytes, so header and body agree.
        resp.setCharacterEncoding("WINDOWS-1251");
        resp.setHeader("Content-Type", "text/html");
        String html = Resource.asString(ParametersForm.class, ParametersForm.class.getSimpleName() + ".html", root);
        StringBuilder prms = new StringBuilder();
        boolean nc = false;
        for (Parameter p : parameters.values()) {
            if (p.hidden())
                continue;
            if (nc) {
                prms.append(',');
            }
            // Each visible parameter becomes one comma-separated entry new P.P(type, caption,
            // '@id', notNull, multiple[, value]) that replaces the template's params marker.
            prms.append("\n\tnew P.P(");
            double t;
            // A parameter with a reference table id is written as a directory entry whatever its
            // data type, which is passed as a number inside it.
            if ((t = p.refTableId()) != 0) {
                prms.append("new P.DIR(").append(t).append(',').append(p.fieldAssoc()).append(',').append(p.selectedField()).append(',').
                        append(p.getDataType().getTypeId()).append(',').append(NumberConverter.doubleToString(nodeId)).append(')');
            } else
                switch (p.getDataType()) {
                    case INTEGER:
                        prms.append("P.INT");
                        break;
                    case FLOAT:
                        prms.append("P.FLT");
                        break;
                    case BOOLEAN:
                        prms.append("P.BLN");
                        break;
                    case DATE_TIME:
                        prms.append("new P.DTM(").append(p.getFormatId()).append(')');
                        break;
                    case METATREE_NODE:
                        prms.append("new P.MTN(").append(JSON.toString(p.metadataFilter())).append(')');
                        break;
                    default:
                        prms.append("P.STR");
                }
            // The '@id' field name is what processParameters resolves by id on the next submit;
            // the last flag is the inverse of oneValue.
            prms.append(',').append(JSON.toString(p.getCaption())).append(",'@").
                    append(p.getId()).append("',").append(p.notNull()).append(",").append(!p.oneValue());
            // Ignored parameters get no value argument in their entry.
            if (!p.getIsIgnored()) {
                Object v = p.getRawValue();
                prms.append(',').append(JSON.toString(v));
            }

            prms.append(')');
            nc = true;
        }

        html = html.replace("/*{$PARAMS}*/", prms.toString());
        // quoteReplacement keeps '$' or '\' in the title from being read as group references;
        // every {$TITLE} occurrence is replaced.
        html = html.replaceAll("\\{\\$TITLE}", Matcher.quoteReplacement(title));
        resp.getOutputStream().write(html.getBytes(resp.getCharacterEncoding()));
    }
}
