package inform.agent.schemes.converters.drawio;

import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.view.mxGraph;

import org.w3c.dom.Element;

/**
 * One diagram (page) of a drawio file: its page settings and its cells, decoded into a JGraphX
 * graph. The view is validated after the shapes are gathered, because gathering makes hidden
 * shapes visible and gives them view states; validation then works out their absolute origins
 * and the routed points of the edges.
 */
public class DrawioModel {

	private final DrawioPage page;
	private final DrawioRoot root;


	public DrawioModel(Element graphModel, String name, int order) {
		this.page = new DrawioPage(graphModel, name, order);

		mxGraphModel model = new mxGraphModel();
		// The codec is built on the element's own document, so the decoded cells keep their XML
		// user objects.
		new mxCodec(graphModel.getOwnerDocument()).decode(graphModel, model);
		mxGraph graph = new mxGraph(model);

		// This must stay before validate(). If the two steps were swapped, shapes that gathering
		// makes visible would have no absolute origins and no routed points.
		this.root = new DrawioRoot(graph);
		graph.getView().validate();
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public DrawioPage getPage() {
		return this.page;
	}


	public DrawioRoot getRoot() {
		return this.root;
	}
	//</editor-fold>
}
