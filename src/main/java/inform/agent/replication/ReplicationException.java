/*
 * Exception for replication failures, with a factory that turns any throwable into one.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.agent.net.AgentConnection;

public class ReplicationException extends InformException
	{
		public ReplicationException( String message )
			{
				super( message );
			}

		public ReplicationException( String message, Throwable cause )
			{
				super( message, cause );
			}

		
		
		
		/**
		 * A ReplicationException cause is returned through detail(msg). Otherwise a null msg falls
		 * back to the cause's message. Remote agent and channel errors keep msg unchanged, and
		 * other causes get a fixed prefix before it; both attach detailing.
		 */
		public static ReplicationException remake( String msg, String detailing, Throwable ex )
			{
				if( ex instanceof ReplicationException )
					return (ReplicationException)((ReplicationException)ex).detail( msg );
				if( msg == null )
					msg = ex.getMessage();
				if( ex instanceof AgentConnection.RemoteAgentError || ex instanceof AgentConnection.ChannelException )
					return (ReplicationException)new ReplicationException( msg, ex ).detail( detailing );
				return (ReplicationException)new ReplicationException( "\u041e\u0448\u0438\u0431\u043a\u0430 \u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0440\u0435\u043f\u043b\u0438\u043a\u0438: " + msg, ex ).detail( detailing );
			}
	}
