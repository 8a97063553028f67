/*
 * Tests SharedThreadAdapter by running its woven methods against the stubbed agent, where
 * OriginMethod.setNext hands the next woven call on the thread the body it wraps and TxTrace
 * records each ended transaction in the static list ended. A message is received on the test
 * thread, its worker runs on a second thread, and the endpoint write then runs under a new
 * transaction. That transaction is linked to the receiving one only through the w-caller and
 * w-mtid headers. Because OriginMethod.call removes the body before running it, each setNext must
 * come right before the adapter call that consumes it.
 */
package com.renmeno.anylink.adapter.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.mq.Message;
import com.renmeno.anylink.sqm.message.MessageContextImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.anylink7.WeaveConf;

public class SharedThreadAdapterTest {

	/**
	 * Its host and port match the connection below, and the host test parses the same values from
	 * it, so httpCalls are expected to carry localhost and 8080.
	 */
	private static final String URL = "http://localhost:8080/orders";

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own adapter.
	 */
	private final SharedThreadAdapter adapter = new SharedThreadAdapter();
	private final EndpointConnection connection = new EndpointConnection(URL, "localhost", 8080);
	/**
	 * This is TxTrace's static list, shared by every test in the JVM.
	 */
	private final List<TraceContext> ended = TxTrace.ended;

	@Before
	public void clearEnded() {
		// Without this, the ended.get(0) lookups would see transactions left by earlier tests.
		ended.clear();
	}

	@Test
	public void handOffCarriesTheReceivingIdsThroughTheWorkerIntoTheHeaders() throws Exception {
		Object message = new Object();
		AdapterMessageContext context = context(message);
		// The receiving transaction is bound to the test thread, so remoteIncomingMessageProcessor
		// sees it; assertSame checks that the adapter returns whatever the wrapped body returned.
		TraceContext receiving = TxTrace.startTx("receive");
		OriginMethod.setNext(() -> context);
		assertSame(context, adapter.remoteIncomingMessageProcessor(message, connection));
		// The receiving transaction ends before the worker starts on another thread, so the ids
		// found in the headers afterwards must have been kept past its end.
		TxTrace.endTx(receiving, null);

		Map<String, String> written = new HashMap<String, String>();
		// A null result means the worker threw nothing; the inner write copies the headers, so
		// with receiving txid 1 and mtid 2 they read "1" and "2".
		assertNull(work(context, message, channelWrite(context, written)));
		assertEquals(Long.toString(receiving.txid), written.get("w-caller"));
		assertEquals(Long.toString(receiving.mtid), written.get("w-mtid"));

		// The worker must pass the body's own exception out unchanged, and work still checks that
		// the thread keeps no ids after it.
		AdapterException failed = new AdapterException("worker failed");
		assertSame(failed, work(context, message, () -> {
			throw failed;
		}));
	}

	@Test
	public void endpointWriteRunsInATransactionLinkedToTheCaller() {
		AdapterMessageContext context = context(new Object());
		// These are headers as a channel write would leave them: caller txid 11 and mtid 22.
		Map<String, String> headers = context.getMessageContext().getMessageHeaders();
		headers.put("w-caller", "11");
		headers.put("w-mtid", "22");
		// An array lets the lambda record which transaction is bound to the thread while the
		// wrapped write runs.
		TraceContext[] inside = new TraceContext[1];
		OriginMethod.setNext(() -> {
			inside[0] = TraceContextManager.getLocalContext();
			return true;
		});
		assertTrue(adapter.endpointWriteProcessor(context, connection));

		// No other transaction was started, so index 0 is the write's; its name comes from the
		// start biz tx id "BIZ1", mtid 22 comes from w-mtid and mcaller_txid 11 from w-caller.
		TraceContext tx = ended.get(0);
		assertSame(tx, inside[0]);
		assertEquals("BIZ1 22 11 null", tx.transferSPEC_URL1() + " " + tx.mtid + " " + tx.mcaller_txid + " " + tx.error);
		HttpCallSpec call = tx.httpCalls.get(0);
		assertEquals(URL + " localhost 8080 AnyLink", call.url + " " + call.host + " " + call.port + " " + call.driver);
		assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
		assertEquals("BIZ1", headers.get(ConfMTrace._trace_mtrace_spec_key1));
		assertNotNull(headers.get(ConfMTrace._trace_mtrace_caller_key));

		// A failing write must reach the caller as the same object and also be stored as the error
		// of the second ended transaction.
		AdapterException refused = new AdapterException("refused");
		OriginMethod.setNext(() -> {
			throw refused;
		});
		try {
			adapter.endpointWriteProcessor(context, connection);
			fail("the write's error was swallowed");
		} catch (AdapterException e) {
			assertSame(refused, e);
		}
		assertSame(refused, ended.get(1).error);
	}

