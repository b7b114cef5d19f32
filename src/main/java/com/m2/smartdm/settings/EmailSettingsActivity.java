/*
 * Lets the user edit the email recipients, subject and message that are kept in the
 * "PREFERENCE_SETTINGS" shared preferences. onCreate loads the three stored values into the
 * fields, and onBackPressed validates the recipients, stores all three fields and returns to
 * SettingsActivity. Recipients form a comma-separated list. Typing a comma, leaving the field,
 * resuming the activity or picking a contact runs setEmailids, which filters the entries and
 * passes them to startLooping to redraw each address as an image chip. Tapping the contacts icon
 * at the field's right edge requests READ_CONTACTS and opens the system contact picker with
 * request code 1, and onActivityResult appends the picked contact's addresses.
 */
package com.m2.smartdm.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.SmartDMApplication;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Most behaviour runs from the listeners that mountdata attaches to the recipient field, plus the
 * activity callbacks that hand text between the fields and the preferences file.
 */
public class EmailSettingsActivity extends ActionBarActivity {

    /**
     * Recipient, subject and message inputs; mountdata looks the same views up a second time.
     */
    private EditText ET_RECP_MAILID;
    private EditText ET_EMAIL_SUB;
    private EditText ET_EMAIL_MSG;
    /**
     * Assigned only in onBackPressed, right before setEmailSettingsPreference copies them into the
     * editor; until then they are null, which is also the fallback UpdateUI passes when a key is
     * missing.
     */
    String RECP_EMAIL = null;
    String MAIL_SUBJ = null;
    String MAIL_MSG = null;
    /**
     * Never assigned in this class, so the calls that pass them pass null.
     */
    String KEY, VALUE;
    /**
     * Buffer in onActivityResult for the picked contact's comma-joined addresses; it is reset to
     * empty after every picker result.
     */
    private String getEmailContact = "";
    private Drawable addContacts;
    /**
     * Set to 1 when the contacts icon is tapped and back to 0 in onBackPressed; a new instance
     * starts at 0, so onCreate always loads the stored values.
     */
    public int contactsSelected = 0;
    /**
     * Set when setEmailids cuts an over-long list down to exactly 64 entries.
     */
    private boolean has64Email = false;
    private String mailRecip;
    private SharedPreferences permSharedPref;
    /**
     * Both are set in onRequestPermissionsResult once the contacts permission is granted.
     */
    private boolean isAllPermissionGrnated = false;
    /**
     * Holds the copy of one chip's drawing only while that chip's span is built in startLooping,
     * and is cleared after each chip.
     */
    Bitmap viewBmp;
    int x = 0;


    /**
     * mountdata must run after setContentView because it looks up the views and installs the icon
     * and listeners. The watcher is attached before UpdateUI, so the setText calls there pass
     * through it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar.setActionBar(this);
        setContentView(R.layout.activity_sendemail);
        ET_RECP_MAILID = (EditText) findViewById(R.id.etRecipient);
        ET_EMAIL_SUB = (EditText) findViewById(R.id.etSubject);
        ET_EMAIL_MSG = (EditText) findViewById(R.id.etMessage);
        mountdata();
        ET_RECP_MAILID.addTextChangedListener(textWatcher);

        if (contactsSelected == 0) {
            getEmailSettingsPreference(KEY, VALUE);
            UpdateUI();

        }
    }

    @Override
    public void onResume() {
        // Runs after onActivityResult when the picker closes, and after UpdateUI on first start,
        // so both stored and newly appended addresses are redrawn as chips.
        setEmailids();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void UpdateUI() {

        // The file name matches setEmailSettingsPreference and getEmailSettingsPreference; mode 0
        // is MODE_PRIVATE.
        SharedPreferences pref = getSharedPreferences("PREFERENCE_SETTINGS", 0);
        // Each field falls back to its pending value when the key is absent, and the cursor is
        // then moved to the end of the text.
        mailRecip = pref.getString(SmartDMApplication.EMAIL_RECEPIENT, RECP_EMAIL);
        ET_RECP_MAILID.setText(mailRecip);
        if(!ET_RECP_MAILID.getText().equals("")) {
            ET_RECP_MAILID.setSelection(ET_RECP_MAILID.getText().length());
        }
        ET_EMAIL_SUB.setText(pref.getString(SmartDMApplication.EMAIL_SUBJECT, MAIL_SUBJ));
        if(!ET_EMAIL_SUB.getText().equals("")){
            ET_EMAIL_SUB.setSelection(ET_EMAIL_SUB.getText().length());
        }
        ET_EMAIL_MSG.setText(pref.getString(SmartDMApplication.EMAIL_MESSAGE, MAIL_MSG));
        if(!ET_EMAIL_MSG.getText().equals("")){
            ET_EMAIL_MSG.setSelection(ET_EMAIL_MSG.getText().length());
        }
    }

    /**
     * Only stages the three values on the caller's editor; the caller decides when to commit.
     */
    public void updatePreferences(SharedPreferences.Editor editor) {
        editor.putString(SmartDMApplication.EMAIL_RECEPIENT, RECP_EMAIL);
        editor.putString(SmartDMApplication.EMAIL_SUBJECT, MAIL_SUBJ);
        editor.putString(SmartDMApplication.EMAIL_MESSAGE, MAIL_MSG);
    }

