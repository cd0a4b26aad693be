package com.fenvedex;

import java.util.List;

/**
 * The Enhancer to emit PC bytecodes.
 */
public final class ClassEnhancer extends MethodWriter
{

private static final int STATE_SLOT              = 5;
private static final int MAX_FIELD_COUNT         = 10;

/**
 * Debugging: when set, field writes always go through the state manager.
 */
private static boolean traceDirtyFields = Boolean.getBoolean("com.fenvedex.ecode.traceDirtyFields");

/**
 * The superclass that declares the inherited JDO fields, or null.
 */
private ByteString superType;
/**
 * The superclass used for inherited JDO method calls.
 */
protected ByteString classType;

/**
 * The managed fields.
 */
private List managedFields;
/**
 * If set, serialization support is added.
 */
private boolean useVersion;
/**
 * The value for a generated serialVersionUID.
 */
private long timestamp;

/**
 * The field references of the managed fields.
 */
private int[] fieldIndexes;

/**
 * The class to instantiate.
 */
private int classIndex;
/**
 * The inherited field count field reference.
 */
private int stateFieldIndex;
/**
 * The field names field reference.
 */
private int loadedFieldIndex;
/**
 * The field types field reference.
 */
private int dirtyFieldIndex;
/**
 * The field flags field reference.
 */
private int transFieldIndex;
/**
 * The persistence capable superclass field reference.
 */
private int serialFieldIndex;
/**
 * The state manager field.
 */
private int stateIndex;
/**
 * The flags field.
 */
private int managerIndex;
/**
 * The cached state manager isLoaded method reference.
 */
private int cacheIndex;

/**
 * Construct a ClassEnhancer.
 *
 * @param analyzer the BytecodeAnalyzer callback.
 */
public ClassEnhancer(BytecodeAnalyzer analyzer)
{
	super(analyzer);
}

/**
 * Enhance an input class.
 *
 * @param file the classfile representation.
 * @param type the superclass used for inherited JDO method calls.
 * @param superType the superclass declaring the JDO fields, or null.
 * @param managed the managed field descriptors.
 * @param fieldsOther not used.
 * @param useVersion true to add serialization support.
 * @param timestamp the value for a generated serialVersionUID.
 */
public void enhance(ClassFile file, ByteString type, ByteString superType, List managed, List fieldsOther, boolean useVersion, long timestamp)
{
	// A class that already implements PersistenceCapable is left untouched, so a second
	// enhancement adds nothing twice.
	if(file.hasInterface(PERSISTENCE_CAPABLE_CLASS)) return;

	setClass(file);
	this.useVersion   = useVersion;
	this.timestamp    = timestamp;
	managedFields     = managed;
	this.classType    = type;
	this.superType    = superType;

	PrimitiveType.resetAll();
	// The isLoaded reference is resolved lazily by the getters. Clearing it stops an index from
	// the previous class's constant pool being reused.
	cacheIndex        = 0;

	int len = managed.size();
	fieldIndexes      = new int[len];
	for(int i = 0; i < len; i++) {
		FieldMetadata fmd = (FieldMetadata) managed.get(i);
		// fieldIndexes is parallel to the managed list; position i is the field's number relative
		// to the inherited field count.
		fieldIndexes[i]   = constantPool.addFieldRef(className, fmd.getFieldName(), fmd.getTypeName());
	}

	classIndex        = getClassIndex(className);

	file.addInterface(PERSISTENCE_CAPABLE_CLASS);

	initFieldIndexes();
	// A root class declares jdoStateManager and jdoFlags itself; a subclass refers to the fields
	// declared by superType.
	if(this.superType == null) initStateIndexes();
	else {
		managerIndex  = constantPool.addFieldRef(this.superType, JDO_FLAGS_FIELD, BYTE_DESC);
		stateIndex    = constantPool.addFieldRef(this.superType, JDO_STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
	}

	emitSuperCall();
	emitStateMethod(false);
	emitStateMethod(true);
	emitIndexedSetter();
	emitFieldSwitch();
	if(useVersion) {
		ensureVersionField();
		ensureVersionGetter();
	}
	emitWriteMethod();
	emitCopyMethod();
	emitFieldHandlers();
	emitFieldIdLookup();
	emitFieldIdLookupAlt();
		
	// These methods are inherited by subclasses, so they are emitted only for a root class.
	if(this.superType == null) {
		if (!Enhancer2.jdoTck)
		emitLoadRegistration();
		emitOidGetter();
		emitFieldAccessor(JDO_IS_PERSISTENT, IS_PERSISTENT);
		emitFieldAccessor(JDO_IS_TRANSACTIONAL, IS_TRANSACTIONAL);
		emitFieldAccessor(JDO_IS_NEW, IS_NEW);
		emitFieldAccessor(JDO_IS_DIRTY, IS_DIRTY);
		emitFieldAccessor(JDO_IS_DELETED, IS_DELETED);
		emitSetterCall(JDO_GET_OBJECT_ID, GET_OBJECT_ID);
		emitSetterCall(JDO_GET_TRANSACTIONAL_OBJECT_ID, GET_TRANSACTIONAL_OBJECT_ID);
		emitManagedCheck();
		emitFieldOps();
		emitStateTransition();
		emitIdentityCheck();
		emitValueAccessor(JDO_PROVIDE_FIELDS, JDO_PROVIDE_FIELD);
		emitValueAccessor(JDO_REPLACE_FIELDS, JDO_REPLACE_FIELD);
		emitFlagChecks();
		emitDirtyFlagInit();
		emitDirtyFlagClear();
		emitSerialFlagInit();
	}
}

private void initFieldIndexes()
{
	// 26 = private (2) | static (8) | final (16).
	int refType = 26; // private static final
	stateFieldIndex = resolveMemberRef(JDO_INHERITED_FIELD_COUNT_FIELD, INT_DESC, refType);
	loadedFieldIndex = resolveMemberRef(JDO_FIELD_NAMES_FIELD, STRING_ARRAY_DESC, refType);
	dirtyFieldIndex = resolveMemberRef(JDO_FIELD_TYPES_FIELD, CLASS_ARRAY_DESC, refType);
	transFieldIndex = resolveMemberRef(JDO_FIELD_FLAGS_FIELD, BYTE_ARRAY_DESC, refType);
	serialFieldIndex = resolveMemberRef(JDO_PC_SUPERCLASS_FIELD, CLASS_DESC, refType);
}

private void initStateIndexes()
{
	// 132 = protected (4) | transient (128).
	int refType = 132; // protected transient
	stateIndex = resolveMemberRef(JDO_STATE_MANAGER_FIELD, STATE_MANAGER_DESC, refType);
	managerIndex = resolveMemberRef(JDO_FLAGS_FIELD, BYTE_DESC, refType);
}

private void emitWriteMethod()
{
	boolean igphase = startBlock(STATIC_INIT_NAME, VOID_NO_ARG_DESC);
	int labelStart = 0;
	// An existing static initializer gets the new code appended, so its trailing return bytes are
	// dropped first; otherwise the appended code could never run.
	if(codeAttr != null) { // discard explicit return at end
		byte[] code = codeAttr.getCodeAttribute().getCode();
		labelStart = code.length;
		while(code[labelStart - 1] == (byte) 0xB1) labelStart--; // 177 = return
	}
	List fields = managedFields;
	int len = fields.size();

	if(superType != null) {
		// Every absolute field number is offset by this count: the superclass's managed field
		// count, or 0 for a root class.
		int countRef = getMemberRefIndex(classType, JDO_GET_MANAGED_FIELD_COUNT, INT_NO_ARG_DESC);
		writeByteShort((byte) 184, countRef); // 184: invokestatic
	} else writeByte((byte) 3); // 3: iconst_0
	writeByteShort((byte) 179, stateFieldIndex); // 179: putstatic
	
	// Superclass class literal, or null for a root class.
	if(superType != null) pushClassLiteral(classType, null);
	else writeByte((byte) 1); // 1: aconst_null
	writeByteShort((byte) 179, serialFieldIndex); // 179: putstatic
	
	// field names: String array
	pushInt(len);
	writeByteShort((byte) 189, getClassIndex(STRING_CLASS)); // 189: anewarray 
	for(int i = 0; i < len; i++) {
		FieldMetadata fmd = (FieldMetadata) fields.get(i);
		writeByte((byte) 89); // 89: dup
		pushInt(i);
		pushString(fmd.getFieldName());
		writeByte((byte) 83); // 83: aastore
	}
	writeByteShort((byte) 179, loadedFieldIndex); // 179: putstatic
	// field types: Class array
	pushInt(len);
	writeByteShort((byte) 189, getClassIndex(CLASS_CLASS)); // 189: anewarray 
	for(int i = 0; i < len; i++) {
		FieldMetadata fmd = (FieldMetadata) fields.get(i);
		ByteString typeName = fmd.getTypeName();
		PrimitiveType ptype = fmd.getTypeCategory();
		writeByte((byte) 89); // 89: dup
		pushInt(i);
		// push field type
		pushClassLiteral(typeName, ptype);
		writeByte((byte) 83); // 83: aastore
	}
	writeByteShort((byte) 179, dirtyFieldIndex); // 179: putstatic
	// field flags: byte array
	pushInt(len);
	writeByte((byte) 188);          // 188: newarray
	writeByte((byte) 8);            // Type 8: byte array
	for(int i = 0; i < len; i++) {
		writeByte((byte) 89);       // 89: dup
		pushInt(i);
		FieldMetadata fmd = (FieldMetadata) fields.get(i);
		int flag;
		// The first matching test wins, so a transactional field gets 4 even if it is also a proxy
		// or default persistent.
		if(fmd.isTransactional()) flag = 4;
		else if(fmd.isProxy()) flag = 8;
		else if(fmd.isDefaultPersistent()) flag = 5;
		else flag = 10;
		pushInt(flag);
		writeByte((byte) 84);       // 84: bastore
	}
	writeByteShort((byte) 179, transFieldIndex); // 179: putstatic
	
	// Registration arguments in order: this class, names, types, flags, persistence capable
	// superclass, then a sample instance, which is null for an abstract class.
	pushClassLiteral(className, null);
	writeByteShort((byte) 178, loadedFieldIndex); // 178: getstatic
	writeByteShort((byte) 178, dirtyFieldIndex); // 178: getstatic
	writeByteShort((byte) 178, transFieldIndex); // 178: getstatic
	writeByteShort((byte) 178, serialFieldIndex); // 178: getstatic

	if (classFile.isAbstract()){
		writeByte((byte) 1); // 1: aconst_null
	} else {
		writeByteShort((byte) 187, classIndex); // 187: new
		writeByte((byte) 89); // 89: dup
		writeByteShort((byte) 183, getMemberRefIndex(className, 
				CONSTRUCTOR_NAME, VOID_NO_ARG_DESC)); // 183: invokespecial
	}
	writeByteShort((byte) 184, getMemberRefIndex(
			JDO_IMPL_HELPER_CLASS, REGISTER_CLASS, REGISTER_CLASS_DESC)); // 184: invokestatic

	// end of the protected range: jump over the handler
	int startCodeLen = getCodeLength() - blockStart;   
	writeByte((byte) 167);                 // 167: goto
	setCodeLength(getCodeLength() + 2);    // offset patched below
	// handler: rethrow as NoClassDefFoundError with the message
	int catchLen = getCodeLength() - blockStart;
	writeByte((byte) 75);                 // 75: astore_0
	writeByte((byte) 42);                 // 42: aload_0
	writeByteShort((byte) 182, getMemberRefIndex(THROWABLE_CLASS, GET_MESSAGE, STRING_NO_ARG_DESC)); // 182: invokevirtual
	writeByte((byte) 76);                 // 76: astore_1
	writeThrowNewWithCode(NO_CLASS_DEF_ERROR_CLASS, 1);
	// back-patch the jump offset
	writeShort(startCodeLen + 1, getCodeLength() - startCodeLen);
	writeByteShort((byte) 167, 4);        // 167: goto
	writeByte((byte) 87);                 // 87: pop
	
	if(igphase) {
		writeByte((byte) 177);            // 177: return
		// A newly created initializer gets its own return and code attribute; access 8 is static.
		// An existing one instead has the appended range recorded.
		createCodeAttr(8, 7, 2);
	} else {
		addRange(labelStart, 0);
		writeRanges(7, 2);
	}
	
	// Exception-table offsets count from the start of the method code, so labelStart is added to
	// the block-relative lengths. A ClassNotFoundException raised while the class literals load
	// goes to the handler.
	codeAttr.getCodeAttribute().addExceptionHandler(labelStart, labelStart + startCodeLen, labelStart + catchLen, getClassIndex(CLASS_NOT_FOUND_CLASS));
}

private void emitCopyMethod()
{
	if(!startBlock(JDO_GET_MANAGED_FIELD_COUNT, INT_NO_ARG_DESC)) return;

	pushInt(managedFields.size());
	if(superType != null) {
		int countRef = getMemberRefIndex(classType, JDO_GET_MANAGED_FIELD_COUNT, INT_NO_ARG_DESC);
		writeByteShort((byte) 184, countRef); // 184: invokestatic
		writeByte((byte) 96); // 96: iadd
	}

	writeByte((byte) 172);      // 172: ireturn
	// Access 12 = protected | static; the stack needs a second slot only when the superclass count
	// is added.
	createCodeAttr(12, (superType != null ? 2 : 1), 1);
}

//
// protected <init>():
//  0:       aload_0
//  1:       invokespecial    super.<init>()
//  4:       return
//

private void emitSuperCall()
{
	if(!startBlock(CONSTRUCTOR_NAME, VOID_NO_ARG_DESC)) return;
	writeByte((byte) 42);   //   aload_0
	writeByteShort((byte) 183, getMemberRefIndex(superClassName, 
					CONSTRUCTOR_NAME, VOID_NO_ARG_DESC)); // 183: invokespecial
	writeByte((byte) 177);  //  return
	createCodeAttr(4, 1, 1);
}

//
// public PersistenceCapable jdoNewInstance(StateManager[, Object]):
//   creates a new instance, sets its jdoStateManager and jdoFlags = 1
//   and returns it; an abstract class throws instead.
//

private void emitStateMethod(boolean overloaded)
{
	ByteString desc = (overloaded ? STATE_MANAGER_OBJECT_PC_DESC : STATE_MANAGER_PC_DESC);
	// The new instance goes in the slot just past the arguments: this and the state manager, plus
	// an extra Object in the overloaded form.
	int argSlot = (overloaded ? 3 : 2);	
	if(!startBlock(JDO_NEW_INSTANCE, desc)) return;

	if (classFile.isAbstract()){
		// An abstract class cannot be instantiated, so both overloads throw instead.
		writeThrowNew(JDO_FATAL_USER_EXCEPTION_CLASS);
		createCodeAttr(1, 2, argSlot);
	} else {
		writeByteShort((byte) 187, classIndex); // 187: new
		writeByte((byte) 89); // 89: dup
		writeByteShort((byte) 183, getMemberRefIndex(className, 
				CONSTRUCTOR_NAME, VOID_NO_ARG_DESC)); // 183: invokespecial
		
		int opcode, retop;
		if(overloaded) {
			opcode = 45;        // 45: aload_3
			retop = 78;         // 78: astore_3
		} else {
			opcode = 44;        // 44: aload_2
			retop = 77;         // 77: astore_2
		}
		writeByte((byte) retop); // store the new instance
		writeByte((byte) opcode); // load the new instance
		writeByte((byte) 43); // 43: aload_1
		writeByteShort((byte) 181, stateIndex); // 181: putfield
		writeByte((byte) opcode); // load the new instance
		pushInt(1); // iconst_1
		writeByteShort((byte) 181, managerIndex); // 181: putfield
		writeByte((byte) opcode); // load the new instance
		writeByte((byte) 176);  // 176: areturn
		// Access 1 is public; the locals are the arguments plus the slot holding the new instance.
		createCodeAttr(1, 3, argSlot + 1);
	}
}

//
// protected Object clone():
//  0:       aload_0
//  1:       invokespecial    super.clone()
//

private void emitLoadRegistration()
{
	if (!startBlock(CLONE_METHOD, OBJECT_NO_ARG_DESC)) return;

	writeByte((byte) 42);      // 42: aload_0
	writeByteShort((byte) 183, getMemberRefIndex(superClassName, 
			CLONE_METHOD, OBJECT_NO_ARG_DESC)); // 183: invokespecial super.clone()
	writeDesiredAssertion();
	writeByte((byte) 176);  // 176: areturn
	// Access 4 is protected; the method declares CloneNotSupportedException.
	createCodeAttr(4, 3, 2);
	((ExceptionsAttribute) codeAttr.getExceptionsAttribute()).addException(CLONE_NOT_SUPPORTED_CLASS);
}

/**
 * @return the state manager field reference.
 */
int assertionFieldRef()
{
	// Set only once enhance has run for the current class; for a subclass it refers to superType's
	// field.
	return stateIndex;
}

/**
 * @return the flags field reference.
 */
int assertionStatusRef()
{
	return managerIndex;
}

//
// public void jdoCopyFields(Object, int[]):
//   checks that the object is an instance of this class with the same
//   state manager, then calls jdoCopyField(other, fieldNumbers[i]) for
//   each field number.
//

private void emitIndexedSetter()
{
	if(!startBlock(JDO_COPY_FIELDS, JDO_COPY_FIELDS_DESC)) return;
	// A root class with no managed fields only returns, and the argument checks are not emitted.
	if(managedFields.size() > 0 || superType != null){
		loadStateRef();
		// Offset 11 assumes writeThrowNew emits exactly 8 bytes (new, dup, invokespecial, athrow):
		// 3 + 8 lands just past the throw.
		writeByteShort((byte) 199, 11); // 199: ifnonnull
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
		writeByte((byte) 43);      // 43: aload_1
		writeCheckCast(className);
		
		// Locals: 0 this, 1 the other object, 2 the field numbers, 3 the cast other object, 4 the
		// array length, 5 the loop index; hence 6 slots.
		writeByte((byte) 78);  // 78: astore_3
	
		loadStateRef();
		writeByte((byte) 45); // 45: aload_3
		writeByteShort((byte) (byte) 180, stateIndex); // 180: getfield
		writeByteShort((byte) 165, 11); // 165: if_acmpeq
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
		writeByte((byte) 44); // 44: aload_2
 
		writeByte((byte) 190); // 190: arraylength
		writeByte((byte) 54); // 54: istore
		writeByte((byte) 4);  //    local 4
		writeByte((byte) 3);  // 3: iconst_0
		writeByte((byte) 54); // 54: istore
		writeByte((byte) 5);  //    local 5
	
		// Offset 3 is a placeholder, patched once the body length is known.
		writeByteShort((byte) 167, 3); // 167: goto loop condition, patched below
		int start = getCodeLength();	
	
	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 45); // 45: aload_3

	writeByte((byte) 44); // 44: aload_2
	writeByte((byte) 21); // 21: iload
	writeByte((byte) 5);  //    local 5

	writeByte((byte) 46); // 46: iaload

	writeByteShort((byte) 182, constantPool.addMethodRef(className, JDO_COPY_FIELD, new ByteString("(L" +className+";I)V"))); // 182: invokevirtual
	writeByte((byte) 132); // 132: iinc
	writeByte((byte) 5);   //    local 5
	writeByte((byte) 1);   //    by 1

	// The offset counts from the goto opcode, three bytes before start; e.g. a 12-byte body gives
	// 12 + 3 = 15, landing on the loop condition.
	writeShort(start - 2, getCodeLength() - start + 3);
	writeByte((byte) 21); // 21: iload
	writeByte((byte) 5);  //    local 5
	writeByte((byte) 21); // 21: iload
	writeByte((byte) 4);  //    local 4

	// Backward offset to the first instruction of the loop body.
	writeByteShort((byte) 161, start - getCodeLength()); // 161: if_icmplt
	}
	writeByte((byte) 177); // 177: return
	createCodeAttr(1, 4, 6);
}

//
// protected final void jdoCopyField(<className>, int):
//   switches on the field number minus the inherited field count and
//   copies that field from the other instance; other numbers go to the
//   superclass or throw.
//
private void emitFieldSwitch()
{
	if(!startBlock(JDO_COPY_FIELD, new ByteString("(L"+ className +";I)V"))) return;
	int[] array = fieldIndexes;
	int len = array.length;
	
	int targ;
	
	if (len > 0){
		// Field numbers are absolute; subtracting the inherited count makes this class's first
		// field case 0.
		writeByte((byte) 28); // 28: iload_2
		writeByteShort((byte) 178, stateFieldIndex); // 178: getstatic
		writeByte((byte) 100); // 100: isub
		targ = getCodeLength();
		writeTableSwitch(0, len - 1);
		int codeStart = getCodeLength();
		// The 12 bytes before the case offsets hold the default offset and the low and high
		// bounds, so jumpStart addresses the default entry.
		int jumpStart = codeStart - 12;
		setCodeLength(codeStart + 4*len); // room for the jump offsets
	 
		for(int i = 0; i < len;) {
			// Case offsets are relative to the tableswitch opcode at targ.
			writeInt(codeStart, getCodeLength()-targ); // branch target of this case
			codeStart += 4;
			int index = array[i++];
			writeByte((byte) 42); // 42: aload_0
			writeByte((byte) 43); // 43: aload_1
			writeByteShort((byte) 180, index); // 180: getfield
			writeByteShort((byte) 181, index); // 181: putfield
			writeByte((byte) 177); // 177: return
		}
		// Numbers outside 0..len-1 take the default path below, including inherited ones that come
		// out negative.
		writeInt(jumpStart, getCodeLength() - targ); // default target
	}
	// Numbers not handled here go to the superclass's copy method, or are rejected in a root
	// class.
	if (superType != null) {
		writeByte((byte) 42); // 42: aload_0
		writeByte((byte) 43); // 43: aload_1
		writeByte((byte) 28); // 28: iload_2
		writeByteShort((byte) 183, constantPool.addMethodRef(classType, JDO_COPY_FIELD, new ByteString("(L" +classType+";I)V"))); // 183: invokespecial
		writeByte((byte) 177); // 177: return
	} else {
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
	}
	createCodeAttr(20, 3, 3);
}

//
// public Object jdoNewObjectIdInstance():
//   returns null
//
// public Object jdoNewObjectIdInstance(String):
//   returns the object id for the string
//

private void emitFlagChecks()
{
	if(startBlock(JDO_NEW_OBJECT_ID_INSTANCE, OBJECT_NO_ARG_DESC)) {
		writeByte((byte) 1); // 1: aconst_null
		writeByte((byte) 176); // 176: areturn
		createCodeAttr(1, 1, 1);
	}
	if(startBlock(JDO_NEW_OBJECT_ID_INSTANCE, STRING_OBJECT_DESC)) {
		writeByte((byte) 43); // 43: aload_1
		writeByteShort((byte) 184, getMemberRefIndex(OID_CLASS,
				VALUE_OF, STRING_OBJECT_DESC)); // 184: invokestatic		
		writeByte((byte) 176); // 176: areturn
		createCodeAttr(1, 1, 2);
	}
}

private void emitDirtyFlagInit()
{
	ensureBlock(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID, OBJECT_VOID_DESC);
}

private void emitDirtyFlagClear()
{
	ensureBlock(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID, OBJECT_ID_SUPPLIER_DESC);
}

private void emitSerialFlagInit()
{
	ensureBlock(JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID, OBJECT_ID_CONSUMER_DESC);
}

//
// public final boolean jdoIsXxx():
//   StateManager sm = jdoStateManager;
//   return sm != null && sm.isXxx(this);
//

private void emitFieldAccessor(ByteString jdoName, ByteString implName)
{
	if(!startBlock(jdoName, BOOLEAN_NO_ARG_DESC)) return;

	loadStateRef();
	writeByte((byte) 76); // 76: astore_1
	writeByte((byte) 43); // 43: aload_1
	// Offset 5 skips the branch, iconst_0 and ireturn. The state manager is copied to slot 1 so
	// the field is read only once.
	writeByteShort((byte) 199, 5); // 199: ifnonnull
	writeByte((byte) 3); // 3: iconst_0
	writeByte((byte) 172); // 172: ireturn
  
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 42); // 42: aload_0
	writeInvokeInterface(getOwnerMethodRefIndex(implName, PC_BOOLEAN_DESC), 2);
	writeByte((byte) 172); // 172: ireturn
	// 17 = public (1) | final (16).
	createCodeAttr(17, 2, 2);
}

