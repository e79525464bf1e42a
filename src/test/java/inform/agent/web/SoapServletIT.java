/*
 * Creates a user, a WSDL node and two SOAP nodes over the admin port, one echoing the request and
 * one whose script throws. It then calls /soap/ over HTTP: first with no session, then logged in
 * for the echo, a large reply, the WSDL, the script fault, a node of another type and an id that
 * is not a number.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * A SOAP node (60) answers a SOAP request with its script and serves its WSDL.
 */
class SoapServletIT {

    /**
     * The body text "hello" is what the echo script reads through requestMessage.body.text.
     */
    static final String ENVELOPE = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
            + "<soap:Body><ping>hello</ping></soap:Body></soap:Envelope>";

    @Test
    void soapNodeRunsItsScriptAgainstTheRequest() throws Exception {
        double wsdl, soap, failing;
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_soap", "secret", "salt0003");
            wsdl = WebClient.node(admin, 14, 0, "web_wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' name='echo'/>".getBytes());
            // Tag 12 gives the WSDL node that ?wsdl serves below.
            soap = WebClient.node(admin, 60, 0, "web_soap", WebClient.script(
                    "function run(){ responseMessage.body.addElement('echo', 'got ' + requestMessage.body.text); }",
                    w -> w.putDouble(12, wsdl)));
            failing = WebClient.node(admin, 60, 0, "web_soap_failing", WebClient.script("function run(){ throw 'broken'; }", w -> { }));
        }
        // A fresh client has no session cookie, so the request is refused with 403.
        assertEquals(403, new WebClient().post("/soap/" + (long) soap, ENVELOPE).statusCode());

        WebClient web = new WebClient();
        web.login("web_soap", "secret");
        HttpResponse<String> r = web.post("/soap/" + (long) soap, ENVELOPE);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<SOAP-ENV:Body><echo>got hello</echo></SOAP-ENV:Body>"), r.body());
        // a reply larger than the output buffer keeps its content type
        r = web.post("/soap/" + (long) soap, ENVELOPE.replace("hello", "x".repeat(100_000)));
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"), r.headers().toString());

        r = web.get("/soap/" + (long) soap + "?wsdl");
        assertEquals(200, r.statusCode());
        // The stored WSDL uses single quotes but the reply has double quotes, so the server writes
        // the document out again rather than sending the stored bytes.
        assertTrue(r.body().contains("name=\"echo\""), r.body());

        r = web.post("/soap/" + (long) failing, ENVELOPE);
        assertEquals(500, r.statusCode());
        // The thrown value becomes the faultstring of a 500 reply.
        assertTrue(r.body().contains("<faultstring>broken"), r.body());
        // not a SOAP node, no node
        assertEquals(500, web.post("/soap/" + (long) wsdl, ENVELOPE).statusCode());
        assertEquals(500, web.post("/soap/1x", ENVELOPE).statusCode());
    }
}
