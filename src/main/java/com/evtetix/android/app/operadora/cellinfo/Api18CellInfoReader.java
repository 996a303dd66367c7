/*
 * Builds CellRecord entries from the API 18 cell list for GSM, WCDMA and LTE cells, and always
 * appends the legacy serving-cell reading. The modern list is skipped entirely on a fixed set of
 * device models and on builds matched by isCyanogenMod; then only the legacy record can be
 * returned. That build check runs once and is cached in a static flag shared by every instance in
 * the process. Area codes and cell ids reported as Integer.MAX_VALUE are stored as -1.
 */
package com.evtetix.android.app.operadora.cellinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(18)
public class Api18CellInfoReader extends CellInfoReader {

    /**
     * Null until the first isCyanogenMod call and fixed after that; being static, every reader
     * instance reuses the first answer.
     */
    private static Boolean cyanogenCache = null;

    public Api18CellInfoReader(Context context) {
        super(context);
    }

    @Override
    public List getCellInfos(TelephonyManager telephony) {

        List records = new ArrayList();

        // Both checks must pass for the modern list to be read; otherwise records stays empty
        // until the legacy result is added below.
        if (!isExcludedDevice() && !isCyanogenMod(context.getPackageManager())) {

            Logger.debug(context, "Api18CellInfoReader getCellInfos");
            // A null list leaves records empty at this point.
            List<CellInfo> lst = telephony.getAllCellInfo();
            if (lst != null) {
                for (CellInfo info : lst) {

                    String name = info.getClass().getName().substring(info.getClass().getName().lastIndexOf(".") + 1);

                    if (info instanceof CellInfoGsm) {
                        CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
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

                    // WCDMA cells report LAC and CID like GSM, and the API 17 reader has no such
                    // branch.
                    if (info instanceof CellInfoWcdma) {
                        CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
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

                    // LTE maps the TAC to the LAC slot and the CI to the CID slot.
                    if (info instanceof CellInfoLte) {
                        CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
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
            Logger.debug(context, "Api18CellInfoReader cellInfos done");
        }

        // Added whether or not the modern list was read, so a GSM serving location is reported
        // even on excluded devices.
        records.addAll(new LegacyCellInfoReader(context).getCellInfos(telephony));

        return records;

    }

    private boolean isCyanogenMod(PackageManager pm) {
        if (cyanogenCache == null) {
            // Set to false before the checks, so an exception inside the try still leaves a cached
            // answer of false and the checks are not repeated.
            cyanogenCache = false;
            String versionString = System.getProperty("os.version");
            BufferedReader reader = null;
            try {
                // Any one of three matches counts: the os.version property, a package-manager
                // system feature, or the build host name. A null os.version throws here and is
                // caught, leaving false.
                if (versionString.contains("cyanogenmod") || pm.hasSystemFeature("com.cyanogenmod.android") || Build.HOST.contains("cyanogenmod")) {
                    cyanogenCache = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }
        return cyanogenCache;
    }

    /**
     * True only when the manufacturer matches and the model is one of three listed names, both
     * compared in lower case with the default locale; any exception, such as a null build field,
     * gives false.
     */
    private boolean isExcludedDevice() {

        try {
            if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).equals("sony")) {
                return Build.MODEL.toLowerCase(Locale.getDefault()).equals("c2105")
                        || Build.MODEL.toLowerCase(Locale.getDefault()).equals("c2104")
                        || Build.MODEL.toLowerCase(Locale.getDefault()).equals("xperia l");
            }
        } catch (Exception e){}
        return false;
    }

}
