package com.evtetix.android.app.operadora.contact;

import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.data.OperatorRecord;

/**
 * This class holds the looked up information about a phone number. It contains
 * the operator to which the number is assigned, the status of the lookup and the
 * date when the lookup was requested.
 */
public class ContactInfo
{
    final ContactIndexer owner;
    private final String number;
    private final OperatorRecord operator;
    private final String status;
    private final long requestDate;
    private final long lastChangeDate;
    /**
     * Set by ContactIndexer.findContact; null when no contact holds the number.
     */
    ContactData contact;

    public ContactInfo(ContactIndexer owner, String number, OperatorRecord operator, String status, long requestDate, long lastChangeDate)
    {
        this.owner = owner;
        this.number = number;

        this.operator = operator;
        this.status = status;
        this.requestDate = requestDate;
        this.lastChangeDate = lastChangeDate;
    }

    public OperatorRecord getOperator()
    {
        return operator;
    }

    public ContactData getContact()
    {
        return contact;
    }

    public long getRequestDate()
    {
        return requestDate;
    }

    public String getStatus()
    {
        return status;
    }

}
