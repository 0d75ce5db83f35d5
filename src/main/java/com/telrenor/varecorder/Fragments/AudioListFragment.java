/*
 * Shows the recordings of one folder, or the converted m4a files, as a newest-first list, and
 * plays a chosen file in a modal player dialog with a seek bar, previous and next buttons,
 * auto-play and an optional waveform. onViewCreated lists and sorts the files into allFiles and
 * hands them to the adapter. The adapter reports taps through onClickListener, which sets
 * fileToPlay and currentPosition before popUpDialogUISettings builds the dialog and calls
 * playAudio. The play, pause, stop and navigation methods all share one MediaPlayer, the isPlaying
 * flag, and a Handler runnable that moves the seek bar every 50 ms. Auto-play, waveform and the
 * last played file persist in one SharedPreferences file, and closing the dialog or pausing the
 * fragment releases the player.
 */
package com.telrenor.varecorder.Fragments;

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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.Adapters.AudioListAdapter;
import com.telrenor.varecorder.AppRater;
import com.telrenor.varecorder.AudioVisualizerView;
import com.telrenor.varecorder.PointerVisualizerView;
import com.telrenor.varecorder.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AudioListFragment extends Fragment implements AudioListAdapter.onItemListClick {

    /**
     * Files of the shown folder, sorted so index 0 is the most recently modified; currentPosition
     * indexes into it, and it stays null when the folder can't be listed.
     */
    private File[] allFiles;
    private AudioListAdapter audioListAdapter = null;
    private Dialog playerDialog;
    private TextView fileNameTxtView, fileLengthTxtView;
    private ImageView closeImageView;
    private RecyclerView audioList;
    /**
     * The player in use; playAudio releases it and makes a new one for each file, and
     * stopAndDismissDialogue sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * True from a successful start until a pause, stop or completion; the stop paths check it
     * before calling stop on the player.
     */
    private boolean isPlaying = false;
    /**
     * The file the dialog plays; it must be set before popUpDialogUISettings runs, because that
     * method reads its name and plays it.
     */
    private File fileToPlay = null;
    private ImageButton playBtn, rootFolder, previousBtn, nextBtn;
    private TextView fileCurrentProgress;
    private SeekBar seekBar;
    /**
     * Created on the first playAudio that gets past its start; it schedules updateSeekbar, and
     * every pause or stop removes that runnable from it.
     */
    private Handler seekbarHandler;
    private Runnable updateSeekbar;
    /**
     * Index into allFiles of fileToPlay; a higher index is an older file because of the
     * newest-first sort.
     */
    private int currentPosition = 0;
    private ConstraintLayout bannerRoot;
    private AdView adView, adViewRect;
    private CheckBox autoPlayCheckbox;
    private NavController navController;
    /**
     * "wav" lists the recordings of the current folder; any other value lists the m4a folder and
     * hides the wav-only features.
     */
    private String currentFormat = "wav";
    private Toolbar recordedFilesTool;
    /**
     * Chooses whether going back from the m4a list leads to the folder list or to the converter
     * list.
     */
    private boolean isFromFolderList = false;
    private String wavPath, m4aPath;
    /**
     * Set in onAttach; preference, folder and resource lookups go through it, and several UI
     * updates are skipped while it is null.
     */
    private Context mContext = null;
    /**
     * Label in the dialog that shows the waveform build progress received by broadcast.
     */
    private TextView creatingWave = null;
    private FrameLayout waveFormRootView;
    private AudioVisualizerView audioVisualizerView;
    private PointerVisualizerView pointerVisualizerView;
    private CheckBox waveFormCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the list options from the arguments before any view is built; missing keys keep
        // the defaults "wav" and false.
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("fileFormatString")){
                currentFormat = bundle.getString("fileFormatString");
            }

            if (bundle.containsKey("isFromFolderList")) {
                isFromFolderList = bundle.getBoolean("isFromFolderList");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the keep-screen-on flag on the activity window, which then stays on while that
        // window is visible.
        lockTheScreen((AppCompatActivity)getActivity());

        /*set menu*/
        if (recordedFilesTool != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(recordedFilesTool);
            // onViewCreated runs before this method, so the toolbar has already been found and
            // becomes the action bar; setHasOptionsMenu makes onCreateOptionsMenu run for it.
            setHasOptionsMenu(true);
        }

        /*handle the back button*/
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The wav list goes back to recording; the m4a list goes back to the screen it was
                // opened from, chosen by isFromFolderList.
                boolean stay = true;
                if (currentFormat.equals("wav")){
                    stay = false;
                }

                // navigate throws IllegalArgumentException when the action isn't valid from the
                // current destination; it is caught and ignored, so the press then does nothing.
                try {
                    if (stay) {
                        if (!isFromFolderList) {
                            navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                        } else {
                            navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                        }
                    } else {
                        navController.navigate(R.id.action_audioListFragment_to_recordFragment);
                    }
                }
                catch (IllegalArgumentException ex){
                }
            }
        };
        // Bound to the view lifecycle owner, so the callback is removed with the view and a
        // rebuilt view doesn't leave an older callback active.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(view);

        audioList = view.findViewById(R.id.audio_list_view);
        recordedFilesTool = view.findViewById(R.id.recorded_files_tool);

        // The home icon marks that back leads to the recording screen; the arrow marks a return to
        // a list.
        if (currentFormat.equals("wav")){
            recordedFilesTool.setNavigationIcon(R.drawable.ic_home_24dp);
        }else{
            recordedFilesTool.setNavigationIcon(R.drawable.ic_arrow_back);
        }

        adView = view.findViewById(R.id.adView);
        bannerRoot = view.findViewById(R.id.bannerRoot);

        // The wav folder is the current folder name, as read by FolderListFragment, under the
        // app's external files directory.
        File wavSpecificExternalStorageDirectory = new File(mContext.getExternalFilesDir(null), FolderListFragment.readTheCurrentFolder(mContext));
        wavPath = wavSpecificExternalStorageDirectory.toString();
        File m4aSpecificExternalStorageDirectory = null;

        // The m4a folder is used only when that check passes; otherwise it stays null and an m4a
        // list has no files to show.
        if (AudioListConverterFragment.getAppSpecificExternalStorageDirM4a(mContext)){
            m4aSpecificExternalStorageDirectory = new File(mContext.getExternalFilesDir(null), "m4a");
            m4aPath = m4aSpecificExternalStorageDirectory.toString();
        }

        if (currentFormat.equals("wav")){
            allFiles = wavSpecificExternalStorageDirectory.listFiles();
        } else if (m4aSpecificExternalStorageDirectory != null) {
            allFiles = m4aSpecificExternalStorageDirectory.listFiles();
        }

        /*if no files*/
        if (allFiles == null) {
            // Without a listing the adapter and title are never set, and allFiles stays null for
            // the methods that test it.
            return;
        }

        // Sorts newest first by comparing o2 before o1; modification times 100, 300 and 200 end up
        // in the order 300, 200, 100.
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });

        // The adapter is made only once and kept across rebuilt views, so it keeps the array it
        // was first given; updateAllFiles keeps allFiles in step with it.
        if (audioListAdapter == null){
            audioListAdapter = new AudioListAdapter(allFiles, this);
        }
        // Tells the list its size doesn't change with item content, so layout can skip
        // re-measuring it.
        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(audioListAdapter);
        // The title is the count in parentheses and the folder name; the default folder
        // "VARecorder" is replaced by a localized name, so 7 files there give "(7) " followed by
        // that name.
        if (currentFormat.equals("wav")) {
            String currentFolder = FolderListFragment.readTheCurrentFolder(mContext);

            if (currentFolder.equals("VARecorder")) {
                currentFolder = getString(R.string.app_default_folder);
            }
            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + currentFolder);
        }else{
            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + getString(R.string.converted_m4a_files));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate and onViewCreated, so mContext is set by the time they
        // read preferences and folders.
        mContext = context;
        Log.d("Fragment cycle", "mContext attched");
    }

    @Override
    public void updateFileNumber(int number) {
        // Called by the adapter with a new file count; rebuilds the toolbar title the same way
        // onViewCreated does.
        if (currentFormat.equals("wav")) {
            String currentFolder = FolderListFragment.readTheCurrentFolder(mContext);

            if (currentFolder.equals("VARecorder")) {
                currentFolder = getString(R.string.app_default_folder);
            }
            recordedFilesTool.setTitle("(" + String.valueOf(number) + ") " + currentFolder);
        }else{
            recordedFilesTool.setTitle("(" + String.valueOf(number) + ") " + getString(R.string.converted_m4a_files));
        }
    }

    @Override
    public void updateAllFiles(File[] filesUpdated) {
        // Takes the adapter's new array, so currentPosition, previous and next, and the
        // recent-file lookup index the same files the list shows.
        allFiles = filesUpdated;
    }

    @Override
    public void onClickListener(File file, int position, boolean autoplay) {
        fileToPlay = file;
        currentPosition = position;
        // With autoplay true only the file and index are stored and no dialog opens; otherwise the
        // dialog opens and plays the file.
        if (!autoplay) {
            popUpDialogUISettings();
        }
    }

    private void popUpDialogUISettings(){
        // Only one player dialog exists at a time; a tap while it shows only updates fileToPlay
        // and currentPosition.
        if (playerDialog != null) {
            return;
        }

        // Registered each time the dialog opens and unregistered in stopAndDismissDialogue, so
        // progress messages reach the label only while the dialog lives.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                mMessageReceiverCreatingWave, new IntentFilter("MsgCreatingWave"));

        playerDialog = new Dialog(requireContext());
        Objects.requireNonNull(playerDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touch outside and the back key can't close it; it closes only through
        // stopAndDismissDialogue, called by the close button and by onPause.
        playerDialog.setCanceledOnTouchOutside(false);
        playerDialog.setCancelable(false);
        playerDialog.setContentView(R.layout.fragment_play);

        // All views are looked up after setContentView; the fields keep these references after the
        // dialog is dismissed.
        audioVisualizerView = playerDialog.findViewById(R.id.visualizer_view);
        pointerVisualizerView = playerDialog.findViewById(R.id.pointer_visualizer_view);

        closeImageView = playerDialog.findViewById(R.id.close_image_view);
        fileCurrentProgress = playerDialog.findViewById(R.id.current_progress_text_view);
        fileLengthTxtView = playerDialog.findViewById(R.id.file_length_text_view);
        fileNameTxtView = playerDialog.findViewById(R.id.file_name_text_view);
        playBtn = playerDialog.findViewById(R.id.play_btn);
        autoPlayCheckbox = playerDialog.findViewById(R.id.auto_play_checkbox);
        seekBar = playerDialog.findViewById(R.id.seekBar);
        adViewRect = playerDialog.findViewById(R.id.adViewRect);
        creatingWave = playerDialog.findViewById(R.id.creatingWave);
        previousBtn = playerDialog.findViewById(R.id.previousButton);
        nextBtn = playerDialog.findViewById(R.id.nextButton);
        waveFormCheckbox = playerDialog.findViewById(R.id.waveformCheckbox);
        waveFormRootView = playerDialog.findViewById(R.id.root_view);

        // For wav without a purchase the waveform is forced off and false is saved; with a
        // purchase the saved choice, default true, decides visibility. m4a never shows the
        // waveform or its checkbox.
        if (currentFormat.equals("wav")) {
            if (!MainActivity.readPurchaseStatus(mContext)){
                waveFormCheckbox.setChecked(false);
                saveWaveFormEnable(false);
                waveFormRootView.setVisibility(View.GONE);
            }else {
                boolean isWaveFormEnabled = readWaveFormEnable();
                waveFormCheckbox.setChecked(isWaveFormEnabled);
                if (isWaveFormEnabled) {
                    waveFormRootView.setVisibility(View.VISIBLE);
                }else{
                    waveFormRootView.setVisibility(View.GONE);
                }
            }
        }else{
            waveFormRootView.setVisibility(View.GONE);
            waveFormCheckbox.setVisibility(View.GONE);
        }

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled and dimmed for 500 ms so repeated taps don't run the close twice; the
                // delayed restore checks the field for null first.
                closeImageView.setEnabled(false);
                closeImageView.setAlpha(0.5f);
                closeImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (closeImageView != null) {
                            closeImageView.setEnabled(true);
                            closeImageView.setAlpha(1.0f);
                        }
                    }
                }, 500);
                stopAndDismissDialogue();

                // Hands the context to AppRater each time the dialog is closed through this
                // button.
                AppRater.app_launched(mContext);
            }
        });

        waveFormCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a purchase a tap only shows the purchase prompt and undoes the check, so
                // nothing is saved.
                if (!MainActivity.readPurchaseStatus(mContext)){
                    displayPurchasePrompt();
                    if (waveFormCheckbox.isChecked()) {
                        waveFormCheckbox.setChecked(false);
                    }
                }else {
                    saveWaveFormEnable(waveFormCheckbox.isChecked());
                    if (waveFormCheckbox.isChecked()) {
                        // Made visible before updateVisualizer runs, because each visualizer
                        // helper acts only while the container is visible.
                        waveFormRootView.setVisibility(View.VISIBLE);
                        if (fileToPlay != null) {
                            clearPointerWhenStopped();
                            updateVisualizer(fileToPlay);
                        }
                    } else {
                        // Stopped before hiding: stopVisualizer checks visibility and would do
                        // nothing once the container is gone.
                        stopVisualizer();
                        waveFormRootView.setVisibility(View.GONE);
                    }
                }
            }
        });

        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled and dimmed for 200 ms so quick taps don't start several files in a row.
                previousBtn.setEnabled(false);
                previousBtn.setAlpha(0.5f);
                previousBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (previousBtn != null) {
                            previousBtn.setEnabled(true);
                            previousBtn.setAlpha(1.0f);
                        }
                    }
                }, 200);
                // previousFileToPlay moves to a higher index, which is an older file in the
                // newest-first list.
                previousFileToPlay();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextBtn.setEnabled(false);
                nextBtn.setAlpha(0.5f);
                nextBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (nextBtn != null) {
                            nextBtn.setEnabled(true);
                            nextBtn.setAlpha(1.0f);
                        }
                    }
                }, 200);
                // nextFileToPlay moves to a lower index, which is a newer file.
                nextFileToPlay();
            }
        });

        // The saved auto-play choice is applied only for wav; for m4a the checkbox keeps its
        // layout state and clicks aren't saved, yet autoStopAudio still reads it.
        boolean autoPlay = readAutoPlay();

        if (currentFormat.equals("wav")) {
            autoPlayCheckbox.setChecked(autoPlay);
        }

        autoPlayCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFormat.equals("wav")) {
                    saveAutoPlay(autoPlayCheckbox.isChecked());
                }
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pause keeps the player's position; resume restarts from the start of the file
                // only when the bar shows zero.
                if (isPlaying){
                    // pause audio
                    pauseAudio();
                }else{
                    if (fileToPlay != null) {
                        // resume audio
                        resumeAudio();
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code come from the seek runnable, so only the time text follows
                // the player; a user drag seeks the player and moves the pointer, e.g. progress
                // 30000 of 120000 ms gives 0.25.
                if (!fromUser){
                    int currentTime = mediaPlayer.getCurrentPosition();
                    fileCurrentProgress.setText(msTohhmmss(currentTime));
                }else{
                    mediaPlayer.seekTo(progress);
                    float totalDuration = mediaPlayer.getDuration();
                    float percent = totalDuration >= 0 ? progress / totalDuration : 0;
                    updatePlayerProgress(percent);
                    fileCurrentProgress.setText(msTohhmmss(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null){
                    // A player stopped at the end of a track can't seek, so the file is opened
                    // again and paused, as resumeAudio does for a bar at zero.
                    if (!isPlaying && seekBar.getProgress() == 0) {
                        playAudio(fileToPlay);
                    }
                    pauseAudio();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's max is the duration in ms, so its progress is the time to seek to
                // before resuming.
                int progress = seekBar.getProgress();
                if (mediaPlayer != null){
                    mediaPlayer.seekTo(progress);
                    resumeAudio();
                }
            }
        });

        playerDialog.create();
        playerDialog.show();

        // fileToPlay must be non-null here; the name shows and the time reads zero before playback
        // starts.
        fileNameTxtView.setText(fileToPlay.getName());
        fileCurrentProgress.setText("00:00:00");
        // The list's banner hides while the dialog shows; the dialog's own ad loads only without a
        // purchase.
        adView.setVisibility(View.GONE);
        if (!MainActivity.readPurchaseStatus(mContext)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewRect.loadAd(adRequest);
        }else{
            adViewRect.setVisibility(View.GONE);
        }
        // stop any kind of audio from playing of any
        if (isPlaying) {
            stopAudio();
        }

        // Playback starts before the waveform; only wav paths are saved as the recent file, which
        // the playRecentRecording menu item reads back.
        playAudio(fileToPlay);
        updateVisualizer(fileToPlay);
        if (currentFormat.equals("wav")) {
            saveTheRecentFile(fileToPlay.toString());
        }
    }

    private void highlightOldRow(int fileposition){
        // Marks the row in the adapter, then posts the scroll so it runs on the list's message
        // queue after this call returns.
        audioListAdapter.notifyHighlightIndex(fileposition);
        audioList.post(new Runnable() {
            @Override
            public void run() {
                audioList.smoothScrollToPosition(fileposition);
            }
        });
    }

    /**
     * Releases the player, stops the seek runnable, unregisters the receiver and dismisses the
     * dialog, leaving playerDialog null so the next tap can build a new one.
     */
    private void stopAndDismissDialogue(){
        // release mediaplayer
        if (mediaPlayer != null) {
            if (isPlaying) {
                // stop is called only while playing; release follows in both cases and the field
                // is cleared so no later call uses the released player.
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            seekbarHandler.removeCallbacks(updateSeekbar);
        }

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiverCreatingWave);
        // Runs before the dialog goes away, while the waveform container still counts as visible.
        stopVisualizer();

        adViewRect = null;

        // dismiss the dialogue
        if (playerDialog != null) {
            playerDialog.dismiss();
        }
        playerDialog = null;

        /*show the adView*/
        if (!MainActivity.readPurchaseStatus(mContext)) {
            // With the dialog gone the list banner shows again and loads a new ad, unless a
            // purchase removes it.
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Every pause closes the dialog, so coming back shows the list without the player.
        super.onPause();
        // stop any kind of audio from playing and close the player
        stopAndDismissDialogue();
    }

    private void pauseAudio(){
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            isPlaying = false;
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            // Removing the runnable freezes the bar, time text and pointer at the paused position.
            seekbarHandler.removeCallbacks(updateSeekbar);
        }
    }

    private void resumeAudio(){
        // Zero progress means the player was stopped and reset, and a stopped MediaPlayer must be
        // prepared again before start, so playAudio opens the file anew.
        if (Math.abs(seekBar.getProgress()) == 0){
            playAudio(fileToPlay);
        }else {
            mediaPlayer.start();
            isPlaying = true;
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_pause_btn, null));
            // A fresh runnable is made and posted at once; it then repeats every 50 ms.
            updateRunnable();
            seekbarHandler.postDelayed(updateSeekbar, 0);
        }
    }

    private void updateNextFileToPlay(){
        // Moves one step toward newer files, e.g. from position 3 to 2 so allFiles[2] is chosen;
        // at 0 it stays on the newest file and shows the last-reached toast. It only picks the
        // file; callers play it.
        if (currentPosition > 0){
            --currentPosition;
            fileToPlay = allFiles[currentPosition];
            // Highlights and scrolls to the new row so the list follows the player.
            audioListAdapter.renderNextRow(currentPosition);
            audioList.smoothScrollToPosition(currentPosition);
        }else {
            fileToPlay = allFiles[0];
            Toast.makeText(mContext, getString(R.string.reached_last), Toast.LENGTH_SHORT).show();
        }

        if (currentFormat.equals("wav")) {
            saveTheRecentFile(fileToPlay.toString());
        }
    }

    private void previousFileToPlay(){
        // With one file there is nothing to move to, so the toast shows and the current playback
        // is left running.
        if (allFiles != null && allFiles.length <= 1) {
            Toast.makeText(mContext, getString(R.string.reached_first), Toast.LENGTH_SHORT).show();
            return;
        }

        // Stopped before switching so the old player, bar, text and pointer are reset.
        manualStop();
        // Moves toward older files; with 5 files at position 4 it stays on allFiles[4], shows the
        // first-reached toast and plays that file again.
        if (currentPosition < allFiles.length - 1){
            ++currentPosition;
            fileToPlay = allFiles[currentPosition];
            audioListAdapter.renderNextRow(currentPosition);
            audioList.smoothScrollToPosition(currentPosition);
        }else {
            fileToPlay = allFiles[allFiles.length - 1];
            Toast.makeText(mContext, getString(R.string.reached_first), Toast.LENGTH_SHORT).show();
        }

        if (currentFormat.equals("wav")) {
            saveTheRecentFile(fileToPlay.toString());
        }
        playAudio(fileToPlay);
        updateVisualizer(fileToPlay);
    }

    private void nextFileToPlay(){
        // Same single-file rule as previousFileToPlay.
        if (allFiles != null && allFiles.length <= 1) {
            Toast.makeText(mContext, getString(R.string.reached_last), Toast.LENGTH_SHORT).show();
            return;
        }

        manualStop();
        // The step runs for any index from 0 up; at 0 updateNextFileToPlay keeps the newest file,
        // which then plays again from the start.
        if (currentPosition >= 0){
            updateNextFileToPlay();
            playAudio(fileToPlay);
            updateVisualizer(fileToPlay);
        }
    }

    private void autoStopAudio(){
        // Called by the completion listener when a file plays to its end.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // The UI reset and auto-play are skipped when the fragment has no context.
        if (mContext != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            seekBar.setProgress(0);
            fileCurrentProgress.setText("00:00:00");
            seekbarHandler.removeCallbacks(updateSeekbar);

            // Auto-play moves one step toward newer files only while one exists; at position 0
            // playback just ends. At position 2, for example, the file at index 1 starts next.
            if (autoPlayCheckbox.isChecked() && currentPosition > 0) {
                // Briefly blocks previous and next so a tap can't race the automatic switch.
                breakNextPreviousBtns();

                // play next song
                updateNextFileToPlay();
                playAudio(fileToPlay);
                updateVisualizer(fileToPlay);
            }
        }

        // Runs after any next file has started; the seek runnable then draws the pointer again.
        clearPointerWhenStopped();
    }

    private void stopAudio(){
        // Stops without releasing the player and resets the button, bar, time text, pointer and
        // waveform; used before leaving the screen or reopening a file.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (mContext != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            seekBar.setProgress(0);
            fileCurrentProgress.setText("00:00:00");
            seekbarHandler.removeCallbacks(updateSeekbar);
        }

        clearPointerWhenStopped();
        stopVisualizer();
    }

    private void manualStop(){
        // Used by previous and next before switching files; its steps match stopAudio.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (mContext != null) {
            playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_play_btn, null));
            seekBar.setProgress(0);
            fileCurrentProgress.setText("00:00:00");
            seekbarHandler.removeCallbacks(updateSeekbar);
        }

        clearPointerWhenStopped();
        stopVisualizer();
    }

    private void breakNextPreviousBtns(){
        // Disables both buttons for 200 ms; unlike the click handlers it leaves their alpha
        // unchanged.
        nextBtn.setEnabled(false);
        previousBtn.setEnabled(false);

        nextBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nextBtn != null) {
                    nextBtn.setEnabled(true);
                }
            }
        }, 200);

        previousBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previousBtn != null) {
                    previousBtn.setEnabled(true);
                }
            }
        }, 200);
    }

    private void refreshPreviousNextBtnsStatus(){
        // Sets the button states from the index: a single file disables both; index 0 disables
        // next and leaves previous unchanged; any other index enables next and disables previous
        // only at the last index, e.g. index 2 of 3 files.
        if (allFiles == null){
            return;
        }

        if (currentPosition == 0 && allFiles.length == 1) {
            previousBtn.setEnabled(false);
            nextBtn.setEnabled(false);
        }else{
            if (currentPosition == 0) {
                nextBtn.setEnabled(false);
            }else {
                nextBtn.setEnabled(true);
                if (currentPosition == allFiles.length - 1) {
                    previousBtn.setEnabled(false);
                }else {
                    previousBtn.setEnabled(true);
                }
            }
        }
    }

    private void playAudio(File file){
        //set up media player
        if (mediaPlayer != null){
            // The earlier player is released first so only one player holds the audio resources.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        try{
            // prepare works synchronously, so start runs on a ready player and getDuration below
            // returns the file's length.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch (IOException e){
            // A file that can't be opened is not shown as playing.
            e.printStackTrace();
            return;
        }

        isPlaying = true;
        // Set only after a successful start; each file that plays to its end calls autoStopAudio.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                autoStopAudio();
            }
        });

        // Without a context the file plays but the dialog views aren't touched.
        if (mContext == null) {
            return;
        }

        // update UI settings
        playBtn.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ic_pause_btn, null));
        fileNameTxtView.setText(file.getName());
        fileLengthTxtView.setText(msTohhmmss(mediaPlayer.getDuration()));
        // The max is the duration in ms, so bar progress and player position share one unit.
        seekBar.setMax(mediaPlayer.getDuration());
        // The handler is made once on this thread's looper; a later file only drops the earlier
        // file's pending runnable.
        if (seekbarHandler != null) {
            seekbarHandler.removeCallbacks(updateSeekbar);
        } else {
            seekbarHandler = new Handler();
        }

        updateRunnable();
        seekbarHandler.postDelayed(updateSeekbar, 0);
    }

    // This method converts the miliseconds into time format
    private String msTohhmmss(long ms){
        // Splits ms into whole hours, minutes and seconds, each padded to two digits; 3723000 ms
        // gives 1 h, 2 min and 3 s, so "01:02:03". Hours from 100 up print with three digits.
        String hh=""+(int) (ms / (1000 * 60 * 60));
        String mm=""+(int) ((ms-(Integer.parseInt(hh)*1000*60*60))/(1000*60));
        String ss=""+(int)(ms-((Integer.parseInt(hh)*1000*60*60))-(Integer.parseInt(mm)*1000*60))/(1000);
        if (Integer.parseInt(hh) < 10){
            hh = "0" + hh;
        }
        if (Integer.parseInt(mm) < 10){
            mm = "0" + mm;
        }
        if (Integer.parseInt(ss) < 10){
            ss = "0" + ss;
        }
        return hh+":"+mm+":"+ss;
    }

    private void updateRunnable(){
        updateSeekbar = new Runnable() {
            @Override
            public void run() {
                // The runnable stops rescheduling once the player has been released and set to
                // null.
                if (mediaPlayer == null) {
                    return;
                }

                if (mContext == null) {
                    return;
                }

                // This local currentPosition is the playback time in ms and hides the field
                // holding the list index.
                long currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int)currentPosition);
                float totalDuration = mediaPlayer.getDuration();
                // Fraction played for the pointer; 2500 of 10000 ms gives 0.25, and a negative
                // duration gives 0.
                float percent = totalDuration >= 0 ? currentPosition / totalDuration : 0;
                updatePlayerProgress(percent);
                // Reschedules itself every 50 ms until a pause or stop removes it from the
                // handler.
                seekbarHandler.postDelayed(this, 50);
                fileCurrentProgress.setText(msTohhmmss(currentPosition));
            }
        };
    }

    /**
     * Returns an array the size of the file whose first 44 entries stay zero; the file's bytes
     * from its start go into the rest. Open or read errors are printed and the array is returned
     * as it stands.
     */
    public byte[] fileToBytes(File file) {
        // Get the size of the file
        int size = (int) file.length();
        // Create a byte array
        byte[] bytes = new byte[size];
        // In try-catch construct to take care of Exceptions
        try {
            // Create a buffered input stream
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            // Read in the bytes, leaving the first 44 bytes of the array empty
            int offset = 44;

            // One read call fills at most bytes.length minus 44 entries; for a 1000-byte file,
            // positions 44 to 999 receive the file's first 956 bytes.
            buf.read(bytes, offset, bytes.length-offset);
            // Close the input stream
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public void updateVisualizer(File file) {
        // Draws the waveform for the file only while the container exists and is visible; with it
        // hidden the call does nothing.
        if (waveFormRootView != null && waveFormRootView.getVisibility() == View.VISIBLE) {
            audioVisualizerView.updateVisualizer(file);
        }
    }

    public void stopVisualizer() {
        // Same visibility guard, so a hidden waveform is not stopped; callers stop it before
        // hiding it.
        if (waveFormRootView != null && waveFormRootView.getVisibility() == View.VISIBLE) {
            audioVisualizerView.stopVisualizer();
        }
    }

    public void updatePlayerProgress(float progress) {
        // Moves the pointer to the played fraction given by the seek runnable or by a drag, under
        // the same visibility guard.
        if (waveFormRootView != null && waveFormRootView.getVisibility() == View.VISIBLE) {
            pointerVisualizerView.updatePlayerPercent(progress);
        }
    }

    public void clearPointerWhenStopped(){
        // Clears the pointer after a stop, under the same visibility guard.
        if (waveFormRootView != null && waveFormRootView.getVisibility() == View.VISIBLE) {
            pointerVisualizerView.clearPointer();
        }
    }

    private BroadcastReceiver mMessageReceiverCreatingWave = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The int extra is the waveform build progress; a missing extra reads as 0 and shows
            // the label at 0%.
            int createWaveMessage = intent.getIntExtra("msgCreatingWave", 0);
            Log.d("myVisualizer", String.valueOf(createWaveMessage));
            if (playerDialog!= null && creatingWave != null) {
                // 99 or more hides the label; below that it shows the progress string followed by
                // the number, e.g. 42 appends "42%".
                if (createWaveMessage >= 99) {
                    creatingWave.setVisibility(View.GONE);
                }else{
                    creatingWave.setVisibility(View.VISIBLE);
                    String msg = getString(R.string.msg_creating_wave);
                    msg = msg + String.valueOf(createWaveMessage) + "%";
                    creatingWave.setText(msg);
                }
            }
        }
    };

    @Override
    public void onStop() {
        // Runs after onPause, which has already released any player, so this stops only a player
        // still marked as playing.
        super.onStop();
        // stop any kind of audio from playing
        if (isPlaying) {
            stopAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /*if the playdialog is not showing*/
        if (playerDialog == null) {
            // The banner is reloaded only when no player dialog exists, since the dialog hides it
            // while open.
            if (!MainActivity.readPurchaseStatus(mContext)) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }else{
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // wav and m4a lists inflate different menus; the wav-only items still check the format
        // again in onOptionsItemSelected.
        if (currentFormat.equals("wav")) {
            inflater.inflate(R.menu.main_menu, menu);
        }else{
            inflater.inflate(R.menu.main_converter_list_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){

            // Home mirrors the back callback: wav goes to recording, m4a to the screen it came
            // from.
            case android.R.id.home :
                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }
                try {
                    if (currentFormat.equals("wav")) {
                        navController.navigate(R.id.action_audioListFragment_to_recordFragment);
                    } else {
                        if (!isFromFolderList) {
                            navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                        } else {
                            navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                        }
                    }
                }
                catch (IllegalArgumentException ex){
                }

                return true;

            case R.id.playRecentRecording :
                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }

                // The saved path must match a listed file exactly and still exist on disk;
                // otherwise a dialog reports it as missing from this folder.
                String recentFilePath = readTheLastFilePath();
                int index = currentFileIndex(recentFilePath);
                if (index < 0) {
                    showDialogueRecentNotExist(recentFilePath);
                }else{
                    // currentPosition and fileToPlay are set before the dialog opens because
                    // popUpDialogUISettings plays fileToPlay.
                    currentPosition = index;
                    fileToPlay = new File(recentFilePath);
                    if (!fileToPlay.exists()) {
                        showDialogueRecentNotExist(recentFilePath);
                    }else {
                        popUpDialogUISettings();
                        audioList.smoothScrollToPosition(index);
                        audioListAdapter.renderNextRow(index);
                    }
                }

                return true;

            // Folder, converter and merge apply only to wav; for m4a the tap is consumed and
            // nothing happens.
            case R.id.rootFolder :

                if (!currentFormat.equals("wav")) {
                    return true;
                }

                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }

                try {
                    navController.navigate(R.id.action_audioListFragment_to_folderListFragment);
                }
                catch (IllegalArgumentException ex){
                }

                return true;

            case R.id.filesConverter :

                if (!currentFormat.equals("wav")) {
                    return true;
                }

                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }

                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListConverterFragment);
                }
                catch (IllegalArgumentException ex){
                }

                return true;

            case R.id.mergeMultipleFiles :

                if (!currentFormat.equals("wav")) {
                    return true;
                }

                // Merge is for purchased users only; others get the purchase prompt and no
                // navigation.
                if (!MainActivity.readPurchaseStatus(mContext)) {
                    displayPurchasePrompt();
                    return true;
                }

                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }

                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListMergeFragment);
                }
                catch (IllegalArgumentException ex){
                }

                return true;

            case R.id.shareMultipleFiles :
                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }
                // The target screen receives the format so it lists the same kind of files.
                Bundle bundle = new Bundle();
                bundle.putString("fileFormatString", currentFormat);

                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListShareFragment, bundle);
                }
                catch (IllegalArgumentException ex){
                }
                return true;

            case R.id.deleteMultiples :
                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }
                Bundle bundle2 = new Bundle();
                bundle2.putString("fileFormatString", currentFormat);

                try {
                    navController.navigate(R.id.action_audioListFragment_to_audioListEditFragment,bundle2);
                }
                catch (IllegalArgumentException ex){
                }

                return true;

            case R.id.deleteAll:
                // stop any kind of audio from playing
                if (isPlaying) {
                    stopAudio();
                }

                // An empty or unread list gets only a toast, not the confirmation dialog.
                if (allFiles == null || allFiles.length == 0) {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.no_files_delete), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return true;
                }

                // A confirmation dialog asks first; nothing is cleared until yes is chosen.
                deleteAllfiles();
                return true;

            case R.id.filesPath :
                // Shows the folder of the list on screen.
                displayFilesPathInfo();
                return true;

            default:return super.onOptionsItemSelected(item);
        }
    }

    private void deleteAllfiles() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.delete_confirm))
                .setMessage(getString(R.string.sure_to_delete_all))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On yes the adapter clears its list, allFiles becomes empty so navigation
                        // and the recent lookup find nothing, and the title shows a count of 0.
                        audioListAdapter.updateClearAll();
                        allFiles = new File[0];
                        if (currentFormat.equals("wav")) {
                            String currentFolder = FolderListFragment.readTheCurrentFolder(mContext);

                            if (currentFolder.equals("VARecorder")){
                                currentFolder = getString(R.string.app_default_folder);
                            }

                            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + currentFolder);
                        }else {
                            recordedFilesTool.setTitle("(" + String.valueOf(allFiles.length) + ") " + getString(R.string.converted_m4a_files));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    // No only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
    }

    private void displayFilesPathInfo(){
        String FilePath;
        if (getContext() == null) {
            return;
        }

        // Picks the folder of the current list and appends a period after the path for the
        // message.
        if (currentFormat.equals("wav")) {
            FilePath = wavPath + ".";
        }else{
            FilePath = m4aPath + ".";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.files_path))
                .setMessage(getString(R.string.external_directory) + FilePath)
                .setPositiveButton(getString(R.string.ok), null).create();
        alertDialog.show();
    }

    private void showDialogueRecentNotExist(String recentPath){
        String messageErrorA = getString(R.string.file_not_exist);
        String messageErrorB;

        // A null path shows the generic missing message; otherwise the file name and a note that
        // it isn't in this folder.
        if (recentPath == null) {
            messageErrorB = messageErrorA;
        }else {
            messageErrorB = new File(recentPath).getName() + "\n" + getString(R.string.not_in_this_folder);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.file_not_exist))
                .setMessage(messageErrorB)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the ad view references when the fragment is destroyed.
        adView = null;
        adViewRect = null;
    }

    public static void lockTheScreen(AppCompatActivity a){
        // Static and given the activity; ORs the keep-screen-on flag into the window's current
        // flags, leaving other flags as they are, and writes the attributes back.
        WindowManager.LayoutParams params = a.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        a.getWindow().setAttributes(params);
    }

    private void displayPurchasePrompt(){
        // Buy starts the billing flow for the first SKU details held by MainActivity; with none
        // loaded the tap only closes the dialog. The host activity must be MainActivity for the
        // cast to work.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details))
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        MainActivity mainActivity = (MainActivity) getActivity();
                        List<SkuDetails> skuDetailsList = mainActivity.mySkuDetailsList;
                        BillingClient billingClient = mainActivity.billingClient;

                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(mainActivity, flowParams);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
    }

    private void saveTheRecentFile(String filePath){
        // All preferences live in "MySharedPref"; commit writes synchronously and its result is
        // ignored.
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("recentFilePath", filePath);
        editor.commit();
    }

    private String readTheLastFilePath(){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // Null when nothing was saved yet, which playRecentRecording treats as a file not found.
        String recentPath = sharedPref.getString("recentFilePath", null);
        return recentPath;
    }

    private void saveAutoPlay(boolean isAutoPlay){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isAutoPlay", isAutoPlay);
        editor.commit();
    }

    private boolean readAutoPlay(){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // Auto-play is off until the user turns it on.
        boolean isAutoPlay = sharedPref.getBoolean("isAutoPlay", false);
        return isAutoPlay;
    }

    private void saveWaveFormEnable(boolean isEnabled){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("waveFormEnable", isEnabled);
        editor.commit();
    }

    private boolean readWaveFormEnable(){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // Defaults to true, so a purchased user sees the waveform until turning it off.
        boolean isWaveFormEnable = sharedPref.getBoolean("waveFormEnable", true);
        return isWaveFormEnable;
    }

    /**
     * Returns the index of the exact path string in allFiles, or -1 for a null or unlisted path,
     * or when the folder could not be listed.
     */
    private int currentFileIndex(String filePath){
        int index = 0;
        boolean isFileIsPresentInList = false;

        if (filePath == null || allFiles == null){
            return -1;
        }

        for (File file : allFiles) {
            // Compares full path strings, so a recent file from another folder never matches; a
            // match on the third file returns 2.
            if (file.toString().equals(filePath)){
                isFileIsPresentInList = true;
                break;
            }
            ++index;
        }

        if (isFileIsPresentInList){
            return index;
        }
        return -1;
    }
}
