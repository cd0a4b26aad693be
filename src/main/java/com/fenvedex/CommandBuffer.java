/*
 * Records object writes as operation codes plus raw bytes, then replays them into journal records.
 * writeAll and writeReversed walk a linked list of entries, and each object they write is
 * bracketed by STEP_BEGIN and STEP_END around the bytes the serializer emits. flushCommands walks
 * the op list, copies the raw bytes into a scratch buffer, patches length prefixes and object ids,
 * and hands each finished object to the journal page as new or existing, checking optimistic locks
 * when enabled. Objects queued by enqueueAll are released last.
 */
package com.fenvedex;

import javax.jdo.JDOUserException;

public final class CommandBuffer extends OperationBuffer{

	private static final int STEP_BEGIN = 1;
	private static final int STEP_END = 2;
	public static final int OP_WRITE_ID = 3;
	public static final int OP_WRITE_REF = 4;
	public static final int OP_WRITE_PREV = 5;
	public static final int OP_WRITE_ARRAY = 6;
	
	/**
	 * Index in objects where new objects begin; slots before it hold existing objects, and
	 * getObjectAt counts from here.
	 */
	protected int baseIndex;
	private ChangeLog schema;
	private int pendingCount;
	private ObjectIdentity[] pendingObjects = new ObjectIdentity[8];
	private BinaryBuffer scratch;
	private int[] scratchInts = new int[4];
	private boolean optimistic;

	public CommandBuffer(BinaryBuffer buf, ChangeLog scheme){
		super(buf);
		this.schema = scheme;
	}

	public void clear(){
		super.clear();
		pendingCount = 0;
	}
	
	
	public void setOptimistic(boolean value){
		optimistic = value;
	}
	
	public void writeAll(ObjectEntry entry){
		// A positive batch limit caps how many entries one call writes, starting at the given
		// entry; zero or below writes the whole list.
		int chunk = DatabaseSession.batchLimit;
		if (chunk > 0){
			while (entry != null && chunk-- > 0){
				writeObject(entry);
				entry = entry.linkNext;
			}
		}else{
			for (; entry != null; entry = entry.linkNext){
				writeObject(entry);
			}
		}
	}

	public void writeReversed(ObjectEntry entry){
		baseIndex = endIndex;
		if (entry != null){
			// go to the last entry of the list, then write back to the first
			for (ObjectEntry last;; entry = last){
				if ((last = entry.linkNext) == null) break;
			}
			for (; entry != null; entry = entry.linkPrev)
				writeObject(entry);
		}
	}

	public void enqueueAll(ObjectEntry entry){
		while (entry != null){
			if (pendingObjects.length <= pendingCount){
				pendingObjects = ArrayUtils.growReferenceArray(pendingObjects);
			}
			pendingObjects[pendingCount++] = entry;
			entry = entry.linkNext;
		}
	}

	private void writeObject(ObjectEntry entry){
		addStep(STEP_BEGIN);
		addObject(entry);
		((ObjectSerializer)writer).writeState(entry);
		addStep(STEP_END);
	}

