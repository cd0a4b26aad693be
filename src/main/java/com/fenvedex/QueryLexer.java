/*
 * Turns a query clause into an array of Token objects up front, then hands them to a parser one at
 * a time. tokenize dispatches on the first character of each token to a reader for identifiers,
 * numbers, string or char literals, or operators. Each reader appends through addToken and returns
 * the position just after what it consumed. takeToken, matchToken and matchAnyToken share a
 * one-token lookahead in peeked, so a token fetched but not consumed is returned again by the next
 * call. Errors are thrown as QueryParsingException carrying the offset and sourceName.
 */
package com.fenvedex;

import com.fenvedex.jdo.QueryParsingException;

final class QueryLexer implements StateCodes
{
    private String  sourceName;
    private String  input;
    private int     tokenCount;
    /**
     * Grows by doubling in addToken; its Token objects are overwritten in place when a later
     * tokenize call reuses the lexer.
     */
    private Token[] tokens = new Token[16];
    /**
     * Index of the next stored token nextToken hands out; never exceeds tokenCount.
     */
    private int     tokenIndex;
    /**
     * Set by nextToken to the token it returns and cleared when a match or a take with true
     * consumes it.
     */
    private Token   peeked;  // Cache of result of peek

    public QueryLexer ()
    {
    }

    /**
     * Must run before any take or match call; it resets the read index and lookahead, so tokens of
     * an earlier clause are dropped and the whole clause is scanned before any token is returned.
     */
    public void tokenize (String string, String name)
    {
        this.input = string;
        this.sourceName = name;
        char[] buffer = string.toCharArray();
        int pos = 0;
        int bound = buffer.length;
        this.tokenIndex = 0;
        this.tokenCount = 0;
        this.peeked = null;
        while (pos < bound)
        {
            char ch = buffer[pos];
            if (Character.isWhitespace(ch))
            {   pos ++;
                continue;
            }
            if (Character.isJavaIdentifierStart(ch))
            {   pos = readIdentifier(buffer, pos);
                continue;
            }
            // A number starts with a digit or with a dot directly followed by a digit, so ".5" is
            // a number while a lone "." falls through to readOperator as type 24.
            if (Character.isDigit(ch) || (ch == '.' && pos+1 < bound && Character.isDigit(buffer[pos+1])))
            {   pos = readNumber(buffer, pos);
                continue;
            }
            // The quote is skipped, so the literal reader starts at the first character inside it
            // and returns the position after the closing quote.
            if (ch == '"')
            {   pos = readStringLiteral(buffer, pos+1);
                continue;
            }
            if (ch == '\'')
            {   pos = readCharLiteral(buffer, pos+1);
                continue;
            }
            // Anything else must be an operator or punctuation; readOperator throws on a character
            // it has no case for.
            pos = readOperator(buffer, pos);
        }
    }

    /**
     * The name of the clause being read, as errors name it.
     */
    public String getSourceName ()
    {
        return this.sourceName;
    }

    /**
     * The length of the clause text, which is the position of its end.
     */
    public int getLength ()
    {
        return this.input.length();
    }

    /**
     * Fills the next slot; when the array is full it doubles, e.g. 16 slots become 32, and slots
     * 16 to 31 get fresh Token objects.
     */
    private void addToken (int type, int position, String text, Object value)
    {
        Token token;
        if (this.tokenCount >= this.tokens.length)
        {
        // Enlarge token array
            int newLength = this.tokenCount<<1;
            Token[] newTokens = new Token[newLength];
            ObjectDbInfo.arraycopy(this.tokens, 0, newTokens, 0, this.tokenCount);
            for (int k = this.tokenCount; k < newLength; k++)
                newTokens[k] = new Token();
            this.tokens = newTokens;
        }
    // Reuse existing token object
        token = this.tokens[this.tokenCount];
        // Slots of the initial array start empty, so the first use of each creates its Token.
        if (token == null)
            token = this.tokens[this.tokenCount] = new Token();

        this.tokenCount ++;
        token.type = type;
        token.position = position;
        token.text = text;
        token.value = value;
    }

