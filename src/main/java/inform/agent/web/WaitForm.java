/*
 * Fills WaitForm.html, read from the classpath beside this class, with the async id, title and
 * on-done script, and writes it to the given writer.
 */
package inform.agent.web;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;

/**
 * "Wait for the job is completed" form
 * for use with async web servlets.
 *
 **/
public class WaitForm {
    public static void response(Writer w, String title, String asyncId, String jsOnDone, String root) throws IOException {
        String html = Resource.asString(WaitForm.class, WaitForm.class.getSimpleName() + ".html", root);
        // quoteReplacement keeps any $ or \ in the values literal, and each replaceAll fills every
        // occurrence of its placeholder.
        html = html.replaceAll("\\{\\$ASYNC}", Matcher.quoteReplacement(asyncId));
        html = html.replaceAll("\\{\\$TITLE}", Matcher.quoteReplacement(title));
        html = html.replaceAll("\\{\\$ONDONE}", Matcher.quoteReplacement(jsOnDone));
        w.append(html);
    }

}
