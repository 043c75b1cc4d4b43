/*
 * Measures each CXF exchange and publishes it through the basis framework. Measurements are
 * wall-clock and nanosecond timestamps, thread CPU time, the requestor's host and port, and a text
 * form of the request and response. The single instance is built when the class loads. Its
 * constructor registers a handler for the started event, which publishes the set of services
 * recorded by addService. registerEagleInterceptors then adds inner-class interceptors to a bus's
 * in, out and fault chains, and each stores its values in the message's own map under the keys
 * below. At the SEND phase of the out side, the total-time interceptor stamps the last timestamp
 * and hands the whole out message to the basis framework.
 */
package de.dortario.commservices.cxfintegration.utils;

import de.dortario.commservices.cxfintegration.Activator;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.webservice.config.EagleConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.IModularWebServiceConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.staxutils.StaxUtils;
import org.eclipse.jetty.server.Request;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.pmw.tinylog.Logger;

public class EagleUtil {
    public static final String PLUGIN_ID = "eagle";

    /**
     * Message-map keys. START_TIME holds wall-clock milliseconds, T0 to T3 hold System.nanoTime
     * readings, and the CPU keys hold thread CPU nanoseconds, or the same nanoTime reading where
     * CPU time is unsupported. Example: T0 = 1000 and T1 = 5000 at receive and invoke, T2 = 9000
     * at out setup and T3 = 12000 at send give 4000 ns before the service, 4000 ns in it and 3000
     * ns writing the reply.
     */
    public static final String START_TIME = "EAGLE_START_TIME";
    public static final String T0 = "EAGLE_TIME_0";
    public static final String T1 = "EAGLE_TIME_1";
    public static final String T2 = "EAGLE_TIME_2";
    public static final String T3 = "EAGLE_TIME_3";
    public static final String T1_CPU = "EAGLE_T1_CPU";
    public static final String T2_CPU = "EAGLE_T2_CPU";

    /**
     * Keys for message text: the plain ones come from the stream reader or writer interceptors,
     * the FB ones from the PRE_STREAM fallback interceptors. After a failure each holds "Error
     * Reading Message: " followed by the stack trace.
     */
    public static final String EAGLE_IN_MESSAGE = "EAGLE_IN_MESSAGE";
    public static final String EAGLE_IN_FB_MESSAGE = "EAGLE_IN_FB_MESSAGE";
    public static final String EAGLE_OUT_MESSAGE = "EAGLE_OUT_MESSAGE";
    public static final String EAGLE_OUT_FB_MESSAGE = "EAGLE_OUT_FB_MESSAGE";

    /**
     * EVENT_NAME is the variable under which each out message is published, EVENT_SERVICES the
     * variable carrying the started-services set, and EVENT_STARTED the event that triggers that
     * publication. REQUESTOR_ADDRESS and REQUESTOR_PORT are message keys filled from the Jetty
     * request.
     */
    public static final String EVENT_NAME = "Eagle/Message/Out";
    public static final String EVENT_SERVICES = "Eagle/RunningService";
    public static final String EVENT_STARTED = "Eagle/Started";
    public static final String USERNAME_TAG = "userName";
    public static final String REQUESTOR_DESCRIPTION = "basont.requestor.name";
    public static final String REQUESTOR_ADDRESS = "Eagle/Address";
    public static final String REQUESTOR_PORT = "Eagle/Port";

    /**
     * Built eagerly when the class loads, so the constructor's registration with Activator happens
     * on first use of the class, before getInstance returns.
     */
    private static EagleUtil instance = new EagleUtil();
    /**
     * Wrapped as a synchronized set because addService and the event handler can run on different
     * threads. Configs that are equal are kept once.
     */
    private Set<IWebServiceConfig> startedServices;

    /**
     * Hands the live set, not a copy, to the framework on every started event. A failure is logged
     * and swallowed, so the event caller never sees it.
     */
    private EventHandler sendStartedServicesHandler = new EventHandler() {

        public void handleEvent(Event event) {
            try {
                Activator.basisFramework.setVariable(EVENT_SERVICES,
                        startedServices, false, true);
            } catch (Exception e) {
                Logger.error("[" + EagleUtil.PLUGIN_ID.toUpperCase()
                        + "] Util cannot connect to Basis-Framework");
            }
        }
    };

    private EagleUtil() {
        startedServices = Collections
                .synchronizedSet(new HashSet<IWebServiceConfig>());
        // The set is created before registering because the handler reads it; if the order were
        // reversed, an early event could publish null.
        Activator.register(EVENT_STARTED, sendStartedServicesHandler);
    }