//
// public final Object jdoGetXxx():
//   StateManager sm = jdoStateManager;
//   return sm != null ? sm.getXxx(this) : null;
//

private void emitSetterCall(ByteString jdoName, ByteString implName)
{
	if(!startBlock(jdoName, OBJECT_NO_ARG_DESC)) return;

	loadStateRef();
	writeByte((byte) 76); // 76: astore_1
	writeByte((byte) 43); // 43: aload_1
	// Offset 11 = branch (3) + two loads (2) + invokeinterface (5) + areturn (1), landing on the
	// null return.
	writeByteShort((byte) 198, 11); // 198: ifnull
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 42); // 42: aload_0
	writeInvokeInterface(getOwnerMethodRefIndex(implName, PC_OBJECT_DESC), 2);
	writeByte((byte) 176); // 176: areturn
  
	writeByte((byte) 1); // 1: aconst_null
	writeByte((byte) 176); // 176: areturn
	createCodeAttr(17, 2, 2);
}

private void emitManagedCheck()
{
	if(!startBlock(JDO_GET_PERSISTENCE_MANAGER, PM_NO_ARG_DESC)) return;

	loadStateRef();
	writeByte((byte) 76); // 76: astore_1
	writeByte((byte) 43); // 43: aload_1
	writeByteShort((byte) 199, 5); // 199: ifnonnull
	writeByte((byte) 1); // 1: aconst_null
	writeByte((byte) 176); // 176: areturn
  
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 42); // 42: aload_0
	writeInvokeInterface(getOwnerMethodRefIndex(GET_PERSISTENCE_MANAGER, PC_PM_DESC), 2);
	writeByte((byte) 176); // 176: areturn
	createCodeAttr(17, 2, 2);
}

