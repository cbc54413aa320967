/*
 * Parcelable callback that delivers an int result code and a Bundle, possibly across processes. An
 * instance built locally runs onReceiveResult on its Handler's thread, or directly when there is
 * no Handler. Parceling writes a binder stub wrapping the local instance, and the copy rebuilt
 * from the parcel forwards send through that binder back to the original. The receiver id and the
 * list of accepted result codes travel with the parcel, so equality and isActionSupported give the
 * same answers on both sides.
 */
package com.mireno.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ResultClient implements Parcelable {
	final Handler mHandler;
	final boolean mLocal;
	IResultClient mReceiver;
	private int mReceiverId;
	protected int[] mResultCodeList;
	
	public static final Parcelable.Creator<ResultClient> CREATOR = new Parcelable.Creator<ResultClient>() {

		@Override
		public ResultClient createFromParcel(Parcel source) {
			return new ResultClient(source);
		}

		@Override
		public ResultClient[] newArray(int size) {
			return new ResultClient[size];
		}
	};
	
	public ResultClient(Handler handler, int[] resultCodeList) {
		this.mLocal = true;
		this.mHandler = handler;
		// Object's identity hash becomes the id, and the parcel carries it so that copies compare
		// equal to the original.
		this.mReceiverId = super.hashCode();
		this.mResultCodeList = resultCodeList;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public int hashCode() {
		return this.mReceiverId;
	}
	
	public boolean equals(Object o) {
		boolean isSame = false;
		if (o != null && (o instanceof ResultClient)) {
			ResultClient r = (ResultClient) o;
			if (this.mReceiverId == r.mReceiverId) {
				isSame = true;
			}
		}
		return isSame;
	}
	
	public boolean isActionSupported(int resultCode) {
		int[] codes = this.mResultCodeList;
		// Linear scan; an empty list supports no code.
		int length = codes.length;

        for(int i = 0; i < length; ++i) {
        	int code = codes[i];
        	if(code == resultCode) {
                return true;
            }
        }

        return false;
	}
	
	public void send(int resultCode, Bundle resultData) {
		if(this.mLocal) {
			if(this.mHandler != null) {
				this.mHandler.post(new MyRunnable(resultCode, resultData));
			} else {
				this.onReceiveResult(resultCode, resultData);
			}
		} else if(this.mReceiver != null) {
			// A RemoteException is dropped, so the sender gets no error when the other side is
			// gone.
			try {
				this.mReceiver.send(resultCode, resultData);
			} catch (RemoteException e) {
			}
		}
	}
	
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		
	}
	
	public void writeToParcel(Parcel out, int flags) {
		// Synchronized so concurrent writes share one stub, keeping a single binder per instance.
		synchronized(this) {
			if(this.mReceiver == null) {
				this.mReceiver = new ResultClient.MyResultReceiver();
			}

			out.writeStrongBinder(this.mReceiver.asBinder());
			out.writeInt(this.mReceiverId);
			// The count goes first so the reading constructor can size its array before
			// readIntArray, which needs an array of the written length.
			out.writeInt(this.mResultCodeList.length);
			out.writeIntArray(this.mResultCodeList);
		}
	}
	
	ResultClient(Parcel in) {
		this.mLocal = false;
		this.mHandler = null;
		// Wraps the binder in a proxy whose send calls MyResultReceiver.send in the original
		// process.
		this.mReceiver = IResultClient.Stub.asInterface(in.readStrongBinder());
		this.mReceiverId = in.readInt();
		int length = in.readInt();
		this.mResultCodeList = new int[length];
		in.readIntArray(this.mResultCodeList);
	}
	
	class MyResultReceiver extends IResultClient.Stub {
		public void send(int resultCode, Bundle resultData) {
			if(ResultClient.this.mHandler != null) {
				ResultClient.this.mHandler.post(ResultClient.this.new MyRunnable(resultCode, resultData));
			} else {
				ResultClient.this.onReceiveResult(resultCode, resultData);
			}

		}
	}
	
	class MyRunnable implements Runnable {
		final int mResultCode;
		final Bundle mResultData;
		
		MyRunnable(int resultCode, Bundle resultData) {
			this.mResultCode = resultCode;
			this.mResultData = resultData;
		}

		@Override
		public void run() {
			ResultClient.this.onReceiveResult(this.mResultCode, this.mResultData);
		}
	}
}
