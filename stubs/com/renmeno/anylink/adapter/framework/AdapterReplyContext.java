// Stands in for the AnyLink runtime's reply context; the plug-in only hands it on.
package com.renmeno.anylink.adapter.framework;

public class AdapterReplyContext {
}
