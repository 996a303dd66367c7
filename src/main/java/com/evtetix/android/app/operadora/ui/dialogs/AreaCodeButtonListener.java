/*
 * Handles the button that rejects the detected area code in the network info dialog. It resets the
 * area label to unknown, tells the user a new detection will follow and hides the button. Then,
 * for every cell with a known LAC on each SIM it was given, it deletes the stored LAC entry tied
 * to the current area code and schedules location updates.
 */
package com.evtetix.android.app.operadora.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.cellinfo.CellRecord;
import com.evtetix.android.app.operadora.multisim.SimReader;
import com.evtetix.android.app.operadora.sync.Locator;

import java.util.List;

final class AreaCodeButtonListener implements android.view.View.OnClickListener
{

    AreaCodeButtonListener(TextView textview, Activity activity, Button button, List<SimInfo> sims, SimReader simreader, AreaCode areacode)
    {
        dddLabel = textview;
        this.activity = activity;
        notMyAreaButton = button;
        this.sims = sims;
        networkInfo = simreader;
        currentArea = areacode;
    }

    @Override
    public void onClick(View view)
    {
        dddLabel.setText("DDD Atual: ?");
        Toast.makeText(activity, "Uma nova detecção será feita em breve", Toast.LENGTH_LONG).show();
        // The button is hidden so the same correction can't be sent twice from
        // this dialog.
        notMyAreaButton.setVisibility(View.GONE);
        CarrierRepository carrierRepository = CarrierRepository.getInstance(activity);
        for(SimInfo sim : sims)
        {
            for(CellRecord cell : (List<CellRecord>) networkInfo.getCarriers(sim))
            {
                Integer lac = cell.getLac();
                // A LAC of -1 marks an unknown cell and is skipped, the same filter the dialog
                // uses when listing networks; scheduling runs once per deleted cell, not once per
                // click.
                if(lac.intValue() != -1)
                {
                    carrierRepository.deleteLac(networkInfo.getMcc(sim), networkInfo.getMnc(sim), lac, currentArea.getAreaCode(), cell.getCellName());
                    Locator.scheduleLocationUpdates(activity);
                }
            }
        }

    }

    final TextView dddLabel;
    final Activity activity;
    final Button notMyAreaButton;
    final List<SimInfo> sims;
    final SimReader networkInfo;
    final AreaCode currentArea;
}
