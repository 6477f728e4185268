/* Stand-in for the oscP5 library, which no registry here serves: only the members the sketch calls.
   An OSC message: its address and its arguments. */
package oscP5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OscMessage {
	private final String address;
	private List<Object> arguments = new ArrayList<Object>();

	public OscMessage(String address) {
		this.address = address;
	}

	public void add(float value) { arguments.add(value); }

	public String addrPattern() { return address; }

	/** The argument at index, read as a number (floatValue() and the like). */
	public Number get(int index) { return (Number) arguments.get(index); }

	public Object[] arguments() { return arguments.toArray(); }

	public void setArguments(Object[] values) { arguments = new ArrayList<Object>(Arrays.asList(values)); }
}
