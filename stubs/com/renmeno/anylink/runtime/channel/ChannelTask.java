// Stands in for the AnyLink runtime's channel task; the plug-in only hands it on.
package com.renmeno.anylink.runtime.channel;

public class ChannelTask {
}
