/*
 * Looks up a named database connection configuration and returns its settings as a tagged reply.
 * The name comes from tag 17 of the request. The reply repeats the name under the same tag,
 * alongside type, server, login, schemes, audit flag, JDBC settings and Firebird path under fixed
 * tags.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.DBConf;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

public class ResolveDBConf extends Request
{
	public ResolveDBConf(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
        String name = "";

        // Without tag 17 the name stays empty and is passed to DBConf unchanged.
        while (in.next())
		{
			switch (in.getCurrentTag())
			{
                case 17:
                    name = in.getString();
                    break;
            }
		}

        DBConf conf = new DBConf(name);

        // An invalid configuration ends the request with an InformException instead of a reply.
        if (!conf.isValid)
                throw new InformException("Конфигурация подключения не найдена");


        ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);

		out.putInt32(1, conf.dbType);
        out.putString(17, conf.name);
        out.putString(4, conf.server);
		out.putString(2, conf.login);
		out.putString(7, conf.scheme);
		out.putString(6, conf.auditScheme);
        out.putString(15, conf.detailAuditScheme);
        out.putString(8, conf.oracleInstance);
        out.putBool(5, conf.auditEnabled);
        out.putString(13, conf.jdbcDriver);
        out.putString(14, conf.jdbcUrl);
        out.putString(11, conf.firebirdDatapath);


        out.flush();
        sendResult(data.internalBuffer(), data.size());
	}
}
