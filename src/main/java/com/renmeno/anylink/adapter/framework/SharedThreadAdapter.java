/*
 * Weaves trace propagation into the AnyLink adapter so a monitored transaction that receives a
 * message can be linked to the outbound endpoint call that message produces.
 * remoteIncomingMessageProcessor records the caller's txid and mtid in a static map keyed by the
 * message's identity hash. remoteIncomingMessageWorker looks them up for the same message object
 * and keeps them in a thread-local while its original call runs. deliverChannelWriteProcessor
 * copies those thread-local ids into the message headers as w-caller and w-mtid.
 * endpointWriteProcessor reads the headers back, starts a transaction linked to the caller and
 * records the endpoint call, with each hook's tracing code wrapped in catch-all blocks.
 */
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.adapter.message.MessageDelegator;
import com.renmeno.anylink.mq.Message;
import com.renmeno.anylink.runtime.channel.ChannelTask;
import com.renmeno.anylink.sqm.message.MessageContext;
import com.renmeno.anylink.sqm.message.MessageContextImpl;

import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.anylink7.WeaveConf;
import valvadex.util.IntKeyLinkedMap;

/**
 * OriginMethod.call() is where the wrapped adapter method runs, so code placed before it runs
 * first and code after it sees its result.
 */
@Weaving
public class SharedThreadAdapter {
    
	/**
	 * Shared across threads: maps System.identityHashCode(message) to {txid, mtid}, so the worker
	 * hook can find the ids recorded when the same message object arrived, even on another thread.
	 * Two distinct messages with the same identity hash share one key.
	 */
	static IntKeyLinkedMap<long[]> map = new IntKeyLinkedMap().setMax(10000);
	/**
	 * Holds the {txid, mtid} pair only while remoteIncomingMessageWorker's original call runs on
	 * this thread; deliverChannelWriteProcessor reads it, so it sees ids only when called from
	 * inside that worker call on the same thread.
	 */
	static ThreadLocal<long[]> local = new ThreadLocal<long[]>();
		
    /**
     * Records the active transaction's ids against the incoming message before the adapter
     * processes it, then returns the original result unchanged; with no local trace context
     * nothing is recorded and the later hooks find no ids.
     */
    public AdapterMessageContext remoteIncomingMessageProcessor(Object message, EndpointConnection endpointConnection) {
    	   	
    	try {

        	TraceContext ctx = TraceContextManager.getLocalContext();
    		
        	try {
      			// Debug output is guarded by WeaveConf.debug_anylink7_enabled and by its own
      			// catch, so a logging failure cannot skip the map registration below.
      			if (WeaveConf.debug_anylink7_enabled) {
    	    		Logger.println(this.getClass().getName() + "::remoteIncomingMessageProcessor ");
    				Logger.println("ctx=" + ctx);
    		    	Logger.println("message=" + message);
    		    	if(message != null) {
    		    		Logger.println("message=" + message.getClass().getName());
    		    	}
    			}    		
        	} catch(Throwable t) {
        		
        		try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
        		
        	}
        	
        	if(ctx != null) {
        		// 현재 threadlocal 대신 identityhashcode를 이용한 map 사용 
        		long[] ids = {ctx.txid, ctx.mtid};
            	// Example: txid 123 and mtid 456 store {123, 456}; the later hooks rely on this
            	// order, reading txid as ids[0] and mtid as ids[1]. A null message hashes to 0, so
            	// every null message shares key 0.
            	map.put(System.identityHashCode(message), ids);
        	}
        	
    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch (Throwable ignore) {
    		}
    		
    	}

    	// Runs outside any catch, so exceptions from the wrapped method reach the caller
    	// untouched.
    	AdapterMessageContext adapterMessageContext = (AdapterMessageContext) OriginMethod.call();
    	
    	try {
    		
        	// This post-call block only logs; it inspects the returned context and its message and
        	// changes nothing.
        	if (WeaveConf.debug_anylink7_enabled) {

        		Logger.println("adapterMessageContext=" + adapterMessageContext); 

        		if(adapterMessageContext != null) {
        			BizTx bizTx = adapterMessageContext.bizTx;
        			Logger.println("bizTx=" + bizTx); 
        			                
                    MessageContext messageContext = adapterMessageContext.getMessageContext();
                    Logger.println("messageContext=" + messageContext); 
                    
                    if(messageContext instanceof MessageContextImpl) {
                    	MessageContextImpl messageContextImpl = (MessageContextImpl)messageContext;  
                    	Message msg = messageContextImpl.getRm();
                    	Logger.println("msg=" + msg); 
                    	if(msg != null) {
                        	byte[] orgMsg = msg.getOriginalMessage();
                        	if(orgMsg != null) {
                            	// new String(byte[]) decodes with the platform default charset, so
                            	// the logged text can differ from the bytes' real encoding.
                            	String msgStr = new String(orgMsg);
                            	Logger.println("msg=" + msgStr); 
                            	
                        	}
                        	Logger.println("msg.getMessageId()=" + msg.getMessageId()); 
                        	Logger.println("msg.getMessageKey()=" + msg.getMessageKey()); 
                        	
                    	}
                    }
                      			
        		}

      			Logger.println("-------------------------------------------------------\n\n");
        	}
    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch (Throwable ignore) {
    		}
    		
    	}
    	   	
        return adapterMessageContext;
    }

