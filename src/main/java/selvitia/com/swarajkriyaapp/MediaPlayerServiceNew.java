/*
 * Plays one downloaded practice audio inside a service and records its completion, partial credit
 * and interruptions, both on a server and in a local database. onStartCommand reads the file path
 * and session type from the intent, registers three receivers, starts a volume poll and requests
 * audio focus. prepareMediaPlayer then prepares the player asynchronously, onPrepared starts it
 * through togglePlayback, and updateSeekBar ticks every second while playing, broadcasting the
 * position and crediting SKL1 at 1650 s. onCompletion, the audio focus listener and
 * handleInterruption each choose between a Retrofit upload with retries and a DatabaseHelper
 * record, and recorded interruptions end in handleUnplugged, which stops the service. Updates
 * leave as LocalBroadcastManager broadcasts, while seek and volume commands arrive through
 * context-registered receivers.
 */
package selvitia.com.swarajkriyaapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.support.NetworkUtils;
import app.support.AsyncTaskUtils;
import app.support.TrackingPrefs;
import app.support.UploadStatus;

import app.offline.storage.DatabaseHelper;

import util.AppLog;
import util.ApiException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;
import selvitia.com.swarajkriyaapp.network.ApiService;

import network.fetch.UploadInterruptionTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

public class MediaPlayerServiceNew extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Set from TrackingPrefs on each start command and passed as the user key to the uploads and
	 * DatabaseHelper calls.
	 */
	private String userId = "";

	/**
	 * Handles the "volume_updater_stop" action by ending the volume poll. It is registered in
	 * onStartCommand and unregistered in onDestroy.
	 */
	BroadcastReceiver volumeStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (volumeHandler != null){
				volumeHandler.removeCallbacks(volumeWatcher);
			}
		}
	};

	/**
	 * Player length in milliseconds, read in togglePlayback once the player is prepared. The seek
	 * receiver scales its percentages against it, so it is 0 before the first prepare.
	 */
	private int duration ;

	private AudioAttributes audioAttributes;
	private  DatabaseHelper database;
	/**
	 * interruptionState and interruptionType are set just before an interruption is recorded. The
	 * state "1" goes to the database and UploadInterruptionTask, and the type picks the log
	 * message in the offline branch.
	 */
	private String interruptionState = "0";
	private String interruptionType = "";
	private String mediaFile;
	/**
	 * Handler on the thread that builds the service, shared by the one-second seek ticks and the
	 * delayed upload retries.
	 */
	private final Handler mHandler = new Handler();
	private MediaPlayer mediaPlayer;
	private String totalDuration = "" ;
	private String sessionType = "";
	private AudioManager audioManager;
	/**
	 * Set when an Energization session loses focus transiently, and cleared only in
	 * togglePlayback, when a new player is prepared. onCompletion reads it to skip recording an
	 * interrupted Energization.
	 */
	private boolean interrupted = false;
	/**
	 * Created anew on each start command and used to run volumeWatcher.
	 */
	private Handler volumeHandler;
	/**
	 * Last percentage received by the seek receiver, in the range the sender provides, expected 0
	 * to 100.
	 */
	int seekProgress  = 0;
	/**
	 * Set once the 1650 s mark has credited SKL1 for the current player.
	 */
	private boolean skl1Credited = false;

	/**
	 * Handles "send_progess" carrying a percentage in "progress", and seeks to that share of
	 * duration, only while playing. Because it is registered with the context, it hears
	 * Context.sendBroadcast traffic, not LocalBroadcastManager broadcasts.
	 */
	BroadcastReceiver seekProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			AppLog.debug("AudioTest","ONTouchSeekCalled BroadcastReceiver");
			if( intent != null && intent.getExtras() != null ){
				seekProgress = intent.getExtras().getInt("progress");
				if( mediaPlayer != null ){
					if( mediaPlayer.isPlaying() ){
						AppLog.debug("AudioTest","ONTouchSeekCalled BroadcastReceiver bRUpdateSeekBarOnTouch progressBr");
						// The division comes first and drops the remainder. With duration
						// 1,805,500 ms one percent is 18,055 ms, so a progress of 50 seeks to
						// 902,750 ms.
						int playPositionInMillisecconds = (duration / 100) * seekProgress;
						AppLog.debug("AudioTest", "SEEK_PROGRESS_BAR playPositionInMillisecconds"+playPositionInMillisecconds/60000);
						mediaPlayer.seekTo(playPositionInMillisecconds);
					}
				}

			}

		}
	};


	/**
	 * volumeWatcher and volumeChangeReceiver compare this with the current music volume and
	 * broadcast only when the two differ. Nothing in this class assigns it, so while it holds 0
	 * any nonzero volume counts as a change.
	 */
	public int lastVolume ;

	/**
	 * Upload used at completion. It starts at attempt 0 with 3 retries 4000 ms apart, and on
	 * success it sends "audio_complete".
	 */
	private void uploadAudioBroadcast(String userId, String skl1done, String skl2done, String energizationDone,UploadCallback callback) {
		uploadAudioBroadcastRetry(userId,skl1done,skl2done,energizationDone, 0, 3, 4000,callback);
	}

	/**
	 * Upload used at the SKL1 1650 s mark. It has the same retry budget, but on success it shows
	 * the server's reply as a toast and sets UploadStatus.success.
	 */
	private void uploadAudioToast(String userId, String skl1done, String skl2done, String energizationDone,UploadCallback callback) {
		uploadAudioToastRetry(userId,skl1done,skl2done,energizationDone, 0, 3, 4000,callback);
	}

	/**
	 * Sends the three completion flags for today. The table name is the lower-cased full English
	 * month name, an underscore and the year, and the day is the unpadded day of the month. Both
	 * are recomputed on every attempt, so a retry after midnight reports the new day.
	 */
	private void uploadAudioToastRetry(final String userId, final String skl1done, final String skl2done, final String energizationDone,
									   final int retryCount, final int maxRetries, final int delayMillis,final UploadCallback callback) {

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		final int year = calendar.get(Calendar.YEAR);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
		String monthName = monthFormat.format(calendar.getTime()).toLowerCase();

		final String monthYearDatabaseName = monthName + "_" + String.valueOf(year);
		final String updatedDay = String.valueOf(day);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ServerConfig.url("https://app.example/api/"))
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create()) // Default Gson Converter
				.build();

		ApiService api = retrofit.create(ApiService.class);

		Call<String> call = api.uploadAudioAfterComplete(userId, skl1done, skl2done, energizationDone, monthYearDatabaseName, updatedDay);
		// Retrofit on Android delivers these callbacks on the main thread, so the toast and the
		// UploadCallback run there.
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// An HTTP error status is a failed upload: the session goes to the offline store.
				if (!response.isSuccessful()) {
					callback.onUploadFailure();
					return;
				}
				UploadStatus.success=true;
				Toast.makeText(MediaPlayerServiceNew.this, response.body(), Toast.LENGTH_SHORT).show();
				AppLog.debug("DataResponsePOST","https://app.example/api/v1/upload_audio_after_complete.php      "+response.body()+" day "+ Utility.getCurrentDay());
				callback.onUploadSuccess();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// Only transport failures are retried. Attempts with retryCount 0, 1 and 2
				// reschedule, so there are at most four attempts, with about 12 s of delays,
				// before onUploadFailure.
				if (retryCount < maxRetries) {
					mHandler.postDelayed(() -> uploadAudioToastRetry(userId, skl1done, skl2done, energizationDone, retryCount + 1, maxRetries, delayMillis,callback), delayMillis);
				} else {
					Log.e("RetrofitError", "Upload failed after retries", t);
					callback.onUploadFailure();
				}
			}
		});
	}

	/**
	 * Same request and same date rules as uploadAudioToastRetry. Only the success reaction and the
	 * final-failure reaction differ.
	 */
	private void uploadAudioBroadcastRetry(final String userId, final String skl1done, final String skl2done, final String energizationDone,
										   final int retryCount, final int maxRetries, final int delayMillis, final UploadCallback callback) {

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		final int year = calendar.get(Calendar.YEAR);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
		String monthName = monthFormat.format(calendar.getTime()).toLowerCase();
		final String monthYearDatabaseName = monthName + "_" + String.valueOf(year);
		final String updatedDay = String.valueOf(day);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ServerConfig.url("https://app.example/api/"))
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create()) // Default Gson Converter
				.build();

		ApiService api = retrofit.create(ApiService.class);

		Call<String> call = api.uploadAudioAfterComplete(userId, skl1done, skl2done, energizationDone,
				monthYearDatabaseName, updatedDay);
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// An HTTP error status fails at once and does not use the retry budget.
				if (!response.isSuccessful()) {
					callback.onUploadFailure();
					return;
				}
				AppLog.debug("DataResponsePOST","https://app.example/api/v1/upload_audio_after_complete.php      "+response.body());
				// Tells listeners in the app that the session was recorded on the server.
				Intent intent = new Intent("audio_complete");
				LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);
				callback.onUploadSuccess();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// Same budget as the toast variant. Only the last failure shows a toast before
				// handing off to onUploadFailure.
				if (retryCount < maxRetries) {
					mHandler.postDelayed(() -> uploadAudioBroadcastRetry(userId, skl1done, skl2done,
							energizationDone,retryCount + 1, maxRetries, delayMillis,callback), delayMillis);
				} else {
					Toast.makeText(MediaPlayerServiceNew.this, "Failed to upload after retries.", Toast.LENGTH_SHORT).show();
					Log.e("RetrofitError", "Upload failed after retries", t);
					callback.onUploadFailure();
				}
			}
		});
	}

	/**
	 * Builds a fresh player for the current mediaFile and sessionType. It starts asynchronous
	 * preparation only when the DOWNLOAD_FILE_TRACK entry for that session reads "yesDownloaded".
	 * Otherwise, and for any session type other than the three cases, the player stays idle,
	 * onPrepared never fires and nothing plays.
	 */
	private void prepareMediaPlayer() {
		// A player from an earlier start command is released before it is replaced.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// A new player must be able to credit SKL1 again at the 1650 s mark.
		skl1Credited = false;
		mediaPlayer = new MediaPlayer();
		// The listeners are attached before preparation, so onPrepared, onCompletion and onError
		// reach this service.
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.reset();
		SharedPreferences sp = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
		// The cases differ only in the preference key; Energization looks up the lower-case key
		// "energization".
		switch (sessionType) {
			case "SKL1":
				if (sp.getString("SKL1", "").equals("yesDownloaded")) {
					try {
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						try {
							// stopSelf requests the stop and returns. The method carries on to
							// prepareAsync, and anything thrown there is logged by the outer
							// catch.
							mediaPlayer.setDataSource(mediaFile);
						} catch (IOException e) {
							e.printStackTrace();
							stopSelf();
						}
						// Preparation finishes in onPrepared or in onError.
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case "SKL2":
				if (sp.getString("SKL2", "").equals("yesDownloaded")) {
					try {
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						try {
							mediaPlayer.setDataSource(mediaFile);
						} catch (IOException e) {
							e.printStackTrace();
							stopSelf();
						}
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case "Energization":
				if (sp.getString("energization", "").equals("yesDownloaded")) {
					try {
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						try {
							mediaPlayer.setDataSource(mediaFile);
						} catch (IOException e) {
							e.printStackTrace();
							stopSelf();
						}
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	/**
	 * Called from onPrepared. It clears the Energization interruption flag, reads the length,
	 * starts a player that is not playing or pauses one that is, and restarts the seek tick.
	 */
	private void togglePlayback() {
		interrupted = false;

		duration = mediaPlayer.getDuration();

		// Whole seconds are taken before dividing, so 1,805,500 ms gives 1805 s, 30.083 minutes
		// and "30.08". String.format uses the default locale, so the separator may be a comma.
		totalDuration = String.format("%.02f", (double)(duration / 1000) / 60);
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			AppLog.debug("AudioTest", "START.....");

		}else if (mediaPlayer != null){
			mediaPlayer.pause();
			AppLog.debug("AudioTest", "PPAUSE.....");

		}

		// When the player was just paused, this sends one last position update and does not
		// reschedule.
		updateSeekBar();
	}


	/**
	 * Runs once a second while playing. It reschedules itself first, then credits SKL1 at 1650 s
	 * and broadcasts the position as "update_seekbar". An exception thrown before the reschedule
	 * is logged and ends the tick chain.
	 */
	private void updateSeekBar(){


		if(mediaPlayer != null){

			try {

				AppLog.debug( "MediaPlayerServiceNew", "getDuration " +mediaPlayer.getDuration() );
				AppLog.debug( "MediaPlayerServiceNew", "primarySeekBarProgressUpdater " +
						sessionType + " mediaPlayer " + mediaPlayer );

				// Whole seconds of the current position, which is what the 1650 check compares
				// against.
				long seconds = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition());
				int progress = mediaPlayer.getCurrentPosition();


				if( mediaPlayer != null  ){
					// A paused or stopped player breaks the chain here; togglePlayback starts a
					// new one.
					if( mediaPlayer.isPlaying() ){
						Runnable seekBarUpdate = new Runnable() {
							@Override
							public void run() {
								updateSeekBar();
							}
						};
						mHandler.postDelayed(seekBarUpdate,1000);
					}
				}


				AppLog.info( "MediaPlayerServiceNew",
						"primarySeekBarProgressUpdater: " + progress + " SwarajSelvitia "  + seconds );

				// the SKL1 session counts as completed once playback reaches 1650 seconds. A tick
				// can pass that second without landing on it, so the flag keeps this to once.
				if( sessionType.equals("SKL1") && seconds >= 1650 && !skl1Credited ){
					skl1Credited = true;

					AppLog.info("MediaPlayerServiceNew",
							"primarySeekBarProgressUpdater: SwarajSelvitia if "  + seconds );
					// Online, the toast upload runs, and a failure after its retries falls back to
					// the same offline record used when there is no network.
					if( NetworkUtils.isNetworkAvailable( this ) ){

						AppLog.info("MediaPlayerServiceNew",
								"primarySeekBarProgressUpdater: SwarajSelvitia Completed" + seconds);

						uploadAudioToast(userId, "1","0","0",new UploadCallback() {
							@Override
							public void onUploadSuccess() {
								AppLog.info("MediaPlayerServiceNew", "primarySeekBarProgressUpdater: SwarajSelvitia Completed");

								// A successful upload also marks the local completion row with the
								// SKL1 flag.
								boolean result = database.updateComplete( userId, "1","0","0" );

								AppLog.info("MediaPlayerServiceNew",
										!result ? "primarySeekBarProgressUpdater: SwarajSelvitia Failed" : "primarySeekBarProgressUpdater: SwarajSelvitia Completed");
							}

							@Override
							public void onUploadFailure() {
								storeSkl1Offline(userId);
							}
						});
					}else {
						storeSkl1Offline(userId);
					}
				}else {
					AppLog.info("MediaPlayerServiceNew","primarySeekBarProgressUpdater: SwarajSelvitia else "  + seconds );
				}

				// TimeInMilli carries the length and timeMili the position, both in milliseconds;
				// totalDuration is the minute string built in togglePlayback.
				Intent intent = new Intent("update_seekbar");
				intent.putExtra("TimeInMilli", mediaPlayer.getDuration());
				intent.putExtra("totalDuration",totalDuration);
				intent.putExtra("playing","yes");
				intent.putExtra("timeMili",progress);

				LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast( intent );

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Abandons focus held under this listener and reports whether the system granted the request.
	 * onDestroy only logs a false result.
	 */
	private boolean releaseAudioFocus(){
		int result = audioManager.abandonAudioFocus(this);

		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}

	/**
	 * Stores audioManager, which the volume poll and the volume receiver rely on, and requests
	 * permanent media focus. On Android O and later a delayed gain is allowed, but a delayed
	 * answer is not AUDIOFOCUS_REQUEST_GRANTED, so this still returns false and onStartCommand
	 * stops the service.
	 */
	private boolean requestAudioFocus() {

		AppLog.debug("AudioTest","requestAudioFocus");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int result ;

		audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();


		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(this)
					.build();
			result = audioManager.requestAudioFocus(audioFocusRequest);
		}else {
			result = audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		}

		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}

	/**
	 * Ends the recorded interruption paths. It stores in INTERRUPTION_EVENT that an interruption
	 * happened, with the "unplugged" handling tag, announces "interruption_broadcast" and asks the
	 * service to stop.
	 */
	private void handleUnplugged() {

		SharedPreferences sharedPreferences = getSharedPreferences("INTERRUPTION_EVENT", Context.MODE_PRIVATE);


		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Interrupt", "1");
		editor.putString("HandleInterruption", "unplugged");
		// apply updates the in-memory preferences at once and writes to disk later, so readers
		// woken by the broadcast already see the values.
		editor.apply();
		Intent intent = new Intent("interruption_broadcast");
		LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);
		stopSelf();

	}



	/**
	 * Ends the volume poll and stops a playing player. A paused player is left paused, and the
	 * player is not released here; onDestroy releases it.
	 */
	private void stopPlayback() {

		AppLog.debug("AudioTest","STOP media");
		if (volumeHandler != null) {
			volumeHandler.removeCallbacks(volumeWatcher);
		}
		if( mediaPlayer == null ){
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}
	/**
	 * Offline record for a finished SKL1 session. It stores the date, a "skl1_completed" log line
	 * and the SKL1 flag in both the offline and completion tables, then announces "audio_complete"
	 * and shows a toast. A failed write is only logged, so the later steps still run.
	 */
	private void storeSessionOffline(String userId) {

		Log.i("MediaPlayerServiceNew", "Storing offline data");

		if (!database.insertDate(userId)) {
			AppLog.debug("MediaPlayerServiceNew","Failed to insert date into offline table");
		}

		//store in offline database table
		long resultOfLog = database.insertLogData(userId, "skl1_completed");
		AppLog.debug("WriteData", "resultOfLog = " + resultOfLog);
		if (!database.updateOffline(userId, "1", "0", "0")) {
			AppLog.debug("updateOffline","Failed");
		}

		if (!database.updateComplete(userId, "1", "0", "0")) {
			AppLog.debug("updateComplete","Failed");
		}

		Intent intent = new Intent("audio_complete");
		LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);

		Toast.makeText(MediaPlayerServiceNew.this, "SwarajSelvitia Completed", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Writes the same rows as storeSessionOffline for the 1650 s mark, but sends no broadcast and
	 * shows no toast, because playback carries on.
	 */
	private void storeSkl1Offline(String userId) {

		if (!database.insertDate(userId)) {
			AppLog.debug("insertDate","Failed");
		}

		//store in offline database table
		long resultOfLog = database.insertLogData(userId, "skl1_completed");
		AppLog.debug("WriteData", "resultOfLog = " + resultOfLog);
		if (!database.updateOffline(userId, "1", "0", "0")) {
			AppLog.debug("updateOffline","Failed");
		}

		if (!database.updateComplete(userId, "1", "0", "0")) {
			AppLog.debug("updateComplete","Failed");
		}

		AppLog.info("MediaPlayerServiceNew", "primarySeekBarProgressUpdater: SwarajSelvitia Completed offline");

	}

	/**
	 * Energization counterpart of storeSessionOffline, with the flag in the third position; the
	 * write results are ignored.
	 */
	private void storeEnergizationOffline(String userId) {

		database.insertDate(userId);

		database.insertLogData(userId, "energization_completed");

		database.updateOffline(userId, "0", "0", "1");

		database.updateComplete(userId, "0", "0", "1");

		Intent intent = new Intent("audio_complete");

		LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);

		Toast.makeText(MediaPlayerServiceNew.this, "Energisation Completed", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Records an interruption for a playing session and returns at once otherwise. With a network
	 * it updates the local table and hands the server update to UploadInterruptionTask, whose
	 * listener ends in handleUnplugged. Without a network it logs the event, updates both tables
	 * and calls handleUnplugged directly. The player itself is not paused here.
	 */
	public void handleInterruption() {

		if( mediaPlayer == null || !mediaPlayer.isPlaying() ){
			return;
		}
		interruptionState = "1";
		// The type is always "pause" here, so the offline switch below takes its "pause" branch.
		interruptionType = "pause";


		AppLog.debug("InterruptionTest", "plugged ");
		//interruption occurred
		if (volumeHandler!= null){
			volumeHandler.removeCallbacks(volumeWatcher);
		}
		if( NetworkUtils.isNetworkAvailable( MediaPlayerServiceNew.this ) ){

			// Online, the server is updated through UploadInterruptionTask.
			// InterruptionCompleteListener then stops the service on both result and error.
			database.updateTableOnInterruption(userId, interruptionState);

			AsyncTaskUtils.execute( new UploadInterruptionTask( MediaPlayerServiceNew.this,
							new InterruptionCompleteListener(),
							interruptionState) );



		} else {

			database.insertDate(userId);
			// A type that matches no case writes no log line, but the table updates below still
			// run.
			switch (interruptionType.toLowerCase().trim()) {
				case "audio_focus_loss":
					if (database.insertLogData(userId,
							"audio_focus_loss_interruption_occured = " +
									sessionType) < 1) {
						AppLog.debug("DataBase","insertLogData failed");
					}
					break;
				case "pause":
					if (database.insertLogData(userId,
							"PAUSE_interruption_occured = " +
									sessionType) < 1) {
						AppLog.debug("DataBase","insertLogData failed");
					}
					break;

				case "alarm_call_whatsapp":
					if (database.insertLogData(userId,
							"alarm_call_whatsapp_interruption_occured = " +
									sessionType) < 1) {
						AppLog.debug("DataBase","insertLogData failed");
					}
					break;
			}

			if (!database.updateTableOnInterruptionOfflineTable(userId, interruptionState)) {
				AppLog.debug("DataBase","updateTableOnInterruptionOfflineTable failed");
			}
			if (!database.updateTableOnInterruption(userId, interruptionState)) {
				AppLog.debug("DataBase","updateTableOnInterruption failed");
			}
			handleUnplugged();
		}

	}

	/**
	 * Reacts to audio focus changes; AUDIOFOCUS_LOSS only logs.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				AppLog.debug("AudioTest", "AUDIOFOCUS_GAIN");

				// Without a player, prepareMediaPlayer creates one, and its preparation starts
				// playback.
				if( mediaPlayer == null )
					prepareMediaPlayer();
				else if (!mediaPlayer.isPlaying()){
					mediaPlayer.start();
				}
				// Restores full volume after the duck case lowered it to 0.1.
				mediaPlayer.setVolume(1.0f, 1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				AppLog.debug("AudioTest", "AUDIOFOCUS_LOSS");

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				AppLog.debug("AudioTest", "AUDIOFOCUS_LOSS_TRANSIENT");
				// Paused, not stopped, so that AUDIOFOCUS_GAIN can start it again. stopPlayback
				// then only ends the volume poll.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				stopPlayback();
				// Recorded as an alarm or call type, which selects the "alarm_call_whatsapp" log
				// message in the offline branch.
				interruptionState = "1";
				interruptionType = "alarm_call_whatsapp";
				AppLog.debug("InterruptionTest", "plugged ");
				//interruption occurred
				if (sessionType.equals("Energization")){
					// Energization only sets the flag and keeps the service alive; onCompletion
					// later skips recording the session.
					interrupted = true;
					return;
				}

				// The rest matches handleInterruption, using this branch's interruption type.
				if( NetworkUtils.isNetworkAvailable( MediaPlayerServiceNew.this ) ){

					database.updateTableOnInterruption( userId, interruptionState );

					AsyncTaskUtils.execute( new UploadInterruptionTask( MediaPlayerServiceNew.this,
									new InterruptionCompleteListener(),
									interruptionState ) );



				} else {

					database.insertDate(userId);
					switch (interruptionType.toLowerCase().trim()) {
						case "audio_focus_loss":
							if (database.insertLogData(userId,
									"audio_focus_loss_interruption_occured = " +
											sessionType) < 1) {
								AppLog.debug("DataBase","insertLogData failed");
							}
							break;
						case "pause":
							if (database.insertLogData(userId,
									"PAUSE_interruption_occured = " +
											sessionType) < 1) {
								AppLog.debug("DataBase","insertLogData failed");
							}
							break;

						case "alarm_call_whatsapp":
							if (database.insertLogData(userId,
									"alarm_call_whatsapp_interruption_occured = " +
											sessionType) < 1) {
								AppLog.debug("DataBase","insertLogData failed");
							}
							break;
					}

					if (!database.updateTableOnInterruptionOfflineTable(userId, interruptionState)) {
						AppLog.debug("DataBase","updateTableOnInterruptionOfflineTable failed");
					}
					if (!database.updateTableOnInterruption(userId, interruptionState)) {
						AppLog.debug("DataBase","updateTableOnInterruption failed");
					}
					handleUnplugged();
				}

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				AppLog.debug("AudioTest", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				// Ducking lowers a playing player to a tenth of full volume until AUDIOFOCUS_GAIN
				// restores it.
				if( mediaPlayer == null )
					break;
				if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
				break;
		}
	}

	/**
	 * Bound clients receive the LocalBinder and through it a direct reference to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Marks the audio as properly completed, then credits the session unless DID_SEEK_BAR shows
	 * the user seeked, in which case the seek flag is only cleared. Only SKL1 and Energization are
	 * credited; an SKL2 completion sets no session flag and sends nothing. This path does not
	 * check skl1Credited, so an SKL1 session that passed 1650 s uploads again here.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		AppLog.debug("MediaPlayerServiceNew","Yes CalledAfter complete....");

		SharedPreferences shared = getSharedPreferences( "DID_SEEK_BAR", MODE_PRIVATE );
		String didSeek = shared.getString( "didSeek", "" );

		AppLog.debug("MediaPlayerServiceNew", "onCompletion OF AUDIO");

		SharedPreferences.Editor editor = getSharedPreferences("PROPERLY_COMPLETED_AUDIO", MODE_PRIVATE).edit();
		editor.putString("completed", "yes");
		editor.apply();

		// Both branches clear didSeek, so the next run starts without a seek mark.
		if( didSeek.equals( "yes" ) ){
			AppLog.debug("updateDateFirst", "onCompletion " + "ifNotProperlyCompleted.equals(yes)");
			SharedPreferences seekBarPrefs = getSharedPreferences( "DID_SEEK_BAR", MODE_PRIVATE );
			SharedPreferences.Editor seekBarEditor = seekBarPrefs.edit();
			seekBarEditor.putString( "didSeek", "" );
			seekBarEditor.apply();
		}else {

			AppLog.debug("updateDateFirst", "typeOfSessionToUpdate " + sessionType);
			SharedPreferences sessionPrefs = getSharedPreferences("UPDATE_SESSION_PROPERLY", MODE_PRIVATE);

			SharedPreferences seekBarPrefs = getSharedPreferences( "DID_SEEK_BAR", MODE_PRIVATE );
			SharedPreferences.Editor seekBarEditor = seekBarPrefs.edit();
			seekBarEditor.putString( "didSeek", "" );
			seekBarEditor.apply();

			if (sessionType.equals("SKL1")) {
				SharedPreferences.Editor editorSession = sessionPrefs.edit();
				editorSession.putString("SKL1", "yes");
				editorSession.apply();
				if (volumeHandler != null) {
					volumeHandler.removeCallbacks(volumeWatcher);
				}
				if (NetworkUtils.isNetworkAvailable(this)) {
					uploadAudioBroadcast(userId, "1", "0", "0",new UploadCallback() {
						@Override
						public void onUploadSuccess() {
							final boolean result = database.updateComplete(userId, "1", "0", "0");

							Toast.makeText(MediaPlayerServiceNew.this, !result ? "SwarajSelvitia Failed" : "SwarajSelvitia Completed", Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onUploadFailure() {
							storeSessionOffline(userId);
						}
					});
				} else {
					storeSessionOffline(userId);
				}
			}else if (sessionType.equals("Energization")){
				SharedPreferences.Editor editorSession = sessionPrefs.edit();
				editorSession.putString("Energization", "yes");
				editorSession.apply();
				if (volumeHandler != null) {
					volumeHandler.removeCallbacks(volumeWatcher);
				}
				// There are three outcomes. When online and uninterrupted it uploads. When only
				// the network is missing it stores an offline record. When interrupted it stores
				// nothing and only sends "audio_complete" and a toast.
				if (NetworkUtils.isNetworkAvailable(this) && !interrupted) {
					uploadAudioBroadcast(userId,  "0","0","1",new UploadCallback() {
						@Override
						public void onUploadSuccess() {
							database.updateComplete(userId, "0", "0", "1");

							Toast.makeText(MediaPlayerServiceNew.this, "Energisation Completed", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onUploadFailure() {
							storeEnergizationOffline(userId);
						}
					});
				} else if (!interrupted) {

					storeEnergizationOffline(userId);

				}else {
					AppLog.debug("MediaPlayerServiceNew", "Audio interruption occurred during Energization, not storing data.");
					Intent intent = new Intent("audio_complete");

					LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);

					Toast.makeText(MediaPlayerServiceNew.this, "Energisation Interrupted", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Ends the volume poll. The player has already reached the end and stays allocated until
		// onDestroy or the next prepare.
		stopPlayback();

	}

	/**
	 * Receives the UploadInterruptionTask outcome. Success and error both end in handleUnplugged,
	 * so the service stops whether or not the server recorded the interruption.
	 */
	private class InterruptionCompleteListener implements AsyncTaskCompleteListener {

		@Override
		public void onResult(Object response) {

			// The task's result must be a String; any other type throws ClassCastException here.
			onInterruptionResponse( (String) response );

		}

		@Override
		public void onStart() {

		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onError(ApiException apiException) {
			handleUnplugged();

		}

		public void onInterruptionResponse(String response) {
			AppLog.debug("InterruptionTest", "response " + response);
			handleUnplugged();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The helper exists before any start command, so every later path can use database.
		database = new DatabaseHelper();
	}

	/**
	 * Unregisters the three receivers set up in onStartCommand, nulling each one so a second pass
	 * skips it. It then stops and releases the player and abandons audio focus.
	 */
	@Override
	public void onDestroy() {
		AppLog.debug("AudioTest"
				,"onDestroy of SERVICE.....");

		if (volumeChangeReceiver != null) {
			unregisterReceiver(volumeChangeReceiver);
			volumeChangeReceiver = null;
		}
		if (volumeStopReceiver != null) {
			unregisterReceiver(volumeStopReceiver);
			volumeStopReceiver = null;
		}
		if (seekProgressReceiver != null) {
			unregisterReceiver(seekProgressReceiver);
			seekProgressReceiver = null;
		}

		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.release();
		}
		if (!releaseAudioFocus()) {
			AppLog.debug("removeAudioFocus","Failed");
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Only three error codes get their own log line; every code, logged or not, ends in
		// stopPlayback.
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				AppLog.debug("AudioTest"
						,"MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "+extra);
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				AppLog.debug("AudioTest","MEDIA ERROR SERVER DIED "+extra);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				AppLog.debug("AudioTest","MEDIA ERROR UNKNOWN "+extra);
				break;
		}
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion, and a failed session is not recorded as completed. Playback still ends
		// here as it would there.
		stopPlayback();
		return true;
	}

	/**
	 * Runs once prepareAsync finishes. Clearing "completed" means the PROPERLY_COMPLETED_AUDIO
	 * flag reads "yes" only after onCompletion of this player. togglePlayback then starts it,
	 * because a fresh player is not yet playing.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		SharedPreferences.Editor editor = getSharedPreferences("PROPERLY_COMPLETED_AUDIO", MODE_PRIVATE).edit();
		editor.putString("completed", "");
		editor.apply();

		togglePlayback();
	}



	/**
	 * Runs on each start request. It refreshes userId, starts a new volume poll, registers the
	 * receivers, reads "media" and "sessionService", takes audio focus and prepares the player
	 * when a file path is present.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		userId = new TrackingPrefs(this).getUniqueId();

		volumeHandler = new Handler();
		// The first poll runs 1200 ms later, after requestAudioFocus below has set audioManager
		// during this same call.
		volumeHandler.postDelayed(volumeWatcher,1200);

		IntentFilter seekBarProgress = new IntentFilter("send_progess");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(seekProgressReceiver, seekBarProgress, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(seekProgressReceiver, seekBarProgress);
		}

		//for volume control using keys
		IntentFilter intentFilterVolume = new IntentFilter("volume_updater_stop");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(volumeStopReceiver, intentFilterVolume, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(volumeStopReceiver, intentFilterVolume);
		}

		//for volume control using keys

		IntentFilter intentFilterAudioVolumeChange = new IntentFilter("audio_volume_change");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(volumeChangeReceiver, intentFilterAudioVolumeChange, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(volumeChangeReceiver, intentFilterAudioVolumeChange);
		}

		try {
			if( intent != null ){
				// With a null intent the previous mediaFile and sessionType stay in place. Missing
				// extras throw NullPointerException, which requests a stop.
				mediaFile = intent.getExtras().getString("media");
				sessionType = intent.getExtras().getString("sessionService");
				AppLog.debug("updateDateFirst", "MediaPlayerService " + "typeOfSessionToUpdate " + sessionType
						+ "################## mediaFile " + mediaFile);
			}
		}
		catch (NullPointerException npe) {
			stopSelf();
		}
		// A denied or delayed focus request asks the service to stop; the preparation below can
		// still be started.
		if (!requestAudioFocus()) {
			stopSelf();
		}
		// An absent or empty path leaves the current player untouched.
		if (mediaFile != null && !mediaFile.isEmpty()) {
			prepareMediaPlayer();
		}


		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The single binder returned to every bind.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Lets clients in the same process reach public members such as handleInterruption.
	 */
	public class LocalBinder extends Binder {
		public MediaPlayerServiceNew getService() {
			return MediaPlayerServiceNew.this;
		}
	}




	/**
	 * Polls the music stream volume every 800 ms. Whenever the level differs from lastVolume it
	 * broadcasts "volume_change" with the maximum and current levels as strings. It reposts itself
	 * unconditionally, so only removeCallbacks on volumeHandler ends it: from volumeStopReceiver,
	 * stopPlayback, handleInterruption or onCompletion.
	 */
	private final Runnable volumeWatcher = new Runnable() {
		private int delayMillis = 800;

		@Override
		public void run() {
			AppLog.debug("volumeKeyEvent", "Volume ..." + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			if (lastVolume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				Intent intent = new Intent("volume_change");
				intent.putExtra("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "");
				intent.putExtra("changedVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
				LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);
				AppLog.debug("volumeKeyEvent", "Volume Changed...."
						+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) +
						" maxVolume" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			}
			volumeHandler.postDelayed(volumeWatcher, delayMillis);
		}
	};

	/**
	 * Handles "audio_volume_change". An "audioVolChange" extra of "neg" lowers the volume one
	 * step, and any other value, or none, raises it. adjustVolume acts on the stream the system
	 * treats as active and plays the feedback sound. The new level is broadcast as "volume_change"
	 * only when it differs from lastVolume.
	 */
	BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug("AudioVolumeChange", "## brForAudioVolumeChange BroadcastReceiver");

			if (intent != null && intent.getExtras() != null) {


				String audioVolMode = intent.getExtras().getString("audioVolChange", "");
				if (audioVolMode.equals("neg")) {

					AppLog.debug("AudioVolumeChange", "Neg");
					audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
					AppLog.debug("AudioVolumeChange", "Volume ..." + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					if (lastVolume == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
						return;
					}
					// The incoming intent variable is reused for the outgoing broadcast.
					intent = new Intent("volume_change");
					intent.putExtra("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "");
					intent.putExtra("changedVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
					LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);
					AppLog.debug("AudioVolumeChange", "Volume Changed...."
							+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) +
							" maxVolume" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));


				}else {
					AppLog.debug("AudioVolumeChange", "Positive");

					audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
					AppLog.debug("AudioVolumeChange", "Volume ..." + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					if (lastVolume == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
						return;
					}
					intent = new Intent("volume_change");
					intent.putExtra("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "");
					intent.putExtra("changedVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
					LocalBroadcastManager.getInstance(MediaPlayerServiceNew.this).sendBroadcast(intent);
					AppLog.debug("AudioVolumeChange", "Volume Changed...."
							+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) +
							" maxVolume" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));


				}

			}
		}
	};
}
