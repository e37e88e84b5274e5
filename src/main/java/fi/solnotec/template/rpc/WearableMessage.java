/*
 * Builds the byte frames exchanged with a wearable peer. A message is a type from MessageType plus
 * a payload, and getMessage writes it as a 2-byte little-endian type ID followed by the payload
 * bytes. The float constructors pack 2, 3 or 4 floats little-endian into the payload, and
 * fromValue maps an incoming ID back to its type.
 */
package fi.solnotec.template.rpc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WearableMessage
{
	/* List of remote messages */
	public enum MessageType
	{
		/* General messages to client & server */
		CONNECT_REQUEST(0x0010),
		CONNECT_REPLY_OK(0x0011),
		CONNECT_REPLY_NOK(0x0012),
		DISCONNECT_REQUEST(0x0020),
		DISCONNECT_REPLY_OK(0x0021),
		DISCONNECT_REPLY_NOK(0x0022),
		REMOTE_CONTROL_START_REQUEST(0x0030),
		REMOTE_CONTROL_START_REPLY_OK(0x0031),
		REMOTE_CONTROL_START_REPLY_NOK(0x0032),
		REMOTE_CONTROL_STOP_REQUEST(0x0040),
		REMOTE_CONTROL_STOP_REPLY_OK(0x0041),
		REMOTE_CONTROL_STOP_REPLY_NOK(0x0042),
		
		/* Sensor messages, client to server */
		SENSOR_FUS_DATA(0x0080),
		SENSOR_ACC_DATA(0x0081),
		SENSOR_MAG_DATA(0x0082),
		SENSOR_GRO_DATA(0x0083),
		SENSOR_SAMPLING_RATE(0x008f),
		
		/* Touch messages, client to server */
		TOUCH_LONG_PRESS(0x00a0),
		TOUCH_SINGLE_TAP(0x00a1),
		TOUCH_DOUBLE_TAP(0x00a2),
		TOUCH_SWIPE_UP(0x00b1),
		TOUCH_SWIPE_DOWN(0x00b2),
		TOUCH_SWIPE_LEFT(0x00b3),
		TOUCH_SWIPE_RIGHT(0x00b4);
	    
	    /**
	     * A short because getMessage writes it with putShort; every listed code fits in 16 bits.
	     */
	    public short ID;

	    private MessageType(int id)
	    {
	    	ID = (short)id;
		}
	    
	    /**
	     * Linear scan over the constants; an ID not in the table gives null, so callers must check
	     * before using the result.
	     */
	    public static MessageType fromValue(short id) 
	    {
		    for ( MessageType messageType : MessageType.values() )
		    {
		        if ( messageType.ID == id )
		        {
		        	return messageType;
		        }
		    }
		    
		    return null;
		}
	};
	private MessageType mMessageType;
    private byte[] mPayload;

	/** 
	 * Constructor
	 */
    public WearableMessage(MessageType messageType)
    {
		mMessageType = messageType;
		mPayload = new byte[0];
	}

	/** 
	 * Constructor
	 */
    public WearableMessage(MessageType messageType, byte[] payload)
    {
		mMessageType = messageType;
		// Keeps the caller's array, not a copy, so later changes to it show up in getMessage; it
		// must not be null because getMessage reads its length.
		mPayload = payload;
	}

	/** 
	 * Convenience constructor for vector message (2 values) 
	 */
    public WearableMessage(MessageType messageType, float i_Double1, float i_Float2)
    {
		mMessageType = messageType;
		mPayload = new byte[2*4];
		// ByteBuffer is big-endian by default, so the order is set before any float is written;
		// each float takes 4 bytes.
		ByteBuffer bb = ByteBuffer.wrap(mPayload).order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(i_Double1);
		bb.putFloat(i_Float2);
	}
	
	/** 
	 * Convenience constructor for vector message (3 values) 
	 */
    public WearableMessage(MessageType messageType, float i_Float1, float i_Float2, float i_Float3)
    {
		mMessageType = messageType;
		mPayload = new byte[3*4];
		ByteBuffer bb = ByteBuffer.wrap(mPayload).order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(i_Float1);
		bb.putFloat(i_Float2);
		bb.putFloat(i_Float3);
	}

	/** 
	 * Convenience constructor for vector message (4 values) 
	 */
    public WearableMessage(MessageType messageType, float i_Float1, float i_Float2, float i_Float3, float i_Float4)
    {
		mMessageType = messageType;
		mPayload = new byte[4*4];
		ByteBuffer bb = ByteBuffer.wrap(mPayload).order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(i_Float1);
		bb.putFloat(i_Float2);
		bb.putFloat(i_Float3);
		bb.putFloat(i_Float4);
	}
	
	/** 
	 * Creates the bytearray from the message
	 */
	public byte[] getMessage()
	{
		/* Message ID & mPayload */
		byte[] retBuf = new byte[mPayload.length+2];
		ByteBuffer bb = ByteBuffer.wrap(retBuf).order(ByteOrder.LITTLE_ENDIAN);
		// The ID takes the first 2 bytes, ahead of the payload. Example: SENSOR_ACC_DATA with
		// three floats gives 2 + 12 = 14 bytes, starting 0x81, 0x00.
		bb.putShort(mMessageType.ID);
		bb.put(mPayload);
		return retBuf;
	}
}
