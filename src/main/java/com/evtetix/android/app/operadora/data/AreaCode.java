package com.evtetix.android.app.operadora.data;

/**
 * Only the area code string decides equality. Region and ninth-digit start date are ignored, so one
 * code under two regions compares equal.
 */
public class AreaCode {

    private final String areaCode;

    private final String region;

    private final Long ninthDigitStartDate;

    public AreaCode(String areaCode, String region, Long ninthDigitStartDate) {
        this.areaCode = areaCode;
        this.region = region;
        this.ninthDigitStartDate = ninthDigitStartDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AreaCode) {
            AreaCode other = (AreaCode) obj;
            return other.areaCode.equals(areaCode);
        }
        return false;
    }

    public String getAreaCode() {
        return areaCode;
    }

    /** Same as {@link #getAreaCode()}. */
    public String getCode() {
        return areaCode;
    }

    public Long getNinthDigitStartDate() {
        return ninthDigitStartDate;
    }

    @Override
    public String toString() {
        return "areaCode: " + getAreaCode();
    }
}
