/*
 * Forwards MBean server operations to the connection in server, switching the calling thread's
 * context class loader for the length of each call. Every public method first saves the thread's
 * current context loader and installs the one from getClassLoader. It then forwards its arguments
 * to server and puts the saved loader back in a finally block. Methods that MBeanServerConnection
 * also declares catch IOException, print its stack trace, and then return null or false, or just
 * return for void methods. Methods that only MBeanServer offers cast server instead and let every
 * exception reach the caller. server must be assigned before any method runs.
 */
package com.adventnet.adaptors.clients;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Subclasses supply the connection in server and the loader from getClassLoader. The methods here
 * add no state of their own beyond the thread's context loader, which they restore before
 * returning.
 */
public abstract class AbstractJMXConnector extends AbstractClient
{
  /**
   * Starts as null, and every method dereferences it without a check, so a call made before a
   * subclass assigns it fails with NullPointerException. The cast-based methods further need the
   * object to be an MBeanServer.
   */
  protected MBeanServerConnection server = null;
  /**
   * Called once per public method, after the caller's loader is saved and before the try. If it
   * throws, the thread's loader has not yet changed; if it returns null, the context loader is
   * null for the duration of the call.
   */
  protected abstract ClassLoader getClassLoader();

  public void unregisterMBean(ObjectName name) throws  javax.management.InstanceNotFoundException,javax.management.MBeanRegistrationException
  {
    // The saved loader is what the finally block restores. For example, if the caller runs with
    // loader L1 and getClassLoader returns L2, the forwarded call runs under L2 and the caller
    // sees L1 again on return or on any exception.
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    // Class loading during the forwarded call that goes through the thread's context loader now
    // resolves through the subclass's loader rather than the caller's.
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
        server.unregisterMBean(name);
    }
    catch(IOException ioe)
    {
      // An IOException from the connection stops here after its trace is printed. The caller gets
      // a normal return, so it cannot tell a failed unregister from a successful one.
      ioe.printStackTrace();
    }
    finally {
        // This runs on success, on a caught IOException and on any JMX exception that propagates,
        // so the caller's loader is never left replaced.
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Forwards one Attribute. The declared JMX exceptions pass through unchanged, while an
   * IOException is printed and the method returns as if the set had succeeded.
   */
  public void setAttribute(ObjectName name, Attribute attribute) throws javax.management.InstanceNotFoundException,
    javax.management.AttributeNotFoundException, javax.management.InvalidAttributeValueException,
    javax.management.MBeanException, javax.management.ReflectionException {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
         server.setAttribute(name, attribute);
    } catch(IOException ioe) {
            ioe.printStackTrace();
    } finally {
        Thread.currentThread().setContextClassLoader(current);
    }
    }

