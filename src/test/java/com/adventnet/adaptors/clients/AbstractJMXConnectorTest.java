/*
 * Tests AbstractJMXConnector against a fresh local MBeanServer holding a Probe and an MLet, and
 * against the same agent reached through a JDK RMI connector. The local tests check that each call
 * reaches the agent and that the thread's context class loader is put back afterwards. The remote
 * tests check two things: a closed connection gives null, false or a plain return, and the methods
 * that need the agent itself fail with ClassCastException.
 */
package com.adventnet.adaptors.clients;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.management.*;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbstractJMXConnectorTest
{
  /** The caller's part: a subclass that sets server and gives a class loader of its own. */
  static class Connector extends AbstractJMXConnector
  {
    /**
     * A loader with no URLs of its own is still a distinct object, so assertSame can tell it apart
     * from the caller's context loader.
     */
    final ClassLoader loader = new URLClassLoader(new URL[0], Connector.class.getClassLoader());

    Connector(MBeanServerConnection server) { this.server = server; }

    protected ClassLoader getClassLoader() { return loader; }
  }

  public interface ProbeMBean
  {
    int getValue();
    void setValue(int value);
    /**
     * Not a getter name, so the agent exposes it as an operation, which is reached only through
     * invoke.
     */
    Object loader();
  }

  /** Sends a notification on each set, records those it hears, and reports the context loader. */
  public static class Probe extends NotificationBroadcasterSupport implements ProbeMBean, NotificationListener
  {
    int value;
    final List<Notification> received = new ArrayList<Notification>();

    public int getValue() { return value; }
    /**
     * The new value doubles as the notification's sequence number.
     */
    public void setValue(int value) { this.value = value; sendNotification(new Notification("probe.set", this, value)); }
    /**
     * Invoked on a local agent in the calling thread, this reports whichever context loader the
     * connector installed for the call.
     */
    public Object loader() { return Thread.currentThread().getContextClassLoader(); }
    public void handleNotification(Notification notification, Object handback) { received.add(notification); }
  }

  static final String TIMER = "javax.management.timer.Timer";
  static final String RELATIONS = "javax.management.relation.RelationService";
  /**
   * PURGE and BOOLEAN are the argument and signature for RelationService's one-boolean
   * constructor, which sets its purge flag to true.
   */
  static final Object[] PURGE = {Boolean.TRUE};
  static final String[] BOOLEAN = {"boolean"};

  MBeanServer agent;
  Connector connector;
  Probe probe = new Probe();
  ObjectName probeName, mletName;
  ClassLoader callers;
  JMXConnectorServer host;

  @Before
  public void setUp() throws Exception
  {
    callers = Thread.currentThread().getContextClassLoader();
    // Each test gets its own unshared agent, so names such as test:n=0 never collide between
    // tests.
    agent = MBeanServerFactory.newMBeanServer();
    connector = new Connector(agent);
    probeName = new ObjectName("test:type=Probe");
    mletName = new ObjectName("test:type=MLet");
    agent.registerMBean(probe, probeName);
    // The MLet is a class loader MBean, so its name can serve as the loader argument of the
    // createMBean, instantiate and deserialize variants.
    agent.createMBean("javax.management.loading.MLet", mletName);
  }

  @After
  public void callersLoaderIsBack() throws Exception
  {
    // Only the remote tests set host; stopping it here frees the RMI connector server even if the
    // test failed.
    if (host != null) {
      host.stop();
    }
    // Runs after every test, including those whose calls threw, so each test also checks that the
    // caller's context loader was restored.
    assertSame(callers, Thread.currentThread().getContextClassLoader());
  }

  @Test
  public void looksUpMBeans() throws Exception
  {
    assertTrue(connector.queryNames(new ObjectName("test:*"), null).contains(probeName));
    assertEquals(1, connector.queryMBeans(probeName, null).size());
    assertTrue(connector.isRegistered(probeName));
    assertFalse(connector.isRegistered(new ObjectName("test:type=None")));
    // Compared with the agent's own count because it includes the MBeans the agent registers
    // itself as well as the Probe and MLet.
    assertEquals(agent.getMBeanCount(), connector.getMBeanCount());
    assertEquals("DefaultDomain", connector.getDefaultDomain());
    assertEquals(Probe.class.getName(), connector.getObjectInstance(probeName).getClassName());
    assertEquals(Probe.class.getName(), connector.getMBeanInfo(probeName).getClassName());
    // Probe is a NotificationBroadcaster through NotificationBroadcasterSupport, so the interface
    // check must hold.
    assertTrue(connector.isInstanceOf(probeName, NotificationBroadcaster.class.getName()));
  }

  @Test
  public void readsAndWritesAttributes() throws Exception
  {
    connector.setAttribute(probeName, new Attribute("Value", 7));
    assertEquals(7, connector.getAttribute(probeName, "Value"));
    AttributeList list = new AttributeList();
    list.add(new Attribute("Value", 9));
    // setAttributes returns the attributes it actually set: here the one Value.
    assertEquals(1, connector.setAttributes(probeName, list).size());
    assertEquals(9, ((Attribute) connector.getAttributes(probeName, new String[] {"Value"}).get(0)).getValue());
  }

  @Test
  public void invokeRunsWithTheConnectorsLoaderAndPutsTheCallersBack() throws Exception
  {
    assertSame(connector.loader, connector.invoke(probeName, "loader", null, null));
    assertSame(callers, Thread.currentThread().getContextClassLoader());
  }

  @Test
  public void callersLoaderIsBackWhenTheCallThrows() throws Exception
  {
    // The agent's exception passes through unchanged, and the next line shows the loader was still
    // restored on that path.
    assertThrows(InstanceNotFoundException.class, () -> connector.getAttribute(new ObjectName("test:type=None"), "Value"));
    assertSame(callers, Thread.currentThread().getContextClassLoader());
    assertThrows(ReflectionException.class, () -> connector.registerMBean("no.such.Class", new ObjectName("test:type=None")));
  }

  @Test
  public void createsRegistersAndUnregistersMBeans() throws Exception
  {
    // One name per creation overload; the loop at the end checks each one is registered and then
    // removes it again.
    ObjectName[] names = new ObjectName[6];
    for (int i = 0; i < names.length; i++) {
      names[i] = new ObjectName("test:n=" + i);
    }
    assertEquals(TIMER, connector.createMBean(TIMER, names[0]).getClassName());
    connector.createMBean(RELATIONS, names[1], PURGE, BOOLEAN);
    // Reading PurgeFlag from the agent shows that the constructor argument and signature reached
    // the RelationService.
    assertEquals(true, agent.getAttribute(names[1], "PurgeFlag"));
    assertEquals(TIMER, connector.createMBean(TIMER, names[2], mletName).getClassName());
    connector.createMBean(RELATIONS, names[3], mletName, PURGE, BOOLEAN);
    assertEquals(true, agent.getAttribute(names[3], "PurgeFlag"));
    assertEquals(Probe.class.getName(), connector.registerMBean(new Probe(), names[4]).getClassName());
    assertEquals(TIMER, connector.registerMBean(TIMER, names[5]).getClassName());
    for (ObjectName name : names) {
      assertTrue(agent.isRegistered(name));
      connector.unregisterMBean(name);
      assertFalse(agent.isRegistered(name));
    }
  }

  @Test
  public void instantiatesThroughTheAgent() throws Exception
  {
    assertEquals(TIMER, connector.instantiate(TIMER).getClass().getName());
    assertEquals(TIMER, connector.instantiate(TIMER, mletName).getClass().getName());
    // instantiate only builds the object without registering it, so the purge flag is read from
    // the returned instance itself.
    assertEquals(true, ((javax.management.relation.RelationService) connector.instantiate(RELATIONS, PURGE, BOOLEAN)).getPurgeFlag());
    assertEquals(true, ((javax.management.relation.RelationService) connector.instantiate(RELATIONS, mletName, PURGE, BOOLEAN)).getPurgeFlag());
  }

  @Test
  @SuppressWarnings("deprecation")
  public void deserializesThroughTheAgentsLoaders() throws Exception
  {
    // A serialized ObjectName needs no special class, so the three deserialize forms (by MBean, by
    // class name, by class name and loader) should each read back an equal name.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(probeName);
    out.close();
    byte[] data = bytes.toByteArray();
    assertEquals(probeName, connector.deserialize(probeName, data).readObject());
    assertEquals(probeName, connector.deserialize(TIMER, data).readObject());
    assertEquals(probeName, connector.deserialize(TIMER, mletName, data).readObject());
  }

  @Test
  public void addsAndRemovesNotificationListeners() throws Exception
  {
    Probe listener = new Probe();
    Probe listenerMBean = new Probe();
    ObjectName listenerName = new ObjectName("test:type=Listener");
    agent.registerMBean(listenerMBean, listenerName);
    // One listener is an object and the other an MBean name; the two removals below must match
    // these registrations.
    connector.addNotificationListener(probeName, listener, null, null);
    connector.addNotificationListener(probeName, listenerName, null, null);
    // NotificationBroadcasterSupport without an executor delivers in the sending thread, so the
    // counts can be checked right after without waiting.
    probe.setValue(1);
    connector.removeNotificationListener(probeName, listener);
    connector.removeNotificationListener(probeName, listenerName);
    probe.setValue(2);
    // Only the first set is heard: after both removals, setValue(2) reaches neither listener, so
    // each count stays at 1.
    assertEquals(1, listener.received.size());
    assertEquals(1, listenerMBean.received.size());
  }

  /** A connection to the agent over the JDK's RMI connector on loopback. */
  JMXConnector remote() throws Exception
  {
    // Makes the RMI stubs point at loopback, so the client connects to this host.
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    // No port is given, so a free one is chosen; host is kept so the @After method can stop it.
    host = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), null, agent);
    host.start();
    return JMXConnectorFactory.connect(host.getAddress());
  }

  @Test
  public void closedConnectionGivesNullFalseOrAPlainReturn() throws Exception
  {
    JMXConnector client = remote();
    Connector closed = new Connector(client.getMBeanServerConnection());
    NotificationListener listener = new Probe();
    // The proxy is taken before the close, so every call below goes over a closed connection.
    client.close();
    ObjectName none = new ObjectName("test:type=None");
    closed.unregisterMBean(probeName);
    closed.setAttribute(probeName, new Attribute("Value", 1));
    closed.removeNotificationListener(probeName, none);
    closed.addNotificationListener(probeName, listener, null, null);
    closed.addNotificationListener(probeName, none, null, null);
    // unregisterMBean returned without throwing, yet the Probe is still registered, so the call
    // never reached the agent.
    assertTrue(agent.isRegistered(probeName));
    // Calls that return a value give null when the connection is closed, and the boolean checks
    // below give false.
    assertNull(closed.setAttributes(probeName, new AttributeList()));
    assertNull(closed.queryMBeans(null, null));
    assertNull(closed.queryNames(null, null));
    assertFalse(closed.isRegistered(probeName));
    assertFalse(closed.isInstanceOf(probeName, Probe.class.getName()));
    assertNull(closed.invoke(probeName, "loader", null, null));
    assertNull(closed.getObjectInstance(probeName));
    assertNull(closed.getMBeanInfo(probeName));
    assertNull(closed.getMBeanCount());
    assertNull(closed.getDefaultDomain());
    assertNull(closed.getAttributes(probeName, new String[] {"Value"}));
    assertNull(closed.getAttribute(probeName, "Value"));
    assertNull(closed.createMBean(TIMER, none));
    assertNull(closed.createMBean(RELATIONS, none, PURGE, BOOLEAN));
    assertNull(closed.createMBean(TIMER, none, mletName));
    assertNull(closed.createMBean(RELATIONS, none, mletName, PURGE, BOOLEAN));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void agentOnlyMethodsThrowClassCastOverARemoteConnection() throws Exception
  {
    JMXConnector client = remote();
    // The connection proxy is only an MBeanServerConnection, not the MBeanServer these agent-only
    // methods work with.
    final Connector over = new Connector(client.getMBeanServerConnection());
    // Each call is expected to throw ClassCastException, so the empty array is never read as a
    // stream.
    final byte[] data = new byte[0];
    assertThrows(ClassCastException.class, () -> over.registerMBean(TIMER, probeName));
    assertThrows(ClassCastException.class, () -> over.registerMBean(new Probe(), probeName));
    assertThrows(ClassCastException.class, () -> over.instantiate(TIMER));
    assertThrows(ClassCastException.class, () -> over.instantiate(TIMER, mletName));
    assertThrows(ClassCastException.class, () -> over.instantiate(RELATIONS, PURGE, BOOLEAN));
    assertThrows(ClassCastException.class, () -> over.instantiate(RELATIONS, mletName, PURGE, BOOLEAN));
    assertThrows(ClassCastException.class, () -> over.deserialize(probeName, data));
    assertThrows(ClassCastException.class, () -> over.deserialize(TIMER, data));
    assertThrows(ClassCastException.class, () -> over.deserialize(TIMER, mletName, data));
    client.close();
  }
}
