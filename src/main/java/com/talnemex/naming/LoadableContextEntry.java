/*
 * Builds the object for one naming-context entry from a DOM element that describes it: a literal
 * value, a reference to another bound name, a constructor, bean, method call, array or explicit
 * null, followed by optional init actions (call, put, add). Building happens in the constructor,
 * or on the first getObject when "lazy" is set; loadEntryObject does it once under the object lock
 * and then drops the element and context. loadInstance is the recursive core: parameters,
 * properties, array elements, call targets and action values are nested elements that it parses
 * again, with String as the default type. resolveClass turns type text into classes, and
 * expandValue substitutes references inside value text.
 */
package com.talnemex.naming;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Element;

/**
 * This class represents a object entry loaded by LoadableContext
 */
public class LoadableContextEntry extends LoadableContextUtils
{
    /**
     * The built object, or the object wrapped by the one-argument constructor; it stays null until
     * a described entry is built.
     */
    private Object entryObject = null;
    /**
     * Non-null means the entry is still waiting to be built; only the element constructor sets it.
     */
    private volatile Element entryElement = null;
    /**
     * Used to resolve ref attributes and %{...} expansions while building; it is not needed after
     * that.
     */
    private Context initCtx = null;
    /**
     * Taken from the "read-only" attribute; the object-wrapping constructor leaves it false.
     */
    private boolean readonly;

    /**
     * Wraps a ready object; with no element pending, getObject returns it as is.
     */
    public LoadableContextEntry(Object obj)
    {
        entryObject = obj;
    }
    
    /**
     * With "lazy" set, errors in the description surface on the first getObject rather than here.
     */
    public LoadableContextEntry(Element element, Map defaults, Context initCtx) throws NamingException
    {
        entryElement = element;
        this.initCtx = initCtx;
        readonly = getBooleanAttribute(element, "read-only", defaults, false);
        if (getBooleanAttribute(element, "lazy", defaults, false)) {
            return;
        }
        // Non-lazy entries are built now, so a bad description makes the constructor throw.
        loadEntryObject(element);
    }

    public Object getObject() throws NamingException {
        // Unsynchronized check; loadEntryObject checks again under the lock, so concurrent first
        // calls build the object once. The element is released once built, so a null object
        // is not built again, and being volatile, a released element shows the built object.
        if (entryElement != null) {
            loadEntryObject(entryElement);
        }
        return entryObject;
    }

    public boolean isReadOnly() {
        return readonly;
    }
    
    /**
     * If loadInstance throws, entryElement is not cleared, so a later getObject tries the build
     * again.
     */
    private synchronized void loadEntryObject(Element element) throws NamingException {
        if (entryElement == null) {
            return;
        }
        // A top-level entry is a String unless its element carries a type attribute.
        entryObject = loadInstance(element, String.class);
        entryElement = null;
        initCtx = null;
    }

