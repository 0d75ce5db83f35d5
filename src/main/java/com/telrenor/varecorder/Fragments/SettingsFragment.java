/*
 * Shows and edits the recorder's user settings: sample rate, an auto-folder switch, a quick label,
 * an index counter and noise sensitivity. Each is stored in the "MySharedPref" preferences through
 * small read/save helpers, and the static ones let other code read them with any Context. onAttach
 * keeps the Context the helpers use, onViewCreated binds views and wires handlers,
 * onActivityCreated installs the toolbar, registers with MainActivity and fills the purchase
 * section, and onResume loads saved values into the widgets. Purchases use the first SkuDetails of
 * the billing client held by MainActivity, and the auto-folder switch is gated on
 * MainActivity.readPurchaseStatus.
 */
package com.telrenor.varecorder.Fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.telrenor.varecorder.Activities.MainActivity;
import com.telrenor.varecorder.In_app_purchase.Listener;
import com.telrenor.varecorder.R;
import com.telrenor.varecorder.Services.RecordingService;

import java.io.File;
import java.util.List;

/**
 * Implements MainActivity.FragmentInterface so that, after onActivityCreated registers it with
 * setOnDataListener, MainActivity can push purchase-status text into this fragment through
 * sendDataMethod.
 */
public class SettingsFragment extends Fragment implements MainActivity.FragmentInterface{

    private RadioButton radio_11k,radio_22k;
    private Button purchaseBtn,helpBtn,shareBtn,contactBtn;
    private Button installBtn;
    private Switch autoFolderSW;
    private RadioGroup sample_options_group;
    private NavController navController;
    private Toolbar toolbar;
    private TextView storageSize;
    private TextView label, index, timerTitleText;
    private Button lableRenameBtn, indexBtn;
    private RadioGroup sensitivityGroup;
    private TextView productName = null;
    private TextView purchaseStatus = null;
    private int timerHours = 0;
    private int timerMinutes = 0;
    static final String ANOTHER_APP_PNAME = "com.example.ssrecorder";
    static final String MY_APP_ID = "com.example.varecorder";

    /**
     * Rows of the install-other-app section; onResume hides them, along with installBtn, once the
     * purchase flag is set.
     */
    private LinearLayout solution_b_gap, solution_b_install, solution_b_details;


    /**
     * Writes straight into purchaseStatus, so it only works after onViewCreated has bound that
     * view; before that the field is null.
     */
    public void sendDataMethod(String data) {
        purchaseStatus.setText(data);
    }

    /**
     * Copies of MainActivity's billing objects, null until onActivityCreated or
     * updateBillingWhenReady fills them; buyBtnClicked reads these copies, not MainActivity's
     * fields.
     */
    List<SkuDetails> skuDetailsList = null;
    BillingClient billingClient = null;

    private Listener inAppPurchaseListener = null;
    /**
     * Set in onAttach and used by every preference helper and dialog here, so these methods must
     * not run before the fragment is attached.
     */
    private Context mContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        this.mContext=mContext;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws IllegalStateException unless the view sits inside a navigation host;
        // navController is later used for the back arrow and the back button.
        navController = Navigation.findNavController(view);
        toolbar = view.findViewById(R.id.toolbar);
        sample_options_group = view.findViewById(R.id.sample_rate_group);
        radio_11k = view.findViewById(R.id.radioButton11k);
        radio_22k = view.findViewById(R.id.radioButton22k);
        storageSize = view.findViewById(R.id.storage_size);

        productName = view.findViewById(R.id.productName);
        purchaseStatus = view.findViewById(R.id.purchase_status);
        purchaseBtn = view.findViewById(R.id.buttonBuy);
        autoFolderSW = view.findViewById(R.id.auto_folder);
        helpBtn = view.findViewById(R.id.helpBtn);
        shareBtn = view.findViewById(R.id.shareAppBtn);
        contactBtn = view.findViewById(R.id.contactUsBtn);

