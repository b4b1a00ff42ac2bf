/*
 * A holder for the results of one read. Only the document type and the holder details can be read
 * back from it; the DG11 extras and the public key are set-only. Every field stays null until its
 * setter runs.
 */
package com.alrodor.identity.nfc.model;

import java.security.PublicKey;

/**
 * What one chip read produced: document type, holder data (DG1/DG2/DG3/DG5/DG7), DG11 extras and
 * the DG15 public key.
 */
public class EDocument {

    private DocType docType;
    private PersonDetails personDetails;
    private AdditionalPersonDetails additionalPersonDetails;
    /**
     * Kept as a java.security.PublicKey object and not as raw bytes.
     */
    private PublicKey docPublicKey;

    public DocType getDocType() {
        return docType;
    }

    public void setDocType(DocType docType) {
        this.docType = docType;
    }

    public PersonDetails getPersonDetails() {
        return personDetails;
    }

    public void setPersonDetails(PersonDetails personDetails) {
        this.personDetails = personDetails;
    }

    public void setAdditionalPersonDetails(AdditionalPersonDetails additionalPersonDetails) {
        this.additionalPersonDetails = additionalPersonDetails;
    }

    public void setDocPublicKey(PublicKey docPublicKey) {
        this.docPublicKey = docPublicKey;
    }
}