    /**
     * Precedence is value, then ref, then the first instantiation child, then the public no-arg
     * constructor; a value or ref combined with an instantiation child is rejected.
     */
    private Object loadInstance(Element element, Class typeClass) throws NamingException {
        if (hasAttribute(element, "type")) {
            typeClass = resolveClass(getAttribute(element, "type"));
        }
        // Only the first matching child is used; any further ones are ignored.
        List instElems = findElements(element, new String[] { "new", "bean", "array", "call", "null" }, false);
        Element instElem = (instElems.isEmpty() ? null : (Element) instElems.get(0));
        Object obj = null;
        if (hasAttribute(element, "value")) {
            if (hasAttribute(element, "ref")) {
                throw newNamingException("The ref attribute cannot be specified when value is specified");
            }
            if (instElem != null) {
                throw newNamingException("No instantiation elements allowed when value is specified");
            }
            // References are expanded before conversion, so type="int" value="${port}" parses the
            // system property's text.
            String value = expandValue(getAttribute(element, "value"), initCtx);
            // Primitive and wrapper types both yield the boxed wrapper object. A numeric parse
            // failure escapes as a NumberFormatException, not a NamingException.
            if (typeClass.equals(String.class)) { 
                obj = value;
            }
            else if (typeClass.equals(Integer.TYPE) || typeClass.equals(Integer.class)) {
                obj = Integer.valueOf(value);
            }
            else if (typeClass.equals(Long.TYPE) || typeClass.equals(Long.class)) {
                obj = Long.valueOf(value);
            }
            else if (typeClass.equals(Short.TYPE) || typeClass.equals(Short.class)) {
                obj = Short.valueOf(value);
            }
            else if (typeClass.equals(Byte.TYPE) || typeClass.equals(Byte.class)) {
                obj = Byte.valueOf(value);
            }
            else if (typeClass.equals(Character.TYPE) || typeClass.equals(Character.class)) {
                // Only the first character is kept; an empty value makes charAt throw.
                obj = new Character(value.charAt(0));
            }
            else if (typeClass.equals(Float.TYPE) || typeClass.equals(Float.class)) {
                obj = Float.valueOf(value);
            }
            else if (typeClass.equals(Double.TYPE) || typeClass.equals(Double.class)) {
                obj = Double.valueOf(value);
            }
            else if (typeClass.equals(Boolean.TYPE) || typeClass.equals(Boolean.class)) {
                obj = Boolean.valueOf(value);
            }
            else if (typeClass.equals(Date.class)) {
                try {
                    // Without a format attribute, SimpleDateFormat uses the default pattern of the
                    // default locale.
                    SimpleDateFormat sdf = (hasAttribute(element, "format") ? new SimpleDateFormat(getAttribute(element, "format")) : new SimpleDateFormat());
                    obj = sdf.parse(value);
                }
                catch (ParseException ex) {
                    throw newNamingException("Failed to parse date '" + value + "' using format '" + getAttribute(element, "format") + "'");
                }
            }
            else {
                // Any other type needs a public constructor taking one String, e.g.
                // type="java.math.BigDecimal" value="1.5".
                try {
                    Constructor cons = typeClass.getConstructor(String.class);
                    obj = cons.newInstance(value);
                }
                catch (Exception ex) {
                    throw newNamingException("Unable to instantiate " + typeClass.getName() + " using value=" + value, ex);
                }
            }
        }
        else if (hasAttribute(element, "ref")) {
            if (instElem != null) {
                throw newNamingException("No instantiation elements allowed when attribute \"value\" is specified");
            }
            String ref = getAttribute(element, "ref");
            // The lookup goes through the context given to the constructor.
            obj = initCtx.lookup(ref);
            // The bound object must be an instance of the declared type; a subclass is accepted,
            // and so is a name bound to null.
            if (obj != null && !typeClass.isAssignableFrom(obj.getClass())) {
                throw newNamingException("Object referenced by name: " + ref + " not compatible with " + typeClass.getName());
            }
        }
        else {
            if (instElem == null) {
                try {
                    // With nothing else given, the default String type yields an empty string.
                    obj = typeClass.newInstance();
                }
                catch (Exception ex) {
                    throw newNamingException("Failed to instantiate " + typeClass.getName() + " using default constructor", ex);
                }
            }
            else {
                String tag = instElem.getTagName();
                if (tag.equals("new")) {
                    obj = loadByConstructor(instElem, typeClass);
                }
                else if (tag.equals("bean")) {
                    obj = loadByBean(instElem, typeClass);
                }
                else if (tag.equals("call")) {
                    obj = loadByCall(instElem, typeClass);
                }
                else if (tag.equals("array")) {
                    // The element's type must be an array class, e.g. type="int[]", whose
                    // component type is used for each array element.
                    if (!typeClass.isArray()) {
                        throw newNamingException(typeClass.getName() + " is not an array type");
                    }
                    obj = loadArray(instElem, typeClass.getComponentType());
                }
                else if (tag.equals("null")) {
                    obj = null;
                }
                else {
                    throw newNamingException("Invalid tag " + tag);
                }
            }
        }
        // Only the first init child runs; it applies to whatever was built above, referenced
        // objects included.
        List initElems = findElements(element, "init");
        if (initElems.size() > 0) {
            obj = doInitActions((Element) initElems.get(0), obj);
        }
        return obj;
    }
    
