/*
 * Base for commands that change a scheme. createCommand maps tags 2, 3, 4, 6 and 7 to concrete
 * subclasses and throws UnknownModificationCommandException for any other tag. A command carries
 * the client's descriptor of its target and the session's scheme revision. lockObject uses the
 * descriptor's type and ID to find and lock the real object, which subclasses read through
 * getLockedObject in isModificationAllowed and run, and unlockObject releases it afterwards.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Request;

public abstract class ModificationCommand {
	private SchemeObject subjectDescriptor;
	private int revision;
	private SchemeObject resolvedObject;

	/**
	 * Создаёт команду модификации по её тегу
	 */
	public static ModificationCommand createCommand(int commandTag)
			throws UnknownModificationCommandException {
		ModificationCommand command = null;
		switch (commandTag) {
		case 2:
			command = new AddObjectCommand();
			break;
		case 3:
			command = new ModifyObjectCommand();
			break;
		case 4:
			command = new DeleteObjectCommand();
			break;
		case 6:
			command = new StartTransactionCommand();
			break;
		case 7:
			command = new EndTransactionCommand();
			break;
		default:
			throw new UnknownModificationCommandException(commandTag);
		}
		return command;
	}

	public abstract void run(Scheme scheme, Request request) throws InformException;

	public SchemeObject getSubjectDescriptor() {
		return subjectDescriptor;
	}

	public void setSubjectDescriptor(SchemeObject subjectDescriptor) {
		this.subjectDescriptor = subjectDescriptor;
	}

	public void setSessionSchemeRevision(int revision) {
		this.revision = revision;
	}

	public int getSessionSchemeRevision() {
		return revision;
	}

	public void log(String comment) {
		if (subjectDescriptor == null) {
			Core.logger.debug("{} {}", comment, getClass().getName());
		} else {
			Core.logger.debug(comment + " {}, {}", getClass().getName(),
					getSubjectDescriptor());
		}
	}

	public void log() {
		log("");
	}

	abstract boolean isModificationAllowed(Scheme scheme);

	public SchemeObject getLockedObject() {
		return resolvedObject;
	}

	/**
	 * Resolves and locks at most once per command; if no object is found, nothing is stored and a
	 * later call tries again. setSubjectDescriptor must be called first.
	 */
	public void lockObject(Scheme scheme, long handle) throws InterruptedException {
		if (resolvedObject == null) {
			SchemeObject so = scheme.getObjectSilent(subjectDescriptor.getType(),
					subjectDescriptor.getID());
			if (so != null) {
				so.lock(handle);
				resolvedObject = so;
			}
		}
	}

	public void unlockObject(Scheme scheme, long handle) {
		if (resolvedObject != null) {
			// The reference is kept while the object still names this handle as owner after
			// unlocking, so a further unlockObject can release it again.
			synchronized (resolvedObject) {
				resolvedObject.unlock(handle);
				if (resolvedObject.getLockOwner() != handle) {
					resolvedObject = null;
				}
			}
		}
	}
}