	public void flushCommands(DataStore store, long version, JournalPage journalPage, HeaderPage headerPage, PageLocator locator){
		byte[] data = writer.getBytes();
		int offset = 0;
		int[] intOps = ops;
		int intTop = opCount;
		int[] stack = scratchInts;
		ObjectIdentity[] objects = this.objects;
		ObjectIdentity[] schemaObjects = schema.getObjects();
		int base = baseIndex;
		int opIndex = 0;
		int objectIndex = 0;
		int stackSize = 0;
		int objectTop;
		BinaryBuffer buf = scratch;
		ObjectIdentity object;
		
		if (buf == null){
			scratch = buf = new BinaryBuffer(4096);
		}
		
		if (base != endIndex){
			headerPage.setObjects(objects, base, endIndex);
		}
		
		// move new objects to the slots given by their temporary ids
		if (endIndex > baseIndex){
			objectTop = endIndex - 1;
			// Temporary ids are kept in each identity's state; if the last object's id already
			// equals its offset from baseIndex, the slots are left as they are.
			int tempId = objects[objectTop].getState();
			
			if (tempId != objectTop - baseIndex){
				while (objects.length <= tempId + baseIndex){
					this.objects = objects = ArrayUtils.growReferenceArray(objects);
				}
				// Each new object moves to baseIndex plus its temporary id and its old slot is
				// nulled; STEP_BEGIN skips those null slots.
				for (int i = objectTop; i >= baseIndex; --i){
					ObjectIdentity identity = objects[i];
					int index = identity.getState() + baseIndex;
					
					if (index != i){
						objects[index] = identity;
						objects[i] = null;
					}
				}
			}
		}

		// replay the recorded operations, copying the raw data in between
		while (opIndex < intTop){
			// Each record is the count of raw bytes that precede it, then the opcode, then that
			// opcode's operands.
			int size = intOps[opIndex++];
			
			if (size > 0){
				int chunk = offset + size;
				
				buf.writeBytes(data, offset, size);
				offset = chunk;
			}
			int opCode = intOps[opIndex++];
			
			switch (opCode){
			case OP_WRITE_ID:
				if (stackSize >= stack.length){
					scratchInts = stack = ArrayUtils.growIntArray(stack);
				}
				// Marks where a nested block starts; the matching OP_WRITE_REF pops it, so these
				// pairs nest like brackets.
				stack[stackSize++] = buf.getPosition();
				break;
			
			case OP_WRITE_REF:
				int start = stack[--stackSize];
				int fieldFlag = intOps[opIndex++];
				
				writeBackReference(buf, start, fieldFlag != 0);
				break;
				
			case OP_WRITE_PREV:
				// The operand is an index relative to base, so it resolves to the id that object
				// holds now.
				buf.writeObjectId(objects[base + intOps[opIndex++]].getObjectId());
				break;
				
			case OP_WRITE_ARRAY:
				int schemeId = intOps[opIndex++];
				int length = intOps[opIndex++];
				boolean elementIsObject = intOps[opIndex++] != 0;
				// Operands are a schema object index, the length and an element-is-object flag;
				// the schema object's id is written cast to int.
				long objectId = schemaObjects[schemeId].getObjectId();
				
				buf.writeMetadata((int)objectId, length, elementIsObject);
				break;
			
			case STEP_BEGIN:

				buf.setPosition(0);
				while ((object = objects[objectIndex]) == null) ++objectIndex;
				buf.writeObjectId(object.getObjectId());
				break;
				
			case STEP_END:
				object = objects[objectIndex];
				// The current position is the object's byte length, taken before the buffer is
				// rewound.
				int position = buf.getPosition();
				
				buf.setPosition(0);
				// Slots at or past base hold new objects; earlier ones are updates and may need
				// the optimistic version check first.
				if (objectIndex >= base){
					journalPage.writeNewObject(object, buf, position, locator);
				}else{
					if (optimistic){
						try{
							store.checkOptimisticLock(object.getObjectId(), version);
						}catch (JDOUserException e){
							// Reads the type id after the object id at the start of the object
							// buffer so the error message can name the class.
							buf.rewind();
							buf.skipLong();
							String className = store.getSchema().getSchemeById(buf.readTypeId()).getClassName();
							throw Logger.newUserException(new StringBuffer().append(e.getMessage()).append(", type = ").append(className).toString());
						}
					}
					journalPage.writeExistingObject(object, buf, position, locator);
				}
				objectIndex++;
				store.addReferenceToGc(buf);
				break;
			default:
				throw Logger.newInternalException();
			}
		}

		if (pendingCount != 0){
			ObjectIdentity[] array = pendingObjects;
			// Pending objects are released from last to first, each checked against the version
			// when optimistic, and the header then records how many there were.
			for (int i = pendingCount; i-- > 0;){
				ObjectIdentity pendingObject = array[i];

				if (optimistic){
					store.checkOptimisticLock(pendingObject.getObjectId(), version);
				}
				journalPage.releasePending(pendingObject, locator);
			}
			headerPage.setPendingCount(pendingCount);
		}
	}

	// inserts the length of the block written since start in front of it
	private void writeBackReference(BinaryBuffer out, int start, boolean newBackReference){
		// The block length picks the prefix form: under 128, one byte holding its complement (5
		// gives 0xFA); under 20480, two bytes, 16 plus the high part and then the low byte (300
		// gives 17, 44); otherwise a 1 marker and a varint; other references take one byte of 96
		// plus the length.
		int offset = out.getPosition() - start;
		int patchOffset;

		if (newBackReference){
			if (offset < 128){
				patchOffset = out.reserveBytes(start, 1);
				out.writeByte(~offset);
			}else if (offset < 20480){
				patchOffset = out.reserveBytes(start, 2);
				out.writeByte(16 + (offset >> 8));
				out.writeByte(offset & 0xFF);
			}else{
				patchOffset = out.reserveBytes(start, 1 + BinaryBuffer.sizeOfVarInt(offset));
				out.writeByte(1);
				out.writeVarInt(offset);
			}
		}else{
			patchOffset = out.reserveBytes(start, 1);
			out.writeByte(96 + offset);
		}
		out.setPosition(patchOffset);
	}

	ObjectIdentity getObjectAt(int index){
		return objects[baseIndex + index];
	}
	
	public void assignTempIds(){
		ObjectIdentity[] objects = this.objects;
		int id = -1;
		
		// New objects get ids -1, -2 and so on in slot order, and PendingChanges.applyTo treats
		// ids of zero or below as not yet permanent.
		for (int i = baseIndex, last = endIndex; i < last;){
			objects[i++].setObjectId(id--);
		}
	}
	

	public void writeState(BinaryBuffer out){
		// readState must read the same fields in this order: base state, baseIndex, pending count
		// and objects, then the optimistic flag.
		super.writeState(out);
		out.writeVarInt(baseIndex);
		int pendingCount = this.pendingCount;
		out.writeVarInt(pendingCount);
		out.writeObjects(pendingObjects, pendingCount);
		out.writeBoolean(optimistic);
	}

	public void readState(BinaryBuffer in){
		super.readState(in);
		baseIndex = in.readVarInt();
		int pendingCount = this.pendingCount = in.readVarInt();
		pendingObjects = in.readObjects(pendingObjects, pendingCount);
		optimistic = in.readBoolean();
	}
}
