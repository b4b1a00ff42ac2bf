/*
 * A nested holder of one document's recognised fields. Every field is a string, and the dates use
 * the dd-MM-yyyy form that MiscUtil.convertFromOcr turns into yyyy-MM-dd.
 */
package com.alrodor.identity.platform.model;

public class IDCardOcrResult {
    public OcrResult ocrResult;

    public static class OcrResult {
        public String idNumber;
        public String name;
        public String surname;
        public String givenname;
        public String middlename;
        public String passportNo;
        public String nationality;
        public String countryCode;
        public String sex;
        /** dd-MM-yyyy */
        public String birthDate;
        /** dd-MM-yyyy */
        public String expiryDate;
        public String address;
    }
}
