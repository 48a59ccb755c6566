/*
 * Runs SystemContext.main with standard output captured and checks the printed tree. It also
 * checks how null bindings behave in lookup, list and the dump. Both tests use the shared
 * singleton, so anything bound here has to be unbound again.
 */
package com.talnemex.system;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import junit.framework.TestCase;

public class TestSystemContextMain extends TestCase
{
    /**
     * Runs SystemContext.main on the singleton, which loads the test context, and returns what it
     * printed.
     */
    private String runMain() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure everything main printed is in the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            SystemContext.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Normalizing line endings keeps the expected "\n" text valid on any platform.
        return buffer.toString().replace("\r\n", "\n");
    }

    public void testMainDumpsTree() throws Exception
    {
        String dump = runMain();
        assertTrue(dump, dump.startsWith("<initial-context>\n"));
        assertTrue(dump, dump.endsWith("</initial-context>\n"));
        // Each nesting level adds four spaces, and nested contexts print before their closing tag.
        assertTrue(dump, dump.indexOf("\n    <context name=oa>\n") >= 0);
        assertTrue(dump, dump.indexOf("\n        <context name=db>\n"
                + "            <entry name=url value=jdbc:test:db />\n"
                + "        </context>\n") >= 0);
    }

    public void testNullBindingsLookUpListAndDump() throws Exception
    {
        // main dumps this same singleton, so the binding made here appears in its output, and the
        // finally block removes it for later tests.
        SystemContext sc = SystemContext.getInstance();
        sc.setObject("unset", null);
        try {
            // "nothing" is bound to null in the loaded context, so the default is not used.
            assertNull(sc.getObject("nothing", "def"));
            assertNull(sc.getString("unset", "def"));

            Map classes = new HashMap();
            NamingEnumeration en = sc.list("");
            while (en.hasMore()) {
                NameClassPair pair = (NameClassPair) en.next();
                classes.put(pair.getName(), pair.getClassName());
            }
            assertTrue(classes.containsKey("nothing"));
            // A null binding is listed with a null class name.
            assertNull(classes.get("nothing"));
            assertTrue(classes.containsKey("unset"));

            String dump = runMain();
            assertTrue(dump, dump.indexOf("    <entry name=nothing value=null />\n") >= 0);
            assertTrue(dump, dump.indexOf("    <entry name=unset value=null />\n") >= 0);
        } finally {
            sc.unbind("unset");
        }
    }
}
