package com.evtetix.android.app.operadora.format;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.dialing.TestPhone;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class ExploreTmp {
	@Test
	public void explore() throws Exception {
		Context ctx = TestPhone.app();
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(1101).setCid(1).setMcc("724").setMnc("05").build()).build()));
		TestPhone.setUp(TestPhone.sim(1, 0, "05", "Claro"));
		for (int i = 0; i < 500 && DatabaseUpgrader.isLoading(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
		System.out.println("loading=" + DatabaseUpgrader.isLoading());
		for (SimInfo s : SimManager.getInstance(ctx).getActiveSims()) System.out.println("SIM " + s + " area=" + s.getAreaCode() + " carrier=" + s.getCarrier() + " cell=" + s.getCarrierCell() + " intl=" + s.getCarrierIntl());
		String[] nums = {"(11) 8765-4321", "(21) 8765-4321", "(11) 3456-7890", "(11) 7701-2345", "(10) 8765-4321", "8765-4321", "+1 415 555 1234", "*21#", "12345", "1234567", "0 21 11 98765-4321", "9090 11 8765-4321", "11 3456-7890,12"};
		for (String n : nums) {
			PhoneNumber p = new PhoneNumber(n);
			System.out.println(n + " => " + p + " special=" + p.isSpecial() + " parsed=" + p.isParsed() + " foreign=" + p.isForeign() + " nat=" + p.isNational() + " | norm=" + NumberFormatter.normalizeNumber(ctx, n) + " | text=" + NumberFormatter.formatNumberText(ctx, n));
		}
		System.out.println("fmt: " + AppSettings.getInstance(ctx).getFormatSettingsJson());
		String[] opts = {"\"num_format_type\":\"format_type_international\"", "\"num_format_type\":\"format_type_national_no_area_code\"", "\"num_format_include_carrier_code\":\"21\"", "\"num_format_zero_before_area_code\":\"true\"", "\"num_format_number_separator\":\"num_separator_dot\",\"num_format_no_spaces\":\"true\",\"num_format_no_parenthesis\":\"true\"", "\"num_format_ninth_digit_format\":\"9digit_format_3x3x3\"", "\"num_format_ninth_digit_format\":\"9digit_format_1x4x4\"", "\"num_format_ninth_digit_format\":\"9digit_format_3x2x4\"", "\"num_format_include_ninth_digit\":\"false\"", "\"num_format_number_separator\":\"num_separator_space\"", "\"num_format_number_separator\":\"none\""};
		for (String o : opts) {
			String json = "{\"num_format_type\":\"format_type_national\",\"num_format_number_separator\":\"num_separator_dash\"," + o + "}";
			AppSettings.getInstance(ctx).setFormatPreferences(json);
			System.out.println(o + " => " + NumberFormatter.formatNumberText(ctx, "11987654321") + " | " + NumberFormatter.formatNumberText(ctx, "(21) 3456-7890") + " | " + NumberFormatter.formatNumberText(ctx, "1187654321") + " | " + NumberFormatter.formatNumberText(ctx, "98765-4321"));
		}
		CarrierRepository repo = CarrierRepository.getInstance(ctx);
		String[] lf = {"operator_name_only", "operator_type_only", "operator_name_dash_type", "operator_name_par_type", "operator_type_par_name", "operator_type_dash_name"};
		String[] lc = {"label_uppercase", "label_lowercase", "label_mixed_case", "label_keep_case"};
		for (String f : lf) for (String c : lc) {
			AppSettings.getInstance(ctx).setFormatPreferences("{\"num_format_type\":\"format_type_national\",\"num_format_number_separator\":\"num_separator_dash\",\"label_format_type\":\"" + f + "\",\"label_case_format\":\"" + c + "\"}");
			System.out.println(f + "/" + c + " => " + k(NumberFormatter.buildLabel(ctx, "11987654321", Phone.TYPE_MOBILE, null, repo.getOperator("1")))
				+ " | " + k(NumberFormatter.buildLabel(ctx, "1134567890", Phone.TYPE_HOME, null, repo.getOperator("11")))
				+ " | " + k(NumberFormatter.buildLabel(ctx, "1134567890", 0, "Vivo Fixo Casa", repo.getOperator("11")))
				+ " | " + k(NumberFormatter.buildLabel(ctx, "1177012345", 0, "sítio DO joão", repo.getOperator("5")))
				+ " | " + k(NumberFormatter.buildLabel(ctx, "1177012345", Phone.TYPE_WORK_MOBILE, null, repo.getOperator("5"))));
		}
		AppSettings.getInstance(ctx).setFormatPreferences("{\"num_format_type\":\"format_type_national\",\"num_format_number_separator\":\"num_separator_dash\"}");
		SimInfo sim = SimManager.getInstance(ctx).getActiveSims().get(0);
		sim.putDetail("carrier", "21"); sim.putDetail("carrierCell", "41"); sim.putDetail("carrierIntl", "23");
		String[] dn = {"(21) 98765-4321", "98765-4321", "3456-7890", "(11) 3456-7890", "+1 415 555 1234", "9090 21 3456-7890", "*21#", "0 15 21 3456-7890"};
		for (String n : dn) System.out.println("carrier " + n + " => " + NumberFormatter.formatForCarrier(ctx, new PhoneNumber(n), sim));
		sim.putDetail("alwaysCollect", true);
		for (String n : dn) System.out.println("collect " + n + " => " + NumberFormatter.formatForCarrier(ctx, new PhoneNumber(n), sim));
		sim.putDetail("alwaysCollect", false);
		TestPhone.setting("omitHomeAreaCode", true);
		for (String n : dn) System.out.println("omitHome " + n + " => " + NumberFormatter.formatForCarrier(ctx, new PhoneNumber(n), sim));
		String[] typed = {null, "", "1", "11", "119", "1198", "1198765", "11987654", "119876543", "11987654321", "119876543210", "1134567890", "11345678901", "119", "0119876"};
		for (String t : typed) System.out.println("type " + t + " => '" + NumberFormatter.format(ctx, t) + "'");
		System.out.println("preview " + NumberFormatter.formatNumberWithOptions(ctx, new PhoneNumber("21987654321"), null, null, true, false));
		sim.putDetail("areaCode", "");
		System.out.println("preview empty sim area " + NumberFormatter.formatNumberWithOptions(ctx, new PhoneNumber("21987654321"), null, null, true, false));
	}
	static String k(OperatorKey key) { return key == null ? "null" : key.toString(); }
}
