// Stands in for the AnyLink runtime's message delegator; the plug-in only hands it on.
package com.renmeno.anylink.adapter.message;

public class MessageDelegator {
}
