package com.evtetix.android.app.operadora.data;

/**
 * Only the area code string decides equality. Operator name and id are ignored, so one code under
 * two operators compares equal.
 */
public class AreaCode {

    private final String areaCode;

    private final String operatorName;

    private final Long operatorId;

    public AreaCode(String areaCode, String operatorName, Long operatorId) {
        this.areaCode = areaCode;
        this.operatorName = operatorName;
        this.operatorId = operatorId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AreaCode) {
            AreaCode areaCode1 = (AreaCode) obj;
            return areaCode1.areaCode.equals(areaCode);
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

    public Long getOperatorId() {
        return operatorId;
    }

    @Override
    public String toString() {
        return "areaCode: " + getAreaCode();
    }
}