private void emitFieldOps()
{
	if(!startBlock(JDO_REPLACE_STATE_MANAGER, STATE_MANAGER_VOID_DESC)) return;

	loadStateRef();
	// Offset 19 skips the replacing call, so with no state manager attached the argument is stored
	// directly.
	writeByteShort((byte) 198, 19); // 198: ifnull
	writeByte((byte) 42); // 42: aload_0
	
	// jdoStateManager = jdoStateManager.replacingStateManager(this, sm)
	loadStateRef();
	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 43); // 43: aload_1
	writeInvokeInterface(getOwnerMethodRefIndex(REPLACING_STATE_MANAGER, PC_STATE_MANAGER_DESC), 3);
	writeByteShort((byte) 181, stateIndex); // 181: putfield
	writeByte((byte) 177); // 177: return

	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 43); // 43: aload_1
	
	writeByteShort((byte) 181, stateIndex); // 181: putfield
	writeByte((byte) 177); // 177: return
	// 49 = public (1) | final (16) | synchronized (32).
	createCodeAttr(49, 4, 3);
}

private void emitStateTransition()
{
	if(!startBlock(JDO_REPLACE_FLAGS, VOID_NO_ARG_DESC)) return;

	loadStateRef();
	writeByte((byte) 76); // 76: astore_1
	writeByte((byte) 43); // 43: aload_1
	// Offset 14 reaches the return, leaving jdoFlags unchanged when no state manager is attached.
	writeByteShort((byte) 198, 14); // 198: ifnull
	writeByte((byte) 42); // 42: aload_0
	
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 42); // 42: aload_0

	writeInvokeInterface(getOwnerMethodRefIndex(REPLACING_FLAGS, PC_BYTE_DESC), 2);
	writeByteShort((byte) 181, managerIndex); // 181: putfield
	writeByte((byte) 177); // 177: return
	createCodeAttr(17, 3, 2);
}

