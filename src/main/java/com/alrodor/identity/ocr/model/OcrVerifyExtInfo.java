/*
 * Carries extra data for an OCR verification as public string fields: a start and end date, the
 * object names of three scans, a bank card number, and certificate name, number, birth date,
 * nation, address, issue and sex.
 */
package com.alrodor.identity.ocr.model;

public class OcrVerifyExtInfo {
    public String startDate;
    public String endDate;
    // 人像扫描件objectName
    public String idFaceFileName;
    // 国徽扫描件objectName
    public String idNationalEmblemFileName;
    // 银行卡扫描件objectName
    public String bankCardFileName;
    // 银行卡号结果
    public String bankCardNo;

    public String confirmCertName;
    public String confirmCertNo;
    public String birthDate;
    public String nation;
    public String address;
    public String issue;
    public String sex;
}