    /**
     * The words true, false and null become literal tokens of type 27 with a Boolean or null
     * value; any other word is type 26 with no value.
     */
    private int readIdentifier (char[] buffer, int pos)
    {
        int posi = pos+1;
        int bound = buffer.length;
        while (posi < bound && Character.isJavaIdentifierPart(buffer[posi]))
            posi ++;
        String string = this.input.substring(pos, posi);
        if (string.equals("true"))
            addToken(27, pos, string, Boolean.TRUE);
        else
        if (string.equals("false"))
            addToken(27, pos, string, Boolean.FALSE);
        else
        if (string.equals("null"))
            addToken(27, pos, string, null);
        else
            addToken(26, pos, string, null);
        return posi;
    }

    /**
     * Takes two characters where a pair is recognized, e.g. "<=" gives type 9 and "<" alone type
     * 8; past the end next is 0, so no pair matches there.
     */
    private int readOperator (char[] buffer, int pos)
    {
        int type = -1;
        int posi = pos+1;
        char ch = buffer[pos];
        char next = posi < buffer.length ? buffer[posi] : (char)0;
        switch (ch)
        {
        case '!':
            if (next == '=')
            {   type = 7;
                posi ++;
            }
            else
                type = 17;
            break;
        case '(':
            type = 19;
            break;
        case ')':
            type = 20;
            break;
        case '[':
            type = 21;
            break;
        case ']':
            type = 22;
            break;
        case ',':
            type = 23;
            break;
        case '.':
            type = 24;
            break;
        case ';':
            type = 25;
            break;
        // A single '=' leaves type at -1 and is rejected below as an unexpected character; only
        // "==" is accepted.
        case '=':
            if (next == '=')
            {   type = 6;
                posi ++;
            }
            break;
        case '>':
            if (next == '=')
            {   type = 11;
                posi ++;
            }
            else
                type = 10;
            break;
        case '<':
            if (next == '=')
            {   type = 9;
                posi ++;
            }
            else
                type = 8;
            break;
        case '|':
            if (next == '|')
            {   type = 1;
                posi ++;
            }
            else
                type = 4;
            break;
        case '&':
            if (next == '&')
            {   type = 2;
                posi ++;
            }
            else
                type = 5;
            break;
        // "--" and "++" are rejected outright rather than read as two sign operators.
        case '-':
            if (next == '-')
                throw new QueryParsingException("Unsupported operator", pos, this.sourceName);
            type = 16;
            break;
        case '+':
            if (next == '+')
                throw new QueryParsingException("Unsupported operator", pos, this.sourceName);
            type = 15;
            break;
        case '*':
            type = 12;
            break;
        case '/':
            type = 13;
            break;
        case '%':
            type = 14;
            break;
        case '~':
            type = 18;
            break;
        }
    // Try to handle type literal
        if (type == 19)
        {
            // readTypeName starts after the parenthesis and returns the position after the closing
            // one, or -1; for "(a.b[]) x" it returns the position of the space before x.
            int bound = readTypeName(buffer, posi);
            if (bound != -1)
            {
                // The text is the name between the parentheses, without the spaces around it:
                // "( int )" gives "int", so that it also serves as a variable or field name.
                addToken(28, pos, this.input.substring(pos+1, bound-1).trim(), null);
                return bound;
            }
        }

        if (type < 0)
            throw new QueryParsingException("Unexpected character", pos, this.sourceName);

        // The token text is the operator as written, one or two characters.
        addToken(type, pos, this.input.substring(pos, posi), null);
        return posi;
    }

