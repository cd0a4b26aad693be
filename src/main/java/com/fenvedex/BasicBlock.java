package com.fenvedex;

/**
 * Basic block of code, with its type signature.
 */
final class BasicBlock extends TypeSignature {
    
    /**
     * Basic block starting offset.
     */
    private int start;

    /**
     * Basic block ending offset. 
     */
    private int end;

    /**
     * Basic block jump target, or -1 if none.
     */
    private int jumpTarget = -1;
    
    /**
     * Whether this block was processed.
     */
    private boolean visited;
    
    /**
     * Initializes a new block.
     * 
     * @param parentSignature the basic block antecedent signature.
     * @param start the starting offset.
     * @param end the ending offset.
     * @param parentBlock the parent block.
     */
    void set(TypeSignature parentSignature, int start, int end, BasicBlock parentBlock) {
        super.init(parentSignature, parentBlock);
        this.start = start;
        this.end = end;
        // Every field is reset, so a reused block carries no jump target or visited state from its
        // previous use.
        jumpTarget = -1;
        visited = false;
    }
        
    /**
     * Changes range and updates truncation state.
     * @param maxSize result signature maximum size.
     */
    void setRange(int start, int end, int maxSize) {
        // Unlike set, this keeps the jump target, visited state and parent; only the offsets
        // change and the signature is cut to maxSize.
        this.start = start;
        this.end = end;
        super.truncate(maxSize);
    }
    
    /**
     * @return the starting offset.
     */
    int getStart() {
        return start;
    }
    
    /**
     * @return the ending offset.
     */
    int getEnd() {
        return end;
    }
    
    /**
     * Sets the offset of the block that corresponds to this block's jump target.
     * @param jumpTarget the target offset.
     */
    void setJumpTarget(int jumpTarget) {
        this.jumpTarget = jumpTarget;
    }
    
    /**
     * @return the offset of the block that corresponds to this block's jump target.
     */
    int getJumpTarget() {
        return jumpTarget;
    }
    
    /**
     * Sets replacement processing status.
     */
    void setVisited(boolean visited) {
        this.visited = visited;
    }
    
    /**
     * @return replacement processing status.
     */
    boolean isVisited() {
        return visited;
    }
}
