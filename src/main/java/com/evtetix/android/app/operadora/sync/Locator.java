/*
 * Works out the telephone area code of the cell the device is using and, while it is unknown,
 * gathers locality data from device location. update checks the first usable Brazilian network
 * against the LAC table and, if no area code is stored, registers this receiver for network
 * location updates through a PendingIntent. Each fix arrives in onReceive. While no active SIM
 * resolves an area code, saveLocality reverse-geocodes recent fixes, queues the locality and state
 * against the valid cells of each active SIM, and starts an asynchronous network-data sync.
 */
package com.evtetix.android.app.operadora.sync;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.cellinfo.CellRecord;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.multisim.SimReader;
import com.evtetix.android.app.operadora.multisim.SingleSimReader;

import java.io.IOException;
import java.util.List;

public class Locator extends BroadcastReceiver {

    public static void scheduleLocationUpdates(Context context) {
        Logger.info(context, "Checking location");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Intent intent = new Intent(context, Locator.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls refer to the same
        // PendingIntent, so a new request points at the same broadcast target.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Asks for a minimum interval of 1,800,000 ms (30 minutes) and a minimum distance of
            // 500 m. Any exception from the request, such as a missing permission or provider, is
            // swallowed.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1800000, 500, pintent);
        } catch(Exception e) {
        }
    }

    /**
     * Asks for location fixes only while the current network's area code is unknown.
     */
    public static void update(Context context) {
        if (hasMissingAreaCode(context)) {
            scheduleLocationUpdates(context);
        }
    }

    /**
     * Checks the first usable Brazilian network (MCC 724) and tells whether its area code is not yet known.
     */
    public static boolean hasMissingAreaCode(Context context) {
        SimManager simManager = SimManager.getInstance(context);
        List<CellRecord> netInfos = simManager.getReader().getCarriers(null);
        for(CellRecord netInfo : netInfos) {
            // LAC values -1, 0 and 65535 count as unusable, and records without an MCC or MNC are
            // skipped.
            if(netInfo.getLac() != -1 && netInfo.getLac() != 0 && netInfo.getLac() != 65535 && netInfo.getMcc() != null && netInfo.getMnc() != null) {
                // Only MCC 724 with a nonzero MNC is checked, and the method returns on the first
                // such record. A false result means either the area code is known or no record
                // qualified.
                if(netInfo.getMcc() == 724 && netInfo.getMnc() != 0) {
                    String areaCode = null;
                    Long version = -1L;
                    // The named placeholders are bound by position from the args array, and only
                    // rows with status NORMAL count.
                    Cursor lacCursor = context.getContentResolver().query(NetworkContentProvider.LAC_URI,
                        new String[]{ "area_code", "version" }, "mcc=:mcc and mnc=:mnc and type=:type and lac=:lac and status=:status",
                        new String[]{netInfo.getMcc().toString(), netInfo.getMnc().toString(), netInfo.getCellName(), Integer.toString(netInfo.getLac()), "NORMAL"}, null);
                    if(lacCursor.moveToFirst()) {
                        areaCode = lacCursor.getString(lacCursor.getColumnIndex("area_code"));
                        version = lacCursor.getLong(lacCursor.getColumnIndex("version"));
                    }
                    lacCursor.close();
                    // With no matching row, version stays -1. A row with a null area_code also
                    // counts as missing, so both cases return true.
                    return version == -1L || areaCode == null;
                }
            }
        }
        return false;
    }

    public static AreaCode findAreaCodeForOperators(Context context) {
        SimManager simManager = SimManager.getInstance(context);
		// Active SIMs are tried in list order and the first resolved area code wins; the result is
		// null when there are no SIMs or none resolves.
		if(simManager.hasSims()) {
            List<SimInfo> sims = simManager.getActiveSims();
            for(SimInfo sim : sims) {
                AreaCode areaCode = lookupAreaCode(context, sim);
                if(areaCode != null) {
                    return areaCode;
                }
            }
        }
        return null;
    }

