package com.evtetix.android.app.operadora.data;

import android.net.Uri;

/**
 * Mutable holder of one contact's backup fields, with no constructor. Every field except
 * version stays null until its setter runs.
 */
public class BackupEntry {

    private String phoneId;
    private String srcId;
    private String contactId;
    private Integer originalType;
    private String displayName;
    private String accountType;
    private String accountName;
    private String original;
    private String status;
    private String replacedNumber;
    private String replacedLabel;
    private String originalLabel;
    /**
     * This is boxed, so an unset value stays null rather than reading as zero. The same holds for
     * replacedType.
     */
    private Integer id;
    private Integer replacedType;
    private Uri uri;
    /**
     * This starts at zero, not null, unlike the boxed fields above.
     */
    private long version = 0;

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getId() {
        return id;
    }

    public String getOriginalLabel() {
        return originalLabel;
    }

    public String getOriginal() {
        return original;
    }

    /** An unset version reads as 0, the "no original type" that readBackup gives a null column. */
    public int getOriginalType() {
        return originalType == null ? 0 : originalType;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getReplacedLabel() {
        return replacedLabel;
    }

    public String getReplacedNumber() {
        return replacedNumber;
    }

    public Integer getReplacedType() {
        return replacedType;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getStatus() {
        return status;
    }

    public long getVersion() {
        return version;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setContactId(String i) {
        this.contactId = i;
    }

    public void setDisplayName(String s) {
        this.displayName = s;
    }

    /**
     * Passing null returns the id to its unset state.
     */
    public void setId(Integer i) {
        this.id = i;
    }

    public void setOriginalLabel(String originalLabel) {
        this.originalLabel = originalLabel;
    }

    public void setOriginal(String s) {
        this.original = s;
    }

    public void setOriginalType(Integer originalType) {
        this.originalType = originalType;
    }

    public void setPhoneId(String s) {
        this.phoneId = s;
    }

    public void setUri(Uri u) {
        this.uri = u;
    }

    public void setReplacedLabel(String replacedLabel) {
        this.replacedLabel = replacedLabel;
    }

    public void setReplacedNumber(String replacedNumber) {
        this.replacedNumber = replacedNumber;
    }

    public void setReplacedType(Integer replacedType) {
        this.replacedType = replacedType;
    }

    public void setSrcId(String s) {
        this.srcId = s;
    }

    public void setStatus(String s) {
        this.status = s;
    }

    public void setVersion(long l) {
        this.version = l;
    }

    /**
     * Account, types, labels, replaced number, uri and version are left out. The status comes
     * last, after a dash.
     */
    @Override
    public String toString() {
        return "Backup - srcId:" + srcId
               + " phoneId:" + phoneId
               + " contactid:" + contactId
               + " disp name: " + displayName
               + " original: " + original
               + " - " + status;

    }
}
