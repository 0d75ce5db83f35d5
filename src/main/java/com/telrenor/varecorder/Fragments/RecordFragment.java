/*
 * Drives the main recording screen: it starts and stops RecordingService, and it mirrors the
 * service's state in buttons, level bars, a status label and a chronometer. User choices go into
 * the "MySharedPref" and "MyTimer" preference files, and the service side reads the same keys,
 * such as threshold, silence seconds, voice activation, timer base and timer minutes. Local
 * broadcasts from the service feed the level bars, status text, purchase state and stop notice.
 * The receivers are registered in onResume and unregistered in onPause. The fragment-side flag
 * mStartRecording is re-synced from RecordingService.isServiceRunning on every resume, and a 500
 * ms Handler loop refreshes the status label while recording.
 */
package com.telrenor.varecorder.Fragments;

import static android.content.Context.MODE_PRIVATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.AudioFileFilter;
import com.telrenor.varecorder.R;
import com.telrenor.varecorder.Services.RecordingService;
import com.telrenor.varecorder.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RecordFragment extends Fragment implements View.OnClickListener, MainActivity.FragmentInterface {

    /**
     * Fallback threshold returned by readThreshold when nothing has been saved under
     * "thresholdValue".
     */
    private  final int defaultThreshold = RecordingService.DEFAULT_THRESHOLD;
    private final int defaultSilence = RecordingService.DEFAULT_SILENCE;
    /**
     * Voice activation modes, persisted under "voiceActivation" by saveVoiceActivation and read
     * back by the static readVoiceActivation, which falls back to ACTIVATION_MANUAL.
     */
    public static final int ACTIVATION_OFF = 0x01;
    public static final int ACTIVATION_MANUAL = 0x02;
    public static final int ACTIVATION_AUTO = 0x03;
    public static final int ACTIVATION_AUTO_2S = 0x04;
    public static final int ACTIVATION_AUTO_4S = 0x05;
    public static final int ACTIVATION_AUTO_8S = 0x06;


    public static final int SAMPLERATE_11K = 11025;
    public static final int DEFAULT_SAMPLERATE_22K = 22050;
    private ProgressBar progressBar;
    private ProgressBar displayThresholdValue;
    private SeekBar silenceBar;
    private SeekBar thresholdValueBar;
    private TextView silenceDuration;
    private TextView recorderStatus;
    private TextView threshold;
    private TextView currentFolder;
    private Chronometer timer;
    private TextView timer_msg;
    private TextView activationStatusTxt;
    private ImageButton settingsBtn;
    private  ImageButton listBtn;
    private ImageButton recordBtn;
    private ImageButton timer_btn;
    /**
     * Holds the non-cancelable "transfer files" dialog so the background copy thread can dismiss
     * it; the null check in onViewCreated keeps a second dialog from being built while this one
     * exists.
     */
    private AlertDialog tempDialog = null;
    private ImageButton skip_menu_btn;
    private NavController navController;
    // Requesting Permission code
    public static final int PERMISSION_CODE = 21;
    // Requesting Read Permission code
    public static final int READPERMISSION_CODE = 41;
    // Request Write Permission code
    public static final int WRITEPERMISSION_CODE = 31;
    // Record Audio Permission
    public static final String recordPermission = "android.permission.RECORD_AUDIO";
    // Write permission
    public static final String storageWritePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
    // read Permission
    public static final String storageReadPermission = "android.permission.READ_EXTERNAL_STORAGE";

    /**
     * Toggled on each indicator tick while the service reports recording, so the status label
     * alternates visible and invisible every 500 ms, a one-second blink cycle.
     */
    private boolean flash = false;

    /**
     * Captured in onAttach and used by nearly every method here, including the preference helpers,
     * so those methods assume the fragment has been attached.
     */
    private Context mContext = null;

    /**
     * Created lazily when recording starts or is restored; resetRecorderUI and onPause remove the
     * pending callback and null both fields, so the next start builds a fresh runnable through
     * updateIndicatorRunnable.
     */
    private Handler indicatorHandler;
    private Runnable updateIndicator;

    /**
     * Fragment-side copy of whether the service is active: onResume sets it from
     * RecordingService.isServiceRunning, the record button flips it, and the stop-service
     * broadcast clears it. Three of the receivers drop their messages while it is false.
     */
    private boolean mStartRecording=false;

    /**
     * Timer duration split into hours and minutes; updateTimerUI loads it from the "MyTimer"
     * preferences, the dialog pickers overwrite it live, and both chronometer tick listeners read
     * it on every tick.
     */
    private int timerMinutes = 0;
    private int timerHours = 0;
    /**
     * Chronometer base in elapsedRealtime milliseconds, read back from preferences in onResume so
     * a restored screen keeps counting from the original start.
     */
    private long timerBase = 0;
    private long mRemainingTiming = 0;

    private AlertDialog startTimerDialog = null;
    private AdView adView;

    // controls of enable / disable timer
    private static final boolean enableStartTimer = false;

    /**
     * Shows or hides the banner when the activity broadcasts "PurchasedStatus"; a missing extra
     * counts as not purchased, so the ad is shown.
     */
    private BroadcastReceiver mMessageReceiverBilling = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPurchased = intent.getBooleanExtra("isPurchased",false);
            if (adView != null ) {
                if (isPurchased) {
                    adView.setVisibility(View.GONE);
                }else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Runs when the service announces that it stopped on its own, for example on low battery, low
     * storage, the timer or shutdown. It clears both the static service flag and the local flag,
     * then resets the UI. updateTimerUI then shows the saved stop reason through
     * getStopCodeString, because the timer flag is off in that case.
     */
    private BroadcastReceiver mMessageStopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mStopServiceStatus = intent.getIntExtra("stopServiceCode",0);
            RecordingService.isServiceRunning = false;
            mStartRecording = false;
            resetRecorderUI();
            updateTimerUI();
        }
    };

    /**
     * Moves the live level bar while recording. The value is truncated to an int, so 42.7 shows as
     * 42. A missing extra yields the default -1.00, which is not NaN and so is passed on to the
     * bar.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mStartRecording) return;

            double value = intent.getDoubleExtra("averageLevel-msg", -1.00);
            if (!Double.isNaN(value)) {
                progressBar.setProgress((int) value);
            }
        }
    };

    /**
     * Receives the level measured by the service's auto-threshold pass and puts it on the
     * threshold display bar, with a toast saying the measurement finished; ignored while not
     * recording.
     */
    private BroadcastReceiver mMessageAutoThreshold = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mStartRecording) return;

            double value = intent.getDoubleExtra("auto_threshold_msg",-1.00);
            if (!Double.isNaN(value)) {
                displayThresholdValue.setProgress((int)value);
                Toast.makeText(mContext,R.string.auto_threshold_done,Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Copies the service's status text onto the label; the colour comes from the static
     * RecordingService.currentStatus, where true selects the recording colour and false the
     * listening colour.
     */
    private BroadcastReceiver mMessageRecorderStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mStartRecording) return;

            String status = intent.getStringExtra("recorderStatus");
            recorderStatus.setText(status);
            if (RecordingService.currentStatus) {
                recorderStatus.setTextColor(mContext.getColor(R.color.colorRecording));
            }else {
                recorderStatus.setTextColor(mContext.getColor(R.color.colorListening));
            }

        }
    };

    /**
     * Callback from MainActivity through FragmentInterface, registered in onActivityCreated; the
     * msg argument is not used. The saved purchase status decides whether the banner is loaded and
     * shown or hidden.
     */
    @Override
    public void sendDataMethod(String msg) {
        Log.d("Recording","interface return to check purchase status! read saved preference");
        if (MainActivity.readPurchaseStatus(mContext) == false) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a saved service stop code into the text shown under the timer; any code without a
     * case, including the user-stop code, falls to the timerDuration string.
     */
    private String getStopCodeString(int value) {
        String result = "";

        switch (value) {
            case RecordingService.STOP_SERVICE_LOW_BATTERY_CODE1: result = getString(R.string.stop_service_low_battery); break;
            case RecordingService.STOP_SERVICE_LOW_STORAGE_CODE2: result = getString(R.string.stop_service_low_storage); break;
            case RecordingService.STOP_SERVICE_TIME_UP_CODE3: result = getString(R.string.stop_service_by_timer); break;
            case RecordingService.STOP_SERVICE_SHUT_DOWN_CODE4: result = getString(R.string.stop_service_by_shut_down); break;
            default: result = getString(R.string.timerDuration);
        }
        return result;
    }

    private void showMsgRecorderBusy() {
        recorderStatus.setText(getString(R.string.busyRecorder));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navController = Navigation.findNavController(view);
        listBtn = view.findViewById(R.id.record_list_btn);
        settingsBtn = view.findViewById(R.id.settingsBtn);
        recordBtn = view.findViewById(R.id.record_btn);
        progressBar = view.findViewById(R.id.progressBar);
        recorderStatus = view.findViewById(R.id.recorderStatus);
        displayThresholdValue = view.findViewById(R.id.displayThresholdValue);

        thresholdValueBar = view.findViewById(R.id.thresholdValueBar);
        silenceBar = view.findViewById(R.id.silenceBar);
        silenceDuration = view.findViewById(R.id.silenceDuration);
        timer = view.findViewById(R.id.record_timer);
        threshold = view.findViewById(R.id.threshold);
        currentFolder = view.findViewById(R.id.currentFolder);
        timer_msg = view.findViewById(R.id.timer_message_text);
            timer_btn = view.findViewById(R.id.timerSettingBtn);
        skip_menu_btn = view.findViewById(R.id.skip_menu_btn);
        activationStatusTxt = view.findViewById(R.id.voice_activation_status);

        String folderTitle = FolderListFragment.readTheCurrentFolder(mContext);
        // The stored name "VARecorder" is shown as the localized default-folder name; any other
        // folder name is shown as stored.
        if (folderTitle.equals("VARecorder")) folderTitle = getString(R.string.app_default_folder);

        String tmpFolder = getString(R.string.currentFolder) + "  " + folderTitle;

        // if auto-generated folder
        if (SettingsFragment.readAutoFolder(mContext) == true) {
            if (!RecordingService.isServiceRunning) { //If service is stopped, there is no folder created
                String tmpString = getString(R.string.auto_folder_waiting);
                currentFolder.setText(tmpString);
            }else {
                currentFolder.setText(tmpFolder);
            }
            currentFolder.setTextColor(mContext.getColor(R.color.purchaseBtnText));
        }else {
            currentFolder.setText(tmpFolder);
            currentFolder.setTextColor(mContext.getColor(R.color.default_color));
        }


        adView = view.findViewById(R.id.adView);

        // Initial timer message text
        timer.setText(getString(R.string.timer_ini));

        // Set ON Click Listener
        listBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);

        // initialise the activation
        int activation = readVoiceActivation(mContext);
        // Manual mode also restores both bars from saved values, but the auto modes do not,
        // because activationAuto writes fixed silence seconds itself. Any value without a case,
        // such as ACTIVATION_AUTO, leaves the views as laid out.
        switch (activation) {
            case ACTIVATION_OFF: {activationOff();break;}
            case ACTIVATION_MANUAL: {
                activationManual();
                readSilenceSecondsRefreshBar();
                refreshThresholdRelatedUIFromSavedValue();
                break;
            }
            case ACTIVATION_AUTO_2S:
            case ACTIVATION_AUTO_4S:
            case ACTIVATION_AUTO_8S:{
                activationAuto(activation);
                break;
            }
            default:break;
        }

        // One bar step equals 10 threshold units: progress 3 saves 30, sets the display bar to 30
        // and labels the level as 3. Only user drags are saved, so the setProgress call in
        // refreshThresholdRelatedUIFromSavedValue updates the label and display without writing
        // the value back.
        thresholdValueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int tmp = progress * 10;
                if (fromUser) {
                    saveThresholdToShare(tmp);
                }

                String msg = getString(R.string.thresholdLevel) + String.valueOf(progress);
                threshold.setText(msg);
                displayThresholdValue.setProgress(tmp);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Toast.makeText(mContext,getString(R.string.if_threshold_over_8),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A threshold of 0 hides the silence controls, the same rule that
                // refreshThresholdRelatedUIFromSavedValue applies when restoring.
                if (seekBar.getProgress() == 0) {
                    silenceBar.setVisibility(View.INVISIBLE);
                    silenceDuration.setVisibility(View.INVISIBLE);
                } else {
                    silenceBar.setVisibility(View.VISIBLE);
                    silenceDuration.setVisibility(View.VISIBLE);
                }
            }
        });

        // Timer settings button
        timer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check Purchase
                if (!MainActivity.readPurchaseStatus(mContext)) {
                    // Display purchase prompt
                    displayPurchasePrompt();
                    return;
                }

                if (mStartRecording == false) {
                    popUpDialogTimerSettings();
                }else {
                    reminderToTurnOffBeforeChange(getString(R.string.set_timer_when_not_recording));
                }
            }
        });

        silenceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is zero-based while silence seconds start at 1: progress 0 saves 1
                // second and progress 9 saves 10. readSilenceSecondsRefreshBar applies the reverse
                // offset. The label only changes on user drags.
                int seconds = progress + 1;
                if (fromUser) {
                    saveSilenceSecondsToShare(seconds);
                    String msg = getString(R.string.stop_after) + String.valueOf(seconds) + getString(R.string.silence);
                    silenceDuration.setText(msg);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Toast.makeText(mContext,getString(R.string.if_silence_10),Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Skip Silence Menu
        skip_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // keys for anti tapping
                skip_menu_btn.setEnabled(false);
                skip_menu_btn.setAlpha(0.5f);
                skip_menu_btn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (skip_menu_btn != null) {
                            skip_menu_btn.setEnabled(true);
                            skip_menu_btn.setAlpha(1.0f);
                        }
                    }
                },500);

                PopupMenu menu = new PopupMenu(mContext,skip_menu_btn);
                menu.getMenuInflater().inflate(R.menu.skip_silence_settings,menu.getMenu());
                // Marks the saved activation mode as checked before the menu appears.
                setSelectedOptions(menu);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Auto activation
                            case R.id.stop_silence:
                                break;
                            // Each auto option switches the layout, persists the mode
                            // (activationAuto has already saved the matching silence seconds) and
                            // broadcasts AUTO_THRESHOLD_START with true, asking the service to
                            // measure the threshold again.
                            case R.id.stop_silence_2s: {
                                activationAuto(ACTIVATION_AUTO_2S);
                                saveVoiceActivation(ACTIVATION_AUTO_2S);
                                sendCommandAutoThresholdStart(true);
                                break;
                            }
                            case R.id.stop_silence_4s: {
                                activationAuto(ACTIVATION_AUTO_4S);
                                saveVoiceActivation(ACTIVATION_AUTO_4S);
                                sendCommandAutoThresholdStart(true);
                                break;
                            }
                            case R.id.stop_silence_8s: {
                                activationAuto(ACTIVATION_AUTO_8S);
                                saveVoiceActivation(ACTIVATION_AUTO_8S);
                                sendCommandAutoThresholdStart(true);
                                break;
                            }

                            // Manual activation
                            case R.id.manual_activation: {
                                // Manual mode restarts at threshold 10, which
                                // refreshThresholdRelatedUIFromSavedValue shows as bar position 1
                                // with the silence controls visible.
                                saveThresholdToShare(10);
                                saveVoiceActivation(ACTIVATION_MANUAL);
                                activationManual();
                                readSilenceSecondsRefreshBar();
                                refreshThresholdRelatedUIFromSavedValue();
                                break;
                            }
                            case R.id.activation_off: {
                                // Turning activation off stores threshold 0 and empties the
                                // display bar.
                                saveThresholdToShare(0);
                                saveVoiceActivation(ACTIVATION_OFF);
                                activationOff();
                                displayThresholdValue.setProgress(0);
                                break;
                            }
                            // Items not listed return at once and are not checked.
                            default:
                                return true;
                        }
                        if (item.isChecked() == false) item.setChecked(true);
                        return true;
                    }
                });

                menu.show();

            }
        });

        // After an update, copy the audio files from internal storage to the external VARecorder folder

        if (readIsNewVersion() == false) {
            if (aacFileExistInternal()) {
                if (tempDialog == null) {
                    tempDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.transferFiles))
                            .setMessage(getString(R.string.copyFilesToNewLocation))
                            .setCancelable(false)
                            .create();
                    tempDialog.show();

                    // Created on the calling thread (the main thread here), so the post below
                    // dismisses the dialog on the UI thread after copyFilesAfterUpdated finishes
                    // on the worker thread.
                    Handler h = new Handler();
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            copyFilesAfterUpdated();
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    tempDialog.dismiss();
                                }
                            });
                        }
                    });
                    t.start();
                }
                saveIsNewVersion(true);
            }
        }

        // Create default folders: VARecorder and m4a
        createDefaultFolderVARecorderAndM4a();

    }

    /**
     * Hides both seek bars and their labels and shows the "activation is off" message.
     */
    private void activationOff() {
        silenceBar.setVisibility(View.INVISIBLE);
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        silenceDuration.setVisibility(View.INVISIBLE);
        activationStatusTxt.setVisibility(View.VISIBLE);
        activationStatusTxt.setText(R.string.activation_is_off);
    }

    /**
     * Shows both seek bars and their labels and hides the activation message; callers refresh the
     * bar values afterwards.
     */
    private void activationManual() {
        activationStatusTxt.setVisibility(View.INVISIBLE);
        silenceBar.setVisibility(View.VISIBLE);
        thresholdValueBar.setVisibility(View.VISIBLE);
        threshold.setVisibility(View.VISIBLE);
        silenceDuration.setVisibility(View.VISIBLE);

    }

    /**
     * Maps the auto style to a fixed silence time: 2S gives 2 seconds, 4S gives 4, and any other
     * value gives 8. It stores that time under "silenceSeconds", the same key as the manual
     * silence bar, and leaves only the silence label visible.
     */
    private void activationAuto(int style) {
        silenceBar.setVisibility(View.INVISIBLE);
        thresholdValueBar.setVisibility(View.INVISIBLE);
        threshold.setVisibility(View.INVISIBLE);
        silenceDuration.setVisibility(View.VISIBLE);
        int seconds;
        String tmpStr;
        if (style == ACTIVATION_AUTO_2S) {
            tmpStr = getString(R.string.silence_2s);
            seconds = 2;
        } else if (style == ACTIVATION_AUTO_4S){
            tmpStr = getString(R.string.silence_4s);
            seconds = 4;
        } else {
            tmpStr = getString(R.string.silence_8s);
            seconds = 8;
        }

        silenceDuration.setText(tmpStr);
        saveSilenceSecondsToShare(seconds);
            activationStatusTxt.setVisibility(View.VISIBLE);
            activationStatusTxt.setText(R.string.activation_is_auto);
    }

    /**
     * Starts from the activation_off item, so a saved value with no case still checks "off". For
     * the three auto modes the auto parent item is checked too, and for manual and off it is
     * unchecked.
     */
    private void setSelectedOptions(PopupMenu menu) {
        // Set checked item
        int currentActivationSetting = readVoiceActivation(mContext);
        MenuItem currentItem = menu.getMenu().findItem(R.id.activation_off);
        MenuItem autoMenuParent = menu.getMenu().findItem(R.id.auto_activation);
        switch (currentActivationSetting) {
            case ACTIVATION_AUTO_2S:{currentItem = menu.getMenu().findItem(R.id.stop_silence_2s);autoMenuParent.setChecked(true);break;}
            case ACTIVATION_AUTO_4S:{currentItem = menu.getMenu().findItem(R.id.stop_silence_4s);autoMenuParent.setChecked(true);break;}
            case ACTIVATION_AUTO_8S:{currentItem = menu.getMenu().findItem(R.id.stop_silence_8s);autoMenuParent.setChecked(true);break;}
            case ACTIVATION_MANUAL: {currentItem = menu.getMenu().findItem(R.id.manual_activation);autoMenuParent.setChecked(false);break;}
            case ACTIVATION_OFF: {currentItem = menu.getMenu().findItem(R.id.activation_off);autoMenuParent.setChecked(false);break;}
            default: break;
        }
        currentItem.setChecked(true);

    }

    /**
     * Makes the "VARecorder" and "m4a" folders under the app-specific external files directory
     * when they are missing; a failed mkdirs is only logged.
     */
    private void createDefaultFolderVARecorderAndM4a() {
        File defaultRecordingFolder = new File(mContext.getExternalFilesDir(null), "VARecorder");
        if (!defaultRecordingFolder.exists()) {
            boolean created = defaultRecordingFolder.mkdirs();
            if (!created) {
                Log.d("Directory","Failed to create default VARecorder directory");
            }
        }

        defaultRecordingFolder = new File(mContext.getExternalFilesDir(null), "m4a");
        if (!defaultRecordingFolder.exists()) {
            boolean created = defaultRecordingFolder.mkdirs();
            if (!created) {
                Log.d("Directory","Failed to create default m4a directory");
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // lock the screen
        if (getActivity() != null) AudioListFragment.lockTheScreen((AppCompatActivity)getActivity());

        ((MainActivity)getActivity()).setOnDataListener(this);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() != null) getActivity().moveTaskToBack(true);
            }
        };

        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),callback);
        }

    }

    private void showExternalStorageNotavailable() {
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.external_storage_not_available))
                .setMessage(getString(R.string.check_external_storage))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Asks the user to buy the upgrade. On "buy", an active recording is stopped first through
     * onRecord(false). The billing flow is then launched with the first SkuDetails held by
     * MainActivity, and nothing happens when that list is null or empty.
     */
    private void displayPurchasePrompt() {
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details))
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // launch purchase flow

                        if (mStartRecording) {
                            // Flipping a true flag gives false, so this always stops the service
                            // here.
                            mStartRecording  = !mStartRecording;
                            onRecord(mStartRecording);
                        }

                        MainActivity mParentActivity = ((MainActivity)getActivity());
                        List<SkuDetails> mySkuDetailsList = mParentActivity.mySkuDetailsList;
                        BillingClient billingClient = mParentActivity.billingClient;
                        if (mySkuDetailsList != null && mySkuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(mySkuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(mParentActivity,flowParams);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Not the framework callback (it takes no Bundle): onResume calls it when the service is
     * running to rebuild the recording UI, including the power icon, status text, chronometer from
     * the saved base and the indicator loop.
     */
    private void onRestoreInstanceState() {
        if (mStartRecording == true) {
            recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_on,null));
            recorderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorListening));
            int activationSetting = readVoiceActivation(mContext);
            if (activationSetting == ACTIVATION_AUTO_2S || activationSetting == ACTIVATION_AUTO_4S || activationSetting == ACTIVATION_AUTO_8S) {
                // In auto modes the label reads "warming up" until the auto-threshold measurement
                // reports done through Singleton.isAutoThresholdDone.
                if (Singleton.isAutoThresholdDone) {
                    recorderStatus.setText(R.string.listening);
                } else {
                    recorderStatus.setText(R.string.auto_threshold_warming_up);
                }
            } else {
                recorderStatus.setText(R.string.listening);
            }

            // Using the persisted base instead of now keeps the elapsed time counting from the
            // real start after the fragment comes back.
            timer.setBase(timerBase);
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsedMillis;
                    if (readTimerFlag(mContext)) {
                        // Timer limit in milliseconds: 1 h 30 min gives (60 + 30) * 60 * 1000 =
                        // 5,400,000. The picker maximum of 99 h 59 min gives 359,940,000, which
                        // still fits in an int. With the timer flag off the limit is 0, meaning
                        // none.
                        elapsedMillis = (60 * timerHours + timerMinutes) * 60 * 1000;
                    }else {
                        elapsedMillis = 0;
                    }

                    long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                    if (elapsedMillis > 0) {
                        // Clamps the elapsed time to the limit so the display stops at the timer
                        // value instead of running past it.
                        if (time >= elapsedMillis) {
                            time = elapsedMillis;
                        }
                    }
                    // Splits milliseconds into fields: 3,725,000 ms gives h = 1, m = 2, s = 5 and
                    // is shown as "01:02:05". Hours are not wrapped, so 100 hours shows as "100".
                    int h = (int)(time / (3600 * 1000));
                    int m = (int) ((time - h * 3600 * 1000) / (60 * 1000));
                    int s = (int) ((time - h * 3600 * 1000 - m * 60 * 1000) / 1000);

                    String hh = h < 10 ? "0" + h : h + "";
                    String mm = m < 10 ? "0" + m : m + "";
                    String ss = s < 10 ? "0" + s : s + "";

                    chronometer.setText(hh + ":" + mm + ":" + ss);

                    // calculate remaining timing
                    if (elapsedMillis > 0) {
                        // The countdown in timer_msg is the limit minus the clamped elapsed time;
                        // with 5,400,000 ms limit and 3,725,000 ms elapsed it shows "00:27:55".
                        long remaining = elapsedMillis - time;
                        if (remaining >= 0) {
                            h = (int) (remaining / (3600 * 1000));
                            m = (int) ((remaining - h * 3600 * 1000) / (60 * 1000));
                            s = (int) ((remaining - h * 3600 * 1000 - m * 60 * 1000) / 1000);
                            hh = h < 10 ? "0" + h : h + "";
                            mm = m < 10 ? "0" + m : m + "";
                            ss = s < 10 ? "0" + s : s + "";

                            timer_msg.setText(hh + ":" + mm + ":" + ss);
                        }
                    }
                }
            });

            timer.start();

            // Creates the handler only if onPause or resetRecorderUI cleared it; posting with
            // delay 0 starts the indicator loop at once.
            if (indicatorHandler == null) {
                indicatorHandler = new Handler();
            }

            updateIndicatorRunnable();
            indicatorHandler.postDelayed(updateIndicator,0);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the indicator runnable once and keeps it until a teardown sets it to null. While
     * recording, each run reposts itself every 500 ms. When mStartRecording is false it shows
     * "off" and does not repost, which ends the loop. It also returns once the fragment is
     * detached from its activity.
     */
    public void updateIndicatorRunnable() {
        if (updateIndicator == null) {
            updateIndicator = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    // For updating flashing recording status
                    if (mStartRecording == false) {
                        progressBar.setProgress(0);
                        showOff();
                    } else {
                        // show the recorder is reading if it is auto something/ only if the threshold is not done
                        int activationSetting = readVoiceActivation(mContext);
                        // In auto modes, until the threshold measurement is done, the label stays
                        // visible in the listening colour and the loop keeps polling without
                        // blinking.
                        if (activationSetting == ACTIVATION_AUTO_2S || activationSetting == ACTIVATION_AUTO_4S || activationSetting == ACTIVATION_AUTO_8S) {
                            if (Singleton.isAutoThresholdDone == false) {
                                recorderStatus.setVisibility(View.VISIBLE);
                                recorderStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorListening));
                                indicatorHandler.postDelayed(this,500);
                                Log.d("Runner", "Auto_not_done");
                                return;
                            }
                        }

                        // if the recorder is recording
                        if (RecordingService.currentStatus) {
                            showRecording();
                            if (flash) {
                                recorderStatus.setVisibility(View.VISIBLE);
                            } else {
                                recorderStatus.setVisibility(View.INVISIBLE);
                            }
                            flash = !flash;
                        }
                        // If the recorder is listening
                        else {
                            showListening();
                            recorderStatus.setVisibility(View.VISIBLE);
                        }
                        indicatorHandler.postDelayed(this,500);
                    }

                }
            };
        }
    }

    /**
     * Sets the label to the recording text and the recording colour, without changing visibility.
     */
    private void showRecording() {
        recorderStatus.setText(getString(R.string.recording));
        recorderStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorRecording));
    }

    /**
     * Sets the label to the listening text and the listening colour, without changing visibility.
     */
    private void showListening() {
        recorderStatus.setText(getString(R.string.listening));
        recorderStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorListening));
    }

    /**
     * Sets the label to "off" in the default colour and makes it visible again, in case the blink
     * left it hidden.
     */
    private void showOff() {
        recorderStatus.setText(getString(R.string.off));
        recorderStatus.setVisibility(View.VISIBLE);
        recorderStatus.setTextColor(mContext.getColor(R.color.default_color));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerMessage();
        // read the saved boolean first time use, if it is true should display the reminder of press button to start
        if (readFirstTimeUse()) {
            reminderToPressPowerBtnToStart();

            // set the status to false so the reminder message will not be displayed next time start app
            saveFirstTimeUse();
        }

        updateTimerUI();
        Log.d("myTimer","onResume");

        if (RecordingService.isServiceRunning) {
            mStartRecording = true;
            timerBase = readTimerBase(mContext);
            onRestoreInstanceState();
        }else {
            mStartRecording = false;
            resetRecorderUI();
        }
        refreshThresholdRelatedUIFromSavedValue();
        readSilenceSecondsRefreshBar();

        // Sync with the parent:
        // if purchased, hide the ad
        // if not, display the ad
        if (!MainActivity.readPurchaseStatus(mContext)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else {
            adView.setVisibility(View.GONE);
        }
     }

    //==============Method to reset data timer for the recorder===============//
    private void resetRecorderUI() {
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setText("00:00:00");
        recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_off,null));
        showOff();
        if (indicatorHandler != null) {
            indicatorHandler.removeCallbacks(updateIndicator);
            updateIndicator = null;
            indicatorHandler = null;
        }
        progressBar.setProgress(0);
        return;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMessage();
        if (mStartRecording == true) {
            if (indicatorHandler != null) {
                indicatorHandler.removeCallbacks(updateIndicator);
                updateIndicator = null;
                indicatorHandler = null;
            }
            timer.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("status","On Destroy");
    }

    /**
     * Five receivers on the application context's LocalBroadcastManager, one per action string the
     * service or activity sends; unregisterMessage must remove the same five objects.
     */
    private void registerMessage() {
        // register to get the progress level when recording
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).registerReceiver(
                        mMessageReceiver,
                new IntentFilter("AverageLevel"));
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).registerReceiver(
                mMessageAutoThreshold,
                new IntentFilter("AutoThresholdLevel"));
        // Register the message to display which indicate the listening or recording
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(
                mMessageRecorderStatus,
                new IntentFilter("RecorderStatus"));
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).registerReceiver(
                mMessageReceiverBilling,
                new IntentFilter("PurchasedStatus"));
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(
                mMessageStopService,
                new IntentFilter("StopServiceCode"));
    }

    /**
     * Removes the five receivers registered in registerMessage.
     */
    private void unregisterMessage() {
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).unregisterReceiver(mMessageAutoThreshold);
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).unregisterReceiver(mMessageRecorderStatus);
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).unregisterReceiver(mMessageReceiverBilling);
        LocalBroadcastManager.getInstance(
                requireActivity().getApplicationContext()).unregisterReceiver(mMessageStopService);
    }

    /**
     * Sends AUTO_THRESHOLD_START with the given flag; the menu sends true after switching to an
     * auto mode.
     */
    private void sendCommandAutoThresholdStart(boolean isStart) {
        Intent intent = new Intent("AUTO_THRESHOLD_START");
        intent.putExtra("startAutoThreshold", isStart);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Check the external storage directory is accessible or not, it could be mounted or some issues
        if (RecordingService.getAppSpecificRecordingStorageDir(mContext) == false) {
            Toast.makeText(getContext(),getString(R.string.external_directory_error),Toast.LENGTH_LONG).show();
            return;
        }else  {
            Log.d("DirTag","created a directory");
        }
        switch (v.getId()) {
            // record button onClick
            case R.id.record_btn:
                // Check permission
                if (checkPermissions(getContext(), getActivity()) == false) {
                    return;
                }
                recordBtn.setEnabled(false);
                recordBtn.setAlpha(0.5f);
                recordBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recordBtn != null) {
                            recordBtn.setEnabled(true);
                            recordBtn.setAlpha(1.0f);
                        }
                    }
                }, 500);
                // check microphone available, if not display msg to waring user
                if (!mStartRecording && !RecordingService.isServiceRunning && getMicrophoneAvailable(mContext) == false) {
                    Toast.makeText(getContext(),getString(R.string.mic_not_available),Toast.LENGTH_LONG).show();
                    return;
                }
                // Check external storage is available
                long availableSize = getAvailableExternalMemorySize(mContext.getApplicationContext());
                // getAvailableExternalMemorySize returns 0 when external storage is not mounted,
                // which is reported and stops the click.
                if (availableSize == 0) {
                    Toast.makeText(getContext(),getString(R.string.notmounted_external_storage),Toast.LENGTH_LONG).show();
                    return;
                }
                // check available storage for external
                if (availableSize < 200 * 1024 * 1024) {
                    Toast.makeText(getContext(), getString(R.string.low_external_storage) + " " + SettingsFragment.formatSize(availableSize),Toast.LENGTH_LONG).show();
                }
                // Toggles the local state and hands it to onRecord through recordAudio, so one
                // button both starts and stops.
                mStartRecording = !mStartRecording;
                recordAudio();
                break;
            // record list button onClick
            case R.id.record_list_btn:

                listBtn.setEnabled(false);
                listBtn.setAlpha(0.5f);
                listBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (listBtn != null) {
                            listBtn.setEnabled(true);
                            listBtn.setAlpha(1.0f);
                        }
                    }
                },500);

                // While recording, leaving for the list asks for confirmation and stops the
                // service first; that path also passes "fileFormatString" = "wav" to the list
                // screen. The caught IllegalArgumentException is what NavController throws when
                // the action is not valid from the current destination.
                if (mStartRecording) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.in_activate_prompt))
                            .setMessage(getString(R.string.sure_turn_off))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mStartRecording = false;
                                    onRecord(mStartRecording);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("fileFormatString","wav");
                                    try {
                                        navController.navigate(R.id.action_recordFragment_to_audioListFragment, bundle);
                                    } catch (IllegalArgumentException e) {

                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            })
                            .create();
                            dialog.show();


                } else {
                    // Go to audio list fragment
                    try {
                        navController.navigate(R.id.action_recordFragment_to_audioListFragment);
                    } catch (IllegalArgumentException e){

                    }
                }
                break;
            // settings button onClick
            case R.id.settingsBtn:

                settingsBtn.setEnabled(false);
                settingsBtn.setAlpha(0.5f);
                settingsBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (settingsBtn != null) {
                            settingsBtn.setEnabled(true);
                            settingsBtn.setAlpha(1.0f);
                        }
                    }
                },500);


                // Same confirm-and-stop rule as the list button, before opening settings.
                if (mStartRecording) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.in_activate_prompt))
                            .setMessage(getString(R.string.sure_turn_off))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mStartRecording = false;
                                    onRecord(mStartRecording);

                                    // go to setting fragment
                                    try {
                                        navController.navigate(R.id.action_recordFragment_to_settingsFragment);
                                    } catch (IllegalArgumentException e) {

                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            })
                            .create();
                    dialog.show();


                } else {
                    // go to setting fragment
                    try {
                        navController.navigate(R.id.action_recordFragment_to_settingsFragment);
                    }catch (IllegalArgumentException e) {

                    }
                }
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }
    }


    /**
     * Public entry that starts or stops according to the current mStartRecording.
     */
    public void recordAudio() {
        onRecord(mStartRecording);
    }

    // Handling user click event to start/stop recording
    private void onRecord(boolean start) {

        Intent intent = new Intent(mContext.getApplicationContext(), RecordingService.class);
        // if start button is clicked
        if (start) {
            recordBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_on,null));
            // check if the auto-generate folder is set in setting fragment
            if (SettingsFragment.readAutoFolder(mContext) == true) {
                createAutoFolder();
            }
            // reset stop code
            resetLastTimeStopCode();

            // Loads timerHours and timerMinutes before the tick listener below starts reading
            // them.
            updateTimerUI();
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsedMillis;
                    if (readTimerFlag(mContext)) {
                        elapsedMillis = (60 * timerHours + timerMinutes) * 60 * 1000;
                    }else {
                        elapsedMillis = 0;
                    }

                    long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                    if (elapsedMillis > 0) {
                        if (time >= elapsedMillis) {
                            time = elapsedMillis;
                        }
                    }
                    int h = (int)(time / (3600 * 1000));
                    int m = (int) ((time - h * 3600 * 1000) / (60 * 1000));
                    int s = (int) ((time - h * 3600 * 1000 - m * 60 * 1000) / 1000);

                    String hh = h < 10 ? "0" + h : h + "";
                    String mm = m < 10 ? "0" + m : m + "";
                    String ss = s < 10 ? "0" + s : s + "";

                    chronometer.setText(hh + ":" + mm + ":" + ss);

                    // calculate remaining timing
                    if (elapsedMillis > 0) {
                        long remaining = elapsedMillis - time;
                        if (remaining >= 0) {
                            h = (int) (remaining / (3600 * 1000));
                            m = (int) ((remaining - h * 3600 * 1000) / (60 * 1000));
                            s = (int) ((remaining - h * 3600 * 1000 - m * 60 * 1000) / 1000);
                            hh = h < 10 ? "0" + h : h + "";
                            mm = m < 10 ? "0" + m : m + "";
                            ss = s < 10 ? "0" + s : s + "";

                            // This tick writes the countdown only when a duration is set, while
                            // the restore tick in onRestoreInstanceState does not check this.
                            if (timerHours > 0 || timerMinutes > 0) {
                                timer_msg.setText(hh + ":" + mm + ":" + ss);
                            }
                        }
                    }
                }
            });
            timer.start();

            // Save timer base to shared preference so the timer can be restored when the fragment is recreated
            saveTimerBase(mContext, timer.getBase());

            intent.putExtra("inputExtra", getString(R.string.app_is_recording));
            // Android O (API 26) and later require startForegroundService for a service that must
            // run in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.getApplicationContext().startForegroundService(intent);
            } else {
                mContext.getApplicationContext().startService(intent);
            }

            // Change the status according to activation
            int activationSetting = readVoiceActivation(mContext);
            // Auto modes leave the label alone here; the indicator loop shows the warming-up state
            // until the threshold measurement finishes.
            if (activationSetting != ACTIVATION_AUTO_2S && activationSetting != ACTIVATION_AUTO_4S && activationSetting != ACTIVATION_AUTO_8S) {
                showListening();
            }

            recordBtn.setVisibility(View.VISIBLE);

            if (indicatorHandler == null) {
                indicatorHandler = new Handler();
            }

            updateIndicatorRunnable();
            indicatorHandler.postDelayed(updateIndicator,0);

        }
        // if stop recording button is clicked

        else {

            // Marking the stop as user-initiated makes updateTimerUI show the default timer text
            // instead of an automatic stop reason.
            RecordingService.saveStopCode(RecordingService.STOP_SERVICE_BY_USER_CODE0,mContext);
            // Clearing the flag means a set timer applies to one session; the duration in minutes
            // stays saved for the next time the dialog opens.
            setTimerFlag(mContext,false);
            mContext.getApplicationContext().stopService(intent);
            resetRecorderUI();
            updateTimerUI();

            // In auto-folder mode the next folder is only made on the next start, so the label
            // goes back to the waiting message.
            if (SettingsFragment.readAutoFolder(mContext)) {
                String tmpString = getString(R.string.auto_folder_waiting);
                currentFolder.setText(tmpString);
                currentFolder.setTextColor(mContext.getColor(R.color.purchaseBtnText));
            } else {
                currentFolder.setTextColor(mContext.getColor(R.color.default_color));
            }
        }
    }

    // Reminder for first time app launched
    private void reminderToPressPowerBtnToStart() {
        // Shows a centred, rounded, tinted toast with the first-use prompt; onResume calls it only
        // while the "firstTimeUse" flag is still true.
        Toast toast = Toast.makeText(getContext(), R.string.prompt, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        TextView txtView = (TextView) toastView.findViewById(android.R.id.message);
        txtView.setTextColor(mContext.getColor(R.color.default_color));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        gd.setColor(getResources().getColor(R.color.colorThresholdSeekbar,null));
        toastView.setBackground(gd);
        txtView.setPadding(20,0,20,0);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void reminderToTurnOffBeforeChange(String msg) {
        // Same styled toast as the first-use hint, with a caller-supplied message.
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        TextView txtView = (TextView) toastView.findViewById(android.R.id.message);
        txtView.setTextColor(mContext.getColor(R.color.default_color));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        gd.setColor(getResources().getColor(R.color.colorThresholdSeekbar,null));
        toastView.setBackground(gd);
        txtView.setPadding(20,0,20,0);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns true only when the record permission is already granted; otherwise it starts the
     * system request with PERMISSION_CODE and returns false, so the current action is dropped.
     */
    public static boolean checkPermissions(Context context, Activity activity) {
        boolean status = false;
        int result = ActivityCompat.checkSelfPermission(context, recordPermission);
        if (result == PERMISSION_GRANTED) {
            status = true;
        } else {
            status = false;
            ActivityCompat.requestPermissions(activity, new String[]{recordPermission}, PERMISSION_CODE);
        }
        return status;
    }

    // Record threshold level to Shared Preference
    private void saveThresholdToShare(int threshold) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putInt("thresholdValue", threshold);
        myEdit.commit();
    }

    /**
     * Reads the raw threshold in units of 10 per bar step, with defaultThreshold when none is
     * saved.
     */
    private int readThreshold() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        int currentThreshold = sharedPreferences.getInt("thresholdValue",defaultThreshold);
        return currentThreshold;
    }

    /**
     * The display bar always receives the raw threshold, and the seek bar is set only in manual
     * mode. Position is the threshold divided by 10 and truncated, so 35 gives position 3 and
     * label 3. A threshold of 0 hides the silence controls.
     */
    private void refreshThresholdRelatedUIFromSavedValue() {
        int currentThreshold = readThreshold();
        Log.d("Threshold Read", "Read Thresold to refresh " + currentThreshold);
        displayThresholdValue.setProgress(currentThreshold);
        if (readVoiceActivation(mContext) != ACTIVATION_MANUAL) {return;}
        int currentPosition = (int)((float) currentThreshold / 10);
        thresholdValueBar.setProgress(currentPosition);
        threshold.setText(getString(R.string.thresholdLevel) + String.valueOf(currentPosition));

        if (currentThreshold == 0) {
            silenceDuration.setVisibility(View.INVISIBLE);
            silenceBar.setVisibility(View.INVISIBLE);
        } else {
            silenceDuration.setVisibility(View.VISIBLE);
            silenceBar.setVisibility(View.VISIBLE);
        }
    }

    private void saveSilenceSecondsToShare(int seconds) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putInt("silenceSeconds", seconds);
        myEdit.commit();
    }

    /**
     * The label shows the stored seconds as is, while the bar index is seconds minus 1 with a
     * floor of 1 second, so 0 or 1 both give progress 0 and 5 gives progress 4.
     */
    private void readSilenceSecondsRefreshBar() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        int seconds = sharedPreferences.getInt("silenceSeconds",defaultSilence);
        String tmpStr = getString(R.string.stop_after) + String.valueOf(seconds) + getString(R.string.silence);
        silenceDuration.setText(tmpStr);
        Log.d("Silence","=="+tmpStr);
        if (seconds < 1) {
            seconds = 1;
        }
        silenceBar.setProgress(seconds - 1);
    }

    private void saveVoiceActivation(int type) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putInt("voiceActivation",type);
        myEdit.commit();
    }

    /**
     * Static so that other classes can read the mode; with nothing saved it reports
     * ACTIVATION_MANUAL.
     */
    public static int readVoiceActivation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        int activation = sharedPreferences.getInt("voiceActivation",ACTIVATION_MANUAL);

        return activation;
    }

    /**
     * True until saveFirstTimeUse has run once.
     */
    private boolean readFirstTimeUse() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        boolean flag = sharedPreferences.getBoolean("firstTimeUse",true);
        return flag;
    }

    private void saveFirstTimeUse() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putBoolean("firstTimeUse",false);
        myEdit.commit();
    }

    /**
     * Stores the chronometer base, an elapsedRealtime value in ms, so a recreated fragment can
     * continue the same count while the service runs.
     */
    public static void saveTimerBase(Context context, long timerBase) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putLong("timerBase",timerBase);
        myEdit.commit();
    }

    /**
     * Returns 0 when no base was saved.
     */
    public static long readTimerBase(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        long timerBase = sharedPreferences.getLong("timerBase",0);
        return timerBase;
    }

    /**
     * Set once the migration copy has been started, so onViewCreated does not copy again.
     */
    private void saveIsNewVersion(boolean value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putBoolean("isNewVersion",value);
        myEdit.commit();
    }

    private boolean readIsNewVersion() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MySharedPref",MODE_PRIVATE);
        boolean flag = sharedPreferences.getBoolean("isNewVersion",false);
        return flag;
    }
    // Check external memory availability
    public boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    // Get available external memory size
    public long getAvailableExternalMemorySize(Context context) {
        if (externalMemoryAvailable()) {

            // This will return the folder under the external directory
            File path = new File (context.getExternalFilesDir(null),"VARecorder");
            if (!path.exists()) {
                path.mkdirs();
            }

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Runs on the migration worker thread. It copies every file accepted by AudioFileFilter from
     * internal files into the external VARecorder folder, newest first by last-modified time, and
     * keeps the same names. A failed file is logged and skipped. The internal originals are not
     * deleted here.
     */
    private void copyFilesAfterUpdated() {
        // This is internal storage
        File internalFolder = mContext.getFilesDir();

        if (RecordingService.getAppSpecificRecordingStorageDir(mContext) == false) {
            return;
        }

        File externalRecordingFolder = new File(mContext.getExternalFilesDir(null), "VARecorder");

        if (internalFolder == null) {
            return;
        }

        if (!internalFolder.exists()) {
            return;
        }

        File[] files = internalFolder.listFiles(new AudioFileFilter());
        if (files.length == 0) {
            return;
        }
        // sort the files from the newest
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(),o1.lastModified());
            }
        });

        for (int i = 0; i < files.length; i++){
            // This is the new location
            File mFile = new File(externalRecordingFolder, files[i].getName());
            try {
                copyFile(files[i],mFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void testCopyFromExternalToInternal() {
        if (RecordingService.getAppSpecificRecordingStorageDir(mContext) == false) {return;}

        // This is internal storage
        File internalFolder = mContext.getFilesDir();

        // This is external storage
        File externalFolder = new File(mContext.getExternalFilesDir(null),"VARecorder");

        if (!externalFolder.exists()) {return;}

        File[] files = externalFolder.listFiles(new AudioFileFilter());

        if (files.length == 0) {
            return;
        }

        // sort the files from the newest
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(),o1.lastModified());
            }
        });

        for (int i = 0; i < files.length; i++){
            // This is the new location
            File mFile = new File(internalFolder, files[i].getName());
            try {
                copyFile(files[i],mFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Remove the copied files from external storage
        for (File file: files) {
            file.delete();
        }

    }


    /**
     * Copies the whole file through channels with transferTo. If the destination cannot be opened,
     * the input stream is closed before the exception is rethrown.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileChannel inChannel = inputStream.getChannel();
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destFile);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        FileChannel outChannel = outputStream.getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Returns true at the first internal file whose extension, taken from the last dot and
     * lowercased, is ".aac"; an empty or missing folder returns false.
     */
    private boolean aacFileExistInternal() {
        File path = mContext.getFilesDir();
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    int index = file.getAbsolutePath().lastIndexOf(".");
                    String localExtensionString = file.getAbsolutePath().substring(index).toLowerCase();
                    if (localExtensionString.equals(".aac")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean fileExist(String fname){
        File file = mContext.getFileStreamPath(fname);
        return file.exists();
    }

    // Create auto generate folder after onClick event of record button
    private void createAutoFolder() {
        String newFolderName = "";
        File newFolder;
        boolean mBool;
        final int Max = 100;
        int number = 1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);

        Date now = new Date();
        String tmpFileName = sdf.format(now);

        // Go to Max times to prevent dead loop
        do {
            newFolderName = "DIR_" + tmpFileName;
            newFolder = new File(mContext.getExternalFilesDir(null), newFolderName);

            if (!newFolder.exists()) {
                break;
            }
            // The suffix is built from the same captured time, so the only change between tries is
            // the counter.
            tmpFileName = sdf.format(now) + "_" + String.valueOf(++number);
        } while (number <= Max);

        if (number > Max) {
            Toast.makeText(mContext,getString(R.string.faied_to_create_a_folder),Toast.LENGTH_SHORT).show();
            return;
        }

        mBool = newFolder.mkdirs();
        if (!mBool) {
            Log.d("Directory","Failed to create a new directory");
            Toast.makeText(mContext,getString(R.string.faied_to_create_a_folder),Toast.LENGTH_SHORT).show();
        } else {
            // show the new folder as the current folder
            String folderString = getString(R.string.currentFolder) + "  " + newFolderName;

            currentFolder.setText(folderString);

            // save the directory in shared preference
            FolderListFragment.saveTheCurrentFolder(mContext,newFolderName);
        }



    }

    // Check if microphone available
    public static boolean getMicrophoneAvailable(Context context){
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        File f = new File(context.getCacheDir(),"MediaUtil#micAvailTestFile");
        recorder.setOutputFile(f.getAbsolutePath());
        boolean available = true;
        try {
            recorder.prepare();
            recorder.start();
        }catch (Exception exception){
            available=false;
        }
        recorder.release();
        return available;
    }

    // Building Timer Setting Dialog
    private TextView timerTitleText;


    /**
     * Lets the user pick 0 to 99 hours and 0 to 59 minutes. The pickers write straight into
     * timerHours and timerMinutes. Confirm saves the total minutes with the timer on; cancel saves
     * the same minutes with the timer off. Both reset the last stop code and refresh the timer
     * text. Confirm stays disabled while both values are 0.
     */
    private void popUpDialogTimerSettings() {
        Dialog dialog = new Dialog(requireContext());

        // set background transparent
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // block user click outside
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.timer_picker);

        ImageButton timerConfirmBtn = dialog.findViewById(R.id.confirmButton);
        ImageButton timerCancelBtn = dialog.findViewById(R.id.cancelButton);
        NumberPicker hourPicker = dialog.findViewById(R.id.hour_number);
        NumberPicker minPicker = dialog.findViewById(R.id.min_number);

        timerTitleText = dialog.findViewById(R.id.timerTitleText);
        timerTitleText.setText(R.string.timer_to_turn_off);

        hourPicker.setMaxValue(99);
        hourPicker.setMinValue(0);
        hourPicker.setValue(timerHours);

        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setValue(timerMinutes);

        if (hourPicker.getValue() == 0 && minPicker.getValue() == 0) {
            timerConfirmBtn.setEnabled(false);
            timerConfirmBtn.setAlpha(0.5f);
        }

        timerConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Total minutes: 2 h 15 min gives 60 * 2 + 15 = 135.
                setTimer(mContext,60* timerHours + timerMinutes,true);
                resetLastTimeStopCode();
                updateTimerUI();
                dialog.dismiss();
            }
        });

        timerCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimer(mContext,60* timerHours + timerMinutes,false);
                resetLastTimeStopCode();
                updateTimerUI();
                dialog.dismiss();
            }
        });

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timerHours = newVal;
                if (timerMinutes == 0 && timerHours == 0) {
                    timerConfirmBtn.setEnabled(false);
                    timerConfirmBtn.setAlpha(0.5f);
                } else {
                    timerConfirmBtn.setEnabled(true);
                    timerConfirmBtn.setAlpha(1.0f);
                }
            }
        });

        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timerMinutes = newVal;
                if (timerMinutes == 0 && timerHours == 0) {
                    timerConfirmBtn.setAlpha(0.5f);
                    timerConfirmBtn.setEnabled(false);
                } else {
                    timerConfirmBtn.setEnabled(true);
                    timerConfirmBtn.setAlpha(1.0f);
                }

            }
        });


        dialog.create();
        dialog.show();
    }

    /**
     * Stores the user-stop code so the label no longer shows the reason for the previous automatic
     * stop.
     */
    private void resetLastTimeStopCode() {
        RecordingService.saveStopCode(RecordingService.STOP_SERVICE_BY_USER_CODE0,mContext);

    }

    /**
     * Splits the saved minutes: 135 gives 2 hours and 15 minutes, shown as "02:15:00" with the
     * timer-on icon. With the timer off, the text is the reason for the last stop from
     * getStopCodeString instead.
     */
    private void updateTimerUI() {
        boolean isSetTimer = readTimerFlag(mContext);
        int timerInMinutes = readTimerByMinutes(mContext);

        timerHours = timerInMinutes / 60;
        timerMinutes = timerInMinutes % 60;
        Log.d("myTimer","Hours " + String.valueOf(timerHours) + " Minutes " +String.valueOf(timerMinutes));

        // timer is not set: show the reason of the last stop
        if (isSetTimer == false) {
            int stopServiceCode = RecordingService.getStopCode(mContext);

            timer_msg.setText(getStopCodeString(stopServiceCode));

            timer_btn.setImageResource(R.drawable.ic_timer_off_24dp);

        }else{
            String hourString = (timerHours < 10 ? "0" : "") + String.valueOf(timerHours);
            String minString = (timerMinutes < 10 ? "0" : "") + String.valueOf(timerMinutes);
            timer_msg.setText(hourString + ":" + minString + ":" + "00");

            timer_btn.setImageResource(R.drawable.ic_timer_on_24dp);
        }

    }

    // Timer is saved in minutes
    public static void setTimer(Context context, int timerInMinutes, boolean isSet) {
        SharedPreferences timerPreferences = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = timerPreferences.edit();
        myEdit.putInt("timerByMinutes", timerInMinutes);
        myEdit.putBoolean("isSet", isSet);
        myEdit.commit();
    }

    /**
     * Returns 0 minutes when no timer has been saved.
     */
    public static int readTimerByMinutes(Context context) {
        int timerInMinutes = 0;
        SharedPreferences timerPreferences = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        timerInMinutes = timerPreferences.getInt("timerByMinutes",0);
        return timerInMinutes;
    }

    /**
     * Returns false when no timer has been saved.
     */
    public static boolean readTimerFlag(Context context) {
        boolean isSet = false;
        SharedPreferences timerPreferences = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        isSet = timerPreferences.getBoolean("isSet",false);
        return isSet;
    }

    /**
     * Changes only the on/off flag and keeps the saved minutes.
     */
    public static void setTimerFlag(Context context, boolean isSet) {
        SharedPreferences timerPreferences = context.getSharedPreferences("MyTimer", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = timerPreferences.edit();
        myEdit.putBoolean("isSet", isSet);
        myEdit.commit();
    }


    /**
     * Part of MainActivity.FragmentInterface; this fragment does nothing with the billing details
     * here and reads them from the activity in displayPurchasePrompt instead.
     */
    @Override
    public void updateBillingWhenReady(List<SkuDetails> mSkuDetailsList, BillingClient billingClient) {
    }
}
