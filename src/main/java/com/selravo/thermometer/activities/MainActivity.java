/*
 * Shows a temperature on a thermometer gauge and in the action bar title, taken from one of five
 * sources chosen by index: ambient sensor (0), battery temperature mapped by a linear formula (1),
 * raw battery temperature (2), CPU (3) or weather at the device location (4). manageSourceLoading
 * drops every listener and starts the chosen source, and each source ends in updateTitle, which
 * keeps the Celsius value and shows it in the stored unit, or in updateTitleNoValue. The location
 * client is built in onCreate, connected in onStart and disconnected in onStop, while onResume
 * restarts the saved source and onPause unregisters it. The weather path runs play-services and
 * permission checks, then fetches on a worker thread through a raw cache and posts the result back
 * to the UI thread.
 */
package com.selravo.thermometer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selravo.thermometer.R;
import com.selravo.thermometer.cache.RawCache;
import com.selravo.thermometer.model.CPU;
import com.selravo.thermometer.model.Weather;
import com.selravo.thermometer.notifs.UtilNotifs;
import com.selravo.thermometer.utils.AppRater;
import com.selravo.thermometer.utils.InfosWrapper;
import com.selravo.thermometer.utils.UtilInfos;
import com.selravo.thermometer.utils.Utils;
import com.selravo.thermometer.views.Thermometer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main Android Activity.
 * 
 */
