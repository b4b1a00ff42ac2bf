/*
 * Turns on NFC listening for an activity and reads an electronic travel document chip over IsoDep.
 * Callers enable either reader mode or foreground dispatch, then pass the returned adapter back to
 * the matching disable method. A discovered Tag goes to readTravel, which builds a BAC key from
 * the document number, birth date and expiry date and starts ReadTask. ReadTask opens the card on
 * a background thread and fills one EDocument. DG1 and DG2 are required, while DG3, DG5, DG7, DG11
 * and DG15 are optional. It then reports success or a numeric failure code to the listener on the
 * UI thread.
 */
package com.alrodor.identity.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.alrodor.identity.base.utils.ContextUtils;
import com.alrodor.identity.nfc.core.OnGetResultListener;
import com.alrodor.identity.nfc.model.AdditionalPersonDetails;
import com.alrodor.identity.nfc.model.DocType;
import com.alrodor.identity.nfc.model.EDocument;
import com.alrodor.identity.nfc.model.PersonDetails;
import com.alrodor.identity.nfc.util.Image;
import com.alrodor.identity.nfc.util.ImageUtil;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.utils.MiscUtil;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.IsoDepCardService;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.iso19794.FingerImageInfo;
import org.jmrtd.lds.iso19794.FingerInfo;

/**
 * Holds only static helpers plus ReadTask. The three dispatch fields below are the only state
 * shared between calls.
 */
public class IdentityNFCManager {

    private static final String TAG = "IdentityNFCManager";

    /**
     * Returns the default adapter after enabling reader mode for NFC-A, B, F, V and barcode tags.
     * It returns null when the device has no adapter or when enabling throws; that error is
     * logged, not thrown. Unlike enableForegroundDispatch, it does not check whether NFC is
     * switched on.
     */
    public static NfcAdapter enableReaderMode(Activity activity, NfcAdapter.ReaderCallback callback) {

        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
            if (nfc == null) return null;

            Bundle options = new Bundle();
// Work around for some broken Nfc firmware implementations that poll the card too fast
            options.putInt( NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 300 );

// Enable ReaderMode for all types of card
            nfc.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE, options);
            // The caller keeps this adapter so it can pass it to disableReaderMode later.
            return nfc;
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "DTFNfcManagerError", "error", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Behaves like the two-argument form with a null callback.
     */
    public static NfcAdapter enableReaderMode(Activity activity) {

        return enableReaderMode(activity, null);
    }

