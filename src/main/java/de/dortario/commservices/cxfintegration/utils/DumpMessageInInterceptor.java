/*
 * Logs each inbound message in the UNMARSHAL phase, ahead of DocLiteralInInterceptor as set by the
 * parent. It can pretty-print only the SOAP body and can truncate to the limit; outbound messages
 * only get a warning.
 */
package de.dortario.commservices.cxfintegration.utils;

import javax.xml.stream.XMLStreamReader;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.pmw.tinylog.Logger;

/**
 * An interceptor that logs incoming messages.
 */
public class DumpMessageInInterceptor extends DumpMessageInterceptor 
{

	/**
	 * @param prettyPrint
	 */
	public DumpMessageInInterceptor(final boolean prettyPrint) {
		super(Phase.UNMARSHAL, prettyPrint);
	}

	/**
	 * @param prettyPrint
	 * @param limit
	 */
	public DumpMessageInInterceptor(final boolean prettyPrint, final int limit) {
		super(Phase.UNMARSHAL, prettyPrint, limit);
	}

	@Override
	public void handleMessage(final Message message) {

		boolean isOutbound = (message == message.getExchange().getOutMessage()
				|| message == message.getExchange().getOutFaultMessage());
		if (isOutbound) {
			Logger.warn(this.getClass().getName()
					+ " should only be used for inbound messages");
		} else {
			try {
				String dumpedMessage = null;
				String currentEnvelopeMessage = null;
				boolean isTruncated = false;
				XMLStreamReader xmlStreamReader = message.getContent(XMLStreamReader.class);

				// The envelope text comes from the reader's toString(). Example: for
				// <soap:Body><a/></soap:Body> the body starts at 0, its content at 11 and its end
				// at 15, so <a/> is pretty-printed. Without both markers, or without pretty print,
				// the whole string is logged.
				currentEnvelopeMessage = xmlStreamReader.toString();
				int startPosOfBody = currentEnvelopeMessage.lastIndexOf("<soap:Body");
				int startPosOfBodyContent = currentEnvelopeMessage.indexOf("<", startPosOfBody+1);
				int endPosOfBody = currentEnvelopeMessage.lastIndexOf("</soap:Body");
				if (startPosOfBodyContent >= 0 && endPosOfBody>= 0 && isPrettyPrint()) {
					dumpedMessage = prettyPrintXML(currentEnvelopeMessage.substring(startPosOfBodyContent, endPosOfBody));
				} else{
					dumpedMessage = currentEnvelopeMessage;
				}
				// The default limit -1 turns truncation off.
				if (getLimit() >= 0) {
					if (dumpedMessage.length() > getLimit()) {
						dumpedMessage = dumpedMessage.substring(0, getLimit());
						isTruncated = true;
					}
				}
				Logger.info("Decoded Inbound message" + (isTruncated ? " (truncated to " + getLimit() + " bytes)" : "")
						+ ":\n\n" + dumpedMessage + "\n\n");
			} catch (Exception e) {
					// Any failure, such as no reader on the message or a transform error, is only
					// logged, so processing continues.
					Logger.warn("Unable to sniff inbound message or fix the InputStream after extracting the inbound message: " + e.getMessage());
			}
			
		}

	}

}
