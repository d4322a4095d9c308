/*
 * Defines the push service's cross-process interface and its hand-written Binder plumbing. Stub is
 * the service side: onTransact checks the interface token, dispatches each transaction code to the
 * matching method and writes a no-exception header before any result. Proxy is the client side: it
 * writes the token and arguments into a Parcel, sends it with transact, and reads back the header
 * and then the result. Both sides must agree on the codes and the argument order, so a change to
 * one needs the matching change in the other.
 */
package cn.weldalor.push.aidl;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 推送服务的 Binder 接口（AIDL 接口的 Java 形式）
 */
public interface IPushService extends IInterface {

    void start() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void notifyAlreadyRunning() throws RemoteException;

    void startForeground(int id, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements IPushService {
        private static final String DESCRIPTOR = "cn.weldalor.push.aidl.IPushService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION; Proxy and onTransact share these constants,
         * so both ends must be built with the same values.
         */
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_notifyAlreadyRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startForeground = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPushService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself is returned and calls skip Parcel marshalling;
            // otherwise a Proxy wraps the remote binder.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPushService) {
                return (IPushService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean running = isRunning();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(running ? 1 : 0);
                    return true;
                case TRANSACTION_notifyAlreadyRunning:
                    data.enforceInterface(DESCRIPTOR);
                    notifyAlreadyRunning();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startForeground:
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    // A leading int flags whether a Notification follows, as Proxy.startForeground
                    // writes it; 0 gives a null notification.
                    Notification notification = data.readInt() != 0
                            ? Notification.CREATOR.createFromParcel(data) : null;
                    startForeground(id, notification);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPushService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends data and returns the reply after readException rethrows any exception raised
             * on the service side. data is recycled in every case, but the reply is recycled here
             * only on failure, so on success the caller must recycle it after reading.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void start() throws RemoteException {
                call(TRANSACTION_start, request()).recycle();
            }

            @Override
            public boolean isRunning() throws RemoteException {
                // The result is read after readException has consumed the header, in the order
                // onTransact wrote it.
                Parcel reply = call(TRANSACTION_isRunning, request());
                boolean running = reply.readInt() != 0;
                reply.recycle();
                return running;
            }

            @Override
            public void notifyAlreadyRunning() throws RemoteException {
                call(TRANSACTION_notifyAlreadyRunning, request()).recycle();
            }

            @Override
            public void startForeground(int id, Notification notification) throws RemoteException {
                Parcel data = request();
                data.writeInt(id);
                // Writes 1 and then the notification's parcel, or only 0 for null, as onTransact
                // expects.
                if (notification != null) {
                    data.writeInt(1);
                    notification.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_startForeground, data).recycle();
            }
        }
    }
}
