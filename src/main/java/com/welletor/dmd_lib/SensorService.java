package com.welletor.dmd_lib;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.List;

/** 주어진 Activity의 장치의 자이로스코프(Gyroscope) 데이터를 얻아오는 데 사용되는 서비스 객체를 표현하는 클래스 */
public class SensorService {
	
	/*
	 * Public static variables
	 */
	/** 현재 클레스의 태그 (for debugging) */
	public static String TAG = "DMD_Demo";
	
	/*
	 * Private variables
	 */
	/** 기기의 다양한 센서 구성요소에 접근할 수 있게 하는 SensorManager 객체 */
	private SensorManager mSensorManager;
	
	/** 장치의 자이로스코프(Gyroscope) 센서의 정보를 갖고 있는 Sensor 객체 */
	private Sensor mSensorGyroscope;
	
	/** 장치의 회전 벡터(Rotation Vector) 센서의 정보를 갖고 있는 Sensor 객체 */
	private Sensor mSensorRotationVector;
	
	/** 장치의 자기장(Magnetic Field) 센서의 정보를 갖고 있는 Sensor 객체 */
	private Sensor mSensorMagneticField;
	
	/** 장치의 가속도계(accelerometer)(Accelerometer) 센서의 정보를 갖고 있는 Sensor 객체 */
	private Sensor mSensorAccelerometer;
	
	/** 현재 센서 서비스가 의존하고 있는 Activity 객체 */
	private Activity mActivity;
	
	/** Gyroscope Sensor가 사용하는 콜백 함수들을 담고 있는 클레스 */
	private SensorService.SensorServiceCallback mSensorServiceCallback;
	
	/** 회전 매트릭스(Rotation Matrix)의 데이터의 길이 */
	private final int ROTATION_MATRIX_DATA_LENGTH = 9;
	
	/** 쿼터니언(Quaternion)의 데이터의 길이 */
	private final int QUATERNION_DATA_LENGTH = 4;
	
	/** 
	 * 
	 * 센서 이벤트를 받는 데 사용되는 데이터 스레드 객체.
	 * 
	 */
	private SensorDataThread mSensorDataThread;
	
	/** 가속도계 값에 곱해지는 변환 계수. */
	private final double ACCELEROMETER_TRANSFORMATION = -0.10224948875255624d;
	
	/** 
	 * 
	 * 데이터 전송 주기 모드 값. 
	 * (0. Fastest(default) / 1. Game / 2. UI / 3. Normal)
	 * 
	 */
	private int mSensorDelayMode = SensorManager.SENSOR_DELAY_FASTEST;
	
	/** 장치가 자이로스코프 센서를 갖고 있는지 확인함 */
	private boolean mHasGyroscope = false;
	
	/** 장치가 나침반 센서를 갖고 있는지 확인함 */
	private boolean mHasCompass = false;
	
	/** 센서로부터 허용된 값을 받는지 아닌지 확인함 */
	private boolean mIsAllowedToTakeValues = false;
	
	/** 센서가 준비되었는지 확인함 */
	private boolean mIsSensorsStarted = false;
	
	/** 자이로스코프(Gyroscope)로부터 온 x,y,z축 데이터를 갖고 있는 배열 */
	private double[] mGyroscopeData = new double[3];
	
	/** 회전 벡터 센서로부터 온 데이터를 갖고 있는 배열 */
	private float[] mRotationVectorData = new float[3];
	
	/** 가속도계(Accelerometers)(Accelerometers) 센서로부터 온 값을 변환 계수로 변환한 값을 갖고 있는 배열 */
	private double[] mAccelerometerData = new double[3];

	/** 자기장 센서로부터 온 값을 갖는 배열 */
	private double[] mMagneticFieldData = new double[3];
	
	/** 자이로스코프(Gyroscope) 센서가 데이터를 갖고 있는지 확인함 */
	private boolean mIsGyroscopeHasData = false;
	
	/** 회전 벡터 센서가 데이터를 갖고 있는지 확인함 */
	private boolean mIsRotationVectorHasData = false;
	
