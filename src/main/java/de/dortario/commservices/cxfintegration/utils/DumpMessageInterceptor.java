package de.dortario.commservices.cxfintegration.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.wsdl.interceptors.DocLiteralInInterceptor;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.interceptor.InterceptorChain;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

/**
 * An abstract interceptor that can be used for logging of message contents.
 * By default, the log level for logging is INFO.
 *
 */
public abstract class DumpMessageInterceptor extends AbstractPhaseInterceptor<Message> {

    /**
     * -1 means unlimited output.
     */
    private static final int DEFAULT_LIMIT = -1;
    /**
     * This Logger instance is used for dumping the interceptor chain
     */
    private static final Logger LOG = LogUtils.getLogger(DumpMessageInterceptor.class);
    private int limit;
    private boolean prettyPrint;

    /**
	 * Initialize the interceptor and assign it to the given <code>phase</code>
	 * and set log parameters upon it.
	 *
	 * @param phase
	 *            The phase the interceptor will be activated.
	 * @param prettyPrint
	 *            First, the XML structure will be formatted, before it is output
	 *            to the {@link LOG}.
	 */
	public DumpMessageInterceptor(final String phase, final boolean prettyPrint) {
		super(phase);
		init(prettyPrint, DEFAULT_LIMIT);
	}

	/**
	 * @param phase
	 * @param prettyPrint
	 * @param limit
	 */
	public DumpMessageInterceptor(final String phase, final boolean prettyPrint, final int limit) {
		super(phase);
		init(prettyPrint, limit);
	}

	/**
	 * @param prettyPrint
	 *            First, the XML structure will be formatted, before it is output
	 *            to the {@link LOG}.
	 * @param limit
	 *            Maximum length of the output.
	 *
	 */
	private void init(final boolean prettyPrint, final int limit) {
		this.prettyPrint = prettyPrint;
		this.limit = limit;
		// Both subclasses are ordered before DocLiteralInInterceptor in their phase.
		addBefore(DocLiteralInInterceptor.class.getName());
	}

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @return the prettyPrint
	 */
	public boolean isPrettyPrint() {
		return prettyPrint;
	}


	/**
	 * Format the <code>onlyBody</code>.
	 *
	 * @param onlyBody
	 *            An xml document's "Body" element.
	 * @return A "fancy" printed version of <code>onlyBody</code>.
	 *
	 * @throws TransformerConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	protected String prettyPrintXML(final String onlyBody) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			// do not resolve external DTDs or stylesheets of the dumped message
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			// attributes not supported by this implementation
		}
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Implementation-specific key for the JDK/Xalan transformer; other transformers may ignore
		// it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	    StreamResult result = new StreamResult(new StringWriter());
	    StreamSource source = new StreamSource(new StringReader(onlyBody));
	    transformer.transform(source, result);
	    String onlyBodyIndented = result.getWriter().toString();
		return onlyBodyIndented;
	}

	/**
     * Dump information about the interceptor chain, if the logger is set to finer.
     * @param message the message which contains the chain.
     */
    protected void logInterceptorChain(final Message message) {
        InterceptorChain interceptorChain = message.getInterceptorChain();
        // Uses java.util.logging, unlike the tinylog logging in the subclasses, so it is shown
        // only when that logger is at FINER.
        LOG.finer("Interceptor chain for message includes:");
        for (Iterator<Interceptor<? extends Message>> iterator = interceptorChain.iterator(); iterator.hasNext();) {
            Interceptor<? extends Message> interceptor = iterator.next();
            LOG.finer("interceptor: " + interceptor.getClass().getName());
        }
    }

    /**
     * Faults are not dumped.
     */
    public void handleFault(final Message message) {
    	// Nothing to do.
    }



}
