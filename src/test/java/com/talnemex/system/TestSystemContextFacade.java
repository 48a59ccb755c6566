/*
 * Tests the SystemContext facade: where it gets its bindings, its typed getters and setters with
 * defaults, and how naming failures surface. Each naming exception reaches the caller wrapped in a
 * SystemRuntimeException, with the original available through getChainedException. Tests that
 * change system properties restore them in a finally block.
 */
package com.talnemex.system;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

import junit.framework.TestCase;

public class TestSystemContextFacade extends TestCase
{
    public void testInitSources() throws Exception
    {
        Properties saved = (Properties) System.getProperties().clone();
        try {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.talnemex.naming.LoadableContextFactory");
            System.setProperty(Context.PROVIDER_URL, "jndi-context.xml");
            SystemContext sc = new SystemContext();
            // With these properties set, the constructor exposes the provider URL under
            // java:comp/env/system/context/url.
            assertEquals("jndi-context.xml", sc.getString("java:comp/env/system/context/url"));
            assertNull(sc.getString("oa/db/url"));

            // init then works with the factory property cleared; the two-argument form names the
            // factory explicitly.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            sc.init("naming/structure.xml");
            assertEquals("first", sc.getString("kept"));
            sc.init("system-context.xml", "com.talnemex.naming.LoadableContextFactory");
            assertEquals("jdbc:test:db", sc.getString("oa/db/url"));

            // This property takes a comma list; one missing resource makes the constructor fail
            // with the NamingException chained inside.
            System.setProperty("com.talnemex.system.context.url", "system-context.xml,missing.xml");
            try {
                new SystemContext();
                fail("missing location loaded");
            } catch (SystemRuntimeException e) {
                assertTrue(e.getChainedException() instanceof NamingException);
            }
        } finally {
            System.setProperties(saved);
        }
    }

    public void testTypedValues()
    {
        SystemContext sc = new SystemContext();
        sc.setInt("int", 1);
        assertEquals(1, sc.getInt("int", 0));
        sc.setLong("long", 2L);
        assertEquals(2L, sc.getLong("long", 0L));
        sc.setShort("short", (short) 3);
        assertEquals((short) 3, sc.getShort("short", (short) 0));
        sc.setByte("byte", (byte) 4);
        assertEquals((byte) 4, sc.getByte("byte", (byte) 0));
        sc.setChar("char", 'c');
        assertEquals('c', sc.getChar("char", 'x'));
        sc.setFloat("float", 1.5f);
        assertEquals(1.5f, sc.getFloat("float", 0f), 0f);
        sc.setDouble("double", 2.5);
        assertEquals(2.5, sc.getDouble("double", 0.0), 0.0);
        sc.setBoolean("boolean", true);
        assertTrue(sc.getBoolean("boolean", false));
        sc.setString("string", "s");
        assertEquals("s", sc.getString("string", "def"));
        // A stored null counts as bound, so the getter returns null instead of the default.
        sc.setString("string", null);
        assertNull(sc.getString("string", "def"));
        Object value = new Object();
        sc.setObject("object", value);
        assertSame(value, sc.getObject("object", null));

        // Unbound names return the caller's default, and the one-argument getInt returns 0.
        assertEquals(5, sc.getInt("none", 5));
        assertEquals(6L, sc.getLong("none", 6L));
        assertEquals((short) 7, sc.getShort("none", (short) 7));
        assertEquals((byte) 8, sc.getByte("none", (byte) 8));
        assertEquals('d', sc.getChar("none", 'd'));
        assertEquals(0.5f, sc.getFloat("none", 0.5f), 0f);
        assertEquals(0.25, sc.getDouble("none", 0.25), 0.0);
        assertTrue(sc.getBoolean("none", true));
        assertEquals("def", sc.getString("none", "def"));
        assertEquals("def", sc.getObject("none", "def"));
        assertEquals(0, sc.getInt("none"));

        try {
            // A default-constructed context binds oa/db/url as an entry, so looking up below it
            // fails rather than falling back to "def".
            sc.getString("oa/db/url/x", "def");
            fail("looked up below an entry");
        } catch (SystemRuntimeException e) {
            assertTrue(e.getChainedException() instanceof NotContextException);
        }
        try {
            // "fixed" is read-only, so the change is refused and its value stays "kept".
            sc.setString("fixed", "changed");
            fail("changed a read-only entry");
        } catch (SystemRuntimeException e) {
            assertTrue(e.getChainedException() instanceof OperationNotSupportedException);
        }
        assertEquals("kept", sc.getString("fixed"));
    }
}
