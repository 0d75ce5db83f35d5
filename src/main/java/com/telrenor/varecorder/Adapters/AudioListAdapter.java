/*
 * Displays a list of recording files in a RecyclerView: each row shows a label cut from the file
 * name, its size, a time string chosen by the file suffix, and a duration read with
 * MediaMetadataRetriever. A single highlighted row is tracked in selectedArray, which row clicks,
 * options clicks and the public highlight methods each clear and refill before rebinding rows. The
 * options button opens a popup menu that renames (quick label or typed label), deletes after
 * confirmation, or shares a file through FileProvider. Changes to the file array are reported back
 * through the onItemListClick callback. adapterContext is captured in onCreateViewHolder, so
 * binding, dialogs and renames need a holder to have been created first.
 */
package com.telrenor.varecorder.Adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.varecorder.Fragments.SettingsFragment;
import com.telrenor.varecorder.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter over a File array; rows are bound by array index, so every rename or delete replaces or
 * rebuilds allFiles and then notifies the affected positions.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder>{

    // list item: filename, duration, createdTime, file size

    private File[] allFiles;
    /**
     * Receiver for row clicks, options clicks and file list changes; it is called after deletions
     * and clear-all with the new array.
     */
    private onItemListClick onItemListClick;
    /**
     * Stays null until the first onCreateViewHolder call, which is where it is set from the
     * parent's context.
     */
    private Context adapterContext;

    /**
     * Maps row position to highlighted; the adapter's own handlers always clear it before putting
     * one position, so at most one entry is true after them.
     */
    public final SparseBooleanArray selectedArray = new SparseBooleanArray();

    /**
     * The quick-label counter wraps here: after index 99999 is used, 0 is stored as the next
     * index.
     */
    private final int MAX_INDEX_NUMBER = 99999;

    /**
     * Length of the default name tail "yyyy_MM_dd__HH_mm_ss" plus a four-character suffix: 20 + 4
     * = 24, as matched by checkStringPattern.
     */
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;


    /**
     * Keeps the caller's array as the list source; later deletions and clear-all replace this
     * field with a new array.
     */
    public AudioListAdapter(File[] allFiles, onItemListClick onItemListClick) {
        this.allFiles = allFiles;
        this.onItemListClick = onItemListClick;
    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_list_item,parent,false);
        // Captured here because binding, dialogs and the static SettingsFragment calls all need a
        // Context.
        adapterContext=parent.getContext();
        return new AudioViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {


        String absFilePath = allFiles[position].getAbsolutePath();

        File audioFile = new File(absFilePath);
        // Whole kilobytes by integer division, e.g. 1536 bytes gives 1; size() turns this into the
        // KB or MB text.
        int ElementFileSize = Integer.parseInt(String.valueOf(audioFile.length()/1024));

        String fileName = allFiles[position].getName();

        holder.list_title.setText(getFileLabel(fileName));

        holder.list_file_size.setText(size(ElementFileSize));

        // Both branches set a background because a recycled view would otherwise keep the
        // highlight of the row it showed before.
        if (selectedArray.get(position)) {
            holder.itemView.findViewById(R.id.item_root_layout).setBackground(adapterContext.getDrawable(R.drawable.border));
        } else {
            holder.itemView.findViewById(R.id.item_root_layout).setBackground(adapterContext.getDrawable(R.color.colorPrimaryDark));
        }

        Uri uri = Uri.parse(absFilePath);
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        // the displayed time depends on the file format
        if (retrieveFilenameSuffixes(fileName).equals(".aac")) {
            // For .aac the text after the last "-" without its suffix is shown, e.g.
            // "rec-20210305.aac" shows "20210305".
            holder.list_time.setText(retrieveFilenameWithoutSuffixes(fileName));
        }else if (retrieveFilenameSuffixes(fileName).equals(".wav")) {
            // For .wav the time is parsed from the default name tail, or "unknown" if the name
            // lacks it.
            holder.list_time.setText(filterDateTime(fileName));
        }
        else if (retrieveFilenameSuffixes(fileName).equals(".m4a")) {
            // For .m4a the file's last-modified time is shown instead of anything from the name.
            try {
                Date lastModify = new Date(audioFile.lastModified());

                SimpleDateFormat refDateFormat = new SimpleDateFormat("yyyy_MM_dd, HH:mm:ss",Locale.US);
                String displayDate = refDateFormat.format(lastModify);

                holder.list_time.setText(displayDate);

            }catch (Exception ex){
                holder.list_time.setText(adapterContext.getString(R.string.unknown));
            }
        }

        // An empty file is marked corrupted before the retriever is opened, and binding ends here.
        if (audioFile.length() == 0) {
            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
            return;
        }
        if (uri != null){
            try {
                // If the source can't be opened, the duration shows "unknown" and binding stops.
                metadataRetriever.setDataSource(adapterContext, uri);
            }catch (Exception ex){
                holder.list_duration.setText(adapterContext.getString(R.string.unknown));
                return;
            }

            String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                // Duration in milliseconds as reported by the retriever's metadata.
                int millis = Integer.parseInt(durationStr);

                try {
                    metadataRetriever.release(); // release the retriever once the duration is read
                } catch (IOException ex) {
                    Log.w("List", "release failed", ex);
                }
                // Example: 3725000 ms gives 1 hour, 62 % 60 = 2 minutes, 3725 % 60 = 5 seconds,
                // shown as "01:02:05".
                String duration_formatted = String.format("%02d:%02d:%02d"
                        ,TimeUnit.MILLISECONDS.toHours(millis), // hour
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), // minute
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1) // second
                );
                holder.list_duration.setText(duration_formatted);
            }else {
                // A readable file with no duration entry is treated as corrupted.
                holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
            }
            return;
        }else {
            holder.list_duration.setText(adapterContext.getString(R.string.unknown));
        }
    }


    // parses yyyyMMdd'T'HHmmss into yyyy-MM-dd,HH:mm:ss;
    // falls back to parsing yyyy MM dd into yyyy-MM-dd
    public static String formatMediaDate(String mediaCreateDate){

        // Example: "20210305T142207" becomes "2021-03-05,14:22:07"; "2021 03 05" fails here and
        // becomes "2021-03-05" in the fallback.
        try {
            Date parse = new SimpleDateFormat("yyyyMMdd'T'HHmmss",Locale.US).parse(mediaCreateDate);
            SimpleDateFormat refDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss",Locale.US);
            return refDateFormat.format(parse);
        }catch (Exception ex){
            Log.w("List", "error parsing date: " , ex);
            try {
                Date parse = new SimpleDateFormat("yyyy MM dd",Locale.US).parse(mediaCreateDate);
                SimpleDateFormat refDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
                return refDateFormat.format(parse);
            }catch (Exception e){
                Log.e("List", "error parsing date: " , e);
            }
        }
        // Reached only when both formats fail to parse; callers get an empty string, not an
        // exception.
        return "";
    }

    @Override
    public int getItemCount() {
        return allFiles.length;
    }

    /**
     * Moves the highlight to index and rebinds every row so the old highlight is cleared too.
     */
    public void notifyHighlightIndex (int index) {
        selectedArray.clear();
        selectedArray.put(index, true);

        notifyDataSetChanged();
    }

