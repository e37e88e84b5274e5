/*
 * Reads the accelerometer, magnetometer and gyroscope through Android's SensorManager and feeds
 * them to a native fusion routine that returns the device orientation as a quaternion. Listening
 * is tried when a Rotateable is bound and stopped when the last one is released, via
 * updateListenerState. Accelerometer and magnetometer events only cache their latest values; each
 * gyroscope event triggers a fusion step, after which orientation listeners get the result. Device
 * motion listeners are driven by native callbacks, and native motion detection is on only while at
 * least one of them is registered.
 */
package fi.solnotec.orion360.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.controllable.Rotateable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sensor fusion between accelerometers, magnetometers and gyroscopes.
 * Integrates the sensor fusion into the rotation of the bound Orion360 class.
 */
public class SensorFusion extends OrionControllerBase<Rotateable> implements SensorEventListener {

    private static final String TAG = "SensorFusion";

    /**
     * Accelerometer and magnetometer are requested at the fastest rate, the gyroscope at the game
     * rate.
     */
    private static final int DEFAULT_SENSOR_DELAY_ACCELEROMETER = SensorManager.SENSOR_DELAY_FASTEST;
    private static final int DEFAULT_SENSOR_DELAY_MAGNETOMETER = SensorManager.SENSOR_DELAY_FASTEST;
    private static final int DEFAULT_SENSOR_DELAY_GYROSCOPE = SensorManager.SENSOR_DELAY_GAME;

    private static final int mDefaultSensitivity = 50;
    private static final int mDefautTimeoutMs = 1000;

    private static double ACCELERATION_THRESHOLD = 0.5f;

    private Context mContext;
    private WindowManager mWindowManager;

    private float RESAMPLING_FREQUENCY = 100.0f;

    private boolean mMagnetometerEnabled = true; //set to false if better stability in yaw is required, but at expense of absolute orientation

    //sensors
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private Sensor mGyroscope;
    private boolean mHasAccelerometer = false;
    private boolean mHasMagnetometer = false;
    private boolean mHasGyroscope = false;
    /**
     * Set on the first sample of each sensor and never cleared; fusion waits on them so the
     * starting values below are not fed in.
     */
    private boolean mHasAccelerometerMeasured = false;
    private boolean mHasMagnetometerMeasured = false;

    /**
     * Tested becomes true on the first real registration attempt; afterwards updateListenerState
     * restarts listening only when that attempt found the sensors available.
     */
    private boolean mSensorsAvailableTested = false;
    private boolean mSensorsAvailable = false;
    private boolean mListening = false;

    private int mAccDelay = DEFAULT_SENSOR_DELAY_ACCELEROMETER;
    private int mMagDelay = DEFAULT_SENSOR_DELAY_MAGNETOMETER;
    private int mGyroDelay = DEFAULT_SENSOR_DELAY_GYROSCOPE;

    private double mExpectedAccLen = 9.81;

    /**
     * Starting values; the magnetometer ones reach native whenever fusion runs without a
     * magnetometer sample, since the magnetometer is then disabled or missing.
     */
    private float
            mAccX = 0.0f, mAccY = 0.0f, mAccZ = 1.0f,
            mMagX = 1.0f, mMagY = 0.0f, mMagZ = 0.0f,
            mGyroX = 0.0f, mGyroY = 0.0f, mGyroZ = 0.0f;

    /**
     * Timestamp of the previous gyroscope sample in nanoseconds; it starts at zero, so the first
     * gap is measured from timestamp zero.
     */
    private long mGyroTsNs;

    /**
     * Buffer passed to native on each fusion step and read back as four quaternion components.
     */
    private float[] mQuat = new float[4];

    /**
     * One instance reused for every update; listeners receive this same object each time, so a
     * kept reference changes with later samples.
     */
    private QuatF mDeviceOrientation = new QuatF();

    public static interface Listener {
        void onDeviceOrientationChanged(QuatF orientation);
    }

    /**
     * Returning true from either method removes that listener after the callback.
     */
    public static interface DeviceMotionListener{
        boolean onDeviceMotionBegin(SensorFusion sensorFusion);
        boolean onDeviceMotionEnd(SensorFusion sensorFusion);
    }

    private List<Listener> mDeviceOrientationListeners = new ArrayList<>();
    private List<DeviceMotionListener> mDeviceMotionListeners = new ArrayList<>();