    /**
     * Each call attaches a new EagleConfigurationPart to a modular config, even when that config
     * is already in the set.
     */
    public void addService(IWebServiceConfig service) {
        startedServices.add(service);
        if (service instanceof IModularWebServiceConfig) {
            ((IModularWebServiceConfig) service)
                    .addConfigurationPart(new EagleConfigurationPart());
        }
    }

    public static synchronized EagleUtil getInstance() {
        return instance;
    }

    /**
     * The fault chains mirror the normal ones, with one difference: the in-fault chain runs the
     * execution-time interceptor at RECEIVE instead of INVOKE, so on a fault T1 is stamped at
     * receive too. On the out side, SETUP stamps T2, USER_PROTOCOL stores the writer text,
     * PRE_STREAM caches the bytes, and SEND stamps T3 and publishes.
     */
    public void registerEagleInterceptors(Bus bus) {
        bus.getInInterceptors().add(new EagleTotalTimeInterceptor(Phase.RECEIVE));
        bus.getInInterceptors().add(new EagleExecutionTimeInterceptor());
        bus.getInInterceptors().add(new EagleInMessageInterceptor());
        bus.getInInterceptors().add(new EagleInMessageFallbackInterceptor());
        bus.getOutInterceptors().add(new EagleOutMessageInterceptor());
        bus.getOutInterceptors().add(
                new EagleExecutionTimeInterceptor(Phase.SETUP));
        bus.getOutInterceptors().add(new EagleTotalTimeInterceptor(Phase.SEND));
        bus.getOutInterceptors().add(
                new EagleOutMessageFallbackInterceptor());
        bus.getInFaultInterceptors().add(
                new EagleTotalTimeInterceptor(Phase.RECEIVE));
        bus.getInFaultInterceptors().add(
                new EagleExecutionTimeInterceptor(Phase.RECEIVE));
        bus.getInFaultInterceptors().add(new EagleInMessageInterceptor());
        bus.getInFaultInterceptors().add(new EagleInMessageFallbackInterceptor());
        bus.getOutFaultInterceptors().add(new EagleOutMessageInterceptor());
        bus.getOutFaultInterceptors().add(
                new EagleExecutionTimeInterceptor(Phase.SETUP));
        bus.getOutFaultInterceptors().add(new EagleTotalTimeInterceptor(Phase.SEND));
        bus.getOutFaultInterceptors().add(
                new EagleOutMessageFallbackInterceptor());
    }

    /**
     * The interceptors are inner, non-static classes, so they can only be created through an
     * EagleUtil instance, as registerEagleInterceptors does.
     */
    public abstract class EagleInterceptor extends
            AbstractPhaseInterceptor<Message> {

        public EagleInterceptor(String phase) {
            super(phase);
        }
    }

    /**
     * Captures the exact bytes sent. It swaps a memory cache in as the output stream and runs the
     * remaining chain into it. It then decodes the cache as UTF-8 into EAGLE_OUT_FB_MESSAGE and
     * copies that text to the original stream.
     */
    public class EagleOutMessageFallbackInterceptor extends EagleInterceptor {

		public EagleOutMessageFallbackInterceptor() {
			super(Phase.PRE_STREAM);
		}

		@Override
		public void handleMessage(Message message) throws Fault {
			try {
				OutputStream os = message.getContent(OutputStream.class);
				// The threshold above which CachedOutputStream would move to a temporary file is
				// set to Long.MAX_VALUE, so the whole message stays in memory.
				CachedOutputStream cs = new CachedOutputStream(Long.MAX_VALUE);
				message.setContent(OutputStream.class, cs);
				// run the rest of the chain now, so the message is written into the cache
				message.getInterceptorChain().doIntercept(message);
				// copy entire message to memory
				cs.flush();
				IOUtils.closeQuietly(cs);
				// Reads back whatever stream the chain left as content; the cast requires it to
				// still be a CachedOutputStream.
				cs = (CachedOutputStream) message.getContent(OutputStream.class);
				// Always decoded as UTF-8, whatever encoding the message declares.
				String currentEnvelopeMessage = IOUtils.toString(cs.getInputStream(), "UTF-8");
				cs.flush();
				IOUtils.closeQuietly(cs);
				// put message to exchange
				message.put(EAGLE_OUT_FB_MESSAGE, currentEnvelopeMessage);
				// write the cached message to the original stream
				InputStream replaceInStream = IOUtils.toInputStream(currentEnvelopeMessage, "UTF-8");
				IOUtils.copyLarge(replaceInStream, os);
				replaceInStream.close();
				IOUtils.closeQuietly(replaceInStream);
				os.flush();
				// The original stream becomes the content again and is closed, so the response is
				// complete when this handler returns.
				message.setContent(OutputStream.class, os);
				IOUtils.closeQuietly(os);
			} catch (IOException ioe) {
				// The stack trace is stored in place of the message text, and the exchange fails,
				// since the message could not be handed on to the original stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				ioe.printStackTrace(ps);
				String stacktrace = baos.toString();
				message.put(EAGLE_OUT_FB_MESSAGE, "Error Reading Message: " + stacktrace);
				throw new Fault(ioe);
			}
		}
	}
    
