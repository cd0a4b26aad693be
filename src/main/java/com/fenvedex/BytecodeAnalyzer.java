package com.fenvedex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maps code offsets to instructions and builds, for each instruction,
 * the list of instructions that can flow into it, so that control paths
 * can be walked backwards from a given instruction.
 * <p>
 * Also rebuilds the code with replaced ranges, re-padding switches
 * and remapping branches and tables.
 */
public class BytecodeAnalyzer implements BytecodeSink, ClassConstants
{
	static int CAPACITY = 1024;

	// map from code offset to instruction index
	private int offsetToIndex[] = new int[CAPACITY];
	// map from instruction index to code offset
	private int indexToOffset[] = new int[CAPACITY/2];
	private Instruction[] instructions = new Instruction[CAPACITY];

	// visit node list
	private int visitStack[] = new int[CAPACITY/2];
	private int visitTop;
	private boolean visited[] = new boolean[CAPACITY/2];
	private boolean dependenciesComputed;
	// edge list for predecessors
	// list is divided into sublists per destination node
	private int successorList[] = new int[CAPACITY/2];
	private int predecessorStart[] = new int[CAPACITY/2];
	private int predecessorEnd[] = new int[CAPACITY/2];
	
	// resources for replaceRanges() method	
	private byte outputBytes[] = new byte[CAPACITY];
	private int newOffsetMap[] = new int[CAPACITY];
	private int newIndexMap[] = new int[CAPACITY];

	private CodeAttribute classBytes;
	private int instructionCount = 0;
	/**
	 * Rebuild the opcode map. Dependencies between instructions are
	 * computed on the next call to {@link #pushStart(int)}.
	 * @param classBytes the byte code to set
	 */
	void setClassBytes(CodeAttribute classBytes)
	{
		this.classBytes = classBytes;
		computeOffsets();
		dependenciesComputed = false;
	}

	/**
	 * Compute the offset relationships between instructions
	 *
	 */
	private void computeOffsets()
	{
		byte[] code = classBytes.getCode();
		int codeLength = code.length;
		
		// An instruction takes at least one byte, so the instruction count never exceeds the code
		// length. The extra slot holds the end-of-code entry.
		if (indexToOffset.length <= codeLength)
		{
			int newLength = codeLength+1;
			offsetToIndex		= new int[newLength];
			indexToOffset 		= new int[newLength];
			instructions 		= new Instruction[newLength];
		}
		Instruction[] localOpcodeTable = opcodeTable;
		
		int [] localOffsetToIndex = offsetToIndex;
		int[] localOffsetToJdoIndex = indexToOffset;
		Instruction[] localInstructions = this.instructions;
		
		int offset = 0;
		int index = 0;
		while (offset < codeLength)
		{
			// The mask gives 0-255, because bytes are signed and opcodes above 127 would index
			// negatively.
			Instruction instruction =
				localOpcodeTable[code[offset] & 0xff];
			localOffsetToIndex[offset] = index;
			localInstructions[index] = instruction;
			localOffsetToJdoIndex[index] = offset;
			index++;
			
			// The size depends on the offset because switch padding aligns to a multiple of 4.
			offset += instruction.getSize(code, offset);
		}
		// record end of code

		localOffsetToIndex[offset] = index;
		// These sentinels let the last instruction's size be taken as indexToOffset[index+1] -
		// offset, and let an end offset map to instructionCount. Only instruction start offsets
		// hold valid offsetToIndex entries. The arrays are reused, so other slots keep stale
		// values.
		localOffsetToJdoIndex[index] = offset;
		instructionCount = index;
	}

	CodeAttribute getClassBytes()
	{
		return classBytes;
	}
	int getInstructionCount()
	{
		return instructionCount;
	}
	int[] getOffsetToIndex()
	{
		return offsetToIndex;
	}
	int[] getIndexToOffset()
	{
		return indexToOffset;
	}
	Instruction[] getInstructions()
	{
		return instructions;
	}


