/*
 * Publishes Base64 upload text to an MQTT broker through the Paho synchronous client. The
 * constructor connects at once, and each upload reconnects if the link has dropped. It then builds
 * a topic from the data kind and serial number and publishes a retained QoS 0 message, waiting up
 * to five seconds for it. The callbacks registered on connect only log, so recovery after a lost
 * connection happens lazily on the next upload.
 */
package com.fennotor.mobile.collector.impl;

import android.util.Log;

import com.fennotor.mobile.collector.CollectorClient;
import com.fennotor.mobile.collector.CollectorConfig;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class CollectorClientMqtt implements CollectorClient, MqttCallback {
	private static final String TAG_NAME = "GeckoCollector";
	/**
	 * Constant names become the middle topic segment, so renaming one changes where data is
	 * published.
	 */
	private enum DATA_TYPE {derived, feature};

	private static final long COMPLETION_TIMEOUT = 5000;

 	static final String BROKER_URL = "tcp://10.0.0.35:1883";
	/**
	 * System property naming another broker than BROKER_URL, e.g. "tcp://127.0.0.1:1883".
	 */
	public static final String BROKER_URL_PROPERTY = "fennotor.collector.broker";
	static final String DOMAIN = "jawbone";
	static final int PUB_QOS = 0;

    private MqttClient client;
	private CollectorConfig config;
	/**
	 * Read once per instance; the system property, when set, overrides BROKER_URL.
	 */
	private final String brokerUrl = System.getProperty(BROKER_URL_PROPERTY, BROKER_URL);

	public CollectorClientMqtt(CollectorConfig config){
		// Any failure, including an MqttException from connect, reaches the caller as an unchecked
		// CollectorClientException.
		try{
			this.config = config;
			connect();
		}catch (Exception e) {
			throw new CollectorClientException("Something went wrong: " + e.getMessage(), e);
		}
	}


	/**
	 * Connect to the broker
	 */
	private void connect() throws MqttException{
		// With clean session off, the broker keeps session state under this serial-number ID
		// across reconnects.
		String clientID = String.valueOf(config.serialNumber);

		// Connect to Broker
		MqttConnectOptions connOpt = new MqttConnectOptions();
		connOpt.setCleanSession(false);
		connOpt.setKeepAliveInterval(60);
		// On reconnect the previous client is closed before being replaced, so only one MqttClient
		// is held at a time.
		if (client != null){
			client.close();
		}
        client = new MqttClient(brokerUrl,clientID,new MemoryPersistence());
		client.connect(connOpt);
		client.setCallback(this);

		System.out.println("Connected to " + brokerUrl);
	}


	@Override
	public boolean uploadDerivedData(String base64String) {
		try{

			// A dropped link is restored only here, never in connectionLost.
			if (!client.isConnected()){
				connect();
			}
			sendMessage(base64String, DATA_TYPE.derived);

			// Returns true or throws, never false; a CollectorClientException from postMessage is
			// unchecked and passes this catch unwrapped.
			return true;
		} catch (MqttException me) {
			throw new CollectorClientException("Error sending message to MQTT server", me);
		}
	}

	@Override
	public boolean uploadFeatureData(String base64String) {
		try{
			if (!client.isConnected()){
				connect();
			}
			sendMessage(base64String, DATA_TYPE.feature);
			return true;
		} catch (MqttException me) {
			throw new CollectorClientException("Error sending message to MQTT server", me);
		}
	}

	private void sendMessage(String pubMsg, DATA_TYPE dataType) throws MqttException {

		// Joins DOMAIN, data kind and serial with dots, e.g. serial 42 with feature data gives
		// DOMAIN + ".feature.42".
		String topicAddress = DOMAIN + "." +  dataType  + "." + config.serialNumber;
		MqttTopic topic = client.getTopic(topicAddress);

		MqttMessage message = new MqttMessage(pubMsg.getBytes());
		message.setQos(PUB_QOS);
		// Retained, so the broker keeps this as the latest message on the topic for later
		// subscribers.
		message.setRetained(true);

		postMessage(topic, message);
	}

	@Override
	public void shutdown() {
		try{
			// A failed disconnect is logged, not thrown, so callers of shutdown never see it.
			client.disconnect();
		}catch (MqttException e){
			Log.e(TAG_NAME, "Error disconnecting client", e);
		}

	}


	private void postMessage(MqttTopic topic, MqttMessage message) throws MqttException {
		long beginTime = System.currentTimeMillis();
		System.out.println("-> Publishing to topic :" + topic );
		MqttDeliveryToken token = topic.publish(message);

		// Blocks the calling thread up to COMPLETION_TIMEOUT ms.
		token.waitForCompletion(COMPLETION_TIMEOUT);

		if (token.isComplete()){
			// A completed delivery still fails when it took too long: done after 5200 ms throws,
			// after 4800 ms logs success.
			if ((System.currentTimeMillis() - beginTime) > COMPLETION_TIMEOUT){
				throw new CollectorClientException("It seems that the publishing to the broker timed out. " +
						"Total waiting time was " +  (System.currentTimeMillis() - beginTime) + " ms" );
			}

			System.out.println("-> Message Published to topic [" + topic + "]"
					+ " Message ID: " + token.getMessageId()
					+ " in " + (System.currentTimeMillis() - beginTime) + " ms");
		}else{
			// A token still unfinished after the wait is reported as an error instead of being
			// left to deliveryComplete.
			throw new CollectorClientException("Publishing was not completed in " +
					(System.currentTimeMillis() - beginTime) + " ms. This is an unexpected behavior.");
		}
    }

	public void runClient() {
	}
	
	/**
	 * deliveryComplete() callback, which is invoked when the message is transmitted to the broker.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		// Logging only; upload success is decided by postMessage, not here.
		System.out.println("<- Delivery complete Message ID: :" + iMqttDeliveryToken.getMessageId());
	}

	@Override
	public void connectionLost(Throwable throwable) {
		// Only logs; the next upload sees isConnected false and reconnects.
		System.out.println("Lost Connections to " + brokerUrl);
	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		System.out.println("The client should not have received a message that it sent to topic [" + topic +"]"
				+ " Message: " + new String(mqttMessage.getPayload()));
	}
}
