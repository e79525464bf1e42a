/*
 * Runs a script-driven SOAP endpoint defined by a stored node. The constructor reads the node's
 * tagged content, which holds the script, an optional function name, components, parameters, the
 * protocol and a WSDL node id. A bare "?wsdl" request is answered with the WSDL document;
 * otherwise an empty response message and the parsed request are exposed to scripts as
 * responseMessage and requestMessage. execute() then runs the script, sets status 200 or 500
 * depending on whether a fault is present, and writes the response, unless a script has already
 * called sendResponse, which clears needResponse and blocks further output.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.soap.SoapMessage;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.jetty.server.Response;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SOAPTask extends AbstractScriptableTask {

	private static final int
	TAG_SCRIPT = 1,
	TAG_ON_EXECUTE = 3,
	TAG_VERSION = 11,
	TAG_WSDL = 12,
	TAG_COMPONENT_NAME = 20;

	private final String script, onExecute;
	private final HttpServletResponse resp;
	private SOAPMessage requestMessage = null;
	private SOAPMessage responseMessage = null;
	private String protocol = SOAPConstants.SOAP_1_1_PROTOCOL;
	/**
	 * 0.0 means no WSDL node is configured, which turns off "?wsdl" handling.
	 */
	private double wsdlNodeId = 0.0;
	private final String pathInfo;
	private boolean needResponse = true;

	public SOAPTask(ServerSideHost ssHost, BasicNode node, HttpServletRequest req, HttpServletResponse resp, Session.User user, String rootInfo)
			throws InformException, IOException, TaggedReaderException, ServletException, IllegalAccessException,
			InstantiationException, InvocationTargetException, SOAPException {
		super(node, null, ssHost, new ParametersList(), null, null);
		this.resp = resp;
		// The full request URL is used in log messages and as the fault actor.
		pathInfo = req.getRequestURL().toString();
		TaggedReader in = new TaggedReader(node.getContent());
		String _script = "", _execCall = null;
		// Tags not handled in the switch are skipped.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_SCRIPT:
					_script = in.getAnsi();
					break;
				case TAG_COMPONENT_NAME: {
					ServerSideComponent c = ComponentsFactory.readAndCreateComponent(null, this,
							this, TAG_COMPONENT_NAME, in);
					if (c != null) {
						c.setParentScope(this);
						components.add(c);
						putConstProperty(this, c.getName(), c);
					}
					break;
				}
				case TAG_ON_EXECUTE:
					_execCall = in.getAnsi();
					break;
				case 152: {
					// datamodel parameters block
					Helpers.datamodelParameters(parameters, in.getSubStreamData(), constants);
					break;
				}
				case TAG_VERSION:
					// An empty version tag keeps the SOAP 1.1 default.
					if (in.getCurrentTagSize() > 0) {
						protocol = in.getAnsi();
					}
					break;
				case TAG_WSDL:
					wsdlNodeId = in.getDouble();
					break;
			}
		}
		// afterLoad runs only after every component tag has been read.
		components.afterLoad();
		script = _script;
		onExecute = _execCall;

		// When the WSDL was served, responseMessage stays null, so execute() returns without
		// running the script.
		if (!initWsdlResponse(req, resp)) {
			responseMessage = createMessage(null, null);
			putConstProperty(this, "responseMessage", new SoapMessage(this, responseMessage, protocol));

			MimeHeaders headers = new MimeHeaders();
			Enumeration<String> headerNames = req.getHeaderNames();
			// Request headers are copied so the message factory can see the Content-Type; only the
			// first value of each header name is kept.
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				String value = req.getHeader(name);
				headers.setHeader(name, value);
			}
			try {
				requestMessage = createMessage(req.getInputStream(), headers);
				putConstProperty(this, "requestMessage", new SoapMessage(this, requestMessage, protocol));
			} catch (Exception e) {
				Core.logger.error("Ошибка создания объекта requestMessage в узле " + pathInfo, e);
				initFault(e);
				initResponse();
			}
		}
	}

	@FunctionTag
	public void sendResponse() throws IOException, SOAPException {
		if (resp == null) {
			return;
		}
		// The status comes from the response body: 500 if a fault is present, 200 otherwise.
		resp.setStatus(responseMessage.getSOAPBody().getFault() == null ? 200 : 500);
		initResponse();
		resp.flushBuffer();
		// Only a Jetty Response can be completed early; in every case needResponse then stops
		// initResponse and initFault from touching the response again.
		if (resp instanceof Response) {
			((Response) resp).complete();
		}
		needResponse = false;
	}

	private SOAPMessage createMessage(InputStream is, MimeHeaders headers) throws SOAPException, IOException {
		MessageFactory mf = MessageFactory.newInstance(protocol);
		// A null stream gives an empty message in the configured protocol; otherwise the request
		// body is parsed with its headers.
		return is == null ? mf.createMessage() : mf.createMessage(headers, is);
	}

	private void initResponse() throws IOException, SOAPException {
		if (!needResponse) {
			return;
		}
		// A response whose body has no child nodes is never written, so a script that adds nothing
		// produces an empty HTTP body.
		if (!responseMessage.getSOAPBody().hasChildNodes()) {
			return;
		}
		if (responseMessage.saveRequired()) {
			responseMessage.saveChanges();
		}
		// MIME headers are copied before writeTo, while the response is not yet committed.
		Iterator<MimeHeader> it = responseMessage.getMimeHeaders().getAllHeaders();
		while (it.hasNext()) {
			MimeHeader header = it.next();
			resp.setHeader(header.getName(), header.getValue());
		}
		ServletOutputStream os = resp.getOutputStream();
		responseMessage.writeTo(os);
	}

	private void initFault(Exception e) throws SOAPException {
		if (!needResponse) {
			return;
		}
		// The fault text is the exception message, and the request URL is added as the actor when
		// it is known.
		SOAPFault fault = responseMessage.getSOAPBody().addFault();
		fault.setFaultString(e.getMessage());
		if (pathInfo != null && !pathInfo.isEmpty()) {
			fault.setFaultActor(pathInfo);
		}
		resp.setStatus(500);
	}

	public void execute() throws SOAPException, IOException {
		if (responseMessage == null) {
			return;
		}
		// A status of 500 or higher means a fault has already been written during construction.
		if (resp.getStatus() >= 500) {
			return;
		}
		try {
			execute(new ExecuteAction<Void>() {
				@Override
				public Void execute(Context context) {
					// The node's log string is the script's source name, with line numbering
					// starting at 1; the optional onExecute function is then called on this task
					// with no arguments.
					context.evaluateString(SOAPTask.this, script, node.toLogString(), 1, null);
					if (onExecute != null) {
						ScriptableObject.callMethod(context, SOAPTask.this, onExecute, Context.emptyArgs);
					}
					return null;
				}
			});
			resp.setStatus(responseMessage.getSOAPBody().getFault() == null ? 200 : 500);
		} catch (Exception e) {
			Core.logger.error("Ошибка выполнения в узле " + pathInfo, e);
			initFault(e);
		} finally {
			// Runs on success and on failure alike, so a fault added in the catch block is also
			// sent.
			initResponse();
		}
	}

	@Override
	public String getClassName() {
		return "SOAP";
	}

	private boolean initWsdlResponse(HttpServletRequest req, HttpServletResponse rsp) {
		// Serves the WSDL only when a WSDL node is set and "wsdl" is the only parameter: "?wsdl"
		// qualifies, but "?wsdl&x=1" does not.
		if (wsdlNodeId == 0.0
				|| req.getParameter("wsdl") == null
				|| req.getParameterMap().keySet().size() != 1) {
			return false;
		}
		Node nod = MtdEngine.getNode(wsdlNodeId);
		if (nod == null) {
			return false;
		}
		BasicNode wsdlNode = nod.getRealNode();
		byte[] content = wsdlNode.getContent();
		if (content == null || content.length == 0) {
			return false;
		}
		try {
			// The stored content is parsed and serialised again before being written.
			Document doc = CryptoUtils.loadDocument(content);
			rsp.getOutputStream().write(CryptoUtils.documentAsBytes(doc));
			rsp.setContentType("text/xml;charset=UTF-8");
			rsp.setStatus(200);
		} catch (IOException | ParserConfigurationException | TransformerException | SAXException ex) {
			rsp.setStatus(500);
			Core.logger.error(String.format("Ошибка формирования WSDL из узла %.0f", wsdlNodeId), ex);
			try {
				AsmoServlet.Type.RAW.sendServerError(resp, ex);
			} catch (Throwable it) {
				//no-op;
			}
		}
		// Returns true even when building the WSDL failed, so no SOAP processing follows a "?wsdl"
		// request.
		return true;
	}

}
