package inform.agent.replication;

import inform.adt.InformException;
import inform.agent.net.AgentConnection;

/**
 * Error while a replica is applied (the receiving side; ReplicationException is the forming side).
 */
public class ApplyException extends InformException
	{
		public ApplyException( String message )
			{
				super( message );
			}

		public ApplyException( String message, Throwable cause )
			{
				super( message, cause );
			}

		/**
		 * An existing ApplyException only gets msg as extra detail. Otherwise a null msg falls back
		 * to the cause's message; remote and channel errors keep it as it is, everything else gets
		 * a fixed prefix.
		 */
		public static ApplyException remake( String msg, String detailing, Throwable ex )
			{
				// An existing ApplyException is not wrapped again; msg is added as detail and
				// detailing is dropped.
				if( ex instanceof ApplyException )
					return (ApplyException)((ApplyException)ex).detail( msg );
				if( msg == null )
					msg = ex.getMessage();
				if( ex instanceof AgentConnection.RemoteAgentError || ex instanceof AgentConnection.ChannelException )
					return (ApplyException)new ApplyException( msg, ex ).detail( detailing );
				// The prefix reads "Error applying replica:", followed by the message.
				return (ApplyException)new ApplyException( "Ошибка применения реплики: " + msg, ex ).detail( detailing );
			}
	}
