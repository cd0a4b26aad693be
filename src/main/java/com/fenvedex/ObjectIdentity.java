/*
 * Pairs a long object id with an int state. compareTo, equals and hashCode read only objectId, so
 * two identities with the same id but different states are equal and sort together. hashCode XORs
 * the id's high 32 bits into its low 32 bits.
 */
package com.fenvedex;

public class ObjectIdentity
{
  protected long objectId;
  protected int state;

  public ObjectIdentity()
  {
  }

  public ObjectIdentity(long oid, int state)
  {
    this.objectId = oid;
    this.state = state;
  }

  final public void setObjectId(long oid)
  {
    objectId = oid;
  }

  final public long getObjectId()
  {
    return objectId;
  }

  final public void setState(int state)
  {
    this.state = state;
  }

  final public int getState()
  {
    return state;
  }

  public int compareTo(Object object)
  {
    long oid = this.objectId;
    long oid2 = ((ObjectIdentity)object).getObjectId();

    if (oid < oid2)
    {
      return -1;
    }
    if (oid > oid2)
    {
      return 1;
    }
    return 0;
  }

  public boolean equals(Object object)
  {
    if (object == null)
    {
      return false;
    }

    return this.objectId == ((ObjectIdentity)object).getObjectId();
  }

  public int hashCode()
  {
    return (int)(objectId ^ (objectId >>> 32));
  }
}