    /**
     * The keys written come from updatePreferences, not from the arguments. commit is synchronous,
     * so the values are on disk before onBackPressed finishes the activity.
     */
    private void setEmailSettingsPreference(String key, String value) {
        SharedPreferences preferences = getSharedPreferences("PREFERENCE_SETTINGS", 0);
        SharedPreferences.Editor edit = preferences.edit();
        updatePreferences(edit);
        edit.commit();
    }

    /**
     * Reads one string from the same file and returns defaultValue when the key is absent.
     */
    private String getEmailSettingsPreference(String key, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences("PREFERENCE_SETTINGS", 0);
        String prefValue = preferences.getString(key, defaultValue);
        return prefValue;
    }

    /**
     * Attaches the contacts icon as the recipient field's right compound drawable and registers
     * the touch and focus listeners on that field.
     */
    public void mountdata() {
        ET_RECP_MAILID = (EditText) findViewById(R.id.etRecipient);
        ET_EMAIL_SUB = (EditText) findViewById(R.id.etSubject);
        ET_EMAIL_MSG = (EditText) findViewById(R.id.etMessage);
        addContacts = getResources().getDrawable(R.drawable.contacts_icon);
        addContacts.setBounds(0, 0, addContacts.getIntrinsicWidth(), addContacts.getIntrinsicHeight());
        ET_RECP_MAILID.setCompoundDrawablesWithIntrinsicBounds(null, null, addContacts, null);
        ET_RECP_MAILID.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the contacts icon at the right edge opens the contact picker
                    if (event.getX() > ET_RECP_MAILID.getWidth() - addContacts.getIntrinsicWidth()) {
                        // Hides the keyboard before the picker covers the screen.
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(ET_RECP_MAILID.getWindowToken(), 0);
                        // checkContactPermission asks for READ_CONTACTS on every tap and returns
                        // only the state at tap time, so after a first-time grant the user has to
                        // tap again to open the picker.
                        if(checkContactPermission()) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, 1);
                        }
                        // Marked even when the picker was not started because the permission is
                        // missing.
                        contactsSelected = 1;
                        // Returning false leaves the touch to the EditText's own handling, such as
                        // cursor placement.
                        return false;
                    }
                }

                return false;
            }
        });


        ET_RECP_MAILID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean flag) {
                // On focus loss a valid list is redrawn as chips; otherwise only a dialog appears
                // and the text stays as typed.
                if (!flag) {
                    if (validateEmail()) {
                        setEmailids();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
                        builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
                        builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
        });
    }


    /**
     * Handles the contact picker result: the contact ID is the last path segment of the returned
     * URI, and every email row for that contact is collected into listmails.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (reqCode == 1) {
                String id = null;
                Cursor emails = null;
                String email = "";
                ArrayList<String> listmails = new ArrayList<String>();
                String e_mail;

                try {
                    Uri uri = data.getData();
                    id = uri.getLastPathSegment();
                    emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                            new String[]{id}, null);

                    while (emails.moveToNext()) {
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        listmails.add(email);
                    }
                } catch (Exception e) {
                } finally {

                    // Also runs when the query or getData throws, for example on null data. email
                    // then stays empty and the no-email toast is shown.
                    if (emails != null) {
                        emails.close();
                    }

                    // Both checks fail when the contact has no email rows.
                    if (email.length() != 0 && listmails.size() != 0) {
                        if (ET_RECP_MAILID.getText().toString().equalsIgnoreCase("")) {

                        } else {
                            // Trims whitespace around the existing text before anything is
                            // appended.
                            e_mail = ET_RECP_MAILID.getText().toString().trim();
                            ET_RECP_MAILID.setText(e_mail);
                            if(!ET_RECP_MAILID.getText().equals("")) {
                                ET_RECP_MAILID.setSelection(ET_RECP_MAILID.getText().length());
                            }
                        }
                        for (int i = 0; i < listmails.size(); i++) {
                            if (i == listmails.size() - 1) {
                                getEmailContact += listmails.get(i);
                            } else {
                                getEmailContact += listmails.get(i) + ",";
                            }
                        }

                        // The contact's addresses are appended, followed by a comma, only when the
                        // field does not already hold them as whole entries.
                        boolean availmail = ("," + ET_RECP_MAILID.getText().toString() + ",").contains("," + getEmailContact + ",");
                        if (availmail) {
                        } else {
                            ET_RECP_MAILID.setText(ET_RECP_MAILID.getText() + getEmailContact + ",");
                            if(!ET_RECP_MAILID.getText().equals("")) {
                                ET_RECP_MAILID.setSelection(ET_RECP_MAILID.getText().length());
                            }

                        }

                    } else {
                        Toast.makeText(EmailSettingsActivity.this, SmartDMApplication.CONTACT_NO_EMAIL, Toast.LENGTH_LONG).show();
                    }
                    // Cleared so the next pick starts from an empty buffer.
                    getEmailContact = "";
                }
            }
        }
    }

    public boolean validateEmail() {
        String email = ET_RECP_MAILID.getText().toString().trim();
        if (email.length() > 0) {
            if (email.contains(",")) {
                int lstletr = email.length();
                if (email.substring(lstletr - 1).equalsIgnoreCase(",")) {
                    lstletr = lstletr - 1;
                    email = email.substring(0, lstletr);
                }
                int original1 = email.length();
                String replaced = email.replaceAll("\\,", "");
                int countmail = original1 - replaced.length();
                boolean flag = true;

                String emailString[] = email.split(",");
                for (int range = 0; range < countmail + 1; range++) {

                    if (emailString[range].contains("@") == false) {
                        flag = false;
                        break;
                    }

                    if (emailString[range].contains("@")) {
                        int have = emailString[range].length();
                        int replced = emailString[range].replaceAll("\\@", "").length();
                        // have minus replced is the number of @ signs in the entry; only exactly
                        // one passes.
                        if (have - replced == 1) {

                            String emailString1 = emailString[range];

                            for (int i = 0; i < emailString1.length(); i++) {
                                char emailChar = emailString1.charAt(i);

                                // The pattern check runs on each character that is a letter,
                                // digit, underscore or ASCII 33 to 47 (the punctuation from ! to
                                // /). Its result is the same on every pass, so the entry's outcome
                                // is that pattern match. Once flag is false, the next such
                                // character breaks out, and no later entry can set it back.
                                if ((emailChar >= 'A' && emailChar <= 'Z') || (emailChar >= '0' && emailChar <= '9') || (emailChar == '_') || (emailChar >= 'a' && emailChar <= 'z') || (emailChar >= 33 && emailChar <= 47)) {

                                    boolean isEmailValid = validateEmailAddress(emailString1);
                                    if (flag) {
                                        if (isEmailValid) {
                                            flag = true;
                                        }
                                        else{
                                            flag = false;
                                        }

                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else {
                            flag = false;
                        }
                    } else {
                        flag = false;
                    }

                }
                return flag;
            } else {
                // Starts false and becomes true only with exactly one @; the pattern check then
                // decides as in the list branch.
                boolean flag = false;
                if (email.contains("@")) {

                    int have = email.length();
                    int replced = email.replaceAll("\\@", "").length();
                    if (have - replced == 1) {
                        flag = true;

                        for (int i = 0; i < email.length(); i++) {
                            char emailChar = email.charAt(i);

                            if ((emailChar >= 'A' && emailChar <= 'Z') || (emailChar >= '0' && emailChar <= '9') || (emailChar == '_') || (emailChar >= 'a' && emailChar <= 'z') || (emailChar >= 33 && emailChar <= 47)) {

                                boolean isEmailValid = validateEmailAddress(email);
                                if (flag) {
                                    if (isEmailValid) {
                                        flag = true;
                                    } else {
                                        flag = false;
                                    }

                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                return flag;
            }
        }
        // A blank or whitespace-only field is accepted, so the user can leave with no recipients.
        return true;
    }


    /**
     * Turns the recipient text into valid, comma-terminated entries and passes them to
     * startLooping. A one-character text or a leading comma shows a dialog: the lone character is
     * cleared, and otherwise only the valid entries are kept. In all other cases each invalid
     * entry raises its own dialog. All valid entries are kept if the last entry is valid and there
     * are at most 64; otherwise the last entry is dropped.
     */
    public void setEmailids() {


        String email = ET_RECP_MAILID.getText().toString().trim();
        if (!email.equals("")) {
            String emailString = null;
            if (email.length() == 1 || email.charAt(0) == ',') {

                AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
                builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
                builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                if (email.length() == 1) {
                    ET_RECP_MAILID.setText("");
                } else {

                    String emailString1[] = email.split(",");

                    for (int range = 0; range < emailString1.length; range++) {
                        if (isValidEmail(emailString1[range]) && emailString == null) {
                            emailString = emailString1[range] + ",";
                        } else if (isValidEmail(emailString1[range]) && emailString != null) {
                            emailString += emailString1[range] + ",";
                        }
                    }

                    // Stays null when no entry is valid, and the typed text is then left
                    // unchanged.
                    if (emailString != null) {
                        String entAddresses[] = emailString.split(",");
                        startLooping(entAddresses);
                    }
                }


            } else {
                String emailString1[] = email.split(",");

                for (int range = 0; range < emailString1.length; range++) {
                    if (!isValidEmail(emailString1[range])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
                        builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
                        builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }

                // At most 64 recipients are accepted
                if (isValidEmail(emailString1[emailString1.length - 1]) && emailString1.length < 65) {
                    // The last entry is valid here, so emailString cannot stay null. Invalid
                    // middle entries drop out when the valid ones are rebuilt into the "a,b,"
                    // form.
                    for (int range = 0; range < emailString1.length; range++) {
                        if (isValidEmail(emailString1[range]) && emailString == null) {
                            emailString = emailString1[range] + ",";
                        } else if (isValidEmail(emailString1[range]) && emailString != null) {
                            emailString += emailString1[range] + ",";
                        }
                    }

                    String entAddresses[] = emailString.split(",");
                    startLooping(entAddresses);
                } else {

                    // More than 64 entries adds one more dialog. An invalid last entry on its own
                    // adds none, since the loop above already showed one for it.
                    if (emailString1.length > 64) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
                        builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
                        builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                    // With a single entry, reaching here means it failed, so the field is cleared.
                    if (emailString1.length == 1) {
                        ET_RECP_MAILID.setText("");
                    } else {
                        // Drop the last entry and keep the rest
                        String s[];
                        int i = emailString1.length;
                        s = new String[i - 1];
                        for (i = 0; i < emailString1.length - 1; i++) {
                            s[i] = emailString1[i];
                        }
                        if(s.length != 0){
                            startLooping(s);
                        }
                        if (s.length == 64) {
                            has64Email = true;
                        }

                    }
                }
            }
        }
    }

    /**
     * Null is rejected; otherwise the whole sequence must match the platform's EMAIL_ADDRESS
     * pattern, so an address with a space around it fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    // Rebuilds the recipient field without duplicates, drawing each address as a chip image
    private void startLooping(String entAddresses[]) {

        String u = null;
        String contactString = entAddresses[0] + ",";
        for (int cl = 1; cl < entAddresses.length; cl++) {
            if (isValidEmail(entAddresses[cl])) {
                for (int t = 0; t < cl; t++) {
                    if (!entAddresses[cl].equalsIgnoreCase(entAddresses[t])) {
                        u = entAddresses[cl];
                    } else {
                        u = null;
                        break;
                    }
                }
                if (u != null && entAddresses[cl].length() <= 256) {
                    contactString += u + ",";
                    u = null;
                }
            } else {
                u = null;
                // Each invalid entry after the first raises its own dialog and is left out.
                AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
                builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
                builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        // The spanned text is contactString itself, so the chip offsets below line up with the
        // text that goes into the field.
        SpannableStringBuilder ssb = new SpannableStringBuilder(contactString);
        String spanEmail[] = contactString.split(",");
        for (int range = 0; range < spanEmail.length; range++) {
            if (range < spanEmail.length - 1)
                spanEmail[range] = spanEmail[range] + ",";
        }

        if (!spanEmail[spanEmail.length - 1].contains(",")) {
            spanEmail[spanEmail.length - 1] = spanEmail[spanEmail.length - 1] + ",";
        }

        int count = 0;
        for (String mails : spanEmail) {

            // Each address is set on a TextView inflated from the chip layout, measured with no
            // size limit and laid out off-screen, so it has a size to draw at.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            TextView v = (TextView) inflater.inflate(R.layout.chips_edittext, null);
            v.setText(mails);
            setFlags(v, mails);
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(spec, spec);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.translate(-v.getScrollX(), -v.getScrollY());
            v.draw(c);
            // The drawing cache is copied so the bitmap outlives destroyDrawingCache on the next
            // lines.
            v.setDrawingCacheEnabled(true);
            viewBmp = v.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
            v.destroyDrawingCache();

            BitmapDrawable drawable = new BitmapDrawable(viewBmp);

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            // EXCLUSIVE_EXCLUSIVE keeps text typed right after a chip out of its span, so new
            // input shows as plain text.
            ssb.setSpan(new ImageSpan(drawable), count, count + mails.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // count moves past this piece to the start of the next chip.
            count = count + mails.length();
            System.gc();
            drawable.setCallback(null);

            viewBmp = null;
        }

        // setText reports the change with start 0, so the watcher re-enters setEmailids only if
        // the first character is a comma.
        ET_RECP_MAILID.setText(ssb);
        // The cursor goes to the end so typing continues after the last chip.
        ET_RECP_MAILID.setSelection(ET_RECP_MAILID.getText().length());
    }

    /**
     * On FROYO (API 8) and later this uses the same platform pattern as isValidEmail; older
     * versions use the app's EMAIL_MATCH_PATTERN.
     */
    private boolean validateEmailAddress(CharSequence target) {
        boolean is_validate = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            is_validate = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } else {
            is_validate = Pattern.compile(SmartDMApplication.EMAIL_MATCH_PATTERN).matcher(target).matches();
        }
        return is_validate;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count) {
            if (count >= 1) {

                if (chars.charAt(start) == ',') {
                    setEmailids();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    public void setFlags(TextView v, String mails) {
        mails = mails.trim();
    }

    /**
     * Replaces the default back behaviour. The screen closes only when validateEmail passes: the
     * list is redrawn, the three fields are committed, SettingsActivity is opened and this
     * activity finishes. Invalid input keeps the user here with a dialog.
     */
    public void onBackPressed() {
        if (validateEmail()) {
            setEmailids();
            // Read after setEmailids, so the stored text is the deduplicated, comma-terminated
            // list.
            RECP_EMAIL = ET_RECP_MAILID.getText().toString();
            MAIL_SUBJ = ET_EMAIL_SUB.getText().toString();
            MAIL_MSG = ET_EMAIL_MSG.getText().toString();
            setEmailSettingsPreference(KEY, VALUE);
            contactsSelected = 0;
            Intent backToSettings = new Intent(EmailSettingsActivity.this, SettingsActivity.class);
            startActivity(backToSettings);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingsActivity.this);
            builder.setTitle(SmartDMApplication.INVALID_EMAIL_TITLE);
            builder.setMessage(SmartDMApplication.INVALID_EMAIL_MSG);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sends a READ_CONTACTS request on every call and then reports the current grant state. The
     * request is asynchronous, so a grant made in its dialog is seen only on a later call, and the
     * answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkContactPermission() {
        int[] grantResults = new int[1];
        grantResults[0] = checkSelfPermission("android.permission.READ_CONTACTS");
        String[] perms = {"android.permission.READ_CONTACTS"};


        int permsRequestCode = 1;
        requestPermissions(perms, permsRequestCode);
        boolean allPermissionsGranted = true;
        for (String perm : perms) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
            }
        }
        return allPermissionsGranted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Empty arrays mean the request was interrupted, and it is then treated as cancelled.
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        // A denied permission that needs no rationale and is still not granted counts as "never
        // ask again". Any such permission opens the settings dialog.
        boolean neverAskBox = false;
        if (!allPermissionsGranted) {
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    Log.e("denied", permission);
                } else {
                    if (checkSelfPermission(permission)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        Log.e("set to never ask again", permission);
                        neverAskBox = true;
                    }
                }
            }
        }

        if (neverAskBox) {
            new AlertDialog.Builder(EmailSettingsActivity.this).setTitle(R.string.permissionReq).setMessage(getResources().getString(R.string.permissionAccess) + "\n\n" + getResources().getString(R.string.permission) + "(Contacts)").setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details page in system settings, where the permission can
                    // be granted by hand; Cancel only closes the dialog.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", EmailSettingsActivity.this.getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    EmailSettingsActivity.this.startActivity(i);
                }
            })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else if (allPermissionsGranted) {
            // Records the grant as "Conperm" in a separate preferences file. The picker is not
            // opened here, so the user taps the icon again.
            permSharedPref = getSharedPreferences("Conpermissions", MODE_PRIVATE);
            SharedPreferences.Editor edit = getSharedPreferences("Conpermissions", MODE_PRIVATE).edit();
            edit.putBoolean("Conperm", true);
            edit.commit();
            isAllPermissionGrnated = true;
        }
    }

}
