/*
 * Implements a SOAP endpoint that reads the first policy-amount element from the request, parses
 * its text as an integer and answers with an underwrite-result of Accepted, or Rejected when the
 * amount is above 50000. The incoming Source is copied into a DOM with an identity transformer.
 * The reply is built as an XML string, reparsed into a namespace-aware DOM and returned wrapped in
 * a DOMSource. The caught parsing and transform exceptions are rethrown as WebServiceException.
 */
package service;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PAYLOAD mode means invoke receives and returns only the SOAP body content, not the whole
 * envelope.
 */
@WebServiceProvider(wsdlLocation = "WEB-INF/wsdl/policy.wsdl",
                serviceName = "ProcessPolicyService",
                targetNamespace = "http://goliath.com/policy",
                portName="ProcessPolicyPort")

@ServiceMode(value = Service.Mode.PAYLOAD)
public class ProcessPolicy implements Provider<Source>
{

    @Override
    public Source invoke(Source request)
    {
        Document doc = null;
        try
        {
            // A transformer made without a stylesheet copies the request unchanged into this empty
            // DOMResult, so its node is a Document.
            DOMResult dr = new DOMResult();
            TransformerFactory tf = TransformerFactory.newInstance();
            // the request comes from outside; do not resolve external DTDs or stylesheets
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer trans = tf.newTransformer();
            trans.transform(request, dr);
            Document payload = (Document)dr.getNode();

            NodeList nodes = payload.getElementsByTagName("policy-amount");
            // Only the first matching element is read; any later policy-amount elements are
            // ignored.
            Element amtElement = (Element)nodes.item(0);

            // The text can be split across several child nodes, so every child value is joined
            // before parsing.
            NodeList list = amtElement.getChildNodes();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < list.getLength(); i++)
            {
                Node n = list.item(i);
                sb.append(n.getNodeValue());
            }

            String amtString = sb.toString();
            amtString = amtString.trim();
            // Example: " 60000 " trims to "60000" and parses to 60000.
            int amount = Integer.parseInt(amtString);

            String retVal = "Accepted";

            // The bound is exclusive: 50000 is Accepted and 50001 is Rejected.
            if (amount > 50000)
            {
                retVal = "Rejected";
            }


            StringBuffer sbXML = new StringBuffer();
            sbXML.append("<m:policyResponse ");
            sbXML.append(" xmlns:m='http://goliath.com/policy'>\n");
            sbXML.append("<underwrite-result>" + retVal + "</underwrite-result>\n");
            sbXML.append("</m:policyResponse>");

            String xml = sbXML.toString();
            StringReader sr = new StringReader(xml);
            InputSource is = new InputSource(sr);
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the m prefix bound to its namespace URI in the returned
            // DOM.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(is);

        }
        catch (NumberFormatException | DOMException | TransformerFactoryConfigurationError |
               TransformerException | ParserConfigurationException | SAXException |
               IOException e)
        {
            e.printStackTrace();
            // The runtime answers a thrown WebServiceException with a SOAP fault.
            throw new WebServiceException(e);
        }
        // doc is set here because every caught failure above throws instead of falling through.
        return new DOMSource(doc);
    }
}
