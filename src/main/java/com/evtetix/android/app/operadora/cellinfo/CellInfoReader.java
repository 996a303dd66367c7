/*
 * Chooses a cell reader by platform API level: below 17 the legacy serving-location reader,
 * exactly 17 the API 17 reader, and 18 or above the API 18 reader. Each subclass returns a raw
 * list of CellRecord objects.
 */
package com.evtetix.android.app.operadora.cellinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;

public abstract class CellInfoReader {

    protected final Context context;

    public static CellInfoReader create(Context context) {
        if (Build.VERSION.SDK_INT < 17) {
            return new LegacyCellInfoReader(context);
        }
        if( Build.VERSION.SDK_INT < 18) {
            return new Api17CellInfoReader(context);
        }
        return new Api18CellInfoReader(context);

    }

    public CellInfoReader(Context context) {
        this.context = context;
    }

    public abstract List getCellInfos(TelephonyManager telephony);

}
