/*
 * Acts on the NFC input and read screens through their views and Robolectric shadows. enter builds
 * the input screen and fills it through pickDate. tap turns NFC on, presses Start and dispatches
 * the chip's tag from a separate thread. readPassport chains these in order: it turns the MRZ's
 * YYMMDD dates into yyyy-MM-dd, opens the read screen from the intent that Next started, taps the
 * chip and waits with await until that screen finishes. Every step idles the main looper so that
 * state changes are visible before the next step reads them.
 */
package com.alrodor.identity.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import com.alrodor.identity.base.utils.ContextUtils;
import com.alrodor.identity.nfc.ui.NfcInfoInputActivity;
import com.alrodor.identity.nfc.ui.NfcReadActivity;
import com.alrodor.identity.platform.utils.MiscUtil;
import com.alrodor.identity.platform.widget.dialog.DatePickerDialog;

import org.jmrtd.lds.icao.MRZInfo;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nfcchip.PassportChip;

/**
 * Does the passport holder's part on the NFC screens, as a user would: types the document number,
 * picks the two dates on the wheels, taps Next, taps Start and holds the passport to the phone.
 * A run needs {@code @Config(shadows = {RealIsoDep.Iso.class, RealIsoDep.Base.class})}.
 */
public class PassportHolder {

    /** Main-looper work, its clock going as fast as the real one, until done; at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round runs 20 ms of looper time and sleeps 20 ms of real time, so background
        // threads keep pace with the looper clock. After 1000 rounds, 20 s, an AssertionError ends
        // the test.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Opens the date wheel of a field, turns it to yyyy-MM-dd and confirms. */
    public static void pickDate(Activity input, int field, String date) {
        // The date must have three dash-separated numeric parts, or the split and parse calls
        // throw.
        String[] ymd = date.split("-");
        input.findViewById(field).performClick();
        // The click must have opened a DatePickerDialog, or this cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.datePicker.setSelectedYear(Integer.parseInt(ymd[0]));
        dialog.datePicker.setSelectedMonth(Integer.parseInt(ymd[1]));
        dialog.datePicker.setSelectedDay(Integer.parseInt(ymd[2]));
        dialog.findViewById(com.alrodor.identity.platform.R.id.fl_sure).performClick();
        // Idles so the confirm's effects, such as the Next button's enabled state, are visible to
        // the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the input screen and types the number and the dates (yyyy-MM-dd). */
    public static NfcInfoInputActivity enter(Intent inputScreen, String number, String birth, String expiry) {
        NfcInfoInputActivity input = Robolectric.buildActivity(NfcInfoInputActivity.class, inputScreen).setup().get();
        ((EditText) input.findViewById(R.id.txt_passport_num)).setText(number);
        pickDate(input, R.id.ll_birthday, birth);
        pickDate(input, R.id.ll_validity, expiry);
        return input;
    }

    /** The phone has NFC and it is on; before the first screen that uses it. */
    public static NfcAdapter nfcOn(Context context) {
        // The NFC feature is declared before the default adapter is looked up and enabled.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * With NFC on, taps Start on the read screen and holds the chip to the phone; the NFC service
     * calls back on a thread of its own.
     */
    public static void tap(NfcReadActivity read, PassportChip chip) throws InterruptedException {
        // Called again here so that NFC is on even for a read screen built without a prior nfcOn.
        NfcAdapter adapter = nfcOn(read);
        read.findViewById(R.id.btn_start_read).performClick();
        // The tag is dispatched from a new thread, as the NFC service would call back off the main
        // thread. join returns once that dispatch call has returned.
        Thread nfc = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(chip.tag()));
        nfc.start();
        nfc.join();
    }

    /**
     * The whole step, with the data printed in the passport: returns the read screen once it has
     * closed, having started the next page (the passport result page) when there is one.
     */
    public static NfcReadActivity readPassport(Intent inputScreen, PassportChip chip) throws InterruptedException {
        MRZInfo mrz = chip.getMrz();
        // NFC is turned on for the application before any screen is built.
        nfcOn(ContextUtils.getApplication());
        // The MRZ's YYMMDD dates are converted to the yyyy-MM-dd form that pickDate expects.
        NfcInfoInputActivity input = enter(inputScreen, mrz.getDocumentNumber(),
                MiscUtil.convertFromMrzDate(mrz.getDateOfBirth()), MiscUtil.convertFromMrzDate(mrz.getDateOfExpiry()));
        input.findViewById(R.id.nfc_next_button).performClick();
        NfcReadActivity read = Robolectric.buildActivity(NfcReadActivity.class,
                shadowOf(input).getNextStartedActivity()).setup().get();
        tap(read, chip);
        // Returns only once the read screen is finishing, or fails after 20 s.
        await(read::isFinishing);
        return read;
    }
}