	/**
	 * Bridges the map entry to the current thread: it fetches the ids stored for this message
	 * object and exposes them to deliverChannelWriteProcessor through the thread-local while the
	 * original worker runs. The passed-in adapterMessageContext is replaced by the original
	 * method's result.
	 */
	private AdapterMessageContext remoteIncomingMessageWorker(AdapterMessageContext adapterMessageContext,  Object message,  EndpointConnection endpointConnection,  boolean isWorker) throws AdapterException {
    	   	
    	try {
    		
    		try {
        		if (WeaveConf.debug_anylink7_enabled) {
            		Logger.println(this.getClass().getName() + "::remoteIncomingMessageWorker");
        			Logger.println("System.identityHashCode(message)=" + System.identityHashCode(message));
        		}

    		} catch(Throwable t) {
    			
    			try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
    			
    		}
    		
    		// Uses the same identity hash as remoteIncomingMessageProcessor, so it hits only for
    		// the very same message object or one with a colliding hash; otherwise ids is null and
    		// the thread-local is left unset.
    		long[] ids = map.get(System.identityHashCode(message));

        	try {
        		if (WeaveConf.debug_anylink7_enabled) {
                	// Prints the array reference itself; the values are printed by the next debug
                	// line.
                	Logger.println("l2=" + ids); 

        		}
        	} catch(Throwable t) {
        		
        		try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
        		
        	}
    		if(ids != null) {
        		
        		try {
        			
            		if (WeaveConf.debug_anylink7_enabled) {
                    	Logger.println("l2=" + ids[0] + "," + ids[1]); 

            		}
            	} catch(Throwable t) {
            		
            		try {
            			Logger.println("AnyLink7", t.getMessage());
            		} catch (Throwable ignore) {
            		}
            		
            	}
        		
    			// Set before the original call so that any call of deliverChannelWriteProcessor
    			// nested in it on this thread can read the ids.
    			local.set(ids);
        	}    		
    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch (Throwable ignore) {
    		}
    		
    	}
      			

    	// No catch here: exceptions from the original worker propagate, but the finally still
    	// clears the thread-local.
    	try {
    		
        	adapterMessageContext = (AdapterMessageContext) OriginMethod.call();
        	
        	try {
        		
            	if (WeaveConf.debug_anylink7_enabled) {

            		Logger.println("adapterMessageContext=" + adapterMessageContext); 

            		if(adapterMessageContext != null) {
            			BizTx bizTx = adapterMessageContext.bizTx;
            			Logger.println("bizTx=" + bizTx); 
            			                
                        MessageContext messageContext = adapterMessageContext.getMessageContext();
                        Logger.println("messageContext=" + messageContext); 
                        
                        if(messageContext instanceof MessageContextImpl) {
                        	MessageContextImpl messageContextImpl = (MessageContextImpl)messageContext;  
                        	Message msg = messageContextImpl.getRm();
                        	Logger.println("msg=" + msg); 
                        	if(msg != null) {
                            	byte[] orgMsg = msg.getOriginalMessage();
                            	if(orgMsg != null) {
                                	String msgStr = new String(orgMsg);
                                	Logger.println("msg=" + msgStr); 
                            	}
                            	Logger.println("msg.getMessageId()=" + msg.getMessageId()); 
                            	Logger.println("msg.getMessageKey()=" + msg.getMessageKey()); 
                            	
                        	}
                        }
                          			
            		}

          			Logger.println("-------------------------------------------------------\n\n");
            	}
        	} catch(Throwable t) {
        		
        		try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
        		
        	}    		
    	} finally {
    		
        	try {
				// Clearing in finally keeps ids for this message from reaching a later message
				// handled by the same thread, including when the original call throws.
				local.set(null);
	    	} catch(Throwable t) {
	    		
	    	}			
			
    	}

      			
    		return adapterMessageContext;

    }
    
