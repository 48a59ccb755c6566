package com.talnemex.naming;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JNDI Context over an in-memory tree: each level is a LoadableContext whose bindings map holds
 * either LoadableContextEntry values or nested LoadableContext instances. The tree is filled from
 * XML files and changed afterwards through the Context methods.
 */
public class LoadableContext
    extends LoadableContextUtils
    implements Context
{
  static Logger logger =  Logger.getLogger("com.talnemex.naming.LoadableContext");
    private Hashtable environment;
	private Map bindings = new HashMap(100); // name -> LoadableContextEntry | LoadableContext
    private boolean readonly;
	private DocumentBuilderFactory documentBuilderFactory = null;
    /**
      The NameParser that will be returned by getNameParser()
     */
    private static final NameParser nameParser = new NameParser()
	{
		public Name parse(String name)
			throws NamingException
		{
			return new CompositeName(name);
		}
	};

    public LoadableContext()
	{
    }

	/**
	 Creates a LoadableContext using a locations.
	 */
    public LoadableContext(String locations)
		throws NamingException
	{
		loadMultiple(locations);
	}

    /**
     Creates a LoadableContext using specified environment.
	 <p>
	 The env argument contains keys with property names (as defined
	 in Context and the JNDI specification). The Context.PROVIDER_URL
	 property holds the locations to load.
     */
    public LoadableContext(Hashtable env)
		throws NamingException
	{
		// A null env leaves the environment null and loads nothing.
		if (env != null)
		{
			// clone it since caller can change it
			environment = (Hashtable)env.clone();
			// The value is a comma-separated list of locations, read by loadMultiple.
			String locations = (String)env.get(Context.PROVIDER_URL);
			loadMultiple(locations);
		}
    }

	/**
		Load one or multiple contexts where locations
		is specified as csv.
	 */
	private void loadMultiple(String locations)
		throws NamingException
	{
		if (locations == null)
		{
			return;
		}
		logger.debug(" locations : " +  locations);
		// StringTokenizer drops empty tokens, so "a.xml,,b.xml" loads two files. They load in list
		// order, and the duplicate policy of later files applies to bindings made by earlier ones.
		StringTokenizer st = new StringTokenizer(locations, ",");
		while(st.hasMoreTokens()) 
		{
			String location = st.nextToken();
			logger.debug(" location : " +  location);

			while(location.startsWith(" ")) location = location.substring(1); 
			location = location.trim();

			load(location);
		}
	}

	/**
	 * Loads (adds) context entries from an XML file at the given location.
	 * 
	 * @param location the location of the context XML bindings file
	 * @throws NamingException thrown if the context XML could not be parsed
	 */
	public void load(String location)
		throws NamingException
	{
		if (location == null)
		{
			return;
		}
		String resolvedLocation = resolveLocation(location, null);
		logger.debug("resolvedLocation : " +  resolvedLocation);
        InputSource is = new InputSource(resolvedLocation);
        load(is);
	}

	/**
	 * Loads (adds) JNDI tree context entries from an DOM {@link InputSource}.
	 * 
	 * @param is the input source from which the context bindings are XML dom
	 * @throws NamingException thrown if the context XML could not be parsed
	 */
	public void load(InputSource is)
		throws NamingException
	{
		// The factory is made once per context and reused by includes; subcontexts receive the
		// same instance from createContext.
		if (documentBuilderFactory == null)
		{
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// external entities are not resolved
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
		}
		
		try
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			Element rootElement = document.getDocumentElement();
			
			// Load the defaults and bindings of the root element
			loadInitialContext(rootElement, is);
		}
		catch (IOException e)
		{
			throw newNamingException(e);
		}
		catch (SAXException e)
		{
			// @TODO validate
			throw newNamingException(e);
		}
		catch (ParserConfigurationException e)
		{
			throw newNamingException(e);
		}
	}

	/**
	 * Loads the defaults and bindings from the root element. 
	 */
	private void loadInitialContext(Element rootElement, InputSource is)
		throws NamingException
	{
		// Defaults belong to one file. All default elements are read before any binding, so where
		// they sit in the file does not matter, and a later attribute with the same name wins.
		// Included files start with their own empty defaults.
		Map defaults = new HashMap(10);
		NodeList nodes = rootElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i ++)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{ 
				logger.debug("loadInitialContext() node.name() : " + node.getNodeName());
				logger.debug("loadInitialContext() node.getNodeValue() : " + node.getNodeValue());
				if ("default".equals(nodeName))
				{
					loadDefaults((Element)node, rootElement, is, defaults);
				}
			}
		}
		
		loadContext(rootElement, is, defaults, this);
	}

	/**
	 * Loads all of the default values into the default map.
	 */
	private void loadDefaults(Element node, Element rootElement, InputSource is, Map defaults)
		throws NamingException
	{
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i ++)
		{
			Node attrNode = attributes.item(i);
			logger.debug("defaults key=" + attrNode.getNodeName() +
				" value=" + attrNode.getNodeValue());
			defaults.put(attrNode.getNodeName(), attrNode.getNodeValue());
		}
	}

	/**
	 * Loads a single context.
	 */
	private void loadContext(Element context, InputSource is, Map defaults, Context initCtx)
		throws NamingException
	{
		// Each loadContext call sets the flag again from the current element, so for the root the
		// last file loaded decides.
		readonly = getBooleanAttribute(context, "read-only", defaults, false);		
		NodeList nodes = context.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i ++)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{ 
				if ("include".equals(nodeName))
				{
					// Included bindings go into the context whose element holds the include, and
					// they are added at that point in document order.
					loadInclude((Element)node, context, is, defaults);		
				}
				else if ("entry".equals(nodeName))
				{
					loadEntry((Element)node, context, is, defaults, initCtx);
				}
				else if ("context".equals(nodeName))
				{
					loadSubcontext((Element)node, context, is, defaults, initCtx);
				}
				else if ("link".equals(nodeName))
				{
					loadLink((Element)node, context, is, defaults, initCtx);
				}
			}
		}
	}

	/**
	 * Loads the included context file.
	 * <p>
     * If the path cannot be found a warning will be issued, but
     * not a fatal error.
	 */
    private void loadInclude(Element element, Element context, InputSource is, Map defaults)
		throws NamingException
	{
		String impath = getAttribute(element, "location");
		
        // compute the absolute path
		try
        {
            // Relative include paths are resolved against the system id of the including file, not
            // the working directory.
            impath = resolveLocation(impath, is.getSystemId());
            load(impath);
		}
        catch (NamingException e)
        {
			// @todo how are error messages reported and logged otherwise?
            String reason="System context not found for include=" + impath;
            // dont print the duplicate error info
            if(!(e instanceof ConfigurationException))
                reason += " with exception " + e.getExplanation();
            // A failed include is reported and skipped, and loading of the rest of the file goes
            // on. A ConfigurationException already names the location, so its explanation is not
            // added again.
            System.out.println("Warning: " + reason);
        }
	}

	/**
	 *
	 * Loads an entry.
	 */
    private void loadEntry(Element element, Element context, InputSource is, Map defaults, Context initCtx)
		throws NamingException
    {
        String name = getAttribute(element, "name");
		logger.debug("loadEntry() name :  " + name);
        if(!isValidName(name))
		{
        	throw newNamingException("Invalid entry name: \"" + name + "\"");
        }
        // The policy comes from the element, then the file defaults, then "merge". Any value other
        // than error, discard or merge falls through and overwrites the binding. Under merge, an
        // entry may overwrite an entry but never a context.
        String duplicate = getAttribute(element, "duplicate", defaults, "merge");

        // Check for a duplicate binding
        Object binding = bindings.get(name);
    	if( binding != null )
		{
			if( "error".equals(duplicate))
        	{
        	    throw newNamingException("Duplicate name defined: " + name);
        	}
        	else if("discard".equals(duplicate))
			{
        	    return;
            }
        	else if( "merge".equals(duplicate) && binding instanceof LoadableContext )
			{
        	    throw newNamingException("Replacing a context with an entry using merge option is not allowed; name=" + name);
        	}
        }

		// Add the entry
		bindings.put(name, new LoadableContextEntry(element, defaults, initCtx));
	}

	/**
	 * Loads a sub context node.
	 */
    private void loadSubcontext(Element element, Element context, InputSource is, Map defaults, Context initCtx)
		throws NamingException
    {
		String name = getAttribute(element, "name");
        if(!isValidName(name))
		{
        	throw newNamingException("Invalid context name: \"" + name + "\"");
        }
        String duplicate = getAttribute(element, "duplicate", defaults, "merge");

        // Check for a duplicate binding
        Object binding = bindings.get(name);
    	if( binding != null )
		{
			if( "error".equals(duplicate))
        	{
        	    throw newNamingException("Duplicate name defined: " + name);
        	}
        	else if("discard".equals(duplicate))
			{
        	    return;
            }
        	else if("merge".equals(duplicate) && !(binding instanceof LoadableContext)) 
			{
        	    throw newNamingException("Replacing an entry with a context using merge option is not allowed; name=" + name);
        	}
        }

		// Check for a duplicate context
		LoadableContext sub;
		// A fresh context is built when the policy asks for replace, when nothing is bound, or
		// when an entry sits there under a policy other than error, discard or merge. In every
		// other case the existing context is reused, so repeated context elements with the same
		// name, from one file or several, add to one subcontext. Replacing drops the old subtree.
		if( "replace".equals(duplicate) || binding == null || !(binding instanceof LoadableContext) )
		{
			sub = createContext(environment);
	    	bindings.put(name, sub);
        }
		else
		{
			sub = (LoadableContext)binding;
		}
		// Defaults and the root context are passed down unchanged, so nested entries see the same
		// defaults and the same root.
		sub.loadContext(element, is, defaults, initCtx);
	}

	/**
	 * Loads a link node of the context fragment.
	 */
    private void loadLink(Element element, Element context, InputSource is, Map defaults, Context initCtx)
		throws NamingException
    {
		// @TODO
    }

	/**
	 * Resolves a possibly relative file location against base location and
	 * turns it into an absolute path.
	 */
    private String resolveLocation(String impath, String base)
        throws NamingException
	{
		try
        {
            // if it's a fully formed url we are done
            URL url = new URL(impath);
            return url.toExternalForm();
		}
        // ahh just a plain path 
        catch (MalformedURLException ignore)
        {
        	// not absoute but has a base path -> relative path 
        	if(!impath.startsWith("/") && base != null)
			{
            	// compute the path relative to parent file
           		try
           		{
           		    // A base without '/' makes lastIndexOf return -1, so the prefix is empty and
           		    // the bare path must parse as a URL by itself, or loading fails.
           		    URL url= new URL(base.substring(0, base.lastIndexOf('/')+1) + impath);
            		return url.toExternalForm();
          		}
           		catch (Exception error)
				{
           		    throw new ConfigurationException("Unable to load context from location: "+impath);
           		}
      		}

        	// Class loader resource names take no leading slash, so "/conf/a.xml" is looked up as
        	// "conf/a.xml".
        	while(impath.startsWith("/"))
			{
				impath = impath.substring(1);
			}

		    ClassLoader loader = Thread.currentThread().getContextClassLoader();
	        URL url = loader.getResource(impath);
	        if (url != null)
			{
	            return url.toExternalForm();
	    	}
            throw new ConfigurationException("Unable to load context from location: "+impath);
        }
    }

	/**
	 * Returns true if the name does not contain path seperators or spaces.
	 */
    private static boolean isValidName(String name)
	{
    	// Names from the XML are single atoms; nesting is written with context elements, not with
    	// slashes.
    	return name.indexOf('/') == -1 && name.indexOf(' ') == -1;
    }

	/**
	 * Adds the specified property to to the environment 
	 */
    public Object addToEnvironment(String propName, Object propVal)
		throws NamingException
	{
		if (environment == null)
		{
			environment = new Hashtable();
		}
		return environment.put(propName, propVal);
    }

	/**
	 * Binds the Name name to the object obj. The terminal atomic binding
	 * is stored in this context. Intermediate contexts must exist.
	 */
    public void bind(Name name, Object obj)
		throws NamingException
	{
		LoadableContext ctx = resolveContext(name, 1);
		String atom = name.get(name.size() - 1);
		// A trailing slash such as "a/" parses to a last atom of "", which is rejected. The
		// already-bound check comes before the read-only check.
		if( atom.equals("") )
		{
	        throw new InvalidNameException(name.toString());
        }
		else if( ctx.bindings.containsKey(atom) )
		{
			throw new NameAlreadyBoundException(name.toString());
		}

		// Check for readonly
		checkReadOnly(name, ctx, null);

		// Bind
		ctx.bindings.put(atom, new LoadableContextEntry(obj));
    }

	/**
	 * Binds the name to the object obj. Intermediate contexts must exist.
	 */
    public void bind(String name, Object obj)
		throws NamingException
	{
		bind(nameParser.parse(name), obj);
    }

	/**
	 * closes this context
	 */
    public void close()
		throws NamingException
	{
		// @TODO cleanup
		environment = null;
		bindings = null;
    }

	/**
	 * Composes two names (right left).
	 */
    public String composeName(String name, String prefix)
		throws NamingException
	{
    	return composeName(nameParser.parse(name), nameParser.parse(prefix)).toString();
	}

	/**
	 * Composes two names (right left).
	 */
    public Name composeName(Name name, Name prefix)
		throws NamingException
	{
		// The prefix is cloned so the caller's Name is not changed: prefix "a/b" with name "c"
		// gives "a/b/c".
		Name result = (Name) prefix.clone();
		result.addAll(name);
		return result;
    }

	/*
	 * creates a sub context of the given context and binds the supplied
	 * name to it. All intermediate contexts must exist. Returns the created
	 * context.
	 * 
	 * @param name Name of the subcontext to be created
	 * @return Object The newly created context
	 * @throws NamingException If creation of context unsuccessful
	 */
    public Context createSubcontext(String name)
		throws NamingException
	{
		return createSubcontext(nameParser.parse(name));
	}

    public Context createSubcontext(Name name)
		throws NamingException
	{
		LoadableContext ctx = resolveContext(name, 1);
		String atom = name.get(name.size() - 1);
		if( atom.equals("") )
		{
	        throw new InvalidNameException(name.toString());
        }
		else if( ctx.bindings.containsKey(atom) )
		{
			throw new NameAlreadyBoundException("Cannot create subcontext; name already bound: " + name.toString());
		}

		// Check for readonly
		checkReadOnly(name, ctx, null);

		// Create the subcontext
		LoadableContext subctx = createContext(environment);
		ctx.bindings.put(atom, subctx);
		return subctx;
    }

	/**
	 * destroys the sub context. If an attempt to destroy a non-empty
	 * context or a binding that is not a context occurs, the operation fails.
	 * 
	 * @param name The name of the context to be destroyed
	 * @throws NamingException If the context cannot be destroyed
	 */
    public void destroySubcontext(Name name)
		throws NamingException
	{
		LoadableContext ctx = resolveContext(name, 1);
		String atom = name.get(name.size() - 1);
		Object binding = ctx.bindings.get(atom);
		if( binding == null )
		{
			// An unbound name returns quietly before the read-only check, so a read-only context
			// gives no error here.
			return;
		}

		// Check for readonly
		checkReadOnly(name, ctx, binding);

		if( binding instanceof LoadableContext )
		{
			LoadableContext subctx = (LoadableContext)binding;
			if( subctx.bindings.size() > 0 )
			{
				throw new ContextNotEmptyException(name.toString());
			}
			else
			{
				ctx.bindings.remove(atom);
			}
		}
		else
		{
			throw new NotContextException(name.toString());
		}
    }

    public void destroySubcontext(String name)
		throws NamingException
	{
		destroySubcontext(nameParser.parse(name));
    }

	/*
	 * Gets the environment associated with this context.
    */
    public Hashtable getEnvironment()
		throws NamingException
	{
		if (environment == null)
		{
			return new Hashtable();
		}
		// A copy is returned; changing it does not change the context.
		return (Hashtable) environment.clone();
    }

    public String getNameInNamespace()
		throws NamingException
	{
		// Always the empty string, for the root and for subcontexts alike.
		return "";
	}

    public NameParser getNameParser(String name)
		throws NamingException
	{
		return nameParser;
    }

    public NameParser getNameParser(Name name)
		throws NamingException
	{
		return nameParser;
	}

    /*
     * Lists the contents of this context, returning an enumeration
     * of NameClassPair objects. This implementaion requires that all 
     * intermediate contexts exist and are of type Context. 
    */
    public NamingEnumeration list(Name name)
		throws NamingException
	{      
        LoadableContext ctx = resolveContext(name, 0);      
        // The enumeration iterates the live map. Binding or unbinding in this context while it is
        // in use makes the HashMap iterator throw ConcurrentModificationException.
        return new Names(ctx.bindings.entrySet().iterator());
    }

    public NamingEnumeration list(String name)
		throws NamingException
	{
    	return list(nameParser.parse(name));
	}

	/**
	 * Enumerates the names bound in this context, along with the
	 * objects bound to them. The contents of any subcontexts are not included.
	 * <p>  If a binding is added to or removed from this context,
	 * its effect on an enumeration previously returned is undefined.
	 * 
	 * @param name the name of the context to list
	 * @return an enumeration of the bindings in this context.
	 * Each element of the enumeration is of type Binding.
	 * @throws NamingException if a naming exception is encountered
	 * @see Binding
	 *
     * requires that all intermediate contexts and the target context 
	 * exist and are of type Context.
    */
    public NamingEnumeration listBindings(Name name)
		throws NamingException
	{
        LoadableContext ctx = resolveContext(name, 0);      
        return new Bindings(ctx.bindings.entrySet().iterator());
    }

    public NamingEnumeration listBindings(String name)
		throws NamingException
	{
    	return listBindings(nameParser.parse(name));
	}

	/**
	 * If the mapping for the name is a context, a context sharing its
	 * bindings is returned. Otherwise the object of the bound entry
	 * is returned.
	 * 
	 * @param name the name of the object to look up
	 * @return  the object bound to name
	 * @throws NameNotFoundException if an intermediate context does 
	 * not exist or the target object cannot be found
	 * @throws NamingException if a naming exception is encountered
	 */
    public Object lookup(Name name)
		throws NamingException
    {
		LoadableContext ctx = resolveContext(name, 1);
		int last = name.size() - 1;
		String atom = name.get(last);
		Object binding = ctx.bindings.get(atom);
		if( binding == null )
		{
			NamingException ne = new NameNotFoundException(name + " not found");
			// The resolved part excludes the last atom: for "a/b/c", resolved is "a/b" and
			// remaining is "c".
			ne.setResolvedName(name.getPrefix(last));
            ne.setRemainingName(name.getSuffix(last));
			throw ne;
		}
		else if( binding instanceof LoadableContext )
		{
			return createContext( (LoadableContext) binding );
		}
		else if( binding instanceof LoadableContextEntry )
		{
			LoadableContextEntry entry = (LoadableContextEntry) binding;
			return entry.getObject();
		}
		else
		{
			throw newNamingException("Unknown bindings in context: " + binding);
		}
    }

	/**
	 * Retrieves the named object.
	 * See lookup(Name name) for details.
	 * 
	 * @param name the name of the object to look up
	 * @return the object bound to name
	 * @throws NameNotFoundException if an intermediate context does 
	 * not exist or the target object cannot be found
	 * @throws NamingException if a naming exception is encountered
	 */
    public Object lookup(String name)
		throws NamingException
    {
    	return lookup(nameParser.parse(name));
    }

	/**
	 * Retrieves the named link object.
	 * For a non-link object, this method behaves just like lookup.
	 * 
	 * @param name the name of the object to look up
	 * @return the link object bound to name
	 * @throws NameNotFoundException if an intermediate context does 
	 * not exist or the target link object cannot be found
	 * @throws NamingException if a naming exception is encountered
	 * @see #lookup(String)
	 */
    public Object lookupLink(String name)
		throws NamingException
	{
    	return lookup(name);
    }

	/**
	 * Retrieves the named object, following links except
	 * for the terminal atomic component of the name.
	 * For a non-link object, this method behaves just like lookup.
	 * 
	 * @param name the name of the Object to look up
	 * @return the object bound to name, not following the
	 * terminal link (if any).
	 * @throws NameNotFoundException if an intermediate context does 
	 * not exist or the target object cannot be found
	 * @throws NamingException if a naming exception is encountered
	 */
    public Object lookupLink(Name name)
		throws NamingException
	{
    	return lookup(name);
    }

	/**
	 * Binds name to obj, overwriting any existing binding.
	 * A non-empty context bound to the name cannot be overwritten.
	 * <p>
	 * If you want to see if the rebind succeeded without having your existing
	 * binding overwritten, you must use {@link #lookup(String)} first to check
	 * if the name is already bound.
	 * 
	 * @param name the name to bind
	 * @param obj the object to bind
	 * @throws NameNotFoundException an intermediate context does not exit
	 * @throws NamingException If the existing binding is a non-empty context
	 * or is read only.
	 * @see #bind(String, Object)
	 */
    public void rebind(Name name, Object obj)
		throws NamingException
    {
		LoadableContext ctx = resolveContext(name, 1);
		int last = name.size() - 1;
		String atom = name.get(last);
		if( atom.equals("") )
		{
	        throw new InvalidNameException(name.toString());
        }

		// Check for existing targets
		Object binding = ctx.bindings.get(atom);
		// An empty context may be overwritten by an entry; one with bindings may not. This check
		// comes before the read-only check.
		if (binding instanceof LoadableContext && ((LoadableContext) binding).bindings.size() > 0)
		{
        	throw new ContextNotEmptyException(name + " not empty; cannot rebind it");
		}

		// Check for readonly
		checkReadOnly(name, ctx, binding);

		// Bind
		ctx.bindings.put(atom, new LoadableContextEntry(obj));
    }

    /**
     * Binds name to obj, overwriting any existing binding.
     * See rebind(Name, Object) for more detail.
     */
    public void rebind(String name, Object obj)
		throws NamingException
    {
    	rebind(nameParser.parse(name), obj);
    }

	/**
	 * Removes the environment property with the specified name.
	 * 
	 * @param name the name of the property to remove 
	 * @return the previous value of the property, or null if nonexistent	 
	 * @throws NamingException if a naming exception is encountered
	 */
    public Object removeFromEnvironment(String name)
		throws NamingException
	{
		if( environment != null)
		{
			return environment.remove(name);
        }
		else
		{
			return null;
        }
	}

	/**
	 * Renames an existing binding. After this method is invoked, 
	 * the binding for newName will exist, but the binding for oldName will not.
	 * Intermediate contexts should already exist.
	 * 
	 * @param oldName the original name
	 * @param newName the new name
	 * @throws NameNotFoundException if an intermediate context does not exit
	 * or oldName is not bound
	 * @throws NamingException If the target is a non-empty context or
	 * a binding is read only.
	 */
    public void rename(Name oldName, Name newName)
		throws NamingException
    {
		// Equal names return before any lookup, so renaming a missing or read-only name to itself
		// succeeds.
		if (oldName.equals(newName))
		{
			return;
		}

		// Resolve old name, then its atom and check for readonly
   	 	LoadableContext oldCtx = resolveContext(oldName, 1);
		int oldLast = oldName.size() - 1;
		String oldAtom = oldName.get(oldLast);
		Object oldBinding = oldCtx.bindings.get(oldAtom);
		if( oldBinding == null )
		{
			throw new NameNotFoundException(oldName + " not found; cannot be renamed");
		}
		checkReadOnly(oldName, oldCtx, oldBinding);

		// Resolve new name, then its atom and check for readonly	
   	 	LoadableContext newCtx = resolveContext(newName, 1);
		int newLast = newName.size() - 1;
		String newAtom = newName.get(newLast);
		if( newAtom.equals("") )
		{
	        throw new InvalidNameException(newName.toString());
        }
		Object newBinding = newCtx.bindings.get(newAtom);
		if (newBinding instanceof LoadableContext && ((LoadableContext)newBinding).bindings.size() > 0)
		{
            throw new ContextNotEmptyException(newName + " not empty; cannot be target of rename");
		}
		checkReadOnly(newName, newCtx, newBinding);

		// Rename/overwrite
		oldCtx.bindings.remove(oldAtom);
		newCtx.bindings.put(newAtom, oldBinding);
    }

    public void rename(String oldname, String newname)
		throws NamingException
	{
		rename(nameParser.parse(oldname), nameParser.parse(newname));
    }

	/**
	 * Unbinds the named object. Removes the terminal atomic name in name
	* from this context. Intermediate contexts must exist.
    *
    * This method is idempotent. It succeeds even if the terminal atomic
    * name is not bound in the target context, but throws
    * NameNotFoundException if any of the intermediate contexts do not exist.
	 * 
	 * @param name the name to unbind
	 * @throws NameNotFoundException an intermediate context does not exist
	 */
    public void unbind(Name name)
		throws NamingException
    {
		LoadableContext ctx = resolveContext(name, 1);
		int last = name.size() - 1;
		String atom = name.get(last);

		// Check for existing targets
		Object binding = ctx.bindings.get(atom);
		// Here the read-only check comes before the emptiness check. An unbound atom passes unless
		// the parent context is read-only, and removing it does nothing.
		checkReadOnly(name, ctx, binding);
		if (binding instanceof LoadableContext && ((LoadableContext) binding).bindings.size() > 0)
		{
            throw new ContextNotEmptyException(name + " not empty; cannot unbind it");
		}

		ctx.bindings.remove(atom);
    }

    public void unbind(String name)
		throws NamingException
	{
    	unbind(nameParser.parse(name));
    }

	private LoadableContext resolveContext(Name name, int upTo)
		throws NamingException
	{
		// upTo 1 walks every component but the last and returns the parent of the terminal atom;
		// upTo 0 walks the whole name. For "a/b/c" with upTo 1, last is 2, so "a" and "b" are
		// walked and the context bound at "b" is returned. An empty name gives -1 with upTo 1 and
		// fails, but gives 0 with upTo 0 and returns this context.
		int last = name.size() - upTo;
		if( last < 0 )
		{
			throw new InvalidNameException("Empty name");
		}
		else
		{
			LoadableContext sub = this;
			Object binding = null;
			int idx;
			for(idx = 0; idx < last; idx ++)
			{
				binding = sub.bindings.get(name.get(idx));
				if (binding instanceof LoadableContext)
				{
					sub = (LoadableContext)binding;
				}
				else
				{
					break;
				}
			}
			
			// The loop only ends with idx equal to last when every walked component was a context.
			// After a break, a null binding means the component is missing; anything else is an
			// entry in the middle of the path. For "a/x/c" with x an entry, the resolved name is
			// "a" and the remaining name is "x/c".
			if (idx >= last)
			{
				return sub;
			}
			else if (binding == null)
			{
		        NamingException ne = new NameNotFoundException();
        		ne.setResolvedName(name.getPrefix(idx));
        		ne.setRemainingName(name.getSuffix(idx));
		        throw ne;
			}
			else
			{
		        NamingException ne = new NotContextException();
        		ne.setResolvedName(name.getPrefix(idx));
        		ne.setRemainingName(name.getSuffix(idx));
		        throw ne;
			}
		}
    }

    /**
     Creates a context, sharing the environment
    */
    private LoadableContext createContext(Hashtable env)
	{
		LoadableContext ctx = new LoadableContext();
		ctx.documentBuilderFactory = documentBuilderFactory;
		// Each subcontext gets its own copy of the environment, so addToEnvironment on one leaves
		// the others unchanged.
		ctx.environment = env != null ? (Hashtable)env.clone() : null;
		return ctx;
    }

    /**
     Creates a context, sharing the environment, bindings and read-only flag
    */
    private LoadableContext createContext(LoadableContext ctx)
	{
		LoadableContext sub = new LoadableContext();
		sub.documentBuilderFactory = documentBuilderFactory;
		sub.environment = ctx.environment != null ? (Hashtable)ctx.environment.clone() : null;
		// The returned wrapper holds the same bindings map, not a copy, so binds and unbinds made
		// through it show in this tree and the reverse.
		sub.bindings = ctx.bindings;
		sub.readonly = ctx.readonly;
		return sub;
    }

	private void checkReadOnly(Name name, LoadableContext ctx, Object binding)
		throws NamingException
	{
		// The parent context's flag is checked first, so a read-only context blocks changes to
		// every binding in it. After that, the binding's own flag is checked.
		if (ctx.readonly)
		{
            throw new OperationNotSupportedException("Context of " + name + " is read only.");
		}
		else if( binding == null )
		{
			return;
		}
		else if ((binding instanceof LoadableContext && ((LoadableContext)binding).readonly) ||
			(binding instanceof LoadableContextEntry) && ((LoadableContextEntry)binding).isReadOnly())
		{
			throw new OperationNotSupportedException("Context entry " + name + " is read only.");
		}
	}

	private static class Names
		implements NamingEnumeration
	{
    	private Iterator entries;
    
		public Names(Iterator entries)
		{
			this.entries = entries;
    	}
    
		public boolean hasMoreElements()
		{
			return entries.hasNext();
    	}
    
		public boolean hasMore()
			throws NamingException
		{
        	return hasMoreElements();
    	}
    
		public Object nextElement()
		{
			try
			{
				return next();
			}
			catch (NamingException e)
			{
				// Enumeration.nextElement cannot throw checked exceptions, so the NamingException
				// is wrapped.
				throw new RuntimeException(e.toString());
			}
    	}
    
		public Object next()
			throws NamingException
		{
	        Map.Entry me = (Map.Entry)entries.next();
	        String name = (String)me.getKey();
	        Object binding = me.getValue();
	        if( binding instanceof LoadableContext )
			{
				return new NameClassPair(name, binding.getClass().getName());
        	}
			else if( binding instanceof LoadableContextEntry )
			{
            	Object obj = ((LoadableContextEntry)binding).getObject();
				// For entries, the class reported is that of the object the entry returns, not of
				// the entry itself; a null object reports no class.
				return new NameClassPair(name, obj == null ? null : obj.getClass().getName());
        	}
			else
			{
				throw newNamingException("Unknown bindings in context: " + binding);
	        }
    	}
    
    	public void close()
		{
        }
    }

    private static class Bindings
		implements NamingEnumeration 
	{       
        private Iterator entries;
    
		public Bindings(Iterator entries)
		{            
        	this.entries = entries;
		}
    
		public boolean hasMoreElements()
		{           
        	return entries.hasNext();
		}
    
		public boolean hasMore()
			throws NamingException
		{       
			return hasMoreElements();
        }
    
		public Object nextElement()
		{           
        	try
			{
				return next();
			}
			catch (NamingException e)
			{
				throw new RuntimeException(e.toString());
			}
		}
    
		public Object next()
			throws NamingException
		{       
            Map.Entry me = (Map.Entry)entries.next();
            String name = (String)me.getKey();
            Object binding = me.getValue();
            if( binding instanceof LoadableContext )
			{
				return new Binding(name, binding);
            }
			else if( binding instanceof LoadableContextEntry )
			{
            	Object obj = ((LoadableContextEntry)binding).getObject();
				return new Binding(name, obj);
            }
			else
			{
				throw newNamingException("Unknown binding in context: " + binding);
	        }
		}
    
        public void close()
		{
        }
    }

}