    /**
     * Accepts optional whitespace, a dotted identifier, any number of "[]" pairs, optional
     * whitespace and ')'. Any other shape returns -1, so "(1+2)" stays a plain parenthesis token.
     */
    private int readTypeName (char[] buffer, int pos)
    {
        int posi = pos;
        int bound = buffer.length;
        if (posi >= bound)
            return -1;

        while (posi < bound && Character.isWhitespace(buffer[posi]))
            posi ++;
        if (posi >= bound || !Character.isJavaIdentifierStart(buffer[posi++]))
            return -1;
        while (posi < bound)
        {
            char ch = buffer[posi];
            if (Character.isJavaIdentifierPart(ch))
            {   posi ++;
                continue;
            }
            if (ch == '.')
            {
                // A dot must be directly followed by an identifier start, so "a." or "a..b" fails.
                if (++posi < bound && Character.isJavaIdentifierStart(buffer[posi]))
                    continue;
                return -1;
            }
            break;
        }
    // Check array spec.
        while (posi < bound && buffer[posi] == '[')
        {
            // Each '[' must be immediately followed by ']'; a space between them fails.
            if (++posi < bound && buffer[posi] == ']')
                posi++;
            else
                return -1;
        }

        while (posi < bound && Character.isWhitespace(buffer[posi]))
            posi ++;
        if (posi >= bound || buffer[posi] != ')')
            return -1;
        return posi+1;
    }

    /**
     * Consumes every identifier character and dot after the first, so "1.5e3f" or "12abc" is read
     * as one literal and left for the parse to accept or reject. The text is upper-cased, so
     * suffixes and the hex prefix are matched in capitals.
     */
    private int readNumber (char[] buffer, int pos)
    {
        int posi = pos;
        int bound = buffer.length;
        boolean longInd = false;
        boolean floatInd = false;
        boolean doubleInd = false;
        boolean hexInd = false;

        posi ++;
        while (posi < bound && (Character.isJavaIdentifierPart(buffer[posi]) || buffer[posi] == '.'))
            posi ++;
        String string = new String(buffer, pos, posi-pos).toUpperCase();

        // Hex literals skip the suffix check, so a trailing F or D counts as a hex digit: "0x1F"
        // is 31.
        if (string.startsWith("0X"))
            hexInd = true;
        else
        {   char last = string.charAt(string.length()-1);
            switch (last)
            {
            case 'l': case 'L':
                longInd = true;
                break;
            case 'f': case 'F':
                floatInd = true;
                break;
            case 'd': case 'D':
                doubleInd = true;
                break;
            }
        // Check decimal point
            if (!longInd && !floatInd && !doubleInd)
            {   if (string.indexOf('.') >= 0 || string.indexOf('E') >= 0)
                    doubleInd = true;
            }
            else
                string = string.substring(0, string.length()-1);
        }

        int radix = 10;
        char type;
        if (hexInd)
            type = 'I';
        else
        if (longInd)
            type = 'J';
        else
        if (floatInd)
            type = 'F';
        else
        if (doubleInd)
            type = 'D';
        else
            type = 'I';  // Default is int

        if (type == 'I' || type == 'J')
        {
            // A leading zero with at least two characters selects radix 16 after "0X" or radix 8
            // otherwise, and the prefix is dropped: "017" parses as 15, "0X1F" as 31. A lone "0"
            // stays decimal.
            if (string.charAt(0) == '0' && string.length() >= 2)
            {
                if (string.charAt(1) == 'X')
                {   radix = 16;
                    string = string.substring(2);
                }
                else
                {   radix = 8;
                    string = string.substring(1);
                }
            }
        }

        try
        {
        // Construct token
            Number value = parseNumber(type, string, radix);
            // The token text is the digits left after prefix and suffix removal, not the source
            // text.
            addToken(27, pos, string, value);
        }
        catch (RuntimeException cause)
        {
            throw new QueryParsingException("Invalid Query: bad numeric literal", pos, this.sourceName);
        }

        return posi;
    }

