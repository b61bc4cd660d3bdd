/*
 * Lets the user add a calendar feed account or edit an existing one, on a screen built in code: a
 * preference fragment sits above a full-width add or update button. onCreate reads the launch
 * extras and uses the feed id and an account lookup to decide whether the button creates or
 * updates. It may show an account chooser, then clears the default shared preferences and attaches
 * the fragment, which edits those preferences. A picked account's stored data reaches the fragment
 * through UserDataListener. A click gathers the preferences into a CalfeedUserData for
 * CalfeedAccountManager, and sync broadcasts received while resumed show toasts.
 */
package com.cyneria.calfeedreaderlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.pridaren.werkself.mobile.android.R;

public class CyneriaPreferencesActivity extends AppCompatActivity implements View.OnClickListener {

    private Button addOrUpdateButton;
    /**
     * Each sync status action becomes a long toast, with the account_name extra filled into that
     * action's format string resource. A null action is ignored. sync_finished also finishes the
     * activity, so a finished sync closes this screen.
     */
    private final BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String message;
            final String accountName = intent.getStringExtra(ACCOUNT_NAME_KEY);
            if (action == null) {
                return;
            }

            switch (action) {
                case "sync_started":

                    message = String.format(getString(R.string.sync_started), accountName);
                    Toast.makeText(CyneriaPreferencesActivity.this, message, Toast.LENGTH_LONG).show();

                    break;
                case "sync_failed":

                    message = String.format(getString(R.string.sync_failed), accountName);
                    Toast.makeText(CyneriaPreferencesActivity.this, message, Toast.LENGTH_LONG).show();

                    break;

                case "sync_failed_permissions_not_granted":

                    message = String.format(getString(R.string.sync_failed_permissions), accountName);
                    Toast.makeText(CyneriaPreferencesActivity.this, message, Toast.LENGTH_LONG).show();

                    break;
                case "sync_finished":

                    message = String.format(getString(R.string.sync_finished), accountName);
                    Toast.makeText(CyneriaPreferencesActivity.this, message, Toast.LENGTH_LONG).show();

                    CyneriaPreferencesActivity.this.finish();
                    break;
            }
        }
    };
    private FrameLayout frameLayout;
    private RelativeLayout relativeLayout;
    private RelativeLayout.LayoutParams relativeLayoutParams;
    private SharedPreferences sharedPreferences;
    /**
     * Rebuilt by arePrefsValid on each click, and read afterwards by showErrorDialog.
     */
    private CalfeedUserData calfeedUserData;
    /**
     * The account being edited. It is set by a pick in the chooser, by the feed id lookup in
     * showCyneriaPreferencesFragment, or at click time in onClick.
     */
    private Account account;
    /**
     * Decided once in onCreate. It selects the button label and whether a click calls
     * createAccount or updateAccount.
     */
    private boolean isNewAccount;
    /**
     * Holds -1 when the launch intent has no calfeed_id extra.
     */
    private int calfeedId;
    /**
     * The shown fragment, which receives a picked account's data.
     */
    private UserDataListener userDataListener;

    public static final String ACCOUNT_NAME_KEY = "account_name";

    /**
     * Creates the container on demand, so a view can be added before initView has built it.
     */
    private void addViewToContainer(View view) {

        if (relativeLayout == null) {
            initContainer();
        }

        relativeLayout.addView(view);
    }

    /**
     * Builds a new CalfeedUserData from the current default shared preferences on each call, so it
     * reflects the latest edits made in the fragment. The URL comes from the calendar_url extra,
     * or else from the chosen account's stored user data. The other fields fall back to fixed
     * defaults when a preference is missing; for example, an unset update frequency gives 1 and
     * alarms default to true. CalfeedUserData.isValid makes the decision.
     */
    private boolean arePrefsValid() {
        calfeedUserData = new CalfeedUserData();

        String url = getIntent().getStringExtra("calendar_url");
        if (url == null) {
            AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            // If no account has been chosen yet, account is still null here and there is no URL.
            if (accountManager != null && account != null) {
                url = accountManager.getUserData(account, getString(R.string.preferences_url_key));
            }
        }

        calfeedUserData.setCalfeedName(
                sharedPreferences.getString(getString(R.string.preferences_name_key),
                        "")
        );

        calfeedUserData.setCalfeedUrl(url);

        calfeedUserData.setColor(
                sharedPreferences.getInt(getString(R.string.preferences_color_key),
                        -243222)
        );

        calfeedUserData.setShouldImportAlarms(
                sharedPreferences.getBoolean(getString(R.string.preferences_event_alarms_key),
                        true)
        );

        calfeedUserData.setUpdatesFrequency(
                sharedPreferences.getInt(getString(R.string.preferences_updates_key),
                        1)
        );

        return calfeedUserData.isValid();
    }

    /**
     * Builds the launch intent; the extra keys must match those read in onCreate, arePrefsValid
     * and CyneriaPreferencesFragment.onCreatePreferences.
     */
    public static Intent createIntent(Context context, String calfeedName, String calfeedUrl,
                                      boolean shouldChooseAccount, int calfeedId, String textColor) {
        Intent intent = new Intent(context, CyneriaPreferencesActivity.class);
        intent.putExtra("calendar_name", calfeedName);
        intent.putExtra("calendar_url", calfeedUrl);
        intent.putExtra("should_show_choose_account", shouldChooseAccount);
        intent.putExtra("calfeed_id", calfeedId);
        intent.putExtra("text_color", textColor);
        return intent;
    }

    /**
     * The button gets a generated id so that the fragment frame can be laid out above it by rule.
     */
    private void initButton() {
        addOrUpdateButton = new Button(this);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addOrUpdateButton.setLayoutParams(layoutParams);
        addOrUpdateButton.setId(View.generateViewId());
    }

    private void initContainer() {
        relativeLayout = new RelativeLayout(this);
        relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Its generated id is the container that the fragment transaction in
     * showCyneriaPreferencesFragment targets.
     */
    private void initFragmentContainer() {
        frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setId(View.generateViewId());
    }

    /**
     * The fragment frame fills the space above the button, so it leaves the button free.
     */
    private void initView() {
        // The order matters: the button's id must exist before the frame's ABOVE rule can refer to
        // it, and both views need the container first.
        initContainer();
        initFragmentContainer();
        initButton();
        ((RelativeLayout.LayoutParams) frameLayout.getLayoutParams())
                .addRule(RelativeLayout.ABOVE, addOrUpdateButton.getId());

        addViewToContainer(addOrUpdateButton);
        addViewToContainer(frameLayout);

        // The container's own match-parent params are applied here, so it fills the window.
        setContentView(relativeLayout, relativeLayoutParams);
    }

    /**
     * Remembers the picked account and forwards its stored name, color, update frequency and alarm
     * flag to the fragment as raw user data strings. The fragment then writes them into the shared
     * preferences. Without an AccountManager, the account is still remembered but nothing is
     * forwarded.
     */
    private void onAccountChosen(Account account) {
        this.account = account;
        final AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        if (accountManager == null) {
            return;
        }
        final String name = accountManager.getUserData(account, getString(R.string.preferences_name_key));
        final String color = accountManager.getUserData(account, getString(R.string.preferences_color_key));
        final String updatesFrequency = accountManager.getUserData(account, getString(R.string.preferences_updates_key));
        final String shouldImportAlarms = accountManager.getUserData(account, getString(R.string.preferences_event_alarms_key));

        if (userDataListener != null) {
            userDataListener.onDataChanged(name, color, updatesFrequency, shouldImportAlarms);
        }
    }

    /**
     * Lists the accounts of the type from Constants.getAccountType. names is filled index for
     * index, so a clicked position which maps straight back to accounts[which].
     */
    private void showChooseAccountDialog() {
        final AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        if (accountManager == null) {
            return;
        }
        final Account[] accounts = accountManager.getAccountsByType(Constants.getAccountType());
        final String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.choose_account)
                .setItems(
                        names,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onAccountChosen(accounts[which]);
                            }
                        });

        // Releasing back finishes the whole activity, not just the dialog. Returning false also
        // leaves the key to the dialog's own handling.
        alertDialogBuilder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            CyneriaPreferencesActivity.this.finish();
                        }
                        return false;
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside does not dismiss the dialog, so it ends either with a pick or with
        // back, which also finishes the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Assigns the fragment as userDataListener before any pick can happen, even though onCreate
     * shows the dialog first. The fragment's arguments are the launch extras. When no account is
     * chosen yet but one exists for calfeedId, that account's stored name, reminders, color and
     * update frequency are added as strings.
     */
    private void showCyneriaPreferencesFragment() {
        final CyneriaPreferencesFragment cyneriaPreferencesFragment = new CyneriaPreferencesFragment();
        userDataListener = cyneriaPreferencesFragment;
        // Missing extras become an empty bundle, so the fragment always receives a non-null
        // arguments bundle.
        final Bundle extras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();

        if (account == null) {

            final AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            Account account = CalfeedHelper.getAccountForCalfeedId(this, calfeedId);

            if (account != null && accountManager != null) {
                // A found account is kept in the field, so onClick can update it without another
                // lookup.
                this.account = account;
                extras.putString("calendar_name",
                        accountManager.getUserData(account, getString(R.string.preferences_name_key)));
                final String shouldImportAlarms =
                        accountManager.getUserData(account, getString(R.string.preferences_event_alarms_key));
                extras.putString("reminders", shouldImportAlarms);
                final String color = accountManager.getUserData(account, getString(R.string.preferences_color_key));
                extras.putString("color", color);
                final String updatesFrequency =
                        accountManager.getUserData(account, getString(R.string.preferences_updates_key));
                extras.putString("updates_frequency", updatesFrequency);
            }
        }

        cyneriaPreferencesFragment.setArguments(extras);

        // Builds the frame only when initView has not already done so.
        if (frameLayout == null) {
            initFragmentContainer();
            addViewToContainer(frameLayout);
        }

        // replace swaps out any fragment already in the frame, so only one preferences fragment is
        // shown.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(frameLayout.getId(), cyneriaPreferencesFragment, CyneriaPreferencesFragment.TAG)
                .commit();
    }

    /**
     * Relies on the calfeedUserData from the arePrefsValid call just made in onClick. An empty
     * name gets the specific need-a-name message, and any other failure gets the generic one. Both
     * dialogs get an OK button that only dismisses them.
     */
    private void showErrorDialog() {
        if (calfeedUserData.getCalfeedName().isEmpty()) {
            DialogManager
                    .buildAlertDialog(this, R.string.error_message_title,
                            R.string.error_message_need_calendar_name, true)
                    .show();
        } else {
            DialogManager
                    .buildAlertDialog(this, R.string.error_message_title, R.string.generic_fail_message, true)
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        // onClick itself never finishes the activity, whether the input is valid or not. Closing
        // happens in the sync receiver or through back in the chooser.
        if (arePrefsValid()) {
            final CalfeedAccountManager calfeedAccountManager = new CalfeedAccountManager(this);

            if (isNewAccount) {
                // A new account is named after the name preference as it stands at click time.
                calfeedAccountManager
                        .createAccount(sharedPreferences
                                        .getString(getString(R.string.preferences_name_key), ""),
                                calfeedUserData);
            } else {
                // Without a chosen account, the account stored for calfeedId is looked up now.
                if (account == null) {
                    account = CalfeedHelper.getAccountForCalfeedId(this, calfeedId);
                }
                calfeedAccountManager.updateAccount(account, calfeedUserData);
            }
        } else {
            showErrorDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        // Defaults to true when the extra is absent, so a bare launch shows the account chooser.
        final boolean shouldChooseAccount =
                getIntent().getBooleanExtra("should_show_choose_account", true);

        calfeedId = getIntent().getIntExtra("calfeed_id", -1);
        // Example: with no calfeed_id and should_show_choose_account false, the account is new and
        // the button reads add. With a calfeed_id whose account exists, the button reads update.
        if (calfeedId == -1) {
            isNewAccount = !shouldChooseAccount;
        } else {
            isNewAccount = !CalfeedHelper.doesAccountExist(this, calfeedId);
        }

        addOrUpdateButton
                .setText(isNewAccount ? R.string.add_calfeed : R.string.update_account);
        addOrUpdateButton.setOnClickListener(this);


        // The dialog is only shown here. The pick arrives later, once the fragment and listener
        // set up below exist.
        if (shouldChooseAccount) {
            showChooseAccountDialog();
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears every default preference before the fragment is attached, so values from an
        // earlier session don't appear. The fragment writes its argument values back in
        // onViewCreated, which runs after this clear.
        sharedPreferences.edit().clear().apply();

        showCyneriaPreferencesFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are received only while the
        // activity is resumed.
        this.unregisterReceiver(syncStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("sync_finished");
        syncFilter.addAction("sync_started");
        syncFilter.addAction("sync_failed_permissions_not_granted");
        syncFilter.addAction("sync_failed");

        // Not exported, so only broadcasts from within the app reach the receiver.
        ContextCompat.registerReceiver(this, syncStatusReceiver, syncFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Callback from the activity to the fragment when an account is picked. The values are the
     * account's raw user data strings and may be null.
     */
    interface UserDataListener {

        void onDataChanged(String name, String color, String updatesFrequency, String shouldImportAlarms);
    }

}
