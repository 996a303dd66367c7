/*
 * Static helpers that show the app's informational dialogs: about, help, network info, notices and
 * the paid feature explanation. Each inflates a layout, fills in any text it needs and shows it in
 * an AlertDialog with the app icon and a Fechar button that only closes it. The network info
 * dialog lists the network and LAC of each SIM's cells and shows the detected area code. It also
 * wires a button that lets the user reject that code.
 */
package com.evtetix.android.app.operadora.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.log.LogLevel;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.cellinfo.CellRecord;
import com.evtetix.android.app.operadora.multisim.SimReader;
import com.evtetix.android.app.operadora.sync.Locator;
import com.evtetix.android.app.operadora.sync.WsClient;

import java.util.List;

public class InfoDialogs {

	public static void showAbout(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_about, (ViewGroup) activity.findViewById(R.id.layout_root));
		
		/* Cerca a versão do aplicativo no manifesto e mostra na aba Sobre */
		try {
			// If the package lookup fails, the exception is ignored and about0 keeps its layout
			// text; otherwise it shows the app name, versionName and versionCode prefixed with b.
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			TextView about0 = (TextView)layout.findViewById(R.id.about0);
			about0.setText("Operadora DDD" +
					"\nversão: " + pInfo.versionName +
					" (b" + pInfo.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Sobre");
		builder.setIcon(R.drawable.icon_48);
		builder.setNeutralButton("Fechar", null);
		builder.setView(layout);
		builder.create().show();
	}

	public static void showHelp(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_help, (ViewGroup) activity.findViewById(R.id.layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Ajuda");
		builder.setIcon(R.drawable.icon_48);
		builder.setNeutralButton("Fechar", null);
		builder.setView(layout);
		builder.create().show();
	}

	public static void showNetworkInfo(final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_area_code_info, (ViewGroup) activity.findViewById(R.id.layout_root));
		AppSettings settings = AppSettings.getInstance(activity);
		boolean debug = settings.isDebugEnabled();
		final TextView info01 = (TextView)layout.findViewById(R.id.info01);
		TextView info02 = (TextView)layout.findViewById(R.id.info02);
		CheckBox infoDebug = (CheckBox)layout.findViewById(R.id.infoDebug);
		final Button notMyAreaCodeButton = (Button)layout.findViewById(R.id.notMyAreaCodeButton);

		// The debug checkbox appears when debug is already on or the logger accepts WARNING level;
		// its state is set before the listener is attached, so setting the initial value does not
		// write the setting back.
		if (debug || Logger.isLoggable(activity, LogLevel.WARNING)) {
			infoDebug.setVisibility(View.VISIBLE);
			infoDebug.setChecked(debug);
			infoDebug.setOnCheckedChangeListener(new DebugToggleListener(settings));
		}

		String networkMsg = "";
		SimManager simManager = SimManager.getInstance(activity);
		SimReader networkInfo = simManager.getReader();
		// The same SIM list and reader go to AreaCodeButtonListener below, so the button acts on
		// the SIMs listed here.
		final List<SimInfo> sims = simManager.getActiveSims();
		for (SimInfo info : sims) {
			List<CellRecord> cells = networkInfo.getCarriers(info);
			for (CellRecord cell : cells) {
				Integer lac = cell.getLac();
				// Cells with LAC -1 are left out; each other cell gives one Rede line, and the
				// lines are joined by newlines.
				if (lac.intValue() != -1) {
					if (!networkMsg.equals("")) networkMsg += "\n";
					networkMsg += "Rede: " + networkInfo.getMcc(info) + " " + networkInfo.getMnc(info) + " LAC: " + lac; 
				}
			}
		}

		if (networkMsg.equals("")) networkMsg = "Rede não encontrada";

		
		// Only enabled providers are returned; a null or empty list adds a hint to turn on
		// location services.
		List<String> providers = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getProviders(true);
		
		final AreaCode myAreaCode = Locator.findAreaCodeForOperators(activity);
		String locMessage = "DDD atual: " + ((myAreaCode == null) ? "?" : myAreaCode.getAreaCode());
		if(providers==null || providers.size()==0) {
			locMessage += "\nAtive os serviços de localização do aparelho.";
		}
		// Without a detected area code there is nothing to reject, so the button stays hidden and
		// a network data sync is started further down.
		if(myAreaCode==null) {
			notMyAreaCodeButton.setVisibility(View.GONE);
		}
		else {
			notMyAreaCodeButton.setVisibility(View.VISIBLE);
			notMyAreaCodeButton.setText("Não estou no DDD " + myAreaCode.getAreaCode());
			// info01 is passed so the listener can reset the area label when the button is
			// pressed.
			notMyAreaCodeButton.setOnClickListener(new AreaCodeButtonListener(info01, activity, notMyAreaCodeButton, sims, networkInfo, myAreaCode));
		}
		info01.setText(locMessage);
		info02.setText(networkMsg);

		if (myAreaCode == null) WsClient.getInstance(activity).syncNetworkDataAsync();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Informações sobre a rede");
		builder.setIcon(R.drawable.icon_48);
		builder.setNeutralButton("Fechar", null);
		builder.setView(layout);
		builder.create().show();
	}

	public static void showNotices(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_notifications, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView broadcastNotification = (TextView)layout.findViewById(R.id.broadcast_notifications);

		AppSettings settings = AppSettings.getInstance(activity);
		String notice = settings.getStoredMessages();
		// The stored messages are rendered as HTML, so tags in them format the text.
		broadcastNotification.setText(Html.fromHtml(notice));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Avisos");
		builder.setIcon(R.drawable.icon_48);
		builder.setNeutralButton("Fechar", null);
		builder.setView(layout);
		builder.create().show();
	}

	public static void showPaidFeatureInfo(final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reuses the notices layout, shown under its own title.
		View layout = inflater.inflate(R.layout.dialog_notifications, (ViewGroup) activity.findViewById(R.id.layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Porque este recurso é pago?");
		builder.setIcon(R.drawable.icon_48);
		builder.setNeutralButton("Fechar", null);
		builder.setView(layout);
		builder.create().show();
	}
}
