package com.talnemex.naming;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains a collection of static methods for parsing the xml files
 * with java.names.
 */
public class LoadableContextUtils {

    /**
     * Returns all the element nodes.
     */
    static List findAllElements(Element parent) {
        // Only direct children are scanned, not deeper descendants, and text and comment nodes are
        // skipped. The child count is only an upper bound for the list size.
        NodeList nodeList = parent.getChildNodes();
        List list = new ArrayList(nodeList.getLength());

        for(int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                list.add(node);
            }
        }

        return list;
    }
         

    /**
     * Finds all the element nodes with a specific tag name.
     * @param parent the Element whose children we iterate over
     * @param tagName the tag name to find
     */
    static List findElements(Element parent, String tagName) {
        NodeList nodeList = parent.getChildNodes();
        List list = new ArrayList(nodeList.getLength());

        for(int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // getNodeName is the qualified tag name, so the match is exact and case-sensitive, and
            // a prefixed element such as x:entry only matches "x:entry".
            if( (node.getNodeType() == Node.ELEMENT_NODE) &&
                (node.getNodeName().equals(tagName)) ) {
                list.add(node);
            }
        }

        return list;
    }
    
    /**
     * Finds element nodes with one of the tagNames specified, or, if
     * isInverse is set, those with none of them. A null tagNames
     * matches all element nodes.
     */
    static List findElements(Element parent, 
                             String[] tagNames,
                             boolean isInverse) {
        NodeList nodeList = parent.getChildNodes();
        List list = new ArrayList(nodeList.getLength());
        
        for(int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String name = node.getNodeName();
            
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                if(tagNames != null) {
                    if(isInverse) {                    
                        // add all the nodes which are not specified in tagNames
                        
                        // check to see if this node's name is not included
                        boolean isInverseNode= true;
                        // With an empty tagNames array every element is kept here, while the
                        // non-inverse branch below keeps none.
                        for(int j= 0; j < tagNames.length; j++) {
                            if(name.equals(tagNames[j])) {
                                isInverseNode= false;
                                break; // out of for-loop
                            } // end if
                        } // end for

                        if(isInverseNode) {
                            list.add(node);
                        } // end if                    
                    } else {
                        // add all the nodes that are specified in tagNames
                        for(int j = 0; j < tagNames.length; j++) {
                            if(name.equals(tagNames[j])) {
                                list.add(node);
                                break; // out of for-loop
                            } // end if
                        } // end for
                    }
                } else {
                    // add all element nodes in the parent Element
                    list.add(node);
                } // end if
            } // end if
        } // end for

        return list;
    } // end method findElements().
        

    static String getAttribute(Element element, String name) {
        return getAttribute(element, name, null, null);
    }

    static String getAttribute(Element element, String name, String def) {
        return getAttribute(element, name, null, def);
    }

    static String getAttribute(Element element, 
                               String name,
                               Map defaults,
                               String def) {
        
        // A present attribute wins even when its value is empty. The defaults map is used only
        // when the attribute is absent, and a key mapped to null returns null, not def.
        Attr attr = element.getAttributeNode(name);
        if(attr != null) {
            return attr.getValue();
        } else {
            if( defaults == null) {
                return def;
            } else {
                if(defaults.containsKey(name)) {
                    return (String) defaults.get(name);
                } else {
                    return def;
                }
            }
        } // end if
    } // end method getAttribute()

    static boolean getBooleanAttribute(Element element, String name) {
        return getBooleanAttribute(element, name, null, false);
    }
         
    static boolean getBooleanAttribute(Element element, 
                                       String name, 
                                       boolean def) {
        return getBooleanAttribute(element, name, null, def);
    }

    static boolean getBooleanAttribute(Element element, 
                                       String name,
                                       Map defaults,
                                       boolean def) {
        Attr attr = element.getAttributeNode(name);
        if(attr != null) {
            // Only the exact lowercase value "true" gives true. "TRUE", "yes" or an empty value
            // give false, and a present attribute never falls back to def or defaults.
            return "true".equals(attr.getValue());
        } else {
            if(defaults == null) {
                return def;
            } else {
                if(defaults.containsKey(name)) {
                    // A defaults entry counts as true only when it is the String "true". Any other
                    // value, including a Boolean, gives false rather than def.
                    return "true".equals(defaults.get(name));
                } else {
                    return def;
                }
            } // end if
        } // end if
    } // end method getBooleanAttribute().
         
        
    static boolean hasAttribute(Element element, String name) {
        Attr attr = element.getAttributeNode(name);
        return attr != null;
    }

    static Method getBeanPropertyWriteMethod(PropertyDescriptor[] props, 
                                             String name) {
        // Returns the write method of the first descriptor with this exact name. Returns null when
        // no descriptor matches or the property is read-only.
        for(int i = 0; i < props.length; i++) {
            if(props[i].getName().equals(name)) {
                return props[i].getWriteMethod();
            }
        }

        return null;
    }
        

    /**
     * Convenience methods.
     */
    static NamingException newNamingException(Throwable e) {
        // The exception has no message, and the cause is reachable only through getRootCause.
        NamingException ne = new NamingException();
        ne.setRootCause(e);
        return ne;
    }

    static NamingException newNamingException(String msg) {
        return new NamingException(msg);
    }

    static NamingException newNamingException(String msg, Throwable e) {
        NamingException ne = new NamingException(msg);
        ne.setRootCause(e);
        return ne;
    }


} // end class LoadableContextUtils.
