package com.fenvedex;

/**
 * Holds the opcode table: one Instruction per opcode, indexed by the unsigned opcode byte.
 * <p>
 * Stack counts are in slots (long and double take two). The Instruction kinds carry the meaning
 * that BytecodeAnalyzer and MethodEnhancer read from them:
 * <ul>
 * <li>localSlots: 1 a field read, 2 a field write (MemberInstruction), 3 an array load or store
 * (StackOpInstruction), 4 an invoke (InvokeInstruction), 0 anything else;</li>
 * <li>terminates marks the reference loads aload and aload_n (ThrowInstruction), and returns marks
 * the reference stores astore and astore_n (ReturnInstruction);</li>
 * <li>NoOperandInstruction has no successor (the returns, athrow and ret), OffsetInstruction is a
 * conditional branch, JumpInstruction and WideJumpInstruction go to their target only.</li>
 * </ul>
 * dup is counted as popping nothing and pushing one value, so that a backward walk sees the copy as
 * a new value and the original below it. Reserved and undefined opcodes count as one-byte
 * instructions without effect; the verifier rejects them anyway.
 */
interface BytecodeSink {

    Instruction[] opcodeTable = {
        new Instruction((byte) 0x00, 1, 0, 0), // 0 nop
        new Instruction((byte) 0x01, 1, 0, 1), // 1 aconst_null
        new Instruction((byte) 0x02, 1, 0, 1), // 2 iconst_m1
        new Instruction((byte) 0x03, 1, 0, 1), // 3 iconst_0
        new Instruction((byte) 0x04, 1, 0, 1), // 4 iconst_1
        new Instruction((byte) 0x05, 1, 0, 1), // 5 iconst_2
        new Instruction((byte) 0x06, 1, 0, 1), // 6 iconst_3
        new Instruction((byte) 0x07, 1, 0, 1), // 7 iconst_4
        new Instruction((byte) 0x08, 1, 0, 1), // 8 iconst_5
        new Instruction((byte) 0x09, 1, 0, 2), // 9 lconst_0
        new Instruction((byte) 0x0a, 1, 0, 2), // 10 lconst_1
        new Instruction((byte) 0x0b, 1, 0, 1), // 11 fconst_0
        new Instruction((byte) 0x0c, 1, 0, 1), // 12 fconst_1
        new Instruction((byte) 0x0d, 1, 0, 1), // 13 fconst_2
        new Instruction((byte) 0x0e, 1, 0, 2), // 14 dconst_0
        new Instruction((byte) 0x0f, 1, 0, 2), // 15 dconst_1
        new Instruction((byte) 0x10, 2, 0, 1), // 16 bipush
        new Instruction((byte) 0x11, 3, 0, 1), // 17 sipush
        new Instruction((byte) 0x12, 2, 0, 1), // 18 ldc
        new Instruction((byte) 0x13, 3, 0, 1), // 19 ldc_w
        new Instruction((byte) 0x14, 3, 0, 2), // 20 ldc2_w
        new Instruction((byte) 0x15, 2, 0, 1), // 21 iload
        new Instruction((byte) 0x16, 2, 0, 2), // 22 lload
        new Instruction((byte) 0x17, 2, 0, 1), // 23 fload
        new Instruction((byte) 0x18, 2, 0, 2), // 24 dload
        new Instruction.ThrowInstruction((byte) 0x19, 2, 0, 1), // 25 aload
        new Instruction((byte) 0x1a, 1, 0, 1), // 26 iload_0
        new Instruction((byte) 0x1b, 1, 0, 1), // 27 iload_1
        new Instruction((byte) 0x1c, 1, 0, 1), // 28 iload_2
        new Instruction((byte) 0x1d, 1, 0, 1), // 29 iload_3
        new Instruction((byte) 0x1e, 1, 0, 2), // 30 lload_0
        new Instruction((byte) 0x1f, 1, 0, 2), // 31 lload_1
        new Instruction((byte) 0x20, 1, 0, 2), // 32 lload_2
        new Instruction((byte) 0x21, 1, 0, 2), // 33 lload_3
        new Instruction((byte) 0x22, 1, 0, 1), // 34 fload_0
        new Instruction((byte) 0x23, 1, 0, 1), // 35 fload_1
        new Instruction((byte) 0x24, 1, 0, 1), // 36 fload_2
        new Instruction((byte) 0x25, 1, 0, 1), // 37 fload_3
        new Instruction((byte) 0x26, 1, 0, 2), // 38 dload_0
        new Instruction((byte) 0x27, 1, 0, 2), // 39 dload_1
        new Instruction((byte) 0x28, 1, 0, 2), // 40 dload_2
        new Instruction((byte) 0x29, 1, 0, 2), // 41 dload_3
        new Instruction.ThrowInstruction((byte) 0x2a, 1, 0, 1), // 42 aload_0
        new Instruction.ThrowInstruction((byte) 0x2b, 1, 0, 1), // 43 aload_1
        new Instruction.ThrowInstruction((byte) 0x2c, 1, 0, 1), // 44 aload_2
        new Instruction.ThrowInstruction((byte) 0x2d, 1, 0, 1), // 45 aload_3
        new Instruction.StackOpInstruction((byte) 0x2e, 1, 2, 1), // 46 iaload
        new Instruction.StackOpInstruction((byte) 0x2f, 1, 2, 2), // 47 laload
        new Instruction.StackOpInstruction((byte) 0x30, 1, 2, 1), // 48 faload
        new Instruction.StackOpInstruction((byte) 0x31, 1, 2, 2), // 49 daload
        new Instruction.StackOpInstruction((byte) 0x32, 1, 2, 1), // 50 aaload
        new Instruction.StackOpInstruction((byte) 0x33, 1, 2, 1), // 51 baload
        new Instruction.StackOpInstruction((byte) 0x34, 1, 2, 1), // 52 caload
        new Instruction.StackOpInstruction((byte) 0x35, 1, 2, 1), // 53 saload
        new Instruction((byte) 0x36, 2, 1, 0), // 54 istore
        new Instruction((byte) 0x37, 2, 2, 0), // 55 lstore
        new Instruction((byte) 0x38, 2, 1, 0), // 56 fstore
        new Instruction((byte) 0x39, 2, 2, 0), // 57 dstore
        new Instruction.ReturnInstruction((byte) 0x3a, 2, 1, 0), // 58 astore
        new Instruction((byte) 0x3b, 1, 1, 0), // 59 istore_0
        new Instruction((byte) 0x3c, 1, 1, 0), // 60 istore_1
        new Instruction((byte) 0x3d, 1, 1, 0), // 61 istore_2
        new Instruction((byte) 0x3e, 1, 1, 0), // 62 istore_3
        new Instruction((byte) 0x3f, 1, 2, 0), // 63 lstore_0
        new Instruction((byte) 0x40, 1, 2, 0), // 64 lstore_1
        new Instruction((byte) 0x41, 1, 2, 0), // 65 lstore_2
        new Instruction((byte) 0x42, 1, 2, 0), // 66 lstore_3
        new Instruction((byte) 0x43, 1, 1, 0), // 67 fstore_0
        new Instruction((byte) 0x44, 1, 1, 0), // 68 fstore_1
        new Instruction((byte) 0x45, 1, 1, 0), // 69 fstore_2
        new Instruction((byte) 0x46, 1, 1, 0), // 70 fstore_3
        new Instruction((byte) 0x47, 1, 2, 0), // 71 dstore_0
        new Instruction((byte) 0x48, 1, 2, 0), // 72 dstore_1
        new Instruction((byte) 0x49, 1, 2, 0), // 73 dstore_2
        new Instruction((byte) 0x4a, 1, 2, 0), // 74 dstore_3
        new Instruction.ReturnInstruction((byte) 0x4b, 1, 1, 0), // 75 astore_0
        new Instruction.ReturnInstruction((byte) 0x4c, 1, 1, 0), // 76 astore_1
        new Instruction.ReturnInstruction((byte) 0x4d, 1, 1, 0), // 77 astore_2
        new Instruction.ReturnInstruction((byte) 0x4e, 1, 1, 0), // 78 astore_3
        new Instruction.StackOpInstruction((byte) 0x4f, 1, 3, 0), // 79 iastore
        new Instruction.StackOpInstruction((byte) 0x50, 1, 4, 0), // 80 lastore
        new Instruction.StackOpInstruction((byte) 0x51, 1, 3, 0), // 81 fastore
        new Instruction.StackOpInstruction((byte) 0x52, 1, 4, 0), // 82 dastore
        new Instruction.StackOpInstruction((byte) 0x53, 1, 3, 0), // 83 aastore
        new Instruction.StackOpInstruction((byte) 0x54, 1, 3, 0), // 84 bastore
        new Instruction.StackOpInstruction((byte) 0x55, 1, 3, 0), // 85 castore
        new Instruction.StackOpInstruction((byte) 0x56, 1, 3, 0), // 86 sastore
        new Instruction((byte) 0x57, 1, 1, 0), // 87 pop
        new Instruction((byte) 0x58, 1, 2, 0), // 88 pop2
        new Instruction((byte) 0x59, 1, 0, 1), // 89 dup
        new Instruction((byte) 0x5a, 1, 2, 3), // 90 dup_x1
        new Instruction((byte) 0x5b, 1, 3, 4), // 91 dup_x2
        new Instruction((byte) 0x5c, 1, 2, 4), // 92 dup2
        new Instruction((byte) 0x5d, 1, 3, 5), // 93 dup2_x1
        new Instruction((byte) 0x5e, 1, 4, 6), // 94 dup2_x2
        new Instruction((byte) 0x5f, 1, 2, 2), // 95 swap
        new Instruction((byte) 0x60, 1, 2, 1), // 96 iadd
        new Instruction((byte) 0x61, 1, 4, 2), // 97 ladd
        new Instruction((byte) 0x62, 1, 2, 1), // 98 fadd
        new Instruction((byte) 0x63, 1, 4, 2), // 99 dadd
        new Instruction((byte) 0x64, 1, 2, 1), // 100 isub
        new Instruction((byte) 0x65, 1, 4, 2), // 101 lsub
        new Instruction((byte) 0x66, 1, 2, 1), // 102 fsub
        new Instruction((byte) 0x67, 1, 4, 2), // 103 dsub
        new Instruction((byte) 0x68, 1, 2, 1), // 104 imul
        new Instruction((byte) 0x69, 1, 4, 2), // 105 lmul
        new Instruction((byte) 0x6a, 1, 2, 1), // 106 fmul
        new Instruction((byte) 0x6b, 1, 4, 2), // 107 dmul
        new Instruction((byte) 0x6c, 1, 2, 1), // 108 idiv
        new Instruction((byte) 0x6d, 1, 4, 2), // 109 ldiv
        new Instruction((byte) 0x6e, 1, 2, 1), // 110 fdiv
        new Instruction((byte) 0x6f, 1, 4, 2), // 111 ddiv
        new Instruction((byte) 0x70, 1, 2, 1), // 112 irem
        new Instruction((byte) 0x71, 1, 4, 2), // 113 lrem
        new Instruction((byte) 0x72, 1, 2, 1), // 114 frem
        new Instruction((byte) 0x73, 1, 4, 2), // 115 drem
        new Instruction((byte) 0x74, 1, 1, 1), // 116 ineg
        new Instruction((byte) 0x75, 1, 2, 2), // 117 lneg
        new Instruction((byte) 0x76, 1, 1, 1), // 118 fneg
        new Instruction((byte) 0x77, 1, 2, 2), // 119 dneg
        new Instruction((byte) 0x78, 1, 2, 1), // 120 ishl
        new Instruction((byte) 0x79, 1, 3, 2), // 121 lshl
        new Instruction((byte) 0x7a, 1, 2, 1), // 122 ishr
        new Instruction((byte) 0x7b, 1, 3, 2), // 123 lshr
        new Instruction((byte) 0x7c, 1, 2, 1), // 124 iushr
        new Instruction((byte) 0x7d, 1, 3, 2), // 125 lushr
        new Instruction((byte) 0x7e, 1, 2, 1), // 126 iand
        new Instruction((byte) 0x7f, 1, 4, 2), // 127 land
        new Instruction((byte) 0x80, 1, 2, 1), // 128 ior
        new Instruction((byte) 0x81, 1, 4, 2), // 129 lor
        new Instruction((byte) 0x82, 1, 2, 1), // 130 ixor
        new Instruction((byte) 0x83, 1, 4, 2), // 131 lxor
        new Instruction((byte) 0x84, 3, 0, 0), // 132 iinc
        new Instruction((byte) 0x85, 1, 1, 2), // 133 i2l
        new Instruction((byte) 0x86, 1, 1, 1), // 134 i2f
        new Instruction((byte) 0x87, 1, 1, 2), // 135 i2d
        new Instruction((byte) 0x88, 1, 2, 1), // 136 l2i
        new Instruction((byte) 0x89, 1, 2, 1), // 137 l2f
        new Instruction((byte) 0x8a, 1, 2, 2), // 138 l2d
        new Instruction((byte) 0x8b, 1, 1, 1), // 139 f2i
        new Instruction((byte) 0x8c, 1, 1, 2), // 140 f2l
        new Instruction((byte) 0x8d, 1, 1, 2), // 141 f2d
        new Instruction((byte) 0x8e, 1, 2, 1), // 142 d2i
        new Instruction((byte) 0x8f, 1, 2, 2), // 143 d2l
        new Instruction((byte) 0x90, 1, 2, 1), // 144 d2f
        new Instruction((byte) 0x91, 1, 1, 1), // 145 i2b
        new Instruction((byte) 0x92, 1, 1, 1), // 146 i2c
        new Instruction((byte) 0x93, 1, 1, 1), // 147 i2s
        new Instruction((byte) 0x94, 1, 4, 1), // 148 lcmp
        new Instruction((byte) 0x95, 1, 2, 1), // 149 fcmpl
        new Instruction((byte) 0x96, 1, 2, 1), // 150 fcmpg
        new Instruction((byte) 0x97, 1, 4, 1), // 151 dcmpl
        new Instruction((byte) 0x98, 1, 4, 1), // 152 dcmpg
        new Instruction.OffsetInstruction((byte) 0x99, 3, 1, 0), // 153 ifeq
        new Instruction.OffsetInstruction((byte) 0x9a, 3, 1, 0), // 154 ifne
        new Instruction.OffsetInstruction((byte) 0x9b, 3, 1, 0), // 155 iflt
        new Instruction.OffsetInstruction((byte) 0x9c, 3, 1, 0), // 156 ifge
        new Instruction.OffsetInstruction((byte) 0x9d, 3, 1, 0), // 157 ifgt
        new Instruction.OffsetInstruction((byte) 0x9e, 3, 1, 0), // 158 ifle
        new Instruction.OffsetInstruction((byte) 0x9f, 3, 2, 0), // 159 if_icmpeq
        new Instruction.OffsetInstruction((byte) 0xa0, 3, 2, 0), // 160 if_icmpne
        new Instruction.OffsetInstruction((byte) 0xa1, 3, 2, 0), // 161 if_icmplt
        new Instruction.OffsetInstruction((byte) 0xa2, 3, 2, 0), // 162 if_icmpge
        new Instruction.OffsetInstruction((byte) 0xa3, 3, 2, 0), // 163 if_icmpgt
        new Instruction.OffsetInstruction((byte) 0xa4, 3, 2, 0), // 164 if_icmple
        new Instruction.OffsetInstruction((byte) 0xa5, 3, 2, 0), // 165 if_acmpeq
        new Instruction.OffsetInstruction((byte) 0xa6, 3, 2, 0), // 166 if_acmpne
        new Instruction.JumpInstruction((byte) 0xa7, 3, 0, 0), // 167 goto
        new Instruction.JumpInstruction((byte) 0xa8, 3, 0, 1), // 168 jsr
        new Instruction.NoOperandInstruction((byte) 0xa9, 2, 0, 0), // 169 ret
        new Instruction.LookupSwitchInstruction(), // 170 tableswitch (this class reads the low/high layout)
        new Instruction.TableSwitchInstruction(), // 171 lookupswitch (this class reads the match/offset pair layout)
        new Instruction.NoOperandInstruction((byte) 0xac, 1, 1, 0), // 172 ireturn
        new Instruction.NoOperandInstruction((byte) 0xad, 1, 2, 0), // 173 lreturn
        new Instruction.NoOperandInstruction((byte) 0xae, 1, 1, 0), // 174 freturn
        new Instruction.NoOperandInstruction((byte) 0xaf, 1, 2, 0), // 175 dreturn
        new Instruction.NoOperandInstruction((byte) 0xb0, 1, 1, 0), // 176 areturn
        new Instruction.NoOperandInstruction((byte) 0xb1, 1, 0, 0), // 177 return
        new Instruction.MemberInstruction((byte) 0xb2, 3, 0, 1, 1), // 178 getstatic: a field read
        new Instruction.MemberInstruction((byte) 0xb3, 3, 1, 0, 2), // 179 putstatic: a field write
        new Instruction.MemberInstruction((byte) 0xb4, 3, 1, 1, 1), // 180 getfield: a field read
        new Instruction.MemberInstruction((byte) 0xb5, 3, 2, 0, 2), // 181 putfield: a field write
        new Instruction.InvokeInstruction((byte) 0xb6, 3), // 182 invokevirtual
        new Instruction.InvokeInstruction((byte) 0xb7, 3), // 183 invokespecial
        new Instruction.InvokeInstruction((byte) 0xb8, 3), // 184 invokestatic
        new Instruction.InvokeInstruction((byte) 0xb9, 5), // 185 invokeinterface
        new Instruction((byte) 0xba, 5, 0, 0), // 186 invokedynamic (ConstantPool rejects its constant kinds first)
        new Instruction((byte) 0xbb, 3, 0, 1), // 187 new
        new Instruction((byte) 0xbc, 2, 1, 1), // 188 newarray
        new Instruction((byte) 0xbd, 3, 1, 1), // 189 anewarray
        new Instruction((byte) 0xbe, 1, 1, 1), // 190 arraylength
        new Instruction.NoOperandInstruction((byte) 0xbf, 1, 1, 0), // 191 athrow
        new Instruction((byte) 0xc0, 3, 1, 1), // 192 checkcast
        new Instruction((byte) 0xc1, 3, 1, 1), // 193 instanceof
        new Instruction((byte) 0xc2, 1, 1, 0), // 194 monitorenter
        new Instruction((byte) 0xc3, 1, 1, 0), // 195 monitorexit
        new Instruction.WideInstruction(), // 196 wide
        new Instruction.ImplicitLocalInstruction(), // 197 multianewarray
        new Instruction.OffsetInstruction((byte) 0xc6, 3, 1, 0), // 198 ifnull
        new Instruction.OffsetInstruction((byte) 0xc7, 3, 1, 0), // 199 ifnonnull
        new Instruction.WideJumpInstruction((byte) 0xc8, 5, 0, 0), // 200 goto_w
        new Instruction.WideJumpInstruction((byte) 0xc9, 5, 0, 1), // 201 jsr_w
        new Instruction((byte) 0xca, 1, 0, 0), // 202 breakpoint (reserved)
        new Instruction((byte) 0xcb, 1, 0, 0), // 203 undefined
        new Instruction((byte) 0xcc, 1, 0, 0), // 204 undefined
        new Instruction((byte) 0xcd, 1, 0, 0), // 205 undefined
        new Instruction((byte) 0xce, 1, 0, 0), // 206 undefined
        new Instruction((byte) 0xcf, 1, 0, 0), // 207 undefined
        new Instruction((byte) 0xd0, 1, 0, 0), // 208 undefined
        new Instruction((byte) 0xd1, 1, 0, 0), // 209 undefined
        new Instruction((byte) 0xd2, 1, 0, 0), // 210 undefined
        new Instruction((byte) 0xd3, 1, 0, 0), // 211 undefined
        new Instruction((byte) 0xd4, 1, 0, 0), // 212 undefined
        new Instruction((byte) 0xd5, 1, 0, 0), // 213 undefined
        new Instruction((byte) 0xd6, 1, 0, 0), // 214 undefined
        new Instruction((byte) 0xd7, 1, 0, 0), // 215 undefined
        new Instruction((byte) 0xd8, 1, 0, 0), // 216 undefined
        new Instruction((byte) 0xd9, 1, 0, 0), // 217 undefined
        new Instruction((byte) 0xda, 1, 0, 0), // 218 undefined
        new Instruction((byte) 0xdb, 1, 0, 0), // 219 undefined
        new Instruction((byte) 0xdc, 1, 0, 0), // 220 undefined
        new Instruction((byte) 0xdd, 1, 0, 0), // 221 undefined
        new Instruction((byte) 0xde, 1, 0, 0), // 222 undefined
        new Instruction((byte) 0xdf, 1, 0, 0), // 223 undefined
        new Instruction((byte) 0xe0, 1, 0, 0), // 224 undefined
        new Instruction((byte) 0xe1, 1, 0, 0), // 225 undefined
        new Instruction((byte) 0xe2, 1, 0, 0), // 226 undefined
        new Instruction((byte) 0xe3, 1, 0, 0), // 227 undefined
        new Instruction((byte) 0xe4, 1, 0, 0), // 228 undefined
        new Instruction((byte) 0xe5, 1, 0, 0), // 229 undefined
        new Instruction((byte) 0xe6, 1, 0, 0), // 230 undefined
        new Instruction((byte) 0xe7, 1, 0, 0), // 231 undefined
        new Instruction((byte) 0xe8, 1, 0, 0), // 232 undefined
        new Instruction((byte) 0xe9, 1, 0, 0), // 233 undefined
        new Instruction((byte) 0xea, 1, 0, 0), // 234 undefined
        new Instruction((byte) 0xeb, 1, 0, 0), // 235 undefined
        new Instruction((byte) 0xec, 1, 0, 0), // 236 undefined
        new Instruction((byte) 0xed, 1, 0, 0), // 237 undefined
        new Instruction((byte) 0xee, 1, 0, 0), // 238 undefined
        new Instruction((byte) 0xef, 1, 0, 0), // 239 undefined
        new Instruction((byte) 0xf0, 1, 0, 0), // 240 undefined
        new Instruction((byte) 0xf1, 1, 0, 0), // 241 undefined
        new Instruction((byte) 0xf2, 1, 0, 0), // 242 undefined
        new Instruction((byte) 0xf3, 1, 0, 0), // 243 undefined
        new Instruction((byte) 0xf4, 1, 0, 0), // 244 undefined
        new Instruction((byte) 0xf5, 1, 0, 0), // 245 undefined
        new Instruction((byte) 0xf6, 1, 0, 0), // 246 undefined
        new Instruction((byte) 0xf7, 1, 0, 0), // 247 undefined
        new Instruction((byte) 0xf8, 1, 0, 0), // 248 undefined
        new Instruction((byte) 0xf9, 1, 0, 0), // 249 undefined
        new Instruction((byte) 0xfa, 1, 0, 0), // 250 undefined
        new Instruction((byte) 0xfb, 1, 0, 0), // 251 undefined
        new Instruction((byte) 0xfc, 1, 0, 0), // 252 undefined
        new Instruction((byte) 0xfd, 1, 0, 0), // 253 undefined
        new Instruction((byte) 0xfe, 1, 0, 0), // 254 impdep1 (reserved)
        new Instruction((byte) 0xff, 1, 0, 0) // 255 impdep2 (reserved)
    };
}