	/**
	 * Prepare to visit the branch starting at the specified instruction.
	 * @param startInstruction
	 */
	void pushStart(int startInstruction)
	{
		if (dependenciesComputed == false)
		{
			computeDependencies();
		}
		visitStack[0] = startInstruction;
		visitTop = 0;
		// The start is marked first so that a loop back to it does not push it again.
		Arrays.fill(visited, 0, instructionCount, false);
		visited[startInstruction] = true;
	}
	int getVisitDepth()
	{
		return visitTop+1;
	}
	/**
	 * This is used when it is decided not to visit predecessors.
	 * Pop the list so it does not add any predecessors.
	 */
	void popVisit()
	{
		visitTop--;
	}
	/**
	 * Visit the next instruction in the branch.
	 * @return new index to be examined, -1 if the current node has no predecessors,
	 * -2 if all predecessors of the current node were already visited.
	 */
	int visitNext()
	{
		if (visitTop < 0)
		{
			throw Logger.newInternalException("Bad class file format."); 
		}
		// An instruction is marked when pushed, so each one is pushed at most once per walk and
		// the stack never exceeds the instruction count.
		int currentIndex = visitStack[visitTop--];
		int successorStart = predecessorStart[currentIndex];
		int successorEnd = predecessorEnd[currentIndex];
		
		// Exception handler and jsr entries keep an end of -1, which is below any start, so they
		// report no predecessors, like the method entry.
		if (successorStart >= successorEnd)
		{
			return -1;
		}
		// save stack index for testing predecessors
		int lastTop = visitTop;
		
		for (int i = successorStart; i < successorEnd; i++)
		{
			int predecessor = successorList[i];
			if (visited[predecessor] == false)
			{
				visited[predecessor] = true;
				visitStack[++visitTop] = predecessor;
			}
		}
		// nothing new was pushed
		if (lastTop == visitTop)
		{
			// The current node is already popped, so the caller may go on while entries remain.
			return -2;
		}
		// The returned index stays on the stack. The next call pops it and expands its
		// predecessors, unless popVisit() drops it first.
		return visitStack[visitTop];
	}

	/**
	 * Compute dependencies by recording each non-branch instruction
	 * as a predecessor of the next instruction, and each branch
	 * instruction as a predecessor of its targets.
	 * JSR targets and exception handler entries get no predecessor list.
	 */
	private void computeDependencies()
	{
		if (dependenciesComputed)
		{
			return;
		}
		dependenciesComputed = true;
		int localInstructionCount = instructionCount;
		
		// grow arrays if needed
		if (predecessorEnd.length <= localInstructionCount)
		{
			int newLength = localInstructionCount+1;
			predecessorStart = new int[newLength];
			predecessorEnd = new int[newLength];
			visitStack = new int[newLength];
			visited = new boolean[newLength];
		}
		int [] localOffsetToIndex = offsetToIndex;
		int[] localIndexToOffset = indexToOffset;
		
		Instruction[] localInstructions = instructions;
		int [] localPredecessorStart = predecessorStart;
		int[] localPredecessorEnd = predecessorEnd;
		byte[] code = classBytes.getCode();
		int codeLength = code.length;
		int instructionIndex = localInstructionCount;
		
		// first pass: count predecessors of each instruction
		Arrays.fill(localPredecessorEnd, 0, localInstructionCount+1, 0);
		// Counts go into predecessorEnd. A non-branch last instruction counts into the end-of-code
		// slot, which is why the fill and the array sizes use count+1.
		while (instructionIndex-- > 0)
		{
			Instruction thisInstruction = localInstructions[instructionIndex];
			if (!thisInstruction.branches)
			{
				// skip excluded successors
				if (localPredecessorEnd[instructionIndex+1] != -1)
					localPredecessorEnd[instructionIndex+1]++;
			}
			else // it is a branch opcode
			{
				int[] targets = thisInstruction.getTargets(code, localIndexToOffset[instructionIndex]);
				if (targets == null)
				{
					// no targets
					continue;
				}
				int offset;
				switch (thisInstruction.opcode)
				{
				case -88: // jsr
				case -55: // jsr_w
					// do not record predecessors for subroutine entries
					for (int target : targets)
					{
						if (target < codeLength)
						{ 
							offset = localOffsetToIndex[target];
							// The target is flagged -1 instead of counted. Later branches to it
							// skip the increment, and the fill pass checks the same flag.
							localPredecessorEnd[offset] = -1;
						}
					}
					break;
				default:
					int targetIndex = targets.length;
					while (targetIndex-- > 0)
					{
						offset = targets[targetIndex];
						if (offset < codeLength)
						{ 
							int index = localOffsetToIndex[offset];
							// skip excluded targets
							if (localPredecessorEnd[index] != -1)
								localPredecessorEnd[index]++;
						}
					}
				}
			}
		}
		// exclude exception handler entries
		int exceptionTargetLength = classBytes.getExceptionTableLength();
		while (exceptionTargetLength-- > 0)
		{
			// Handlers are flagged after all counting, so this -1 is never overwritten by the
			// count pass.
			int index = localOffsetToIndex[classBytes.getHandlerPc(exceptionTargetLength)];
			localPredecessorEnd[index] = -1;
		}
		// convert counts into sublist positions
		int successorIndex = 0;
		instructionIndex = localInstructionCount;
		// Walking down lays out the sublists from the highest index to the lowest. Start and end
		// are set equal here, and the fill pass advances end until end - start equals the count.
		// The fill pass must therefore add exactly the edges counted above, or the sublists
		// overlap.
		while (instructionIndex-- > 0)
		{
			if (localPredecessorEnd[instructionIndex] != -1)
			{
				int successorStart = successorIndex;
				successorIndex += localPredecessorEnd[instructionIndex];
				localPredecessorStart[instructionIndex] = successorStart;
				localPredecessorEnd[instructionIndex] = successorStart;
			}
		}
		// index now points to end of edge list
		if (successorList.length < successorIndex)
		{
			successorList = new int[successorIndex];
		}
		// now go through again, adding predecessors into predecessor list
		int[] localSuccessorList = successorList;
		instructionIndex = localInstructionCount;
		while (instructionIndex-- > 0)
		{
			Instruction thisInstruction = localInstructions[instructionIndex];
			if (!thisInstruction.branches)
			{
				// skip excluded successors
				if (localPredecessorEnd[instructionIndex+1] != -1)
					localSuccessorList[localPredecessorEnd[instructionIndex+1]++] = instructionIndex;
			}
			else // it is a branch opcode
			{
				int[] targets = thisInstruction.getTargets(code, localIndexToOffset[instructionIndex]);
				if (targets == null)
				{
					// no targets
					continue;
				}
				int targetIndex = targets.length;
				while (targetIndex-- > 0)
				{
					int target = targets[targetIndex];
					if (target < codeLength)
					{ 
						int offset = localOffsetToIndex[target];
						// include targets that are not ignored
						if (localPredecessorEnd[offset] != -1)
							localSuccessorList[localPredecessorEnd[offset]++] = instructionIndex;
					}
				}
			}
		}
	}
	
