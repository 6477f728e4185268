/* Stand-in for the oscP5 library, which no registry here serves: only the members the sketch calls.
   Listens for OSC on a UDP port and hands each message to the parent's oscEvent(OscMessage); sends
   messages over UDP. The OSC encoding and the UDP work are JavaOSC's. */
package oscP5;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;

import com.illposed.osc.MessageSelector;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {
	private final Object parent;
	private final Method oscEvent;

	public OscP5(Object parent, int port) {
		this.parent = parent;
		try {
			oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
			OSCPortIn in = new OSCPortIn(port);
			in.getDispatcher().addListener(new MessageSelector() {
				public boolean isInfoRequired() { return false; }
				public boolean matches(OSCMessageEvent event) { return true; }
			}, event -> receive(event.getMessage()));
			in.startListening();
		} catch (Exception e) {
			throw new RuntimeException("OSC: cannot listen on port " + port, e);
		}
	}

	private void receive(OSCMessage incoming) {
		OscMessage message = new OscMessage(incoming.getAddress());
		message.setArguments(incoming.getArguments().toArray());
		try {
			oscEvent.invoke(parent, message);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void send(OscMessage message, NetAddress remote) {
		try {
			OSCPortOut out = new OSCPortOut(InetAddress.getByName(remote.address()), remote.port());
			try {
				out.send(new OSCMessage(message.addrPattern(), Arrays.asList(message.arguments())));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
