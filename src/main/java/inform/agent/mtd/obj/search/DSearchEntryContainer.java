/*
 * Lets callers look up a search entry by its numeric entryId.
 */
package inform.agent.mtd.obj.search;

public interface DSearchEntryContainer {
	DSearchEntry findEntry(int entryId);
}
