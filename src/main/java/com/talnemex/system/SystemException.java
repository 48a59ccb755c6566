/*
 * Checked exception base that keeps an optional wrapped Exception beside its own message and, in
 * each of the three printStackTrace forms, prints that exception's trace after its own under a
 * "Chained Exception:" line. Every constructor funnels into the two-argument one, which turns a
 * null message into an empty string. The wrapped exception lives only in its own field and is not
 * passed to Throwable, so getChainedException is the way to reach it.
 */
package com.talnemex.system;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Abstract base class for checked exceptions.
 * This class adds support for chaining exceptions together.
 */
public abstract class SystemException extends Exception
{

    private Exception chainedException;

    public SystemException()
    {
        this(null, null);
    }

    public SystemException(String s)
    {
        this(s, null);
    }

    public SystemException(Exception rootException)
    {
        this(null, rootException);
    }

    public SystemException(String detailMessage, Exception rootCause)
    {
        super((detailMessage == null) ? "" : detailMessage);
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
