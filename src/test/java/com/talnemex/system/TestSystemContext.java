/*
 * JUnit test that reads two bindings through the SystemContext singleton and prints their class
 * and string form. It asserts nothing; it fails only if the singleton cannot be built or a name is
 * unbound, because getObject then returns null and the getClass call throws.
 */
package com.talnemex.system;

import junit.framework.TestCase;

public class TestSystemContext extends TestCase
{
    private SystemContext systemContext = null;

    protected void setUp() throws Exception
    {
        super.setUp();
        systemContext = SystemContext.getInstance();
    }

    protected void tearDown() throws Exception
    {
        systemContext = null;
        super.tearDown();
    }


    public void testGetObject()
    {
        String name = "oa/db/url";
        Object actualReturn = systemContext.getObject(name);
        System.out.println(" object class name : " + actualReturn.getClass().getName());
        System.out.println(" object toString() : " + actualReturn.toString());

        name = "oa/sysDb/url";
        actualReturn = systemContext.getObject(name);
        System.out.println(" object class name : " + actualReturn.getClass().getName());
        System.out.println(" object toString() : " + actualReturn.toString());
    }

}
