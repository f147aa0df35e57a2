/*
 * Keeps one listener per event kind, set through the setters, and hands each event to its listener
 * on the thread of the Handler passed at construction. Each raise method checks its listener
 * before posting, so no Runnable is queued when nobody listens, and the Runnable reads the field
 * again on the handler's thread. A setter replaces the previous listener, and null turns that
 * event off. All event arguments are captured in the Runnable and passed on unchanged, except for
 * the image event, which feeds two listeners.
 */
package com.solvilio.dataman.sdk;

import android.os.Handler;

import com.solvilio.dataman.sdk.DataManSystem.OnBinaryDataTransferProgressListener;
import com.solvilio.dataman.sdk.DataManSystem.OnCodeQualityDataArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnConnectedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnConnectionErrorListener;
import com.solvilio.dataman.sdk.DataManSystem.OnDisconnectedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnHeartbeatResponseMissedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnImageArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnImageDataArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnImageGraphicsArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnOffProtocolByteReceivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnReadStringArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnStatusEventArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnSystemWentOfflineListener;
import com.solvilio.dataman.sdk.DataManSystem.OnSystemWentOnlineListener;
import com.solvilio.dataman.sdk.DataManSystem.OnTrainingResultArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnXmlResultArrivedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnXmlStatisticsArrivedListener;

/**
 * Holds all callback functions and references of the event listeners and
 * helps executing them on the handler's thread.
 */
class EventDispatcher {
	/**
	 * Every posted callback runs on this handler's thread, after the raise method that posted it
	 * has returned.
	 */
	private final Handler mHandler;

	/**
	 * Each slot holds at most one listener, so registering a second one for the same event drops
	 * the first.
	 */
	private OnConnectedListener mOnConnectedListener;
	private OnConnectionErrorListener mOnConnectionErrorListener;
	private OnDisconnectedListener mOnDisconnectedListener;
	private OnBinaryDataTransferProgressListener mOnBinaryDataTransferProgressListener;
	private OnOffProtocolByteReceivedListener mOnOffProtocolByteReceivedListener;
	private OnReadStringArrivedListener mOnReadStringArrivedListener;
	private OnXmlResultArrivedListener mOnXmlResultArrivedListener;
	private OnXmlStatisticsArrivedListener mOnXmlStatisticsArrivedListener;
	private OnImageArrivedListener mOnImageArrivedListener;
	private OnImageDataArrivedListener mOnImageDataArrivedListener;
	private OnImageGraphicsArrivedListener mOnImageGraphicsArrivedListener;
	private OnTrainingResultArrivedListener mOnTrainingResultArrivedListener;
	private OnCodeQualityDataArrivedListener mOnCodeQualityDataArrivedListener;
	private OnStatusEventArrivedListener mOnStatusEventArrivedListener;
	private OnSystemWentOnlineListener mOnSystemWentOnlineListener;
	private OnSystemWentOfflineListener mOnSystemWentOfflineListener;
	private OnHeartbeatResponseMissedListener mOnHeartbeatResponseMissedListener;
	
	EventDispatcher(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Overwrites rather than adds. Passing null stops later connected callbacks, including ones
	 * already posted but not yet run.
	 */
	void setOnConnectedListener(OnConnectedListener listener) {
		mOnConnectedListener = listener;
	}
	
	void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		mOnConnectionErrorListener = listener;
	}
	
	void setOnDisconnectedListener(OnDisconnectedListener listener) {
		mOnDisconnectedListener = listener;
	}
	
