/*
 * Holder for one lexical token: its numeric type code, start offset in the clause, text, and
 * parsed literal value.
 */
package com.fenvedex;

public final class Token
{
    public int    type;
    public int    position;
    public String text;
    public Object value;

    public Token ()
    {
    }

    public Token (int type, int position, String text, Object value)
    {
        this.type = type;
        this.position = position;
        this.text = text;
        this.value = value;
    }

}
