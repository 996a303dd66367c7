/*
 * Turns the API 17 cell list from the telephony manager into CellRecord entries for GSM and LTE
 * cells, then appends whatever LegacyCellInfoReader reports for the serving GSM location. Each
 * record carries the cell class's simple name, MCC, MNC, the network operator name, an area code
 * and a cell id. Unavailable area codes and ids are stored as -1. Cell types other than GSM and
 * LTE in the list are skipped.
 */
package com.evtetix.android.app.operadora.cellinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(17)
public class Api17CellInfoReader extends CellInfoReader {

    public Api17CellInfoReader(Context context) {
        super(context);
    }

    @Override
    public List getCellInfos(TelephonyManager telephony) {

        Logger.debug(context, "Api17CellInfoReader getCellInfos");

        List records = new ArrayList();


        // getAllCellInfo may return null; then no records are added here and only the legacy
        // records end up in the result.
        List<CellInfo> lst = telephony.getAllCellInfo();
        if (lst != null) {
            for (CellInfo info : lst) {
                // Keeps the simple class name after the last dot, e.g.
                // android.telephony.CellInfoGsm gives "CellInfoGsm".
                String name = info.getClass().getName().substring(info.getClass().getName().lastIndexOf(".") + 1);

                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
                    // Integer.MAX_VALUE is the platform's marker for an unknown LAC or CID, and it
                    // is stored as -1 instead.
                    records.add(
                            new CellRecord(
                                    name,
                                    identity.getMcc(),
                                    identity.getMnc(),
                                    telephony.getNetworkOperatorName(),
                                    (identity.getLac() == Integer.MAX_VALUE ? -1 : identity.getLac()),
                                    (identity.getCid() == Integer.MAX_VALUE ? -1 : identity.getCid())
                            )
                    );

                }

                if (info instanceof CellInfoLte) {
                    CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
                    // For LTE the tracking area code fills the LAC slot and the cell identity
                    // fills the CID slot, with the same MAX_VALUE to -1 mapping.
                    records.add(
                            new CellRecord(
                                    name,
                                    identity.getMcc(),
                                    identity.getMnc(),
                                    telephony.getNetworkOperatorName(),
                                    (identity.getTac() == Integer.MAX_VALUE ? -1 : identity.getTac()),
                                    (identity.getCi() == Integer.MAX_VALUE ? -1 : identity.getCi())
                            )
                    );

                }

            }
        }

        Logger.debug(context, "Api17CellInfoReader cellInfos done");

        // The legacy reading is appended after the list, so a GSM serving cell can appear twice,
        // once from each source.
        records.addAll(new LegacyCellInfoReader(context).getCellInfos(telephony));

        return records;

    }


}