	void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener) {
		mOnBinaryDataTransferProgressListener = listener;
	}
	
	void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener) {
		mOnOffProtocolByteReceivedListener = listener;
	}
	
	void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
		mOnReadStringArrivedListener = listener;
	}
	
	void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
		mOnXmlResultArrivedListener = listener;
	}
	
	void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) {
		mOnXmlStatisticsArrivedListener = listener;
	}
	
	void setOnImageArrivedListener(OnImageArrivedListener listener) {
		mOnImageArrivedListener = listener;
	}
	
	void setOnImageDataArrivedListener(OnImageDataArrivedListener listener) {
		mOnImageDataArrivedListener = listener;
	}
	
	void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) {
		mOnImageGraphicsArrivedListener = listener;
	}
	
	void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) {
		mOnTrainingResultArrivedListener = listener;
	}
	
	void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) {
		mOnCodeQualityDataArrivedListener = listener;
	}
	
	void setOnStatusEventArrivedListener(OnStatusEventArrivedListener listener) {
		mOnStatusEventArrivedListener = listener;
	}
	
	void setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener) {
		mOnSystemWentOnlineListener = listener;
	}
	
	void setOnSystemWentOfflineListener(OnSystemWentOfflineListener listener) {
		mOnSystemWentOfflineListener = listener;
	}
	
	void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener) {
		mOnHeartbeatResponseMissedListener = listener;
	}
	
	/**
	 * Posts only when a listener exists at call time; the posted Runnable may still find the
	 * listener cleared and then does nothing.
	 */
	void raiseConnectedEvent(final DataManSystem dataManSystem) {
		if (mOnConnectedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Reads the field into a local so that the null check and the call use the
					// same reference, even if a setter runs between them on another thread.
					OnConnectedListener listener = mOnConnectedListener;
					if (listener != null)
						listener.onConnected(dataManSystem);
				}
			});
		}
	}
	
	/**
	 * The exception object is handed over as is, so the listener receives the same instance the
	 * caller passed.
	 */
	void raiseConnectionErrorEvent(final DataManSystem dataManSystem, final Exception ex) {
		if (mOnConnectionErrorListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnConnectionErrorListener listener = mOnConnectionErrorListener;
					if (listener != null)
						listener.onConnectionError(dataManSystem, ex);
				}
			});
		}
	}
	
	void raiseDisconnectedEvent(final DataManSystem dataManSystem) {
		if (mOnDisconnectedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnDisconnectedListener listener = mOnDisconnectedListener;
					if (listener != null)
						listener.onDisconnected(dataManSystem);
				}
			});
		}
	}
	
	/**
	 * Progress values are forwarded as given; for example, totalDataSize 4096 and bytesTransferred
	 * 1024 reach the listener as those two numbers, and no percentage is computed here.
	 */
	void raiseBinaryDataTransferProgressEvent(final DataManSystem dataManSystem,
			final TransferDirection direction, final int totalDataSize,
			final int bytesTransferred) {
		if (mOnBinaryDataTransferProgressListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnBinaryDataTransferProgressListener listener = mOnBinaryDataTransferProgressListener;
					if (listener != null)
						listener.onBinaryDataTransferProgress(dataManSystem, direction, totalDataSize, bytesTransferred);
				}
			});
		}
	}
	
	/**
	 * Each call posts its own Runnable, so a run of bytes produces one callback per byte,
	 * delivered in the order they were posted to the handler.
	 */
	void raiseOffProtocolByteReceivedEvent(final DataManSystem dataManSystem, final byte offProtocolByte) {
		if (mOnOffProtocolByteReceivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnOffProtocolByteReceivedListener listener = mOnOffProtocolByteReceivedListener;
					if (listener != null)
						listener.onOffProtocolByteReceived(dataManSystem, offProtocolByte);
				}
			});
		}
	}
	
	/**
	 * The resultId is passed through untouched; the XML result, image and image graphics events
	 * carry the same kind of id.
	 */
	void raiseReadStringArrivedEvent(final DataManSystem dataManSystem, final int resultId, final String readString) {
		if (mOnReadStringArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnReadStringArrivedListener listener = mOnReadStringArrivedListener;
					if (listener != null)
						listener.onReadStringArrived(dataManSystem, resultId, readString);
				}
			});
		}
	}
	
	/**
	 * Same pattern as the read string event: the XML text is forwarded without parsing.
	 */
	void raiseXmlResultArrivedEvent(final DataManSystem dataManSystem, final int resultId, final String xmlResult) {
		if (mOnXmlResultArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnXmlResultArrivedListener listener = mOnXmlResultArrivedListener;
					if (listener != null)
						listener.onXmlResultArrived(dataManSystem, resultId, xmlResult);
				}
			});
		}
	}
	
	/**
	 * Unlike the result events, statistics carry no resultId.
	 */
	void raiseXmlStatisticsArrivedEvent(final DataManSystem dataManSystem, final String xmlStatistics) {
		if (mOnXmlStatisticsArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnXmlStatisticsArrivedListener listener = mOnXmlStatisticsArrivedListener;
					if (listener != null)
						listener.onXmlStatisticsArrived(dataManSystem, xmlStatistics);
				}
			});
		}
	}
	
	void raiseImageArrivedEvent(final DataManSystem dataManSystem, final int resultId, final DmccResponse response) {
		// Posts when either image listener is set, because one response serves both of them.
		if (mOnImageArrivedListener != null || mOnImageDataArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Both fields are read before either call, so a setter running during the
					// first callback does not change which listeners this event reaches.
					OnImageDataArrivedListener imageDataArrivedListener = mOnImageDataArrivedListener;
					OnImageArrivedListener imageArrivedListener = mOnImageArrivedListener;
					if (imageDataArrivedListener != null) {
						// The data listener runs first and receives the response's raw binary
						// data.
						imageDataArrivedListener.onImageDataArrived(dataManSystem, resultId, response.getBinaryData());
					}
					if (imageArrivedListener != null) {
						// Decoding through DmccUtils happens here on the handler thread, and only
						// when this listener is set, so a data-only listener never triggers
						// decoding.
						imageArrivedListener.onImageArrived(dataManSystem, resultId, DmccUtils.retrieveImageFromDmccResponse(response));
					}
				}
			});
		}
	}

	/**
	 * The graphics string is forwarded as received, together with its resultId.
	 */
	void raiseImageGraphicsArrivedEvent(final DataManSystem dataManSystem, final int resultId, final String imageGraphics) {
		if (mOnImageGraphicsArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnImageGraphicsArrivedListener listener = mOnImageGraphicsArrivedListener;
					if (listener != null)
						listener.onImageGraphicsArrived(dataManSystem, resultId, imageGraphics);
				}
			});
		}
	}

	/**
	 * Training results carry no resultId, only the system and the result text.
	 */
	void raiseTrainingResultArrivedEvent(final DataManSystem dataManSystem, final String trainingResult) {
		if (mOnTrainingResultArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnTrainingResultArrivedListener listener = mOnTrainingResultArrivedListener;
					if (listener != null)
						listener.onTrainingResultArrived(dataManSystem, trainingResult);
				}
			});
		}
	}

	/**
	 * Code quality data is passed on as a String without interpretation.
	 */
	void raiseCodeQualityDataArrivedEvent(final DataManSystem dataManSystem, final String codeQualityData) {
		if (mOnCodeQualityDataArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnCodeQualityDataArrivedListener listener = mOnCodeQualityDataArrivedListener;
					if (listener != null)
						listener.onCodeQualityDataArrived(dataManSystem, codeQualityData);
				}
			});
		}
	}

	/**
	 * Status event data is passed on as received; an exception thrown by the listener surfaces on
	 * the handler thread, not in the caller.
	 */
	void raiseStatusEventArrivedEvent(final DataManSystem dataManSystem, final String statusEventData) {
		if (mOnStatusEventArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnStatusEventArrivedListener listener = mOnStatusEventArrivedListener;
					if (listener != null)
						listener.onStatusEventArrived(dataManSystem, statusEventData);
				}
			});
		}
	}
	
	/**
	 * Online and offline notifications are posted to the same handler in call order, so a listener
	 * sees them in the order they were raised.
	 */
	void raiseSystemWentOnlineEvent(final DataManSystem dataManSystem) {
		if (mOnSystemWentOnlineListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnSystemWentOnlineListener listener = mOnSystemWentOnlineListener;
					if (listener != null)
						listener.onSystemWentOnline(dataManSystem);
				}
			});
		}
	}
	
	/**
	 * Mirrors the online event; the listener receives only the system, so telling online from
	 * offline depends on which listener is called.
	 */
	void raiseSystemWentOfflineEvent(final DataManSystem dataManSystem) {
		if (mOnSystemWentOfflineListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnSystemWentOfflineListener listener = mOnSystemWentOfflineListener;
					if (listener != null)
						listener.onSystemWentOffline(dataManSystem);
				}
			});
		}
	}
	
	/**
	 * Carries only the system; the number of heartbeats missed is not passed to the listener.
	 */
	void raiseHeartbeatResponseMissedEvent(final DataManSystem dataManSystem) {
		if (mOnHeartbeatResponseMissedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnHeartbeatResponseMissedListener listener = mOnHeartbeatResponseMissedListener;
					if (listener != null)
						listener.onHeartbeatResponseMissed(dataManSystem);
				}
			});
		}
	}
}