    /**
     * Stamps the caller ids held in the thread-local into the outgoing message headers before the
     * channel write, so endpointWriteProcessor can link its new transaction to the caller.
     */
    protected void deliverChannelWriteProcessor(AdapterMessageContext adapterMessageContext, MessageDelegator messageDelegator, EndpointConnection endpointConn, AdapterReplyContext replyContext, ChannelTask channelTask, boolean responseRequired, byte[] originMessage)  		throws AdapterException {
    	
    	try {
    		if (WeaveConf.debug_anylink7_enabled) {
    			Logger.println(this.getClass().getName() + "::deliverChannelWriteProcessor");

    	    	if(adapterMessageContext != null) {
    	    		
    	    		BizTx bizTx = adapterMessageContext.bizTx;
    	    		if(bizTx != null) {
        	    		Object message = bizTx.getMessage();
        	    		if(message != null) {
            	    		Logger.println("System.identityHashCode(message)=" + System.identityHashCode(message));
        	    		}
    	    			
    	    		}
    	    		
    	    	}    			
    			
    		}
    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch (Throwable ignore) {
    		}
    		
    	}    	
    	
    	try {

	    	// Null means this thread is not inside remoteIncomingMessageWorker, or no ids were
	    	// found for its message; the headers are then left untouched.
	    	long[] ids = local.get();

        	try {
        		if (WeaveConf.debug_anylink7_enabled) {
                	Logger.println("l2=" + ids); 

        		}
        	} catch(Throwable t) {
        		
        		try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
        		
        	}
	    	if(ids != null) {
	    		
	    		try {
	    			
	        		if (WeaveConf.debug_anylink7_enabled) {
	                	Logger.println("l2=" + ids[0] + "," + ids[1]); 

	        		}
        		} catch(Throwable t) {
            		
            		try {
            			Logger.println("AnyLink7", t.getMessage());
            		} catch (Throwable ignore) {
            		}
            		
            	}
	    		
                // A null adapterMessageContext throws here; the outer catch swallows it, so the
                // headers are skipped but the original method still runs.
                MessageContext messageContext = adapterMessageContext.getMessageContext();
	        	try {
	            	if (WeaveConf.debug_anylink7_enabled) {
	                	Logger.println("message=" + messageContext); 

	            	}
	            } catch(Throwable t) {
	            	
	            	try {
	        			Logger.println("AnyLink7", t.getMessage());
	        		} catch (Throwable ignore) {
	        		}
	            	
	            }
                
                if(messageContext != null) {
                	
                    Map<String, String> headers = messageContext.getMessageHeaders();
                    try {
	                	if (WeaveConf.debug_anylink7_enabled) {
	                    	Logger.println("headers=" + headers); 
	    
	                	}
                    } catch(Throwable t) {
                    	
                    	try {
		        			Logger.println("AnyLink7", t.getMessage());
		        		} catch (Throwable ignore) {
		        		}
                    	
	                }
                                      
                    // The headers map is changed in place, so the values reach whatever later
                    // reads this message context's headers, including endpointWriteProcessor.
                    if(headers != null) {
                                         	
                    	// Example: ids {123, 456} give w-caller "123" and w-mtid "456", which
                    	// endpointWriteProcessor parses back with Long.parseLong.
                    	headers.put("w-caller", Long.toString(ids[0]));
                    	headers.put("w-mtid", Long.toString(ids[1]));
                    	
                    	try {
	                    	if (WeaveConf.debug_anylink7_enabled) {
	            				Logger.println("headers=" + headers);
	            				Logger.println("headers.get(\"w-caller\")=" + headers.get("w-caller"));
	            				Logger.println("headers.get(\"w-mtid\")=" + headers.get("w-mtid"));
	                    		
	                    	}
	                    	
                    	} catch(Throwable t) {
                    		
                    		try {
                    			Logger.println("AnyLink7", t.getMessage());
                    		} catch (Throwable ignore) {
                    		}

                    	}
                    	
                    }		    	                	
                }
		    						
			}

    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch (Throwable ignore) {
    		}
    		
    	}
    	
    	// Runs whether or not the header stamping above succeeded, since every failure there is
    	// caught.
    	OriginMethod.call();

    }

    
    /**
     * Wraps the endpoint write in a new transaction: it starts one for the start biz tx id and
     * links it to the caller from the w-caller and w-mtid headers. It also records the write as an
     * outbound call to the endpoint and adds trace headers. Both records are ended after the
     * original returns or throws.
     */
    public boolean endpointWriteProcessor(AdapterMessageContext adapterMessageContext, EndpointConnection endpointConnection)		throws AdapterException {
    	
        // Declared outside the try so the final finally can close whatever was started, even if
        // setup failed part way.
        TraceContext ctx = null;
        HttpcContext httpc = null;
    	
    	try {
    		
    		try {
    			
                if (WeaveConf.debug_anylink7_enabled) {
                	Logger.println(this.getClass().getName() + "::endpointWriteProcessor");
			    	if(adapterMessageContext != null) {
			    		BizTx bizTx = adapterMessageContext.bizTx;
			    		if(bizTx != null) {
				    		Object message = bizTx.getMessage();
				    		if(message != null) {
			    	    		Logger.println("System.identityHashCode(message)=" + System.identityHashCode(message));
				    		}
			    			
			    		}
			    		
			    	}
                }
    			
    		} catch(Throwable t) {
    			
    			try {
        			Logger.println("AnyLink7", t.getMessage());
        		} catch (Throwable ignore) {
        		}
    			
    		}
    		
	    	try {
	    		
		    	if (WeaveConf.debug_anylink7_enabled) {
		    		Logger.println("requestContext=" + adapterMessageContext);
		    	}
				
	    	} catch(Throwable t) {
	    		
	    		try {
	    			Logger.println("AnyLink7", t.getMessage());
	    		} catch (Throwable ignore) {
	    		}
	    		
	    	}
	    	
	    	if(adapterMessageContext != null) {
	    		
            	if(adapterMessageContext.getMessageContext() != null) {
            		
                    Map<String, String> headers = adapterMessageContext.getMessageContext().getMessageHeaders();

    		    	try {
    		    		
                		if (WeaveConf.debug_anylink7_enabled) {
        		    		Logger.println("headers=" + headers);
                		}
                		
    		    	} catch(Throwable t) {
    		    		
    		    		try {
    		    			Logger.println("AnyLink7", t.getMessage());
    		    		} catch (Throwable ignore) {
    		    		}
    		    		
    		    	}
    		    	
                    if(headers != null) {
                        
                        // Both values are null when no caller ids were propagated; the
                        // transaction then keeps its own mtid and has no caller.
                        String txid = headers.get("w-caller");
                        String mtid = headers.get("w-mtid");
                        String bizId = adapterMessageContext.getMessageContext().getStartBizTxId();
                        
               	    	try {
               	    		
               	        	if (WeaveConf.debug_anylink7_enabled) {
               	        		Logger.println("txid=" + txid);
               	        		Logger.println("mtid=" + mtid);
               	        		Logger.println("bizId=" + bizId);
               	    
               		        	String bizTxCode = adapterMessageContext.getMessageContext().getStartBizTxCode();
               		        	String bizTxName = adapterMessageContext.getMessageContext().getStartBizTxName();
               		        	Logger.println("bizTxCode=" + bizTxCode);
               		        	Logger.println("bizTxName=" + bizTxName);
               	        	}
               	        	
               	    	} catch(Throwable t) {
               	    		
               	    		try {
               	    			Logger.println("AnyLink7", t.getMessage());
               	    		} catch (Throwable ignore) {
               	    		}
               	    		
               	    	}
                        
                        // ctx is assigned before the header values are parsed, so if one is not a
                        // valid long the NumberFormatException is swallowed below while the
                        // started transaction is still ended in the finally.
                        ctx = TxTrace.startTx(bizId);
                        
                        if (ctx != null) {
                            // Example: headers w-caller "123" and w-mtid "456" set mcaller_txid to
                            // 123 and mtid to 456.
                            ctx.mtid = mtid == null ? ctx.mtid : Long.parseLong(mtid);
                            ctx.mcaller_txid = txid == null ? ctx.mcaller_txid : Long.parseLong(txid);	    
                                                       
                            //외부호출 정보를 위한 HTTPC 정보
                            HttpCallSpec spec = new HttpCallSpec();
                            // A null endpointConnection throws here after the transaction has
                            // started; httpc then stays null, so the finally ends only the
                            // transaction.
                            spec.url = endpointConnection.getUrl();
                            spec.host = endpointConnection.getRequestIp();
                            spec.port = endpointConnection.getRequestPort();
                            spec.driver = "AnyLink";
                            
                            // Once httpc is set, the finally closes it with endHttpCall even if a
                            // header write below throws.
                            httpc = TxHttpC.startHttpCall(spec);  
	                        
                            // Header setting  
     	        	        headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());     	        	        
     	        	        // The spec header is added only when stat_mtrace_enabled is set.
     	        	        if (ConfMTrace.stat_mtrace_enabled) {
     	        	            headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
     	        	        }
     	        	        if (ConfMTrace.mtid_mtrace_enabled) {
     	        	            // The caller header is written only when the transaction has a
     	        	            // nonzero mtid, whether taken from w-mtid or left from startTx;
     	        	            // each write takes a new step id.
     	        	            if (ctx.mtid != 0) {
     	        	                long stepId = TraceContext.getNextCallerStepId();
     	        	                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
     	        	            }
     	        	        }

                        }//end if				                    	                    
                    }    
                }//end if	    		
	    	}		    	

    	} catch(Throwable t) {
    		
    		try {
    			Logger.println("AnyLink7", t.getMessage());
    		} catch(Throwable ignore) {
    			
    		}
    		
    	}	  
    	
        // Holds the original method's failure so endTx can record it; it stays null on a normal
        // return.
        Throwable t = null;
        try {
            // callException is used so that any exception thrown by the wrapped method
            // reaches this catch and can be recorded as the transaction error. It is then rethrown
            // unchanged.
            return ((Boolean) OriginMethod.callException());
        } catch (Throwable e) {
            t = e;
            throw e;
        } finally {
            try {
                // httpc end
                if (httpc != null) {
                    // Closes the outbound call before the transaction that contains it; errors
                    // from either close are swallowed so they cannot replace the original result
                    // or exception.
                    TxHttpC.endHttpCall(httpc, 0, "", null);
                }
                if (ctx != null) {
                    TxTrace.endTx(ctx, t);
                }
            } catch (Throwable ex2) {
            } 
        }
    	
    }
    
}
