/*
 * Gives an AbstractJMXConnector subclass a connection, either to the remote agent named by the
 * first argument's JMX service URL or to this JVM's platform MBeanServer, and then prints the
 * MBean count, default domain, java.lang MBean names and VM name through it.
 */
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.adventnet.adaptors.clients.AbstractJMXConnector;

/**
 * Prints a few facts about a JMX agent through an AbstractJMXConnector subclass: the platform
 * MBeanServer of this JVM, or the agent at the JMX service URL given as the first argument.
 */
public class ConnectorExample extends AbstractJMXConnector
{
  protected ClassLoader getClassLoader()
  {
    return ConnectorExample.class.getClassLoader();
  }

  public static void main(String[] args) throws Exception
  {
    ConnectorExample connector = new ConnectorExample();
    connector.server = args.length > 0
        ? JMXConnectorFactory.connect(new JMXServiceURL(args[0])).getMBeanServerConnection()
        : ManagementFactory.getPlatformMBeanServer();
    System.out.println("MBean count: " + connector.getMBeanCount());
    System.out.println("Default domain: " + connector.getDefaultDomain());
    // The pattern has no trailing ",*", so it matches only names whose one key is type:
    // java.lang:type=Runtime matches, but names that also carry a name key do not.
    for (Object name : connector.queryNames(new ObjectName("java.lang:type=*"), null)) {
      System.out.println("  " + name);
    }
    System.out.println("VmName: " + connector.getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName"));
  }
}
