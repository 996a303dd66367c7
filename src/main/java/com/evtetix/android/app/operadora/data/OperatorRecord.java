package com.evtetix.android.app.operadora.data;

public class OperatorRecord {

    private long id;

    private String name;

    private String country;

    private String description;

    private String areaPrefix;

    private long updatedAt;

    /**
     * areaPrefix comes before country here, unlike the field order, so positional callers must
     * follow this signature.
     */
    public OperatorRecord(long id, String name, String areaPrefix, String country, String description, long updatedAt) {
        super();
        this.id = id;
        this.name = name;
        this.areaPrefix = areaPrefix;
        this.country = country;
        this.description = description;
        this.updatedAt = updatedAt;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getAreaPrefix() {
        return areaPrefix;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAreaPrefix(String areaPrefix) {
        this.areaPrefix = areaPrefix;
    }

    /**
     * Only id and name are shown, e.g. "OP 7 - Name". Prefix, country, description and update time
     * are left out.
     */
    @Override
    public String toString() {
        return "OP " + id + " - " + name;
    }

}
