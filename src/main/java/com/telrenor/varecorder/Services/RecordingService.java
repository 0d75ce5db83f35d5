/*
 * Runs a foreground service that reads 16-bit mono microphone audio on a background thread and
 * writes each stretch louder than a threshold into its own timestamped WAV clip, which closes
 * after a set number of quiet seconds. onStartCommand posts the notification, picks auto-threshold
 * mode and calls startRecording, whose thread loops over readAudioBuffer to measure, broadcast,
 * learn the threshold and open, append to or close clips. SharedPreferences hold settings, the
 * stop reason, the timer base and the latest clip's path and finished flag, which onCreate uses to
 * repair a clip left open. Battery, shutdown, timer, storage and start-failure stops share one
 * sequence ending in stopSelf.
 */
package com.telrenor.varecorder.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Fragments.FolderListFragment;
import com.telrenor.varecorder.Fragments.RecordFragment;
import com.telrenor.varecorder.Fragments.SettingsFragment;
import com.telrenor.varecorder.R;
import com.telrenor.varecorder.Singleton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingService extends Service{

    private static final String TAG = "RecordingService";
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public static final String RECORD_WAV_DIR = "VARecorder";
    /**
     * Set true once onStartCommand has started recording and false in onDestroy; public and static
     * so other classes can read the state.
     */
    public static boolean isServiceRunning = false;
    /**
     * True while a clip file is open and being written; set on a loud read and cleared when the
     * clip is closed, so the thread cleanup knows whether a header still needs fixing.
     */
    public static boolean currentStatus = false;
    private static final int FOREGROUND_ID = 1;
    /**
     * Divisor applied to the mean absolute sample value to get the level compared with the
     * threshold, e.g. a mean of 300 gives a level of 50.
     */
    private final int RELATIVE_LEVEL_ADJUST = 6;
    public static final int STOP_SERVICE_BY_USER_CODE0 = 0;//normal
    public static final int STOP_SERVICE_LOW_BATTERY_CODE1 = 1;
    public static final int STOP_SERVICE_LOW_STORAGE_CODE2 = 2;
    public static final int STOP_SERVICE_TIME_UP_CODE3 = 3;
    public static final int STOP_SERVICE_SHUT_DOWN_CODE4 = 4;
    public static final int DEFAULT_THRESHOLD = 30;
    public static final int DEFAULT_SILENCE = 1;
    public static final int AUTO_THRESHOLD_MARGIN_REGULAR = 20;
    public static final int AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE = 30;
    public static final int AUTO_THRESHOLD_MARGIN_SENSITIVE = 10;
    /**
     * Number of level readings gathered during auto-threshold warm-up; the array below is sized
     * from it when the service object is built.
     */
    public static int AUTO_SAMPLE_NUMBER = 40;
    /**
     * Replaced in onStartCommand by the sensitivity level from settings; added to the measured
     * background level to form the auto threshold.
     */
    private int autoThresholdMargin = AUTO_THRESHOLD_MARGIN_REGULAR;
    /**
     * Set only when the system restarts the service with a null intent, so startRecording keeps
     * the stored time base and the timer keeps counting from the first start.
     */
    private boolean isRestarted = false;
    private int currentSettingCode = 0;
    /**
     * Holds one averaged level per read during warm-up, filled by index auto_threshold_counter.
     */
    private double[] auto_threshold_average = new double[RecordingService.AUTO_SAMPLE_NUMBER];//Store background noise level
    private int auto_threshold_counter = 0;
    /**
     * Request flag: set by onStartCommand in auto modes and by the AUTO_THRESHOLD_START local
     * broadcast; the next auto-mode read consumes it and begins a fresh warm-up.
     */
    private boolean auto_threshold_start = false;
    /**
     * Starts true so no warm-up runs until a request clears it; mirrored in Singleton for other
     * components.
     */
    private boolean isAutoThresholdDone = true;

    //for timer
    private Handler timerSecondHandler = null;
    private Runnable updateTimerPerSecondRunnable = null;

    /**
     * Does nothing unless the timer flag is set; any earlier handler and runnable are cancelled
     * first so only one countdown posts itself.
     */
    public void updateTimerPerSecondCheckTimer() {
        if(!RecordFragment.readTimerFlag(getApplicationContext())) {
            return;
        }
        if(timerSecondHandler != null) {
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
            updateTimerPerSecondRunnable = null;
            timerSecondHandler = null;
        }
        timerSecondHandler = new Handler();
        updateTimerPerSecondRunnable = new Runnable() {
            @Override
            public void run() {
                int min = RecordFragment.readTimerByMinutes(getApplicationContext());
                // Elapsed time is measured from the stored service time base, so it survives a
                // restart of the service.
                long elapsedTime = SystemClock.elapsedRealtime() - readServiceTimeBase(getApplicationContext());
                // Minutes to milliseconds, e.g. 30 minutes gives a limit of 1,800,000 ms.
                long limit = 60 * 1000 * min;
                if (elapsedTime >= limit) {
                    /*function to finish service*/
                    saveStopCode(STOP_SERVICE_TIME_UP_CODE3, getApplicationContext());
                    RecordFragment.setTimerFlag(getApplicationContext(), false);
                    sendStopCode(STOP_SERVICE_TIME_UP_CODE3);
                    stopForeground(true);
                    stopSelf();
                } else {
                    // Not yet at the limit: check again one second later on the same handler.
                    timerSecondHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first check runs two seconds after start, later ones every second.
        timerSecondHandler.postDelayed(updateTimerPerSecondRunnable, 2000);
    }

    /**
     * Creates the current recording folder under the app's external files directory if absent;
     * returns true when it exists afterwards, including when it already existed.
     */
    public static boolean getAppSpecificRecordingStorageDir(Context context) {
        File file = new File(context.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(context));
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("Dir", "failed to create a directory");
            }
        }
        return file.exists();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the stored threshold and silence length before any audio is read.
        readThreshold();
        readSilenceSeconds();
        Log.d("Service", "Service onCreat!");
        if (batteryStatusReceiver == null) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the
            // current battery state right away.
            batteryStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Percent from level and scale, e.g. level 2 of scale 100 gives 2.0 and stops
                    // recording; if both extras are missing, -1 * 100 / -1 gives 100.0 and nothing
                    // happens.
                    float batteryPct = level * 100 / (float) scale;
                    Log.d("Battery", String.valueOf(batteryPct) + "----------" + String.valueOf(isCharging));
                    if(! isCharging) {
                        // Stops only when discharging at 2 percent or less; while charging or full
                        // the level is ignored.
                        if (batteryPct <= 2) {
                            /*function to finish service*/
                            saveStopCode(STOP_SERVICE_LOW_BATTERY_CODE1, getApplicationContext());
                            if(RecordFragment.readTimerFlag(getApplicationContext())) {
                                RecordFragment.setTimerFlag(getApplicationContext(), false);
                            }
                            sendStopCode(STOP_SERVICE_LOW_BATTERY_CODE1);
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.getApplicationContext().registerReceiver(batteryStatusReceiver, intentFilter);

        if (shutDownReceiver == null) {
            // Any shutdown broadcast stops the service so the open clip is closed and its header
            // written by the recording thread.
            shutDownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    /*function to finish service*/
                    saveStopCode(STOP_SERVICE_SHUT_DOWN_CODE4, getApplicationContext());
                    if(RecordFragment.readTimerFlag(getApplicationContext())) {
                        RecordFragment.setTimerFlag(getApplicationContext(), false);
                    }
                    sendStopCode(STOP_SERVICE_SHUT_DOWN_CODE4);
                    stopForeground(true);
                    stopSelf();
                }
            };
        }
        IntentFilter shutDownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        this.getApplicationContext().registerReceiver(shutDownReceiver, shutDownFilter);

        // Lets the interface ask for a new auto-threshold warm-up while the service runs;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(autoThresholdSettingStart,
                new IntentFilter("AUTO_THRESHOLD_START"));

        // The finished flag defaults to false, so with no stored path the repair step finds
        // nothing and returns.
        if(! readTheLastFileStatus()) {
            handleTheLastUnfinishedFile();
        }
    }

    /**
     * Repairs a clip the last run left open: its RIFF and data sizes are rewritten from the file
     * length so it plays, and the clip is marked finished.
     */
    private void handleTheLastUnfinishedFile() {
        String filePathString = readTheLastFilePath();
        if(filePathString != null) {
            File waveFileToProcess = new File(filePathString);
            if(waveFileToProcess.exists()) {
                try {
                    // updateWaveHeader records waveFile's path as finished, so the field is
                    // pointed at the old file for the call and cleared after.
                    waveFile = waveFileToProcess;
                    updateWaveHeader(waveFileToProcess);
                    waveFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the header cannot be rewritten, the clip is deleted.
                    waveFileToProcess.delete();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service restarted by the system receives a null intent; one is rebuilt
        // with the default recording message so the notification still has text.
        if(intent == null) {
            intent = new Intent(this, RecordingService.class);
            String message = getString(R.string.app_is_recording);
            intent.putExtra("inputExtra", message);
            isRestarted = true;

            Log.d(TAG, "intent == null, reassign it");
        }
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.about_app_name))
                .setContentText(input)
                .setColor(getApplicationContext().getColor(R.color.colorRecording))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();
        // The notification is posted before recording starts so the service runs in the foreground
        // for the whole capture.
        startForeground(FOREGROUND_ID, notification);
        currentSettingCode = RecordFragment.readVoiceActivation(getApplicationContext());
        // The three auto modes turn on auto threshold; other codes keep the stored threshold.
        if(currentSettingCode == RecordFragment.ACTIVATION_AUTO_2S
                || currentSettingCode == RecordFragment.ACTIVATION_AUTO_4S
                || currentSettingCode == RecordFragment.ACTIVATION_AUTO_8S) {
            auto_threshold_start = true;
            auto_threshold_counter = 0;
        } else {
            auto_threshold_start = false;
        }
        // The margin added to the background level during auto-threshold comes from the
        // sensitivity setting.
        autoThresholdMargin = SettingsFragment.readSensitivityLevel(getApplicationContext());
        startRecording();
        isServiceRunning = true;
        updateTimerPerSecondCheckTimer();
        // START_STICKY asks the system to recreate the service if it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    /**
     * Notification channels exist only from Android O; on older versions the notification is built
     * without one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    //Audio recording
    private int bufferSize; //Buffer size which handed to recorder and writer.

    //audio recorder
    private AudioRecord recorder = null;

    /**
     * Sample buffer filled by each read; allocated once in startRecording and set to null by the
     * thread cleanup.
     */
    private short[] backupBuffer = null;
    private Thread thread = null;
    private int sampleRate = RecordFragment.DEFAULT_SAMPLERATE_22K;

    private FileOutputStream tempFileOut;
    private DataOutputStream outputTemp;
    /**
     * Current clip file; also read by updateWaveHeader when it marks the clip finished.
     */
    private File waveFile = null;

    /**
     * Number of loud reads in the current clip; zero means no clip is open, so quiet reads write
     * nothing.
     */
    private int continuousHighLevelCount = 0;
    private double thresholdValue = DEFAULT_THRESHOLD;
    /**
     * Samples written to the current clip, compared with the 4294967295 limit before each write.
     */
    private long chunkSize = 0;

    /**
     * Replaces any earlier recorder and thread with new ones; on failure it stops the service with
     * stop code 0 and returns before a thread starts.
     */
    private void startRecording(){
        // Loads the sample rate and computes bufferSize, both needed by the AudioRecord
        // constructor below.
        getValidSampleRates();

        if(recorder != null){
            recorder.release();
            recorder = null;
        }

        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            if(! isRestarted) {
                long base = RecordFragment.readTimerBase(getApplicationContext());
                // Time base is the fragment's timer base plus one second, capped at now, e.g. base
                // 5000 ms and now 5600 ms gives 5600, while now 7000 ms gives 6000.
                saveServiceTimeBase(Math.min(SystemClock.elapsedRealtime(), base + 1000));
            }
        } catch (Exception e) {
            // Construction or start failures, such as an unsupported rate or missing microphone
            // access, are shown as a toast and end the service.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            if(recorder != null){
                recorder.release();
                recorder = null;
            }
            /*function to finish service*/
            saveStopCode(STOP_SERVICE_BY_USER_CODE0, getApplicationContext());
            if(RecordFragment.readTimerFlag(getApplicationContext())) {
                RecordFragment.setTimerFlag(getApplicationContext(), false);
            }
            sendStopCode(STOP_SERVICE_BY_USER_CODE0);
            stopForeground(true);
            stopSelf();
            return;//exit rigth now
        }

        // The buffer is reused if one is left from an earlier start.
        if(backupBuffer == null){
            backupBuffer = new short[bufferSize];
        }

        // A new start begins with an empty clip count.
        chunkSize = 0;

        if(thread != null) {
            Log.d("Service", "not null thread");
            thread.interrupt();//immediate escape
            thread = null;
        }
        // Captured so the thread can tell, after its loop, whether a later start has replaced the
        // recorder.
        final AudioRecord startedRecorder = recorder;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads settings on every pass, so threshold and silence changes apply while
                // recording. stopRecording ends the loop by interrupting the thread, and a new
                // start ends it by putting its own thread in the field.
                while (thread == Thread.currentThread() && ! Thread.currentThread().isInterrupted()) {
                    readThreshold();//Read the settings to update threshold value
                    readSilenceSeconds();
                    readAudioBuffer();
                }
                // A new start has already put in a new recorder; the thread that it replaced leaves
                // that recorder and the open clip to the new thread.
                if (recorder != startedRecorder) {
                    return;
                }

                //Clear up data
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }

                if (backupBuffer != null) {
                    backupBuffer = null;
                }

                // A clip was still open when the loop ended: flush, close and patch its header so
                // the file is a valid WAV.
                if (currentStatus) {
                    try {
                        if (outputTemp != null) {
                            outputTemp.flush();
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (outputTemp != null) {
                                if(tempFileOut != null) {
                                    tempFileOut.close();
                                }
                                outputTemp.close();
                                updateWaveHeader(waveFile);
                                Log.d(TAG, "Save file after thread interrupted");
                            }
                        } catch (IOException e) {
                        }

                    }
                    currentStatus = false;
                }
            }
        });
        thread.start();
    }

    /**
     * Time of the last loud read and of the last quiet read; a clip stays open while the quiet
     * time is under startTime plus the silence length.
     */
    long startTime = 0;
    long endTime = 0;
    int recorderZeroSampleCount = 0;
    /**
     * One pass of the recording loop: reads a block, computes its level, runs the auto-threshold
     * warm-up if active, then opens, appends to or closes the clip by comparing the level with the
     * threshold and timing the silence.
     */
    private void readAudioBuffer(){
        try {
            if (recorder != null) {
                if (backupBuffer == null) {
                    return;//exit immediately
                }
                // Blocks until audio arrives; stopRecording stops the recorder so this call
                // returns and the loop can see the interrupt.
                int samplesRead = recorder.read(backupBuffer, 0, bufferSize);

                if (samplesRead < 0) {
                    return;
                }
                // Checked again because the buffer can be released while the read was blocked.
                if (backupBuffer == null) {
                    return;
                }
                double sum = 0;
                for(int i =0; i< samplesRead; i++){
                    sum =  sum + Math.abs(backupBuffer[i]);
                }
                // Mean absolute amplitude divided by the adjust factor; a read of zero samples
                // yields NaN, which fails the threshold test and counts as quiet.
                double averageAmplitude = Math.abs(sum/samplesRead) / RELATIVE_LEVEL_ADJUST;
                sendMessage(averageAmplitude);

                // The activation mode is read on each pass so a mode change applies without a
                // restart.
                currentSettingCode = RecordFragment.readVoiceActivation(getApplicationContext());
                if(currentSettingCode == RecordFragment.ACTIVATION_AUTO_2S
                        || currentSettingCode == RecordFragment.ACTIVATION_AUTO_4S
                        || currentSettingCode == RecordFragment.ACTIVATION_AUTO_8S) {
                    if (auto_threshold_start) {
                        auto_threshold_counter = 0;
                        auto_threshold_start = false;
                        sendRecorder(getString(R.string.auto_threshold_warming_up));//display warming up prompt
                        isAutoThresholdDone = false;
                        Singleton.isAutoThresholdDone = false;
                    }
                    Log.d("Service", "Singleton.isAutoThresholdDone == " + String.valueOf(
                            Singleton.isAutoThresholdDone));
                    if (! isAutoThresholdDone) {
                        if (auto_threshold_counter < RecordingService.AUTO_SAMPLE_NUMBER) {
                            auto_threshold_average[auto_threshold_counter++] = averageAmplitude;
                            // During warm-up every level is stored and nothing is written, so no
                            // clip starts until the threshold is learned.
                            return;
                        }//warming up
                        else if (auto_threshold_counter == RecordingService.AUTO_SAMPLE_NUMBER) {
                            double total = 0;
                            for (int i = 2; i < RecordingService.AUTO_SAMPLE_NUMBER; i++) {//skip the first two records
                                total += auto_threshold_average[i];
                            }
                            // Mean of readings 2 to 39 (38 values) plus the margin, truncated to
                            // int, e.g. a mean of 12.7 with margin 20 gives 32.
                            int value = (int) (total / (RecordingService.AUTO_SAMPLE_NUMBER - 2) + autoThresholdMargin);
                            thresholdValue = value;
                            // Saved because the loop re-reads the stored threshold on each pass,
                            // which would otherwise overwrite the learned value.
                            saveThreshold(value);
                            auto_threshold_counter = 0;//reset flag
                            isAutoThresholdDone = true;//finish flag
                            Singleton.isAutoThresholdDone = true;
                            sendRecorder(getString(R.string.listening));
                            sendThresholdMessage(value);
                        } else {
                            isAutoThresholdDone = true;
                            Singleton.isAutoThresholdDone = true;
                        }
                    }
                }

                // A loud read keeps the clip alive by moving startTime forward, so silence is
                // timed from the last loud read.
                if (averageAmplitude >= thresholdValue) {
                    continuousHighLevelCount++;
                    sendRecorder(getString(R.string.recording));
                    currentStatus = true;
                    startTime = SystemClock.elapsedRealtime();
                } else {
                    endTime = SystemClock.elapsedRealtime();
                    // Closes the clip once quiet has lasted the silence length, e.g. with 1
                    // second, loud at 10.0 s and quiet reads at 10.5 s and 11.0 s, the first is
                    // written and the second closes the clip.
                    if (endTime >= startTime + delaySeconds * 1000 && continuousHighLevelCount > 0) {
                        try {
                            outputTemp.flush();
                        } catch (IOException e) {
                        } finally {
                            try {
                                if (outputTemp != null) {
                                    if(tempFileOut != null) {
                                        tempFileOut.close();
                                    }
                                    outputTemp.close();
                                    updateWaveHeader(waveFile);
                                }
                            } catch (IOException e) {
                            }
                        }
                        startTime = SystemClock.elapsedRealtime();
                        continuousHighLevelCount = 0;
                        sendRecorder(getString(R.string.listening));
                        currentStatus = false;
                        // Makes the next loud read open a new file.
                        isStartTimeToGrabData = true;
                        chunkSize = 0;
                        return;
                    }
                }
                // True right after a loud read as well, since endTime then still holds an earlier
                // time, so loud blocks are written too.
                if (endTime < startTime + delaySeconds*1000 && continuousHighLevelCount > 0) {
                    if (isStartTimeToGrabData) {
                        chunkSize = 0;//reset chunk
                        // Each clip gets a new file named from the current time with the
                        // yyyy_MM_dd__HH_mm_ss pattern and a .wav suffix.
                        waveFile = getFile("wav");
                        isStartTimeToGrabData = false;

                        // The previous streams were closed when the last clip ended; only the
                        // references are dropped here.
                        if (outputTemp != null) {
                            outputTemp = null;
                        }
                        if(tempFileOut != null) {
                            tempFileOut = null;
                        }

                        tempFileOut = new FileOutputStream(waveFile);//each time create a waveFile to write
                        outputTemp = new DataOutputStream(tempFileOut);

                        // Writes a 44-byte header with zero data size; the sizes are fixed when
                        // the clip closes.
                        writeWaveHeader(outputTemp);
                        // Marked unfinished so that, if the process dies, onCreate of a later run
                        // repairs this file's header.
                        saveTheLastFileStatus(waveFile.toString(), false);
                    }

                    try {//the file can be written
                        if (outputTemp != null && tempFileOut != null) {
                            //************overflow control*****************
                            if (samplesRead * 2L > getAvailableExternalMemorySize()) {
                                try {
                                    outputTemp.flush();
                                } catch (IOException e) {
                                } finally {
                                    tempFileOut.close();
                                    outputTemp.close();
                                    updateWaveHeader(waveFile);
                                    chunkSize = 0;
                                    saveStopCode(STOP_SERVICE_LOW_STORAGE_CODE2, getApplicationContext());
                                    currentStatus = false;
                                    if(RecordFragment.readTimerFlag(getApplicationContext())) {
                                        RecordFragment.setTimerFlag(getApplicationContext(), false);
                                    }
                                    sendStopCode(STOP_SERVICE_LOW_STORAGE_CODE2);
                                    stopForeground(true);
                                    stopSelf();
                                }
                                return;//exit right now
                            }
                            else if (chunkSize + samplesRead > 4294967295L) {// 4G=4294967296
                                try {
                                    if (outputTemp != null) {
                                        outputTemp.flush();
                                    }
                                } catch (IOException e) {
                                } finally {
                                    try {
                                        if (outputTemp != null) {
                                            if(tempFileOut != null) {
                                                tempFileOut.close();
                                            }
                                            outputTemp.close();
                                            updateWaveHeader(waveFile);
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                                startTime = SystemClock.elapsedRealtime();
                                continuousHighLevelCount = 0;
                                sendRecorder(getString(R.string.listening));
                                currentStatus = false;
                                isStartTimeToGrabData = true;
                                chunkSize = 0;
                                return;
                            }

                            // Packs the samples big-endian; outputWrite then reorders them for the
                            // file.
                            byte[] data = shortToByte_ByteBuffer_Method(samplesRead);
                            outputWrite(data);
                            chunkSize += samplesRead;
                        }
                    } catch (IOException e) {
                    }
                } else {
                    isStartTimeToGrabData = true;
                }
            } else {
                Log.d(TAG, "Recorder is null");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private boolean isStartTimeToGrabData = true;
    private int delaySeconds = 1;
    /**
     * Packs the first len samples of backupBuffer into 2 * len bytes in ByteBuffer's default
     * big-endian order.
     */
    private byte[] shortToByte_ByteBuffer_Method(int len) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(len * 2);
            for (int i = 0; i < len; i++) {
                byteBuffer.putShort(backupBuffer[i]);
        }
        return byteBuffer.array();
    }

    /**
     * Reinterprets big-endian pairs as little-endian shorts and writes those big-endian, which
     * swaps each pair: sample 0x1234 arrives as bytes 12 34 and is written as 34 12, the
     * little-endian order WAV uses.
     */
    private void outputWrite(byte[] data){
        short[] short_output = new short[data.length/2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(short_output);
        ByteBuffer bb = ByteBuffer.allocate(short_output.length * 2);
        for (short s : short_output) {
            bb.putShort(s);
        }
        try {
            outputTemp.write(bb.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 44-byte PCM header: RIFF, WAVE and fmt chunks for one 16-bit channel at
     * sampleRate, then the data chunk ID; both size fields are placeholders patched by
     * updateWaveHeader.
     */
    private void writeWaveHeader(DataOutputStream out) {
        try {

            /*
             * Header
             *
             */
            writeString(out, "RIFF");
            //fileSize - 8
            writeInt(out, 36);
            writeString(out, "WAVE");

            /*
             * Format chunk
             *
             */
            writeString(out, "fmt ");
            //fmtSize
            writeInt(out, 16);
            //audioFormat
            writeShort(out, (short)1);
            //channelCount
            writeShort(out, (short)1);
            //sampleRate
            writeInt(out, sampleRate);
            //byteRate = sampleRate*bitsPerSample*channelCount/8
            writeInt(out, 2 * sampleRate );
            //blockAlign = bitsPerSample*channelCount/8
            writeShort(out, (short)(2));
            //bitsPerSample
            writeShort(out, (short)(16));

            /*
             * Data chunk
             *
             */
            writeString(out, "data");
            //dataSize
            writeInt(out,  0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives both sizes from the file length, e.g. 44 + 88200 bytes gives a RIFF size of 88236
     * and a data size of 88200, and writes them at offsets 4 and 40; the casts to int keep the low
     * 32 bits.
     */
    private void updateWaveHeader(File file) throws IOException {
        byte wavFileSize[] = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int)(file.length() - 8)) // ChunkSize
                .array();
        byte wavDataSize[] = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int)(file.length() - 44)) // Data Size
                .array();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(4);
            raf.write(wavFileSize, 0, 4);

            raf.seek(40);
            raf.write(wavDataSize, 0, 4);
        } catch (IOException e) {
            throw e;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        // Only reached after both writes succeed; it records waveFile, not the file parameter, as
        // finished.
        saveTheLastFileStatus(waveFile.toString(), true);
    }

    /**
     * The recorder is stopped first so the blocking read returns; the interrupt then ends the
     * loop, whose cleanup releases the recorder. The field is cleared too, because a commit() on
     * the recording thread swallows the interrupt when it lands there.
     */
    private void stopRecording() throws IllegalStateException {
        if(recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
            recorder.stop();
            Log.d("Service", "Stop recorder");
        }
        // Clearing the field also ends the loop, whose condition requires the field to equal the
        // running thread.
        if(thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returns null so clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the recorder and ends the thread; the thread itself closes any open clip and
        // releases the recorder.
        stopRecording();
        isServiceRunning = false;
        Log.d(TAG, "destroyed");
        // Pairs with the registrations in onCreate; unregisterReceiver throws for a receiver that
        // is not registered.
        this.getApplicationContext().unregisterReceiver(batteryStatusReceiver);
        this.getApplicationContext().unregisterReceiver(shutDownReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(autoThresholdSettingStart);
        // Cancels the pending timer check so it cannot call stopSelf after destruction.
        if(timerSecondHandler != null) {
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
        }
        timerSecondHandler = null;
        updateTimerPerSecondRunnable = null;
    }

    private BroadcastReceiver batteryStatusReceiver;
    private BroadcastReceiver shutDownReceiver;
    /**
     * Only sets the request flag; readAudioBuffer acts on it at the next read in an auto mode.
     */
    private BroadcastReceiver autoThresholdSettingStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            auto_threshold_start = true;
        }
    };
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Reads the stored sample rate and sets bufferSize to AudioRecord's minimum for mono 16-bit
     * input at that rate; a negative error code from it makes the AudioRecord construction fail in
     * startRecording.
     */
    public void getValidSampleRates() {
        sampleRate = readSampleRate();
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        } catch (Exception e) {
            Log.e("TrackingFlow", "Exception", e);
        }
    }

    /**
     * Builds the clip path in the current folder from the time to the second, without creating the
     * file or folder.
     */
    private File getFile(final String suffix) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);
        Date date = new Date();
        File dir = new File(getExternalFilesDir(null),
                FolderListFragment.readTheCurrentFolder(getApplicationContext()));
        String filePath = dir.toString();

        return new File(filePath, simpleDateFormat.format(date) + "."
                + suffix);
    }

    private int readSampleRate() {
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        int samplerate = sharedPref.getInt("samplerate", RecordFragment.DEFAULT_SAMPLERATE_22K);
        return samplerate;
    }

    //***************Write WAV header*********************//
    private void writeInt(final DataOutputStream out, final int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    /**
     * Same low-byte-first writing, two bytes.
     */
    private void writeShort(final DataOutputStream out, final short val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
    }

    /**
     * Writes the low byte of each char, which gives the ASCII chunk IDs used in the header.
     */
    private void writeString(final DataOutputStream out, final String val) throws IOException {
        for (int i=0; i<val.length(); i++) {
            out.write(val.charAt(i));
        }
    }

    /**
     * Local broadcast of each read's level; receivers must use the action "AverageLevel" and the
     * extra "averageLevel-msg".
     */
    private void sendMessage(double averageLevel) {
        Intent intent = new Intent("AverageLevel");
        intent.putExtra("averageLevel-msg", averageLevel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the learned threshold once warm-up ends.
     */
    private void sendThresholdMessage(double threshold) {
        Intent intent = new Intent("AutoThresholdLevel");
        intent.putExtra("auto_threshold_msg", threshold);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the status text (warming up, recording, listening) shown by the interface.
     */
    private void sendRecorder(String value) {
        Intent intent = new Intent("RecorderStatus");
        intent.putExtra("recorderStatus", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Tells the interface why the service stopped; the same code is also saved by saveStopCode.
     */
    private void sendStopCode(int code) {
        Intent intent = new Intent("StopServiceCode");
        intent.putExtra("stopServiceCode", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called on every loop pass, so a threshold changed in settings applies to the next read.
     */
    private void readThreshold() {
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        int defaultValue = DEFAULT_THRESHOLD;
        int thresholdRead = sharedPref.getInt("thresholdValue", defaultValue);
        thresholdValue = thresholdRead;
    }

    private void saveThreshold(int value) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("thresholdValue", value);
        // commit() writes synchronously on the calling thread, here the recording thread.
        editor.commit();
    }

    /**
     * The silence length in seconds that closes a clip; also re-read on every loop pass.
     */
    private void readSilenceSeconds() {
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        int defaultValue = DEFAULT_SILENCE;
        int delaySecondReaded = sharedPref.getInt("silenceSeconds", defaultValue);
        delaySeconds = delaySecondReaded;
    }



    /* Checks if external storage is available for read and write */
    public boolean externalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else {
            return false;
        }
    }

    /* Calculates the available external disk space in bytes */
    public long getAvailableExternalMemorySize() {
        // Returns 0 when external storage is not mounted, which the overflow check treats as a
        // full disk.
        if (externalMemoryAvailable()) {
            File path = new File(getApplicationContext().getExternalFilesDir(null),
                    FolderListFragment.readTheCurrentFolder(getApplicationContext()));
            // Measures the filesystem holding the current recording folder; free bytes are
            // available blocks times block size.
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /*
    * True: The last wavFile is already saved.
    * False: not saved means need to write wave header.
    * */
    private void saveTheLastFileStatus(String filePathString, boolean finished) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("wavFilePath", filePathString);
        editor.putBoolean("finished", finished);
        editor.commit();
    }

    /**
     * Defaults to false when nothing was saved, so onCreate always attempts the repair, which
     * returns at once with no stored path.
     */
    private boolean readTheLastFileStatus() {
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        boolean fileFinishedRead = sharedPref.getBoolean("finished", false);
        return fileFinishedRead;
    }

    private String readTheLastFilePath() {
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        String wavPathString = sharedPref.getString("wavFilePath", null);
        return wavPathString;
    }

    /**
     * Persists the stop reason so it can be read after the service is gone; uses commit so the
     * value is written before stopSelf.
     */
    public static void saveStopCode(int value, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("stopServiceCode", value);
        editor.commit();
    }

    /**
     * Returns 0, the user-stop code, when no reason was saved.
     */
    public static int getStopCode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MySharedPref", MODE_PRIVATE);
        int stopCodeRead = sharedPref.getInt("stopServiceCode", STOP_SERVICE_BY_USER_CODE0);//0 is correct
        return stopCodeRead;
    }

    /**
     * Kept in a separate "MyTimer" file; read by the per-second timer check.
     */
    private void saveServiceTimeBase(long value) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyTimer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("serviceTimeBase", value);
        editor.commit();
    }

    private long readServiceTimeBase(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        // Falls back to the fragment's timer base when the service never saved its own.
        long base = sharedPref.getLong("serviceTimeBase", RecordFragment.readTimerBase(getApplicationContext()));
        return base;
    }
}
