/*
 * Copies a client's edited descriptor onto the locked scheme object and records who changed it and
 * at which revision. run expects lockObject to have found the object. Geometry, caption and the
 * stamps are always overwritten, while params, parent, layer and order change only when the
 * descriptor flags them. isModificationAllowed rejects a missing object or a revision that differs
 * from the descriptor's.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

class ModifyObjectCommand extends ModificationCommand {
	@Override
	public void run(Scheme scheme, Request request)
			throws ObjectChangedException, NoSuchObjectException {
		SchemeObject subjDesc = getSubjectDescriptor();
		SchemeObject so = getLockedObject();
		assert so != null;
		so.setGeometry(subjDesc.getGeometry());
		so.setGeometryLrs(subjDesc.getGeometryLrs());

		if (subjDesc.isContentChanged()) {
			so.setParams(subjDesc.getParams());
		}
		if (subjDesc.isParentChanged()) {
			so.setParentID(subjDesc.getParentID());
		}
		if (subjDesc.isLayerChanged()) {
			so.setLayerID(subjDesc.getLayerID());
		}
		if (subjDesc.isOrderChanged()) {
			so.setOrder(subjDesc.getOrder());
		}

		// For example, changing from a shape type to a non-shape type leaves the type as it was.
		int type0 = so.getType();
		int type1 = subjDesc.getType();
		// тип меняется только между типами фигур
		if (type1 != type0 &&
				SchemeObjectsTypes.ObjTypeIsShape(type0) && SchemeObjectsTypes.ObjTypeIsShape(type1)) {
			so.setType(type1);
		}

		// This stamp is the revision that the next client descriptor must carry to pass
		// isModificationAllowed.
		so.setRevision(getSessionSchemeRevision());
		so.setLastModTime(DateTime.fromUnixTime(new Date().getTime()));
		so.setLastModUser(request.getUserID());
		so.setCaption(subjDesc.getCaption());
		so.BGChanged = true;
	}

	@Override
	boolean isModificationAllowed(Scheme scheme) {
		SchemeObject so = getLockedObject();
		boolean allowed = so != null;
		if (!allowed) {
			Core.logger.debug("Denial reason: object doesn't exist");
			return false;
		}
		allowed = allowed && so.getRevision() == getSubjectDescriptor().getRevision();
		if (!allowed) {
			Core.logger.debug(
					"Denial reason: revisions mismatch, server {}, client {}", 
					so.getRevision(),
					getSubjectDescriptor().getRevision());
		}
		return allowed;
	}
}
