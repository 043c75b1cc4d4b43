/*
 * Rewrites outgoing SOAP responses. The outbound message's output stream is swapped for an
 * in-memory cache, the rest of the interceptor chain runs into that cache, and the captured
 * envelope is read back as UTF-8 text. When that text holds a prefixed getProjectResponse element,
 * unprefixed realdevice and detaileddesigntemplate tags get the same prefix. The result is then
 * copied to the original stream. Inbound messages pass through untouched.
 */
package de.dortario.commservices.cxfintegration.databinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.binding.soap.interceptor.SoapPreProtocolOutInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

public class AUTEGOutInterceptor extends AbstractPhaseInterceptor<Message> {

	
	
    /**
     * Registers in PRE_STREAM and ahead of SoapPreProtocolOutInterceptor, so the cache is in place
     * before the rest of the chain writes the envelope.
     */
    public AUTEGOutInterceptor(String phase) {
        super(Phase.PRE_STREAM);
        addBefore(SoapPreProtocolOutInterceptor.class.getName());
    }
    public void handleMessage(Message msg) throws Fault {

        //only interested in out messages
        if (msg == msg.getExchange().getOutMessage()) {
              OutputStream outputStream = msg.getContent(OutputStream.class);
            // The original stream is kept in outputStream, because the final text must be written
            // to it once the cache is filled.
            CachedOutputStream cacheStream = new CachedStream();

            msg.setContent(OutputStream.class,cacheStream);
            // Runs the remaining interceptors now, so the complete envelope is in the cache when
            // this call returns.
            msg.getInterceptorChain().doIntercept(msg);

            try {
                  cacheStream.flush();
                IOUtils.closeQuietly(cacheStream);

                // Reads back whatever stream is now on the message; if it is not a
                // CachedOutputStream, the cast throws and ends in the RuntimeException below.
                cacheStream = (CachedOutputStream)msg.getContent(OutputStream.class);

                //the tricky part.. modify the out message here. dont fiddle with other parts
                String currentEnvelopeMessage = IOUtils.toString(cacheStream.getInputStream(), "UTF-8");
                cacheStream.flush();
                IOUtils.closeQuietly(cacheStream);

                
               
                // Messages without getProjectResponse are written back unchanged.
                if(currentEnvelopeMessage.indexOf("getProjectResponse") > -1){
                	System.out.println("[AUTEGOI]Correct Message");
                	
                	String nsp = "";
                	// When the response element has a prefix, walks back from the colon to the
                	// opening '<'. Example: "<ns2:getProjectResponse" gives nsp "ns2". Without a
                	// prefix nsp stays empty: the tags are then in its default namespace and stay.
                	if (currentEnvelopeMessage.charAt(currentEnvelopeMessage.indexOf("getProjectResponse") -1) != '<') {
                		int end = currentEnvelopeMessage.indexOf("getProjectResponse") - 1;
                		int begin = end;
						while(currentEnvelopeMessage.charAt(begin) != '<') {
							begin--;
						}
						begin++;
						nsp = currentEnvelopeMessage.substring(begin, end);
					}
                	HashMap<String, String> cases = new HashMap<String, String>();
                	
                	cases.put("<realdevice>","<" + nsp + ":realdevice>");
                	cases.put("<realdevice/>","<" + nsp + ":realdevice/>");
                	cases.put("<realdevice ","<" + nsp + ":realdevice ");
                	cases.put("</realdevice>","</" + nsp + ":realdevice>");
                	
                	cases.put("<detaileddesigntemplate>","<" + nsp + ":detaileddesigntemplate>");
                	cases.put("<detaileddesigntemplate/>","<" + nsp + ":detaileddesigntemplate/>");
                	cases.put("<detaileddesigntemplate ","<" + nsp + ":detaileddesigntemplate ");
                	cases.put("</detaileddesigntemplate>","</" + nsp + ":detaileddesigntemplate>");
                	// HashMap order is unspecified, but no replacement text matches any key, so
                	// the order does not change the result.
                	for(String c : cases.keySet()) {
                		// Each pass replaces the first match and searches again from the start; it
                		// ends because the replaced tag carries the prefix. With an empty nsp the
                		// loop never runs. Example: nsp ns2 turns <realdevice/> into
                		// <ns2:realdevice/>.
                		while (!nsp.isEmpty() && currentEnvelopeMessage.indexOf(c) > -1) {
                    		int begin = currentEnvelopeMessage.indexOf(c);
                    		int end = begin + c.length();
                    		
                    		currentEnvelopeMessage = currentEnvelopeMessage.substring(0, begin) + cases.get(c) + currentEnvelopeMessage.substring(end);  
                    	}
                	}
                	
                }
                InputStream replaceInStream =IOUtils.toInputStream(currentEnvelopeMessage, "UTF-8");

                // The possibly rewritten envelope goes to the stream held since the start, which
                // is then set back on the message and closed.
                IOUtils.copy(replaceInStream, outputStream);
                replaceInStream.close();
                IOUtils.closeQuietly(replaceInStream);

                outputStream.flush();
                msg.setContent(OutputStream.class,outputStream);
                
                IOUtils.closeQuietly(outputStream);
          } catch (Exception ioe) {
        	  System.out.println("Unable to perform change.");
                // Any failure while reading, rewriting or copying leaves handleMessage as an
                // unchecked exception that wraps the cause.
                throw new RuntimeException(ioe);
          }
        }
  }
  
  /**
   * Flushing flushes the current backing stream, and the close and write hooks add nothing.
   */
  private class CachedStream extends CachedOutputStream {
        public CachedStream() {
            super(100000000L); // up to 100MB is kept in memory, then switches to disk
        }
        protected void doFlush() throws IOException {
            currentStream.flush();
        }
        protected void doClose() throws IOException {
        }
        protected void onWrite() throws IOException {
        }
  }
}
