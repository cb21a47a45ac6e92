/*
 * Drives an NFC payment screen around a five-state StateMachine (states 16 to 20). onCreate
 * registers the states, starts from the NFC state saved by NfcStateHelper, and then dispatches one
 * transition chosen from HCE support and network connectivity. A listener added before that
 * dispatch saves every target state, so the saved value always follows the latest transition. A
 * broadcast receiver waits for showDialogAction to mark the payment as succeeded and show the
 * shared dialog. Cancelling that dialog dispatches a move to state 16 and may finish the screen,
 * while onResume switches the seed-download views.
 */
package com.chinaums.pppay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.pppay.app.ActivityTracker;
import com.chinaums.pppay.nfc.NfcStateHelper;
import com.chinaums.pppay.state.PayState;
import com.chinaums.pppay.state.PayState.StateChange;
import com.chinaums.pppay.state.StateDispatcher.StateListener;
import com.chinaums.pppay.state.StateMachine;
import com.chinaums.pppay.util.Common;

public class ActivityNFCPay extends BasicActivity
        implements
            DialogInterface.OnCancelListener,
            View.OnClickListener
{

    /**
     * Set false in onResume and true in onPause, onDestroy and onCancel, so it is false only while
     * a screen instance is resumed.
     */
    public static boolean isForeground = true;
    /**
     * Custom broadcast action added to the receiver's filter; receiving it sets the success status
     * and shows onlineDialog.
     */
    public static String showDialogAction = "qmfHceCardServiceShowOnlineDialog";
    /**
     * Static, so one dialog is shared by every instance of this screen. It is cleared in onCancel,
     * and in onDestroy of the instance that made it.
     */
    private static Dialog onlineDialog;
    private ImageView backButton;
    private LinearLayout downloadSeedContainer;
    private TextView downloadSeedButton;
    private TextView tipsDownloadSeed;
    private NfcAdapter nfcAdapter;

    private String merchantUserId;
    /**
     * Registered in onCreate; onDestroy unregisters it and sets it back to null, and its null
     * check keeps that from running twice.
     */
    private BroadcastReceiver stateReceiver = null;
    private boolean paySucceeded = false;
    /**
     * Stays 0 until the show-dialog broadcast or the NFC prompt's button with which 0 sets
     * PAY_SUCCESS; onCancel finishes the screen only for PAY_SUCCESS or PAY_FAIL.
     */
    private int payStatus = 0;
    /**
     * Static and replaced on every onCreate, so reportPayState and onCancel act on the machine
     * built by the most recently created instance.
     */
    private static StateMachine stateMachine;

    /**
     * Does nothing until some onCreate has built stateMachine; otherwise it dispatches current to
     * 16, and the listener saves 16.
     */
    public static void reportPayState() {
        if (stateMachine != null) {
            PayState currentState = stateMachine.getCurrentState();
            PayState futureState = new PayState(16);
            StateChange change = new StateChange(currentState.getStateId(),
                    futureState.getStateId(),
                    null);
            stateMachine.dispatcher.dispatch(change);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (onlineDialog != null && onlineDialog.isShowing()) {
            try {
                onlineDialog.dismiss();
            } catch (Exception e) {
                onlineDialog = null;
            }
        }
        onlineDialog = null;
        isForeground = true;
        paySucceeded = false;
        // Needs stateMachine to have been built by onCreate; the move to 16 is saved by the
        // listener like any other.
        PayState currentState = stateMachine.getCurrentState();
        PayState futureState = new PayState(16);
        StateChange change = new StateChange(currentState.getStateId(),
                futureState.getStateId(),
                null);
        stateMachine.dispatcher.dispatch(change);

        // With payStatus still 0 the screen stays open after the dialog is cancelled.
        if (PAY_SUCCESS == payStatus) {
            getResources().getString(R.string.pos_pay_status_1019);
            finish();
        } else if (PAY_FAIL == payStatus) {
            getResources().getString(R.string.pos_pay_status_0000);
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();

        } else if (v == downloadSeedButton) {

            // merchantUserId is an empty string when the launching intent had none, so the extra
            // is never null here; pageFrom carries this class's simple name.
            Intent intent = new Intent(this, IdentityVerifyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("merchantUserId", merchantUserId);
            intent.putExtra("MODE", 256);
            intent.putExtra("pageFrom",
                    ActivityNFCPay.class.getSimpleName());

            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_pay);

        backButton = (ImageView) findViewById(R.id.iv_back);
        downloadSeedButton = (TextView) findViewById(R.id.tv_download_seed);
        downloadSeedContainer = (LinearLayout) findViewById(R.id.download_seed_container);
        tipsDownloadSeed = (TextView) findViewById(R.id.tv_tips_download_seed);
        backButton.setOnClickListener(this);
        downloadSeedButton.setOnClickListener(this);

        // The empty-string default means later code never sees a null merchantUserId.
        if (getIntent().hasExtra("merchantUserId")) {
            merchantUserId = getIntent().getStringExtra("merchantUserId");
        } else {
            merchantUserId = "";
        }
        // A saved value of 17 to 20 picks the matching state as the start; any other value,
        // including a first run, starts at 16.
        int currentNfcState = NfcStateHelper.getNfcState(this.getApplicationContext());
        // All five states are added before setInitialState so the chosen start is already
        // registered.
        stateMachine = new StateMachine();
        PayState state16 = new PayState(16);
        PayState state17 = new PayState(17);
        PayState state18 = new PayState(18);
        PayState state19 = new PayState(19);
        PayState state20 = new PayState(20);
        stateMachine.addState(state16);
        stateMachine.addState(state17);
        stateMachine.addState(state18);
        stateMachine.addState(state19);
        stateMachine.addState(state20);
        switch (currentNfcState)
        {
        case 17:
            stateMachine.setInitialState(state17);
            break;
        case 18:
            stateMachine.setInitialState(state18);
            break;
        case 19:
            stateMachine.setInitialState(state19);
            break;
        case 20:
            stateMachine.setInitialState(state20);
            break;
        default:
            stateMachine.setInitialState(state16);
            break;
        }
        // 每次状态切换后保存新的状态
        stateMachine.dispatcher.addListener(new StateListener() {

            @Override
            public final void onStateChanged(Object previousData) {
                // Every branch saves change.toState, so the effect does not depend on fromState:
                // 18 to 17 saves 17, and 17 to 19 falls to the final else and saves 19.
                StateChange change = (StateChange) previousData;
                if (change.toState == 16) {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                }
                if (change.fromState == 18
                        && change.toState == 17) {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                }
                if (change.fromState == 17
                        && change.toState == 18) {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                }
                if (change.fromState == 20
                        && change.toState == 19) {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                }
                if (change.fromState == 19
                        && change.toState == 20) {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                } else {
                    NfcStateHelper.saveNfcState(ActivityNFCPay.this.getApplicationContext(),
                            change.toState);
                    return;
                }
            }
        });

        // The target is 19 for HCE with network, 20 for HCE offline, 17 without HCE but with
        // network, and 18 without either. For example, a saved 19 on an HCE device with no network
        // dispatches 19 to 20, and 20 is saved.
        PayState currentState = stateMachine.getCurrentState();
        PayState futureState;
        if (Common.isSupportHCE(this.getApplicationContext())) {
            if (Common.isNetworkConnected(this.getApplicationContext(), false)) {
                futureState = new PayState(19);
            } else {
                futureState = new PayState(20);
            }
        } else {
            if (Common.isNetworkConnected(this.getApplicationContext(), false)) {
                futureState = new PayState(17);
            } else {
                futureState = new PayState(18);
            }
        }
        StateChange change = new StateChange(currentState.getStateId(),
                futureState.getStateId(),
                null);
        stateMachine.dispatcher.dispatch(change);

        // Adapter state changes are received but their branch is empty; only showDialogAction
        // leads to any work.
        IntentFilter stateFilter = new IntentFilter(
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        stateFilter.addAction(showDialogAction);
        stateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                } else if (intent.getAction().equals(showDialogAction)) {
                    // The status is set before the dialog is shown so that cancelling it later
                    // makes onCancel finish the screen.
                    paySucceeded = true;
                    payStatus = PAY_SUCCESS;
                    String dialogTitle = getResources().getString(R.string.pay_success_dialog_title);
                    // An existing dialog is reused, including one created by another open instance
                    // because the field is static.
                    if (onlineDialog == null) {
                        onlineDialog = new Dialog(ActivityNFCPay.this,
                                R.style.POSPassportDialog);
                        onlineDialog.setContentView(R.layout.dialog_seem_toast);
                        onlineDialog.setOwnerActivity(ActivityNFCPay.this);
                    }
                    // Cancel-on-touch-outside plus this activity as cancel listener means any
                    // dismissal by the user runs onCancel.
                    onlineDialog.setCanceledOnTouchOutside(true);
                    onlineDialog.setCancelable(true);
                    onlineDialog.setOnCancelListener(ActivityNFCPay.this);
                    TextView dialogContent = (TextView) onlineDialog.findViewById(R.id.toast_dialog_content_textview);
                    dialogContent.setText(dialogTitle);
                    onlineDialog.show();
                }

            }
        };
        // From API 33 the variant with an export flag is used; RECEIVER_NOT_EXPORTED lets through
        // only the app's own broadcasts and system ones such as the NFC adapter change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(stateReceiver, stateFilter);
        }

        // The open-NFC prompt appears only when HCE is supported, at least one bound card exists,
        // the device has an adapter and that adapter is switched off.
        if (Common.isSupportHCE(this.getApplicationContext())
                && Common.getAllBindCardInfo(ActivityNFCPay.this).size() > 0) {
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                if (!nfcAdapter.isEnabled()) {
                    // 弹框提示用户打开NFC
                    Common.showSingleButtonsDialog(
                            this,
                            getResources().getString(
                                    R.string.offline_nfc_prompt),
                            getResources().getString(R.string.open_nfc_prompt),
                            Gravity.CENTER,
                            0,
                            true,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Choosing the button reported as which 0 sets PAY_SUCCESS, so
                                    // a later dialog cancel finishes the screen.
                                    if (which == 0) {
                                        payStatus = PAY_SUCCESS;
                                    }
                                }
                            });

                }
            }
        }

        // Paired with the unregister call in onDestroy.
        ActivityTracker.getInstance().register(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isForeground = true;
        ActivityTracker.getInstance().unregister();
        // Only the instance that owns the dialog dismisses it, so destroying one instance leaves a
        // dialog owned by another open instance showing.
        if (onlineDialog != null && onlineDialog.getOwnerActivity() == this) {
            onlineDialog.dismiss();
            onlineDialog = null;
        }
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Values of payStatus that onCancel compares against; 0 matches neither.
     */
    static final int PAY_SUCCESS = 1;
    static final int PAY_FAIL = 2;

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = false;
        // Three cases: if a seed is downloaded, the container is hidden and the downloaded tip is
        // shown. Otherwise, if the base class's sessionInfo has unSuportOffline "0", the tip and
        // container are shown. In every other case, including a null sessionInfo, both are hidden.
        if (NfcStateHelper.isSeedDownloaded(ActivityNFCPay.this)) {
            downloadSeedContainer.setVisibility(View.INVISIBLE);
            tipsDownloadSeed.setText(R.string.tips_nfc_has_downloaded);
        } else if (sessionInfo != null && sessionInfo.unSuportOffline != null
                && sessionInfo.unSuportOffline.equals("0")) {
            tipsDownloadSeed.setVisibility(View.VISIBLE);
            tipsDownloadSeed.setText(R.string.text_nfc_pay_01);
            downloadSeedContainer.setVisibility(View.VISIBLE);
        } else {
            downloadSeedContainer.setVisibility(View.INVISIBLE);
            tipsDownloadSeed.setVisibility(View.INVISIBLE);
        }

    }
}
