/*
 * Immutable holder for one cell reading: cell type name, MCC, MNC, operator name, area code and
 * cell id. The boxed fields can be null, as the legacy reader leaves MCC and MNC null when the
 * operator code is too short.
 */
package com.evtetix.android.app.operadora.cellinfo;

public class CellRecord {

    private final Integer lac;
    private final Integer mcc;
    private final Integer mnc;
    private final Integer cid;
    private final String cellName;
    private final String operatorName;

    public CellRecord(String cellName, Integer mcc, Integer mnc, String operatorName, Integer lac, Integer cid) {
        this.cellName = cellName;
        this.lac = lac;
        this.cid = cid;
        this.mcc = mcc;
        this.mnc = mnc;
        this.operatorName = operatorName;
    }

    public Integer getLac() {
        return lac;
    }

    public Integer getMcc() {
        return mcc;
    }

    public Integer getMnc() {
        return mnc;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getCellName() {
        return cellName;
    }

    @Override
    public String toString() {
        // The cell id has no getter and is exposed only through this text, e.g. "CellInfoGsm -
        // mcc:724 mnc:10 lac:-1 cid:-1".
        return cellName + " - mcc:" + mcc + " mnc:" + mnc + " lac:" + lac + " cid:" + cid ;
    }


}
