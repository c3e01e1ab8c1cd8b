package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscriber;

/**
 * Class that handles the mechanics of submitting a packet both as a blocking call or non-blocking call.  The non-blocking
 * method is employed using Java ExecutorService.
 */
public class PacketRequester {
	private static final Logger LOG = Logger.getInstance(PacketRequester.class);
	
	private ExecutorService executorService;
	private DevicePipe devicePipe;
	
	public PacketRequester(DevicePipe devicePipe) {
		// A single thread runs asynchronous requests one at a time, in submission order.
		this.executorService = Executors.newFixedThreadPool(1);
		this.devicePipe = devicePipe;
	}
	
	public void shutdown() {
		// Not reusable afterwards: both fields are null, so any later submit throws
		// NullPointerException.
		executorService.shutdownNow();
		devicePipe = null;
		executorService = null;
	}
	
	/**
	 * Submits a packet request and waits for the armband's response.
	 * @param packet to send to the armband. 
	 * @param timeout time in millis to wait for a response.
	 * @return packet response.
	 * @throws GeckoServiceException when the request times out or is interrupted.
	 */
	public <T extends Packet> T submit(final T packet, long timeout) throws GeckoServiceException {
		final CountDownLatch signal = new CountDownLatch(1);
		// Read once, so a shutdown from another thread cannot null it between check and use.
		final DevicePipe pipe = devicePipe;
		final AtomicReference<T> response = new AtomicReference<T>();
		PacketListener listener = new PacketListener() {
			@Override
			public void onReceive(Packet packet) {
				// The response is assumed to be of the request's own type.
				response.set((T) packet);
				signal.countDown();
			}
		};
		try {
			// Subscribes before writing so a response arriving immediately is not missed.
			pipe.subscribe(listener, packet.getType());
			pipe.writePacket(packet);
			// The await result is ignored; a timeout is detected by the response still being null.
			signal.await(timeout, TimeUnit.MILLISECONDS);
			if (response.get() == null) {
				throw new GeckoServiceException("Timed out waiting for packetType=" + packet.getType());
			} else {
				return response.get();
			}
			
		} catch (InterruptedException ie) {
			throw new GeckoServiceException("Interrupted waiting for packet " + packet.getType() + " response.");
		} finally {
			
			// make sure that the device pipe is not null. This may happen when the api cancels a request
			// during a device disconnect (eg auto retry)
			if (pipe != null) {
				pipe.unsubscribe(listener);
			} else {
				LOG.w("devicePipe is null, can't invoke unsubscribe ");
			}

		}
	}
	
	/**
	 * Runs the blocking submit on the executor; the subscriber gets onNext then onCompleted, or
	 * onError alone on any exception.
	 */
	public <T extends Packet> void submit(final T packet, final long timeout, final Subscriber<? super T> subscriber) {

		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					subscriber.onNext(submit(packet, timeout));
					subscriber.onCompleted();
				} catch (Exception e) {
					LOG.w(e, "Armband request threw an exception.");
					subscriber.onError(e);
				}
			}
		});
	}
	
}
