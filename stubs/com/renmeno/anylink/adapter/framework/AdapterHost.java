// Stands in for the AnyLink runtime with the tracing agent attached: it runs each message of the command line through the woven SharedThreadAdapter.
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.mq.Message;
import com.renmeno.anylink.sqm.message.MessageContextImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

public class AdapterHost {

	/** Arguments: the endpoint URL, the start biz tx id, then one or more messages. */
	public static void main(String[] args) throws Exception {
		String url = args[0];
		String startBizTxId = args[1];
		URI uri = URI.create(url);
		EndpointConnection connection = new EndpointConnection(url, uri.getHost(), uri.getPort());
		SharedThreadAdapter adapter = new SharedThreadAdapter();
		ExecutorService workerThread = Executors.newSingleThreadExecutor();
		try {
			for (int i = 2; i < args.length; i++) {
				String message = args[i];
				Message rm = new Message(Integer.toString(i - 1), startBizTxId, message.getBytes());

				TraceContext receiving = TxTrace.startTx("receive " + url);
				OriginMethod.setNext(() -> new AdapterMessageContext(new BizTx(message), new MessageContextImpl(rm, new LinkedHashMap<String, String>(), startBizTxId, null, null)));
				AdapterMessageContext context = adapter.remoteIncomingMessageProcessor(message, connection);
				TxTrace.endTx(receiving, null);

				try {
					workerThread.submit(() -> work(adapter, context, message, connection, () -> {
						OriginMethod.setNext(() -> {
							OriginMethod.setNext(() -> write(context, connection, message));
							return adapter.endpointWriteProcessor(context, connection);
						});
						adapter.deliverChannelWriteProcessor(context, null, connection, null, null, false, rm.getOriginalMessage());
						return context;
					})).get();
				} catch (ExecutionException e) {
					System.out.println("error: " + e.getCause());
				}
			}
		} finally {
			workerThread.shutdown();
		}
	}

	/** Calls the private worker as the merged class calls it itself, with body as the wrapped method's. */
	static AdapterMessageContext work(SharedThreadAdapter adapter, AdapterMessageContext context, Object message, EndpointConnection connection, Supplier<Object> body) throws Exception {
		Method worker = SharedThreadAdapter.class.getDeclaredMethod("remoteIncomingMessageWorker", AdapterMessageContext.class, Object.class, EndpointConnection.class, boolean.class);
		worker.setAccessible(true);
		OriginMethod.setNext(body);
		try {
			return (AdapterMessageContext) worker.invoke(adapter, context, message, connection, true);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	/** The endpoint write: it refuses an empty message, else prints what it writes. */
	static Object write(AdapterMessageContext context, EndpointConnection connection, String message) {
		if (message.isEmpty()) {
			throw new AdapterException("empty message refused by " + connection.getUrl());
		}
		System.out.println("write " + connection.getUrl() + " headers=" + context.getMessageContext().getMessageHeaders() + " message=" + message);
		return true;
	}

}
