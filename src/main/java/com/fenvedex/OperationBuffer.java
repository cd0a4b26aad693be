package com.fenvedex;

/**
 * Base of CommandBuffer: the objects written to a buffer, and a list of operations that mark
 * places in the written bytes. Each operation is the number of bytes written since the previous
 * operation, its code, and the code's arguments.
 */
public class OperationBuffer {

	// The buffer the object bytes are written to.
	protected BinaryBuffer writer;

	protected int[] ops = new int[64];
	protected int opCount;

	protected ObjectIdentity[] objects = new ObjectIdentity[16];
	// The number of objects added.
	protected int endIndex;

	// The writer position at the last operation.
	private int lastPosition;

	public OperationBuffer(BinaryBuffer writer) {
		this.writer = writer;
	}

	public void clear() {
		writer.setPosition(0);
		opCount = 0;
		for (int i = endIndex; i-- > 0;) {
			objects[i] = null;
		}
		endIndex = 0;
		lastPosition = 0;
	}

	/**
	 * Adds an object whose bytes are written next.
	 */
	public void addObject(ObjectEntry entry) {
		if (endIndex >= objects.length) {
			objects = ArrayUtils.growReferenceArray(objects);
		}
		objects[endIndex++] = entry;
	}

	/**
	 * Marks a step (an operation without arguments) at the current writer position.
	 */
	public void addStep(int op) {
		emit(op);
	}

	public void emit(int op) {
		addOp(op, 0);
	}

	public void emit(int op, int arg) {
		addOp(op, 1);
		ops[opCount++] = arg;
	}

	public void emit(int op, int arg1, int arg2, int arg3) {
		addOp(op, 3);
		ops[opCount++] = arg1;
		ops[opCount++] = arg2;
		ops[opCount++] = arg3;
	}

	private void addOp(int op, int argCount) {
		while (opCount + 2 + argCount > ops.length) {
			ops = ArrayUtils.growIntArray(ops);
		}
		int position = writer.getPosition();
		ops[opCount++] = position - lastPosition;
		ops[opCount++] = op;
		lastPosition = position;
	}

	/**
	 * Writes the objects (id and state), the written bytes and the operations; readState reads
	 * them back.
	 */
	public void writeState(BinaryBuffer out) {
		out.writeVarInt(endIndex);
		out.writeObjects(objects, endIndex);
		out.writeVarInt(lastPosition);
		out.writeBytes(writer.getBytes(), 0, lastPosition);
		out.writeVarInt(opCount);
		for (int i = 0; i < opCount; i++) {
			out.writeVarInt(ops[i]);
		}
	}

	public void readState(BinaryBuffer in) {
		clear();
		endIndex = in.readVarInt();
		objects = in.readObjects(objects, endIndex);
		int size = in.readVarInt();
		writer.writeBytes(in.getBytes(), in.getPosition(), size);
		in.skip(size);
		lastPosition = size;
		int count = in.readVarInt();
		if (ops.length < count) {
			ops = new int[count + 64];
		}
		for (int i = 0; i < count; i++) {
			ops[i] = in.readVarInt();
		}
		opCount = count;
	}

	/**
	 * Reads the ids that the store gave the objects, one number per object in the order they
	 * were added, after a count.
	 */
	public void resolveIds(BinaryBuffer in) {
		int count = in.readVarInt();
		for (int i = 0; i < count; i++) {
			objects[i].setObjectId(in.readLong());
		}
	}
}
