/*
 * Splits a string on the whole delimiter string rather than on single characters, and yields the
 * tokens lazily through both tokenizer-style and Enumeration methods. hasMoreTokens reads one
 * token ahead into next, and nextToken hands that token out and clears it.
 */
package kbib.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SimpleStringTokenizer implements Enumeration {
    private String str;
    private String delim;
    private int pointer = 0;
    private String next = null;

    public SimpleStringTokenizer(String str, String delim) {
        if (str != null && delim != null && delim.length() > 0) {
            this.str = str;
            this.delim = delim;
        } else {
            throw new IllegalArgumentException("Invalid arguments " + str + " " + delim);
        }
    }

    /**
     * Returns null once pointer passes the end, so a trailing delimiter adds no empty token. For
     * example, "a,,b," with "," gives "a", "", "b".
     */
    private String findNext() {
        if (pointer >= str.length()) return null;
        int i = str.indexOf(delim, pointer);
        if (i < 0) i = str.length();
        String ret = str.substring(pointer, i);
        pointer = i + delim.length();
        return ret;
    }

    public boolean hasMoreTokens() {
        // Repeated calls don't skip tokens, because the cached token is kept until nextToken
        // clears it.
        if (next == null) next = findNext();
        return next != null;
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        String ret = next;
        next = null;
        return ret;
    }

    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public Object nextElement() {
        return nextToken();
    }

}
