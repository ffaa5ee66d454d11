/*
 * Stand-in for Ketai's ketai.net.KetaiOSCMessage, which no registry serves here: an OSC message
 * parsed from bytes. The parsing is handed on to javaosc-core.
 */
package ketai.net;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCSerializerAndParserBuilder;

import java.nio.ByteBuffer;

public class KetaiOSCMessage {
	
	private OSCMessage message;
	
	public KetaiOSCMessage(byte[] data) {
		try {
			OSCPacket packet = new OSCSerializerAndParserBuilder().buildParser().convert(ByteBuffer.wrap(data));
			if (packet instanceof OSCMessage)
				message = (OSCMessage) packet;
		} catch (Exception e) {
			// not an OSC message: isValid() stays false
		}
	}
	
	public boolean isValid() {
		return message != null;
	}
	
	public boolean checkAddrPattern(String pattern) {
		return message.getAddress().equals(pattern);
	}
	
	public boolean checkTypetag(String typetag) {
		return typetag.contentEquals(message.getInfo().getArgumentTypeTags());
	}
	
	public Number get(int index) {
		return (Number) message.getArguments().get(index);
	}
}
