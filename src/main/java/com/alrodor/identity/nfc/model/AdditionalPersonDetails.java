/*
 * A write-only holder for DG11 values: each setter stores the given value or reference as is, with
 * no checks and no copy, so the lists and the byte array stay shared with the caller. The class
 * declares no getters.
 */
package com.alrodor.identity.nfc.model;

import java.util.List;

/**
 * DG11 (additional personal details) as read from the chip.
 */
public class AdditionalPersonDetails {

    private String custodyInformation;
    private String nameOfHolder;
    private String fullDateOfBirth;
    /**
     * Fields that can hold several entries are kept as lists in the order the caller gives them.
     */
    private List<String> otherNames;
    private List<String> otherValidTDNumbers;
    private List<String> permanentAddress;
    private String personalNumber;
    private String personalSummary;
    private List<String> placeOfBirth;
    private String profession;
    /**
     * Raw bytes, kept as an array and not decoded into a string.
     */
    private byte[] proofOfCitizenship;
    /**
     * An int, so it reads 0 until setTag is called; every other field stays null until set.
     */
    private int tag;
    private List<Integer> tagPresenceList;
    private String telephone;
    private String title;

    public void setCustodyInformation(String custodyInformation) {
        this.custodyInformation = custodyInformation;
    }

    public void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    public void setFullDateOfBirth(String fullDateOfBirth) {
        this.fullDateOfBirth = fullDateOfBirth;
    }

    public void setOtherNames(List<String> otherNames) {
        this.otherNames = otherNames;
    }

    public void setOtherValidTDNumbers(List<String> otherValidTDNumbers) {
        this.otherValidTDNumbers = otherValidTDNumbers;
    }

    public void setPermanentAddress(List<String> permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public void setPersonalSummary(String personalSummary) {
        this.personalSummary = personalSummary;
    }

    public void setPlaceOfBirth(List<String> placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setProofOfCitizenship(byte[] proofOfCitizenship) {
        // The array is stored, not copied, so later changes made by the caller show up here.
        this.proofOfCitizenship = proofOfCitizenship;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setTagPresenceList(List<Integer> tagPresenceList) {
        this.tagPresenceList = tagPresenceList;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
