package nfcchip;

import android.graphics.BitmapFactory;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;

import net.sf.scuba.data.Gender;

import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for a passport's contactless chip (a device). It holds EF.COM, DG1 (MRZ) and DG2 (face)
 * built with jmrtd's LDS classes, answers BAC (GET CHALLENGE, MUTUAL AUTHENTICATE with keys derived
 * from document number, birth date and expiry) and then only secure-messaging SELECT and READ
 * BINARY, as ICAO 9303 chips do; a wrong key fails BAC with 6300. It is the tag service behind
 * the android.nfc.Tag that {@link #tag()} returns, so IsoDep talks to it.
 * A run gives it its data through the setting "nfc.chip" (system property, or the NFC_CHIP
 * environment variable): the path of a properties file, see {@link #fromSettings()}; a relative
 * face path in it is read against that file's folder.
 */
public class PassportChip implements INfcTag {

    private static final int ISO_DEP = 3;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final MRZInfo mrz;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private final SecureRandom random = new SecureRandom();
    private byte[] rndIc;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private byte[] selected;

    public PassportChip(MRZInfo mrz, byte[] face) throws IOException, GeneralSecurityException {
        this.mrz = mrz;
        files.put(0x011E, new COMFile("1.7", "4.0.0",
                new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG}).getEncoded());
        files.put(0x0101, new DG1File(mrz).getEncoded());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(face, 0, face.length, size);
        boolean jpeg = face.length > 1 && (face[0] & 0xFF) == 0xFF && (face[1] & 0xFF) == 0xD8;
        FaceImageInfo image = new FaceImageInfo(mrz.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
                new FaceImageInfo.FeaturePoint[0], Math.max(0, size.outWidth), Math.max(0, size.outHeight),
                new ByteArrayInputStream(face), face.length,
                jpeg ? FaceImageInfo.IMAGE_DATA_TYPE_JPEG : FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000);
        files.put(0x0102, new DG2File(Collections.singletonList(
                new FaceInfo(Collections.singletonList(image)))).getEncoded());
        byte[] seed = BACProtocol.computeKeySeedForBAC(
                new BACKey(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry()));
        kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        kMac = Util.deriveKey(seed, Util.MAC_MODE);
    }

    /**
     * Reads the properties file named by the setting: documentNumber, dateOfBirth and dateOfExpiry
     * (yyMMdd), surname, givenNames, nationality, issuingState (3 letters), gender (M/F), face (path
     * of a JPEG or JPEG 2000 picture).
     */
    public static PassportChip fromSettings() throws IOException, GeneralSecurityException {
        Properties p = new Properties();
        Path file = Paths.get(System.getProperty("nfc.chip", System.getenv("NFC_CHIP")));
        try (InputStream in = new FileInputStream(file.toFile())) {
            p.load(in);
        }
        MRZInfo mrz = new MRZInfo("P", p.getProperty("issuingState"), p.getProperty("surname"),
                p.getProperty("givenNames"), p.getProperty("documentNumber"), p.getProperty("nationality"),
                p.getProperty("dateOfBirth"), p.getProperty("gender").startsWith("M") ? Gender.MALE : Gender.FEMALE,
                p.getProperty("dateOfExpiry"), "");
        return new PassportChip(mrz, Files.readAllBytes(file.resolveSibling(p.getProperty("face"))));
    }

    /** The data printed in the passport, which its holder types in. */
    public MRZInfo getMrz() {
        return mrz;
    }

    /** The tag a reader sees when this chip is held to it. */
    public Tag tag() {
        return new Tag(new byte[]{0x08, 0x12, 0x34, 0x56}, new int[]{ISO_DEP}, new Bundle[]{new Bundle()},
                1, 0, this);
    }

    byte[] process(byte[] apdu) throws GeneralSecurityException {
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if ((apdu[0] & 0x0C) == 0x0C && ksEnc != null) {
            return secure(apdu, data);
        }
        ksEnc = null;
        if (ins == 0x84) {
            rndIc = new byte[8];
            random.nextBytes(rndIc);
            return concat(rndIc, OK);
        }
        if (ins == 0x82) {
            return mutualAuthenticate(data);
        }
        // Any AID is accepted here, whereas a real eMRTD chip selects only its own application and
        // answers 6A82 to other AIDs.
        if (ins == 0xA4 && apdu[2] == 0x04) {
            return OK;
        }
        return sw(0x6982);
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] eIfd = Arrays.copyOf(data, 32);
        byte[] plain = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (rndIc == null || data.length != 40 || !Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))
                || !Arrays.equals(rndIc, Arrays.copyOfRange(plain, 8, 16))) {
            return sw(0x6300);
        }
        byte[] rndIfd = Arrays.copyOf(plain, 8);
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (plain[16 + i] ^ kIc[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = BACProtocol.computeSendSequenceCounter(rndIc, rndIfd);
        byte[] eIc = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(rndIc, rndIfd, kIc));
        return concat(eIc, mac(kMac, eIc), OK);
    }

    /** Unwraps a secure-messaging command, runs it and wraps the answer. */
    private byte[] secure(byte[] apdu, byte[] data) throws GeneralSecurityException {
        ssc++;
        byte[] cipherText = new byte[0];
        int le = 256;
        int macStart = data.length;
        byte[] cc = null;
        for (int i = 0; i < data.length; ) {
            int tag = data[i++] & 0xFF;
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            byte[] value = Arrays.copyOfRange(data, i, i + len);
            if (tag == 0x87) {
                cipherText = Arrays.copyOfRange(value, 1, len);
            } else if (tag == 0x97) {
                le = (value[0] & 0xFF) == 0 ? 256 : value[0] & 0xFF;
            } else if (tag == 0x8E) {
                macStart = i - 2;
                cc = value;
            }
            i += len;
        }
        byte[] header = Util.pad(new byte[]{apdu[0], apdu[1], apdu[2], apdu[3]}, 8);
        if (cc == null || !Arrays.equals(cc, mac(ksMac, concat(counter(), header, Arrays.copyOf(data, macStart))))) {
            ksEnc = null;
            return sw(0x6988);
        }
        byte[] plain = cipherText.length == 0 ? cipherText : Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, cipherText));
        byte[] answer = execute(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, plain, le);
        ssc++;
        int bodyLength = answer.length - 2;
        byte[] do87 = new byte[0];
        if (bodyLength > 0) {
            byte[] enc = crypt(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(Arrays.copyOf(answer, bodyLength), 8));
            do87 = concat(tlvHeader(0x87, enc.length + 1), new byte[]{1}, enc);
        }
        byte[] do99 = concat(new byte[]{(byte) 0x99, 2}, Arrays.copyOfRange(answer, bodyLength, answer.length));
        byte[] do8e = concat(new byte[]{(byte) 0x8E, 8}, mac(ksMac, concat(counter(), do87, do99)));
        return concat(do87, do99, do8e, OK);
    }

    /** SELECT (applet or EF by file id) and READ BINARY (by short file id or in the selected EF). */
    private byte[] execute(int ins, int p1, int p2, byte[] data, int le) {
        if (ins == 0xA4) {
            if (p1 == 0x04) {
                return OK;
            }
            selected = data.length == 2 ? files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
            return selected != null ? OK : sw(0x6A82);
        }
        if (ins != 0xB0) {
            return sw(0x6D00);
        }
        int offset = (p1 << 8) | p2;
        if ((p1 & 0x80) != 0) {
            selected = files.get(0x0100 | (p1 & 0x1F));
            offset = p2;
        }
        if (selected == null) {
            return sw(0x6A82);
        }
        if (offset > selected.length) {
            return sw(0x6B00);
        }
        return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)), OK);
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] tlvHeader(int tag, int length) {
        return length < 0x80 ? new byte[]{(byte) tag, (byte) length}
                : length < 0x100 ? new byte[]{(byte) tag, (byte) 0x81, (byte) length}
                : new byte[]{(byte) tag, (byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // INfcTag: the tag service that android.nfc.tech.IsoDep calls.

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        try {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, process(data));
        } catch (GeneralSecurityException | RuntimeException e) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    /**
     * Always succeeds with 0, while the system's tag service can return error codes, for example
     * when the tag is gone.
     */
    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return 0;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[]{ISO_DEP};
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    /**
     * Always true here, whereas the system's tag service reports false once the tag has left the
     * field.
     */
    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return tag();
    }

    /**
     * The timeout is ignored here and getTimeout gives 0, while the system's service keeps the
     * value set and applies it to later transceives.
     */
    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 261;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    /**
     * No binder is returned, unlike the system's tag service, which is reached over binder.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }
}
