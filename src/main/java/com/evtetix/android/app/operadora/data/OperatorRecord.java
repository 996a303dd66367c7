package com.evtetix.android.app.operadora.data;

public class OperatorRecord {

    private long id;

    private String name;

    private String defaultCarrierCode;

    private String status;

    private String type;

    private long version;

    /**
     * type comes before defaultCarrierCode here, unlike the field order, so positional callers must
     * follow this signature.
     */
    public OperatorRecord(long id, String name, String type, String defaultCarrierCode, String status, long version) {
        super();
        this.id = id;
        this.name = name;
        this.type = type;
        this.defaultCarrierCode = defaultCarrierCode;
        this.status = status;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setDefaultCarrierCode(String defaultCarrierCode) {
        this.defaultCarrierCode = defaultCarrierCode;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Only id and name are shown, e.g. "OP 7 - Name". Type, default carrier code, status and version
     * are left out.
     */
    @Override
    public String toString() {
        return "OP " + id + " - " + name;
    }

}
