/*
 * Defines a Binder interface through which a WakeLockService reports state changes and received
 * Messages to a listener, possibly in another process. Listeners subclass Stub and implement the
 * two callbacks; senders call asInterface, which returns the Stub itself within one process or a
 * Proxy that writes each call into a Parcel. Both calls are sent one-way, so the caller does not
 * wait and gets no reply. Each Parcel holds the interface token, then either the state int or a
 * 1/0 presence flag followed by the Message.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener for state changes of a {@link WakeLockService} and for {@link Message messages} it receives.
 */
public interface IWakeLockServiceEventListener extends IInterface
{

    public abstract class Stub extends Binder implements IWakeLockServiceEventListener
    {
        /**
         * Both sides must use this exact string; it is written as the token by Proxy and checked
         * in onTransact.
         */
        private static final String DESCRIPTOR       = "bratania.android.wls.IWakeLockServiceEventListener";
        /**
         * These codes must match between Proxy and onTransact; 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int            TRANSACTION_onStateChanged = 1;
        static final int            TRANSACTION_onMessage = 2;

        public Stub()
        {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockServiceEventListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // A same-process binder yields the Stub itself, so calls run directly without
            // parceling; a remote binder yields null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IWakeLockServiceEventListener))
                iin = new Proxy(obj);
            return (IWakeLockServiceEventListener) iin;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            // Answers the standard descriptor query without calling any listener method.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onStateChanged:
            {
                // Reads the token written by Proxy and throws SecurityException if it names a
                // different interface.
                data.enforceInterface(DESCRIPTOR);
                int state = data.readInt();
                this.onStateChanged(state);
                return true;
            }
            case TRANSACTION_onMessage:
            {
                data.enforceInterface(DESCRIPTOR);
                Message msg = null;
                // Reads the presence flag written by Proxy.onMessage; 0 means the sender passed a
                // null message.
                if (data.readInt() != 0)
                {
                    msg = Message.CREATOR.createFromParcel(data);
                }
                this.onMessage(msg);
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockServiceEventListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newState);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // listener's onStateChanged to run.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null)
                    {
                        // The flag 1 precedes the message so onTransact can tell a real message
                        // from null.
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Called by the service object when its state was changed.
     *
     * @param newState Current state of the service.
     * @throws RemoteException for Remote Procedure Calls.
     */
    public void onStateChanged(int newState) throws RemoteException;

    /**
     * Called by the service object when it received a message.
     *
     * @param message The message received by the service object, may be {@code null}.
     * @throws RemoteException for Remote Procedure Calls.
     */
    public void onMessage(Message message) throws RemoteException;
}
