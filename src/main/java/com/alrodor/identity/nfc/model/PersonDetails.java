/*
 * A mutable bean that each setter fills with the value or reference it is given, with no checks or
 * conversion. Getters exist for the text fields and the face bitmap only; the portrait, the
 * signature, the Base64 strings and the fingerprints are set-only. Every picture is kept twice, as
 * a Bitmap and as Base64 text, through separate setters, so the two are only as consistent as the
 * caller makes them.
 */
package com.alrodor.identity.nfc.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Holder data read from the chip: the MRZ fields of DG1 (dates as yyyy-MM-dd), the DG2 face, DG3
 * fingerprints, the DG5 portrait and the DG7 signature.
 */
public class PersonDetails {

    private String name;
    private String surname;
    private String personalNumber;
    private String gender;
    /**
     * The dates are plain strings: nothing here parses them or checks their format.
     */
    private String birthDate;
    private String expiryDate;
    private String serialNumber;
    private String nationality;
    private String issuerAuthority;
    /**
     * Set apart from faceImageBase64; a caller may give a scaled bitmap here and keep the Base64
     * of the unscaled bytes.
     */
    private Bitmap faceImage;
    private String faceImageBase64;
    private Bitmap portraitImage;
    private String portraitImageBase64;
    private Bitmap signatureImage;
    private String signatureImageBase64;
    /**
     * Held as the list given to setFingerprints and not copied, so it may be null or empty.
     */
    private List<Bitmap> fingerprints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getIssuerAuthority() {
        return issuerAuthority;
    }

    public void setIssuerAuthority(String issuerAuthority) {
        this.issuerAuthority = issuerAuthority;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setFaceImageBase64(String faceImageBase64) {
        this.faceImageBase64 = faceImageBase64;
    }

    public void setPortraitImage(Bitmap portraitImage) {
        this.portraitImage = portraitImage;
    }

    public void setPortraitImageBase64(String portraitImageBase64) {
        this.portraitImageBase64 = portraitImageBase64;
    }

    public void setSignatureImage(Bitmap signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setSignatureImageBase64(String signatureImageBase64) {
        this.signatureImageBase64 = signatureImageBase64;
    }

    public void setFingerprints(List<Bitmap> fingerprints) {
        this.fingerprints = fingerprints;
    }
}