    /**
     * At PRE_STREAM, before anything parses the request, it reads the whole body as UTF-8 into
     * EAGLE_IN_FB_MESSAGE. It then puts a fresh stream over that text in place of the consumed
     * one, so later interceptors can still read it.
     */
    public class EagleInMessageFallbackInterceptor extends EagleInterceptor {
		public EagleInMessageFallbackInterceptor() {
			super(Phase.PRE_STREAM);
		};

		@Override
		public void handleMessage(Message message) throws Fault {
			InputStream is = message.getContent(InputStream.class);
			try {
				// Rewinds a stream that an earlier step marked and read. A stream that can't
				// reset, or a null one, throws here, and the exception is ignored; a null stream
				// then fails below and is stored as error text.
				is.reset();
			} catch (Exception e) {
			}
			try {
				String currentEnvelopeMessage = IOUtils.toString(is, "UTF-8");
				IOUtils.closeQuietly(is);
				message.put(EAGLE_IN_FB_MESSAGE, currentEnvelopeMessage);
				InputStream newIs = IOUtils.toInputStream(currentEnvelopeMessage, "UTF-8");
				// The body is decoded and re-encoded as UTF-8, so bytes that are not valid UTF-8
				// do not reach later interceptors unchanged.
				message.setContent(InputStream.class, newIs);
			} catch (Exception e) {
				Logger.error(e);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				String stacktrace = baos.toString();
				message.put(EAGLE_IN_FB_MESSAGE, "Error Reading Message: " + stacktrace);
			}

		}
	}

    /**
     * At INVOKE, it stores a string form of the message's XMLStreamReader. If there is no reader,
     * it builds one over the input stream.
     */
    public class EagleInMessageInterceptor extends EagleInterceptor {

        public EagleInMessageInterceptor() {
            super(Phase.INVOKE);
        }

        public void handleMessage(Message msg) throws Fault {
            try {
                XMLStreamReader xmlReader = msg
                        .getContent(XMLStreamReader.class);
                // Only a reader built here is closed; the message's own reader stays open for the
                // interceptors after this one.
                boolean closeNeeded = false;
                if (xmlReader == null) {
                    InputStream in = msg.getContent(InputStream.class);
                    if (in == null) {
                        // Thrown into the catch below, so a message with no stream gets an error
                        // text instead of a fault.
                        throw new RuntimeException(
                                "Can't find input stream in message");
                    }
                    xmlReader = StaxUtils.createXMLStreamReader(in);
                    closeNeeded = true;
                }
                // The reader's toString() is stored; no events are pulled from the reader here.
                String string = xmlReader.toString();
                msg.put(EAGLE_IN_MESSAGE, string);
                if (closeNeeded) {
                    StaxUtils.close(xmlReader);
                }

            } catch (Exception e) {
                Logger.error(e);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                e.printStackTrace(ps);
                String stacktrace = baos.toString();
                msg.put(EAGLE_IN_MESSAGE, "Error Reading Message: "
                        + stacktrace);
            }
        }
    }

    /**
     * At USER_PROTOCOL, it stores a string form of the XMLStreamWriter for SOAP messages; any
     * other message type is skipped.
     */
    public class EagleOutMessageInterceptor extends EagleInterceptor {
        public EagleOutMessageInterceptor() {
            super(Phase.USER_PROTOCOL);
        }