public class MainActivity extends AdActivity implements SensorEventListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code handed to the play-services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Request code for the location permission request; onRequestPermissionsResult only handles
	 * this code.
	 */
	private static final int ALL_PERMISSIONS_RESULT = 1011;

	/**
	 * Key under which RawCache keeps the last fetched weather temperature as a string.
	 */
	public static final String WEATHER_CACHE = "WeatherCache";

	/**
	 * Shared static formatter; configureDecimalFormatter sets its pattern in onCreate, so titles
	 * are formatted only after that has run.
	 */
	public static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat();

	private SensorManager sensorManager;

	/**
	 * Last reading in Celsius, or Float.MIN_VALUE after updateTitleNoValue, which changeUnit
	 * treats as "nothing to redraw".
	 */
	private float temperature;

	/**
	 * Labels indexed by source id, so their order must match the switch in manageSourceLoading.
	 */
	private String[] sourcesLbl;

	private Thermometer thermometer;

	private Button btnSources;

	private MenuItem changeUnit;

	/**
	 * Source active before the current one, written back as the stored key when the ambient sensor
	 * is missing.
	 */
	private int previousSource = -1;

	/**
	 * Current source index 0 to 4; replaced in onCreate by the stored key.
	 */
	private int selectedSource = 1;

	private GoogleApiClient mGoogleApiClient;

	private LocationRequest mLocationRequest;

	private Location mLastLocation;

	private ArrayList<String> permissionsToRequest;

	private ArrayList<String> permissionsRejected = new ArrayList<>();

	private ArrayList<String> permissions = new ArrayList<>();

	/**
	 * Set by the GoogleApiClient callbacks; loadWeatherTemperature shows no value while it is
	 * false.
	 */
	private boolean isConnected;

	private MaterialDialog progressDialog;

	/**
	 * Stays null when the ad container is absent or GONE, hence the null checks in the lifecycle
	 * methods.
	 */
	private AdView adView;

	/**
	 * Handles source 1 on battery broadcasts, turning the battery reading into an estimated
	 * ambient temperature.
	 */
	private BroadcastReceiver extrapolatedInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius and defaults to 0 when missing,
            // so missing or non-positive readings show "not available"; e.g. 300 gives 30.0, then
            // 30.0 × 2.55 − 60.52 = 15.98 °C.
            if (temp > 0) {
            	// linear mapping of the battery temperature (tenths of a degree)
            	// onto an extrapolated ambient temperature
            	float tempC = (temp / 10f) * 2.55f - 60.52f;
				
                // updateTitle sets the gauge again, converted to the selected unit, and stores the
                // Celsius value.
                thermometer.setCurrentTemp(tempC);
                updateTitle(tempC);
            } else {
            	updateTitleNoValue();
            }
        }
    };

    /**
     * Handles source 2: the battery temperature shown as is, e.g. 312 tenths gives 31.2 °C.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (temp > 0) {
            	float tempC = temp / 10f;
                thermometer.setCurrentTemp(tempC);
                updateTitle(tempC);
            } else {
            	updateTitleNoValue();
            }
        }
    };

	/**
	 * Opens a single-choice list of sources with the current one preselected; the chosen position
	 * is used directly as the source id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_sources:
				new MaterialDialog.Builder(MainActivity.this)
					.title(R.string.source_prompt)
					.titleColorRes(R.color.primary_text)
					.items(sourcesLbl)
					.itemsCallbackSingleChoice(selectedSource, new MaterialDialog.ListCallbackSingleChoice() {

						@Override
						public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
							manageSourceLoading(i);
							return true;
						}
					})
						.negativeText(R.string.cancel)
						.positiveText(R.string.choose)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Connects the location client on each start; onConnected or a failure callback later sets
	 * isConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mGoogleApiClient.connect();

		// The rating prompt runs only when InfosWrapper.isGoogle() is true.
		if (InfosWrapper.isGoogle()) {
			AppRater.onStart(this);
			AppRater.showRateDialogIfNeeded(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		loadSourcesLbl();
		configureDecimalFormatter();

		btnSources = findViewById(R.id.btn_sources);
		btnSources.setOnClickListener(btnClickListener);

		thermometer = findViewById(R.id.thermometer);
		thermometer.changeUnit(Utils.isCelsiusUnit(this));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// High-accuracy request, at most every 10 s and at least 1 s apart, used only by
		// onConnected for the weather source.
		mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(10 * 1000)
				.setFastestInterval(1 * 1000);

		// Create an instance of GoogleAPIClient.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();

		}

		configureInterstitialAd();

		// The banner is created only when the layout has a visible container for it.
		RelativeLayout adContainer = findViewById(R.id.adView);
		if (null != adContainer && adContainer.getVisibility() != View.GONE) {
			// Create an ad with a banner size and UNIT_ID and add it to the layout.
			adView = new AdView(this);

			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.SMART_BANNER);
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		UtilNotifs.scheduleNotif(this);

		// Restores the saved source; onResume then starts it through manageSourceLoading.
		selectedSource = Utils.sourceKey(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (null != adView) {
			adView.resume();
		}

		// Restarts the source on every resume because onPause unregistered all listeners.
		manageSourceLoading(selectedSource);

		manageInterstitialAd();

		sendScreenView(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops sensor and battery updates while the activity is not in the foreground.
		unregisterAll();

		if (null != adView) {
			adView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != adView) {
			adView.destroy();
		}
	}

	@Override
	protected void onStop() {
		// Disconnects before super.onStop(), mirroring the connect in onStart.
		mGoogleApiClient.disconnect();

		super.onStop();
	}

	/**
	 * Used to display menu.
	 * 
	 * @param menu menu to transform
	 * 
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu; onPrepareOptionsMenu then sets the unit label and the magnetometer
		// item's visibility.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; most open a confirm dialog whose action runs only on the
		// positive button, and unknown ids fall through to super.
		switch (item.getItemId()) {
		case R.id.action_units:
			changeUnit();
			return true;
		case R.id.action_rate:
			new MaterialDialog.Builder(this)
				.content(R.string.rate_msg)
				.positiveText(R.string.rate_yes)
				.negativeText(R.string.rate_no)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						InfosWrapper.rate(MainActivity.this);
					}
				}).show();
			return true;
		case R.id.action_more_apps:
			new MaterialDialog.Builder(this)
				.content(R.string.more_apps_msg)
				.positiveText(R.string.more_apps_yes)
				.negativeText(R.string.more_apps_no)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						InfosWrapper.otherApps(MainActivity.this);
					}
				}).show();
			return true;
		case R.id.action_cookies:
			new MaterialDialog.Builder(this)
				.content(R.string.msg_cookies)
				.positiveText(android.R.string.ok)
				.show();
			return true;
		case R.id.action_contact:
			new MaterialDialog.Builder(this)
					.content(R.string.contact_msg)
					.positiveText(R.string.contact_yes)
					.negativeText(R.string.contact_no)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							UtilInfos.contact(MainActivity.this);
						}
					}).show();
			return true;
		case R.id.action_compass:
			new MaterialDialog.Builder(this)
					.content(R.string.compass_msg)
					.positiveText(R.string.compass_yes)
					.negativeText(R.string.compass_no)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							UtilInfos.launchMarketLink(MainActivity.this, getString(R.string.compass_package));
						}
					}).show();
			return true;
		case R.id.action_magnetometer:
			new MaterialDialog.Builder(this)
					.content(R.string.magnetometer_msg)
					.positiveText(R.string.magnetometer_yes)
					.negativeText(R.string.magnetometer_no)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							UtilInfos.launchMarketLink(MainActivity.this, getString(R.string.magnetometer_package));
						}
					}).show();
			return true;
		case R.id.action_how_it_works:
			new MaterialDialog.Builder(this)
					.title(R.string.how_it_works)
					.titleColorRes(R.color.primary_text)
					.content(R.string.how_it_works_msg)
					.positiveText(R.string.ok)
					.show();
			return true;
		case R.id.action_demo_video:
			new MaterialDialog.Builder(this)
					.content(R.string.demo_video_msg)
					.positiveText(R.string.demo_video_yes)
					.negativeText(R.string.demo_video_no)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							UtilInfos.launchYoutubeVideo(MainActivity.this, getString(R.string.demo_video_id));
						}
					}).show();
			return true;
		case R.id.action_privacy_policy:
			UtilInfos.launchUrl(this, "https://www.thermometer-app.example/thermometer/privacy_policy.html");
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the unit item and labels it with the unit it would switch to, e.g. "to Fahrenheit"
		// while Celsius is active.
		changeUnit = menu.findItem(R.id.action_units);
		changeUnit.setTitle(Utils.isCelsiusUnit(this) ? R.string.change_unit_to_farenheit : R.string.change_unit_to_celsius);

		MenuItem menuMagneto = menu.findItem(R.id.action_magnetometer);
		// The magnetometer entry is shown only when InfosWrapper.isGoogle() is true.
		menuMagneto.setVisible(InfosWrapper.isGoogle());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String getScreenName() {
		return "Main";
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Nothing to do
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;

		// Guards against an event carrying no values before reading the first one.
		if (values.length > 0) {
			// The reading is in Celsius: updateTitle keeps it and shows it in the selected unit on
			// gauge and title, as for every other source.
			updateTitle(values[0]);
		}
	}

	/**
	 * Stores the opposite of the current unit under "UnitKey" and passes the new unit to the
	 * gauge.
	 */
	private void changeUnit() {
		Utils.savePreferenceValue("UnitKey", !Utils.isCelsiusUnit(this), this);
		thermometer.changeUnit(Utils.isCelsiusUnit(this));
		
		// Redraws title and gauge from the kept Celsius value in the new unit, unless no reading
		// is held.
		if (Float.compare(temperature, Float.MIN_VALUE) != 0) {
			updateTitle(temperature);
		}
		
		// Makes the menu be prepared again so the unit item's label follows the new unit.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Marks the reading as absent, drops the gauge to its minimum and shows "not available" in the
	 * title.
	 */
	private void updateTitleNoValue() {
		temperature = Float.MIN_VALUE;
		thermometer.setCurrentTemp(thermometer.getMinTemp());
		getSupportActionBar().setTitle(getString(R.string.app_name) + " : " + getString(R.string.not_available));
	}

	/**
	 * Gets its result by converting the Celsius input only for display, so temperature always
	 * holds Celsius; e.g. 15.98 in Celsius mode shows "16.0" followed by the degree label.
	 */
	private void updateTitle(float celsius) {
		temperature = celsius;
		boolean isCelsius = Utils.isCelsiusUnit(this);
		float shownTemp = isCelsius ? celsius : Utils.celsiusToFarenheit(celsius);
		int id = isCelsius ? R.string.degrees_celsius : R.string.degress_farenheit;
		
		thermometer.setCurrentTemp(shownTemp);
		getSupportActionBar().setTitle(getString(R.string.app_name) + " : " + DECIMAL_FORMATTER.format(shownTemp) + getString(id));
	}

	private void configureDecimalFormatter() {
		// Fixes '.' as the decimal separator so titles look the same in every locale.
		DecimalFormatSymbols symb = new DecimalFormatSymbols(Locale.US);
		symb.setDecimalSeparator('.');

		// One decimal place, e.g. 21.345 formats as "21.3".
		DECIMAL_FORMATTER.applyPattern("0.0");
		DECIMAL_FORMATTER.setDecimalFormatSymbols(symb);
	}

	private void loadSourcesLbl() {
		sourcesLbl = new String[] {
				getString(R.string.ambient_temperature),
				getString(R.string.extrapolated_temperature),
				getString(R.string.battery_temperature),
				getString(R.string.cpu_temperature),
				getString(R.string.weather_temperature)
		};
	}

	/**
	 * Unregistering a receiver that is not registered throws, and only one source is active at a
	 * time, so each call is wrapped and its failure ignored.
	 */
	private void unregisterAll() {
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception e) {}

		try {
			unregisterReceiver(batteryInfoReceiver);
		} catch (Exception e) {}

		try {
			unregisterReceiver(extrapolatedInfoReceiver);
		} catch (Exception e) {}
	}

	/**
	 * idSource must be 0 to 4: it indexes sourcesLbl before the switch, so any other value throws
	 * there.
	 */
	private void manageSourceLoading(int idSource) {
		previousSource = selectedSource;
		selectedSource = idSource;
		// Persists the choice so onCreate restores it on the next launch.
		Utils.storeSourceKey(this, selectedSource);
		btnSources.setText(sourcesLbl[selectedSource]);

		// Clears every listener first so only the newly chosen source updates the gauge.
		unregisterAll();

		switch (idSource) {
		case 0:
			loadAmbientTemperature();
			break;
		case 1:
			loadExtrapolatedTemperature();
			break;
		case 2:
			loadBatteryTemperature();
			break;
		case 3:
			loadCpuTemperature();
			break;
		case 4:
			checkPermissionsForLocation();
			break;
		default:
			break;
		}
	}

	private void loadBatteryTemperature() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once and the gauge fills without waiting.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryInfoReceiver, filter);
	}

	private void loadExtrapolatedTemperature() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(extrapolatedInfoReceiver, filter);
	}

	private void loadAmbientTemperature() {
		// The local variable shadows the temperature field; a null sensor means the device has no
		// ambient thermometer.
		Sensor temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

		if (null != temperature) {
			// Readings arrive in onSensorChanged until unregisterAll removes this listener.
			sensorManager.registerListener(this, temperature, SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			updateTitleNoValue();
			// Only the stored key goes back to the previous source; selectedSource in memory stays
			// 0.
			Utils.storeSourceKey(this, previousSource);
			
			Toast.makeText(this, R.string.no_temperature_sensor, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One-shot read with no listener; a negative value from CPU.getCPUTemperature is treated as
	 * unavailable.
	 */
	private void loadCpuTemperature() {
		float temp = CPU.getCPUTemperature();

		if (temp >= 0) {
			thermometer.setCurrentTemp(temp);
			updateTitle(temp);
		} else {
			updateTitleNoValue();
			Toast.makeText(this, R.string.no_cpu_temperature, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("MissingPermission")
	private void loadWeatherTemperature() {
		// Without a connected client no location can be read, so "not available" is shown.
		if (isConnected) {
            // Uses the last known fused location instead of waiting for a fresh fix.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Check if we were able to get the location
            if (mLastLocation != null) {
				processLoadingWeatherTemperature();
            } else {
				LocationManager manager = (LocationManager)
						getSystemService(Context.LOCATION_SERVICE);

				// With no location and GPS off, a dialog that cannot be dismissed by touch offers
				// the location settings or cancel.
				if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					new MaterialDialog.Builder(this)
							.title(R.string.enable_gps)
							.titleColorRes(R.color.primary_text)
							.content(R.string.enable_gps_msg)
							.cancelable(false)
							.canceledOnTouchOutside(false)
							.negativeText(R.string.cancel)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									updateTitleNoValue();
									Toast.makeText(MainActivity.this, R.string.impossible_to_get_weather_temperature, Toast.LENGTH_LONG).show();
								}
							})
							.positiveText(R.string.enable)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									Intent gpsOptionsIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(gpsOptionsIntent);

									Utils.closeDialog(dialog);
								}
							})
							.show();
				}
			}
		} else {
			updateTitleNoValue();
		}
	}

	/**
	 * Copies the coordinates into final locals for the worker thread and shows an indeterminate
	 * progress dialog until the result is posted.
	 */
	private void processLoadingWeatherTemperature() {
		final float lat = (float) mLastLocation.getLatitude();
		final float lng = (float) mLastLocation.getLongitude();

		progressDialog = new MaterialDialog.Builder(this)
				.title(R.string.loading_weather_temperature)
				.titleColorRes(R.color.primary_text)
				.content(R.string.wait)
				.progress(true, 0).show();

		// The fetch runs off the UI thread; views are touched only inside runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				Double temp = null;

				// A cache hit is parsed and used without a network call; on a miss, a non-null
				// fetched value is stored for later calls.
				if (RawCache.isInCache(MainActivity.this, WEATHER_CACHE)) {
					String cacheTemp = RawCache.fromCache(MainActivity.this, WEATHER_CACHE);

					if (null != cacheTemp) {
						temp = Double.parseDouble(cacheTemp);
					}
				} else {
					Weather weatherClient = new Weather();
					temp = weatherClient.getTemperature(lat, lng);

					if (null != temp) {
						RawCache.cache(MainActivity.this, WEATHER_CACHE, String.valueOf(temp));
					}
				}


				// Final copy so the UI-thread Runnable can capture the result.
				final Double temperature = temp;

				runOnUiThread(new Runnable() {
					public void run() {
						// Closes the progress dialog before showing either the value or the
						// failure toast.
						Utils.closeDialog(progressDialog);

						if (temperature != null) {
							thermometer.setCurrentTemp(temperature.floatValue());
							updateTitle(temperature.floatValue());
						} else {
							updateTitleNoValue();
							Toast.makeText(MainActivity.this, R.string.no_weather_temperature, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		isConnected = true;

		if (selectedSource == 4) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient,
					mLocationRequest,
					new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							mLastLocation = location;

							// Removing the listener after the first callback makes this a one-shot
							// update.
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

							if (mLastLocation != null) {
								processLoadingWeatherTemperature();
							} else {
								updateTitleNoValue();
								Toast.makeText(MainActivity.this, R.string.error_during_location_update, Toast.LENGTH_SHORT).show();
							}
						}
					}
			);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		isConnected = false;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		isConnected = false;
	}

	/**
	 * Checks play services first, then asks only for location permissions not yet granted, with an
	 * explanatory dialog on Android 6.0 and later before the system request.
	 */
	public void checkPermissionsForLocation() {
		if (!checkPlayServices()) {
			Toast.makeText(this,
					R.string.google_play_services_not_installed,
					Toast.LENGTH_SHORT).show();
			updateTitleNoValue();
		} else {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

			// Below Android 6.0 hasPermission always returns true, so this list is empty there.
			permissionsToRequest = permissionsToRequest(permissions);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (permissionsToRequest.size() > 0) {
					new AlertDialog.Builder(this)
							.setMessage(R.string.grant_permissions)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(permissionsToRequest.toArray(
												new String[permissionsToRequest.size()]),
												ALL_PERMISSIONS_RESULT);
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									updateTitleNoValue();
									Toast.makeText(MainActivity.this, R.string.no_weather_temperature, Toast.LENGTH_LONG).show();
								}
							})
							.create()
							.show();
				} else {
					loadWeatherTemperature();
				}
			} else {
				loadWeatherTemperature();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case ALL_PERMISSIONS_RESULT:
				for (String perm : permissionsToRequest) {
					if (!hasPermission(perm)) {
						permissionsRejected.add(perm);
					}
				}

				if (permissionsRejected.size() > 0) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// The platform returns false here when asking again will not show a
						// prompt, so no dialog appears then.
						if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
							new AlertDialog.Builder(this)
									.setMessage(R.string.permissions_mandatory)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
												requestPermissions(permissionsRejected.toArray(
														new String[permissionsRejected.size()]),
														ALL_PERMISSIONS_RESULT);
											}
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											checkPermissionsForLocation();
										}
									})
									.create()
									.show();
						}
					}
				}
				break;
		}
	}

	/**
	 * Returns true only when play services report SUCCESS; otherwise it shows the platform's
	 * resolution dialog when the user can fix the error.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}

			return false;
		}

		return true;
	}

	/**
	 * Filters the wanted permissions down to the ones not granted, keeping their order and any
	 * repeats.
	 */
	private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
		ArrayList<String> result = new ArrayList<>();

		for (String perm : wantedPermissions) {
			if (!hasPermission(perm)) {
				result.add(perm);
			}
		}

		return result;
	}

	private boolean hasPermission(String permission) {
		// Runtime permissions exist from Android 6.0; earlier versions grant them at install time,
		// hence true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}

		return true;
	}
}
