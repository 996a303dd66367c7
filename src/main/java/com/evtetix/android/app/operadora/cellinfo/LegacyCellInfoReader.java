/*
 * Reads the serving cell from the older CellLocation API and returns it as a one-element list, or
 * an empty list when the location is not a GSM location. MCC and MNC are split from the network
 * operator code, while LAC and CID come straight from the location object.
 */
package com.evtetix.android.app.operadora.cellinfo;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evtetix.android.app.operadora.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class LegacyCellInfoReader extends CellInfoReader {

    public LegacyCellInfoReader(Context context) {
        super(context);
    }

    @Override
    public List getCellInfos(TelephonyManager telephony) {

        Logger.debug(context, "LegacyCellInfoReader getCellInfos");

        List records = new ArrayList();

        CellLocation location = telephony.getCellLocation();
        if (location instanceof GsmCellLocation) {

            GsmCellLocation cell = (GsmCellLocation) location;

            Integer mcc = null;
            Integer mnc = null;
            String mccMnc = telephony.getNetworkOperator();
            if(mccMnc != null) {
                // Non-digits are stripped before splitting, but the length test below checks the
                // unstripped operator string.
                mccMnc = mccMnc.replaceAll("[^0-9]", "");
            }
            if(mccMnc != null && !mccMnc.equals("") && telephony.getNetworkOperator().length() > 3) {
                // The first three digits are the MCC and the rest the MNC, e.g. "72410" gives 724
                // and 10 and "72405" gives 724 and 5. When nothing follows the first three digits,
                // mnc stays null.
                mcc = Integer.valueOf(mccMnc.substring(0, 3));
                if(mccMnc.substring(3).length()>0) {
                    mnc = Integer.valueOf(mccMnc.substring(3));
                }
            }

            String name = location.getClass().getName().substring(location.getClass().getName().lastIndexOf(".") + 1);

            // LAC and CID are passed as reported, without the MAX_VALUE to -1 mapping the newer
            // readers apply.
            records.add(new CellRecord(name, mcc, mnc, telephony.getNetworkOperatorName(), cell.getLac(), cell.getCid()));
        }

        Logger.debug(context, "LegacyCellInfoReader cellInfos done");

        return records;

    }

}
