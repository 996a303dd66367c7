package com.evtetix.android.app.operadora.data;

import com.evtetix.android.app.operadora.database.schema.core.TableName;

/**
 * Mutable holder with no constructor. Code, label, table name and the boxed ids stay null until
 * set, so unboxing an unset id throws.
 */
public class OperatorLink {

    private String code;

    private Long subscriptionId;

    private Long linkId;

    private String label;

    private TableName operatorEntity;

    public String getCode() {
        return code;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public Long getLinkId() {
        return linkId;
    }

    public String getLabel() {
        return label;
    }

    public TableName getOperatorEntity() {
        return operatorEntity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOperatorEntity(TableName operatorEntity) {
        this.operatorEntity = operatorEntity;
    }

}