	@Test
	public void leavesOutHeadersThatHaveNothingToLink() throws Exception {
		// No trace on receive: the channel write adds no w-caller.
		Object message = new Object();
		// No receiving transaction is bound here, so there are no ids to carry.
		AdapterMessageContext context = context(message);
		OriginMethod.setNext(() -> context);
		adapter.remoteIncomingMessageProcessor(message, connection);
		Map<String, String> written = new HashMap<String, String>();
		work(context, message, channelWrite(context, written));
		assertFalse(written.containsKey("w-caller"));

		// No caller ids: the write is still traced, unlinked, and chains its own mtid.
		Map<String, String> headers = context.getMessageContext().getMessageHeaders();
		// Without w-caller, mcaller_txid stays 0, yet one HTTP call is still recorded, and the
		// caller header begins with the write's own "mtid,txid," followed by a step id.
		OriginMethod.setNext(() -> true);
		adapter.endpointWriteProcessor(context, connection);
		TraceContext unlinked = ended.get(0);
		assertEquals("0 1", unlinked.mcaller_txid + " " + unlinked.httpCalls.size());
		assertTrue(headers.get(ConfMTrace._trace_mtrace_caller_key).startsWith(unlinked.mtid + "," + unlinked.txid + ","));

		// mtid 0: no caller header.
		headers.clear();
		headers.put("w-caller", "5");
		headers.put("w-mtid", "0");
		OriginMethod.setNext(() -> true);
		adapter.endpointWriteProcessor(context, connection);
		assertTrue(headers.containsKey(ConfMTrace._trace_mtrace_poid_key));
		assertFalse(headers.containsKey(ConfMTrace._trace_mtrace_caller_key));
	}

	@Test
	public void hostLinksEachEndpointTransactionToItsReceivingOneAndGoesOnAfterAnError() throws Exception {
		// Two messages follow the URL and biz id; the first is empty and is refused by
		// AdapterHost.write, so four transactions end, a receiving one and an endpoint one for
		// each message.
		AdapterHost.main(new String[] {URL, "BIZ1", "", "hello"});

		assertEquals(4, ended.size());
		// The pairs sit at 0/1 and 2/3; each endpoint transaction takes its receiving one's mtid
		// and has its txid as mcaller_txid.
		for (int i = 0; i < 4; i += 2) {
			TraceContext receiving = ended.get(i), endpoint = ended.get(i + 1);
			assertEquals("BIZ1", endpoint.transferSPEC_URL1());
			assertEquals(receiving.mtid, endpoint.mtid);
			assertEquals(receiving.txid, endpoint.mcaller_txid);
			assertEquals("localhost 8080", endpoint.httpCalls.get(0).host + " " + endpoint.httpCalls.get(0).port);
		}
		// The host catches the worker's ExecutionException and goes on, so the second message ends
		// with no error.
		assertTrue(ended.get(1).error instanceof AdapterException);
		assertNull(ended.get(3).error);
	}

	@Test
	public void debugLogPrintsEachStep() throws Exception {
		// System.out and the static flag are both restored in finally, so other tests print
		// normally and run with the flag off.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		WeaveConf.debug_anylink7_enabled = true;
		try {
			System.setOut(new PrintStream(printed, true));
			AdapterHost.main(new String[] {URL, "BIZ1", "hello"});
		} finally {
			System.setOut(out);
			WeaveConf.debug_anylink7_enabled = false;
		}
		String log = printed.toString();
		// Each step is logged as the class name, "::", then the method name.
		for (String step : new String[] {"remoteIncomingMessageProcessor", "remoteIncomingMessageWorker", "deliverChannelWriteProcessor", "endpointWriteProcessor"}) {
			assertTrue(step, log.contains(SharedThreadAdapter.class.getName() + "::" + step));
		}
		assertTrue(log.contains("msg=hello"));
		assertTrue(log.contains("bizId=BIZ1"));
	}

	private static AdapterMessageContext context(Object message) {
		// The header map is a mutable HashMap so that the adapter can write headers into it, and
		// "BIZ1" becomes the name of the endpoint transaction.
		Message rm = new Message("1", "BIZ1", "hello".getBytes());
		return new AdapterMessageContext(new BizTx(message), new MessageContextImpl(rm, new HashMap<String, String>(), "BIZ1", null, null));
	}

	/** The worker's wrapped body as the host runs it: the channel write, whose own write keeps the headers it is given. */
	private Supplier<Object> channelWrite(AdapterMessageContext context, Map<String, String> written) {
		// The inner write's body is set only once the worker body runs; a setNext made any earlier
		// would be taken by the worker's own call.
		return () -> {
			OriginMethod.setNext(() -> {
				written.putAll(context.getMessageContext().getMessageHeaders());
				return null;
			});
			adapter.deliverChannelWriteProcessor(context, null, connection, null, null, false, null);
			return context;
		};
	}

	/** Runs the worker on another thread and returns what it threw; that thread must hold no ids after it. */
	private AdapterException work(AdapterMessageContext context, Object message, Supplier<Object> body) throws Exception {
		// A separate thread keeps the worker from seeing the test thread's thread-local values,
		// just as on the host's worker thread.
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(() -> {
				AdapterException thrown = null;
				try {
					AdapterHost.work(adapter, context, message, connection, body);
				} catch (AdapterException e) {
					thrown = e;
				}
				// This check runs inside the task, so it reads the worker thread's own value; if
				// it fails, the assertion error comes out of get() wrapped in an
				// ExecutionException.
				assertNull("ids left on the worker thread", SharedThreadAdapter.local.get());
				return thrown;
			}).get();
		} finally {
			thread.shutdown();
		}
	}

}
