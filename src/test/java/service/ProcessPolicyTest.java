/*
 * Starts an embedded Jetty server that hosts the web app from src/main/webapp, builds a JAX-WS
 * payload-mode Dispatch client from the served WSDL, and checks how the service answers various
 * policy amounts. The server and dispatch are static: they are created once before all tests,
 * shared by every test, and the server is stopped after the last one.
 */
package service;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessPolicyTest
{
    private static final String NS = "http://goliath.com/policy";
    private static Server server;
    private static Dispatch<Source> dispatch;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the operating system pick a free port, and the real port is read back after
        // start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // This must run after server.start(), because the connector only has a bound local port
        // once the server is running.
        int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        Service service = Service.create(new URL("http://localhost:" + port + "/policy?wsdl"),
                                         new QName(NS, "ProcessPolicyService"));
        dispatch = service.createDispatch(new QName(NS, "ProcessPolicyPort"), Source.class,
                                          Service.Mode.PAYLOAD);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static Source send(String amount)
    {
        // The amount goes into the XML exactly as given, so tests control its whitespace and any
        // non-numeric text.
        return dispatch.invoke(new StreamSource(new StringReader(
            "<m:policy xmlns:m='" + NS + "'><policy-amount>" + amount + "</policy-amount></m:policy>")));
    }

    private static String result(String amount) throws Exception
    {
        DOMResult dr = new DOMResult();
        TransformerFactory.newInstance().newTransformer().transform(send(amount), dr);
        // The DOMResult node is the result document, so its first child is the response root
        // element, and its trimmed text is the verdict.
        return dr.getNode().getFirstChild().getTextContent().trim();
    }

    @Test
    public void limitIsInclusive() throws Exception
    {
        // Spaces and newlines around 50000 are still accepted, and 50000 itself passes while 50001
        // is rejected, which shows the limit includes 50000.
        assertEquals("Accepted", result("\n 50000 \n"));
        assertEquals("Rejected", result("50001"));
    }

    @Test(expected = SOAPFaultException.class)
    public void amountThatIsNoNumberGetsFault()
    {
        // A non-numeric amount must make the service return a SOAP fault, which invoke raises as
        // SOAPFaultException.
        send("abc");
    }
}