        public void handleMessage(Message message) throws Fault {
            if (!(message instanceof SoapMessage)) {
                return;
            }
            try {
                XMLStreamWriter xmlWriter = message
                        .getContent(XMLStreamWriter.class);
                boolean closeNeeded = false;
                if (xmlWriter == null) {
                    // The cast holds when the out fallback interceptor has swapped in its cache at
                    // PRE_STREAM, an earlier phase. Any other stream type throws
                    // ClassCastException, which the catch turns into error text.
                    CachedOutputStream out = (CachedOutputStream) message
                            .getContent(OutputStream.class);
                    if (out == null) {
                        throw new RuntimeException(
                                "Can't find output stream in message");
                    }
                    xmlWriter = StaxUtils.createXMLStreamWriter(out);
                    closeNeeded = true;

                }
                String string = xmlWriter.toString();

                message.put(EAGLE_OUT_MESSAGE, string);
                if (closeNeeded) {
                    StaxUtils.close(xmlWriter);

                }
            } catch (Exception e) {
                Logger.error(e);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                e.printStackTrace(ps);
                String stacktrace = baos.toString();
                message.put(EAGLE_OUT_MESSAGE, "Error Reading Message: "
                        + stacktrace);

            }

        }
    }

    public class EagleExecutionTimeInterceptor extends EagleInterceptor {

        public EagleExecutionTimeInterceptor(String phase) {
            super(phase);
        }

        public EagleExecutionTimeInterceptor() {
            this(Phase.INVOKE);
        }

        /**
         * Which slot is written depends on the message's identity. The exchange's in or in-fault
         * message sets T1 and T1_CPU; any other message, that is the out or out-fault one, sets T2
         * and T2_CPU.
         */
        public void handleMessage(Message msg) throws Fault {
            long nanos = System.nanoTime();
            Long cpuTime;
            try {
                cpuTime = ManagementFactory.getThreadMXBean()
                        .getCurrentThreadCpuTime();
            } catch (UnsupportedOperationException e) {
                // The fallback keeps the CPU key always set, but its value is then a nanoTime
                // reading, not CPU time.
                cpuTime = nanos;
            }
            if (msg == msg.getExchange().getInMessage()
                    || msg == msg.getExchange().getInFaultMessage()) {
                msg.put(T1, nanos);
                msg.put(T1_CPU, cpuTime);
            } else {
                msg.put(T2, nanos);
                msg.put(T2_CPU, cpuTime);
            }
        }
    }

    public class EagleTotalTimeInterceptor extends EagleInterceptor {
        private static final String HTTPREQUEST_KEY = "HTTP.REQUEST";

        public EagleTotalTimeInterceptor(String phase) {
            super(phase);
        }

        /**
         * On the in side it stamps the start values and the requestor. On any other message it
         * stamps T3 and publishes the message.
         */
        public void handleMessage(Message msg) {
            if (msg == msg.getExchange().getInMessage()
                    || msg == msg.getExchange().getInFaultMessage()) {
                long nanos = System.nanoTime();
                Long cpuTime;
                try {
                    cpuTime = ManagementFactory.getThreadMXBean()
                            .getCurrentThreadCpuTime();
                } catch (UnsupportedOperationException e) {
                    cpuTime = nanos;
                }

                // T1 starts equal to T0 and is overwritten when the execution-time interceptor
                // runs, so T1 minus T0 is 0 if that never happens.
                msg.put(START_TIME, System.currentTimeMillis());
                msg.put(T0, nanos);
                msg.put(T1, nanos);
                msg.put(T1_CPU, cpuTime);

                Object object = msg.get(HTTPREQUEST_KEY);
                // Only a Jetty Request provides host and port; for any other object or none, the
                // requestor keys stay unset.
                if (object instanceof Request) {
                    Request request = (Request) object;
                    String host = request.getRemoteHost();
                    // The port is stored as a decimal string, for example 8080 becomes "8080".
                    String port = Integer.valueOf(request.getRemotePort())
                            .toString();
                    msg.put(REQUESTOR_ADDRESS, host);
                    msg.put(REQUESTOR_PORT, port);
                }
            } else {
                msg.put(T3, System.nanoTime());
                try {
                    // The variable holds the message object itself, with all keys gathered so far.
                    // A failure is logged and the send goes on.
                    Activator.basisFramework.setVariable(EVENT_NAME, msg,
                            false, true);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

    }

    @SuppressWarnings("unused")
    private class TestInterceptor extends EagleInterceptor {
        private final String phase;

        public TestInterceptor(final String p) {
            super(p);
            this.phase = p;
        }

        public void handleMessage(final Message message) throws Fault {
            Set<Class<?>> contentFormats = message.getContentFormats();
            System.out.println(phase + " : " + contentFormats);
            for (Class<?> clazz : contentFormats) {
                Object content = message.getContent(clazz);
                System.out.println("\t" + clazz.getSimpleName() + ": "
                        + content);
            }
        }
    }
}
