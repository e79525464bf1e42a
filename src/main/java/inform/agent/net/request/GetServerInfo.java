/*
 * Answers a server-information request. The tagged request body is scanned for flags, then a
 * tagged reply is built in a fixed order: a version and metabase line, the newest client update, a
 * renewal package description and the license text. Each section is written only when it was asked
 * for, and the reply is sent once at the end. The server line is included unless the request opts
 * out with tag 7.
 */
package inform.agent.net.request;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.VersionInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Получение информации о сервере:<ol>
 * <li>Версия агента и среды исполнения</li>
 * <li>Останется до истечения лицензии</li>
 * </ol>
 */
public class GetServerInfo extends Request {

    public GetServerInfo(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();
        boolean needServerInfo = true;
        boolean getBadClientInfo = false;
        boolean getLastClientUpdate = false;
        boolean needLicenseInfo = false;

        String renewal = null;
        // Tags may come in any order, and unknown tags are ignored. A repeated renewal tag keeps
        // only the last name.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_SI_NO_SEREVER_INFO:
                    needServerInfo = false;
                    break;
                // Because this case runs on into the next one, tag 8 also turns on the
                // client-update section below.
                case TAG_SI_GET_CLIENT_BAD_INFO:
                    getBadClientInfo = true;
                    //* no break here
                case TAG_SI_GET_CLIENT_UPDATE_INFO:
                    getLastClientUpdate = true;
                    break;
                case TAG_SI_GET_RENEWAL_INFO:
                    renewal = in.getAnsi();
                    break;
                case TAG_SI_GET_LICENSE_INFO:
                    needLicenseInfo = true;
                    break;
            }
        }

        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();

        //===========================================================================
        // информация о сервере

        if (needServerInfo) {
            // Builds a line such as "v 1.2.3" followed by the channel, the update, " x" and the
            // platform version, then the build time in brackets. BUILD_DATE is read as epoch
            // milliseconds and formatted in the JVM default locale, so the text depends on the
            // server's locale.
            StringBuilder info = new StringBuilder();

            info.append("v ").append(AgentJARVersion.MAJOR).append('.');
            info.append(AgentJARVersion.MINOR).append('.');
            info.append(AgentJARVersion.RELEASE);
            info.append(AgentJARVersion.CHANNEL);
            info.append(AgentJARVersion.UPDATE);
            info.append(" x").append(Core.platformVersion);
            info.append(" [");
            long buildDt = AgentJARVersion.BUILD_DATE;
            info.append(DateFormat.getDateTimeInstance
                    (DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(buildDt)));
            info.append(']');

            // A null or empty metabase type gives " metabase !none". Otherwise the line gets the
            // type, the database, the scheme in brackets when it is not void, and the login.
            if (Ini.MetabaseDBTypeName != null && !Ini.MetabaseDBTypeName.isEmpty()) {
                info.append(" metabase ").append(Ini.MetabaseDBTypeName);
                info.append(' ').append(Ini.MetabaseDB);
                if (!Strings.isVoid(Ini.MetabaseScheme))
                    info.append('[').append(Ini.MetabaseScheme).append(']');
                info.append(' ').append(Ini.MetabaseLogin);
            } else {
                info.append(" metabase !none");
            }
            out.putAnsi(TAG_SI_INFOSTRING, info.toString());
        }

        if (getLastClientUpdate) {
            // maxVersion is passed to the lookup together with the caller's version and the
            // product's bad-version list, and its text is reported afterwards. When no readable
            // file comes back, tag 2 is left out of the reply.
            VersionInfo maxVersion = new VersionInfo();
            ProductInfo productInfo = client().getProduct();
            File file = ClientUpdateInfo.getMaxVersion(getClientVersion(),
                    ClientUpdateInfo.getBadVersions(productInfo), maxVersion, productInfo);
            if (file != null && file.canRead()) {
                StringBuilder info = new StringBuilder();
                info.append("Последняя доступная версия клиента ").append(maxVersion.toString());
                info.append(" размер обновления ").append(sizeToString(file.length()));
                out.putAnsi(TAG_SI_CLIENT_UPDATE_INFO, info.toString());
            }
        }

        //===========================================================================
        // информация об обновлении для клиента

        if (renewal != null && !renewal.isEmpty()) {
            // Unlike the client update, a requested renewal always produces tag 3: either the file
            // name and its size, or the word for absent.
            StringBuilder info = new StringBuilder();
            info.append("Обновление для ").append(renewal);
            TagVersionInfo maxVersion = new TagVersionInfo();
            File maxFile = ClientUpdateInfo.getMaxRenewal(renewal, maxVersion);
            if (maxFile != null && maxFile.canRead()) {
                info.append(' ');
                info.append(maxFile.getName());
                info.append(" размер обновления ");
                info.append(sizeToString(maxFile.length()));
            } else {
                info.append(" отсутствует");
            }
            out.putAnsi(TAG_SI_RENEWAL_INFO, info.toString());
        }

        //===========================================================================
        if (needLicenseInfo) {
            // The only section written with putString instead of putAnsi.
            out.putString(TAG_SI_LICENSE_INFO, Core.licenseLimitTexts());
        }
        // With tag 7 and no other request tags, the reply goes out empty.
        result.sendResult();
    }

    /**
     * Only sizes strictly above 1 MiB are shown in megabytes, using truncating division: 3,500,000
     * gives "3Mb", while 1,048,576 or less is printed in bytes.
     */
    private String sizeToString(long size) {
        long S1MB = (1 << 20);
        if (size > S1MB) {
            return (size / S1MB) + "Mb";
        } else {
            return size + " bytes";
        }
    }

    /**
     * Reply tags are 1, 2, 3 and 10; request tags are 4, 5, 7, 8 and 9.
     */
    private static final int TAG_SI_INFOSTRING         = 1;
    private static final int TAG_SI_CLIENT_UPDATE_INFO = 2;
    private static final int TAG_SI_RENEWAL_INFO       = 3;

    private static final int TAG_SI_GET_CLIENT_UPDATE_INFO = 4;
    private static final int TAG_SI_GET_RENEWAL_INFO       = 5;

    private static final int TAG_SI_NO_SEREVER_INFO       = 7;
    private static final int TAG_SI_GET_CLIENT_BAD_INFO   = 8;

    private static final int TAG_SI_GET_LICENSE_INFO = 9;
    private static final int TAG_SI_LICENSE_INFO     = 10;
}
