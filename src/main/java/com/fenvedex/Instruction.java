/*
 * Describes each bytecode opcode by its byte size, operand-stack pops and pushes, control-flow
 * flags and branch targets, with subclasses reading operands from the code array when a fixed
 * value is not enough. Callers pass the method's code and an instruction's offset i. Fixed-format
 * kinds return their constructor values, while invoke, field, switch and wide kinds decode
 * operands or constant-pool descriptors. Branch targets are returned as absolute offsets, and
 * relocate rewrites stored relative offsets after code has moved, using two offset maps the caller
 * supplies. Single and pair target lists come back in shared static arrays that the next such call
 * overwrites.
 */
package com.fenvedex;

/**
* Bytecode instruction details.
* 
*/
public class Instruction implements BytecodeSink, ClassConstants {

	// Reusable buffers for targets:
	static int[] singleTargetBuffer = new int[1];
	/**
	 * Shared with singleTargetBuffer by every subclass: getTargets fills and returns these same
	 * arrays, so a caller must read or copy the result before asking any instruction for targets
	 * again.
	 */
	static int[] pairTargetBuffer = new int[2];

	// All instructions:
	public byte opcode;
	/**
	 * Fixed byte length, returned by getSize unless a subclass computes the length from operands.
	 */
	protected int size;
	/**
	 * Stack effects in slots; subclasses add one for long or double values, or compute the counts
	 * from descriptors or operand bytes.
	 */
	protected int popCount;
	protected int pushCount;
	/**
	 * Control-flow flags set by subclass constructors; the base leaves all three false.
	 */
	public boolean branches;
	public boolean returns;
	public boolean terminates;
	/**
	 * Left 0 here; StackOpInstruction, MemberInstruction and InvokeInstruction assign it.
	 */
	public int localSlots;

	/**
	* Creates an instruction.
	*/
	protected Instruction(byte opcode, int size, int popCount, int pushCount) {
		this.opcode = opcode;
		this.size = size;
		this.popCount = popCount;
		this.pushCount = pushCount;
	}

	/**
	* Determines the size (length in bytes) of the instruction within the byte code.
	*/
	public int getSize(byte[] code, int i) {
		// Fixed-length instructions ignore code and i; variable-length kinds override this.
		return this.size;
	}

	/**
	* Determines the number of stack entries consumed by the instruction.
	*/
	public int getPopCount(byte[] code, int i, ConstantPool pool) {
		return this.popCount;
	}

	/**
	* Determines the number of stack entries produced by the instruction.
	*/
	public int getPushCount(byte[] code, int i, ConstantPool pool) {
		return this.pushCount;
	}

	/**
	* Checks whether the instruction is an actual invoke instruction.
	*/
	public boolean isInvoke() {
		return false;
	}

	/**
	* Checks whether the instruction is a switch instruction (such as the tableswitch).
	*/
	public boolean isSwitch() {
		return false;
	}

	/**
	* Determines the number of code offsets branched by the instruction (including the default and fallthroughs).
	*/
	public int getTargetCount(byte[] code, int i) {
		return 1;
	}

	/**
	* Determines the list of code offsets branched by the instruction (including the default and fallthroughs).
	* No other offsets can be reached by this instruction.
	*/
	public int[] getTargets(byte[] code, int i) {
		// Null means no explicit target list; WideInstruction replaces a null from the wrapped
		// opcode with the offset just past the instruction.
		return null;
	}

	/**
	* Translates the absolute code offsets of the instruction.
	*/
	public void relocate(byte[] code, int i, int[] relocationBuffer, int[] mapBuffer) {
	}

	static final class StackOpInstruction extends Instruction {

		StackOpInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
			this.localSlots = 3;
		}
	}

	/**
	 * Branch with a signed 16-bit offset at i+1, relative to the instruction's own offset; by
	 * default it has two targets, the fall-through and the branch.
	 */
	static class OffsetInstruction extends Instruction {

		OffsetInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
			this.branches = true;
		}

		public int getTargetCount(byte[] code, int i) {
			return 2;
		}

		public int[] getTargets(byte[] code, int i) {
			int[] array = Instruction.OffsetInstruction.pairTargetBuffer;
			// Fall-through first, then the taken branch; e.g. at i=10 with size 3 and stored
			// offset -4 the targets are 13 and 6.
			array[0] = i + this.size;
			array[1] = i + BinaryBuffer.readShort(code, i + 1);
			return array;
		}

		public void relocate(byte[] code, int i, int[] relocationBuffer, int[] mapBuffer) {
			// mapBuffer maps the instruction's offset i to its former offset, and a negative entry
			// leaves the operand untouched. Adding the stored relative offset gives the former
			// target, which relocationBuffer maps to its new offset; the new distance from i is
			// written back. Example: i=10, mapBuffer[10]=4, stored offset 6, so former target 10;
			// relocationBuffer[10]=20, so 10 is written.
			int current = mapBuffer[i];
			if (current >= 0) {
				int offset = BinaryBuffer.readShort(code, i + 1);
				int destination = relocationBuffer[current + offset];
				int distance = destination - i;
				BinaryBuffer.writeShort(code, i + 1, (short)distance);
			}
		}

		/**
		 * Same relocation for a 32-bit offset stored at offsetOffset, which lets switches and wide
		 * jumps fix each table entry while every distance stays relative to i.
		 */
		protected void relocateInt(byte[] code, int i, int offsetOffset, int[] relocationBuffer, int[] mapBuffer) {
			int current = mapBuffer[i];
			if (current >= 0) {
				int offset = BinaryBuffer.readInt(code, offsetOffset);
				int destination = relocationBuffer[current + offset];
				int distance = destination - i;
				BinaryBuffer.writeInt(code, offsetOffset, distance);
			}
		}
	}

	/**
	 * Field access whose stack effect grows by one slot when the referenced field descriptor
	 * starts with J or D.
	 */
	static final class MemberInstruction extends Instruction {

		MemberInstruction(byte opcode, int size, int popCount, int pushCount, int localSlots) {
			super(opcode, size, popCount, pushCount);
			this.localSlots = localSlots;
		}

		public int getPopCount(byte[] code, int i, ConstantPool pool) {
			if (this.opcode == -78 || this.opcode == -76) { // getstatic, getfield
				return this.popCount;
			} else {
				// The constant-pool index is the unsigned big-endian 16-bit operand in bytes i+1
				// and i+2; InvokeInstruction decodes it the same way.
				int poolIndex = (((code[i + 1] & 0xFF) << 8) + (code[i + 2] & 0xFF));
				char type = pool.getRefDescriptor(poolIndex).charAt(0);
				// Only stores consume the field value, so only they add the second slot for long
				// or double.
				return (type == 'J' || type == 'D') ? this.popCount + 1 : this.popCount;
			}
		}

		public int getPushCount(byte[] code, int i, ConstantPool pool) {
			if (this.opcode == -77 || this.opcode == -75) { // putstatic, putfield
				return this.pushCount;
			} else {
				int poolIndex = (((code[i + 1] & 0xFF) << 8) + (code[i + 2] & 0xFF));
				char type = pool.getRefDescriptor(poolIndex).charAt(0);
				// Only reads produce the field value, so only they add the extra slot.
				return (type == 'J' || type == 'D') ? this.pushCount + 1 : this.pushCount;
			}
		}
	}

	/**
	 * Single-target 16-bit jump with no fall-through; it keeps OffsetInstruction's relocate.
	 */
	static class JumpInstruction extends OffsetInstruction {

		JumpInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
		}

		public int getTargetCount(byte[] code, int i) {
			return 1;
		}

		public int[] getTargets(byte[] code, int i) {
			int[] array = Instruction.JumpInstruction.singleTargetBuffer;
			array[0] = i + BinaryBuffer.readShort(code, i + 1);
			return array;
		}
	}

	static final class ThrowInstruction extends Instruction {

		ThrowInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
			this.terminates = true;
		}
	}

	static final class ReturnInstruction extends Instruction {

		ReturnInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
			this.returns = true;
		}
	}

	/**
	 * The count is read four bytes after the default entry; the targets are the default plus that
	 * many entries, read eight bytes apart.
	 */
	static final class TableSwitchInstruction extends SwitchInstruction {

		TableSwitchInstruction() {
			super((byte) -85);
		}

		public int getSize(byte[] code, int i) {
			// Padding counts the opcode byte too: at i=0 paddingEnd is 4 and the default starts at
			// 4; at i=3 paddingEnd is 1 and the default also starts at 4.
			int paddingEnd = 4 - (i%4);
			int lowOffset = i + paddingEnd + 4;
			int highOffset = BinaryBuffer.readInt(code, lowOffset);

			// Example at i=0 with count 2: 4 + 8 + 16 = 28 bytes, so the last entry occupies bytes
			// 24 to 27.
			return paddingEnd + 8 + 8*highOffset;
		}

		public int getTargetCount(byte[] code, int i) {
			int paddingEnd = 4 - (i%4);
			int lowOffset = i + paddingEnd + 4;

			return BinaryBuffer.readInt(code, lowOffset) + 1;
		}

		public int[] getTargets(byte[] code, int i) {
			int paddingEnd = 4 - (i%4);
			int defaultOffset = i + paddingEnd;
			int lowOffset = defaultOffset + 4;
			int lowOffsetInt = BinaryBuffer.readInt(code, lowOffset);
			int[] array = new int[lowOffsetInt + 1];

			int next = defaultOffset;
			int index = 0;
			// Default first, then entries starting eight bytes past the count field; in the
			// example above they are read at offsets 4, 16 and 24.
			array[index++] = i + BinaryBuffer.readInt(code, next);

			next = lowOffset + 8;
			while (index <= lowOffsetInt) {
				array[index++] = i + BinaryBuffer.readInt(code, next);
				next += 8;
			}

			return array;
		}

		public void relocate(byte[] code, int i, int[] relocationBuffer, int[] mapBuffer) {
			int paddingEnd = 4 - (i%4);
			int defaultOffset = i + paddingEnd;
			int lowOffset = defaultOffset + 4;
			int lowOffsetInt = BinaryBuffer.readInt(code, lowOffset);

			// Default entry first, then the same eight-byte stride as getTargets, so both methods
			// walk the same bytes.
			relocateInt(code, i, defaultOffset, relocationBuffer, mapBuffer);

			int next = lowOffset + 8;
			for (int index = 1; index <= lowOffsetInt; index++) {
				relocateInt(code, i, next, relocationBuffer, mapBuffer);
				next += 8;
			}
		}
	}

	static final class InvokeInstruction extends Instruction {

		InvokeInstruction(byte opcode, int size) {
			super(opcode, size, -9999, -9999);
			// pop & push counts are computed from the method descriptor
			this.localSlots = 4;
		}

		public int getPopCount(byte[] code, int i, ConstantPool pool) {
			if (this.opcode == -71) { // invokeinterface
				return (code[i + 3] & 0xFF);
			} else {
				// parse the descriptor to determine the number of parameters:
				int poolIndex = (((code[i + 1] & 0xFF) << 8) + (code[i + 2] & 0xFF));
				ByteString methodSig = pool.getRefDescriptor(poolIndex);

				int stackItems = 0;
				// Index starts at 1 to skip the descriptor's opening parenthesis.
				int index = 1;

				// Walks one parameter type per pass; e.g. (IJ[I)V counts 1 + 2 + 1 = 4 slots, plus
				// 1 for the receiver unless the opcode is invokestatic, giving 5.
				for (;;) {
					switch (methodSig.charAt(index)) {
						case ')':
							return (this.opcode == -72) ? stackItems : (stackItems+1); // invokestatic has no receiver

						// An array of any depth takes one reference slot: the extra '[' and any
						// class name up to ';' are skipped, so the index++ below moves to the next
						// parameter.
						case '[':
							stackItems++; // at the first [
							while (methodSig.charAt(++index) == '[');
							if (methodSig.charAt(index) == 'L')
								while (methodSig.charAt(++index) != ';');
							break;

						case 'L':
							stackItems++;
							while (methodSig.charAt(++index) != ';');
							break;

						case 'F':
						case 'I':
						case 'C':
						case 'B':
						case 'S':
						case 'Z':
							stackItems++;
							break;

						case 'J':
						case 'D':
							stackItems += 2;
							break;

						default:
							// unexpected descriptor character
							throw Logger.newInternalException("Bad class file format.");
					}

					index++;
				}
			}
		}

		public int getPushCount(byte[] code, int i, ConstantPool pool) {
			// find the ) which follows the arguments descriptor:
			int poolIndex = (((code[i + 1] & 0xFF) << 8) + (code[i + 2] & 0xFF));
			ByteString methodSig = pool.getRefDescriptor(poolIndex);

			int index = methodSig.lastIndexOf(')');
			if (index < 0) {
				throw Logger.newInternalException("Bad class file format.");
			}
			// lastIndexOf finds the closing parenthesis from the end, and the character just after
			// it is the return type.
			char returnType = methodSig.charAt(index + 1);
			if (returnType == 'V') {
				return 0;
			} else if (returnType == 'J' || returnType == 'D') {
				return 2;
			} else {
				return 1;
			}
		}

		public boolean isInvoke() {
			return true;
		}
	}

	/**
	 * Pops as many slots as the unsigned byte at i+3 says and always pushes one.
	 */
	static final class ImplicitLocalInstruction extends Instruction {
		ImplicitLocalInstruction() {
			super((byte) -59, 4, -9999, 1);
		}
		public int getPopCount(byte[] code, int i, ConstantPool pool) {
			return (code[i + 3] & 0xFF);
		}
	}

	/**
	 * Flagged as branching, yet it reports zero targets and inherits the null target list.
	 */
	static final class NoOperandInstruction extends Instruction {

		NoOperandInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
			this.branches = true;
		}

		public int getTargetCount(byte[] code, int i) {
			return 0; // does not branch anywhere
		}
	}

	/**
	 * Both switch kinds pop one slot and compute size, targets and relocation from their padded
	 * operand table.
	 */
	static abstract class SwitchInstruction extends OffsetInstruction {
		SwitchInstruction(byte opcode) {
			super(opcode, -9999, 1, 0);
		}
		public boolean isSwitch() {
			return true;
		}
	}

	static final class LookupSwitchInstruction extends SwitchInstruction {

		LookupSwitchInstruction() {
			super((byte) -86);
		}

		public int getSize(byte[] code, int i) {
			int paddingEnd = 4 - (i%4);
			int defaultOffset = i + paddingEnd;
			int lowInt = BinaryBuffer.readInt(code, defaultOffset+4);

			// The entry count is the second int minus the first plus one; example at i=0 with ints
			// 1 and 3: (3 - 1 + 4) * 4 + 4 = 28, which covers the padding, three header ints and
			// three 4-byte entries.
			return (BinaryBuffer.readInt(code, defaultOffset+8) - lowInt + 4) * 4 + paddingEnd;
		}

		public int getTargetCount(byte[] code, int i) {
			int defaultOffset = i + (4 - (i%4));
			int lowInt = BinaryBuffer.readInt(code, defaultOffset+4);

			// Default plus the entries, so 4 in that example.
			return BinaryBuffer.readInt(code, defaultOffset+8) - lowInt + 2;
		}

		public int[] getTargets(byte[] code, int i) {
			int defaultOffset = i + (4 - (i%4));
			int lowInt = BinaryBuffer.readInt(code, defaultOffset+4);
			int targetCount = BinaryBuffer.readInt(code, defaultOffset+8) - lowInt + 2;
			int[] array = new int[targetCount];

			int next = defaultOffset;
			int index = 0;
			array[index++] = i + BinaryBuffer.readInt(code, next);

			// Entries follow the default and the two ints, four bytes apart: at 16, 20 and 24 in
			// the example.
			next = defaultOffset + 12;
			while (index < array.length) {
				array[index++] = i + BinaryBuffer.readInt(code, next);
				next += 4;
			}

			return array;
		}

		public void relocate(byte[] code, int i, int[] relocationBuffer, int[] mapBuffer) {
			int defaultOffset = i + (4 - (i%4));
			int lowInt = BinaryBuffer.readInt(code, defaultOffset+4);
			int targetCount = BinaryBuffer.readInt(code, defaultOffset+8) - lowInt + 2;

			// Default first, then each 4-byte entry, matching getTargets.
			relocateInt(code, i, defaultOffset, relocationBuffer, mapBuffer);

			int next = defaultOffset + 12;
			for (int index = 1; index < targetCount; index++) {
				relocateInt(code, i, next, relocationBuffer, mapBuffer);
				next += 4;
			}
		}
	}

	/**
	 * Jump with a signed 32-bit offset at i+1, read and relocated through the int variants.
	 */
	static final class WideJumpInstruction extends JumpInstruction {

		WideJumpInstruction(byte opcode, int size, int popCount, int pushCount) {
			super(opcode, size, popCount, pushCount);
		}

		public int[] getTargets(byte[] code, int i) {
			int[] array = Instruction.WideJumpInstruction.singleTargetBuffer;
			array[0] = i + BinaryBuffer.readInt(code, i + 1);
			return array;
		}

		public void relocate(byte[] code, int i, int[] relocationBuffer, int[] mapBuffer) {
			relocateInt(code, i, i + 1, relocationBuffer, mapBuffer);
		}
	}

	/**
	 * Prefix whose length depends on the wrapped opcode at i+1; its stack effects and targets come
	 * from that opcode's opcodeTable entry, which is called with the prefix's own offset i.
	 */
	static final class WideInstruction extends Instruction {

		WideInstruction() {
			super((byte) -60, 0, 0, 0);
			// All three control-flow flags are set on the prefix itself.
			this.branches = true;
			this.terminates = true;
			this.returns = true;
		}

		public int getSize(byte[] code, int i) {
			byte opcode = code[i + 1];
			return ((opcode & 0xFF) == 0x84) ? 6 : 4; // wide iinc is longer
		}

		public int getPopCount(byte[] code, int i, ConstantPool pool) {
			byte opcode = code[i + 1];
			return opcodeTable[opcode & 0xFF].getPopCount(code, i, pool);
		}

		public int getPushCount(byte[] code, int i, ConstantPool pool) {
			byte opcode = code[i + 1];
			return opcodeTable[opcode & 0xFF].getPushCount(code, i, pool);
		}

		public int getTargetCount(byte[] code, int i) {
			byte opcode = code[i + 1];
			return opcodeTable[opcode & 0xFF].getTargetCount(code, i);
		}

		public int[] getTargets(byte[] code, int i) {
			byte opcode = code[i + 1];
			int[] array = opcodeTable[opcode & 0xFF].getTargets(code, i);
			// A null list from the wrapped instruction becomes one fall-through target, i plus
			// this prefix's size, held in the shared single-target array.
			if (array == null) {
				array = Instruction.WideInstruction.singleTargetBuffer;
				array[0] = i + getSize(code, i);
			}
			return array;
		}
	}

}
