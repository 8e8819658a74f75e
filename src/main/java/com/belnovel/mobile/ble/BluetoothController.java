/*
 * Runs one Bluetooth LE operation against a single device through RxAndroidBle, and wraps the
 * library's connect, discover, read, write, notify and indicate calls with logging.
 * performOperation checks BLE feature access, sets the state to CONNECTING, may remove the bond,
 * and then calls belnovelConnectGatt. On connection a disconnect watcher is registered and
 * onGattConnected starts service discovery; from then on subclasses continue through the empty
 * GATT hooks. Every live subscription goes into clientSubscriptions, so haltOperation or
 * cancelOperation can stop all work at once. Each operation ends in handleSuccess or
 * handleThrowable, which halt, tell the listener and then run cleanup.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function4;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Subclasses must implement operation(), and they carry an operation forward by overriding the
 * empty hooks such as onServicesDiscovered. The state field is read and written only through the
 * synchronized getState and setState.
 */
abstract class BluetoothController implements
    RxBluetoothConnection,
    BluetoothOperationDriver,
    BluetoothConnection,
    BluetoothConnectionListener {

  /**
   * Passed to retry() on the discovery Single, so a failing discovery is subscribed at most three
   * times: the first attempt plus two resubscriptions.
   */
  private final int DISCOVERED_SERVICES_READING_RETRIES_ALLOWED = 2;

  /**
   * GATT statuses after which a failed connection attempt completes quietly instead of erroring
   */
  static final int GATT_CONN_TERMINATE_PEER_USER = 19;
  static final int GATT_CONN_TIMEOUT = 8;


  /**
   * Within this class only INACTIVE, CONNECTING, DISCOVERING_SERVICES, CONNECTING_BONDED and
   * LISTENING are ever set. operationInProgress treats every value other than INACTIVE as busy.
   */
  enum ControllerState {
    INACTIVE,
    WAITING,
    SCANNING,
    CONNECTING,
    DISCOVERING_SERVICES,
    CONNECTING_BONDED,
    DISCOVERING_CHARACTERISTICS,
    LISTENING,
    READING,
    RETRYING
  }

  /**
   * handleSuccess reads this through operation(): in READ mode an empty or null record list
   * becomes a NoReading failure instead of a success.
   */
  enum ControllerMode {
    SCAN,
    READ
  }


  /**
   * Set by performOperation and set to null by cleanup. Every callback checks it for null, so once
   * an operation has ended, later success or error paths report nothing.
   */
  protected BluetoothOperationListener bluetoothOperationListener;
  /**
   * Emptied by cleanup at the end of every operation. handleSuccess reports the list it is given
   * as an argument, not this field.
   */
  protected final List<Record> records = new ArrayList<>();

  final RxBleDevice bluetoothDevice;
  final BluetoothPeripheral bluetoothPeripheral;

  /**
   * Bound to the main looper whatever thread builds the controller. Here it is used only to
   * unregister operationTimeout.
   */
  Handler mHandler;
  /**
   * Milliseconds that connectRxGatt waits before subscribing to establishConnection. Because
   * delaySubscription sits above retry(), each retry waits this long again.
   */
  int delayBeforeCallingConnectGatt = 100;
  /**
   * Milliseconds to wait before the discovery request is subscribed. Like the connect delay, it is
   * repeated on each discovery retry.
   */
  int delayBeforeCallingDiscoverSevicesInMs = 0;
  /**
   * Milliseconds by which a successful discovery result is held back before it reaches the
   * subscriber.
   */
  int delayAfterDiscoverServicesMs = 0;
  /**
   * removeOperationTimeout unregisters this runnable from mHandler and resets the field to null.
   */
  private Runnable operationTimeout = null;

  /**
   * Passed to retry() in connectRxGatt, so an error that onErrorResumeNext lets through triggers
   * one more connection attempt: two attempts in all with the default of 1.
   */
  protected int numberOfGattConnectRetriesAllowed = 1;
  protected RxBleClient client;

  private ControllerState state = ControllerState.INACTIVE;
  /**
   * haltOperation and cancelOperation call clear(), never dispose(). clear() disposes the held
   * subscriptions but leaves the container open, so a later operation can add new ones to it.
   */
  final CompositeDisposable clientSubscriptions = new CompositeDisposable();
  /**
   * connectRxGatt ends its connection stream through takeUntil on this subject.
   * registerForDisconnect emits the connection on it when the link drops, and haltOperation
   * completes it.
   */
  private final PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

  /**
   * Takes the RxBleClient shared by BelnovelBluetoothInitializer; the other constructor lets a
   * caller supply a client.
   */
  protected BluetoothController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
    this(BelnovelBluetoothInitializer.rxBluetoothModule.getClient(), bluetoothDevice,
        bluetoothPeripheral);
  }

  protected BluetoothController(RxBleClient client, RxBleDevice bluetoothDevice,
      BluetoothPeripheral bluetoothPeripheral) {

    this.client = client;
    this.bluetoothDevice = bluetoothDevice;
    this.bluetoothPeripheral = bluetoothPeripheral;

    mHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Passes every value through unchanged and only logs it. A null characteristicUUID skips the
   * logging but does not filter or alter the stream.
   */
  @Override
  public Observable<byte[]> getNotificationFromObservable(final RxBleDevice device,
      final RxBleConnection connection,
      final String characteristicUUID, final Observable<byte[]> observable) {
    return observable.doOnNext(new Consumer<byte[]>() {
      @Override
      public void accept(byte[] characteristicValue) {
        if (characteristicUUID != null) {
          BelnovelLog.i("On characterisitic changed " + characteristicUUID);
          BelnovelLog.d(characteristicValue);
        }
      }
    });
  }

  @Override
  public Observable<byte[]> getNotificationFromObservable(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic, final Observable<byte[]> observable) {
    return getNotificationFromObservable(device, connection, characteristic.getUuid().toString(),
        observable);
  }

  /**
   * The outer observable emits once the indication is set up on the device. The inner stream it
   * emits carries the values and is wrapped so each value is logged.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    return connection.setupIndication(characteristic)
        .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
          @Override
          public Observable<byte[]> apply(Observable<byte[]> indicationObservable) {
            return getNotificationFromObservable(device,
                connection, characteristic,
                indicationObservable);
          }
        })
        .doOnNext(new Consumer<Observable<byte[]>>() {
          @Override
          public void accept(Observable<byte[]> indicationObservable) {
            BelnovelLog.i("Set up indications for " + characteristic.getUuid().toString());
          }
        });
  }

  /**
   * In COMPAT mode the code writes the 0x2902 descriptor itself with ENABLE_INDICATION_VALUE. That
   * write is merged into the value stream, so it runs when the inner observable is subscribed, and
   * a failed write errors the stream. The inner observable is handed out 500 ms after setup.
   * characteristic.getDescriptor returns null when the characteristic has no 0x2902 descriptor.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxIndicationCompat(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    return connection
        .setupNotification(characteristic, NotificationSetupMode.COMPAT)
        .delay(500, TimeUnit.MILLISECONDS)
        .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
          @Override
          public Observable<byte[]> apply(Observable<byte[]> indicationObservable) {
            return getNotificationFromObservable(device, connection,
                characteristic, indicationObservable)
                .mergeWith(
                    writeRxDescriptor(device, connection, characteristic
                        .getDescriptor(
                            CompatBluetoothUuid.getUUIDfromString("2902")),
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
          }
        });
  }

  /**
   * Uses the library's default setup mode and emits one inner observable of values once
   * notifications are on.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    return connection
        .setupNotification(characteristic)
        .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
          @Override
          public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
            return getNotificationFromObservable(device,
                connection, characteristic, notificationObservable);
          }
        })
        .doOnNext(new Consumer<Observable<byte[]>>() {
          @Override
          public void accept(Observable<byte[]> observableNotification) {
            BelnovelLog.i("Set up notifications for " + characteristic.getUuid().toString());
          }
        });
  }

  /**
   * Logs the characteristic, the descriptor and the written bytes only after the library reports
   * the write complete. Errors pass through without being logged.
   */
  @Override
  public Completable writeRxDescriptor(final RxBleDevice device, final RxBleConnection connection,
      final UUID service, final UUID
      characteristic, final UUID descriptor, final byte[] value) {
    return connection.writeDescriptor(service, characteristic, descriptor, value)
        .doOnComplete(new Action() {
          @Override
          public void run() {
            BelnovelLog.i("Characteristic :" + characteristic.toString() + "Descriptor Write " + descriptor
                .toString());
            BelnovelLog.d(value);
          }
        });
  }

  @Override
  public Single<byte[]> readRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final UUID characteristic) {
    return connection.readCharacteristic(characteristic)
        .doOnSuccess(new Consumer<byte[]>() {
          @Override
          public void accept(byte[] response) {
            BelnovelLog.i("On characterisitic read " + characteristic.toString());
            BelnovelLog.d(response);
          }
        });
  }

  /**
   * Logs and returns, as a Single, the bytes the library reports for the write. There is no retry;
   * a failure reaches the subscriber as an error.
   */
  @Override
  public Single<byte[]> writeRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final UUID characteristic,
      final byte[] bytes) {
    return connection.writeCharacteristic(characteristic, bytes)
        .doOnSuccess(new Consumer<byte[]>() {
          @Override
          public void accept(byte[] response) {
            BelnovelLog.i("On characterisitic write " + characteristic);
            BelnovelLog.d(response);
          }
        });
  }


  /**
   * Same write as the UUID version, but it takes the characteristic object and returns an
   * Observable that emits once, so it can be chained with flatMap.
   */
  @Override
  public Observable<byte[]> writeRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic,
      final byte[] bytes) {
    return connection.writeCharacteristic(characteristic, bytes)
        .toObservable()
        .doOnNext(new Consumer<byte[]>() {
          @Override
          public void accept(byte[] response) {
            BelnovelLog.i("On characterisitic write " + characteristic.getUuid().toString());
            BelnovelLog.d(response);
          }
        });
  }

  /**
   * The GATT hooks below do nothing here. The Rx pipelines call them with a fixed success status
   * (GATT_SUCCESS), not a status reported by the stack.
   */
  @Override
  public void onCharacteristicChanged(RxBleDevice device, RxBleConnection connection,
      BluetoothGattCharacteristic characteristic) {

  }

  @Override
  public void onCharacteristicRead(RxBleDevice device, RxBleConnection connection,
      BluetoothGattCharacteristic characteristic, int status) {

  }

  @Override
  public void onCharacteristicWrite(RxBleDevice device, RxBleConnection connection,
      BluetoothGattCharacteristic characteristic, int status) {

  }

  @Override
  public void onDescriptorRead(RxBleDevice device, RxBleConnection connection,
      BluetoothGattDescriptor descriptor, int status) {

  }

  @Override
  public void onDescriptorWrite(RxBleDevice device, RxBleConnection connection,
      BluetoothGattDescriptor descriptor, int status) {

  }

  /**
   * Goes straight to service discovery and ignores the status argument. Because
   * belnovelConnectGatt always passes GATT_SUCCESS, there is no status to check.
   */
  @Override
  public void onGattConnected(RxBleDevice device, RxBleConnection connection, int status) {
    discoverServices(device, connection);
  }

  /**
   * registerForDisconnect calls this before it emits on disconnectSubject, so an override runs
   * while the connection stream has not yet been ended by takeUntil.
   */
  @Override
  public void onGattDisconnected(RxBleDevice device, RxBleConnection connection, int status) {

  }

  /**
   * discoverServices calls this after a successful discovery. Nothing else in this class moves an
   * operation past DISCOVERING_SERVICES, so a subclass has to override it to continue.
   */
  @Override
  public void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status) {

  }

  @Override
  public RxBleDevice getBluetoothDevice() {
    return this.bluetoothDevice;
  }

  @Override
  public BluetoothPeripheral getBluetoothPeripheral() {
    return this.bluetoothPeripheral;
  }

  /**
   * A 4-character code is compared with characters 4 to 8 of the full UUID string, ignoring case.
   * Example: target "00002a2b-0000-1000-8000-00805f9b34fb" gives "2a2b", which matches "2A2B". A
   * 36-character value is compared whole. Any other length gives false. A target shorter than 8
   * characters makes substring throw.
   */
  boolean compareUuid(String targetUuid, String partialUuid) {

    if (partialUuid.length() == 4) {
      return targetUuid.substring(4, 8).equalsIgnoreCase(partialUuid);
    } else if (partialUuid.length() == 36) {
      return targetUuid.equalsIgnoreCase(partialUuid);
    }

    return false;
  }

  /**
   * Walks every characteristic of every discovered service and stops at the first one with UUID
   * 0x2A2B whose permission bits do not contain PERMISSION_WRITE; in that case it returns true. If
   * no characteristic matches, including when there are no services, it returns false.
   */
  Boolean canWriteTime(RxBleDeviceServices services) {

    Boolean canWriteTime = false;

    outerloop:
    for (BluetoothGattService service : services.getBluetoothGattServices()) {
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        int permissions = characteristic.getPermissions();
        boolean canWrite = (permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0;

        if (CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B")
            .equals(characteristic.getUuid()) && !canWrite) {
          canWriteTime = true;
          break outerloop;
        }
      }
    }
    return canWriteTime;
  }

  /**
   * Nothing in this class disposes clientSubscriptions, so the guard passes. The clear is followed
   * by a Cancelled error through handleThrowable, which halts again and reports only if a listener
   * is still set. Calling this while idle therefore just logs the error.
   */
  @Override
  public void cancelOperation() {
    if (!this.clientSubscriptions.isDisposed()) {
      this.clientSubscriptions.clear();
      this.handleError(BluetoothError.Cancelled);
    }
  }

  private void removeOperationTimeout() {
    mHandler.removeCallbacks(operationTimeout);
    operationTimeout = null;
  }

  /**
   * Runs last in both handleSuccess and handleThrowable, after the listener has been called.
   * Anything the listener puts on this controller during that callback, such as a new listener or
   * new records, is therefore dropped.
   */
  protected void cleanup() {
    removeOperationTimeout();

    this.bluetoothOperationListener = null;
    this.records.clear();
  }

  /**
   * The connection Timeout is the peripheral's interval in seconds. In the error mapping, a
   * BleDisconnectedException, or a BleGattException with status 8 or 19, completes the stream
   * empty. Every other error is rethrown, and retry() then tries once more. Example: a GATT status
   * of 8 is not retried and is not an error; belnovelConnectGatt only sees completion, and its
   * subscriber has no completion handler.
   */
  @Override
  public Observable<RxBleConnection> connectRxGatt(final RxBleDevice rxBleDevice, boolean autoConnect) {
    return rxBleDevice
        .establishConnection(autoConnect,
            new Timeout(bluetoothPeripheral.getConnectionTimeoutInterval().intValue(), TimeUnit.SECONDS))
        .takeUntil(disconnectSubject)
        .delaySubscription(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
        .onErrorResumeNext(new Function<Throwable, Observable<RxBleConnection>>() {
          @Override
          public Observable<RxBleConnection> apply(Throwable throwable) {
            int status;
            if (throwable instanceof BleGattException) {
              status = ((BleGattException) throwable).getStatus();
            } else if (throwable instanceof BleDisconnectedException) {
              return Observable.empty();
            } else {
              status = -1;
            }

            if (status != GATT_CONN_TIMEOUT && status != GATT_CONN_TERMINATE_PEER_USER) {
              return Observable.error(throwable);
            }
            return Observable.empty();
          }
        })
        .retry(numberOfGattConnectRetriesAllowed);
  }

  /**
   * The bond subscription joins clientSubscriptions, so halting or cancelling stops waiting for
   * the bond.
   */
  @Override
  public void createBond(final RxBleDevice rxBleDevice, final RxBleConnection connection) {

    // A bonding error ends the operation through handleThrowable, which tells the listener. On
    // success the state moves to CONNECTING_BONDED before onPeripheralBonded starts service
    // discovery.
    clientSubscriptions.add(
        RxBondReceiverKt.createRxBond(rxBleDevice.getBluetoothDevice(), BelnovelMobile.getApplicationContext(), 1L)
            .doOnComplete(new Action() {
              @Override
              public void run() {
                setState(ControllerState.CONNECTING_BONDED);
              }
            })
            .subscribe(new Action() {
              @Override
              public void run() {
                onPeripheralBonded(rxBleDevice, connection);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );


  }

  /**
   * retry() sits below delaySubscription and delay, so each of the up to three discovery attempts
   * waits the pre-delay again. Every discovered service UUID is logged before the result is
   * emitted.
   */
  @Override
  public Observable<RxBleDeviceServices> discoverRxServices(final RxBleDevice rxBleDevice,
      final RxBleConnection connection) {
    return connection.discoverServices()
        .delaySubscription(delayBeforeCallingDiscoverSevicesInMs, TimeUnit.MILLISECONDS)
        .delay(delayAfterDiscoverServicesMs, TimeUnit.MILLISECONDS)
        .retry(DISCOVERED_SERVICES_READING_RETRIES_ALLOWED)
        .toObservable()
        .doOnNext(new Consumer<RxBleDeviceServices>() {
          @Override
          public void accept(RxBleDeviceServices services) {
            BelnovelLog.i("On services discovered");
            for (BluetoothGattService service : services.getBluetoothGattServices()) {
              BelnovelLog.d(service.getUuid().toString());
            }
          }
        });
  }

  /**
   * On success the hook always receives GATT_SUCCESS. Any discovery error, including one left
   * after retries, ends the whole operation through handleThrowable.
   */
  @Override
  public void discoverServices(final RxBleDevice rxBleDevice, final RxBleConnection connection) {
    setState(ControllerState.DISCOVERING_SERVICES);

    this.clientSubscriptions.add(
        discoverRxServices(rxBleDevice, connection)
            .subscribe(new Consumer<RxBleDeviceServices>() {
              @Override
              public void accept(RxBleDeviceServices services) {
                onServicesDiscovered(rxBleDevice, connection, BluetoothGatt.GATT_SUCCESS);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );
  }


  /**
   * Chooses a single action by property bits in this order: read, then notify, then indicate.
   * Example: properties READ|NOTIFY give one read value and no notifications. The notify and
   * indicate branches flatten the set-up emission into a plain stream of values. The state becomes
   * LISTENING before the choice is made, even when the result is the error.
   */
  @Override
  public Observable<byte[]> doRxCharacteristicAction(final RxBleDevice rxBleDevice,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    int properties = characteristic.getProperties();

    setState(ControllerState.LISTENING);

    if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
      return readRxCharacteristic(rxBleDevice, connection, characteristic);
    } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
      return setupRxNotification(rxBleDevice, connection, characteristic)
          .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
              return notificationObservable;
            }
          });
    } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
      return setupRxIndication(rxBleDevice, connection, characteristic)
          .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
              return notificationObservable;
            }
          });
    } else {
      return Observable
          .error(new Throwable("Characteristic does not have valid properties"));
    }
  }

  protected boolean existsInBondedList(RxBleDevice rxBleDevice) {
    return client.getBondedDevices().contains(rxBleDevice);
  }

  /**
   * A 4-character code is expanded from a 16-bit code; any other string goes to UUID.fromString,
   * which throws on a malformed value. blockingFirst blocks the calling thread until the lookup
   * emits, and a lookup error is thrown from here. serviceUUID is not used in the search.
   */
  @Override
  public BluetoothGattCharacteristic findCharacteristic(final RxBleConnection connection,
      String serviceUUID,
      String characteristicUUID) {
    UUID uuidSearchTarget;

    if (characteristicUUID.length() == 4) {
      uuidSearchTarget = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();

    } else {
      uuidSearchTarget = UUID.fromString(characteristicUUID);
    }

    return findRxCharacteristic(connection, uuidSearchTarget).blockingFirst();
  }

  @Override
  public Observable<BluetoothGattCharacteristic> findRxCharacteristic(final RxBleConnection
      connection,
      final UUID characteristicUUID) {
    return connection.getCharacteristic(characteristicUUID).toObservable();
  }

  /**
   * Returns the first bonded device, in the order the client's set iterates, whose non-null name
   * matches the peripheral pattern. Returns null if none matches.
   */
  protected RxBleDevice getFromBondedList() {
    for (RxBleDevice rxDevice : client.getBondedDevices()) {
      if (isCorrectName(rxDevice.getName())) {
        return rxDevice;
      }
    }

    return null;
  }

  synchronized ControllerState getState() {
    return state;
  }

  /**
   * First completes disconnectSubject, so the connection stream ends through takeUntil, then marks
   * the state INACTIVE, then clears every subscription. Clearing also disposes the connection
   * subscription.
   */
  void haltOperation() {

    disconnectSubject.onComplete();
    setState(ControllerState.INACTIVE);
    BelnovelLog.i("haltOperation  INACTIVE");
    if (!this.clientSubscriptions.isDisposed()) {
      this.clientSubscriptions.clear();
    }
  }

  /**
   * Wraps the error code so it follows the same path as any other throwable.
   */
  void handleError(BluetoothError error) {
    handleThrowable(new BelnovelBluetoothException(error));
  }


  /**
   * Example: an empty list in READ mode for a device that is not a GlucoseMeter becomes a
   * NoReading failure. The same list in SCAN mode, or from a glucose meter, is reported as a
   * success. A null list is reported as an empty one.
   */
  @Override
  public void handleSuccess(BluetoothPeripheral peripheral, List<Record> records) {

    if ((records == null || records.isEmpty())
        && operation() == ControllerMode.READ
        && peripheral.getType() != Peripheral.PeripheralType.GlucoseMeter) {
      handleError(BluetoothError.NoReading);
    } else {
      haltOperation();

      if (bluetoothOperationListener != null) {
        // unmodifiableList is a read-only view, not a copy. If a subclass passes the records field
        // here, cleanup empties that same list after onSuccess returns, so a listener that keeps
        // it must copy it first.
        List<Record> uneditable = Collections.unmodifiableList(records != null ? records : Collections.<Record>emptyList());

        bluetoothOperationListener.onSuccess(
            this,
            uneditable
        );
      }

      cleanup();
    }
  }

  /**
   * Halts before reporting, so the listener already sees operationInProgress() as false. Gatt
   * callback timeouts and TimeoutException both become ConnectionTimeout. Exceptions already of
   * the SDK type pass through unchanged. Anything unrecognised becomes CommunicationFailure. A
   * BluetoothStateException with a state not listed leaves exception null, so the listener is not
   * told, but the error is still logged and cleanup still runs.
   */
  @Override
  public void handleThrowable(Throwable throwable) {
    haltOperation();

    BelnovelBluetoothException exception = null;

    if (throwable instanceof BleGattCallbackTimeoutException) {
      exception = new BelnovelBluetoothException(BluetoothError.ConnectionTimeout, throwable);
    } else if (throwable instanceof TimeoutException) {
      exception = new BelnovelBluetoothException(BluetoothError.ConnectionTimeout, throwable);
    } else if (throwable instanceof BluetoothStateException) {
      switch (((BluetoothStateException) throwable).getState()) {
        case BLUETOOTH_NOT_AVAILABLE:
        case BLUETOOTH_NOT_ENABLED:
          // Unlike the other mapped cases, the original throwable is not attached as the cause.
          exception = new BelnovelBluetoothException(BluetoothError.BluetoothTurnedOff);
          break;
        case LOCATION_SERVICES_NOT_ENABLED:
          exception = new BelnovelBluetoothException(BluetoothError.LocationIsOff, throwable);
          break;
        case LOCATION_PERMISSION_NOT_GRANTED:
          exception = new BelnovelBluetoothException(BluetoothError.InvalidPermissions, throwable);
          break;
        default:
          break;
      }

    } else if (throwable instanceof BelnovelBluetoothException) {
      exception = (BelnovelBluetoothException) throwable;
    } else {
      exception = new BelnovelBluetoothException(BluetoothError.CommunicationFailure, throwable);
    }

    if (exception != null && bluetoothOperationListener != null) {
      bluetoothOperationListener.onFail(
          this,
          exception
      );
    }

    BelnovelLog.e(throwable);

    cleanup();
  }


  /**
   * A null name never matches. Otherwise the peripheral's regex pattern decides.
   */
  protected boolean isCorrectName(String itemName) {
    return itemName != null && getBluetoothPeripheral().matchesRegexPattern(itemName);
  }

  /**
   * Matches on the device name advertised in the scan record.
   */
  protected boolean isCorrectPeripheral(PeripheralScanResult scanResult) {
    return isCorrectName(scanResult.getScanRecord().getDeviceName());
  }

  @Override
  public boolean operationInProgress() {
    // Halting clears the subscriptions without disposing the container, so the state tells.
    return getState() != ControllerState.INACTIVE;
  }

  /**
   * Used only by handleSuccess to decide whether an empty result counts as a failure.
   */
  protected abstract ControllerMode operation();

  /**
   * Default true. A subclass that returns false makes performOperation remove any existing bond
   * before connecting.
   */
  protected boolean supportsPersistentBondInformation() {
    return true;
  }

  /**
   * Reached from createBond after the state has moved to CONNECTING_BONDED, and continues with the
   * same discovery step a plain connection uses.
   */
  @Override
  public void onPeripheralBonded(RxBleDevice rxBleDevice, RxBleConnection connection) {
    discoverServices(rxBleDevice, connection);
  }

  /**
   * The access check throws before the listener or state is touched. After that the order is
   * fixed: store the listener, mark the state CONNECTING, clear an unsupported bond, then connect
   * without autoConnect.
   */
  @Override
  public void performOperation(BluetoothOperationListener listener) throws PackageAccessException {

    if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
      PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
    }

    this.bluetoothOperationListener = listener;

    setState(ControllerState.CONNECTING);

    removeUnsupportedPersistentBondInformation(bluetoothDevice);

    belnovelConnectGatt(bluetoothDevice, false);

  }

  /**
   * The bytes read are not passed to the hook; it receives the characteristic and GATT_SUCCESS. A
   * read error ends the operation through handleThrowable.
   */
  @Override
  public void readCharacteristic(final RxBleDevice rxBleDevice,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {


    this.clientSubscriptions.add(
        readRxCharacteristic(rxBleDevice, connection, characteristic)
            .subscribe(new Consumer<byte[]>() {
              @Override
              public void accept(byte[] response) {
                onCharacteristicRead(rxBleDevice, connection, characteristic, BluetoothGatt.GATT_SUCCESS);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );
  }

  /**
   * Reads serial number 0x2A25, manufacturer 0x2A29, model 0x2A24 and firmware 0x2A26, and maps
   * each 16-bit code to its string. Only the serial read has no fallback, so if it fails or emits
   * nothing, the whole Single fails. If the manufacturer or model read fails, the peripheral's own
   * value is used; if the firmware read fails, "Unknown" is used.
   */
  @Override
  public Single<Map<String, String>> readDeviceInfo(final RxBleDevice device,
      final RxBleConnection connection) {

    return Single
        .zip(readStringFromRxCharacteristic(device, connection, "2A25")
            .firstOrError(),
            readStringFromRxCharacteristic(device, connection, "2A29")
                .firstOrError()
                .onErrorReturnItem(bluetoothPeripheral.getManufacturer()),
            readStringFromRxCharacteristic(device, connection, "2A24")
                .firstOrError()
                .onErrorReturnItem(bluetoothPeripheral.getModel()),
            readStringFromRxCharacteristic(device, connection, "2A26")
                .firstOrError().onErrorReturnItem("Unknown"),
            new Function4<String, String, String, String, Map<String, String>>() {
              @Override
              public Map<String, String> apply(String serialNumber, String manufacturer,
                  String model,
                  String firmwareRevision) throws Exception {
                Map<String, String> infoPairs = new HashMap<>();
                infoPairs.put("2A25", serialNumber);
                infoPairs.put("2A29", manufacturer);
                infoPairs.put("2A24", model);
                infoPairs.put("2A26", firmwareRevision);

                return infoPairs;
              }
            }
        );
  }


  @Override
  public Observable<byte[]> readRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    return connection.readCharacteristic(characteristic).toObservable()
        .doOnNext(new Consumer<byte[]>() {
          @Override
          public void accept(byte[] response) {
            BelnovelLog.i("On characterisitic read " + characteristic.getUuid().toString());
            BelnovelLog.d(response);
          }
        });
  }

  /**
   * Expands the 16-bit code to a full UUID, finds the characteristic, reads it once and decodes
   * the bytes with ByteUtil.bytesToString. A missing characteristic or a failed read surfaces as
   * an error, which readDeviceInfo falls back on.
   */
  Observable<String> readStringFromRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final String uuid) {
    return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfrom16BitCode(uuid))
        .flatMap(new Function<BluetoothGattCharacteristic, ObservableSource<byte[]>>() {
          @Override
          public ObservableSource<byte[]> apply(BluetoothGattCharacteristic characteristic) {
            return readRxCharacteristic(device, connection, characteristic);
          }
        })
        .map(new Function<byte[], String>() {
          @Override
          public String apply(byte[] bytes) {
            return ByteUtil.bytesToString(bytes);
          }
        });
  }

  /**
   * Called for each connection that belnovelConnectGatt emits. When the state stream reaches
   * DISCONNECTED, the hook runs first and the subject emits second, which ends the connection
   * stream. An error on the state stream ends the whole operation.
   */
  void registerForDisconnect(final RxBleDevice device, final RxBleConnection connection) {
    this.clientSubscriptions.add(device.observeConnectionStateChanges()
        .subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
          @Override
          public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
            if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
              onGattDisconnected(device, connection, BluetoothGatt.GATT_SUCCESS);
              disconnectSubject.onNext(connection);
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) {
            handleThrowable(throwable);
          }
        }));
  }

  /**
   * Calls BluetoothDevice.removeBond, which is not public, through reflection. Any failure is
   * logged and swallowed. The result is true whenever the device was in the bonded list, even if
   * the reflective call failed, and false only when it was not bonded.
   */
  boolean removeBond(RxBleDevice device) {
    boolean removed;

    if (existsInBondedList(device)) {

      try {
        Method removeBondMethod = Class.forName(BluetoothDevice.class.getCanonicalName())
            .getMethod("removeBond");

        removeBondMethod.invoke(device.getBluetoothDevice());

        BelnovelLog.i("Cleared Pairing for " + device.getMacAddress());
      } catch (Throwable e) {
        BelnovelLog.e("Error un-pairing", e);
      }

      removed = true;
    } else {
      removed = false;
      BelnovelLog.i("Unpair: no peripheral found for " + device.getMacAddress());
    }

    return removed;
  }

  /**
   * Does nothing when persistent bonds are supported or the device is null.
   */
  protected void removeUnsupportedPersistentBondInformation(RxBleDevice device) {

    if (!supportsPersistentBondInformation()) {

      BelnovelLog.i("Removing bond....");
      if (device != null) {

        removeBond(device);
      }
    }
  }

  /**
   * True only for SONY with release exactly "5.1" and LGE with release exactly "5.1.1". The
   * manufacturer is upper-cased first, so "Sony" also matches. Example: SONY on "5.1.1" gives
   * false.
   */
  protected boolean requiresPin() {

    String manufacturer = Build.MANUFACTURER;

    return (manufacturer.toUpperCase().equals("SONY") && Build.VERSION.RELEASE.equals("5.1"))
        || (manufacturer.toUpperCase().equals("LGE") && Build.VERSION.RELEASE
        .equals("5.1.1"));
  }

  synchronized void setState(ControllerState state) {
    this.state = state;
  }

  /**
   * Once indications are set up, the hook receives the characteristic's 0x2902 descriptor with
   * GATT_SUCCESS; getDescriptor gives null if the characteristic has none. Each incoming value
   * then calls onCharacteristicChanged without the bytes. The subscription lasts until the
   * subscriptions are cleared, and any error ends the operation.
   */
  @Override
  public void setupIndication(final RxBleDevice rxBleDevice, final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {
    clientSubscriptions.add(
        setupRxIndication(rxBleDevice, connection, characteristic)
            .doOnNext(new Consumer<Observable<byte[]>>() {
              @Override
              public void accept(Observable<byte[]> observableIndications) {
                onDescriptorWrite(rxBleDevice, connection,
                    characteristic.getDescriptor(
                        CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()),
                    BluetoothGatt.GATT_SUCCESS);
              }
            })
            .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
              @Override
              public Observable<byte[]> apply(Observable<byte[]> observableIndication) {
                return observableIndication;
              }
            })
            .subscribe(new Consumer<byte[]>() {
              @Override
              public void accept(byte[] characteristicValue) {
                onCharacteristicChanged(rxBleDevice, connection, characteristic);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );
  }

  /**
   * Works the same way as setupIndication, but over the notification setup.
   */
  @Override
  public void setupNotification(final RxBleDevice rxBleDevice, final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {

    clientSubscriptions.add(
        setupRxNotification(rxBleDevice, connection, characteristic)
            .doOnNext(new Consumer<Observable<byte[]>>() {
              @Override
              public void accept(Observable<byte[]> observableNotifications) {
                onDescriptorWrite(rxBleDevice, connection,
                    characteristic.getDescriptor(
                        CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()),
                    BluetoothGatt.GATT_SUCCESS);
              }
            })
            .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
              @Override
              public Observable<byte[]> apply(Observable<byte[]> observableNotification) {
                return observableNotification;
              }
            })
            .subscribe(new Consumer<byte[]>() {
              @Override
              public void accept(byte[] characteristicValue) {
                onCharacteristicChanged(rxBleDevice, connection, characteristic);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );
  }


  /**
   * Resolves the string through CompatBluetoothUuid, then sets up indications on the
   * characteristic found. A lookup failure errors the outer observable.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice device,
      final RxBleConnection connection,
      final String characteristicUuid) {
    return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfromString(characteristicUuid))
        .flatMap(new Function<BluetoothGattCharacteristic,
            Observable<Observable<byte[]>>>() {
          @Override
          public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
            return setupRxIndication(device, connection, characteristic);
          }
        });
  }


  /**
   * Looks up the characteristic by UUID, then applies the COMPAT indication setup with its own
   * write of 0x2902.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxIndicationCompat(final RxBleDevice device,
      final RxBleConnection connection,
      final UUID characteristic) {
    return findRxCharacteristic(connection, characteristic)
        .flatMap(new Function<BluetoothGattCharacteristic,
            Observable<Observable<byte[]>>>() {
          @Override
          public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
            return setupRxIndicationCompat(device, connection, characteristic);
          }
        });
  }

  @Override
  public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice device,
      final RxBleConnection connection,
      final String characteristicUuid) {
    return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfromString(characteristicUuid))
        .flatMap(new Function<BluetoothGattCharacteristic,
            Observable<Observable<byte[]>>>() {
          @Override
          public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
            return setupRxNotification(device, connection, characteristic);
          }
        });
  }

  /**
   * Mirrors setupRxIndicationCompat, but writes ENABLE_NOTIFICATION_VALUE and logs by the given
   * UUID string rather than the characteristic. The descriptor write is merged into the value
   * stream, so it runs when the inner observable is subscribed.
   */
  @Override
  public Observable<Observable<byte[]>> setupRxNotificationCompat(final RxBleDevice device,
      final RxBleConnection connection,
      final UUID charUUID) {
    return findRxCharacteristic(connection, charUUID)
        .flatMap(new Function<BluetoothGattCharacteristic,
            Observable<Observable<byte[]>>>() {
          @Override
          public Observable<Observable<byte[]>> apply(final BluetoothGattCharacteristic characteristic) {
            return connection
                .setupNotification(characteristic, NotificationSetupMode.COMPAT)
                .delay(500, TimeUnit.MILLISECONDS)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                  @Override
                  public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
                    return getNotificationFromObservable(device, connection,
                        charUUID.toString(), notificationObservable)
                        .mergeWith(
                            writeRxDescriptor(device, connection, characteristic
                                    .getDescriptor(
                                        CompatBluetoothUuid.getUUIDfromString("2902")),
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                  }
                });
          }
        });
  }

  /**
   * doOnNext registers the disconnect watcher before the subscriber's onGattConnected starts
   * discovery. A connection error that is left after connectRxGatt's mapping and retry ends the
   * operation.
   */
  @Override
  public void belnovelConnectGatt(final RxBleDevice rxBleDevice, boolean autoConnect) {
    clientSubscriptions.add(
        connectRxGatt(rxBleDevice, autoConnect)
            .doOnNext(new Consumer<RxBleConnection>() {
              @Override
              public void accept(RxBleConnection connection) {
                registerForDisconnect(rxBleDevice, connection);
              }
            })
            .subscribe(new Consumer<RxBleConnection>() {
              @Override
              public void accept(RxBleConnection connection) {
                BelnovelLog.i("On gatt connected " + rxBleDevice.getMacAddress());
                onGattConnected(rxBleDevice, connection, BluetoothGatt.GATT_SUCCESS);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
                BelnovelLog.e(new Exception(throwable));
              }
            })

    );
  }

  /**
   * Finds characteristic 0x2A2B and writes the bytes from
   * BLEStandard.CurrentTimeService.getCurrentTime() to it. Emits once with the response the
   * library reports.
   */
  Observable<byte[]> writeBluetoothSIGTime(final RxBleDevice device,
      final RxBleConnection connection) {
    return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B"))
        .flatMap(new Function<BluetoothGattCharacteristic,
            Observable<byte[]>>() {
          @Override
          public Observable<byte[]> apply(BluetoothGattCharacteristic timeCharacteristic) {

            return writeRxCharacteristic(device, connection, timeCharacteristic,
                BLEStandard.CurrentTimeService.getCurrentTime());
          }
        });
  }

  /**
   * The response bytes are not passed to the hook. A write error ends the operation through
   * handleThrowable.
   */
  @Override
  public void writeCharacteristic(final RxBleDevice rxBleDevice,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic,
      final byte[] value) {

    clientSubscriptions.add(
        writeRxCharacteristic(rxBleDevice, connection, characteristic, value)
            .subscribe(new Consumer<byte[]>() {
              @Override
              public void accept(byte[] response) {
                onCharacteristicWrite(rxBleDevice, connection, characteristic, BluetoothGatt.GATT_SUCCESS);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                handleThrowable(throwable);
              }
            })
    );
  }

  /**
   * Subscribes with no handlers, so the values are discarded. An error does not reach
   * handleThrowable; it goes to RxJava's global error handler instead. doRxCharacteristicAction
   * also sets the state to LISTENING.
   */
  @Override
  public void writeClientCharacteristicConfigurationDescriptorProperty(final RxBleDevice device,
      final RxBleConnection connection,
      final BluetoothGattCharacteristic characteristic) {

    clientSubscriptions.add(
        doRxCharacteristicAction(device, connection, characteristic).subscribe()
    );
  }

  /**
   * The UUID string is resolved through CompatBluetoothUuid. The write emits once with the
   * response and logs it alongside the original string.
   */
  @Override
  public Observable<byte[]> writeRxCharacteristic(final RxBleDevice device,
      final RxBleConnection connection,
      final String uuid,
      final byte[] bytes) {
    return connection.writeCharacteristic(CompatBluetoothUuid.getUUIDfromString(uuid), bytes)
        .toObservable()
        .doOnNext(new Consumer<byte[]>() {
          @Override
          public void accept(byte[] response) {
            BelnovelLog.i("On characterisitic write " + uuid);
            BelnovelLog.d(response);
          }
        });
  }

  /**
   * Logs the descriptor UUID and the written bytes only after the write completes. The stream
   * completes without emitting a value.
   */
  @Override
  public Completable writeRxDescriptor(final RxBleDevice rxBleDevice,
      final RxBleConnection connection,
      final BluetoothGattDescriptor descriptor, final byte[] value) {
    return connection.writeDescriptor(descriptor, value)
        .doOnComplete(new Action() {
          @Override
          public void run() {
            BelnovelLog.i("On Descriptor Write " + descriptor.getUuid().toString());
            BelnovelLog.d(value);
          }
        });
  }

}