        solution_b_details = view.findViewById(R.id.solution_b_details);
        solution_b_install = view.findViewById(R.id.solution_b_install);
        solution_b_gap = view.findViewById(R.id.solution_black_gap);
        installBtn = view.findViewById(R.id.btn_install_new_app);

        label = view.findViewById(R.id.my_quick_label);
        lableRenameBtn = view.findViewById(R.id.rename_label_btn);
        index = view.findViewById(R.id.index_number);
        indexBtn = view.findViewById(R.id.index_btn);
        sensitivityGroup = view.findViewById(R.id.sensitivity_group);

        helpBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                shareThisApp();
            }
        });

        contactBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                contactUs();
            }
        });

        purchaseBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                buyBtnClicked();
            }
        });

        // Taps on this icon reach onOptionsItemSelected as android.R.id.home, but only after
        // onActivityCreated makes the toolbar the support action bar.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        radio_11k.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Both radio buttons share this path; saveSampleRate looks at which one is
                // checked, not at which one was clicked.
                saveSampleRate();
            }
        });
        radio_22k.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                saveSampleRate();
            }
        });
        installBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme is handled only by an installed store app; if none can
                    // open it, startActivity throws ActivityNotFoundException and a toast is shown
                    // instead.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ANOTHER_APP_PNAME)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.unable_find_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Initial switch state from preferences; onResume may later restore it again for
        // purchasers.
        autoFolderSW.setChecked(readAutoFolder(mContext));
        autoFolderSW.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                boolean isOn = ((Switch)v).isChecked();
                // Without a purchase the switch is turned back off and false is stored, so the
                // preference can never be left true by a non-purchaser tapping it.
                if(MainActivity.readPurchaseStatus(mContext)){
                    saveAutoFolder(isOn);
                }else{
                    displayPurchasePrompt();
                    autoFolderSW.setChecked(false);
                    saveAutoFolder(false);
                }
            }
        });
        lableRenameBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showChangeLabelDialog();
            }
        });
        indexBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showChangeIndexDialog();
            }
        });
        // Maps the checked button to a RecordingService margin constant; unknown ids keep REGULAR.
        // Saving only when the value differs matters because RadioGroup.check in
        // refreshSensitivityRadioGroup fires this listener too: with SENSITIVE stored, onResume
        // checks the H button, the listener sees equal values, logs "same" and shows no warning
        // toast.
        sensitivityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int level = RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR;
                boolean showWarning = false;
                switch (checkedId){
                    case R.id.radioButtonH:
                        level = RecordingService.AUTO_THRESHOLD_MARGIN_SENSITIVE;
                        showWarning = true;
                        break;
                    case R.id.radioButtonM:
                        level = RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR;
                        break;
                    case R.id.radioButtonL:
                        level = RecordingService.AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE;
                        break;
                    default:
                }
                if(readSensitivityLevel(mContext)!= level){
                    Log.d("Settings", "refresh sensitivity");
                    saveSensitivityLevel(mContext, level);
                    if (showWarning){
                        Toast.makeText(mContext, getString(R.string.reminder_noise_too_sensitive), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d("Settings", "same, not refresh sensitivity");
                }
            }
        });
    }

    /**
     * Selects the button matching the stored margin; a stored value equal to none of the three
     * constants leaves the group unchanged.
     */
    private void refreshSensitivityRadioGroup(){

        switch(readSensitivityLevel(mContext)){
            case RecordingService.AUTO_THRESHOLD_MARGIN_SENSITIVE:
                sensitivityGroup.check(R.id.radioButtonH);
                break;
            case RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR:
                sensitivityGroup.check(R.id.radioButtonM);
                break;
            case RecordingService.AUTO_THRESHOLD_MARGIN_LESS_SENSITIVE:
                sensitivityGroup.check(R.id.radioButtonL);
                break;
        }

    }


    /**
     * Offers a purchase to non-purchasers. The Buy handler reads skuDetailsList and billingClient
     * directly from MainActivity rather than from this fragment's copies, and launches the billing
     * flow for the first SKU only when that list is non-null and non-empty; otherwise the dialog
     * just closes.
     */
    private void displayPurchasePrompt(){
        AlertDialog mDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.for_vip_users))
                .setMessage(getString(R.string.vip_features_details))
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Assumes the host activity is MainActivity; any other host makes this
                        // cast throw ClassCastException.
                        MainActivity activity = (MainActivity) getActivity();
                        List<SkuDetails> skuDetailsList = activity.mySkuDetailsList;
                        BillingClient billingClient = activity.billingClient;
                        if (skuDetailsList != null) {
                            if (skuDetailsList.size() > 0){
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow(activity, flowParams);
                            }
                        }

                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        mDialog.show();
    }

    /**
     * Builds an ACTION_SEND mail with a fixed recipient and subject, using a mailto ACTION_SENDTO
     * selector.
     */
    private  void contactUs(){
        Uri uri = Uri.parse("mailto:");
        Intent selector = new Intent(Intent.ACTION_SENDTO, uri);
        Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
        sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@recorder.example"});
        sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.subject_of_email));

        sendMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendMail.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // restrict the chooser to e-mail apps
        sendMail.setSelector(selector);
        // Checking resolveActivity first avoids ActivityNotFoundException from startActivity; with
        // no matching app a short toast is shown instead.
        if(sendMail.resolveActivity(mContext.getApplicationContext().getPackageManager())!=null) {
            startActivity(sendMail);
        }else{
            Toast.makeText(getActivity(),getString(R.string.no_email_clients_installed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // toolbar is only non-null once onViewCreated has run.
        if (toolbar != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
            setHasOptionsMenu(true); // to enable options menu in fragment
        }


        // Registering here is what lets MainActivity later call sendDataMethod and
        // updateBillingWhenReady on this fragment.
        MainActivity main = (MainActivity)getActivity();
        //register the listener
        main.setOnDataListener(this);
        skuDetailsList = main.mySkuDetailsList;
        billingClient = main.billingClient;
        //update the text msg for purchase status

        if(productName!=null && purchaseStatus!=null){
            // An empty or missing SKU list is shown as not connected, with the buy button hidden;
            // updateBillingWhenReady fills the section in when the list arrives later.
            if(skuDetailsList == null || skuDetailsList.size() == 0){
                productName.setText(R.string.not_connected_to_store);
                purchaseStatus.setText(R.string.unknown);
                purchaseStatus.setTextColor(mContext.getColor(R.color.colorRecording));
                hidePurchaseBtn();
            }else {
                // Title and price of the first SKU, joined by three spaces.
                productName.setText(skuDetailsList.get(0).getTitle() + "   " + skuDetailsList.get(0).getPrice());
                if (MainActivity.readPurchaseStatus(mContext)) {
                    purchaseStatus.setText(R.string.purchased);
                    purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
                    hidePurchaseBtn();
                }else{
                    purchaseStatus.setText(R.string.not_purchased);
                    purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
                    showPurchaseBtn();
                }
            }

            // The storage text and the back-press callback below are set up only inside this
            // productName/purchaseStatus check.
            if(storageSize!=null){
                storageSize.setText(getAvailableExternalMemorySize(getActivity().getApplicationContext()));
            }

            // Tied to the view lifecycle owner, so the callback is removed when the view is
            // destroyed. navigate throws IllegalArgumentException when the action is not valid
            // from the current destination; that case is ignored.
            OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        navController.navigate(R.id.action_settingsFragment_to_recordFragment);
                    }catch(IllegalArgumentException e){
                        //Do nothing
                    }
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        }

    }

    /**
     * Refreshes the purchase section once MainActivity has billing data. Both fields are stored
     * whatever is passed, but the views change only for a non-empty list, so an empty list leaves
     * the previous text in place. The views must already be bound.
     */
    public void updateBillingWhenReady(List<SkuDetails> skuDetailsList,BillingClient billingClient) {
        this.skuDetailsList = skuDetailsList;
        this.billingClient = billingClient;

        if(skuDetailsList!=null && skuDetailsList.size()>0) {
            productName.setText(skuDetailsList.get(0).getTitle() + "   " + skuDetailsList.get(0).getPrice());
            if (MainActivity.readPurchaseStatus(mContext)) {
                purchaseStatus.setText(R.string.purchased);
                purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
                hidePurchaseBtn();
            }else{
                purchaseStatus.setText(R.string.not_purchased);
                purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
                showPurchaseBtn();
            }
        }
    }
    private void hidePurchaseBtn(){
        purchaseBtn.setVisibility(View.GONE);
    }
    private void showPurchaseBtn(){
        purchaseBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shares a text message plus the store link through a chooser; an ActivityNotFoundException
     * shows its message in a toast, and the other listed exceptions are silently ignored.
     */
    private void shareThisApp(){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message)+"https://play.google.com/store/apps/details?id=com.example.varecorder"+"\n\n");
        try {
            Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.choose_one));
            startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
        }catch (IllegalArgumentException ignored){

        }catch (IllegalStateException ignored){

        }catch (SecurityException ignored){

        }catch (NullPointerException ignored){

        }
    }
    /**
     * True only for MEDIA_MOUNTED, so a read-only or removed volume counts as unavailable.
     */
    private static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    /**
     * Creates the app-specific "VARecorder" folder if needed so StatFs has an existing path, then
     * multiplies available blocks by block size. Example: 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes, which formatSize turns into "3,906MB". Returns "error" when external
     * storage is not mounted.
     */
    private String getAvailableExternalMemorySize(Context mContext) {
        if (externalMemoryAvailable()) {
            File path = new File(mContext.getExternalFilesDir(null),"VARecorder");
            if (!path.exists()){
                path.mkdirs();
            }
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            return "error";
        }
    }
    /**
     * Divides by 1024 at most twice with integer truncation, so the largest unit is MB. Example:
     * 4,096,000,000 becomes 4,000,000 KB, then 3906 MB (3906.25 truncated), printed as "3,906MB".
     * Values below 1024 keep no suffix, for example 512 gives "512".
     */
    static String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // Commas go in from the right, every three digits, so earlier offsets stay valid:
        // "1234567" gets a comma at 4, then at 1, giving "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Shows the HTML help string in a scrollable TextView inside a dialog; the OK button only
     * closes it.
     */
    private void showHelp(){
        TextView dg_TV = new TextView(getContext());
        dg_TV.setPadding(25, 10, 25, 10);
        dg_TV.setScroller(new Scroller(getContext()));
        dg_TV.setVerticalScrollBarEnabled(true);
        dg_TV.setMovementMethod(new ScrollingMovementMethod());
        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dg_TV.setText(Html.fromHtml(getString(R.string.use_tips_html), Html.FROM_HTML_MODE_COMPACT));
        } else {
            dg_TV.setText(Html.fromHtml(getString(R.string.use_tips_html)));
        }
        AlertDialog mDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.how_to_use))
                .setView(dg_TV)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        mDialog.show();
    }




    /**
     * Uses this fragment's copies of the billing objects and does nothing when the SKU list is
     * null or empty, the same case in which the purchase section hides this button.
     */
    private void buyBtnClicked(){
        MainActivity context = (MainActivity) getActivity();
        // Launch the billing flow
        if(skuDetailsList!=null && skuDetailsList.size()>0) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();
            billingClient.launchBillingFlow(context, flowParams);
        }
    }

    /**
     * Returns early when the fragment has no activity. It asks MainActivity to check purchases,
     * then reads the stored purchase flag and updates the status text, color, toast and buy button
     * to match.
     */
    private void restoreBtnClicked(){
        MainActivity context = (MainActivity) getActivity();
        if (context == null){
            return;
        }
        context.checkPurchase();
        if (MainActivity.readPurchaseStatus(mContext)) {
            purchaseStatus.setText(R.string.purchased);
            purchaseStatus.setTextColor(mContext.getColor(R.color.colorListening));
            Toast.makeText(mContext,getString(R.string.restore_succeed),Toast.LENGTH_SHORT).show();
            hidePurchaseBtn();
        }else{
            purchaseStatus.setText(R.string.not_purchased);
            purchaseStatus.setTextColor(mContext.getColor(R.color.default_color));
            Toast.makeText(mContext,getString(R.string.not_own_this_item),Toast.LENGTH_SHORT).show();
            showPurchaseBtn();
        }
    }

    /**
     * Any stored sample rate other than the 22K default checks the 11K button.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(RecordFragment.DEFAULT_SAMPLERATE_22K == readSampleRate()){
            radio_22k.setChecked(true);
        }else{
            radio_11k.setChecked(true);
        }
        boolean checkStatus = readAutoFolder(mContext);
        // Purchasers get the install section hidden and the switch restored; for everyone else
        // only the stored flag is reset to false, and the switch itself is not touched here.
        if(MainActivity.readPurchaseStatus(mContext)){
            solution_b_gap.setVisibility(View.GONE);
            solution_b_install.setVisibility(View.GONE);
            solution_b_details.setVisibility(View.GONE);
            installBtn.setVisibility(View.GONE);
            autoFolderSW.setChecked(checkStatus);
        }else{
            saveAutoFolder(false);
        }

        label.setText(readQuickLabel(mContext));
        int index_n = readIndex(mContext);
        index.setText(String.valueOf(index_n));
        // check the radio button matching the saved sensitivity
        refreshSensitivityRadioGroup();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar back arrow leads to the record screen; the item is reported as handled even
        // when navigate throws and nothing happens.
        if (item.getItemId() == android.R.id.home) {

            try {
                navController.navigate(R.id.action_settingsFragment_to_recordFragment);
            }catch(IllegalArgumentException e){
                //Do nothing
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }
    private int readSampleRate(){
       // Defaults to the 22K constant when nothing has been saved.
       return mContext.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE).getInt("samplerate",RecordFragment.DEFAULT_SAMPLERATE_22K);
    }
    /**
     * Stores the 11K constant whenever the 22K button is not checked; apply writes asynchronously.
     */
    private void saveSampleRate(){
        SharedPreferences preferences = mContext.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(radio_22k.isChecked()){
            editor.putInt("samplerate", RecordFragment.DEFAULT_SAMPLERATE_22K);
        }else{
            editor.putInt("samplerate", RecordFragment.SAMPLERATE_11K);
        }
        editor.apply();
    }

    /**
     * Defaults to false when nothing has been saved, so the feature stays off until a purchaser
     * turns it on.
     */
    public static boolean readAutoFolder(Context context){
        return context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE).getBoolean("autoFolderEnabled",false);
    }
    private void saveAutoFolder(boolean autoFolderEnabled){
        SharedPreferences preferences = mContext.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoFolderEnabled", autoFolderEnabled);
        editor.apply();
    }

    public static String readQuickLabel(Context context){
        // Falls back to the default_quick_label string resource when no label has been saved.
        return context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE).getString("quickLabel", context.getString(R.string.default_quick_label));
    }
    private void saveQuickLabel(String str){
        SharedPreferences preferences = mContext.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("quickLabel", str);
        editor.apply();
    }
    public static int readIndex(Context context){
        // The default comes from parsing a string resource, so that resource must hold a valid
        // integer or parseInt throws NumberFormatException.
        return context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE).getInt("index",Integer.parseInt((context.getString(R.string.default_index_0))));
    }
    public static void saveIndex(Context context, int n){
        SharedPreferences preferences = context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("index", n);
        editor.apply();
    }
    public static int readSensitivityLevel(Context context){
        // Defaults to the REGULAR margin, the same value the sensitivity listener uses for unknown
        // buttons.
        return context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE).getInt("sensitivity", RecordingService.AUTO_THRESHOLD_MARGIN_REGULAR);
    }
    public static void saveSensitivityLevel(Context context, int n){
        SharedPreferences preferences = context.getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sensitivity", n);
        editor.apply();
    }

    /**
     * The EditText is wrapped in a FrameLayout so its 30-pixel side margins take effect in the
     * dialog view. The hint shows the current label. The dialog cannot be cancelled by touching
     * outside or pressing back, so only its buttons close it.
     */
    public void showChangeLabelDialog(){
        EditText taskEditText = new EditText(mContext);
        FrameLayout container = new FrameLayout(mContext.getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        taskEditText.setHint(readQuickLabel(mContext));
        AlertDialog myDialog = new AlertDialog.Builder(mContext, R.style.MyAlertEditDialogTheme)
                .setTitle(mContext.getString(R.string.change_quick_label))
                .setMessage(mContext.getString(R.string.rename_label_rule))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        // Input that is empty after trimming resets the label to the default
                        // string.
                        String task = String.valueOf(taskEditText.getText()).trim();
                        if (task.isEmpty()){
                            task = getString(R.string.default_quick_label);
                        }
                        label.setText(task);
                        saveQuickLabel(task);
                    }
                })

                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // Keeps the soft keyboard shown while the field has focus and hidden once focus leaves it.
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(myDialog.getWindow() != null){
                    if (hasFocus) {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }

            }
        });


        // Max lines, filters, input type and focus are applied after show, to the same EditText.
        myDialog.show();
        taskEditText.setMaxLines(1);

        // The length limit comes from the maxLabelChar integer resource. The custom filter scans
        // the inserted text and, at the first underscore or space character, replaces the whole
        // insertion with that single character; at the first other non-letter, non-digit it drops
        // the insertion. Returning null keeps the text as typed. Example: pasting "ab_c" inserts
        // "_", and pasting "a-b" inserts nothing.
        taskEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mContext.getResources().getInteger(R.integer.maxLabelChar)), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for(int i = start; i < end; ++i) {
                    if(source.charAt(i) == '_')
                        return "_";
                    if(Character.isSpaceChar(source.charAt(i)))
                        return " ";
                    if(!Character.isLetterOrDigit(source.charAt(i)))
                        return "";
                }
                return null;
            }
        }});
        // Plain text keyboard with suggestions turned off.
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Taking focus runs the focus listener, which asks for the soft keyboard.
        taskEditText.requestFocus();
    }

    /**
     * Same dialog layout as the label dialog but for the numeric index; the hint shows the stored
     * index.
     */
    public void showChangeIndexDialog(){
        EditText taskEditText = new EditText(mContext);
        FrameLayout container = new FrameLayout(mContext.getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        taskEditText.setHint(String.valueOf(readIndex(mContext)));

        AlertDialog myDialog = new AlertDialog.Builder(mContext, R.style.MyAlertEditDialogTheme)
                .setTitle(mContext.getString(R.string.change_current_index))
                .setMessage(mContext.getString(R.string.index_rule))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        // An empty entry falls back to the default_index_0 string; because the
                        // filters allow only digits, the parsed text is a plain number, and
                        // leading zeros vanish, so "007" is saved and shown as 7.
                        String task = String.valueOf(taskEditText.getText()).trim();
                        if (task.isEmpty()){
                            task = getString(R.string.default_index_0);
                        }
                        int index_num = Integer.parseInt(task);
                        index.setText(String.valueOf(index_num));
                        saveIndex(mContext, index_num);
                    }
                })

                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(myDialog.getWindow() != null){
                    if (hasFocus) {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }

            }
        });

        myDialog.show();
        taskEditText.setMaxLines(1);

        // The length limit comes from the maxDigitNumber resource. Any non-digit in an insertion
        // drops the whole insertion, so pasting "12a" inserts nothing.
        taskEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mContext.getResources().getInteger(R.integer.maxDigitNumber)), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for(int i = start; i < end; ++i) {
                    if(!Character.isDigit(source.charAt(i)))
                        return "";

                }
                return null;
            }
        }});
        // Requests a numeric keyboard with suggestions turned off.
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        taskEditText.requestFocus();

    }

}
