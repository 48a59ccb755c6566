package com.talnemex.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LoadableContextFactory implements InitialContextFactory {

    /**
     * Creates an context using the specified environment
     * information associated with the method invocation.
     */    
    public Context getInitialContext(Hashtable environment)
        throws NamingException
    {
        // The copy keeps the caller's later changes to the environment out of the new context;
        // null passes through.
        return new LoadableContext(environment == null ? null : (Hashtable) environment.clone());
    }
    
}