	/**
	 * Combines the code with the replacement ranges into new code,
	 * with the records sorted by sort key.<P>
	 * Branches, the exception table, the local variable table and
	 * the line numbers are remapped to the new offsets.
	 * @param replaceBytes the replacement bytes
	 * @param offsetRecords the ranges to replace
	 */
	public void replaceRanges(byte[] replaceBytes, List offsetRecords)
	{
		CodeAttribute codeAttribute = classBytes;
		byte[] inputBytes = codeAttribute.getCode();
		int inputLength = inputBytes.length;
		
		// Records must not overlap and must start at instruction boundaries. A record whose
		// sortKey is below the current offset gets no preceding bytes copied.
		Collections.sort(offsetRecords);
		
		// maximum size of the resulting code
		int maxLength = inputLength;
		for (int i = offsetRecords.size(); i-- > 0;)
		{
			OffsetRecord record = (OffsetRecord)offsetRecords.get(i);
			// row is the number of source bytes replaced, and length is the number of bytes taken
			// from replaceBytes starting at column.
			maxLength += record.length - record.row;
		}
		// This leaves headroom for the switch padding that copyRange may add. For example, 100
		// input bytes with one record replacing 3 bytes by 10 give maxLength 107 and resizeLength
		// 143.
		int resizeLength = 4*Math.max(maxLength, inputLength)/3+1;
		// if output is too small, reallocate
		if (outputBytes.length < resizeLength+1)
		{
			outputBytes = new byte[resizeLength+1];
			newOffsetMap = new int[resizeLength+1];
			newIndexMap = new int[resizeLength+1];
		}
		int[] localOffsetMap = newOffsetMap;
		int [] localIndexMap = newIndexMap;

		// clear the maps
		Arrays.fill(localOffsetMap, 0, inputLength+1, -1);
		// Entries never recorded stay -1. In the offset map that covers source offsets inside
		// replaced ranges, and in the index map the output offsets of inserted bytes. copyRange
		// skips the first instruction of its range, which is why offset 0 is preset.
		Arrays.fill(localIndexMap, 0, resizeLength+1, -1);
		// first entry is 0 for first instruction index
		localOffsetMap[0] = 0;
		int offset = 0;
		int outputOffset = 0;
		byte[] outputCode = outputBytes;
		
		for (int i = 0, n = offsetRecords.size(); i < n; i++)
		{
			OffsetRecord record = (OffsetRecord)offsetRecords.get(i);
			// copy to next sort key
			int copySize = record.sortKey - offset;
			int copied = 0;
			if (copySize > 0)
			{
				copied = 
						copyRange(inputBytes, offset, outputCode, outputOffset, copySize);
				offset += copySize;
				outputOffset += copied;
			}
			// copy replacement bytes
			copySize = record.length;
			ObjectDbInfo.arraycopy(
					replaceBytes, record.column,
					outputCode, outputOffset, copySize);
			outputOffset += copySize;
			// The source offset skips the replaced bytes. An insertion has row 0.
			offset += record.row;
		}
		// copy remaining bytes
		int copySize = inputBytes.length - offset;
		if (copySize > 0)
		{
			int copied = 
					copyRange(inputBytes, offset, outputCode, outputOffset, copySize);
			offset += copySize;
			outputOffset += copied;
		}
		// record end of output bytes
		localIndexMap[outputOffset] = offset;
		// store array
		byte[] newCode = new byte[outputOffset];
		// outputBytes is a reused buffer longer than the result, so only outputOffset bytes are
		// copied out.
		ObjectDbInfo.arraycopy(outputCode, 0, newCode, 0, outputOffset);
		// The fixups run on the new code but use instructions and indexToOffset, which still
		// describe the old code. setClassBytes() must be called again before the new code is
		// analyzed.
		codeAttribute.setCode(newCode);

		// fix branches and tables
		codeAttribute.applyBranchFixups(localOffsetMap, localIndexMap, instructionCount,
			instructions, indexToOffset);
		codeAttribute.remapExceptionTable(localOffsetMap);
		codeAttribute.remapLocalVariableTable(localOffsetMap);
		codeAttribute.remapLineNumbers(localOffsetMap);
		
	}
	