    /**
     * A null adapter, as returned when enabling failed, is ignored, so the result of
     * enableReaderMode can be passed straight through.
     */
    public static void disableReaderMode(Activity activity, NfcAdapter nfc) {
        if (nfc == null) {
            return;
        }

        try {
            nfc.disableReaderMode(activity);
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "DTFNfcManagerError", "error", Log.getStackTraceString(e));
        }
    }
    /**
     * Each of these three is built once, on the first call to enableForegroundDispatch that gets
     * this far, and reused by all later calls and activities. So the PendingIntent keeps pointing
     * at the class of the first activity passed in.
     */
    private static PendingIntent mNfcPendingIntent;
    private static IntentFilter mTagDetectedIntentFilter;
    private static String[][] mTechLists;

    public static NfcAdapter enableForegroundDispatch(Activity activity) {

        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
            if (nfc == null) {
                return null;
            }

            // Dispatch is not set up while NFC is switched off, and null tells the caller so.
            if (!nfc.isEnabled()) {
                return null;
            }

            if (mNfcPendingIntent == null) {
                // The intent reopens the same activity class with FLAG_ACTIVITY_SINGLE_TOP, so a
                // running top instance receives the tag intent instead of a new instance being
                // started.
                mNfcPendingIntent = PendingIntent.getActivity(activity, 0,
                        new Intent(activity, activity.getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }
            if (mTagDetectedIntentFilter == null) {
                mTagDetectedIntentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                mTagDetectedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            }

            if (mTechLists == null) {
                // Only tags that report NfcB technology match the dispatch filter.
                mTechLists = new String[][] { new String[] { NfcB.class.getName() } };
            }

            nfc.enableForegroundDispatch(activity, mNfcPendingIntent,
                    new IntentFilter[] {mTagDetectedIntentFilter}, mTechLists);

            return nfc;
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "DTFNfcManagerError", Log.getStackTraceString(e));

            return null;
        }
    }

    /**
     * Null handling and error logging are the same as in disableReaderMode.
     */
    public static void disableForegroundDispatch(Activity activity, NfcAdapter nfc) {
        if (nfc == null) {
            return;
        }

        try {
            nfc.disableForegroundDispatch(activity);
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "DTFNfcManagerError", "error", Log.getStackTraceString(e));
        }
    }
    /**
     * If the BAC key constructor rejects the three strings, the exception is recorded and the
     * listener gets onFailed with code -1 before the card is touched.
     */
    public static void readTravel(Activity activity, Tag tag, String documentNo, String dateOfBirth, String dateOfExpiry, final OnGetResultListener listener) {

        BACKey bacKey;
        try {
            bacKey = new BACKey(documentNo, dateOfBirth, dateOfExpiry);
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
            listener.onFailed(-1, e.toString());
            return;
        }

        // The chip is read only when the tag offers IsoDep. For any other tag no task starts and
        // the listener receives no callback at all.
        if (Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {

            new ReadTask(IsoDep.get(tag), bacKey, listener).execute();
        }
    }

    /**
     * Performs one chip read off the UI thread. Its fields collect the results, which reach the
     * listener only when doInBackground returns null.
     */
    public static class ReadTask extends AsyncTask<Void, Void, Exception> {

        private IsoDep isoDep;
        private BACKeySpec bacKey;
        private OnGetResultListener mResultListener;
        EDocument eDocument = new EDocument();
        /**
         * Stays OTHER unless the DG1 document code is exactly "I" or "P".
         */
        DocType docType = DocType.OTHER;
        PersonDetails personDetails = new PersonDetails();
        AdditionalPersonDetails additionalPersonDetails = new AdditionalPersonDetails();
        long startReadTime;

        private ReadTask(IsoDep isoDep, BACKeySpec bacKey, OnGetResultListener resultListener) {
            this.isoDep = isoDep;
            this.bacKey = bacKey;
            this.mResultListener = resultListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work starts. Unlike onPostExecute, it
            // calls the listener without a null check.
            mResultListener.onStart();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Returns null on success, or the exception that stopped the read. Failures in DG1 and DG2
         * stop the read, while each later group is wrapped so that its failure only leaves its own
         * fields unset.
         */
        @Override
        protected Exception doInBackground(Void... params) {

            try {
                //初始化IsoDep
                CardService cardService = new IsoDepCardService(isoDep);
                // The card connection must be open before PassportService wraps it. The service
                // must also be opened and the applet selected before any file can be read.
                cardService.open();
                //初始化PassportService
                PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                        224, true, false);

                service.open();

                service.sendSelectApplet(false);

                // Only perform BAC when the chip refuses to serve DG14 without it
                try {
                    CardFileInputStream dg14In = service.getInputStream(PassportService.EF_DG14);
                    // Reading one byte makes the chip actually serve DG14. Any exception here,
                    // including a missing file, leads to BAC. If BAC itself throws, the exception
                    // is not caught here and ends the whole read.
                    dg14In.read();
                } catch (Exception e) {
                    service.doBAC(bacKey);
                }

                //读取DG1

                CardFileInputStream dg1In = service.getInputStream(PassportService.EF_DG1);

                // DG1 has no try of its own, so any failure here stops the whole read.
                DG1File dg1File = new DG1File(dg1In);

                MRZInfo mrzInfo = dg1File.getMRZInfo();
                Log.d(TAG, "Personal Details read");

                // MRZ filler characters become spaces and the ends are trimmed. For example,
                // "JOHN<PAUL<<" becomes "JOHN PAUL".
                personDetails.setName(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
                personDetails.setSurname(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
                personDetails.setPersonalNumber(mrzInfo.getPersonalNumber());
                personDetails.setGender(mrzInfo.getGender().toString());
                personDetails.setBirthDate(MiscUtil.convertFromMrzDate(mrzInfo.getDateOfBirth()));
                personDetails.setExpiryDate(MiscUtil.convertFromMrzDate(mrzInfo.getDateOfExpiry()));
                personDetails.setSerialNumber(mrzInfo.getDocumentNumber());
                personDetails.setNationality(mrzInfo.getNationality());
                personDetails.setIssuerAuthority(mrzInfo.getIssuingState());

                if ("I".equals(mrzInfo.getDocumentCode())) {
                    docType = DocType.ID_CARD;
                } else if ("P".equals(mrzInfo.getDocumentCode())) {
                    docType = DocType.PASSPORT;
                }
                //读取DG2
                CardFileInputStream dg2In = service.getInputStream(PassportService.EF_DG2);

                // Like DG1, DG2 has no inner try, so a missing or unreadable face group makes the
                // read fail.
                DG2File dg2File = new DG2File(dg2In);
                List<FaceInfo> faceInfos = dg2File.getFaceInfos();
                // Images from every FaceInfo are collected into one list, but only the first is
                // used. For example, entries holding one and two images give a list of three, and
                // the first entry's image is kept.
                List<FaceImageInfo> allFaceImages = new ArrayList<>();
                for (FaceInfo faceInfo : faceInfos) {
                    allFaceImages.addAll(faceInfo.getFaceImageInfos());
                }

                // With no face image the face fields stay unset and the read still succeeds.
                if (!allFaceImages.isEmpty()) {
                    FaceImageInfo faceImageInfo = allFaceImages.iterator().next();

                    Image faceImage = ImageUtil.getImage(ContextUtils.getApplication(), faceImageInfo);

                    personDetails.setFaceImage(faceImage.getBitmapImage());
                    personDetails.setFaceImageBase64(faceImage.getBase64Image());
                }

                //读取DG3
                try {
                    // Any error in this block is discarded, so the fingerprints stay unset when
                    // DG3 is absent or unreadable.
                    CardFileInputStream dg3In = service.getInputStream(PassportService.EF_DG3);

                    DG3File dg3File = new DG3File(dg3In);

                    List<FingerInfo> fingerInfos = dg3File.getFingerInfos();
                    List<FingerImageInfo> allFingerImages = new ArrayList<>();
                    for (FingerInfo fingerInfo : fingerInfos) {
                        allFingerImages.addAll(fingerInfo.getFingerImageInfos());
                    }

                    // Unlike the face, every fingerprint image is converted, in order. The list is
                    // stored only when at least one image exists.
                    List<Bitmap> fingerprints = new ArrayList<>();
                    if (!allFingerImages.isEmpty()) {
                        for (FingerImageInfo fingerImageInfo : allFingerImages) {
                            Image fingerprintImage = ImageUtil.getImage(ContextUtils.getApplication(), fingerImageInfo);
                            fingerprints.add(fingerprintImage.getBitmapImage());
                        }

                        personDetails.setFingerprints(fingerprints);
                    }
                }
                catch (Exception e) {

                }

                //读取DG5
                try {
                    CardFileInputStream dg5In = service.getInputStream(PassportService.EF_DG5);

                    DG5File dg5File = new DG5File(dg5In);

                    List<DisplayedImageInfo> displayedImages = dg5File.getImages();

                    if (!displayedImages.isEmpty()) {
                        // Only the first displayed image becomes the portrait. Errors in this
                        // block leave the portrait fields unset.
                        DisplayedImageInfo displayedImage = displayedImages.iterator().next();

                        Image portraitImage = ImageUtil.getImage(ContextUtils.getApplication(), displayedImage);

                        personDetails.setPortraitImage(portraitImage.getBitmapImage());
                        personDetails.setPortraitImageBase64(portraitImage.getBase64Image());
                    }
                } catch (Exception e) {}

                //读取DG7
                try {
                    // Handled the same way as DG5: only the first image is used, and errors leave
                    // the signature fields unset.
                    CardFileInputStream dg7In = service.getInputStream(PassportService.EF_DG7);

                    DG7File dg7File = new DG7File(dg7In);

                    List<DisplayedImageInfo> displayedImages = dg7File.getImages();

                    if (!displayedImages.isEmpty()) {
                        DisplayedImageInfo displayedImage = displayedImages.iterator().next();

                        Image signatureImage = ImageUtil.getImage(ContextUtils.getApplication(), displayedImage);

                        personDetails.setSignatureImage(signatureImage.getBitmapImage());
                        personDetails.setSignatureImageBase64(signatureImage.getBase64Image());
                    }
                } catch (Exception e) {}


                //读取DG11
                try {
                    CardFileInputStream dg11In = service.getInputStream(PassportService.EF_DG11);

                    DG11File dg11 = new DG11File(dg11In);
                    // The fields are copied only when the parsed DG11 has a positive length.
                    // Otherwise additionalPersonDetails keeps its default state.
                    if (dg11.getLength() > 0) {
                        additionalPersonDetails.setCustodyInformation(dg11.getCustodyInformation());
                        additionalPersonDetails.setNameOfHolder(dg11.getNameOfHolder());
                        additionalPersonDetails.setFullDateOfBirth(dg11.getFullDateOfBirth());
                        additionalPersonDetails.setOtherNames(dg11.getOtherNames());
                        additionalPersonDetails.setOtherValidTDNumbers(dg11.getOtherValidTDNumbers());
                        additionalPersonDetails.setPermanentAddress(dg11.getPermanentAddress());
                        additionalPersonDetails.setPersonalNumber(dg11.getPersonalNumber());
                        additionalPersonDetails.setPersonalSummary(dg11.getPersonalSummary());
                        additionalPersonDetails.setPlaceOfBirth(dg11.getPlaceOfBirth());
                        additionalPersonDetails.setProfession(dg11.getProfession());
                        additionalPersonDetails.setProofOfCitizenship(dg11.getProofOfCitizenship());
                        additionalPersonDetails.setTag(dg11.getTag());
                        additionalPersonDetails.setTagPresenceList(dg11.getTagPresenceList());
                        additionalPersonDetails.setTelephone(dg11.getTelephone());
                        additionalPersonDetails.setTitle(dg11.getTitle());
                    }

                } catch (Exception e) {}

                //读取DG15
                try {
                    CardFileInputStream dg15In = service.getInputStream(PassportService.EF_DG15);

                    DG15File dg15File = new DG15File(dg15In);

                    PublicKey publicKey = dg15File.getPublicKey();

                    // If DG15 is absent or unreadable, the document public key is simply left
                    // unset.
                    eDocument.setDocPublicKey(publicKey);
                } catch (Exception e) {}

                // These are set only after every required step has succeeded. After an exception
                // the method returns before reaching them, and onPostExecute does not pass
                // eDocument on.
                eDocument.setDocType(docType);
                eDocument.setPersonDetails(personDetails);
                eDocument.setAdditionalPersonDetails(additionalPersonDetails);
            }
            catch (Exception e) {
                // The exception is recorded and returned instead of thrown, so onPostExecute can
                // turn it into a failure code on the UI thread.
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "NFC_READ",
                    "eDocument", "eDocument is null",
                    "Exception", e.getClass().getName(),
                    "error", e.getMessage());

                RecordService.getInstance().recordException(e);
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Runs on the UI thread. A CardServiceException reports its status word, an
            // IOException reports -1, and any other exception reports -10. A null result hands
            // over the filled eDocument.
            if (mResultListener != null) {
                if (result != null) {
                    if (result instanceof CardServiceException) {
                        CardServiceException cardServiceException = (CardServiceException) result;
                        int sw = cardServiceException.getSW();
                        mResultListener.onFailed(sw, cardServiceException.getMessage());
                    }
                    else if (result instanceof IOException) {
                        mResultListener.onFailed(-1, result.getMessage());
                    }
                    else {
                        mResultListener.onFailed(-10, result.getMessage());
                    }
                }
                else {
                    mResultListener.onSuccess(eDocument);
                }
            }
        }
    }
}
