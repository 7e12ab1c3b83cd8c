/*
 * Defines a Binder IPC contract with two calls: a paged employee list and the current user. Stub
 * is the service-side base: onTransact decodes each call by transaction code, calls the abstract
 * method a subclass implements, and writes the result into the reply. asInterface gives a client
 * the Stub itself when it lives in the same process, or a Proxy that packs the arguments, calls
 * transact and unpacks the reply. Both sides must agree on the descriptor, the codes, the argument
 * order and the null flag used by getUser.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;

import java.util.List;

public interface IContactService extends IInterface {

	public List<SimpleEmployee> getEmployeeListByPage(int pageSize,
			int pageNo) throws RemoteException;

	public SimpleEmployee getUser() throws RemoteException;

	public static abstract class Stub extends Binder implements
			IContactService {
		/**
		 * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
		 * so a call carrying a different descriptor is rejected before any data is read.
		 */
		private static final String DESCRIPTOR = "com.cmcc.jx.ict.ganzhoushizhi.contact.IContactService";
		/**
		 * Proxy and onTransact share these codes; changing one side alone sends calls to the wrong
		 * case.
		 */
		static final int TRANSACTION_getEmployeeListByPage = 1;
		static final int TRANSACTION_getUser = 2;

		public Stub() {
			// Registers this object so queryLocalInterface on it returns the Stub itself for
			// callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IContactService asInterface(IBinder obj) {
			IContactService service = null;

			if (obj == null) {
				return service;
			}
			// In the same process this returns the Stub and calls skip parceling; otherwise it is
			// null and a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IContactService)) {
				service = (IContactService) iin;
			} else {
				service = new Proxy(obj);
			}

			return service;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean result = true;
			switch (code) {
			// Answers the framework's descriptor query with the descriptor string.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			case TRANSACTION_getEmployeeListByPage:
				data.enforceInterface(DESCRIPTOR);
				int pageSize = data.readInt();
				int pageNo = data.readInt();

				List<SimpleEmployee> _result = getEmployeeListByPage(pageSize, pageNo);

				reply.writeNoException();
				// A null list is written as -1, which createTypedArrayList on the Proxy side reads
				// back as null.
				reply.writeTypedList(_result);
				break;
			case TRANSACTION_getUser:
				data.enforceInterface(DESCRIPTOR);
				SimpleEmployee user = getUser();
				reply.writeNoException();
				// The 1 or 0 flag comes before the user so the Proxy can tell a null result from
				// an object.
				if (user != null) {
					reply.writeInt(1);
					user.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				break;
			default:
				// Unknown codes go to Binder's default handling.
				result = super.onTransact(code, data, reply, flags);
			}

			return result;
		}

		private static class Proxy implements IContactService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<SimpleEmployee> getEmployeeListByPage(int pageSize,
					int pageNo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<SimpleEmployee> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// pageSize goes before pageNo. The reads in onTransact rely on this
					// order.
					_data.writeInt(pageSize);
					_data.writeInt(pageNo);
					this.mRemote.transact(TRANSACTION_getEmployeeListByPage,
							_data, _reply, 0);
					// Rethrows any exception the remote side wrote before the result is read.
					_reply.readException();
					_result = _reply.createTypedArrayList(SimpleEmployee.CREATOR);
				} finally {
					// Runs even when transact throws, so both pooled parcels go back in every
					// case.
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			@Override
			public SimpleEmployee getUser() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				SimpleEmployee _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getUser, _data, _reply, 0);
					_reply.readException();
					if (_reply.readInt() != 0)
						_result = SimpleEmployee.CREATOR
								.createFromParcel(_reply);
					else
						_result = null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}
		}
	}
}
