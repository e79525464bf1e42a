/*
 * Names two kinds of node content, Binary and Text, and has no other members.
 */
package inform.agent.mtd;

public enum NodeContentKind {
    Binary,
    Text;
}
