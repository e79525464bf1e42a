/*
 * Carries out the add-object modification on a scheme. lockObject puts the subject descriptor into
 * the scheme as an unlinked object marked with revision -1, or revives a deleted object with the
 * same type and ID. isModificationAllowed accepts only an object that still carries that -1
 * marker. run then places the object last and stamps it with the session revision, the current
 * time and the requesting user.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

class AddObjectCommand extends ModificationCommand {


    @Override
    public void run(Scheme scheme, Request request) throws InformException {
        // run assumes lockObject has already produced a locked object; the assert only fires when
        // assertions are enabled.
        SchemeObject so = getLockedObject();
        assert so != null;
        so.setAdded(true);
        Core.logger.debug("Placing {} last because client did not specified position.", so.toString());
        scheme.placeLast(so);
        // Overwrites the -1 marker, so after run the object no longer passes
        // isModificationAllowed.
        so.setRevision(getSessionSchemeRevision());
        so.setLastModTime(DateTime.fromUnixTime((new Date()).getTime()));
        so.setLastModUser(request.getUserID());
    }

    @Override
    boolean isModificationAllowed(Scheme scheme) {
        SchemeObject so = getLockedObject();
        boolean allowed = so != null;
        if (!allowed) {
            Core.logger.debug("Denial reason: object doesn't exist");
            return false;
        }
        // -1 marks an object placed or revived by lockObject; an existing live object keeps its
        // real revision and is refused here.
        allowed = allowed && so.getRevision() == -1;
        if (!allowed)
            Core.logger.debug("Denial reason: revisions mismatch, server {}, client {}",
                    so.getRevision(), -1);
        return allowed;
    }

    @Override
    public void lockObject(Scheme scheme, long handle) throws InterruptedException {
        // Only the first call does any work; once an object is locked, later calls are no-ops.
        if (getLockedObject() == null) {
            SchemeObject so = getSubjectDescriptor();
            so.setRevision(-1);
            so.lock(handle);
            try {
                try {
                    // On ObjectExistsException the existing object is looked up by type and ID. A
                    // deleted one is revived and reset to -1, while a live one keeps its revision
                    // and so fails isModificationAllowed.
                    scheme.placeUnlinked(so);
                } catch (ObjectExistsException ex) {
                    Core.logger.error(null, ex);
                    so = scheme.getObjectSilent(getSubjectDescriptor().getType(),
                    getSubjectDescriptor().getID());
                    if (so != null && so.isDeleted()) {
                        so.setRevision(-1);
                        so.setDeleted(false);
                    }
                }
                super.lockObject(scheme, handle);
            } finally {
                // Releases the lock taken with handle on whatever object so refers to by now; any
                // error from unlock is logged and swallowed so it does not replace the outcome of
                // the try block.
                try {
                    if (so != null) {
                        so.unlock(handle);
                    }
                } catch (Throwable ex) {
                    Core.logger.error(null, ex);
                }
            }
        }
    }

}
