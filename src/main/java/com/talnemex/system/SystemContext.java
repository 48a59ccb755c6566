/*
 * A process-wide naming context: a lazily created singleton wraps one JNDI Context and forwards
 * every Context call to it, adding typed get and set helpers on top. Construction runs init(),
 * which takes a provider URL and a factory class name first from the container's java:comp/env,
 * then from system properties, and finally falls back to the loadable factory's class name;
 * init(url, factory) then builds the delegate. Getters look a name up, cast it to the wrapper type
 * and return a default when the name is unbound, while setters box values and rebind them. Checked
 * NamingExceptions from construction and the helpers are rethrown as SystemRuntimeException.
 */
package com.talnemex.system;

import com.talnemex.naming.LoadableContextFactory;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import org.apache.log4j.Logger;

public class SystemContext implements Context
{
    /**
     * Logger for this class
     */
    static Logger logger = Logger.getLogger(SystemContext.class);

    /**
     * The one shared instance, created on the first getInstance call and never cleared in this
     * class; both static methods read and write it under the class lock.
     */
    private static SystemContext instance = null;

    /**
     * Delegate for every Context method; assigned by init(url, factory), and replaced whenever
     * init is called again on the same instance.
     */
    private Context ctx;

    /**
     * Creation happens under the class lock, so concurrent first callers get the same object; if
     * the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized SystemContext getInstance()
    {
        if (instance == null)
            instance = new SystemContext();
        return instance;
    }

    /**
     * Reports whether getInstance has already succeeded, without triggering creation.
     */
    public static synchronized boolean isInitialized()
    {
        return (instance != null);
    }

    /**
     * Don't allow direct instantiation of this class.
     */
    protected SystemContext()
    {
        // Wrapping the checked NamingException lets getInstance stay free of a throws clause; the
        // NamingException is kept as the chained exception.
        try {
            init();
        } catch (NamingException e) {
            throw new SystemRuntimeException(e);
        }
    }