	/**
	 * Copy a portion of the old code to a new array.
	 * If the range contains switches, pad as necessary, and record the offset maps.
	 * @param sourceBytes
	 * @param sourceAddress
	 * @param destBytes
	 * @param destAddress
	 * @param copySize
	 * @return the number of destination bytes added,
	 * which may differ from the number of source bytes because of switch padding.
	 */
	private int copyRange(byte[] sourceBytes, int sourceAddress,
			byte[] destBytes, int destAddress,
			int copySize)
	{
		Instruction[] localInstructions = instructions;
		int [] localIndexToOffset = indexToOffset;
		int [] localOffsetToIndex = offsetToIndex;
		int [] localOffsetMap = newOffsetMap;
		int [] localNewIndexMap = newIndexMap;

		// mark starting dest offset
		int localSourceBase = sourceAddress;
		int localDestBase = destAddress;
		int startDestAddress = destAddress;
		
		// get index range of instructions that are in region
		int startIndex = localOffsetToIndex[sourceAddress];
		// Both ends must be instruction starts, because only those have valid offsetToIndex
		// entries. The end may equal the code length, which maps to instructionCount.
		int finishIndex = localOffsetToIndex[sourceAddress + copySize];
		
		for (int index = startIndex; index < finishIndex; index++)
		{
			int instructionSize = 0;
			// The first instruction of the range is mapped only when it has no entry yet. The
			// caller presets offset 0, and the end entry written after the loop covers the offset
			// where the next record starts.
			if (index > startIndex || localOffsetMap[sourceAddress] == -1)
			{
				// note map for current instruction
				localOffsetMap[sourceAddress] = destAddress;
			}
			// note source address for current dest address
			localNewIndexMap[destAddress] = sourceAddress;
			// check for switch opcode
			Instruction sourceInstruction = localInstructions[index];
			if (sourceInstruction.isSwitch())
			{
				// copy preceding data including the switch opcode
				instructionSize = sourceAddress - localSourceBase + 1;
				ObjectDbInfo.arraycopy(sourceBytes, localSourceBase, destBytes, localDestBase,
						instructionSize);
				localSourceBase += instructionSize;
				localDestBase += instructionSize;
				copySize -= instructionSize;

				// The switch operands start at the next multiple of 4. With the opcode at 5, 5%4
				// is 1, so there are 2 pad bytes and the table starts at 8.
				int sourcePadSize = 3-sourceAddress%4;

				// skip the source padding
				int newBase = localSourceBase+sourcePadSize;
				int newCopySize = copySize-sourcePadSize;

				// destination padding may differ from the source padding,
				// fill it with 0 bytes
				int destPadSize = 3-destAddress%4;
				for (int i = destPadSize; i-- > 0;)
				{
					destBytes[localDestBase++] = 0;
				}
				// align addresses for start of switch table
				destAddress += (destPadSize-sourcePadSize);
				localSourceBase = newBase;
				copySize = newCopySize;
			}
			// advance to the next instruction
			instructionSize = localIndexToOffset[index+1]-sourceAddress;
			destAddress += instructionSize;
			sourceAddress += instructionSize;
		}
		// The end offset is mapped so that a branch to the start of a following replacement lands
		// on the inserted bytes.
		localOffsetMap[sourceAddress] = destAddress;

		// copy remaining bytes, unless all have been copied
		if (copySize > 0)
		{
			ObjectDbInfo.arraycopy(sourceBytes, localSourceBase, destBytes, localDestBase, copySize);
		}
		// This differs from the requested copy size by the net padding change of the switches in
		// the range.
		return destAddress-startDestAddress;
	}

}
