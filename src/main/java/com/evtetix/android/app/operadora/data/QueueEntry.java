/*
 * Data holder that QueueDao.getEntriesByType fills, one setter per provider column plus the type
 * the query filtered on. The id is what QueueDao.deleteById takes to remove the entry. Content
 * holds text whose form depends on the type: JSON for logs and network info, and decimal digits
 * for message acks.
 */
package com.evtetix.android.app.operadora.data;

import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;

/**
 * Mutable holder with no constructor. Content, status, type and the boxed id and date stay null
 * until set, so unboxing an unset id throws.
 */
public class QueueEntry {

    private String content;

    private Long date;

    private Long id;

    private String status;

    private QueueEntryType type;

    public String getContent() {
        return content;
    }

    public Long getDate() {
        return date;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public QueueEntryType getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(QueueEntryType type) {
        this.type = type;
    }

}