	/**
	 * 
	 * Sensor에 대한 데이터가 변경되었을 때 호출되는, SensorEventListener의 구현을 갖고 있는 객체.
	 * 1. onSenorChanged => 센서 이벤트가 일어났을 때, 사용 할 값들 계산.
	 * 2. onAccuracyChanged => 센서의 정확도 측정이 변경되었을 때, 콜백 제공
	 * 
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener() {
		/**
		 * <b>onSensorChanged</b>
		 * <p>센서가 데이터를 전송할 때마다 호출되는 콜백.</p>
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events are ignored until startService sets this flag, and stopService clears it
			// before unregistering, so events still queued on the handler thread are dropped.
			if (mIsAllowedToTakeValues) {
				// The gyroscope path wins whenever it is active; compass values are handled only
				// on devices without a usable gyroscope and rotation vector pair.
				if (mHasGyroscope) {
					if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
						mIsGyroscopeHasData = true;

						// Only the first three values of each event are kept, even when the sensor
						// reports more.
						for (int i = 0; i < mGyroscopeData.length; i++) {
							mGyroscopeData[i] = event.values[i];
						}
					} else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
						mIsRotationVectorHasData = true;

						for (int i = 0; i < mRotationVectorData.length; i++) {
							mRotationVectorData[i] = event.values[i];
						}
					}

					// Nothing is delivered until both sensors have reported at least once. After
					// that, every event of either type sends the latest stored values of both.
					if (mIsGyroscopeHasData && mIsRotationVectorHasData) {
						// New arrays are made on every event, but mGyroscopeData is passed as the
						// shared field and is overwritten by the next gyroscope event.
						float[] sensorMatrix = new float[ROTATION_MATRIX_DATA_LENGTH];
						float[] sensorQuaternion = new float[QUATERNION_DATA_LENGTH];
						double[] sensorMatrix_d = new double[ROTATION_MATRIX_DATA_LENGTH];
						double[] sensorQuaternion_d = new double[QUATERNION_DATA_LENGTH];

						/* 
						 * 회전 벡터로부터 회전 매트릭스를 계산함.
						 */
						SensorManager.getRotationMatrixFromVector(sensorMatrix,mRotationVectorData);

						/*
						 * Sensor를 사용해 주어진 회전 벡터에서 쿼터니언(Quaternion)을 계산함
						 */
						SensorManager.getQuaternionFromVector(sensorQuaternion,
								mRotationVectorData);

						for (int i = 0; i < sensorMatrix.length; i++) {
							sensorMatrix_d[i] = sensorMatrix[i];
						}

						for (int i = 0; i < sensorQuaternion.length; i++) {
							sensorQuaternion_d[i] = sensorQuaternion[i];
						}

						// Transpose the rotation matrix
						double newRowMat10 = sensorMatrix_d[1];
						// Row-major 3x3 layout, index = row*3 + col. Swapping 1↔3, 2↔6 and 5↔7
						// exchanges (0,1)/(1,0), (0,2)/(2,0) and (1,2)/(2,1); the diagonal 0, 4, 8
						// stays put.
						sensorMatrix_d[1] = sensorMatrix_d[3];
						sensorMatrix_d[3] = newRowMat10;

						double newRowMat20 = sensorMatrix_d[2];
						sensorMatrix_d[2] = sensorMatrix_d[6];
						sensorMatrix_d[6] = newRowMat20;

						double newRowMat21 = sensorMatrix_d[5];
						sensorMatrix_d[5] = sensorMatrix_d[7];
						sensorMatrix_d[7] = newRowMat21;

