/*
 * loadNext writes the current ObjectIdentity into the buffer while its position is below limit or
 * isLimitReached returns true; otherwise it clears current to end iteration.
 */
package com.fenvedex;

public abstract class BatchIterator extends ObjectIterator
{
    protected BinaryBuffer  buffer = new BinaryBuffer();
    protected int           limit;

    public BatchIterator ()
    {
        this.current = new ObjectIdentity();
    }

    public void loadNext ()
    {
        if (this.buffer.getPosition() < this.limit || isLimitReached())
            this.buffer.write(this.current);
        else
            this.current = null;
    }

    protected abstract boolean isLimitReached ();

}