private void emitIdentityCheck()
{
	if(!startBlock(JDO_MAKE_DIRTY, STRING_VOID_DESC)) return;

	loadStateRef();
	writeByte((byte) 77); // 77: astore_2
	writeByte((byte) 44); // 44: aload_2
	// Offset 11 reaches the return, so without a state manager the call does nothing.
	writeByteShort((byte) 198, 11); // 198: ifnull
	writeByte((byte) 44); // 44: aload_2
	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 43); // 43: aload_1
	writeInvokeInterface(getOwnerMethodRefIndex(MAKE_DIRTY, PC_STRING_VOID_DESC), 3);
	writeByte((byte) 177); // 177: return
	createCodeAttr(17, 3, 3);
}

private void ensureVersionField()
{
	FieldInfo fi = classFile.getField(SERIAL_VERSION_UID_FIELD);
	if(fi == null) {
		// 0x1A = private | static | final; an existing serialVersionUID is kept as it is.
		fi = new FieldInfo(constantPool, 0x1A, SERIAL_VERSION_UID_FIELD, LONG_DESC); // static final private
		fi.setConstantValue(constantPool.addLong(timestamp));
		classFile.addField(fi);
	}
}

private void ensureVersionGetter()
{
	// check for user defined method
	MethodInfo mi = classFile.getMethod(WRITE_REPLACE, WRITE_OBJECT);
	// A class that already defines its own method is left as it is.
	if(mi != null)
		return;

	// The generated private method calls jdoPreSerialize before the stream call and declares
	// IOException.
	if(!startBlock(DEFAULT_WRITE_OBJECT, OBJECT_OUTPUT_STREAM_DESC)) return;
 
	writeByte((byte) 42);                     	// 42: aload_0
	writeByteShort((byte) 182, 
	getMemberRefIndex(className, 
			JDO_PRE_SERIALIZE, VOID_NO_ARG_DESC)); 	// 182: invokevirtual

	writeByte((byte) 43);                     	// 43: aload_1
	writeByteShort((byte) 182, 

	getMemberRefIndex(OBJECT_OUTPUT_STREAM_CLASS, IS_MANAGED_NAME, VOID_NO_ARG_DESC)); // 182: invokevirtual
	writeByte((byte) 177);         	// 177: return
	
	createCodeAttr(2, 1, 2);
	((ExceptionsAttribute) codeAttr.getExceptionsAttribute()).addException(IO_EXCEPTION_CLASS);
}

