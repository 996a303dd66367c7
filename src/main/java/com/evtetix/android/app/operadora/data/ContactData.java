/*
 * Mutable holder for one contact phone entry, filled through setters with no constructor, so
 * reference fields start null and numeric ones at 0. Two entries count as the same when they share
 * a source id or, failing that, a row id; the number setter also seeds the display number, which
 * has no setter of its own.
 */
package com.evtetix.android.app.operadora.data;

import android.net.Uri;

public class ContactData {

    private String number;
    private String name;
    private String id;
    private String contactId;
    private String rawId;
    private String sourceId;
    private String label;
    private String accountName;
    private String accountType;
    private Uri photoUri;
    private int type;
    private int dirty;
    private int priority;
    private long dataVersion;

    /**
     * Takes the first non-null value passed to setNumber and keeps it, so a later setNumber
     * changes number but not this; until then it is null.
     */
    private String displayNumber;

    @Override
    public boolean equals(Object obj) {
        // This also covers a null argument, since instanceof is false for null, so the null check
        // on other below always passes.
        if (!(obj instanceof ContactData)) {
            return false;
        }
        ContactData other = (ContactData) obj;

        // A sourceId match wins only when both sides have one; otherwise, or when they differ, the
        // row ids decide, so entries with sourceIds "a" and "b" but id "5" on both still compare
        // equal.
        if ((other != null) && (sourceId != null) && (other.sourceId != null) && sourceId.equals(other.sourceId)) {
            return true;
        } else if ((id != null) && (other.id != null) && id.equals(other.id)) {
            return true;
        }
        // Entries lacking both keys, such as a fresh one with nothing set, compare unequal even to
        // themselves.
        return false;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getContactId() {
        return contactId;
    }

    public int getDirty() {
        return dirty;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getRawId() {
        return rawId;
    }

    public int getPriority() {
        return priority;
    }

    public String getSourceId() {
        return sourceId;

    }

    public int getType() {
        return type;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
        // Only seeds displayNumber while it is still null; e.g. setNumber("111") then
        // setNumber("222") leaves number "222" and displayNumber "111".
        if (this.displayNumber == null) {
            this.displayNumber = number;
        }
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    /**
     * Photo, priority, data version and display number are left out. The trailing newline prints a
     * list one entry per line.
     */
    @Override
    public String toString() {
        return "id: " + id
               + " sourceId: " + sourceId
               + " rawId:" + rawId
               + " contactId: " + contactId
               + " name: " + name
               + " number: " + number
               + " label: " + label
               + " type: " + type
               + " accountType:" + accountType
               + " accountName:" + accountName + "\n";
    }
}
