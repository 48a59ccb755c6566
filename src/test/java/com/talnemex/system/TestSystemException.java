/*
 * Checks that SystemRuntimeException and a SystemException subclass keep their cause and print it.
 * The expected output is the exception's own trace, then a "Chained Exception:" header, then the
 * cause. Both the PrintStream and the PrintWriter form of printStackTrace are covered.
 */
package com.talnemex.system;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.TestCase;

public class TestSystemException extends TestCase
{
    /**
     * A minimal subclass gives the test a SystemException it can construct.
     */
    private static class Failure extends SystemException
    {
        Failure(String message, Exception cause)
        {
            super(message, cause);
        }
    }

    /**
     * The "outer" message must come before the header, and the cause's toString text must come
     * after it.
     */
    private void assertChained(String trace, Exception cause)
    {
        int own = trace.indexOf("outer");
        int header = trace.indexOf("Chained Exception:");
        assertTrue(trace, own >= 0 && header > own);
        assertTrue(trace, trace.indexOf(cause.toString(), header) > header);
    }

    public void testChainedCauseIsPrintedAfterOwnTrace()
    {
        Exception cause = new IllegalStateException("root cause");

        SystemRuntimeException runtime = new SystemRuntimeException("outer", cause);
        assertSame(cause, runtime.getChainedException());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        runtime.printStackTrace(new PrintStream(stream, true));
        assertChained(stream.toString(), cause);

        Failure checked = new Failure("outer", cause);
        assertSame(cause, checked.getChainedException());
        StringWriter writer = new StringWriter();
        checked.printStackTrace(new PrintWriter(writer, true));
        assertChained(writer.toString(), cause);
    }
}
