/*
 * Process-wide singleton that starts, binds and unbinds PreloadProcessingService, forwards queries
 * straight to the bound service object, and sends commands as Messages to the service's Handler.
 * setContext must be called before start, stop or bind, since each builds its Intent from the
 * stored context. The progress handler and content provider URI are kept in fields, so values set
 * before the connection exists are re-sent from onServiceConnected; delete commands sent with no
 * handler are only logged. While no service is connected, queries return -1, an empty string or
 * null.
 */
package com.teltario.mediaviewer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltario.mediaviewer.d.MediaCursorWrapper;

public class PreloadServiceManager {
	private static PreloadServiceManager instance = null;
    private Context appContext = null;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; while null, every query falls
     * back to its default.
     */
    private PreloadProcessingService service = null;
    /**
     * Obtained from the connected service; sendCommand posts only while this is non-null.
     */
    private Handler serviceHandler = null;
    private Handler progressHandler = null;
    /**
     * Last URI given; re-sent on connect only when non-empty.
     */
    private String contentProviderUri = "";

	private PreloadServiceManager(){};
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static PreloadServiceManager getInstance() {
		if(instance == null) {
			instance = new PreloadServiceManager();
			return instance;
		} else {
			return instance;
		}
	}
	
	public void setContext(Context ctx) {
        appContext = ctx;
	}
	
    /**
     * Stores the handler so it survives until connection, then sends it as msg.obj of command 105,
     * replacing any 105 still queued.
     */
    public void setProgressHandler(Handler h) {
    	this.progressHandler = h;
    	sendCommand(105, progressHandler, -1, null, 0L, true);
    }

    /**
     * Sends the URI under service_key_content_provider_uri as command 101; a queued 101 is removed
     * first, so only the latest URI is delivered.
     */
    public void setContentProviderUri(String s) {
    	this.contentProviderUri = s;
    	Bundle bundle = new Bundle();
        bundle.putCharSequence("service_key_content_provider_uri", contentProviderUri);
        sendCommand(101, null, -1, bundle, 0L, true);
    }
    	
    /**
     * Calls the service object directly instead of posting a message; when unbound, the index is
     * logged and discarded.
     */
    public void setCurrentPhotoIndex(int iIndex) {
        // Reading the field once means the null check and the call use the same reference.
        PreloadProcessingService p = this.service;
        if (null != p) {
            p.setCurrentPhotoIndex2(iIndex);
        } else {
            Log.w("MediaViewer", "setCurrentPhotoIndex(), setCurrentPhotoIndex(),  Warning! null == mPreloadProcessingService, iIndex = " + iIndex);
        }
    }
    
    /**
     * Delete mode 0 carries both index and URI; isToRemove is false, so deletes queued back to
     * back are all kept.
     */
    public void deleteByIndex(int index, String uri) {
    	Bundle bundle = new Bundle();
        bundle.putInt("service_key_delete_mode", 0);
        bundle.putInt("service_key_file_index", index);
        bundle.putCharSequence("service_key_file_uri", uri);
        sendCommand(107, null, -1, bundle, 0L, false);
    }
    
    /**
     * Uses the same command 107 as deleteByIndex; the mode key 1 marks a delete identified by URI
     * alone.
     */
    public void deleteByUri(String uri) {
    	Bundle bundle = new Bundle();
        bundle.putInt("service_key_delete_mode", 1);
        bundle.putCharSequence("service_key_file_uri", uri);
        sendCommand(107, null, -1, bundle, 0L, false);
    }
    
    public MediaCursorWrapper getCache() {
    	if(service != null) {
    		return service.getCursor();
    	}else {
    		return null;
    	}
    }
    
    public int getCurrentIndex() {
        PreloadProcessingService p = this.service;
        int iCurrentPhotoIndex = -1;
        if (null != p) {
            iCurrentPhotoIndex = p.getCurrentIndex();
        } else {
            Log.w("MediaViewer", "setCurrentPhotoIndex(), Warning! getCurrentPhotoIndex(), null == mPreloadProcessingService.");
        }
        return iCurrentPhotoIndex;
    }
    
    public String getCurrentUri() {
        PreloadProcessingService p = this.service;
        String fileUri = "";
        if (null != p) {
        	fileUri  = p.getCurrentUri();
        } else {
            Log.w("MediaViewer", "setCurrentPhotoIndex(), Warning! getCurrentPhotoUri(), null == mPreloadProcessingService.");
        }
        return fileUri;
    }

