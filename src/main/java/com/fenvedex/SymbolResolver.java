/*
 * Resolves class names, or member name and type, to opaque objects.
 */
package com.fenvedex;

public interface SymbolResolver {
    Object resolveClass(ByteString className);

    Object resolveMember(ByteString className, ByteString name, ByteString type);

    Object resolveMemberOf(Object owner, ByteString className, ByteString name, ByteString type);
}