//
// protected final void jdoPreSerialize():
//   StateManager sm = jdoStateManager;
//   if (sm != null) sm.preSerialize(this);
//

private void emitOidGetter()
{
	if(!startBlock(JDO_PRE_SERIALIZE, VOID_NO_ARG_DESC)) return;

	loadStateRef();
	writeByte((byte) 76); // 76: astore_1
	writeByte((byte) 43); // 43: aload_1
	// Offset 10 reaches the return.
	writeByteShort((byte) 198, 10); // 198: ifnull
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 42); // 42: aload_0
	writeInvokeInterface(getOwnerMethodRefIndex(PRE_SERIALIZE, PC_VOID_DESC), 2);
	writeByte((byte) 177); // 177: return
	// 20 = protected (4) | final (16).
	createCodeAttr(20, 2, 2);
}

//
// public void jdoReplaceField(int):
//   numbers below the inherited field count go to the superclass;
//   the others switch to a case that sets the field from the state
//   manager; an unknown number throws.
//

private void emitFieldIdLookup()
{
	if(!startBlock(JDO_REPLACE_FIELD, INT_VOID_DESC)) return;
	List fields = managedFields;
	int len = fields.size();

	// relative field number
	writeByte((byte) 27); // 27: iload_1
	writeByteShort((byte) 178, stateFieldIndex); // 178: getstatic
	writeByte((byte) 100); // 100: isub
	// Slot 2 holds the number relative to this class; slot 1 keeps the absolute number, which the
	// state manager receives.
	writeByte((byte) 61); // 61: istore_2
  
	if(superType != null) {
		int refIndex = constantPool.addMethodRef(classType,
				JDO_REPLACE_FIELD, INT_VOID_DESC);
		writeByte((byte) 28); // 28: iload_2
		// Offset 9 skips the super call when the relative number is zero or above; a negative one
		// belongs to an inherited field.
		writeByteShort((byte) 156, 9); // 156: ifge
   
		// super.jdoReplaceField(i);
		writeByte((byte) 42); // 42: aload_0
		writeByte((byte) 27); // 27: iload_1
		writeByteShort((byte) 183, refIndex); // 183: invokespecial
		writeByte((byte) 177); // 177: return
	}

	// With no fields of its own, every number that reaches here is rejected.
	if(len==0) { //No fields
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
    	createCodeAttr(1, 2, 3);
	} else {
		writeByte((byte) 28); // 28: iload_2
		int codeStart = getCodeLength();
		writeTableSwitch(0, len - 1);
		int labelStart = getCodeLength();	
		int defaultIndex = labelStart - 12;
		setCodeLength(labelStart + 4*len);
		for(int i = 0; i < len; i++) {
			FieldMetadata fmd = (FieldMetadata) fields.get(i);
			ByteString typeName = fmd.getTypeName();
			PrimitiveType ptype = fmd.getTypeCategory();
			writeInt(labelStart, getCodeLength() - codeStart); // branch target of this case
			labelStart += 4;
			writeByte((byte) 42); // 42: aload_0
			loadStateRef();
			writeByte((byte) 42); // 42: aload_0
			writeByte((byte) 27); // 27: iload_1
			writeInvokeInterface(ptype.getReplacingRef(constantPool), 3);

			if(PrimitiveType.isReferenceDescriptor(typeName)) writeCheckCast(typeName);
			writeByteShort((byte) 181, fieldIndexes[i]); // 181: putfield
			writeByte((byte) 177); // 177: return
		}
		writeInt(defaultIndex, getCodeLength() - codeStart); // default target
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
    	createCodeAttr(1, 4, 3);
	}
}