    /**
     * Collects elements into a list by index and then copies them into a real array. Example: two
     * elements without an index followed by index="5" give the list [a, b, null, null, null, f]
     * and an array of length 6.
     */
    private Object loadArray(Element element, Class typeClass) throws NamingException {
        if (hasAttribute(element, "type")) {
            Class clz = resolveClass(getAttribute(element, "type"));
            // The type attribute may narrow the component type to a subclass, never widen it.
            if (typeClass.isAssignableFrom(clz)) {
                typeClass = clz;
            }
            else {
                throw newNamingException("Class " + clz.getName() + " is not compatible with " + typeClass.getName());
            }
        }
        // Zero means no size attribute was given; the array then ends at the highest index used.
        int fixedSize = 0;
        if (hasAttribute(element, "size")) {
            try {
                fixedSize = Integer.parseInt(getAttribute(element, "size"));
            }
            catch (Exception ex) {
                throw newNamingException("Invalid array size=" + getAttribute(element, "size"), ex);
            }
            if (fixedSize <= 0) {
                throw newNamingException("Invalid array size=" + getAttribute(element, "size"));
            }
        }
        List<Object> objList = new ArrayList<Object>(fixedSize > 0 ? fixedSize : 20);
        List elemList = findElements(element, "element");
        for (Iterator itr = elemList.iterator(); itr.hasNext();) {
            Element elem = (Element) itr.next();
            int idx = 0;
            if (hasAttribute(elem, "index")) {
                try {
                    idx = Integer.parseInt(getAttribute(elem, "index"));
                }
                catch (Exception ex) {
                    throw newNamingException("Invalid array index=" + getAttribute(elem, "index"), ex);
                }
            }
            else {
                // An element without an index goes in the slot after the current last one.
                idx = objList.size();
            }
            // With a fixed size, an index at or past it is rejected; without one, any non-negative
            // index grows the array.
            if ((fixedSize > 0 && idx >= fixedSize) || idx < 0) {
                throw newNamingException("Array index out of bound = " + idx);
            }
            // A repeated index overwrites the earlier element, so the last one wins.
            if (idx < objList.size()) {
                objList.set(idx, loadInstance(elem, typeClass));
            }
            else {
                while (idx > objList.size()) {
                    objList.add(null);
                }
                objList.add(loadInstance(elem, typeClass));
            }
        }
                        
        // With size="10" and three elements, the array still has length 10 and the rest keep
        // default values.
        Object arrObj = Array.newInstance(typeClass, (fixedSize > 0 ? fixedSize : objList.size()));
        for (int i = 0; i < objList.size(); i++) {
            Object obj = objList.get(i);
            // Nulls are skipped because Array.set with null on a primitive array throws; such
            // slots keep their zero default.
            if (obj != null) {
                Array.set(arrObj, i, obj);
            }
        }
        return arrObj;
    }
    
    /**
     * Each parameter's type comes from its type attribute (String by default), and its value is
     * built by loadInstance as that type. getConstructor needs a public constructor whose declared
     * types match exactly, e.g. a parameter with type="int" value="8080" matches a constructor
     * taking int.
     */
    private Object loadByConstructor(Element element, Class typeClass) throws NamingException {
        if (hasAttribute(element, "class")) {
            Class clz = resolveClass(getAttribute(element, "class"));
            if (typeClass.isAssignableFrom(clz)) {
                typeClass = clz;
            }
            else {
                throw newNamingException("Class " + clz.getName() + " is not compatible with " + typeClass.getName());
            }
        }
        List paramElems = findElements(element, "parameter");
        Class[] parameterTypes = new Class[paramElems.size()];
        Object[] params = new Object[paramElems.size()];
        for (int i = 0; i < paramElems.size(); i++) {
            Element elem = (Element) paramElems.get(i);
            Class clz = (hasAttribute(elem, "type") ? resolveClass(getAttribute(elem, "type"))
                    : String.class);
            parameterTypes[i] = clz;
            params[i] = loadInstance(elem, clz);
        }
        Object obj = null;
        try {
            // No parameter elements means the public no-arg constructor.
            if (parameterTypes.length == 0) {
                obj = typeClass.newInstance();
            }
            else {
                Constructor cons = typeClass.getConstructor(parameterTypes);
                obj = cons.newInstance(params);
            }
        }
        catch (Exception ex) {
            // The underlying exception is not attached to this NamingException.
            throw newNamingException("Failed to invoke constructor for class " + typeClass.getName());
        }
        return obj;
    }

