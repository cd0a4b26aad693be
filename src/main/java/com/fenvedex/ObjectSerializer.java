/*
 * Writes persistent objects into its own byte buffer, which starts at 4096 bytes, and emits
 * numbered commands to a CommandBuffer. Call setContext first, because writeMetadata and
 * writeField use the change log and command buffer it sets. writeState writes a root entry, and
 * writeField writes each field, for example from ObjectStateManager.providedObjectField. Values go
 * out inline through writeObjectBody, as an object id through writePersistent, or as a null
 * marker. objectStack holds the chain of objects being written, with the root in slot 0, so cycles
 * can be written as back references. In managed mode, written values of suitable types come back
 * as IManaged wrappers bound to the current entry and field index.
 */
package com.fenvedex;

import java.lang.reflect.Array;

import javax.jdo.spi.PersistenceCapable;

/**
 * Serializes persistent objects and their fields into a reusable buffer,
 * guarding against cyclic references between the written objects.
 */
public final class ObjectSerializer extends BinaryBuffer {

    private DatabaseSession manager;
    private ClassRegistry metaRegistry;

    private ChangeLog changeTracker;
    private CommandBuffer recordWriter;
    private boolean managedMode;

    private ObjectEntry currentState;
    private int fieldIndex;
    private WriteContext currentField;

    public int depth;

    // Circular protection:
    private Object[] objectStack = new Object[16];
    /**
     * Number of used slots in objectStack. It is 1 while only the root from writeState is open,
     * and it must fall back to 0 when that root is done.
     */
    private int stackDepth;

    ObjectSerializer(DatabaseSession session) {
        super(4096);
        manager = session;
        metaRegistry = session.getClassRegistry();
    }

    void setContext(ChangeLog log, CommandBuffer buffer) {
        changeTracker = log;
        recordWriter = buffer;
    }

    public DatabaseSession getManager() {
        return manager;
    }

    /**
     * When enabled, written values of managed types are returned wrapped in
     * IManaged objects bound to the current owner and field.
     */
    void setManagedMode(boolean managedFields) {
        managedMode = managedFields;
    }

    /**
     * Resets the field index to -1 and puts the root object in stack slot 0. It then writes the
     * root's type header and lets the metadata write its value. Any imbalance left in the stack
     * when it unwinds raises an internal exception.
     */
    public void writeState(ObjectEntry entry) {
        currentState = entry;
        fieldIndex = -1;
        Object obj = entry.getValue();
        objectStack[0] = obj;
        stackDepth = 1;
        try {
            ExpressionType metadata = metaRegistry.getSchemeForObject(obj);
            if (metadata == null) {
                throwNonPersistent(obj);
            }
            writeMetadata(metadata, false);
            metadata.writeValue(obj, entry, this);
        } finally {
            objectStack[--stackDepth] = null;
            if (stackDepth != 0) {
                throw Logger.newInternalException();
            }
        }
    }

    void releaseState() {
        currentState = null;
    }

    /**
     * The entry whose record is being written.
     */
    ObjectEntry getCurrentEntry() {
        return currentState;
    }

    public WriteContext getCurrentField() {
        return currentField;
    }

    private void throwNonPersistent(Object obj) {
        String msg = "Instances of non persistent type '" + obj.getClass().getName() + "' cannot be stored in the database";
        throw Logger.newUserException(msg, obj);
    }

    /**
     * A null value in an exception-group field fails. Outside the default group, a null is written
     * as byte 0. In the default group, an empty array or a new no-arg instance of the field type
     * is written instead, and writeNull is used if that construction throws. Nullable fields are
     * written inline with currentField set, and other fields as persistent references. At top
     * level, where stackDepth is 1, the write is framed by command 3 before it and command 4 after
     * it, and command 4 carries the nullable flag.
     */
    public Object writeField(Object value, ManagedClassMeta meta, int index) {
        WriteContext field = meta.getFields()[index];
        boolean nullable = field.isNullable();
        if (value == null) {
            if (field.isExceptionGroup()) {
                throw Logger.newUserException("Illegal null value in field '" + field.getName() + "'");
            }
            if (!field.isDefaultGroup()) {
                return writeNull();
            }
            try {
                Class type = field.getFieldType();
                if (type.isArray()) {
                    value = Array.newInstance(type.getComponentType(), 0);
                } else {
                    value = type.newInstance();
                }
            } catch (Throwable e) {
                return writeNull();
            }
        }
        if (stackDepth > 1) {
            if (nullable) {
                // currentField is saved and restored so that, once a nested value has been
                // written, the enclosing field is current again.
                WriteContext prevField = currentField;
                fieldIndex = index;
                currentField = field;
                Object result = writeValue(value, Boolean.TRUE);
                currentField = prevField;
                return result;
            } else {
                return writeValue(value, Boolean.FALSE);
            }
        } else {
            fieldIndex = index;
            recordWriter.emit(3);
            Object result;
            if (nullable) {
                WriteContext prevField = currentField;
                currentField = field;
                result = writeObjectBody(value);
                currentField = prevField;
            } else {
                result = writePersistent(value);
            }
            recordWriter.emit(4, nullable ? 1 : 0);
            return result;
        }
    }