    /**
     * Default initialization.
     */
    protected void init() throws NamingException
    {
        InitialContext initCtx = null;
        String url = null;
        String factory = null;

        // If no default InitialContext can be built, initCtx stays null, both container lookups
        // are skipped and only system properties or the fallback decide.
        try {
            initCtx = new InitialContext();
        } catch (Exception ex) {
            // ignore
        }

        if (initCtx != null) {
            try {
                // A missing binding and a non-String value (ClassCastException) are both
                // swallowed, leaving url null so the system property is tried next.
                url = (String) initCtx.lookup("java:comp/env/system/context/url");
            } catch (NameNotFoundException ex) {
                // ignore
            } catch (Exception ex) {
                // ignore
            }

            try {
                // Same handling as the URL: any failure leaves factory null for the later sources.
                factory = (String) initCtx.lookup("java:comp/env/system/context/factory");
            } catch (NameNotFoundException ex) {
                // ignore
            } catch (Exception ex) {
                // ignore
            }

            try {
                // Only the two settings are read from it, so it is released here.
                initCtx.close();
            } catch (Exception ex) {
                // ignore
            }
        }

        // System properties are consulted only for values the container did not supply; a
        // SecurityException from getProperty is printed and leaves the value null.
        if (url == null) {
            try {
                url = System.getProperty("com.talnemex.system.context.url");
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
        if (factory == null) {
            try {
                factory = System.getProperty("com.talnemex.system.context.factory");
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
        // After this step factory is never null, so init(url, factory) takes the NamingManager
        // branch with this class name rather than the direct-construction branch.
        if (factory == null) {
            factory = "com.talnemex.naming.LoadableContextFactory";
        }

        init(url, factory);
    }

    /**
     * Default initialization.
     */
    public void init(String url) throws NamingException
    {
        // Passing null for the factory selects the branch that constructs LoadableContextFactory
        // directly instead of going through NamingManager.
        init(url, null);
    }

    public void init(String url, String factory) throws NamingException
    {
        logger.info("init() url :  " + url + " factory : " + factory);
        // Only the keys put below enter the environment; with a null URL the factory receives no
        // PROVIDER_URL at all.
        Hashtable env = new Hashtable(10);

        if (url != null) {
            env.put(Context.PROVIDER_URL, url);
        }

        // A null factory builds LoadableContextFactory directly; otherwise NamingManager resolves
        // the factory from INITIAL_CONTEXT_FACTORY and asks it for the context, and any failure
        // propagates as NamingException.
        if (factory == null) { // if null use our factory by default
            ctx = (new LoadableContextFactory()).getInitialContext(env);
        } else {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
            ctx = NamingManager.getInitialContext(env);
        }
    }


    // -----------------------------------------------------
    // Standard utilities.
    // -----------------------------------------------------

    public int getInt(String name)
    {
        // Unbound names read as 0.
        return getInt(name, 0);
    }

    /**
     * Only NameNotFoundException yields the default; a value of another type fails the cast with
     * ClassCastException, a null binding fails unboxing with NullPointerException, and other
     * naming errors become SystemRuntimeException. Example: a name bound to Integer 5 returns 5,
     * and an unbound name with def 3 returns 3.
     */
    public int getInt(String name, int def)
    {
        try {
            return ((Integer) lookup(name)).intValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public long getLong(String name)
    {
        return getLong(name, 0L);
    }

    /**
     * The bound object must be exactly a Long; an Integer under the name fails the cast rather
     * than widening.
     */
    public long getLong(String name, long def)
    {
        try {
            return ((Long) lookup(name)).longValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public short getShort(String name)
    {
        return getShort(name, (short) 0);
    }

    public short getShort(String name, short def)
    {
        try {
            return ((Short) lookup(name)).shortValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public byte getByte(String name)
    {
        return getByte(name, (byte) 0);
    }

    public byte getByte(String name, byte def)
    {
        try {
            return ((Byte) lookup(name)).byteValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public char getChar(String name)
    {
        // Unbound names read as the NUL character.
        return getChar(name, '\0');
    }

    public char getChar(String name, char def)
    {
        try {
            return ((Character) lookup(name)).charValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public float getFloat(String name)
    {
        return getFloat(name, 0.0f);
    }

    public float getFloat(String name, float def)
    {
        try {
            return ((Float) lookup(name)).floatValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public double getDouble(String name)
    {
        return getDouble(name, 0.0);
    }

    public double getDouble(String name, double def)
    {
        try {
            return ((Double) lookup(name)).doubleValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public boolean getBoolean(String name)
    {
        return getBoolean(name, false);
    }

    /**
     * A bound String "true" fails the cast; only a Boolean object is accepted.
     */
    public boolean getBoolean(String name, boolean def)
    {
        try {
            return ((Boolean) lookup(name)).booleanValue();
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public String getString(String name)
    {
        return getString(name, null);
    }

    /**
     * Unlike the primitive getters, a null binding comes back as null instead of failing, while a
     * non-String value still fails the cast.
     */
    public String getString(String name, String def)
    {
        try {
            return (String) lookup(name);
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public Object getObject(String name)
    {
        return getObject(name, null);
    }

    /**
     * No cast is applied, so any bound object, including a subcontext, is returned as it is.
     */
    public Object getObject(String name, Object def)
    {
        try {
            return lookup(name);
        } catch (NameNotFoundException ex) {
            return def;
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    /**
     * rebind overwrites an existing binding, so setters succeed whether or not the name is already
     * bound; any NamingException becomes SystemRuntimeException.
     */
    public void setInt(String name, int value)
    {
        try {
            rebind(name, new Integer(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setLong(String name, long value)
    {
        try {
            rebind(name, new Long(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setShort(String name, short value)
    {
        try {
            rebind(name, new Short(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setByte(String name, byte value)
    {
        try {
            rebind(name, new Byte(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setChar(String name, char value)
    {
        try {
            rebind(name, new Character(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setFloat(String name, float value)
    {
        try {
            rebind(name, new Float(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setDouble(String name, double value)
    {
        try {
            rebind(name, new Double(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setBoolean(String name, boolean value)
    {
        try {
            rebind(name, new Boolean(value));
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setString(String name, String value)
    {
        try {
            // A null value is handed straight to rebind; whether it is accepted depends on the
            // delegate context.
            rebind(name, value);
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }

    public void setObject(String name, Object value)
    {
        try {
            rebind(name, value);
        } catch (NamingException ex) {
            throw new SystemRuntimeException(ex);
        }
    }


    // -----------------------------------------------------
    // Context implementation.
    // -----------------------------------------------------

    public Object lookup(Name name) throws NamingException
    {
        // Each Context method from here on forwards unchanged to ctx, so names resolve relative to
        // the context init produced and NamingExceptions pass through unwrapped.
        return ctx.lookup(name);
    }

    public Object lookup(String name) throws NamingException
    {
        return ctx.lookup(name);
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        ctx.bind(name, obj);
    }

    public void bind(String name, Object obj) throws NamingException
    {
        ctx.bind(name, obj);
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        ctx.rebind(name, obj);
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        ctx.rebind(name, obj);
    }

    public void unbind(Name name) throws NamingException
    {
        ctx.unbind(name);
    }

    public void unbind(String name) throws NamingException
    {
        ctx.unbind(name);
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        ctx.rename(oldName, newName);
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        ctx.rename(oldName, newName);
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        return ctx.list(name);
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        return ctx.list(name);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        return ctx.listBindings(name);
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        return ctx.listBindings(name);
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        ctx.destroySubcontext(name);
    }

    public void destroySubcontext(String name) throws NamingException
    {
        ctx.destroySubcontext(name);
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        return ctx.createSubcontext(name);
    }

    public Context createSubcontext(String name) throws NamingException
    {
        return ctx.createSubcontext(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return ctx.lookupLink(name);
    }

    public Object lookupLink(String name) throws NamingException
    {
        return ctx.lookupLink(name);
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        return ctx.getNameParser(name);
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        return ctx.getNameParser(name);
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        return ctx.composeName(name, prefix);
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        return ctx.composeName(name, prefix);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        return ctx.addToEnvironment(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        return ctx.removeFromEnvironment(propName);
    }

    public Hashtable getEnvironment() throws NamingException
    {
        return ctx.getEnvironment();
    }

    public void close() throws NamingException
    {
        // Closes the delegate shared by every user of the singleton; instance and ctx themselves
        // are left as they are.
        ctx.close();
    }

    public String getNameInNamespace() throws NamingException
    {
        return ctx.getNameInNamespace();
    }


    /**
     * Simple holder whose string form is that of the wrapped table.
     */
    public static class TestClass
    {
        private Hashtable table;

        public TestClass(Hashtable table)
        {
            this.table = table;
        }

        public String toString()
        {
            // Throws NullPointerException if the holder was built with a null table.
            return table.toString();
        }
    }

    /**
     * Dumps the whole system context to standard output.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println("<initial-context>");
        // Getting the singleton here runs the whole init lookup chain, so the dump shows whatever
        // context the container, system properties or fallback produced.
        dumpContext(getInstance(), "    ");
        System.out.println("</initial-context>");
    }

    /**
     * Recursively dump the given context.
     */
    private static void dumpContext(Context ctx, String indent) throws NamingException
    {
        // Listing the empty name enumerates this context's own bindings.
        NamingEnumeration en = ctx.listBindings("");
        while (en.hasMore()) {
            Binding binding = (Binding) en.next();
            String name = binding.getName();
            Object value = binding.getObject();

            // Nested contexts are recursed into with four more spaces of indent, so output depth
            // follows the depth of the tree.
            if (value instanceof Context) {
                System.out.println(indent + "<context name=" + name + ">");
                dumpContext((Context) value, indent + "    ");
                System.out.println(indent + "</context>");
            } else {
                // Names and values are written without quotes or escaping, so the output only
                // looks like XML. A binding whose object is null prints value=null.
                System.out.println(indent + "<entry name=" + name + " value=" + value + " />");
            }
        }
    }


}