//
// public void jdoProvideField(int):
//   numbers below the inherited field count go to the superclass;
//   the others switch to a case that passes the field to the state
//   manager; an unknown number throws.
//

private void emitFieldIdLookupAlt()
{
	if(!startBlock(JDO_PROVIDE_FIELD, INT_VOID_DESC)) return;
	List fields = managedFields;
	int len = fields.size();

	// relative field number
	writeByte((byte) 27); // 27: iload_1
	writeByteShort((byte) 178, stateFieldIndex); // 178: getstatic
	writeByte((byte) 100); // 100: isub
	writeByte((byte) 61); // 61: istore_2
  
	if(superType != null) {
		int refIndex = constantPool.addMethodRef(classType,
				JDO_PROVIDE_FIELD, INT_VOID_DESC);
		writeByte((byte) 28); // 28: iload_2
		writeByteShort((byte) 156, 9); // 156: ifge
   
		// super.jdoProvideField(i);
		writeByte((byte) 42); // 42: aload_0
		writeByte((byte) 27); // 27: iload_1
		writeByteShort((byte) 183, refIndex); // 183: invokespecial
		writeByte((byte) 177); // 177: return
	}
	if(len==0) { //No fields
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
		createCodeAttr(1, 2, 3);
	} else {
		writeByte((byte) 28); // 28: iload_2
		int codeStart = getCodeLength();
		writeTableSwitch(0, len - 1);
		int labelStart = getCodeLength();	
		int defaultIndex = labelStart - 12;
		setCodeLength(labelStart + 4*len);
		for(int i = 0; i < len; i++) {
			FieldMetadata fmd = (FieldMetadata) fields.get(i);
			PrimitiveType ptype = fmd.getTypeCategory();
			int pslot = ptype.getSize();
			writeInt(labelStart, getCodeLength() - codeStart); // branch target of this case
			labelStart += 4;
			loadStateRef();
			writeByte((byte) 42); // 42: aload_0
			writeByte((byte) 27); // 27: iload_1
			
			writeByte((byte) 42); // 42: aload_0
			writeByteShort((byte) 180, 
				fieldIndexes[i]); // 180: getfield
			
			// The interface argument count covers the state manager, this, the number and the
			// value, which takes two slots for long and double.
			writeInvokeInterface(ptype.getProvidedRef(constantPool), 3 + pslot);

			writeByte((byte) 177); // 177: return
		}
		writeInt(defaultIndex, getCodeLength() - codeStart); // default target
		writeThrowNew(ILLEGAL_ARGUMENT_CLASS);
	   	// Stack 5 fits the state manager, this, the number and a two-slot value.
	   	createCodeAttr(1, 5, 3);
	}
}

