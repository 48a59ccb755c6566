/*
 * Unchecked counterpart of SystemException: keeps an optional wrapped Exception in its own field
 * and, in each printStackTrace form, prints that exception's trace after its own under a "Chained
 * Exception:" line. All constructors delegate to the two-argument one, which, unlike the checked
 * base, passes a null message through unchanged, so getMessage can return null. SystemContext
 * throws it to carry NamingExceptions out of methods without throws clauses.
 */
package com.talnemex.system;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class adds support for chaining exceptions together.
 */
public class SystemRuntimeException extends RuntimeException
{
    private Exception chainedException;

    public SystemRuntimeException()
    {
        this(null, null);
    }

    public SystemRuntimeException(String s)
    {
        this(s, null);
    }

    public SystemRuntimeException(Exception rootException)
    {
        this(null, rootException);
    }

    public SystemRuntimeException(String detailMessage, Exception rootCause)
    {
        super(detailMessage);
        this.chainedException = rootCause;
    }

    public Exception getChainedException()
    {
        return chainedException;
    }

    public void printStackTrace()
    {
        super.printStackTrace();
        if (chainedException != null) {
            System.err.println("Chained Exception:");
            chainedException.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream outs)
    {
        super.printStackTrace(outs);
        if (chainedException != null) {
            outs.println("Chained Exception:");
            chainedException.printStackTrace(outs);
        }
    }

    public void printStackTrace(PrintWriter writer)
    {
        super.printStackTrace(writer);
        if (chainedException != null) {
            writer.println("Chained Exception:");
            chainedException.printStackTrace(writer);
        }
    }
}