//    interface methods
    public interface onItemListClick{

        /**
         * Receives the array that remains after a single delete or a clear-all.
         */
        void updateAllFiles(File[] file); // delete 1 and return current list

        /**
         * Receives the count of files left after a confirmed delete.
         */
        void updateFileNumber(int file); // update file num

        /**
         * isOptionClick is true when the row's options button was pressed and false for a plain
         * row click.
         */
        void onClickListener(File file,int position, boolean isOptionClick);
    }

    // set onClickListener here!
    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private long mLastClickTime = 0L;
        private TextView list_title, list_file_size, list_time, list_duration;
        private ImageView play_img;

        // sub menu
        private ImageButton item_sub_menu;

        /**
         * Looks up the row's views once, then wires the options button to the highlight update and
         * popup menu, and the whole row to onClick.
         */
        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);

            // calling find view by id
            list_title = itemView.findViewById(R.id.list_title);
            list_file_size = itemView.findViewById(R.id.list_file_size);
            list_time = itemView.findViewById(R.id.list_time);
            list_duration = itemView.findViewById(R.id.list_duration);

            play_img = itemView.findViewById(R.id.imagePlay);

            item_sub_menu = itemView.findViewById(R.id.item_options_btn);

            item_sub_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // row position
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while the row is not bound to an adapter index, for
                    // example during removal, so the click is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onItemListClick.onClickListener(allFiles[position], position, true);

                    // The previously highlighted index is found first so only the old and new rows
                    // are rebound, not the whole list.
                    boolean hasSelected = false;
                    int selectedItem = 0;
                    for (int i = 0; i < allFiles.length; i++) {
                        if (selectedArray.get(i)) {
                            selectedItem = i; // means this idx was selected
                            hasSelected = true;
                            break;
                        }
                    }

                    selectedArray.clear();
                    selectedArray.put(position, true);

                    if (hasSelected){
                        notifyItemChanged(selectedItem);
                    }
                    notifyItemChanged(position);

                    PopupMenu menu = new PopupMenu(itemView.getContext(), item_sub_menu);

                    // The menu is chosen from the parent folder's name: a folder named "m4a" in
                    // any case gets the m4a menu. requireNonNull throws if the file has no parent.
                    if (Objects.requireNonNull(allFiles[position].getParentFile()).getName().toLowerCase().equals("m4a")){
                        // m4a file
                        menu.getMenuInflater().inflate(R.menu.list_item_m4a_sub_menu, menu.getMenu());
                    }else {
                        // wav or otherwise
                        menu.getMenuInflater().inflate(R.menu.list_item_sub_menu, menu.getMenu());
                    }

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                case R.id.quick_label:
                                    // Quick label: e.g. label "Memo" and stored index 7 rename the
                                    // file with label "Memo_7", then 8 is saved for the next use.
                                    String quickLabel = SettingsFragment.readQuickLabel(adapterContext);

                                    int i = SettingsFragment.readIndex(adapterContext);

                                    String addedName = quickLabel + "_" + String.valueOf(i);

                                    changeName(addedName, position);

                                    int k = i + 1;
                                    if (k > MAX_INDEX_NUMBER) {
                                        k = 0;
                                    }

                                    SettingsFragment.saveIndex(adapterContext, k);

                                    break;
                                case R.id.label:
                                    // add name
                                    showAddItemDialog(itemView.getContext(), position);

                                    break;
                                case R.id.delete:
                                    // Deletion waits for confirmation; position is the one
                                    // captured when the menu was opened.
                                    final AlertDialog dialog = new AlertDialog.Builder(itemView.getContext(),R.style.MyAlertDialogTheme)
                                            .setTitle(adapterContext.getString(R.string.delete_confirm))
                                            .setMessage(adapterContext.getString(R.string.sure_delete_this) + "\n\n" + allFiles[position].getName())
                                            .setPositiveButton(adapterContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The file is deleted and the array rebuilt before
                                                    // the new length is reported, so the count excludes
                                                    // the removed file.
                                                    updateAfterDeleteItem(position);
                                                    updateFileNumber(allFiles.length);
                                                }
                                            }).setNegativeButton(adapterContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).create();
                                    dialog.show();

                                    break;
                                case R.id.share:
                                    // Shares the file currently at this position, which may
                                    // already carry a new name after a rename.
                                    shareFile(allFiles[position]);
                                    break;
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            });
            // attach click listener
            itemView.setOnClickListener(this);
        }

        /**
         * Builds a content URI through the FileProvider and sends it with an ACTION_SEND chooser;
         * the authority string must match the provider declared for the app.
         */
        private void shareFile(File file) {
            // create Uri from provider and file path, get temp permission
            Uri fileURI = FileProvider.getUriForFile(adapterContext, "com.telrenor.varecorder.fileprovider"
            ,new File(file.getAbsolutePath()));

            // Grants read access on the URI to this app's own package.
            adapterContext.grantUriPermission(adapterContext.getPackageName(),fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String MIME_TYPE = "audio/*";

            if (file.getName().toLowerCase().endsWith("aac")){
                MIME_TYPE = "audio/aac";
            }else if (file.getName().toLowerCase().endsWith("m4a")){
                MIME_TYPE = "audio/m4a";
            }

            Intent sendingIntent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fileURI)
                    .setType(MIME_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // When no activity can take the intent, the exception text is shown in a toast;
                // the other listed exceptions are swallowed.
                adapterContext.startActivity(Intent.createChooser(sendingIntent, adapterContext.getString(R.string.share)));
            }catch (ActivityNotFoundException activityNotFoundException) {
                Toast.makeText(adapterContext, activityNotFoundException.toString(), Toast.LENGTH_SHORT).show();
            }catch (IllegalArgumentException | IllegalStateException | NullPointerException e){
                /* do nothing! */
            }
        }

        // interface setOnClick
        @Override
        public void onClick(View v) {
            // row position, highlight item location
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Reports the plain click, then moves the highlight to this row and rebinds all rows.
            onItemListClick.onClickListener(allFiles[position], position, false);

            selectedArray.clear();

            selectedArray.put(position, true);

            notifyDataSetChanged();
        }

        public void updateFileNumber(int length) {
            // Forwards the remaining file count to the adapter's callback.
            onItemListClick.updateFileNumber(length);
        }
    }

    public void updateClearAll() {
        // Each file in the array is deleted on disk; the results of delete() are not checked.
        for (File file1 : allFiles) {
            file1.delete();
        }
        // The list becomes empty whatever the deletes returned, and the listener gets the empty
        // array.
        allFiles = new File[] {};
        notifyDataSetChanged();

        onItemListClick.updateAllFiles(allFiles);
    }

    /**
     * Deletes the file at position from disk, removes it from allFiles, animates the removal, and
     * passes the shorter array to the listener.
     */
    public void updateAfterDeleteItem(int position) {
        // delete the actual file from actual folder

        allFiles[position].delete();

        // rebuild the source without the deleted file
        final List<File> fileList = new ArrayList<>();
        // The array is copied into a list so one element can be removed by index; arrays can't
        // shrink.
        for (int k =0; k<allFiles.length;k++) fileList.add(k,allFiles[k]);

        // Later entries shift down by one, e.g. removing index 1 from [a, b, c] leaves [a, c].
        fileList.remove(position);

        // A new array of the reduced size replaces the field, so getItemCount drops by one before
        // notifyItemRemoved runs.
        allFiles = new File[fileList.size()];
        for (int k = 0; k<allFiles.length;k++) allFiles[k] = fileList.get(k);

        notifyItemRemoved(position);

        onItemListClick.updateAllFiles(allFiles);
    }


    // rename dialog: the typed label is put in front of the default name pattern;
    // old aac files can't be renamed
    public void showAddItemDialog(final Context context, final int position) {

        // For .aac files only an information dialog is shown and no rename happens.
        if (retrieveFilenameSuffixes(allFiles[position].getName()).equals(".aac")) {
            AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.MyAlertDialogTheme)
                    .setTitle(context.getString(R.string.old_format_no_name_change)) // can't change file name: not supported for old format
                    .setMessage(allFiles[position].getName() + ":" + context.getString(R.string.why_no_name_change))
                    .setPositiveButton(context.getString(R.string.ok), null).create();
            alertDialog.show();
        }else {
            // The EditText is wrapped in a FrameLayout so it can get 30-pixel side margins inside
            // the dialog.
            final EditText taskEditText = new EditText(context);
            final FrameLayout editTextHolder = new FrameLayout(context.getApplicationContext());

            FrameLayout.LayoutParams edit_frame_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            edit_frame_params.leftMargin = 30;
            edit_frame_params.rightMargin = 30;
            taskEditText.setLayoutParams(edit_frame_params);
            editTextHolder.addView(taskEditText);

            // The current file name is shown as the hint, not as editable text.
            taskEditText.setHint(allFiles[position].getName());

            final AlertDialog myDialog = new AlertDialog.Builder(context,R.style.MyAlertEditDialogTheme)
                    .setTitle(context.getString(R.string.add_change_label))
                    .setMessage(context.getString(R.string.rename_folder_rule))
                    .setView(editTextHolder)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Surrounding spaces are trimmed; an empty input still calls
                            // changeName, which can reduce "Old_2021_03_05__14_22_07.wav" to
                            // "2021_03_05__14_22_07.wav".
                            String input = String.valueOf(taskEditText.getText()).trim();

                            changeName(input, position);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            // The soft keyboard is forced visible while the field has focus and hidden when focus
            // leaves it.
            taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (myDialog.getWindow() != null) {
                        if (hasFocus){
                            myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }else {
                            myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                    }
                }
            });

            myDialog.show();

            taskEditText.setMaxLines(1);

            // The first filter caps the length at the maxChar resource; the second filter replaces
            // inserted text as described on its body.
            taskEditText.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.maxChar)),
                            new InputFilter() {
                                // Scans the inserted characters in order: the first '_' turns the
                                // whole insertion into "_", the first space character into " ",
                                // and the first character that is not a letter or digit drops it
                                // all. Returning null keeps the insertion, e.g. typing "a" keeps
                                // it, pasting "ab-c" inserts nothing.
                                public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {

                                    for (int i = start; i < end; i++)
                                    {
                                        if (src.charAt(i) == '_') {
                                            return "_";
                                        }
                                        if (Character.isSpaceChar(src.charAt(i))){
                                            return " ";
                                        }

                                        if (!Character.isLetterOrDigit(src.charAt(i)))
                                        {
                                            // delete anything which is not a letter or digit
                                            return "";
                                        }
                                    }
                                    return null;
                                }},

            });
            // Text input without suggestions; this is set after the dialog is shown, just before
            // focus is requested.
            taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            taskEditText.requestFocus();
        }
    }

    /**
     * Tells whether a string starts with the default date pattern followed by a wav or m4a suffix;
     * lookingAt anchors at the start only. Example: "2021_03_05__14_22_07.wav" returns true.
     */
    private boolean checkStringPattern(String string) {

        Pattern pattern_wav  = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.wav"); // wav pattern
        Pattern pattern_m4a  = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.m4a"); // m4a pattern

        // The loop body returns on every path, so it runs at most once.
        while (true){
            //matching
            Matcher matcher_wav = pattern_wav.matcher(string);
            if (matcher_wav.lookingAt()) {
                return true;
            }
            Matcher matcher_m4a = pattern_m4a.matcher(string);
            return matcher_m4a.lookingAt();
        }
    }

    public void changeName(String label, int position) {
        // check if the name follows the default pattern or not! if not, keep its own pattern
        String recordName = allFiles[position].getName();
        String recordNameHolder = "";
        // Only a trailing default pattern survives the rename. Example:
        // "Old_2021_03_05__14_22_07.wav" with label "New" becomes "New_2021_03_05__14_22_07.wav".
        // A name without the pattern is kept whole after the label: "song.wav" becomes "New_song.wav".
        if (recordName.length() >= DEFAULT_NAME_PATTERN_LENGTH) {
            recordNameHolder = recordName.substring(recordName.length() - DEFAULT_NAME_PATTERN_LENGTH);
            if (checkStringPattern(recordNameHolder)){
                recordName = recordNameHolder;
            }
        }

        // Without a label the name is left as computed above and no "_" is added.
        if (label.length() > 0) {
            recordName = label + "_" + recordName;
        }
        // Both old and new files are resolved in the original parent folder, so only the name
        // changes.
        String recordPath = allFiles[position].getParent();
        String newFullPath = recordPath + "/" + recordName;

        File oldFile = new File(recordPath);

        // Once the file is renamed, the array entry is replaced with the new path so the rebound
        // row shows the new name. A failed rename keeps the entry.
        if (new File(oldFile,allFiles[position].getName()).renameTo(new File(oldFile, recordName))) {
            allFiles[position] = new File(newFullPath);
        }

        // The row is rebound either way so its label reflects allFiles[position].
        notifyItemChanged(position);
    }

    /**
     * Takes kilobytes; above 1024 KB it shows megabytes. Example: 1536 gives "1.50 MB", 512 gives
     * "512.00 KB", and exactly 1024 gives "1024.00 KB" because the test is strictly greater than
     * 1.
     */
    public String size(int size) {
        double size_f = size / 1024.0;
        DecimalFormat df = new DecimalFormat("0.00");
        return size_f > 1 ? df.format(size_f).concat(" MB")
                : df.format(size).concat(" KB");
    }

    /**
     * Returns the formatted time from a name whose last 24 characters match the default pattern,
     * otherwise "unknown"; names shorter than 24 characters are never parsed.
     */
    public String filterDateTime(String recordName) {
        String recordNameHolder;
        String final_time = adapterContext.getString(R.string.unknown);
        if (recordName.length() >= DEFAULT_NAME_PATTERN_LENGTH) {
            recordNameHolder = recordName.substring(recordName.length() - DEFAULT_NAME_PATTERN_LENGTH);
            if (checkStringPattern(recordNameHolder)){
                final_time = grapTimeFromPattern(recordNameHolder);
                return final_time;
            }else {
                final_time = adapterContext.getString(R.string.unknown);
            }
        }

        return final_time;
    }

    /**
     * Captures the 20-character timestamp before a wav suffix; an m4a tail has no match and yields
     * "unknown". The loop body always returns, so it runs once.
     */
    public String grapTimeFromPattern(String recordNameHolder) {
        Pattern pattern  = Pattern.compile("(\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}).wav"); // only the wav format
        while (true) {
            Matcher matcher = pattern.matcher(recordNameHolder);
            if (matcher.find()) {
                return formatFromPatternDate(matcher.group(1));
            } else {
                return adapterContext.getString(R.string.unknown);
            }
        }
    }

    /**
     * Example: "2021_03_05__14_22_07" splits at "__" and becomes "2021_03_05 , 14:22:07"; the date
     * keeps its underscores.
     */
    public String formatFromPatternDate(String name) {
        String[] date = name.split("__");
        String time = date[1].replace("_",":");
        return date[0] + " , " +time;
    }

    // label is the part of the name before the default name pattern
    public String getFileLabel(String name) {
        String recordLabel;

        // Names of 24 characters or fewer are treated as having no label and only lose a wav
        // suffix.
        int fullpathLen = name.length();
        if (fullpathLen <= DEFAULT_NAME_PATTERN_LENGTH) {
            recordLabel = removeSuffixWav(name);
        } else {
            // Drops the 24-character tail plus the "_" before it, whether or not the tail matches
            // the pattern. Example: "New_2021_03_05__14_22_07.wav" (28 characters) gives "New".
            recordLabel = name.substring(0, fullpathLen - DEFAULT_NAME_PATTERN_LENGTH - 1);
            // A 25-character name leaves an empty label, so the whole name without the wav suffix
            // is shown instead.
            if (recordLabel.length() == 0) {
                recordLabel = removeSuffixWav(name);
            }
        }
        return recordLabel;
    }

    public String removeSuffixWav(String name) {
        // If the name contains "wav" preceded by any character, the last four characters are
        // dropped, e.g. "take.wav" becomes "take".
        Pattern pattern = Pattern.compile(".wav");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * Formats the file's last-modified time with the default locale, e.g. "05/03/2021 14:22:07".
     */
    public String getLastModifieDateTime(String path){
        File audioFile = new File(path);
        Date lastModify = new Date(audioFile.lastModified());
        SimpleDateFormat refDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");//define the format
        return refDateFormat.format(lastModify);
    }

    /**
     * Moves the highlight to position and rebinds all rows, like notifyHighlightIndex.
     */
    public void renderNextRow(int position){
        selectedArray.clear();

        selectedArray.put(position, true);
        notifyDataSetChanged();
    }

    public String retrieveFilenameSuffixes(String filename) {
        // Uses the last dot, so "a.b.wav" gives ".wav"; a name without a dot gives "".
        int lastIdx = filename.lastIndexOf(".");
        if (lastIdx == -1) return "";
        filename = filename.substring(lastIdx);
        Log.d("FileSuffixes", filename);
        return filename;
    }

    public String retrieveFilenameWithoutSuffixes(String filename) {
        // split drops trailing empty strings, so a name made only of "-" yields an empty array;
        // the length check covers that case.
        String[] fileBaseNames = filename.split("-"); // keep only the part after the last "-"
        if (fileBaseNames.length >= 1) {
            filename = fileBaseNames[fileBaseNames.length-1];
        }
        int lastIdx = filename.lastIndexOf(".");
        // If the remaining part has no dot, "unknown" is returned instead of a name.
        if (lastIdx == -1) return adapterContext.getString(R.string.unknown);
        filename = filename.substring(0, lastIdx);
        return filename;
    }
}