//
// public final void jdoProvideFields(int[]) / jdoReplaceFields(int[]):
//   for (int i = 0; i < fieldNumbers.length; i++)
//       jdoProvideField(fieldNumbers[i]) / jdoReplaceField(fieldNumbers[i]);
//
private void emitValueAccessor(ByteString jdoName, ByteString implName)
{
	if(!startBlock(jdoName, INT_ARRAY_VOID_DESC)) return;

	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 190); // 190: arraylength
	writeByte((byte) 61); // 61: istore_2
	writeByte((byte) 3); // 3: iconst_0
	writeByte((byte) 62); // 62: istore_3
	// Offset 13 lands on the loop condition, so an empty array runs the body zero times.
	writeByteShort((byte) 167, 13); // 167: goto loop condition

	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 43); // 43: aload_1
	writeByte((byte) 29); // 29: iload_3
	writeByte((byte) 46); // 46: iaload
	writeByteShort((byte) 182, getMemberRefIndex(className, 
			implName, INT_VOID_DESC)); // 182: invokevirtual
	writeByte((byte) 132); // 132: iinc
	writeByte((byte) 3);   //    local 3
	writeByte((byte) 1);   //    by 1

	writeByte((byte) 29); // 29: iload_3
	writeByte((byte) 28); // 28: iload_2
	// Goes back -12 from this branch to the body's first instruction, three bytes after the goto.
	writeByteShort((byte) 161, -12); // 161: if_icmplt loop start

	writeByte((byte) 177); // 177: return
	createCodeAttr(17, 3, 4);
}

private void emitFieldHandlers()
{
	List fields = managedFields;
	int len = fields.size();
	for(int i = 0; i < len; i++) {
		FieldMetadata fmd = (FieldMetadata) fields.get(i);
		int fieldRef = fieldIndexes[i];
		emitFieldGetter(fmd, i, fieldRef);
		emitFieldSetter(fmd, i, fieldRef);
	}
}