    /**
     * managed TRUE forces an inline body and FALSE forces a reference. A PersistenceCapable value
     * with managed other than TRUE gets its type header and then its reference. A plain object
     * with FALSE gets marker byte 127 and then its reference. Every other case is written inline.
     */
    public Object writeValue(Object value, Boolean managed) {
        if (value == null) {
            return writeNull();
        }
        if (value instanceof PersistenceCapable) {
            if (managed != Boolean.TRUE) {
                writeMetadata(metaRegistry.getSchemeForObject(value), false);
                return writePersistent(value);
            }
        } else if (managed == Boolean.FALSE) {
            writeByte(127);
            return writePersistent(value);
        }
        return writeObjectBody(value);
    }

    /**
     * If the value is already open on the stack, only byte -1 and its slot number are written. For
     * a cycle A→B→A, B's field pointing back to the root A is written as -1, 0. Only reference
     * types are pushed, and they are popped in finally even when writing throws.
     */
    private Object writeObjectBody(Object value) {
        int recursiveRef = findInStack(value);
        if (recursiveRef >= 0) {
            writeByte(-1); // Recursive reference
            writeByte(recursiveRef);
            return resolveManaged(value, null, null);
        }
        ExpressionType metadata = metaRegistry.getSchemeForObject(value);
        if (metadata == null || metadata instanceof OtherType) {
            throwNonPersistent(value);
        }
        writeMetadata(metadata, true);
        boolean isRef = metadata.isReference();
        if (isRef) {
            if (stackDepth >= objectStack.length) {
                objectStack = (Object[]) ArrayUtils.growArray(objectStack);
            }
            objectStack[stackDepth++] = value;
        }
        try {
            metadata.writeValue(value, null, this);
        } finally {
            if (isRef) {
                objectStack[--stackDepth] = null;
            }
        }
        return resolveManaged(value, null, metadata);
    }

    /**
     * Searches from the top of the stack down by identity (==) and returns the first slot that
     * matches. It returns -1 when the stack is empty or nothing matches.
     */
    private int findInStack(Object value) {
        int recursiveRef;
        if ((recursiveRef = stackDepth - 1) >= 0) {
            Object[] stack = objectStack;
            do {
                if (stack[recursiveRef] == value) {
                    return recursiveRef;
                }
            } while (--recursiveRef >= 0);
        }
        return -1;
    }

    /**
     * Acts only in managed mode, for values that are not already IManaged and whose type metadata
     * is an AbstractComparableHandler. It reuses the hollow entry's cached wrapper when one is
     * given, and otherwise asks the handler for a new one. Returns null when no wrapper applies,
     * and callers treat null as nothing to install.
     */
    private Object resolveManaged(Object raw, ObjectEntry hollow, ExpressionType metadata) {
        if (managedMode && !(raw instanceof IManaged) && ((metadata == null) ? ((metadata = metaRegistry.getSchemeForObject(raw)) instanceof AbstractComparableHandler) : (metadata instanceof AbstractComparableHandler))) {
            IManaged managed = (hollow != null) ? hollow.getManagedObject() : ((AbstractComparableHandler) metadata).toManaged(raw);
            managed.setOwner(currentState);
            managed.setFieldIx(fieldIndex);
            return managed;
        }
        return null;
    }

    /**
     * Positive type codes are written by the base buffer. For any other code, array mappings are
     * unwrapped to the innermost element type. If that type reports isPrimitive, it is attached to
     * the change log. Command 6 is then emitted with its state, the subtype and the inArray flag
     * as 1 or 0.
     */
    public void writeMetadata(ExpressionType metadata, boolean inArray) {
        int typeCode = metadata.getTypeCode();
        int subtype = metadata.getSubtype();
        if (typeCode > 0) {
            super.writeMetadata(typeCode, subtype, inArray);
        } else {
            ExpressionType primitive = metadata;
            for (; primitive instanceof AbstractArrayMapping; primitive = ((AbstractArrayMapping) primitive).getElementType())
                ;
            if (primitive.isPrimitive()) {
                changeTracker.attachTo((ManagedClassMeta) primitive);
            }
            recordWriter.emit(6, primitive.getState(), subtype, (inArray) ? 1 : 0);
        }
    }

    private Object writeNull() {
        writeByte(0);
        return null;
    }

    /**
     * Persists the value through the session. An entry with a positive object id is written as
     * that id. Otherwise command 5 is emitted with the entry's state.
     */
    private Object writePersistent(Object value) {
        ObjectEntry e = manager.makePersistent(value);
        long oid;
        if ((oid = e.getObjectId()) > 0) {
            writeObjectId(oid);
        } else {
            recordWriter.emit(5, e.getState());
        }
        return resolveManaged(value, e, null);
    }
}