    /**
     * Only stores the context and window manager; sensors are looked up later, when listening
     * starts.
     */
    public SensorFusion(Context context) {
        super(134217729);
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * \brief Start and stop the sensor listening depending on the bind state.
     */
    protected void updateListenerState() {
        if(mControllables.size() > 0 && !mListening) { //a controller has been bound and the listener has not been started yet
            // Starts only if sensors were never tested or were found available, so after a failed
            // test binding more objects does not retry.
            if(mSensorsAvailable || !mSensorsAvailableTested)
                startListening();

        } else if (mControllables.size() == 0 && mListening) { //no more active controllers but still listening
            stopListening();
        }
    }

    /**
     * Registers sensor listeners.
     * @return Whether the listeners were successfully attached (true) or not (false).
     */
    public boolean startListening() {
        // Does nothing and returns false while nothing is bound; repeat calls while listening
        // return true without re-registering.
        if(mControllables.size() > 0){
            if(!mListening) {
                // Sensors are fetched fresh on each start because releaseSensors clears them.
                createSensors();
                mHasAccelerometer = mSensorManager.registerListener(this, mAccelerometer, mAccDelay);
                mHasMagnetometer = mSensorManager.registerListener(this, mMagnetometer, mMagDelay);
                mHasGyroscope = mSensorManager.registerListener(this, mGyroscope, mGyroDelay);

                // Marked tested after one registration attempt, whatever its outcome.
                mSensorsAvailableTested = true;

                // A failed magnetometer registration is not fatal; fusion then runs without it.
                if (!mHasMagnetometer)
                    setMagnetometerEnabled(false); // native will disable

                // Accelerometer and gyroscope are both required; without either, all three
                // registrations are undone and listening stays off.
                if (mHasAccelerometer && mHasGyroscope){
                    mSensorsAvailable = true;
                    mListening = true;
                    Logger.logD(TAG, "SensorFusion enabled");

                } else {
                    releaseSensors();
                    mSensorsAvailable = false;
                    Logger.logW(TAG, "SensorFusion could not be enabled, sensor missing:"
                            + (mHasAccelerometer?"":" accelerometer")
                            + (mHasGyroscope?"":" gyroscope"));
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unregisters sensor listeners if currently listening.
     * @return Always false.
     */
    public boolean stopListening() {
        // The guard matters: when not listening the sensor manager field is null, and
        // releaseSensors calls through it.
        if (mListening) {
            releaseSensors();
            mListening = false;
            Logger.logI(TAG, "Orientation sensors disabled");
        }
        return false;
    }

    private void createSensors(){
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /**
     * Clears every sensor reference, so the next start must call createSensors again.
     */
    private void releaseSensors(){
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
        mSensorManager.unregisterListener(this, mGyroscope);
        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
        mGyroscope = null;
    }

    public boolean isListening() {
        return mListening;
    }

    /**
     * Runs a start and stop only to probe the hardware; with nothing bound startListening returns
     * early, so the probe is skipped and false is returned.
     */
    public boolean isAvailable() {
        if(!mSensorsAvailableTested){
            startListening();
            stopListening();
        }
        return mSensorsAvailable;
    }

    /**
     * Enable or disable using the magnetometers to prevent yaw drift.
     * Disable for more stable results when spinning freely at the expense of high-velocity yaw drift.
     */
    public void setMagnetometerEnabled(boolean enable){
        // Native is told only on a real change, so repeated calls with the same value make no
        // native call.
        if(mMagnetometerEnabled != enable) {
            mMagnetometerEnabled = enable;
            nativeSetMagnetometerEnabled(getOrionObjectID(), enable);
        }
    }

    public void registerOrientationChangeListener(Listener listener) {
        mDeviceOrientationListeners.add(listener);
    }

    public void unregisterOrientationChangeListener(Listener listener) {
        mDeviceOrientationListeners.remove(listener);
    }

    /**
     * Native detection is switched on when the list goes from empty to one listener; nulls and
     * duplicates are ignored.
     */
    public void addDeviceMotionListener(DeviceMotionListener listener) {
        if(listener == null || mDeviceMotionListeners.contains(listener)) return;
        mDeviceMotionListeners.add(listener);
        if(mDeviceMotionListeners.size() == 1){
            nativeSetDeviceMotionDetectionEnabled(getOrionObjectID(), true);
        }
    }

    /**
     * Switches native detection off when the last listener leaves.
     */
    public void removeDeviceMotionListener(DeviceMotionListener listener) {
        if(listener == null || !mDeviceMotionListeners.contains(listener)) return;
        mDeviceMotionListeners.remove(listener);
        if(mDeviceMotionListeners.size() == 0){
            nativeSetDeviceMotionDetectionEnabled(getOrionObjectID(), false);
        }
    }

    public void setDeviceMotionDetectionSensitivity(float linearAcceleration, float rotationalAcceleration){
        nativeSetDeviceMotionDetectionSensitivity(getOrionObjectID(), linearAcceleration, rotationalAcceleration);
    }

    public void setDeviceMotionDetectionHysteresis(float begin, float end){
        nativeSetDeviceMotionDetectionHysteresis(getOrionObjectID(), begin, end);
    }

    /////////////////////////////////////////////////////
    //             Android SensorEventListener         //
    /////////////////////////////////////////////////////

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /*  ignored */
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float
                valX = event.values[0],
                valY = event.values[1],
                valZ = event.values[2];

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccX = valX;
            mAccY = valY;
            mAccZ = valZ;
            mHasAccelerometerMeasured = true;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagX = valX;
            mMagY = valY;
            mMagZ = valZ;
            mHasMagnetometerMeasured = true;
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            mGyroX = valX;
            mGyroY = valY;
            mGyroZ = valZ;

            //if all sensors have some measurement already
            if(mHasAccelerometerMeasured && (mHasMagnetometerMeasured || !mMagnetometerEnabled || !mHasMagnetometer)) {

                // Integer division truncates to whole milliseconds: samples 10,500,000 ns apart
                // give 10. The timestamp is stored even when the step is skipped below, so one
                // long gap skips only one step.
                long deltaTimeMs = (event.timestamp - mGyroTsNs) / 1000000L; // convert nanosec to milliseconds
                mGyroTsNs = event.timestamp;

                // A gap of 499 ms passes and 500 ms is dropped; mListening also blocks any event
                // handled while not listening.
                if (mListening && deltaTimeMs < 500) { // skip updates after a long gap between gyro samples
                    nativeUpdateSensorFusion(
                        getOrionObjectID(),
                        mAccX, mAccY, mAccZ,
                        mMagX, mMagY, mMagZ,
                        mGyroX, mGyroY, mGyroZ,
                        deltaTimeMs,
                        mQuat);

                    // Copies the native output in index order 0 to 3 into the shared QuatF before
                    // notifying.
                    mDeviceOrientation.set(mQuat[0],mQuat[1],mQuat[2],mQuat[3]);
                    for(Listener listener : mDeviceOrientationListeners) {
                        listener.onDeviceOrientationChanged(mDeviceOrientation);
                    }
                }
            }
        }
    }

    /**
     * The base adds the binding first, so updateListenerState sees the new count; binding the
     * first object starts the sensors.
     */
    @Override
    public void bindControllable(Rotateable item) {
        super.bindControllable(item);
        updateListenerState();
    }

    /**
     * Releasing the last object stops the sensors.
     */
    @Override
    public void releaseControllable(Rotateable item) {
        super.releaseControllable(item);
        updateListenerState();
    }

    /**
     * deltaTimeMs is the truncated gap computed in onSensorChanged, and the quaternion comes back
     * through out_quaternion.
     */
    private native void nativeUpdateSensorFusion(int orionObjectHandle,
             float accX, float accY, float accZ,
             float magX, float magY, float magZ,
             float gyroX, float gyroY, float gyroZ,
             long deltaTimeMs, float[] out_quaternion);

    private native void nativeSetMagnetometerEnabled(int orionObjectHandle, boolean enabled);

    private native void nativeSetDeviceMotionDetectionEnabled(int orionObjectHandle, boolean enabled);
    private native void nativeSetDeviceMotionDetectionSensitivity(int orionObjectHandle, float linearAcceleration, float rotationalAcceleration);
    private native void nativeSetDeviceMotionDetectionHysteresis(int orionObjectHandle, float begin, float end);

    ////////////////
    // Callbacks from native for device motion events //
    ////////////////

    public void Java_onDeviceMotionBegin(){
        // Uses the iterator to drop listeners that return true while looping, which removing from
        // the list directly would break with a ConcurrentModificationException.
        Iterator<DeviceMotionListener> iterator = mDeviceMotionListeners.iterator();
        DeviceMotionListener listener;
        while(iterator.hasNext()){
            listener = iterator.next();
            if(listener.onDeviceMotionBegin(this)) iterator.remove();
        }
        // If every listener asked to be removed, native detection is turned off, matching
        // removeDeviceMotionListener.
        if(mDeviceMotionListeners.size() == 0){
            nativeSetDeviceMotionDetectionEnabled(getOrionObjectID(), false);
        }
    }

    /**
     * Same removal and shutdown rules as Java_onDeviceMotionBegin, applied to motion end.
     */
    public void Java_onDeviceMotionEnd(){
        Iterator<DeviceMotionListener> iterator = mDeviceMotionListeners.iterator();
        DeviceMotionListener listener;
        while(iterator.hasNext()){
            listener = iterator.next();
            if(listener.onDeviceMotionEnd(this)) iterator.remove();
        }
        if(mDeviceMotionListeners.size() == 0){
            nativeSetDeviceMotionDetectionEnabled(getOrionObjectID(), false);
        }
    }


}
