package com.evtetix.android.app.operadora;

/**
 * Operator logos, read by reflection as public static int fields "logo_<name>" holding drawable
 * ids. The app has no logo art, so there are none and every result shows as the operator's name.
 */
public class OperatorLogos {
}
