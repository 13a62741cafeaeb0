package com.adventnet.adaptors.clients;

/** The base of the adaptor clients; AbstractJMXConnector is the JMX one. */
public abstract class AbstractClient
{
}
