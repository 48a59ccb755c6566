/*
 * Tests LoadableContext under JUnit 3, reaching it either through InitialContext with
 * LoadableContextFactory and a provider URL, or by loading an XML fragment straight into a fresh
 * instance. The helpers open, parse and assertLoadFails are shared by every test. The tests check
 * typed values, expansion and references, objects built from nested elements, includes and
 * duplicate policies, read-only rules, and the standard Context tree operations. Each failure case
 * also pins down which javax.naming exception is expected.
 */
package com.talnemex.naming;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

import junit.framework.TestCase;

import org.xml.sax.InputSource;

public class TestLoadableContext extends TestCase
{
    /**
     * Passed to JNDI as the initial context factory, and also set as a system property while
     * values.xml loads.
     */
    private static final String FACTORY = "com.talnemex.naming.LoadableContextFactory";

    /**
     * Builds a raw Hashtable environment; the locations string may name several resources
     * separated by commas, as "naming/values.xml, naming/objects.xml" shows.
     */
    private Context open(String locations) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, FACTORY);
        env.put(Context.PROVIDER_URL, locations);
        return new InitialContext(env);
    }

    /**
     * Wraps the fragment in an initial-context root so tests write only entry and context
     * elements, then loads it through load(InputSource) into an empty context.
     */
    private LoadableContext parse(String bindings) throws NamingException
    {
        LoadableContext ctx = new LoadableContext();
        ctx.load(new InputSource(new StringReader("<initial-context>" + bindings + "</initial-context>")));
        return ctx;
    }

    /**
     * Passes only when parse throws NamingException; a successful load fails with the fragment in
     * the message, and any other exception escapes as a test error.
     */
    private void assertLoadFails(String bindings)
    {
        try {
            parse(bindings);
            fail("loaded: " + bindings);
        } catch (NamingException expected) {
        }
    }

    public void testProviderLoadsLocationList() throws Exception
    {
        // Bindings from both listed resources end up in one context: "s" comes from the first and
        // "word" from the second.
        Context ctx = open("naming/values.xml, naming/objects.xml");
        assertEquals("text", ctx.lookup("s"));
        assertEquals("hello", ctx.lookup("word"));

        // The constructor loads its location, and load(String) accepts a URL external form to add
        // a second document to the same context.
        LoadableContext direct = new LoadableContext("naming/values.xml");
        direct.load(getClass().getClassLoader().getResource("naming/objects.xml").toExternalForm());
        assertEquals("hello", direct.lookup("word"));
        assertEquals("x", parse("<entry name=\"a\" value=\"x\"/>").lookup("a"));

        try {
            // A location that cannot be found makes construction itself throw NamingException.
            new LoadableContext("naming/none.xml");
            fail("missing location loaded");
        } catch (NamingException expected) {
        }
    }

    public void testValuesConvertExpandAndRefer() throws Exception
    {
        // The cloned properties are restored in the finally block, so the three properties below
        // exist only while the context loads.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("test.naming.prop", "P");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, FACTORY);
        System.setProperty(Context.PROVIDER_URL, "system-context.xml");
        Context ctx;
        try {
            ctx = open("naming/values.xml");
        } finally {
            System.setProperties(saved);
        }
        // These lookups run after the restore, so every value, including the expanded one, has to
        // be fixed during loading.
        assertEquals(Integer.valueOf(7), ctx.lookup("i"));
        assertEquals(Integer.valueOf(8), ctx.lookup("boxed"));
        assertEquals(Long.valueOf(9), ctx.lookup("l"));
        assertEquals(Short.valueOf((short) 10), ctx.lookup("sh"));
        assertEquals(Byte.valueOf((byte) 11), ctx.lookup("b"));
        assertEquals(Character.valueOf('x'), ctx.lookup("c"));
        assertEquals(Float.valueOf(1.5f), ctx.lookup("f"));
        assertEquals(Double.valueOf(2.5), ctx.lookup("d"));
        assertEquals(Boolean.TRUE, ctx.lookup("bool"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15"), ctx.lookup("date"));
        assertEquals(new BigDecimal("1.25"), ctx.lookup("big"));
        // "P" comes from test.naming.prop, while "text" and "7" match the values bound under "s"
        // and "i" above.
        assertEquals("P/text-7/jdbc:test:db", ctx.lookup("expanded"));
        // An unset property, an empty ${} and a %{...} form all stay as literal text.
        assertEquals("${test.naming.unset}|${}|%{none}", ctx.lookup("literal"));
        assertEquals("text", ctx.lookup("alias"));
        assertEquals(Integer.valueOf(8), ctx.lookup("number"));
        // A reference can resolve to null without failing.
        assertNull(ctx.lookup("none-alias"));

        // Fails because the reference's declared Integer type does not fit the String value bound
        // under "a".
        assertLoadFails("<entry name=\"a\" value=\"x\"/><entry name=\"b\" type=\"Integer\" ref=\"a\"/>");
        assertLoadFails("<entry name=\"a\" type=\"Date\" format=\"yyyy\" value=\"x\"/>");
        assertLoadFails("<entry name=\"a\" type=\"java.lang.Object\" value=\"x\"/>");
        // Setting both value and ref on one entry is rejected, and so is a slash inside an entry
        // name.
        assertLoadFails("<entry name=\"a\" value=\"x\" ref=\"b\"/>");
        assertLoadFails("<entry name=\"a/b\" value=\"x\"/>");
    }

    public void testObjectsAreBuilt() throws Exception
    {
        Context ctx = open("naming/objects.xml");
        assertEquals("abc", ctx.lookup("buffer").toString());
        assertEquals(Integer.valueOf(5), ctx.lookup("number"));
        assertEquals(new Date(1000), ctx.lookup("bean"));
        assertEquals(Integer.valueOf(4), ctx.lookup("max"));
        assertEquals(Integer.valueOf(0), ctx.lookup("fresh"));
        assertEquals(Integer.valueOf(5), ctx.lookup("length"));
        assertEquals("ABC", ctx.lookup("upper"));
        assertEquals("abc", ctx.lookup("lower"));
        // Element indices leave the unset positions at the int default 0, while "sized" keeps its
        // declared length of 3 with nulls after the first element.
        assertTrue(Arrays.equals(new int[] { 9, 0, 7, 8 }, (int[]) ctx.lookup("gaps")));
        assertTrue(Arrays.equals(new String[] { "a", null, null }, (String[]) ctx.lookup("sized")));
        assertEquals("{k=v}", ctx.lookup("map").toString());
        assertEquals("[b]", ctx.lookup("list").toString());
        assertEquals("{k=v}", ctx.lookup("holder").toString());

        // An element index of 1 in an array of size 1 is out of range.
        assertLoadFails("<entry name=\"a\" type=\"String[]\"><array size=\"1\"><element index=\"1\" value=\"x\"/></array></entry>");
        assertLoadFails("<entry name=\"a\" type=\"String\"><array/></entry>");
        // The built object must match the entry type: an Integer cannot be bound as a String, and
        // a Date offers no put.
        assertLoadFails("<entry name=\"a\" type=\"String\"><new class=\"Integer\"/></entry>");
        assertLoadFails("<entry name=\"a\" type=\"int\"><call class=\"java.lang.Math\" method=\"none\"/></entry>");
        // A call that names neither a class nor a target object fails.
        assertLoadFails("<entry name=\"a\"><call method=\"toString\"/></entry>");
        assertLoadFails("<entry name=\"a\" type=\"java.util.Date\"><init><put key=\"k\" value=\"v\"/></init></entry>");
    }

    public void testStructureIncludesDefaultsAndPolicies() throws Exception
    {
        Context ctx = open("naming/structure.xml");
        // These two duplicates resolve differently: "kept" holds the first value and "merged" the
        // second.
        assertEquals("first", ctx.lookup("kept"));
        assertEquals("second", ctx.lookup("merged"));
        assertEquals("1", ctx.lookup("sub/a"));
        assertEquals("yes", ctx.lookup("sub/included"));
        assertEquals("2", ctx.lookup("sub/deeper/b"));
        assertEquals("3", ctx.lookup("sub/c"));
        // The replaced "gone" context keeps only the bindings of its replacement, so "gone/x" no
        // longer exists.
        assertEquals("1", ctx.lookup("gone/y"));
        try {
            ctx.lookup("gone/x");
            fail("replaced context kept its bindings");
        } catch (NameNotFoundException expected) {
        }
        // The broken "bad" entry does not stop the load; it fails only when it is looked up.
        try {
            ctx.lookup("bad");
            fail("lazy entry built");
        } catch (NamingException expected) {
        }

        try {
            ctx.bind("locked/b", "x");
            fail("bound in a read-only context");
        } catch (OperationNotSupportedException expected) {
        }
        // The read-only rule still holds when the subcontext is used directly instead of through
        // the parent.
        try {
            ((Context) ctx.lookup("locked")).unbind("a");
            fail("unbound through a read-only context");
        } catch (OperationNotSupportedException expected) {
        }
        try {
            ctx.rebind("fixed", "x");
            fail("rebound a read-only entry");
        } catch (OperationNotSupportedException expected) {
        }
        // The rejected rebind leaves the original value in place.
        assertEquals("v", ctx.lookup("fixed"));

        // Besides duplicate="error", a context and an entry sharing a name fail in either order
        // unless duplicate="replace" lets the entry win.
        assertLoadFails("<entry name=\"a\" value=\"1\"/><entry name=\"a\" value=\"2\" duplicate=\"error\"/>");
        assertLoadFails("<context name=\"a\"/><entry name=\"a\" value=\"1\"/>");
        assertLoadFails("<entry name=\"a\" value=\"1\"/><context name=\"a\"/>");
        assertEquals("2", parse("<context name=\"a\"/><entry name=\"a\" value=\"2\" duplicate=\"replace\"/>").lookup("a"));
    }

    public void testTreeOperationsAndErrors() throws Exception
    {
        Context ctx = parse("<entry name=\"e\" value=\"v\"/>");
        // The returned subcontext shares its bindings with the parent, so a binding made through
        // "a/x" is visible as "x" in sub.
        Context sub = ctx.createSubcontext("a");
        ctx.bind("a/x", Integer.valueOf(1));
        ctx.rebind("a/x", Integer.valueOf(2));
        assertEquals(Integer.valueOf(2), sub.lookup("x"));
        assertEquals(Integer.valueOf(2), ctx.lookupLink("a/x"));
        ctx.rename("a/x", "a/y");
        ((Context) ctx.lookup("a")).bind("z", "shared");
        assertEquals("shared", ctx.lookup("a/z"));
        ctx.unbind("a/z");

        // After the rename and unbind, only "y" is left in "a"; list reports the bound object's
        // class name.
        NamingEnumeration names = ctx.list("a");
        NameClassPair pair = (NameClassPair) names.next();
        assertEquals("y", pair.getName());
        assertEquals("java.lang.Integer", pair.getClassName());
        assertFalse(names.hasMore());
        Binding binding = (Binding) ctx.listBindings("a").next();
        assertEquals(Integer.valueOf(2), binding.getObject());

        // composeName places the name after the prefix, and the parser splits "a/b" into 2
        // components.
        assertEquals("a/b/c", ctx.composeName("c", "a/b"));
        assertEquals(2, ctx.getNameParser("").parse("a/b").size());
        // addToEnvironment returns the previous value, null for a new key, and
        // removeFromEnvironment returns the removed value.
        assertNull(ctx.addToEnvironment("k", "v"));
        assertEquals("v", ctx.getEnvironment().get("k"));
        assertEquals("v", ctx.removeFromEnvironment("k"));

        try {
            ctx.lookup("a/x");
            fail("renamed name still bound");
        } catch (NameNotFoundException expected) {
        }
        try {
            ctx.lookup("e/x");
            fail("entry used as a context");
        } catch (NotContextException expected) {
        }
        try {
            ctx.bind("e", "w");
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }
        try {
            // The trailing slash leaves an empty last component, which is rejected.
            ctx.bind("a/", "w");
            fail("bound an empty atom");
        } catch (InvalidNameException expected) {
        }
        try {
            // "a" still holds "y", so it cannot be destroyed until "y" is unbound below.
            ctx.destroySubcontext("a");
            fail("destroyed a non-empty context");
        } catch (ContextNotEmptyException expected) {
        }
        try {
            ctx.destroySubcontext("e");
            fail("destroyed an entry");
        } catch (NotContextException expected) {
        }
        ctx.unbind("a/y");
        ctx.destroySubcontext("a");
        ctx.close();
    }
}
