import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class illuciaConnect 
	extends 
		PApplet 
{


	/* ---------------    MEMBER VARIABLES    --------------- */

		/* ------ User Defined Constants ------ */

		final int OSC_INCOMING_PORT = 12000;
		final int OSC_OUTGOING_PORT = 12001;

		/* ------ IoIC View ------ */

		Serial serialConnection;
		OscP5 oscP5;
		NetAddress myRemoteLocation;

		final float microcontrollerLow = 0;
		final float microcontrollerHigh = 1023;
		final float OSCLow = 0;
		final float OSCHigh = 1;

		final int MESSAGE_SIZE = 4;

		final byte CONTINUOUS_TYPE = 0;
		final byte DIGITAL_TYPE = 1;
		final byte JACK_TYPE = 2;

		final byte RESET_TYPE = 0;
		final byte LED_TYPE = 1;

		boolean serialConnected = false;
		boolean handShakeCompleted = false;

		String deviceName = "dtr";

		final int NUMBER_OF_DIGITAL_ELEMENTS = 8;
		final int NUMBER_OF_CONTINUOUS_ELEMENTS = 6;
		final int NUMBER_OF_JACKS  = 16;
		final int NUMBER_OF_LEDS  = 4;

		float[] digitalElements;
		float[] continuousElements;

		/* ------ User Interface View ------ */

		Jack[] jacks;

		PImage[] connectionStatusImages;


	/* ---------------    PROCESSING LOOP FUNCTIONS    --------------- */
	
	/**
	 * <p>Initializes the <code>illuciaConnect</code> applet.</p>
	 * <p>This method is the Processing initialization callback, which runs once
	 * when the program starts.</p>
	 */

	public void setup()
	{
		/* ------ Render Settings ------ */

		size(300, 300);
		background(0xffFFFFFF); /* white */

		/* ------ Load Images ------ */

		connectionStatusImages = new PImage[2];
		// These must be loaded before setConnectionStatus reads them. A null image falls back to
		// text.
		connectionStatusImages[0] = loadImage("illuciaNotConnected.png");
		connectionStatusImages[1] = loadImage("illuciaConnected.png");
		setConnectionStatus(false);

		// draw() is only run on explicit redraw() calls
		noLoop();

		// 1 frame per second
		frameRate(1);

		/* ------ Open and Initialize OSC Connections ------ */

		oscP5 = new OscP5(this, OSC_INCOMING_PORT);
		// Replies go to port 12001 on the local machine, while this sketch listens on 12000.
		myRemoteLocation = new NetAddress("127.0.0.1", OSC_OUTGOING_PORT);

		/* ------ Open and Initialize Serial Connection ------ */

  		connectOverSerial();

		/* ------ Initialize Device State Variables ------ */

		digitalElements = new float[NUMBER_OF_DIGITAL_ELEMENTS];
		continuousElements = new float[NUMBER_OF_CONTINUOUS_ELEMENTS];

		/* ------ Initialize Jacks ------ */

		jacks = new Jack[NUMBER_OF_JACKS];

		for(int i = 0; i < jacks.length; i++)
			jacks[i] = new Jack(i);

  		/* ------ Prepare Exit Handler ------ */

  		prepareExitHandler();
		
	}

	/**
	 * <p>Processing draw callback.</p>
	 * <p>The method is empty, and is included here only for reference because
	 * it is expected by the Processing framework to be present.</p>
	 */

	public void draw() {
	}

	/* ---------------    SERIAL IO    --------------- */

	public void serialEvent(Serial p) {

		/* ------ Handle Initial Handshake ------ */
		
		byte[] in = new byte[MESSAGE_SIZE];
		
		// The handshake is only tried once at least one whole 4-byte message is waiting and the
		// count is an exact multiple of 4.
		if (!handShakeCompleted && serialConnection.available() >= in.length && serialConnection.available() % in.length == 0) {
			println("Starting handshake..");
  			
  			// This sleeps on the thread that delivers serial events, so no other serial event is
  			// handled during the wait.
  			delay(750); // delay a bit first, so that the system can settle
  			serialConnection.readBytes(in);

		    // If the first byte is not 'd', these 4 bytes are consumed and the handshake stays
		    // pending until the next event.
		    if (in[0] == 'd') { 
		    	// the device sent a starting byte, answer it to complete the handshake
		    	serialConnection.write('P'); 

		    	println("Handshake Complete");
		    	println("Bytes available after handshake and clear: " + serialConnection.available());

			  	setConnectionStatus(true);
		    	
		    	handShakeCompleted = true;
		    	// Discards whatever arrived before and during the handshake, so later reads start
		    	// on a 4-byte message boundary.
		    	serialConnection.clear();
		    }
		}

	
		/* ------ Handle Device State Updates ------ */

		else
		while (serialConnection.available() >= in.length && serialConnection.available() % in.length == 0)
		{			
			serialConnection.readBytes(in);

			byte tempIndex;
			OscMessage oscMsg;

			switch (in[0])
			{
				case CONTINUOUS_TYPE:
					tempIndex = in[1];

					// The index byte is signed, so values of 128 and up read as negative and are
					// dropped here.
					if (tempIndex < 0 || tempIndex >= continuousElements.length)
						break;
					
					// High byte arrives first and low byte second, so in[2] = 2 and in[3] = 0 give
					// 512, which maps to about 0.5 over the 0..1023 range.
					int readValue = (in[2] << 8) + (in[3] & 0xFF);

					float normalizedValue = map(readValue, microcontrollerLow, microcontrollerHigh,
							OSCLow, OSCHigh);

					continuousElements[tempIndex] = normalizedValue;

					// Send over OSC
					oscMsg = new OscMessage("/" + deviceName + "/Continuous/" + (tempIndex + 1));
					oscMsg.add(normalizedValue);
					oscP5.send(oscMsg, myRemoteLocation);
					
					break;

				case DIGITAL_TYPE:
					tempIndex = in[1];

					if (tempIndex < 0 || tempIndex >= digitalElements.length)
						break;
					
					float booleanValue = 0;
					// Any value other than 0 or 1 is sent as 0.
					if(in[2] == 1) // integer one means ON
						booleanValue = 1;
					else if(in[2] == 0) //integer zero means OFF
						booleanValue = 0;

					digitalElements[tempIndex] = booleanValue;

					// Send over OSC
					oscMsg = new OscMessage("/" + deviceName + "/Digital/" + (tempIndex + 1));
					oscMsg.add(booleanValue);
					oscP5.send(oscMsg, myRemoteLocation);
					
					break;

				case JACK_TYPE:
					if (in[1] < 0 || in[1] >= jacks.length || in[2] < 0 || in[2] >= jacks.length)
						break;

					Jack sendingJack = jacks[in[1]];
					Jack receivingJack = jacks[in[2]];
					// Only a value of 1 counts as a connection; any other value is treated as a
					// disconnect.
					boolean hasMadeConnection = (in[3] == 1);

					// Reports 1 unless a disconnect has just left the sending jack with no
					// connections.
					float jackIsPatchedGroundState = 1.0f;

					// ArrayList allows duplicates and remove() drops one copy, so repeated
					// connects need as many disconnects before the jack reads unpatched.
					if(hasMadeConnection)
						sendingJack.connections.add(receivingJack);
					else{
						sendingJack.connections.remove(receivingJack);

						if(sendingJack.connections.isEmpty())
							jackIsPatchedGroundState = 0.0f;
					}

					// Send over OSC
					OscMessage jackIsPatchedMsg = new OscMessage("/" + deviceName + "/JackIsPatched/" + (sendingJack.getID() + 1));
					jackIsPatchedMsg.add(jackIsPatchedGroundState);
					oscP5.send(jackIsPatchedMsg, myRemoteLocation);
					
					break;

			}
		}
	}

	/* ---------------    OSC IO    --------------- */

	/* incoming osc message are forwarded to the oscEvent method. */
	public void oscEvent(OscMessage theOscMessage) {

	
		// The leading slash gives an empty first element, so "/dtr/LED/2" splits into "", "dtr",
		// "LED", "2".
		String[] components = theOscMessage.addrPattern().split("/");

		if(components.length < 3 || !components[1].equals(deviceName))
			return; // not for this object

		/* if it's an LED message */
		if(components[2].equals("LED")){
			/* Scale up the high from 1 to 255 so that the LED can receive fractional values (e.g. 0.5 = LED ON at half brightness) */
			int scaledUpOSCValue = (int)constrain((map(theOscMessage.get(0).floatValue(), OSCLow, OSCHigh, 0, 255)), 0, 255);
			int deviceLEDIdentifier = parseElementIndex(components);
			if(deviceLEDIdentifier < 0 || deviceLEDIdentifier >= NUMBER_OF_LEDS)
				return;
			setLED(deviceLEDIdentifier, scaledUpOSCValue);

			return;
		}

		else if(components[2].equals("OutputJack")){
			int outputJackIdentifier = parseElementIndex(components);
			if(outputJackIdentifier < 0 || outputJackIdentifier >= jacks.length)
				return;
			Jack outputJack = jacks[outputJackIdentifier];

			ArrayList<Jack> sendingConnections = outputJack.connections;

			for(int c = 0; c < sendingConnections.size(); c++){
				int destinationDevice = sendingConnections.get(c).getID() + 1;

				OscMessage msg = new OscMessage("/" + deviceName + "/InputJack/" + destinationDevice);
				// Each patched destination receives the incoming arguments unchanged.
				msg.setArguments(theOscMessage.arguments());
				oscP5.send(msg, myRemoteLocation);
			}

			return;
		}

		else if(components[2].equals("PollDeviceState")){

			OscMessage oscMsg;

			/* Send All OSC Digital States */
			for(int i = 0; i < digitalElements.length; i++){
				oscMsg = new OscMessage("/" + deviceName + "/Digital/" + (i + 1));
				oscMsg.add(digitalElements[i]);
				oscP5.send(oscMsg, myRemoteLocation);
			}


			/* Send All OSC Continuous States */
			for(int i = 0; i < continuousElements.length; i++){
				oscMsg = new OscMessage("/" + deviceName + "/Continuous/" + (i + 1));
				oscMsg.add(continuousElements[i]);
				oscP5.send(oscMsg, myRemoteLocation);
			}

			/* Send All OSC Jack States */
			OscMessage jackIsPatchedMsg;
			for(int i = 0; i < jacks.length; i++){
				float jackIsPatchedGroundState = 1.0f;
				if(jacks[i].connections.isEmpty())
					jackIsPatchedGroundState = 0.0f;


				jackIsPatchedMsg = new OscMessage("/" + deviceName + "/JackIsPatched/" + (jacks[i].getID() + 1));
				jackIsPatchedMsg.add(jackIsPatchedGroundState);
				oscP5.send(jackIsPatchedMsg, myRemoteLocation);
			}

			return;
		}

	}

	private int parseElementIndex(String[] components) {
		if(components.length < 4)
			return -1;
		try {
			// Turns the 1-based address number into an array index, so "2" gives 1; a missing or
			// non-numeric part gives -1, which callers reject.
			return Integer.parseInt(components[3]) - 1;
		}
		catch(NumberFormatException e) {
			return -1;
		}
	}

	/* ---------------    COMMUNICATIONS    --------------- */

	class Jack{
		// Variables
		int _id;
		ArrayList<Jack> connections;


		// Constructor
		Jack(int id){
			connections = new ArrayList<Jack>();
			_id = id;
		}

		public int getID(){ return _id; }
	}

	
	/* ---------------    USER INTERFACE METHODS    --------------- */

	public void setLED(int LEDid, int brightness){
		byte[] outMessage = new byte[3];

		outMessage[0] = LED_TYPE;
		outMessage[1] = (byte)LEDid;
		// 255 becomes the byte -1, which still carries the bit pattern 0xFF on the wire.
		outMessage[2] = (byte)brightness;
		
		// With no device connected there is no port to write to.
		if(serialConnected)
			serialConnection.write(outMessage);
	}

	public void setConnectionStatus(boolean connected){

		background(0xffFFFFFF);

		textAlign(CENTER, CENTER);
		fill(0);

		if(connected){
			if(connectionStatusImages[1] != null)
			{
				image(connectionStatusImages[1], 
					 (width / 2) - (connectionStatusImages[1].width / 2),
					 (height / 2) - (connectionStatusImages[1].height / 2));
			}

			else
			{
				text("Connected!", width / 2, height / 2);
			}
		}

		else{
			if(connectionStatusImages[0] != null)
			{
				image(connectionStatusImages[0], 
					 (width / 2) - (connectionStatusImages[0].width / 2),
					 (height / 2) - (connectionStatusImages[0].height / 2));
			}

			else
			{
				text("Connecting...", width / 2, height / 2);
			}
		}

		redraw();
	}

	private void prepareExitHandler () {

		  // Runs at JVM exit and turns all LEDs off before the sketch stops.
		  Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

		    public void run (){

		      println ("Exiting.");

		      for(int i = 0; i < NUMBER_OF_LEDS; i++)
		      		setLED(i, 0);

		      // The received LED brightness value from OSC is for a 0-255 range, which is set via Serial
		      // Therefore, when we reset, we already have the 0-255 range in hand, as we've scaled
		      // up the OSC high of "1" to "255".
		      // so reset by writing 0, if a device is connected.
		      if(serialConnected)
		      	serialConnection.write(RESET_TYPE);

		      try {
		        stop();
		      } 
		      catch (Exception e) {

		        e.printStackTrace();
		      }
		    }
		  }
		  ));
	}


	public void connectOverSerial(){
  		String portName = null;

  		// attempt to open a serial connection
  		
  		String[] ports = Serial.list();
  		for(int i = 0; i < ports.length; i++){

  			if(serialConnected)
  				break;

  			portName = ports[i];

  			try {
  				// Ports that throw on opening are skipped. A port only counts as connected if 4
  				// bytes arrive within 2 seconds of opening it, as the device may only start
  				// sending after its port opens; otherwise it is closed and the next port is
  				// tried.
  				serialConnection = new Serial(this, portName, 115200);
  				for(int waited = 0; waited < 2000 && serialConnection.available() < MESSAGE_SIZE; waited += 100)
  					delay(100);
  				// Get number of available bytes
				if (serialConnection.available() >= MESSAGE_SIZE)
				{
				  serialConnected = true;
				  // Makes serialEvent fire once for every 4 buffered bytes.
				  serialConnection.buffer(MESSAGE_SIZE);
				}
				else
				  serialConnection.stop();

			}
			catch(RuntimeException e){
			}
  		}
	}



	/* ---------------    PROCESSING INITIALIZATION    --------------- */

	/* 
		Other processing initialization items 
		We don't need to modify these
	*/

	static public void main(String[] passedArgs) {
		// This name must match the class name for PApplet.main to launch it.
		String[] appletArgs = new String[] { "illuciaConnect" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}

}