    private Object loadByCall(Element element, Class typeClass) throws NamingException {
        // The entry's current object is passed as the default target; callMethod uses it only when
        // the element gives no ref, class or target.
        return callMethod(element, entryObject, typeClass);
    }
    
    /**
     * Creates the bean with its public no-arg constructor, then sets each named property through
     * the write method found by introspection.
     */
    private Object loadByBean(Element element, Class typeClass) throws NamingException {
        if (hasAttribute(element, "class")) {
            Class clz = resolveClass(getAttribute(element, "class"));
            if (typeClass.isAssignableFrom(clz)) {
                typeClass = clz;
            }
            else {
                throw newNamingException("Bean class " + clz.getName() + " not compatible with " + typeClass.getName());
            }
        }
        Object beanObj = null;
        try {
            beanObj = typeClass.newInstance();
        }
        catch (Exception ex) {
            throw newNamingException("Unable to instantiate bean " + typeClass.getName());
        }
        PropertyDescriptor[] propDescs = null;
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(typeClass);
            propDescs = beanInfo.getPropertyDescriptors();
        }
        catch (IntrospectionException ex) {
            throw newNamingException("Failed to introspect bean " + typeClass.getName());
        }
        List propElems = findElements(element, "property");
        for (int i = 0; i < propElems.size(); i++) {
            Element propElem = (Element) propElems.get(i);
            String propName = getAttribute(propElem, "name");
            // Property elements without a name are skipped, as are properties for which no write
            // method is found.
            if (propName == null) {
                continue;
            }
            Method writeMethod = getBeanPropertyWriteMethod(propDescs, propName);
            if (writeMethod != null) {
                // The value defaults to String, so a setter taking int needs type="int" on the
                // property element or the invoke fails.
                Object propObj = loadInstance(propElem, String.class);
                try {
                    writeMethod.invoke(beanObj, new Object[] { propObj });
                }
                catch (Exception ex) {
                    throw newNamingException("Failed to set property " + propName + " for bean " + typeClass.getName(), ex);
                }
            }
        }
        