//
// static final getter of a managed field:
//   returns the field directly if it is loaded, otherwise asks the
//   state manager for the value.
//
private void emitFieldGetter(FieldMetadata fmd, int fieldNumber, int fieldRef)
{
	ByteString typeName = fmd.getTypeName();
	PrimitiveType ptype = fmd.getTypeCategory();
	byte returnOp = ptype.getReturnOpcode();
	if(!startBlock(fmd.getGetterName(), fmd.getGetterDesc())) return;
	// Resolved once per enhanced class and shared by all its getters.
	if(cacheIndex == 0) {
		cacheIndex = constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, IS_LOADED, PC_INT_BOOLEAN_DESC);
	}

	// not persistent: plain field access
	if(!fmd.isPersistent()) {
		writeByte((byte) 42); // 42: aload_0
		writeByteShort((byte) 180, fieldRef); // 180: getfield
		writeByte(returnOp);
		createCodeAttr(25, ptype.getSize(), 2);
		return;
	}

	if(fmd.isDefaultPersistent()) {
		// jdoFlags == 0: return the field directly
		writeByte((byte) 42); // 42: aload_0
		writeByteShort((byte) 180, managerIndex); // 180: getfield
		// Flags of zero or below read the field directly; offset 8 skips that 8-byte
		// read-and-return.
		writeByteShort((byte) 157, 8); // 157: ifgt
		writeByte((byte) 42); // 42: aload_0
		writeByteShort((byte) 180, fieldRef); // 180: getfield
		writeByte(returnOp);
	}
	loadStateRef();
	writeByte((byte) 89); // 89: dup
	// The state manager stays in slot 2 for the calls below while its stack copy feeds the null
	// test.
	writeByte((byte) 77); // 77: astore_2
	writeByteShort((byte) 199, 8); // 199: ifnonnull
	writeByte((byte) 42); // 42: aload_0
	writeByteShort((byte) 180, fieldRef); // 180: getfield
	writeByte(returnOp);
	// absolute field number
	writeByteShort((byte) 178, stateFieldIndex); // 178: getstatic
	// The absolute number is the inherited count plus the field's position, e.g. 3 inherited
	// fields and position 2 give 5. For position 0 the add is skipped.
	if(fieldNumber > 0) {
		pushInt(fieldNumber);
		writeByte((byte) 96); // 96: iadd
	}
	writeByte((byte) 60); // 60: istore_1
	writeByte((byte) 44); // 44: aload_2
	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 27); // 27: iload_1
	writeInvokeInterface(cacheIndex, 3);
	// A loaded field is returned as stored; otherwise the state manager gets the number and
	// current value and supplies the result.
	writeByteShort((byte) 153, 8); // 153: ifeq
	writeByte((byte) 42); // 42: aload_0
	writeByteShort((byte) 180, fieldRef); // 180: getfield
	writeByte(returnOp);
	// not loaded: ask the state manager
	writeByte((byte) 44); // 44: aload_2
	writeByte((byte) 42); // 42: aload_0
	writeByte((byte) 27); // 27: iload_1
	writeByte((byte) 42); // 42: aload_0
	writeByteShort((byte) 180, fieldRef); // 180: getfield
	writeInvokeInterface(ptype.getGetterRef(constantPool), 3 + ptype.getSize());
	if(PrimitiveType.isReferenceDescriptor(typeName)) writeCheckCast(typeName);
	writeByte(returnOp);
	// 0x18 = static | final, combined with the field's own modifiers. Slot 0 is the instance, 1
	// the field number, 2 the state manager.
	createCodeAttr(0x18 | fmd.getModifiers(), 4 + ptype.getSize(), 3);
}

//
// static final setter of a managed field:
//   passes the old and new values to the state manager when one is
//   attached (and the flags require it), otherwise sets the field.
//
private void emitFieldSetter(FieldMetadata fmd, int fieldNumber, int fieldRef)
{
	ByteString typeName = fmd.getTypeName();
	PrimitiveType ptype = fmd.getTypeCategory();
	int size = ptype.getSize();
	// Setters are static, with the instance in slot 0 and the new value in slot 1, so
	// getLoadOpcode must give the slot-0 load; e.g. aload_0 (42) becomes aload_1 (43).
	byte loadOp = (byte) (ptype.getLoadOpcode() + 1); // loads the new value from slot 1
	if(!startBlock(fmd.getSetterName(), fmd.getSetterDesc())) return;

	if(fmd.isManaged()) {
		int flagsJump = 0;
		int elseJump = 0;
		// Unless traceDirtyFields is set, default persistent and transactional fields bypass the
		// state manager while jdoFlags is zero.
		if(!traceDirtyFields && (fmd.isDefaultPersistent() || fmd.isTransactional())) {
			writeByte((byte) 42); // 42: aload_0
			writeByteShort((byte) 180, managerIndex); // 180: getfield
			flagsJump = getCodeLength();
			// Placeholder offset, patched to the direct store once that code's position is known.
			writeByteShort((byte) 153, 0); // 153: ifeq, patched below
		}
		loadStateRef();
		int nullJump = getCodeLength();
		writeByteShort((byte) 198, 0); // 198: ifnull, patched below
		loadStateRef();
		writeByte((byte) 42); // 42: aload_0
		// absolute field number
		writeByteShort((byte) 178, stateFieldIndex); // 178: getstatic
		if(fieldNumber > 0) {
			pushInt(fieldNumber);
			writeByte((byte) 96); // 96: iadd
		}
		// current value through the getter
		writeByte((byte) 42); // 42: aload_0
		// The old value is read through the generated getter, so an unloaded field may be fetched
		// from the state manager first.
		writeByteShort((byte) 184, getMemberRefIndex(className, fmd.getGetterName(), fmd.getGetterDesc())); // 184: invokestatic
		writeByte(loadOp);
		// Argument count: state manager, this, number, then old and new values of 1 or 2 slots
		// each.
		writeInvokeInterface(ptype.getSetterRef(constantPool), 3 + 2 * size);
		writeByte((byte) 177); // 177: return
		if(flagsJump != 0) {
			writeShort(flagsJump + 1, getCodeLength() - flagsJump);
		}
		writeShort(nullJump + 1, getCodeLength() - nullJump);
	}
	// Direct store, reached when the field is not managed or the branches above bypass the state
	// manager.
	writeByte((byte) 42); // 42: aload_0
	writeByte(loadOp);
	if(PrimitiveType.isReferenceDescriptor(typeName)) writeCheckCast(typeName);
	writeByteShort((byte) 181, fieldRef); // 181: putfield
	writeByte((byte) 177); // 177: return
	// Locals: the instance plus the new value, which takes two slots for long and double.
	createCodeAttr(0x18 | fmd.getModifiers(), 5 + 2 * size, 1 + size);
}

/**
 * Always 4 bytes (aload_0 + getfield); the fixed branch offsets in this class count on that.
 */
private void loadStateRef()
{
	writeByte((byte) 42); // 42: aload_0
	writeByteShort((byte) 180, stateIndex); // 180: getfield
}

}
