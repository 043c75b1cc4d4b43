package de.dortario.commservices.cxfintegration.utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.message.Message;
import org.eclipse.jetty.server.Request;

// Example log message:
//Inbound Message
//----------------------------
//ID: 1
//Response-Code: 200
//Encoding: UTF-8
//Content-Type: text/xml
//Headers: {Content-Length=[542], content-type=[text/xml]}
//Payload: <?xml version="1.0" encoding="UTF-8"?> <soap:Envelope ...>...</soap:Envelope>
/**
 * A LoggingInInterceptor, which also logs the remote address of an inbound request.
 * @see org.apache.cxf.interceptor.LoggingInInterceptor
 */
public class LoggingInInterceptorWithRemoteAddress extends LoggingInInterceptor {
	private static final String HTTPREQUEST_KEY = "HTTP.REQUEST";
	/**
	 * Holds one entry per logged message, in order; transform polls the head, so entries and log
	 * lines pair up only if they are offered in the same order. LinkedList is not thread-safe, so
	 * logging adds and takes each entry while holding the queue's lock.
	 */
	private Queue<String> remoteAddressQueue = new LinkedList<String>();
	
    /**
     * @see org.apache.cxf.interceptor.LoggingInInterceptor#LoggingInInterceptor()
     */
    public LoggingInInterceptorWithRemoteAddress() {
        super();
    }

    /**
     * @see org.apache.cxf.interceptor.LoggingInInterceptor#LoggingInInterceptor(int)
     */
    public LoggingInInterceptorWithRemoteAddress(int limit) {
        super(limit);
    }

    private void printRequestorInfo(Logger logger, Message message) {
    	boolean putRemoteAddress = false;
        if (message != null && message.containsKey(HTTPREQUEST_KEY)) {
            Object object = message.get(HTTPREQUEST_KEY);
            if (object instanceof Request) {
                Request req = (Request) object;
                if (req != null) {
                    String remoteAddress = req.getRemoteHost() + ":" + req.getRemotePort();
                    remoteAddressQueue.offer(remoteAddress);
                    putRemoteAddress = true;
                }
            }
        }
        // An empty entry is queued when no Jetty request is present, so the queue stays aligned
        // with the log lines.
        if (!putRemoteAddress) {
        	remoteAddressQueue.offer("");
        }
    }

    @Override
    protected void logging(final Logger logger, final Message message) throws Fault {
		// The queue entry is added before the log line is built, and both happen under one lock,
		// so transform takes the entry of its own call even when requests come in concurrently.
		synchronized (remoteAddressQueue) {
			printRequestorInfo(logger, message);
			super.logging(logger, message);
		}
    }

	@Override
	protected String transform(String originalLogString) {
		String originalWithAddresses;
		String remoteAddressStr = remoteAddressQueue.poll();
		// Reference comparison with "" only skips the literal placeholder queued above.
		if (originalLogString != null && remoteAddressStr != null && remoteAddressStr != "") {
			// Inserts the address before the Encoding line, e.g. "ID: 1\nRemote-Address:
			// h:8080\nEncoding: UTF-8"; without that line it is prepended.
			int encodingIndex = originalLogString.indexOf("\nEncoding:");
			if (encodingIndex >= 0) {
				originalWithAddresses = originalLogString.substring(0, encodingIndex) + "\nRemote-Address: " + remoteAddressStr + originalLogString.substring(encodingIndex);
			} else {
				originalWithAddresses = "\nRemote-Address: " + remoteAddressStr + "\n" + originalLogString;
			}
		} else {
			originalWithAddresses = originalLogString;
		}
		return super.transform(originalWithAddresses);
	}
}
