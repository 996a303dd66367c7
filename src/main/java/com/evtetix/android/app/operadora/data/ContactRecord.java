/*
 * Plain mutable holder tying a phone number to contact and account identifiers, two operator ids
 * and a change date, plus an optional ContactData and uri. It has no constructor, so the long
 * fields read 0 and the references null until their setters run, and no setter checks or converts
 * its input.
 */
package com.evtetix.android.app.operadora.data;

import android.net.Uri;

public class ContactRecord {


    /**
     * Holds 0 until setId runs, so 0 cannot be told apart from an unset id.
     */
    private long id;
    /**
     * Nothing here fixes the unit of this value or checks its range, and like the operator ids it
     * defaults to 0.
     */
    private long changeDate;
    private long oldOperatorId;
    private long newOperatorId;
    private String number;
    /**
     * Write-only here: setStatus and setSourceId fill status and sourceId, but no accessor in this
     * class returns them.
     */
    private String status;
    private String contactId;
    private String phoneId;
    private String sourceId;
    private String accountName;
    private String accountType;
    /**
     * setContact stores the given reference itself, so changes made through the caller's
     * ContactData show up here too.
     */
    private ContactData contact;
    private Uri uri;

    public long getId() {
        return id;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public long getChangeDate() {
        return changeDate;
    }

    public String getContactId() {
        return contactId;
    }

    public long getNewOperatorId() {
        return newOperatorId;
    }

    public String getNumber() {
        return number;
    }

    public long getOldOperatorId() {
        return oldOperatorId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public ContactData getContact() {
        return contact;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * id, changeDate, oldOperatorId and newOperatorId are independent fields, and setting one never
     * changes another.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setNewOperatorId(long newOperatorId) {
        this.newOperatorId = newOperatorId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOldOperatorId(long oldOperatorId) {
        this.oldOperatorId = oldOperatorId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setContact(ContactData contact) {
        this.contact = contact;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
