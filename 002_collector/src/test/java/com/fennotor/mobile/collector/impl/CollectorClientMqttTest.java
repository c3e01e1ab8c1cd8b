/*
 * Runs the collector client against an in-memory Moquette broker on a free loopback port, with a
 * plain Paho client subscribed to watch what arrives. Setup points the collector at the broker
 * through a system property. Teardown shuts the collector down before stopping the broker, then
 * clears the property. The tests cover publishing to per-type topics, reconnecting after the
 * broker restarts, and the exceptions thrown before initialisation or when no broker answers.
 */
package com.fennotor.mobile.collector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fennotor.mobile.collector.CollectorClient;
import com.fennotor.mobile.collector.CollectorConfig;
import com.fennotor.mobile.collector.CollectorFactory;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The collector client against a real MQTT broker (Moquette) on loopback.
 */
public class CollectorClientMqttTest {

    /**
     * Received payloads are queued so the test thread can wait for them with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final CollectorConfig config = new CollectorConfig();
    /**
     * Kept as a field so the reconnect test can restart a broker with identical settings on the
     * same port.
     */
    private final Properties properties = new Properties();
    private Server broker;
    private MqttClient subscriber;

    @Before
    public void startBroker() throws Exception {
        int port = freePort();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        // Only the plain TCP listener is wanted: websockets, persistence and telemetry are
        // switched off, and anonymous clients are allowed so no credentials are needed.
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        String url = "tcp://127.0.0.1:" + port;
        // Must be set before CollectorFactory.getInstance(config) so the client connects to this
        // broker.
        System.setProperty(CollectorClientMqtt.BROKER_URL_PROPERTY, url);
        subscriber = new MqttClient(url, "collector-test", new MemoryPersistence());
        subscriber.connect();
        // The serial number becomes the last segment of the topics, 1234 here.
        config.serialNumber = 1234;
    }

    @After
    public void stopBroker() throws Exception {
        // Runs even after a test has already shut the factory down, so a second shutdown must be
        // harmless.
        CollectorFactory.shutdown();
        subscriber.disconnect();
        subscriber.close();
        broker.stopServer();
        System.clearProperty(CollectorClientMqtt.BROKER_URL_PROPERTY);
    }

    /** A loopback port nobody listens on. */
    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at the end of the try so the
        // broker can bind to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void publishesDerivedAndFeatureDataUnderDomainTypeAndSerial() throws Exception {
        String derived = CollectorClientMqtt.DOMAIN + ".derived.1234";
        String feature = CollectorClientMqtt.DOMAIN + ".feature.1234";
        // Both topics use QoS 0, and each listener records the topic with the payload so the order
        // of derived then feature can be asserted.
        subscriber.subscribe(new String[]{derived, feature}, new int[]{0, 0},
                new IMqttMessageListener[]{
                        (topic, message) -> received.add(topic + " " + new String(message.getPayload())),
                        (topic, message) -> received.add(topic + " " + new String(message.getPayload()))});

        CollectorClient client = CollectorFactory.getInstance(config);
        assertSame(client, CollectorFactory.getInstance());
        assertTrue(client.uploadDerivedData("derived data"));
        assertTrue(client.uploadFeatureData("feature data"));

        // poll returns null after five seconds, which fails the assert instead of hanging.
        assertEquals(derived + " derived data", received.poll(5, TimeUnit.SECONDS));
        assertEquals(feature + " feature data", received.poll(5, TimeUnit.SECONDS));
        CollectorFactory.shutdown();
        // After shutdown the no-argument getInstance has no client and throws.
        assertThrows(CollectorClientException.class, CollectorFactory::getInstance);
    }

    @Test
    public void featureUploadReconnectsAfterTheBrokerDropped() throws Exception {
        CollectorClient client = CollectorFactory.getInstance(config);
        broker.stopServer();
        // Waits until the subscriber has noticed the drop before reconnecting it.
        while (subscriber.isConnected()) {
            Thread.sleep(50);
        }
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        subscriber.connect();
        String feature = CollectorClientMqtt.DOMAIN + ".feature.1234";
        subscriber.subscribe(feature, (topic, message) -> received.add(new String(message.getPayload())));

        // The client's old connection died with the first broker, so this upload succeeding shows
        // the client reconnected on its own.
        assertTrue(client.uploadFeatureData("feature data"));
        assertEquals("feature data", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void getInstanceBeforeInitAndBrokerDownThrow() throws Exception {
        assertThrows(CollectorClientException.class, CollectorFactory::getInstance);
        // Points at a port with no listener, so initialisation fails, and the failed attempt
        // leaves no instance behind for the no-argument call.
        System.setProperty(CollectorClientMqtt.BROKER_URL_PROPERTY, "tcp://127.0.0.1:" + freePort());
        assertThrows(CollectorClientException.class, () -> CollectorFactory.getInstance(config));
        assertThrows(CollectorClientException.class, CollectorFactory::getInstance);
    }
}
