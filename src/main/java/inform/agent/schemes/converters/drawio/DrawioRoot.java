package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphView;

import java.util.ArrayList;
import java.util.List;

public class DrawioRoot {

	private final mxGraph root;
	private final mxGraphView view;
	private final List<DrawioCell> shapes;
	private final List<DrawioConnection> connections;
	private final List<DrawioLayer> layers;


	public DrawioRoot(mxGraph root) {
		this.root = root;
		this.view = root.getView();
		this.shapes = new ArrayList<>();
		this.connections = new ArrayList<>();
		this.layers = new ArrayList<>();

		this.parseGraph();
	}


	private void parseGraph() {
		this.parseLayers();
		this.parseShapes();
	}


	private void parseLayers() {
		mxIGraphModel model = this.root.getModel();

		Object root = model.getRoot();
		// Layers are the direct children of the model root cell; only mxCell children are kept.
		int layerCount = model.getChildCount(root);

		for (int i = 0; i < layerCount; i++) {
			Object child = model.getChildAt(root, i);

			if (child instanceof mxCell) {
				mxCell cell = (mxCell) child;
				DrawioLayer layer = new DrawioLayer(cell);
				this.layers.add(layer);
			}
		}
	}


	private void parseShapes() {

		// get graph model and root cell
		mxIGraphModel model = this.root.getModel();
		// Shapes are gathered from the children of the model root, so traversal starts at the
		// layers.
		Object[] cells = this.root.getChildCells(model.getRoot());

		// traverse all cells
		for (Object cell : cells) {
			this.traverseCell(cell);
		}

	}


	private void traverseCell(Object obj) {

		assert obj instanceof mxCell;
		mxCell graphCell = (mxCell) obj;

		// show cell
		graphCell.setVisible(true);

		mxIGraphModel model = this.root.getModel();

		boolean isVertexOrEdge = (model.isVertex(obj) || model.isEdge(obj));
		// Cells that are neither vertex nor edge, such as layers, are not turned into shapes, but
		// their children are still walked.
		if (isVertexOrEdge) {

			// get the target cell state
			mxCellState cellState = this.view.getState(graphCell, true);

			// Returning here also skips the cell's children.
			if (cellState == null) {
				// cell has no view state
				return;
			}

			// create shape cell from the graph cell and its state
			DrawioCell cell = new DrawioCell(graphCell, cellState);
			this.shapes.add(cell);
		}

		for (int i = 0; i < graphCell.getChildCount(); i++) {
			mxICell child = graphCell.getChildAt(i);
			this.traverseCell(child);
		}
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public List<DrawioCell> getShapes() {
		return this.shapes;
	}


	public List<DrawioConnection> getConnections() {
		return this.connections;
	}


	public List<DrawioLayer> getLayers() {
		return this.layers;
	}
	//</editor-fold>
}