    public static AreaCode lookupAreaCode(Context context, SimInfo sim) {
        // A null SIM uses a new SingleSimReader; otherwise the shared reader from SimManager reads
        // that SIM's carriers.
        SimReader simReader = sim == null ? new SingleSimReader(context) : SimManager.getInstance(context).getReader();
        Logger.debug(context, "Will get Cell Infos");
        List<CellRecord> netInfos = simReader.getCarriers(sim);
        Logger.debug(context, "Cell Infos Ok");
        AreaCode areaCode;
        for (CellRecord netInfo : netInfos) {
            // Unlike hasMissingAreaCode, only LAC -1 is excluded here, so 0 and 65535 are still
            // looked up.
            if (netInfo.getLac() != -1 && netInfo.getMcc() != null && netInfo.getMnc() != null) {
                Logger.debug(context, "Will get Area Code for Net Info");
                areaCode = CarrierRepository.getInstance(context).getAreaCodeByLac(Integer.toString(netInfo.getMcc()), Integer.toString(netInfo.getMnc()), netInfo.getCellName(), netInfo.getLac());
                Logger.debug(context, "Got Area Code for Net Info");
                if (areaCode != null) {
                    return areaCode;
                }
            }
        }
        return null;
    }

    public static void saveLocality(Context context, Location location) {
        try {
            if (hasMissingAreaCode(context)) {
                Geocoder geo = new Geocoder(context);
                List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // When there is a state but no locality, a thoroughfare such as "Rua X -
                    // Centro" supplies the text after its first hyphen, trimmed to "Centro". If
                    // there is still no locality, the sub-admin area is used.
                    if (address.getAdminArea() != null && address.getLocality() == null && address.getThoroughfare() != null && address.getThoroughfare().indexOf("-") != -1) {
                        address.setLocality(address.getThoroughfare().substring(address.getThoroughfare().indexOf("-") + 1).trim());
                    }
                    if (address.getLocality() == null && address.getSubAdminArea() != null) {
                        address.setLocality(address.getSubAdminArea());
                    }

                    if (address != null && address.getLocality() != null && address.getAdminArea() != null) {
						SimManager simManager = SimManager.getInstance(context);
						SimReader simReader = simManager.getReader();
                        List<SimInfo> sims = simManager.getActiveSims();
						QueueDao queueDao = QueueDao.getInstance(context);
						for(SimInfo sim : sims) {
                            List<CellRecord> netInfos = simReader.getCarriers(sim);
                            for (CellRecord netInfo : netInfos) {
                                // Only LACs from 1 to 65533 with MCC, MNC and cell name present
                                // are queued, a narrower range than lookupAreaCode accepts.
                                if (netInfo.getLac() > 0 && netInfo.getLac() < 65534 && netInfo.getMcc() != null && netInfo.getMnc() != null && netInfo.getCellName() != null) {
                                    Logger.info(context, "saving: " + netInfo);
                                    queueDao.enqueueNetInfo(netInfo.getLac(), Integer.toString(netInfo.getMcc()), Integer.toString(netInfo.getMnc()), netInfo.getCellName(), netInfo.getOperatorName(), address.getLocality(), address.getAdminArea());
                                }
                            }
                        }

                    }
                }
                // The sync runs whenever the area code was missing, even when geocoding found
                // nothing to queue.
                WsClient wsClient = WsClient.getInstance(context);
                wsClient.syncNetworkDataAsync();
            }
        } catch (IOException e) {
            // If the geocoder throws, the error is logged and the sync above is skipped.
            Logger.info(context, e.toString(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SimManager.getInstance(context).hasSims()) {
            if (findAreaCodeForOperators(context) == null) {
                Bundle extras = intent.getExtras();
                // The fix delivered through the PendingIntent from scheduleLocationUpdates is
                // stored under KEY_LOCATION_CHANGED.
                Location location = extras.getParcelable(LocationManager.KEY_LOCATION_CHANGED);

                // Only fixes no older than 10 hours (36,000,000 ms) are used.
                if (location != null && System.currentTimeMillis() - location.getTime() <= 1000 * 60 * 60 * 10) {
                    saveLocality(context, location);
                }
            }
        }
    }
}