    /**
     * Maps the type letter chosen by readNumber to a boxed value; radix applies only to the int
     * and long cases.
     */
    private Number parseNumber (char type, String string, int radix)
    {
        switch (type)
        {
        case 'I':
            return Integer.valueOf(string, radix);
        case 'J':
            return Long.valueOf(string, radix);
        case 'F':
            return Float.valueOf(string);
        case 'D':
            return Double.valueOf(string);
        }
        throw Logger.newInternalException();
    }

    /**
     * pos is just past the opening quote, and the token's position is that of the character
     * inside. Exactly one character or escape must precede the closing quote: "''" and "'ab'"
     * fail, and so does a missing closing quote, since the position then equals the buffer length.
     */
    private int readCharLiteral (char[] buffer, int pos)
    {
        LiteralReader reader = new LiteralReader(buffer, pos, (char)39, this.sourceName);
        if (reader.hasNext())
        {   Character ch = new Character(reader.next());
            if (!reader.hasNext() && reader.position() < buffer.length)
            {
                addToken(27, pos, ch.toString(), ch);
                return reader.position()+1;
            }
        }
        throw new QueryParsingException("Invalid Query: bad character literal", pos, this.sourceName);
    }

    /**
     * Collects characters, with escapes resolved, up to the closing double quote; the resolved
     * string is both the token's text and its value.
     */
    private int readStringLiteral (char[] buffer, int pos)
    {
        LiteralReader scanner = new LiteralReader(buffer, pos, (char)34, this.sourceName);
        StringBuffer literal = new StringBuffer(64);
        while (scanner.hasNext())
        {
            literal.append(scanner.next());
        }
        int bound = scanner.position();
        // Reaching the end of the clause before a closing quote leaves the position equal to the
        // length.
        if (bound < buffer.length)
        {   String value = literal.toString();
            addToken(27, pos, value, value);
            return bound+1;
        }
        else
            throw new QueryParsingException("unexpected end (missing closing \")", pos, this.sourceName);
    }

    /**
     * With result true the returned token is consumed; with false it stays in peeked and comes
     * back on the next call. Returns null after the last token.
     */
    public Token takeToken (boolean result)
    {
        Token token = this.peeked;
        if (token == null)
            token = nextToken();
        if (result)
            this.peeked = null;
        return token;
    }

    /**
     * Records the token it returns as peeked so an unconsumed token stays pending; at the end it
     * clears peeked and keeps returning null.
     */
    private Token nextToken ()
    {
        if (this.tokenIndex < this.tokenCount)
            return this.peeked = this.tokens[this.tokenIndex++];
        else
        {   this.peeked = null;
            return null;
        }
    }

    /**
     * Consumes the next token only if its type matches; otherwise returns null and leaves that
     * token pending for the next take or match.
     */
    public Token matchToken (int type)
    {
        Token token = this.peeked;
        if (token == null)
            token = nextToken();
        if (token != null && token.type == type)
        {   this.peeked = null;
            return token;
        }
        return null;  // No match
    }

    /**
     * Like matchToken but accepts any type in types, checked from the last entry to the first; an
     * empty array never matches.
     */
    public Token matchAnyToken (int[] types)
    {
        Token token = this.peeked;
        if (token == null)
            this.peeked = token = nextToken();
        if (token != null)
        {
            int type = token.type;
            int i = types.length;
            while (i-- > 0)
            {
                if (type == types[i])
                {   this.peeked = null;
                    return token;
                }
            }
        }
        return null;  // No match
    }

    /**
     * Reads one quoted literal from the clause's char array, starting after the opening delimiter
     * and resolving backslash escapes; position() is where it stopped, which is the closing
     * delimiter when one exists.
     */
    static final class LiteralReader implements StateCodes
    {
        private String source;
        private char[] chars;
        private int    pos;
        private char   delimiter;

