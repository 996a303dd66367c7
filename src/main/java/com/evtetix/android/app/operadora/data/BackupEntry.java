package com.evtetix.android.app.operadora.data;

import android.net.Uri;

/**
 * Mutable holder of one contact's backup fields, with no constructor. Every field except
 * lastBackupTime stays null until its setter runs.
 */
public class BackupEntry {

    private String phoneId;
    private String srcId;
    private String contactId;
    private Integer dataVersion;
    private String displayName;
    private String givenName;
    private String lastName;
    private String original;
    private String note;
    private String detail;
    private String accountName;
    private String dataType;
    /**
     * This is boxed, so an unset value stays null rather than reading as zero. The same holds for
     * dataKind.
     */
    private Integer phoneAccountId;
    private Integer dataKind;
    private Uri uri;
    /**
     * This starts at zero, not null, unlike the boxed fields above.
     */
    private long lastBackupTime = 0;

    public String getLastName() {
        return lastName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getPhoneAccountId() {
        return phoneAccountId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getOriginal() {
        return original;
    }

    /** An unset version reads as 0, the "no original type" that readBackup gives a null column. */
    public int getDataVersion() {
        return dataVersion == null ? 0 : dataVersion;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDetail() {
        return detail;
    }

    public Integer getDataKind() {
        return dataKind;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getNote() {
        return note;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastName(String s) {
        this.lastName = s;
    }

    public void setGivenName(String s) {
        this.givenName = s;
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
    public void setPhoneAccountId(Integer i) {
        this.phoneAccountId = i;
    }

    public void setDataType(String s) {
        this.dataType = s;
    }

    public void setOriginal(String s) {
        this.original = s;
    }

    public void setDataVersion(Integer i) {
        this.dataVersion = i;
    }

    public void setPhoneId(String s) {
        this.phoneId = s;
    }

    public void setUri(Uri u) {
        this.uri = u;
    }

    public void setAccountName(String s) {
        this.accountName = s;
    }

    public void setDetail(String s) {
        this.detail = s;
    }

    public void setDataKind(Integer i) {
        this.dataKind = i;
    }

    public void setSrcId(String s) {
        this.srcId = s;
    }

    public void setNote(String s) {
        this.note = s;
    }

    public void setLastBackupTime(long l) {
        this.lastBackupTime = l;
    }

    /**
     * Names, detail, account, data type, kind, uri and backup time are left out. The note comes
     * last, after a dash.
     */
    @Override
    public String toString() {
        return "Backup - srcId:" + srcId
               + " phoneId:" + phoneId
               + " contactid:" + contactId
               + " disp name: " + displayName
               + " original: " + original
               + " - " + note;

    }
}