        return beanObj;
    }
    
    /**
     * Actions run in document order on the same object, which is returned unchanged; results of
     * call actions are discarded.
     */
    private Object doInitActions(Element initElem, Object obj) throws NamingException {
        List actionElems = findElements(initElem, new String[] { "call", "put", "add" }, false);
        for (int i = 0; i < actionElems.size(); i++) {
            Element actionElem = (Element) actionElems.get(i);
            String tag = actionElem.getTagName();
            if (tag.equals("call")) {
                // A null return class means the call's return type is not checked.
                doActionCall(actionElem, obj, null);
            }
            else if (tag.equals("put")) {
                doActionPut(actionElem, obj);
            }
            else if (tag.equals("add")) {
                doActionAdd(actionElem, obj);
            }
        }
        return obj;
    }
    
    private Object doActionCall(Element actionElem, Object obj, Class retClass) throws NamingException {
        return callMethod(actionElem, obj, retClass);
    }
    
    private Object doActionPut(Element actionElem, Object obj) throws NamingException {
        // The key is the raw "key" attribute text, and the value is built from the action element
        // itself.
        if (obj instanceof Map) {
            Map mapObj = (Map) obj;
            Object v = loadInstance(actionElem, String.class);
            String k = getAttribute(actionElem, "key");
            mapObj.put(k, v);
        }
        else {
            throw newNamingException("Cannot perform \"put\" action for instance of class " + obj.getClass().getName());
        }
        return obj;
    }

    private Object doActionAdd(Element actionElem, Object obj) throws NamingException {
        // The value is built from the action element, by default as a String.
        if (obj instanceof Collection) {
            Collection collectionObj = (Collection) obj;
            Object v = loadInstance(actionElem, String.class);
            collectionObj.add(v);
        }
        else {
            throw newNamingException("Cannot perform \"add\" action for instance of class " + obj.getClass().getName());
        }
        return obj;
    }
    
    /**
     * The target is chosen in this order: a bound object (ref), a class (class), a built target
     * element, and finally the given object. The method is then found by its public name and the
     * declared parameter types, its return type is checked, and only afterwards are the parameter
     * values built and the method invoked.
     */
    private Object callMethod(Element element, Object selfObj, Class retType) throws NamingException {
        List targetElems = findElements(element, "target");
        Element targetElem = (targetElems.size() > 0 ? (Element) targetElems.get(0) : null);
        Class clz = null;
        if (hasAttribute(element, "ref")) {
            if (hasAttribute(element, "class")) {
                throw newNamingException("The ref and class attributes cannot be specified togther in factory/invoke tag");
            }
            if (targetElem != null) {
                throw newNamingException("The ref attribute cannot be specified when the <target> tag is specified");
            }
            // The method is looked up on the runtime class of the bound object.
            selfObj = initCtx.lookup(getAttribute(element, "ref"));
            clz = selfObj.getClass();
        }
        else if (hasAttribute(element, "class")) {
            if (targetElem != null) {
                throw newNamingException("The class attribute cannot be specified when the <target> tag is specified");
            }
            clz = resolveClass(getAttribute(element, "class"));
            // With a class, a static method is called with no receiver; a non-static one gets a
            // fresh instance below.
            selfObj = null;
        }
        else if (targetElem != null) {
            // A target without a type attribute is a String, like any other element.
            selfObj = loadInstance(targetElem, String.class);
            clz = selfObj.getClass();
        }
        else if (selfObj != null) {
            clz = selfObj.getClass();
        }
        else {
            throw newNamingException("Invalid call: no target is specified");
        }
        
        List paramElems = findElements(element, "parameter");
        Class[] parameterTypes = new Class[paramElems.size()];
        for (int i = 0; i < paramElems.size(); i++) {
            Element paramElem = (Element) paramElems.get(i);
            parameterTypes[i] = (hasAttribute(paramElem, "type") ? resolveClass(getAttribute(paramElem, "type"))
                    : String.class);
        }
            
        Method meth = null;
        try {
            // getMethod finds public methods only, including inherited ones.
            meth = clz.getMethod(getAttribute(element, "method"), parameterTypes);
        }
        catch (NoSuchMethodException ex) {
            throw newNamingException("No such method: " + getAttribute(element, "method") + " for class " + clz.getName());
        }
        // The check uses the declared return type, so a method returning int matches only when the
        // expected type is int itself.
        if (retType != null && !retType.isAssignableFrom(meth.getReturnType())) {
            throw newNamingException("Return type of method " + meth.getName() + " is not compatible with " + retType.getName());
        }
        if (selfObj == null && !Modifier.isStatic(meth.getModifiers())) {
            // instantiate the target class for a non-static method call
            try {
                selfObj = clz.newInstance();
            }
            catch (Exception ex) {
                throw newNamingException("Failed to instantiate " + clz.getName(), ex);
            }
        }
        // Parameter values are built only after the method is found, so a missing method fails
        // before any parameter objects or lookups are made.
        Object[] params = new Object[paramElems.size()];
        for (int i = 0; i < paramElems.size(); i++) {
            Element paramElem = (Element) paramElems.get(i);
            params[i] = loadInstance(paramElem, parameterTypes[i]);
        }
        Object obj = null;
        try {
            obj = meth.invoke(selfObj, params);
        }
        catch (Exception ex) {
            throw newNamingException("Failed to invoke method " + meth.getName(), ex);
        }
        return obj;
    }
    
   
    /**
     * Strips one trailing "[]", resolves the rest, and turns it back into an array class, e.g.
     * "int[]" gives int, then int[]. Only one level is handled, so "String[][]" fails to resolve.
     */
    private static Class resolveClass(String typeAttr) throws NamingException {
        boolean isArray = false;
        Class typeClass = null;
        if (typeAttr.endsWith("[]")) {
            isArray = true;
            typeAttr = typeAttr.substring(0, typeAttr.length() - 2);
        }
        if (typeAttr.equals("String") || typeAttr.equals("java.lang.String")) {
            typeClass = String.class;
        }
        else if (typeAttr.equals("int")) {
            typeClass = Integer.TYPE;
        }
        else if (typeAttr.equals("long")) {
            typeClass = Long.TYPE;
        }
        else if (typeAttr.equals("short")) {
            typeClass = Short.TYPE;
        }
        else if (typeAttr.equals("boolean")) {
            typeClass = Boolean.TYPE;
        }
        else if (typeAttr.equals("byte")) {
            typeClass = Byte.TYPE;
        }
        else if (typeAttr.equals("char")) {
            typeClass = Character.TYPE;
        }
        else if (typeAttr.equals("float")) {
            typeClass = Float.TYPE;
        }
        else if (typeAttr.equals("double")) {
            typeClass = Double.TYPE;
        }
        else if (typeAttr.equals("Date") || typeAttr.equals("java.util.Date")) {
            typeClass = Date.class;
        }
        else if (typeAttr.indexOf('.') == -1) {
            try {
                typeClass = Class.forName("java.lang." + typeAttr);
            }
            catch (Exception ex) {
                try {
                    typeClass = Class.forName("java.util." + typeAttr);
                }
                catch (Exception ex1) { }
            }
        }
        if (typeClass == null) {
            try {                
                // Anything still unresolved goes to the thread's context class loader, and a miss
                // is reported with the name as written.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                typeClass = loader.loadClass(typeAttr);
            }
            catch (ClassNotFoundException ex) {
                throw newNamingException("Class not found: " + typeAttr, ex);
            }
        }
        if (isArray) {
            // Getting the class of a zero-length array is a way to obtain the array class for a
            // component type.
            Object arrObj = Array.newInstance(typeClass, 0);
            typeClass = arrObj.getClass();
        }
        return typeClass;
    }
    
    /**
     * Finds the first '$', '#' or '%'; when a '{' follows and a '}' comes later, the key between
     * them is replaced by a system property ($), a lookup in the given context (%) or a lookup in
     * a new InitialContext (#). For example, "${user.home}/data" with user.home=/home/x becomes
     * "/home/x/data".
     */
    private static String expandValue(String value, Context ctx) {
        // expands ${...}, #{...} and %{...} references; replaced text is not expanded again
        int pos = 0;
        int len = value.length();
        char c = 0;
        for (; pos < len; pos++) {
            c = value.charAt(pos);
            if (c == '$' || c == '#' || c == '%') break;
        }
        if (pos + 1 < len) {
            if (value.charAt(pos + 1) == '{') {
                int epos = value.indexOf('}', pos + 1);
                // The '{' sits at pos + 1, so a found '}' is always further on; this rejects only
                // the case where no '}' exists.
                if (epos > pos + 1) {
                    String keyStr = value.substring(pos + 2, epos);

                    // do property/bindding reference expansion - left to right
                    String repl = null;
                    // An empty key such as "${}" is left in the text unchanged.
                    if (!keyStr.equals("")) {
                        switch (c) {
                        case '$':
                            repl = System.getProperty(keyStr);
                            break;
                        
                        case '@':
                            try {
                                repl = ctx.getEnvironment().get(keyStr).toString();
                            }
                            catch (Exception ex) {
                                repl = null;
                            }
                            break;
                        case '%':
                            try {
                                // An unbound name or a null binding throws here, which leaves repl
                                // null and keeps the reference text.
                                repl = ctx.lookup(keyStr).toString();
                            }
                            catch (Exception ex) {
                                repl = null;
                            }
                            break;
                        case '#':
                            try {
                                repl = new InitialContext().lookup(keyStr).toString();
                            }
                            catch (Exception ex) {
                                repl = null;
                            }
                            break;
                        }
                    }
                    String head, tail;
                    // An unresolved reference is kept verbatim, braces included.
                    if (repl != null) {
                        head = value.substring(0, pos) + repl;
                        tail = value.substring(epos + 1);
                    }
                    else {
                        head = value.substring(0, epos + 1);
                        tail = value.substring(epos + 1);
                    }
                    // Each call handles one reference, so "a${x}b%{y}c" takes three calls to fully
                    // process.
                    return head + expandValue(tail, ctx);
                    
                }
            }
        }
        // no more expansion
        return value;    
    }    

}
