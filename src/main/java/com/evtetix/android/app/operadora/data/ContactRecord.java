package com.evtetix.android.app.operadora.data;

import android.net.Uri;

/**
 * Mutable holder with no constructor. The long ids start at zero and the references at null until
 * set.
 */
public class ContactRecord {


    private long id;
    private long contactId;
    private long rawContactId;
    private long dataId;
    private String name;
    private String account;
    private String label;
    private String mimeType;
    private String data;
    private String data1;
    private String data2;
    /**
     * The ContactData passed to setContact is kept by reference, so changes made to it elsewhere
     * show here too.
     */
    private ContactData contact;
    private Uri uri;

    public long getId() {
        return id;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public long getContactId() {
        return contactId;
    }

    public String getLabel() {
        return label;
    }

    public long getDataId() {
        return dataId;
    }

    public String getName() {
        return name;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public ContactData getContact() {
        return contact;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * id, contactId, rawContactId and dataId are independent fields, and setting one never changes
     * another.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setContact(ContactData contact) {
        this.contact = contact;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
