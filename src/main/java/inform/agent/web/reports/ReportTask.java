/*
 * Builds a report task from a node's tagged content and turns it into a Document inside a script
 * context. For a server report the constructor reads the script, the init and end-page function
 * names, the output format and mask, components, the band layout and, when none are passed in,
 * parameters. generate then runs the script, calls the init function and lets the band write into
 * the document. A client report keeps its raw content, and generate just loads that into the
 * document. Async runs one construct, generate and close cycle on a host of its own.
 */
package inform.agent.web.reports;

import inform.adt.InformException;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersDatasource;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;
import inform.agent.web.reports.controls.ReportBand;
import inform.agent.web.reports.document.Document;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ReportTask extends AbstractScriptableTask {
	
	/**
	 * A null params makes the task load parameters from the content's own parameter block; a
	 * non-null list is used as is and that block is skipped. A null content means the node's
	 * stored content is read, for server reports only.
	 */
	public ReportTask(ServerSideHost ssHost, BasicNode node, byte[] content, byte[] constants, ParametersList params, boolean isClientReport) throws InformException, IOException {
		super(node, null, ssHost, params != null ? params : new ParametersList(), null, constants);
		this.isClientReport = isClientReport;
		// A client report skips all parsing: it has no band or script, uses async-form output with
		// an empty mask, and keeps the bytes for generate.
		if (isClientReport) {
			controls = null;
			output = REPORT_OUTPUT_ASYNCFORM;
			outputsMask = 0;
			script = "";
			onInitialize = null;
			onEndPage = null;
			nodeContent = content;
		} else {
			TaggedReader in;
			nodeContent = null;
			if (content == null) 
				content = node.getContent();
			controls = new ReportBand(this, null, new ComponentHeader(0, 0, 0));
			in = new TaggedReader(content);
			// Values gather in locals and reach the final fields only after the loop; a tag that
			// never appears leaves its default, so missing output means async form and no init
			// call.
			String _script = "";
			String _initCall = null;
			String _endPageCall = null;
			int _out = REPORT_OUTPUT_ASYNCFORM;
			int _outm = 0;
			
	        while (in.next()) {
	            switch (in.getCurrentTag()) {
	            case TAG_WEB_FORM_SCRIPT: _script = in.getAnsi(); break;
	            case TAG_WEB_ON_INITILIZE: _initCall = in.getAnsi(); break;
	            case TAG_WEB_ON_ENDPAGE: _endPageCall = in.getAnsi(); break;
	            case TAG_WEB_REPORT_OUTPUT: _out = in.getInt(); break;
	            // Each nested output entry sets the bit for its format number; for example HTML
	            // (1) and PDF (5) give 2 | 32 = 34.
	            case TAG_WEB_REPORT_OUTPUTS: {
	            		TaggedReader r = in.getStreamReader();
	            		while (r.next())
	            			if (r.getCurrentTag() == TAG_WEB_REPORT_OUTPUT)
	            				_outm = _outm | (1 << r.getInt());
	            		break;
	            	}
	            case TAG_WEB_COMPONENTS: {
		        		TaggedReader r = in.getSubStreamReader();
		        		while (r.next()) {
		        			// Only entries with tag 2 become components; entries for which the
		        			// factory returns null are dropped.
		        			if (r.getCurrentTag() == 2) {
		        				ServerSideComponent c = ComponentsFactory.readAndCreateComponent(ssHost.getSSContext(), this, null, r);
		        				if (c != null) {
		        					c.getName();
		        					components.add(c);
		        				}
		        			}
		        		}
		        		break;
	            	}
	            case TAG_WEB_BAND: controls.load(in.getSubStreamReader()); break;
	            // Content parameters load only when the caller passed none; the first nested 153
	            // entry is loaded and the search stops there.
	            case 152: {
	            		if (params == null) {
	            			TaggedReader r = in.getSubStreamReader();
	            			while (r.next()) {
	            				if (r.getCurrentTag() == 153) {
	            					parameters.load(this.constants, r.getSubStreamReader(), ssHost);
	            					break;
	            				}
	            			}
	            		}
	            		break;
	            	}
	            }
	        }
	        this.output = _out;
	        this.outputsMask = _outm;
	        this.script = _script;
	        this.onInitialize = _initCall;
	        this.onEndPage = _endPageCall;
	        // The parameters datasource is added after every component read from the content, and
	        // afterLoad runs on components and band only once all of them exist.
	        ParametersDatasource parametersDatasource = new ParametersDatasource(this, null, this.parameters);
	        components.add(parametersDatasource);
	        components.afterLoad();
	        controls.afterLoad();
		}
	}
	
	public int reportOutput() { return output; }
	public int reportOutputMask() { return outputsMask; }
	
	public String endPage() {
		return "";
	}

	public void addTable() {
		// Lists are created on the first table. Each new table starts with begin row 0 and end row
		// -1, and later rows and cells always go to the last table added.
		if (pageContent == null) pageContent = new ArrayList<ArrayList<ArrayList<String>>>();
		pageContent.add(new ArrayList<ArrayList<String>>());
		if (beginRows == null) beginRows = new IntegerList(4);
		beginRows.add(0);
		if (endRows == null) endRows = new IntegerList(4);
		endRows.add(-1);
	}
	
	/**
	 * Requires addTable to have run, since beginRows is created there; _table counts tables in the
	 * order they were added.
	 */
	public void setBeginRow(int _table, int val) {
		beginRows.set(_table, val);
	}
	
	public void setEndRow(int _table, int val) {
		endRows.set(_table, val);
	}

	/**
	 * Appends to the most recently added table, so addTable must come first; addCell likewise
	 * needs a row in the last table.
	 */
	public void addRow() {
		ArrayList<ArrayList<String>> table = pageContent.get(pageContent.size() - 1);
		table.add(new ArrayList<String>());
	}
	
	public void addCell(String data) {
		ArrayList<ArrayList<String>> table = pageContent.get(pageContent.size() - 1);
		ArrayList<String> row = table.get(table.size() - 1);
		row.add(data);
	}

	public int tableCount() {
		return pageContent == null ? 0 : pageContent.size();
	}

	/**
	 * Indexes past the end give 0 instead of throwing, and cellCount and getTableValue build on
	 * this chain of checks.
	 */
	public int rowCount(int _table) {
		if (_table < tableCount()) {
			return pageContent.get(_table).size();
		}
		return 0;
	}

	public int cellCount(int _table, int _row) {
		if (_row < rowCount(_table)) {
			return pageContent.get(_table).get(_row).size();
		}
		return 0;
	}
	
	/**
	 * Returns an empty string when the cell, row or table is past the end.
	 */
	public String getTableValue(int _table, int _row, int _cell) {
		if (_cell < cellCount(_table, _row)) 
			return pageContent.get(_table).get(_row).get(_cell);
		return "";
	}
	
	public int beginRow(int _table) {
		if (_table < tableCount()) {
			return beginRows.get(_table);
		}
		return -1;
	}
	
	public int endRow(int _table) {
		if (_table < tableCount()) {
			return endRows.get(_table);
		}
		return -1;
	}
	
	
	
	/**
	 * Runs inside execute, which supplies the script context; the document is only reachable
	 * through getDocument while this runs.
	 */
	public Document generate() throws Exception {
		return execute(new ExecuteAction<Document>() {
			@Override
			public Document execute(Context context) throws Exception {
				document = new Document(null, context, ReportTask.this);
				try {
					// Client reports load their content into it; server reports run the script and
					// onInitialize (a function the script declares), then write the band into it.
					if (isClientReport) {
						TaggedReader in = new TaggedReader(nodeContent);
						document.beginProfile(0);
						document.load(in);
					} else {
						// The script runs with the task as its scope and the node's log string as
						// source name, so its top-level functions become members that callMethod
						// can find by name.
						context.evaluateString(ReportTask.this, script, node.toLogString(), 1, null);
						if (onInitialize != null)
							ScriptableObject.callMethod(context, ReportTask.this, onInitialize, Context.emptyArgs);
						controls.generate(document);
					}
					document.finalizeDocument();
					return document;
				} finally {
					// Cleared even when generation throws, so getDocument returns null outside
					// generate.
					document = null;
				}
			}
		});
	}
	
	
	public Document getDocument() { return document; }
	@Override
	public String getClassName() { return "Report"; }
	
	public void assignParameters(HttpServletRequest rq) throws InformException, ParseException {
		Enumeration<String> i = rq.getParameterNames();
		while (i.hasMoreElements()) {
			String n = i.nextElement();
			String v = rq.getParameter(n); 
			Parameter p = parameters.get(n);
			if (p != null) {
				p.setWebValue(v);
			} else if (n.startsWith("@")) {
				n = n.substring(1);
				p = parameters.get(n);
				if (p == null)
					try { p = parameters.get(Integer.parseInt(n)); } catch (NumberFormatException e) {}				
				if (p != null) {
					p.setAsmoWebValue(v);
				}
			}
		}
	}

	/**
	 * Zero or negative digits round to -digits decimal places: -2 gives shift 100, so 3.14159
	 * becomes 314 / 100 = 3.14. Positive digits round to a multiple of 10^digits: 2 turns 1234
	 * into rint(12.34) * 100 = 1200. Math.rint sends halves to the even neighbour.
	 */
	@Override
	public double roundTo(double value, int digits) {
		if (digits <= 0) {
			double shift = Math.pow(10, -digits);
			double d = Math.rint(value * shift);
			return d / shift;
		} else {
			double shift = Math.pow(10, digits);
			double d = Math.rint(value / shift);
			return d * shift;
		}
	}
	
	
	// ================================================================================================================
	public static class Async implements Callable<Document> {
		private final BasicNode node;
		private final byte[] content;
		private final Session.User user;
		private final ParametersList parameters;
		private final boolean isClientReport;
		
		public Async(BasicNode node, byte[] content, Session.User user, ParametersList parameters, boolean isClientReport) {
			this.node = node;
			this.content = content;
			this.user = user;
			this.parameters = parameters;
			this.isClientReport = isClientReport;
		}
		
		/**
		 * Each call builds its own host for the node and user, runs one task on it and closes the
		 * task before the host, even when generation throws.
		 */
		@Override
		public Document call() throws Exception {
			WebServerSideHost host = new WebServerSideHost(node.getId(), user, null);
			try {
				ReportTask task = new ReportTask(host, node, content, null, parameters, isClientReport);
				try {
					return task.generate();
				} finally {
					task.close();
				}
			} finally {
				host.close();
			}
		}
		
	}
	
	private Document document = null;
	/**
	 * Null for client reports; otherwise the root band filled from the content's band entries.
	 */
	private final ReportBand controls;
	
	// Node content
	public static final int REPORT_OUTPUT_ASYNCFORM = 0;
	/**
	 * Output format numbers, also used as bit positions in outputsMask.
	 */
	public static final int REPORT_OUTPUT_HTML = 1;
	public static final int REPORT_OUTPUT_XLSX = 2;
	public static final int REPORT_OUTPUT_DOCX = 3;
	public static final int REPORT_OUTPUT_TXT = 4;
	public static final int REPORT_OUTPUT_PDF = 5;
	public static final int REPORT_OUTPUT_ODT = 6;
	public static final int REPORT_OUTPUT_ODS = 7;
	
	private static final int TAG_WEB_FORM_SCRIPT = 11;
	private static final int TAG_WEB_COMPONENTS = 12;
	private static final int TAG_WEB_ON_INITILIZE = 13;
	private static final int TAG_WEB_BAND = 14;
	public static final int TAG_WEB_REPORT_OUTPUT = 15;
	public static final int TAG_WEB_REPORT_OUTPUTS = 16;
	private static final int TAG_WEB_ON_ENDPAGE = 19;
	
	private final String script;
	private final String onInitialize;
	private final String onEndPage;
	
	private final int output;
	private final int outputsMask;
	
	private final boolean isClientReport;
	/**
	 * Raw content kept only for client reports; null otherwise.
	 */
	private final byte[] nodeContent;
	
	// Generator members:
	private ArrayList<ArrayList<ArrayList<String>>> pageContent = null;
	/**
	 * Parallel to pageContent: entry i holds the begin or end row of table i.
	 */
	private IntegerList beginRows = null;
	private IntegerList endRows = null;

}
