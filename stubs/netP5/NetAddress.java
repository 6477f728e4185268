/* Stand-in for the netP5 part of the oscP5 library, which no registry here serves: only the members
   the sketch calls. An OSC peer's host and UDP port. */
package netP5;

public class NetAddress {
	private final String host;
	private final int port;

	public NetAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String address() { return host; }

	public int port() { return port; }
}
