package inform.agent.schemes.converters.drawio;

/**
 * An edge cell that joins two shapes, named by the ids of its source and target.
 */
public class DrawioConnection {

	private final DrawioCell edge;


	/**
	 * Source and target come from the edge cell's own ids.
	 */
	public DrawioConnection(DrawioCell edge) {
		this.edge = edge;
	}


	public DrawioCell getEdge() {
		return this.edge;
	}
}