						// The callback is null when the single-argument constructor is used;
						// values are then computed but not delivered.
						if (mSensorServiceCallback != null) {
							mSensorServiceCallback.onGyroscopeValueUpdated(
									mGyroscopeData, sensorMatrix_d,
									sensorQuaternion_d);
						}
					}
				} else if (mHasCompass) {
					// The factor equals -1/9.78, so a reading of 9.78 becomes -1.0. The sign of
					// every axis is flipped.
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						for (int i = 0; i < mAccelerometerData.length; i++) {
							mAccelerometerData[i] = ACCELEROMETER_TRANSFORMATION
									* event.values[i];
						}
					} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						for (int i = 0; i < mMagneticFieldData.length; i++) {
							mMagneticFieldData[i] = event.values[i];
						}
					}

					// This fires on every compass event, so before both sensors have reported, the
					// other array still holds zeros or older values.
					if (mSensorServiceCallback != null) {
						mSensorServiceCallback.onCompassValueUpdated(mAccelerometerData, mMagneticFieldData);
					}
				}

			}
		}

		/**
		 * <b>onAccuracyChanged</b>
		 * <p>특정 센서의 정확도가 바뀌었을 때 호출되는 콜백.</p>
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
		}
	};
	
	/** <b> SensorService() </b>
	 * <p> 주어진 Activity의 장치의 자이로스코프(Gyroscope) 데이터를 얻어올 때 사용되는 서비스를 생성하는 생성자. </p>
	 * @param activity 센서가 사용되는 Activity. 
	 */
	public SensorService(Activity activity) {
		this(activity, null);
	}
	
	/** <b>SensorService() </b>
	 * <p> 주어진 Activity의 장치의 자이로스코프(Gyroscope) 데이터를 얻어올 때 사용되는 서비스를 생성하는 생성자. </p>
	 * @param activity 센서가 사용되는 Activity.
	 * @param callback 데이터가 전송될 때 사용되는 콜백 함수.
	 */
	public SensorService(Activity activity, SensorServiceCallback callback) {
		mActivity = activity;
		mSensorServiceCallback = callback;
		
		/* 센서 이벤트를 받기 위한 이벤트 핸들러를 설정함. */
		mSensorDataThread = new SensorDataThread();
		// The thread must be started before getLooper is called. Sensor callbacks then run on this
		// thread, not on the Activity's main thread.
		mSensorDataThread.start();
		mSensorDataThread.mThreadHandler = new Handler(
				mSensorDataThread.getLooper(), mSensorDataThread);
		
		/* 센서 활성화 */
		initializeSensors();
	}
	
	/**
	 * <b>initializeSensors</b>
	 * <p>센서가 주어진 Activity에 대해 사용 가능한지 확인하고, 사용 가능한 센서를 얻어옴.</p>
	 */
	private void initializeSensors() {
		// With a null Activity, mSensorManager stays null and both capability flags stay false, so
		// startService does nothing.
		if (mActivity != null) {
			/* 기기의 다양한 센서 요소에 접근할 수 있게 하는 SensorManager 클래스 생성 */
			mSensorManager = (SensorManager) mActivity.getSystemService(Activity.SENSOR_SERVICE);
			
			if (mSensorManager != null) {			
				/* 주어진 Activity가 지원하는 모든 센서의 리스트를 얻어옴 */
				List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
				
				/* 장치 내의 각각의 센서를 계속 대조해봄 */
				boolean hasGyroScope = false;
				boolean hasRotationVector = false;
				boolean hasAccelerometer = false;
				boolean hasMagneticField = false;
				for (Sensor s : sensors) {
					switch (s.getType()) {
					case Sensor.TYPE_GYROSCOPE :
						hasGyroScope = true;
						break;
					case Sensor.TYPE_ROTATION_VECTOR :
						hasRotationVector = true;
						break;
					case Sensor.TYPE_ACCELEROMETER :
						hasAccelerometer = true;
						break;
					case Sensor.TYPE_MAGNETIC_FIELD :
						hasMagneticField = true;
						break;
					}
				}

				// Gyroscope mode needs both gyroscope and rotation vector. Single-core devices use
				// the slower Game delay instead of Fastest.
				if (hasGyroScope && hasRotationVector) {
					/* 코어가 하나인 장치에서는 Game 모드를 사용함 */
					if (Globals.getNumCores() == 1) {
						mSensorDelayMode = SensorManager.SENSOR_DELAY_GAME;
					}
					mHasGyroscope = true;
				}
				if (hasAccelerometer && hasMagneticField) {
					mHasCompass = true;
				}

				// Each available sensor pair is fetched, so startService can fall back from the
				// gyroscope pair to the compass pair.
				if (mHasGyroscope || mHasCompass) {
					if (mHasGyroscope) {
						mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
						mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
					}
					if (mHasCompass) {
						mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

					}
				}
			}
		}
	}
	
	/**
	 * <b>startService</b>
	 * <p>SensorEventListener를 센서에 registration하여 센서를 시작함.</p>
	 */
	public void startService() {
		if (!mIsSensorsStarted && (mHasGyroscope || mHasCompass)) {		
			// stopService ends the sensor thread, so a start after it begins a new one.
			if (mSensorDataThread == null) {
				mSensorDataThread = new SensorDataThread();
				mSensorDataThread.start();
				mSensorDataThread.mThreadHandler = new Handler(
						mSensorDataThread.getLooper(), mSensorDataThread);
			}
			if (mHasGyroscope) {				
				/*
				 * 주어진 Sensor 객체로부터 온 이벤트들을 센서 데이터 스레드의 핸들러에서 받도록
				 * SensorEventListener를 등록함.
				 */
				boolean isGyroscopeRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorGyroscope, mSensorDelayMode, mSensorDataThread.mThreadHandler);
				boolean isRotationVectorRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorRotationVector, mSensorDelayMode, mSensorDataThread.mThreadHandler);
	
				// If only one registration succeeded, it is undone. The gyroscope flag is then
				// cleared and startService is called again, so the compass branch is tried.
				if (!isGyroscopeRegistered || !isRotationVectorRegistered) {
					if (isGyroscopeRegistered) {
						mSensorManager.unregisterListener(mSensorEventListener, mSensorGyroscope);
					}
					if (isRotationVectorRegistered) {
						mSensorManager.unregisterListener(mSensorEventListener, mSensorRotationVector);
					}
					mHasGyroscope = false;
					startService();
					return;
				}
				
				mIsAllowedToTakeValues = true;
			} else if (mHasCompass) {
				boolean isAccelerometerRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorAccelerometer, mSensorDelayMode, mSensorDataThread.mThreadHandler);
				boolean isMagneticFieldRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorMagneticField, mSensorDelayMode, mSensorDataThread.mThreadHandler);
	
				// Any registration that succeeded is undone, and the method returns without
				// marking the service as started.
				if (!isAccelerometerRegistered || !isMagneticFieldRegistered) {
					if (isAccelerometerRegistered) {
						mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
					}
					if (isMagneticFieldRegistered) {
						mSensorManager.unregisterListener(mSensorEventListener, mSensorMagneticField);
					}
					mHasCompass = false;
					return;
				}
				
				mIsAllowedToTakeValues = true;
			}
			
			// This is reached only after a successful registration, which makes repeated calls
			// no-ops.
			mIsSensorsStarted = true;
		}
	}
	
	/**
	 * <b>stopService</b>
	 * <p>작업이 끝나면 SensorEventListener를 등록 해제(unregister)하여 센서 작업을 중단함.</p>
	 */
	public void stopService() {
		if (mIsSensorsStarted) {
			/*
			 * 등록된 리스너는 주어진 Sensor에 대한 센서 이벤트의 수신을 멈춤(stop).
			 */
			mIsAllowedToTakeValues = false;
	
			if (mHasGyroscope) {
				mSensorManager.unregisterListener(mSensorEventListener, mSensorGyroscope);
				mSensorManager.unregisterListener(mSensorEventListener,mSensorRotationVector);
			} else if (mHasCompass) {
				mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
				mSensorManager.unregisterListener(mSensorEventListener, mSensorMagneticField);
			}
	
			mIsSensorsStarted = false;
			// Resetting these means the next start waits for fresh readings from both sensors
			// before calling back.
			mIsGyroscopeHasData = false;
			mIsRotationVectorHasData = false;
		}
		// The thread holds this service and its Activity, so it ends here rather than outlive them.
		if (mSensorDataThread != null) {
			mSensorDataThread.quit();
			mSensorDataThread = null;
		}
	}
	
	/**
	 * <b>isSensorsStarted</b>
	 * <p>센서가 시작되었는지 확인함.</p>
	 */
	public boolean isSensorsStarted() {
		return mIsSensorsStarted;
	}
	
	/**
	 * <b>hasGyroscope</b>
	 * <p>장치가 Gyroscope을 갖고 있는지 확인함. </p>
	 */
	public boolean hasGyroscope() {
		return mHasGyroscope;
	}
	
	/**
	 * <b>SensorServiceCallback</b>
	 * <p>Single callback 객체.</p>
	 */
	public interface SensorServiceCallback {
		/**
		 * <b>onGyroscopeValueUpdated</b>
		 * <p>Gyroscope가 작동할 때 사용되는 콜백 메소드.</p>
		 * <p>SensorService의 계산된 주요정보(dataList, rotationMatArray, quaternionArray)를 갖고 있음.</p>
		 * @param dataList double 배열로 된 x, y, z 축의 자이로스코프 데이터.
		 * @param rotationMatArray double 배열로 된 회전 매트릭스 데이터.
		 * @param quaternionArray double 배열로 된 쿼터니언의 데이터.
		 */
		void onGyroscopeValueUpdated(double[] dataList, double[] rotationMatArray, double[] quaternionArray);
		/**
		 * <b>onCompassValueUpdated</b>
		 * <p>compassSensor가 작동할 때 사용되는 콜백 메소드.</p>
		 * @param data double 배열로 된 가속도계 데이터.
		 * @param mag double 배열로 된 자기장 데이터.
		 */
		void onCompassValueUpdated(double[] data, double[] mag);
	}
	
	/**
	 * Provides the looper that sensor events are delivered on. handleMessage returns false, so the
	 * thread handles no messages of its own.
	 */
	public class SensorDataThread extends HandlerThread implements Handler.Callback {

		Handler mThreadHandler;
		
		private SensorDataThread() {
			super("SensorDataThread", Process.THREAD_PRIORITY_BACKGROUND);
		}

		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}

	}
}
