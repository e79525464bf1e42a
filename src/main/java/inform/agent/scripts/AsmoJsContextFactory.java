package inform.agent.scripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Rhino context factory that makes every context it creates use ES6 language rules.
 */
public class AsmoJsContextFactory extends ContextFactory {
    private final int languageVersion;

    public AsmoJsContextFactory() {
        languageVersion = org.mozilla.javascript.Context.VERSION_ES6;
    }

    // when a Context is created for the first time
    // let's set the language version to ES6
    @Override
    protected void onContextCreated(org.mozilla.javascript.Context cx) {
        // Version is set before the superclass hook so listeners already see ES6.
        cx.setLanguageVersion(languageVersion);
        super.onContextCreated(cx);
    }

}