        LiteralReader (char[] chars, int pos, char delimiter, String source)
        {
            this.source = source;
            this.chars = chars;
            this.pos = pos;
            this.delimiter = delimiter;
        }

        /**
         * False at the delimiter or the end of the array; an escaped delimiter never stops it,
         * because next consumes the backslash and the escaped character together.
         */
        boolean hasNext ()
        {
            return (this.pos < this.chars.length && this.chars[this.pos] != this.delimiter);
        }

        char next ()
        {
            char ch = this.chars[this.pos++];
            if (ch != '\\')
                return ch;
            // A backslash as the last character of the clause cannot start an escape.
            if (this.pos >= this.chars.length)
                throw new QueryParsingException("Unexpected end", this.pos, this.source);

            ch = this.chars[this.pos++];
            switch (ch)
            {
            case 'r':
                return '\r';
            case 'n':
                return '\n';
            case 'f':
                return '\f';
            case 'b':
                return '\b';
            case 't':
                return '\t';
            case '"':
                return '"';
            case '\'':
                return '\'';
            case '\\':
                return '\\';
            case 'u':
                return readUnicodeEscape();
            default:
                // A digit from 0 to 7 starts an octal escape; pos steps back so readOctalEscape
                // reads that digit itself.
                if (ch >= '0' && ch <= '7')
                {   this.pos --;
                    return readOctalEscape();
                }
                // Any other escaped character, such as \q, is an error; throwBadEscape always
                // throws.
                throwBadEscape();
                return (char)0; // Not reachable
            }
        }

        /**
         * Entered with pos after the first 'u'; further 'u' characters are skipped, then exactly
         * four hex digits are read. posi is the position after them and must still lie inside the
         * array, so a character has to follow them. pos moves only on success.
         */
        private char readUnicodeEscape ()
        {
        // Find unicode prefix
            char[] buffer = this.chars;
            int bound = buffer.length;
            int posi = this.pos;
            while (posi < bound && buffer[posi] == 'u')
                posi ++;
        // Check enough space for four digit
            posi += 4;
            if (posi >= bound)
                throwBadEscape();

            try
            {   String digits = new String(buffer, posi-4, 4);
                // A digit that is not hexadecimal makes parseInt throw, which is reported as a bad
                // escape.
                char ch = (char)Integer.parseInt(digits, 16);
                this.pos = posi;
                return ch;
            }
            catch (RuntimeException e)
            {
                throwBadEscape();
            }
            return 0; // Not reachable
        }

        /**
         * Reads one to three octal digits; a third is taken only when the first two give at most
         * 31, so the value never exceeds 255. "\101" gives 65, while "\400" reads as 32 followed
         * by a literal '0'.
         */
        private char readOctalEscape ()
        {
            char[] buffer = this.chars;
            int bound = buffer.length;
            int posi = this.pos;
            int digit;
        // Parse first octal digit
            digit = buffer[posi++] - '0';
        // Check for more digits
            if (posi < bound)
            {
            // Check for digit
                char ch = buffer[posi];
                if (ch >= '0' && ch <= '7')
                {   digit = (digit<<3)+(ch-'0');
                // Check for more digits
                    if (++posi < bound)
                    {
                        if (digit <= 31)
                        {
                        // Check for 3 digit octal
                            ch = buffer[posi];
                            if (ch >= '0' && ch <= '7')
                            {
                                digit = (digit<<3)+(ch-'0');
                                posi ++;
                            }
                        }
                    }
                }
            }
        // Done
            this.pos = posi;
            return (char)digit;
        }

        /**
         * Callers compare this with the array length to tell a closing delimiter from the end of
         * the clause.
         */
        int position ()
        {
            return this.pos;
        }

        /**
         * The reported offset is the reader's current position inside the escape, not the start of
         * the literal.
         */
        private void throwBadEscape ()
        {
            throw new QueryParsingException("Invalid Query: bad escape character", this.pos, this.source);
        }

    }

}
