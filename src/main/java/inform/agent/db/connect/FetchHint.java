/*
 * Selects the default fetch behaviour or one aimed at BLOB columns.
 */
package inform.agent.db.connect;

public enum FetchHint { DEFAULT, BLOBS }
