/*
 * Handles licence requests and offers static helpers to check and log the server licence. An
 * install tag passes the key content to License.install and returns its message. Any other tag
 * reports the state of the licence stored in the server descriptor. validate derives a client
 * connection limit, using 2 when the content is void, fails the check or throws. log writes the
 * outcome for the stored licence.
 */
package inform.agent.mtd.request;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.scripts.License;

public class ValidateLicense extends Request{

    /**
     * The request tags and the reply tags reuse the same numbers. The first two constants are
     * request tags, and the next four tag fields of the state reply.
     */
    public static final int TAG_VALIDATE_LICENCE_INSTALL = 1;
    public static final int TAG_VALIDATE_LICENCE_GET_STATE = 2;
    public static final int TAG_VALIDATE_LICENCE_VERIFIED = 1;
    public static final int TAG_VALIDATE_LICENCE_CLIENT_COUNT = 2;
    public static final int TAG_VALIDATE_LICENCE_MESSAGE = 3;
    public static final int TAG_VALIDATE_LICENCE_UNLIMITED = 4;
    public static final String INVALID_LICENCE_FORMAT = "Ключ активации не содержит лицензии. Выберите другой ключ.";
    public static final String INVALID_LICENCE = "Лицензия не действительна";

    public ValidateLicense(RequestHeader rq){
        super(rq,RequestDuration.SHORT);
    }

    @Override public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();

        // Each tag in the content sends its own reply, so a body with several tags sends several
        // results.
        while(in.next()){
            switch(in.getCurrentTag()){
                case TAG_VALIDATE_LICENCE_INSTALL: install(in.getAnsi());
                    break;
                // Every tag other than install, including the get-state tag, reports state for
                // product 7.
                default:getLicenceState(7);
            }
        }
    }

    private void install(String licenceContent) throws Exception {

        String validMessage;
        License license = new License();
        validMessage = license.install(licenceContent);

        // The reply is the raw message in ANSI bytes, not a tagged stream.
        sendResult(validMessage.getBytes(TaggedWriter.ANSI));
    }

    private void getLicenceState(int productId) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);

        final ServerNode.Descriptor descriptor = MtdEngine.serverNode().descriptor();

        if(descriptor.licence == null) { // no licence set: reported as verified and unlimited

            out.putBool(TAG_VALIDATE_LICENCE_VERIFIED,true);
            out.putEmpty(TAG_VALIDATE_LICENCE_UNLIMITED);
        }
        else {
            boolean vailedLicetnce = false;
            String message = null;
            // The client count starts at the configured maximum and is replaced by the licence
            // limit only when the check passes.
            int clientCount = Ini.MaxConnectionCount;

            try {
                License license = new License();
                if(license.checkLicence(productId, descriptor.licence)) {
                    clientCount = license.effectiveClientLimit();
                    message = license.generateKey();
                    vailedLicetnce = true;
                }
            }catch(final Throwable ex) {
                Core.logger.error(null, ex);
            }

            out.putBool(TAG_VALIDATE_LICENCE_VERIFIED, vailedLicetnce);
            out.putInt32(TAG_VALIDATE_LICENCE_CLIENT_COUNT, clientCount);
            // The generated key is sent only for a valid licence.
            if(vailedLicetnce) out.putString(TAG_VALIDATE_LICENCE_MESSAGE, message);
        }

        out.flush();
        sendResult(data.internalBuffer(), data.size());
    }

    public static int validate(int productId,String licenseContent){

        // Void content returns the fallback of 2 without creating a License.
        if(Strings.isVoid(licenseContent))  return 2;

        int clientCount;
        try{
            License license = new License();

            // For example, content that fails the check returns 2 whatever the product id, while a
            // passing licence returns its effective client limit.
            if(license.checkLicence(productId, licenseContent)) {
                clientCount = license.effectiveClientLimit();
            }else {
                clientCount = 2;
            }
        }catch (Throwable ex) {
            Core.logger.error(null, ex);
            clientCount = 2;
        }

        return clientCount;
    }

    public static void log(int productId){
        final ServerNode.Descriptor descriptor = MtdEngine.serverNode().descriptor();
        // With no stored licence, nothing is logged.
        if(descriptor.licence == null) return;

        // The fallback of 2 is what the invalid-licence message reports when the check fails or
        // throws.
        int    clientCount      = 2;
        boolean vailedLicetnce  = false;

        try {
            License license = new License();
            if(license.checkLicence(productId, descriptor.licence)) {
                clientCount     = license.effectiveClientLimit();
                vailedLicetnce  = true;
            }
        }catch(final Throwable ex) {
            Core.logger.error(null, ex);
        }

        if(vailedLicetnce) Core.logger.info("Licence for {} client connections",clientCount);

        else Core.logger.info("Licence not valid. Limit on {} client connections", clientCount);
    }
}
