/*
 * Soft-deletes a scheme object. isModificationAllowed accepts the command only when the locked
 * object exists and its revision equals the client's. run then flags the object deleted and stamps
 * it with the session revision, the current time and the requesting user.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

class DeleteObjectCommand extends ModificationCommand {

	@Override
	public void run(Scheme scheme, Request request) throws NoSuchObjectException, ObjectChangedException, InformException {
		SchemeObject so = getLockedObject();
		assert so != null;
		
		so.setDeleted(true);
		Core.logger.debug("Changing {} position, unlink", so.toString());
			
		so.setRevision(getSessionSchemeRevision());
		so.setLastModTime(DateTime.fromUnixTime(new Date().getTime()));
		so.setLastModUser(request.getUserID());			
	}

	@Override
	boolean isModificationAllowed(Scheme scheme) {
		SchemeObject so = getLockedObject();
		boolean allowed = so != null;
		if (allowed==false) {
			Core.logger.debug("Denial reason: object doesn't exist");
			return false;
		}
		
		// Revision equality is the conflict check: a client holding a different revision of the
		// object is refused.
		allowed = allowed && so.getRevision()==getSubjectDescriptor().getRevision();
		if (allowed==false) {
			Core.logger.debug("Denial reason: revisions mismatch, server {}, client {}", so.getRevision(), getSubjectDescriptor().getRevision());
		}		
		return allowed;
	}
}
