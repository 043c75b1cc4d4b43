/*
 * Logs each outgoing message, fault messages included, in the POST_PROTOCOL phase. It uses the
 * same body extraction, pretty printing and truncation as the inbound dump; inbound messages only
 * get a warning.
 */
package de.dortario.commservices.cxfintegration.utils;

import javax.xml.stream.XMLStreamWriter;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.pmw.tinylog.Logger;

/**
 * An interceptor that dumps outgoing messages.
 *
 */
public class DumpMessageOutInterceptor extends DumpMessageInterceptor {
    

	/**
	 * @param prettyPrint
	 *            First, the XML structure will be formatted, before it is output
	 *            to the {@link Logger}.
	 */
    public DumpMessageOutInterceptor(final boolean prettyPrint) {
        super(Phase.POST_PROTOCOL, prettyPrint);
    }

    /**
	 * @param prettyPrint
	 *            First, the XML structure will be formatted, before it is output
	 *            to the {@link Logger}.
	 * @param limit
	 *            Maximum length of the output.
	 */
	public DumpMessageOutInterceptor(final boolean prettyPrint, final int limit) {
        super(Phase.POST_PROTOCOL, prettyPrint, limit);
    }

	/**
     * Dump the outbound message.
	 */
    @Override
	public void handleMessage(final Message message) {

        boolean isOutbound = message == message.getExchange().getOutMessage()
        || message == message.getExchange().getOutFaultMessage();

        if (isOutbound) {
            try {
                String dumpedMessage = null;
                String currentEnvelopeMessage = null;
                boolean isTruncated = false;
                // The envelope text is taken from the writer's toString(), so what is logged
                // depends on what that writer returns.
                XMLStreamWriter xmlStreamWriter = message.getContent(XMLStreamWriter.class);
                
                currentEnvelopeMessage = xmlStreamWriter.toString();
                
                // When no <soap:Body is found, startPosOfBody is -1 and the search for the next
                // tag begins at index 0.
                int startPosOfBody = currentEnvelopeMessage.lastIndexOf("<soap:Body");
                int startPosOfBodyContent = currentEnvelopeMessage.indexOf("<", startPosOfBody+1);
                
                int endPosOfBody = currentEnvelopeMessage.lastIndexOf("</soap:Body");
                // Only when both positions are found and pretty print is on is just the body
                // content formatted; otherwise the whole string is logged as is.
                if (startPosOfBodyContent >= 0 && endPosOfBody>= 0 && isPrettyPrint()) {
                	dumpedMessage = prettyPrintXML(currentEnvelopeMessage.substring(startPosOfBodyContent, endPosOfBody));
                } else{
                	dumpedMessage = currentEnvelopeMessage;
                }
                // A negative limit, the default, logs the full text; otherwise the text is cut to
                // limit characters and marked as truncated.
                if (getLimit() >= 0) {
                    if (dumpedMessage.length() > getLimit()) {
                        dumpedMessage = dumpedMessage.substring(0, getLimit());
                        isTruncated = true;
                    }
                }
                Logger.info("Decoded Outbound message" + (isTruncated ? " (truncated to " + getLimit() + " bytes)" : "")
                        + ":\n\n" + dumpedMessage + "\n\n");
            } catch (Exception e) {
                    // Failures, including a missing writer or malformed body XML, are only logged
                    // and do not stop the message.
                    Logger.warn("Unable to sniff outbound message or format the log entry: " + e.getMessage());
            }

        } else {

            Logger.warn(this.getClass().getName() + " should only be used for outbound messages");
        } 

    }
}