   /**
    * Returns the AttributeList that the server reports as actually set, which may hold fewer
    * entries than were passed in. On an IOException the result is null rather than an empty list.
    */
   public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws javax.management.InstanceNotFoundException,javax.management.ReflectionException {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.setAttributes(name, attributes);
     }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
       // This line is reached only after the catch has handled an IOException, because a
       // successful call returns from inside the try.
       return null;
   }

  /**
   * Removes a listener object registered on name. InstanceNotFoundException and
   * ListenerNotFoundException propagate, while an IOException is printed and swallowed.
   */
  public void removeNotificationListener(ObjectName name, NotificationListener listener) throws javax.management.InstanceNotFoundException,javax.management.ListenerNotFoundException {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
            server.removeNotificationListener(name, listener);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
   }

  /**
   * This overload identifies the listener by its ObjectName rather than by an object reference,
   * and Java picks it by the static type of the second argument.
   */
  public void removeNotificationListener(ObjectName name , ObjectName listener) throws javax.management.InstanceNotFoundException,javax.management.ListenerNotFoundException {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
         server.removeNotificationListener(name,listener );
    }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
   }

  /**
   * Registration here is a two-step sequence run under the switched loader: the agent first
   * instantiates className and then registers that object.
   */
  public ObjectInstance registerMBean(String className ,ObjectName name) throws javax.management.InstanceAlreadyExistsException,javax.management.MBeanRegistrationException,
  javax.management.NotCompliantMBeanException, javax.management.ReflectionException, javax.management.MBeanException
  {
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
         // registerMBean, instantiate and deserialize exist only on MBeanServer, not on
         // MBeanServerConnection, so these methods need server to be an MBeanServer at run time;
         // any other connection fails with ClassCastException. These MBeanServer methods declare
         // no IOException, so there is no catch and every exception reaches the caller. The agent
         // makes the instance of className that is registered.
         return ((MBeanServer)server).registerMBean(((MBeanServer)server).instantiate(className), name);
    }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Registers an object the caller already built, under objectName. Because nothing is caught,
   * NotCompliantMBeanException and the other registration exceptions reach the caller directly.
   */
  public ObjectInstance registerMBean(Object object, ObjectName objectName) throws javax.management.InstanceAlreadyExistsException,
      javax.management.MBeanRegistrationException, javax.management.NotCompliantMBeanException
  {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
      // The cast to MBeanServer is needed here for the same reason given in the other
      // registerMBean overload.
      return ((MBeanServer)server).registerMBean(object, objectName);
    } finally {
      Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Returns the set of ObjectInstance matches, which is null only after an IOException. A null
   * name or query is passed through unchanged to the server.
   */
  public Set queryMBeans(ObjectName name,QueryExp query)
    {
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            return server.queryMBeans(name, query);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        // A null result distinguishes a transport failure from an empty result set, since an empty
        // match still returns a Set from the server.
        return null;
    }

  /**
   * Works like queryMBeans but yields ObjectName values, and it also returns null on an
   * IOException.
   */
  public Set queryNames(ObjectName name,QueryExp query)
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
        return server.queryNames(name, query);
    }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        return null;
  }

  /**
   * Returns the server's answer or false. Because an IOException also yields false, that value
   * alone does not prove the MBean is absent.
   */
  public boolean isRegistered(ObjectName name)
  {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
       return server.isRegistered(name);
    }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        // Reached only through the IOException path.
        return false;
  }

  /**
   * An unknown name propagates as InstanceNotFoundException, while an IOException is printed and
   * reported as false.
   */
  public boolean isInstanceOf(ObjectName name, String className) throws javax.management.InstanceNotFoundException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.isInstanceOf(name, className);
     }
     catch(IOException ioe)
     {
         ioe.printStackTrace();
     }
     finally {
            Thread.currentThread().setContextClassLoader(current);
     }
     return false;
  }

  /**
   * params and signature are matched by position, so signature[i] names the type of params[i]. The
   * result is whatever the operation returns, or null after an IOException, which looks the same
   * as an operation that returned null.
   */
  public Object invoke(ObjectName name, String actionName, Object[] params,String[] signature)throws
    javax.management.InstanceNotFoundException, javax.management.MBeanException, javax.management.ReflectionException {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
       return server.invoke(name, actionName, params, signature);
    }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        // A void MBean operation and a caught IOException both leave the caller with null here.
        return null;
    }

  /**
   * Uses the agent's class loader repository to find className and calls the constructor that
   * matches signature. The cast limits it to a server that is an MBeanServer.
   */
  public Object instantiate(String className, Object[] params, String[] signature) throws javax.management.ReflectionException,javax.management.MBeanException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
     return ((MBeanServer)server).instantiate(className,params, signature);
    } finally {
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Loads className through the class loader MBean registered as loaderName, so
   * InstanceNotFoundException is thrown when no MBean has that name.
   */
  public Object instantiate(String className, ObjectName loaderName) throws javax.management.ReflectionException,javax.management.MBeanException, javax.management.InstanceNotFoundException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
       return ((MBeanServer)server).instantiate(className, loaderName);
    } finally {
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Combines the two forms above: the class comes from the loaderName MBean and the constructor is
   * chosen by signature.
   */
  public Object instantiate(String className, ObjectName loaderName, Object params[], String signature[]) throws
    javax.management.ReflectionException, javax.management.MBeanException, javax.management.InstanceNotFoundException
    {
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return ((MBeanServer)server).instantiate(className, loaderName,params, signature);
     }
     finally {
            Thread.currentThread().setContextClassLoader(current);
     }
   }

  /**
   * Uses the no-argument constructor, found through the agent's class loader repository, like the
   * call nested inside the first registerMBean.
   */
  public Object instantiate(String className)throws javax.management.ReflectionException,javax.management.MBeanException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return ((MBeanServer)server).instantiate(className);
     }
     finally {
            Thread.currentThread().setContextClassLoader(current);
     }
  }

  /**
   * Returns the name and class of a registered MBean, or null after an IOException.
   */
  public ObjectInstance getObjectInstance(ObjectName name) throws javax.management.InstanceNotFoundException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.getObjectInstance(name);
     }
     catch(IOException ioe)
     {
         ioe.printStackTrace();
     }
     finally {
            Thread.currentThread().setContextClassLoader(current);
     }
     return null;
  }

  /**
   * The MBeanInfo describes the attributes, operations and notifications the MBean exposes. As
   * with the other connection calls, an IOException turns into a null result.
   */
  public MBeanInfo getMBeanInfo(ObjectName name) throws   javax.management.InstanceNotFoundException,
      javax.management.IntrospectionException,
      javax.management.ReflectionException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.getMBeanInfo(name);
     }
    catch(IOException ioe)
    {
        ioe.printStackTrace();
    }
    finally {
            Thread.currentThread().setContextClassLoader(current);
    }
    return null;
  }

  /**
   * Returns Integer rather than int so that an IOException can be reported as null. A caller that
   * unboxes the result must check for null first.
   */
  public Integer getMBeanCount()
  {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try {
       return server.getMBeanCount();
    }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
      finally {
            Thread.currentThread().setContextClassLoader(current);
      }
      // A plain int return type could not carry this null.
      return null;
  }

  /**
   * Returns the domain the agent applies to ObjectNames given without one, or null after an
   * IOException.
   */
  public String getDefaultDomain()
  {
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.getDefaultDomain();
     }
      catch(IOException ioe)
      {
            ioe.printStackTrace();
      }
   finally{
         Thread.currentThread().setContextClassLoader(current);
    }
     return null;
  }

  /**
   * Reads several attributes in one call. The returned list holds only those the server could
   * read, so missing names do not throw here, and an IOException gives null.
   */
  public AttributeList getAttributes(ObjectName name, String[] attributes) throws javax.management.InstanceNotFoundException,javax.management.ReflectionException
  {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.getAttributes(name, attributes);
     }
    catch(IOException ioe)
    {
        ioe.printStackTrace();
    }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
    return null;
  }

  /**
   * Unlike getAttributes, a single missing attribute throws AttributeNotFoundException. The null
   * return is kept for an IOException, though an attribute whose value is null also returns null.
   */
  public Object getAttribute(ObjectName name, String attribute) throws
      javax.management.MBeanException,javax.management.AttributeNotFoundException,javax.management.InstanceNotFoundException,javax.management.ReflectionException
  {
   ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.getAttribute(name, attribute);
     }
     catch(IOException ioe) {
        ioe.printStackTrace();
    }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
    // Reached only after the IOException catch.
    return null;
  }

  /**
   * Builds an ObjectInputStream over data that resolves classes with the class loader of the MBean
   * named objectName. Like the other cast methods, it lets every exception through.
   */
  public ObjectInputStream deserialize(ObjectName objectName, byte[] data) throws
      javax.management.InstanceNotFoundException,
      javax.management.OperationsException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return ((MBeanServer)server).deserialize(objectName, data);
     }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * This overload resolves classes through the loader that loaded className, found via the agent's
   * class loader repository.
   */
  public ObjectInputStream deserialize(String className, byte[] data) throws javax.management.OperationsException,
    javax.management.ReflectionException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return ((MBeanServer)server).deserialize(className, data);
     }
     finally {
            Thread.currentThread().setContextClassLoader(current);
     }
   }

  /**
   * Resolves classes through the loader that loaded className, where that class is looked up by
   * the class loader MBean named objectName.
   */
  public ObjectInputStream deserialize(String className, ObjectName objectName, byte[] data) throws
      javax.management.InstanceNotFoundException,
      javax.management.OperationsException,
      javax.management.ReflectionException
  {
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return ((MBeanServer)server).deserialize(className, objectName, data);
     }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
  }

  /**
   * Unlike registerMBean, this asks the connection to create and register the MBean in one step,
   * so it works on any MBeanServerConnection, not only an MBeanServer. An IOException yields null
   * instead of an ObjectInstance.
   */
  public ObjectInstance createMBean(String className, ObjectName name) throws javax.management.ReflectionException,
  javax.management.InstanceAlreadyExistsException,javax.management.MBeanRegistrationException,
  javax.management.MBeanException,javax.management.NotCompliantMBeanException
  {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.createMBean(className,name);
     }
    catch(IOException ioe)
    {
        ioe.printStackTrace();
    }
    finally {
        Thread.currentThread().setContextClassLoader(current);
    }
    return null;
  }

  /**
   * Creates the MBean through the constructor that signature selects, matching params by position,
   * and returns null after an IOException.
   */
  public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws
      javax.management.ReflectionException,javax.management.InstanceAlreadyExistsException,javax.management.MBeanRegistrationException,
      javax.management.MBeanException,javax.management.NotCompliantMBeanException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.createMBean(className, name, params, signature);
     }
    catch(IOException ioe)
    {
        ioe.printStackTrace();
    }
    finally {
      Thread.currentThread().setContextClassLoader(current);
    }
    return null;
  }

  /**
   * Loads className through the class loader MBean loaderName. InstanceNotFoundException means
   * that loader MBean is not registered.
   */
  public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws
      javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException,
      javax.management.MBeanException, javax.management.NotCompliantMBeanException, javax.management.InstanceNotFoundException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
     Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.createMBean(className, name, loaderName);
     }
     catch(IOException ioe)
      {
       ioe.printStackTrace();
      }
     finally
     {
            Thread.currentThread().setContextClassLoader(current);
      }
       return null;
  }

  /**
   * Combines a loader MBean with an explicit constructor signature and keeps the same
   * null-on-IOException result as the other createMBean overloads.
   */
  public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws
      javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException,
      javax.management.MBeanException, javax.management.NotCompliantMBeanException, javax.management.InstanceNotFoundException
  {
     ClassLoader current = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClassLoader());
    try
     {
         return server.createMBean(className, name, loaderName, params, signature);
     }
    catch(IOException ioe)
    {
             ioe.printStackTrace();
    }
     finally {
        Thread.currentThread().setContextClassLoader(current);
     }
    return null;
  }

  /**
   * The filter and handback are passed with each registration. An IOException leaves the caller
   * believing the listener was added, since the method returns normally.
   */
  public void addNotificationListener(ObjectName name,NotificationListener listener,NotificationFilter filter,Object handback) throws javax.management.InstanceNotFoundException
   {
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getClassLoader());
    try
    {
        server.addNotificationListener(name, listener, filter, handback);
    }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
  }

  /**
   * Registers an MBean named listener, rather than a listener object, as the receiver of name's
   * notifications. It is otherwise handled exactly like the overload above.
   */
  public void addNotificationListener(ObjectName name,ObjectName listener,NotificationFilter filter,Object handback) throws
      javax.management.InstanceNotFoundException
      {
            ClassLoader current = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            server.addNotificationListener(name ,listener,filter,handback);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
                    Thread.currentThread().setContextClassLoader(current);
        }
      }
  }
