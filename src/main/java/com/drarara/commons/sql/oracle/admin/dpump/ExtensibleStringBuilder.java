/*
 * Wraps a private StringBuilder and forwards each call to it, so subclasses can add their own
 * helpers while keeping the StringBuilder API. The self-referencing parameter T lets append,
 * insert, delete and replace return the subclass type, so a chain such as append(x) followed by a
 * subclass method compiles without casts. It also implements CharSequence and Appendable, so
 * instances can go to code that reads or writes characters generically. All state lives in the
 * inner builder, which is not synchronized, so an instance shared between threads needs outside
 * locking.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Subclasses must declare themselves as T, as in class X extends ExtensibleStringBuilder<X>; every
 * chaining method casts this to T unchecked, so any other T fails with ClassCastException where
 * the result is used.
 */
public abstract class ExtensibleStringBuilder<T extends ExtensibleStringBuilder<T>>
    implements Appendable, CharSequence {

    /**
     * The StringBuilder.
     */
    private final StringBuilder mStringBuilder;

    /**
     * Starts empty with StringBuilder's default capacity of 16 characters.
     */
    public ExtensibleStringBuilder() {
        mStringBuilder = new StringBuilder();
    }
    /**
     * A negative capacity makes the StringBuilder constructor throw NegativeArraySizeException.
     */
    public ExtensibleStringBuilder(int capacity) {
        mStringBuilder = new StringBuilder(capacity);
    }
    /**
     * Copies the sequence's current characters, with capacity of its length plus 16; a null
     * sequence throws NullPointerException.
     */
    public ExtensibleStringBuilder(CharSequence seq) {
        mStringBuilder = new StringBuilder(seq);
    }
    /**
     * Copies the string, with capacity of its length plus 16; null throws NullPointerException.
     */
    public ExtensibleStringBuilder(String str) {
        mStringBuilder = new StringBuilder(str);
    }

    /**
     * @see java.lang.StringBuilder#length()
     */
    @Override
    public int length() {
        return mStringBuilder.length();
    }

    /**
     * @see java.lang.StringBuilder#capacity()
     */
    public int capacity() {
        // Capacity is the allocated size, always at least length(), and grows on its own as text
        // is added.
        return mStringBuilder.capacity();
    }

    /**
     * @see java.lang.StringBuilder#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the inner builder's identity hash, consistent with equals matching only the same
        // instance.
        return mStringBuilder.hashCode();
    }

    /**
     * @see java.lang.StringBuilder#ensureCapacity(int)
     */
    public void ensureCapacity(int pMinimumCapacity) {
        // Does nothing for a non-positive argument; otherwise grows the buffer to hold at least
        // that many characters.
        mStringBuilder.ensureCapacity(pMinimumCapacity);
    }

    /**
     * @see java.lang.StringBuilder#trimToSize()
     */
    public void trimToSize() {
        mStringBuilder.trimToSize();
    }

    /**
     * @see java.lang.StringBuilder#setLength(int)
     */
    public void setLength(int pNewLength) {
        mStringBuilder.setLength(pNewLength);
    }

    /**
     * @see java.lang.StringBuilder#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object pObj) {
        // Equal to itself only, as the inner builder, which compares by identity.
        return this == pObj || mStringBuilder.equals(pObj);
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.Object)
     */
    public T append(Object pObj) {
        // Appends String.valueOf(pObj), so null adds the four characters null.
        mStringBuilder.append(pObj);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.String)
     */
    public T append(String pStr) {
        // A null string adds the text null, as StringBuilder does.
        mStringBuilder.append(pStr);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.StringBuffer)
     */
    public T append(StringBuffer pSb) {
        mStringBuilder.append(pSb);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#charAt(int)
     */
    @Override
    public char charAt(int pIndex) {
        return mStringBuilder.charAt(pIndex);
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.CharSequence)
     */
    @Override
    public T append(CharSequence pS) {
        // Overrides Appendable.append without declaring IOException, so callers holding this type
        // need no try block.
        mStringBuilder.append(pS);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#codePointAt(int)
     */
    public int codePointAt(int pIndex) {
        return mStringBuilder.codePointAt(pIndex);
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.CharSequence, int, int)
     */
    @Override
    public T append(CharSequence pS, int pStart, int pEnd) {
        // Appends characters from pStart up to but not including pEnd; bad bounds throw
        // IndexOutOfBoundsException.
        mStringBuilder.append(pS, pStart, pEnd);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(char[])
     */
    public T append(char[] pStr) {
        // A null array throws NullPointerException, unlike the object and string overloads.
        mStringBuilder.append(pStr);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(char[], int, int)
     */
    public T append(char[] pStr, int pOffset, int pLen) {
        mStringBuilder.append(pStr, pOffset, pLen);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(boolean)
     */
    public T append(boolean pB) {
        // Writes the text true or false.
        mStringBuilder.append(pB);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(char)
     */
    @Override
    public T append(char pC) {
        mStringBuilder.append(pC);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(int)
     */
    public T append(int pI) {
        // Writes decimal digits, so append(65) adds the two characters 6 and 5, while append('A')
        // picks the char overload.
        mStringBuilder.append(pI);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#codePointBefore(int)
     */
    public int codePointBefore(int pIndex) {
        return mStringBuilder.codePointBefore(pIndex);
    }

    /**
     * @see java.lang.StringBuilder#append(long)
     */
    public T append(long pLng) {
        mStringBuilder.append(pLng);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(float)
     */
    public T append(float pF) {
        mStringBuilder.append(pF);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#append(double)
     */
    public T append(double pD) {
        mStringBuilder.append(pD);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#appendCodePoint(int)
     */
    public T appendCodePoint(int pCodePoint) {
        // Adds one char for a code point in the basic plane and a surrogate pair above it; an
        // invalid code point throws IllegalArgumentException.
        mStringBuilder.appendCodePoint(pCodePoint);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#delete(int, int)
     */
    public T delete(int pStart, int pEnd) {
        // An end past length() is clamped to length(); a start that is negative, beyond length()
        // or greater than the end throws StringIndexOutOfBoundsException.
        mStringBuilder.delete(pStart, pEnd);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#deleteCharAt(int)
     */
    public T deleteCharAt(int pIndex) {
        mStringBuilder.deleteCharAt(pIndex);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#replace(int, int, java.lang.String)
     */
    public T replace(int pStart, int pEnd, String pStr) {
        // Replaces the range from pStart to pEnd, with the end clamped to length(), by pStr, which
        // may be longer or shorter than the removed text.
        mStringBuilder.replace(pStart, pEnd, pStr);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#codePointCount(int, int)
     */
    public int codePointCount(int pBeginIndex, int pEndIndex) {
        return mStringBuilder.codePointCount(pBeginIndex, pEndIndex);
    }

    /**
     * @see java.lang.StringBuilder#insert(int, char[], int, int)
     */
    public T insert(int pIndex, char[] pStr, int pOffset, int pLen) {
        mStringBuilder.insert(pIndex, pStr, pOffset, pLen);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, java.lang.Object)
     */
    public T insert(int pOffset, Object pObj) {
        // Inserts String.valueOf(pObj) at the offset, so null inserts the text null.
        mStringBuilder.insert(pOffset, pObj);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, java.lang.String)
     */
    public T insert(int pOffset, String pStr) {
        mStringBuilder.insert(pOffset, pStr);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, char[])
     */
    public T insert(int pOffset, char[] pStr) {
        mStringBuilder.insert(pOffset, pStr);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, java.lang.CharSequence)
     */
    public T insert(int pDstOffset, CharSequence pS) {
        mStringBuilder.insert(pDstOffset, pS);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#offsetByCodePoints(int, int)
     */
    public int offsetByCodePoints(int pIndex, int pCodePointOffset) {
        // Returns the char index reached by moving the given number of code points from pIndex,
        // counting a surrogate pair as one step.
        return mStringBuilder.offsetByCodePoints(pIndex, pCodePointOffset);
    }

    /**
     * @see java.lang.StringBuilder#insert(int, java.lang.CharSequence, int,
     *      int)
     */
    public T insert(int pDstOffset, CharSequence pS, int pStart, int pEnd) {
        mStringBuilder.insert(pDstOffset, pS, pStart, pEnd);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, boolean)
     */
    public T insert(int pOffset, boolean pB) {
        mStringBuilder.insert(pOffset, pB);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, char)
     */
    public T insert(int pOffset, char pC) {
        mStringBuilder.insert(pOffset, pC);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, int)
     */
    public T insert(int pOffset, int pI) {
        mStringBuilder.insert(pOffset, pI);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#getChars(int, int, char[], int)
     */
    public void getChars(int pSrcBegin, int pSrcEnd, char[] pDst,
                         int pDstBegin) {
        mStringBuilder.getChars(pSrcBegin, pSrcEnd, pDst, pDstBegin);
    }

    /**
     * @see java.lang.StringBuilder#insert(int, long)
     */
    public T insert(int pOffset, long pL) {
        mStringBuilder.insert(pOffset, pL);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, float)
     */
    public T insert(int pOffset, float pF) {
        mStringBuilder.insert(pOffset, pF);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#insert(int, double)
     */
    public T insert(int pOffset, double pD) {
        mStringBuilder.insert(pOffset, pD);
        return (T) this;
    }

    /**
     * @see java.lang.StringBuilder#indexOf(java.lang.String)
     */
    public int indexOf(String pStr) {
        // Returns -1 when the text is absent.
        return mStringBuilder.indexOf(pStr);
    }

    /**
     * @see java.lang.StringBuilder#indexOf(java.lang.String, int)
     */
    public int indexOf(String pStr, int pFromIndex) {
        return mStringBuilder.indexOf(pStr, pFromIndex);
    }

    /**
     * @see java.lang.StringBuilder#lastIndexOf(java.lang.String)
     */
    public int lastIndexOf(String pStr) {
        return mStringBuilder.lastIndexOf(pStr);
    }

    /**
     * @see java.lang.StringBuilder#lastIndexOf(java.lang.String, int)
     */
    public int lastIndexOf(String pStr, int pFromIndex) {
        return mStringBuilder.lastIndexOf(pStr, pFromIndex);
    }

    /**
     * @see java.lang.StringBuilder#reverse()
     */
    public StringBuilder reverse() {
        // Returns the inner StringBuilder, not T, so a chain continuing after reverse() writes
        // straight to the shared buffer; surrogate pairs keep their order when reversed.
        return mStringBuilder.reverse();
    }

    /**
     * @see java.lang.StringBuilder#setCharAt(int, char)
     */
    public void setCharAt(int pIndex, char pCh) {
        mStringBuilder.setCharAt(pIndex, pCh);
    }

    /**
     * @see java.lang.StringBuilder#substring(int)
     */
    public String substring(int pStart) {
        return mStringBuilder.substring(pStart);
    }

    /**
     * @see java.lang.StringBuilder#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(int pStart, int pEnd) {
        // Returns a new String copy, so later edits to this builder leave it unchanged.
        return mStringBuilder.subSequence(pStart, pEnd);
    }

    /**
     * @see java.lang.StringBuilder#substring(int, int)
     */
    public String substring(int pStart, int pEnd) {
        return mStringBuilder.substring(pStart, pEnd);
    }

    /**
     * Exposes the live inner builder; anything done to it changes this object's content directly.
     */
    public StringBuilder getStringBuilder() {
        return mStringBuilder;
    }

    /**
     * @see java.lang.StringBuilder#toString()
     */
    @Override
    public String toString() {
        // Creates a new String from the current contents on each call.
        return mStringBuilder.toString();
    }

}
