/*
 * Checks whether NFC reader mode is on, using a raw binder query only on devices whose
 * manufacturer is vivo; other devices return true without any query.
 */
package com.alrodor.identity.nfc.factory;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.alrodor.identity.platform.log.RecordService;

import java.lang.reflect.Method;

public class VIVO {
	
	public static boolean isReaderModeEnabled() {
		// Case-insensitive match, so "VIVO" and "Vivo" also take the binder path.
		if (!Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
			return true;
		}
		// Starts as true, so any failure before the reply is read leaves reader mode treated as
		// enabled.
		boolean enabled = true;
		try {
			// Calls the hidden ServiceManager.getService through reflection to get the raw "nfc"
			// service binder.
			@SuppressLint("PrivateApi") Method getServiceMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
			IBinder nfcServiceBinder = (IBinder) getServiceMethod.invoke(null, "nfc");

			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("android.nfc.INfcAdapter");
				data.writeString("vivo");

				// Raw transaction code 6 with the interface token and a string argument, whose
				// reply carries a second binder used below.
				nfcServiceBinder.transact(6, data, reply, 0);
				reply.readException();

				IBinder vivoNfcServiceBinder = reply.readStrongBinder();
				Parcel vivoData = Parcel.obtain();
				Parcel vivoReply = Parcel.obtain();
				try {
					vivoData.writeInterfaceToken("com.vivo.nfc.IVivoNfcAdapter");
					vivoNfcServiceBinder.transact(3, vivoData, vivoReply, 0);
					vivoReply.readException();

					int result = vivoReply.readInt();
					// Only a reply value of 0 turns the result to false; any other value keeps it
					// true.
					if (result == 0) {
						enabled = false;
					}
					Log.i("AntTest", "No exception end with result: " + enabled);
				} finally {
					vivoReply.recycle();
					vivoData.recycle();
				}
			} finally {
				reply.recycle();
				data.recycle();
			}
		} catch (Throwable e) {
			RecordService.getInstance().recordException(e);
		}
		return enabled;
	}

}