    public int getIndexOfPath(String filePath) {
        PreloadProcessingService p = this.service;
        int iIndex = -1;
        if (null != p) {
            iIndex = p.findIndexOfFile(filePath);
        } else {
            Log.w("MediaViewer", "setCurrentPhotoIndex(), Warning! getCurrentPhotoIndex(), null == mPreloadProcessingService.");
        }
        return iIndex;
    }
    
    public int getIndexOfUri(String uri) {
        PreloadProcessingService p = this.service;
        int iIndex = -1;
        if (null != p) {
            iIndex = p.findIndexOfUri(uri);
        } else {
            Log.w("MediaViewer", "setCurrentPhotoIndex(), Warning! getCurrentPhotoIndex(), null == mPreloadProcessingService.");
        }
        return iIndex;
    }
    
    /**
     * Needs setContext first; startService keeps the service running apart from any binding, so
     * stopPreloadService is needed as well as unbinding.
     */
    public void startPreloadService() {
        appContext.startService(createServiceIntent());
    }
    
    public void stopPreloadService() {
        appContext.stopService(createServiceIntent());
    }
    
    /**
     * Skips binding while a service is connected; BIND_AUTO_CREATE creates the service if needed,
     * and the result arrives later in onServiceConnected.
     */
    public void bindPreloadService() {
    	if(this.service == null) {
    		appContext.bindService(createServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    }
    
    /**
     * Exceptions from unbindService, such as when not bound, are swallowed. Both references are
     * cleared here because onServiceDisconnected is not called for a deliberate unbind.
     */
    public void unbindPreloadService() {
		try {
			appContext.unbindService(serviceConnection);
		} catch (Exception e) {
		}
		this.serviceHandler = null;
		this.service = null;
    }
    
    /**
     * The same instance is passed to bindService and unbindService, which is how Android matches
     * an unbind to its bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            ServiceConnection.super.onBindingDied(name);
        }
        @Override
        public void onNullBinding(ComponentName name) {
            ServiceConnection.super.onNullBinding(name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("MediaViewer",
                    "mPreloadProcessingConnection() , onServiceConnected. ");
            // The cast only holds for the service's local binder in this process; the service and
            // its handler are taken together.
            PreloadProcessingService.LocalBinder binder = (PreloadProcessingService.LocalBinder) service;
            PreloadServiceManager.this.service = binder.getService();
            PreloadServiceManager.this.serviceHandler = PreloadServiceManager.this.service.getHandler();
            // Replays settings made before the connection; sendCommand now has a handler to post
            // to.
            if(null != progressHandler) {
            	setProgressHandler(progressHandler);
            }
            if(contentProviderUri.length() > 0) {
            	setContentProviderUri(contentProviderUri);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("MediaViewer",
                    "mPreloadProcessingConnection() , onServiceDisconnected. ");
            // With both cleared, sendCommand logs and drops commands until the next connection.
            PreloadServiceManager.this.serviceHandler = null;
            PreloadServiceManager.this.service = null;
        }
    };

	/**
	 * Builds a Message from the service handler with what set to commandId, obj, arg1 and the
	 * bundle as data, posted after delay ms. Every caller here passes arg1 -1 and delay 0; with
	 * isToRemove, queued messages with the same what are dropped first.
	 */
	private void sendCommand(int commandId, Object objectToSend, int arg1,
			Bundle bundle, long delay, boolean isToRemove) {
		Log.i("MediaViewer", "sendCMDtoService() , cmd = " + commandId);

		// call to service
		if (null != serviceHandler) {

			// drop pending messages of the same command first
			if (isToRemove) {
				serviceHandler.removeMessages(commandId);
			}

			Message msg = serviceHandler.obtainMessage();
			msg.what = commandId;
			msg.obj = objectToSend;
			msg.arg1 = arg1;
			msg.setData(bundle);
			serviceHandler.sendMessageDelayed(msg, delay);
		} else {
			Log.e("MediaViewer",
					"sendCMDtoService() , Error! mServiceHandler == NULL !! Can NOT send cmd = "
							+ commandId);
		}
	}
	
	/**
	 * Explicit intent for PreloadProcessingService built from the stored context, shared by start,
	 * stop and bind so all three address the same component.
	 */
	private Intent createServiceIntent() {
        return new Intent(appContext, PreloadProcessingService.class);
    }
}
