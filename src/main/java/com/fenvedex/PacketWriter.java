/*
 * Frames the serialized state of the change log, command buffer and pending changes into a
 * length-prefixed packet in a reusable buffer, and sends it to the stream on flush.
 */
package com.fenvedex;

import java.io.IOException;
import java.io.OutputStream;

public class PacketWriter{
	
	private OutputStream out;
	private BinaryBuffer buffer;
	
	public PacketWriter(OutputStream out){
		this.buffer = new BinaryBuffer(4096);
		this.out = out;
	}
	
	public void close(){
		try{
			out.close();
		}catch (IOException ignore){
		}
	}
	
	public void writePacket(ChangeLog schema, CommandBuffer commands, PendingChanges pendingChanges){
		
		BinaryBuffer out = buffer;
		// Reserves four bytes for the length; e.g. 100 bytes of content end at position 104 and
		// the header holds 100.
		out.setPosition(4);
		schema.writeState(out);
		commands.writeState(out);
		pendingChanges.writeState(out);
		
		// the first four bytes hold the length of the packet content
		int position = out.getPosition();
		out.setPosition(0);
		out.writeInt(position - 4);
		out.setPosition(position);
	}
	
	public void flushBuffer(boolean writeData){
		if (writeData){
			try{
				out.write(buffer.getBytes(), 0, buffer.getPosition());
				out.flush();
			}catch (IOException e){
				close();
				throw Logger.newDataStoreException("UpdateTracker ERROR");
			}
		}
		// The buffer is rewound even when nothing is written, which discards the packet.
		buffer.setPosition(0);
	}
}
