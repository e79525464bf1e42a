/*
 * Holds the page list produced by OdgContentParser; Odg counts pages from it.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.List;

public class OdgContent
{
    public List<OdgPage> drawPage;
}
