/*
 * Picks and rebuilds the object that reads the phone's SIM subscriptions, and supplies shared
 * labelling and colouring for each subscription. detect runs a fixed sequence of probes. The first
 * reader that reports more than one subscription wins. Otherwise an earlier one-SIM reader or a
 * SingleSimReader is used, and the chosen name is saved in AppSettings. create turns that saved
 * name back into a reader without probing again. Subclasses implement the abstract lookups, and
 * getColor relies on getSubscriptionId, which by default is the slot index.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.os.Build;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.util.List;

public abstract class SimReader {
				
		/**
		 * Probes readers in a fixed order and returns the first that sees more than one SIM.
		 * Failing that, it returns the first that saw exactly one SIM or a SingleSimReader. Every
		 * probe's exception is logged, not thrown.
		 */
		public static SimReader detect(Context context) {
								
				// Holds the first reader that reported exactly one subscription, kept as a
				// fallback while probing continues.
				SimReader simReader = null;
				// Stays non-null only once a probe reports more than one subscription, and that
				// stops every later guarded probe.
				SimReader multiReader = null;
				SingleSimReader singleReader = null;
				StandardLollipop51MultiSimReader lollipop51Reader = null;
				
				String className = null;
				String multiClassName = null;
								
				AppSettings settings = AppSettings.getInstance(context);
				
				settings.reload();

				// On API 22 and above, a reader that finds any subscription is returned at once.
				// This early return skips the class-name save at the end of the method.
				if (Build.VERSION.SDK_INT >= 22) {

						lollipop51Reader = new StandardLollipop51MultiSimReader(context);

						if (lollipop51Reader.getSubscriptions().size() > 0) {
								return lollipop51Reader;
						}
				}

				Logger.info(context, "Trying detection for: StandardLollipopMultiSimReader");
				if (StandardLollipopMultiSimReader.isSupported(context)) {
						try {
								Logger.info(context, "Detection success!");
								multiReader = new StandardLollipopMultiSimReader(context);
								List list = multiReader.getSubscriptions();
								// With more than one subscription this reader is final; with
								// exactly one it becomes the fallback, and with none it is
								// dropped.
								if (list.size() > 1) {
										multiClassName = "StandardLollipopMultiSimReader";
								} else {
										// Only the first one-SIM reader is kept, so an earlier
										// probe outranks a later one that also sees a single SIM.
										if (list.size() == 1 && simReader == null) 
												{ simReader = multiReader; className = "StandardLollipopMultiSimReader"; }
										// Clearing multiReader lets the next guarded probe run,
										// since each later probe requires it to be null.
										multiReader = null;
								}
						} catch (Exception error) {
								Logger.info(context, "StandardLollipopMultiSimReader: " + error, error);
						}
				}

				// The whole chain is skipped when the Lollipop reader already saw several
				// subscriptions.
				if (multiClassName == null) {
						Logger.info(context, "Trying detection for: MSTMMultiSimReader Ds");
						// This probe has no multiReader check, because after the previous block
						// multiReader is non-null only when multiClassName is set.
						if (MultiSimReader.isSupported(context, "Ds")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new MultiSimReader(context, "Ds");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "MSTMMultiSimReaderDs";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "MSTMMultiSimReaderDs"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "MSTMMultiSimReader Ds" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: StandardMultiSimReader Gemini");
						if (multiReader == null && StandardMultiSimReader.isSupported(context, "Gemini")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new StandardMultiSimReader(context, "Gemini");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "StandardMultiSimReaderGemini";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "StandardMultiSimReaderGemini"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "StandardMultiSimReader Gemini" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: StandardMultiSimReader Ds");
						if (multiReader == null && StandardMultiSimReader.isSupported(context, "Ds")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new StandardMultiSimReader(context, "Ds");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "StandardMultiSimReaderDs";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "StandardMultiSimReaderDs"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "StandardMultiSimReader Ds" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: StandardMultiSimReader Ext");
						if (multiReader == null && StandardMultiSimReader.isSupported(context, "Ext")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new StandardMultiSimReader(context, "Ext");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "StandardMultiSimReaderExt";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "StandardMultiSimReaderExt"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "StandardMultiSimReaderExt" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: SeparateTM2MultiSimReader");
						if (multiReader == null && Tm2MultiSimReader.isTm2Supported(context)) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new Tm2MultiSimReader(context);
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "SeparateTM2MultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "SeparateTM2MultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "SeparateTM2MultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: SamsungConstantsMultiSimReader");
						if (multiReader == null && SamsungMultiSimReader.isSamsungSupported(context)) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new SamsungMultiSimReader(context);
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "SamsungConstantsMultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "SamsungConstantsMultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "SamsungConstantsMultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: SeparateTMMultiSimReader");
						if (multiReader == null && SeparateTmMultiSimReader.isSeparateTmSupported(context)) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new SeparateTmMultiSimReader(context);
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "SeparateTMMultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "SeparateTMMultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "SeparateTMMultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: MSTM2MultiSimReader");
						if (multiReader == null && DualSimReader.hasDualSim(context)) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new DualSimReader(context);
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "MSTM2MultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "MSTM2MultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "MSTM2MultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: MSTMMultiSimReader");
						// The empty suffix selects the unsuffixed variant of the reader, tried
						// only after the "Ds", "Gemini" and "Ext" variants.
						if (multiReader == null && MultiSimReader.isSupported(context, "")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new MultiSimReader(context, "");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "MSTMMultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "MSTMMultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "MSTMMultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: StandardMultiSimReader");
						if (multiReader == null && StandardMultiSimReader.isSupported(context, "")) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new StandardMultiSimReader(context, "");
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "StandardMultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "StandardMultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "StandardMultiSimReader" + ": " + error, error);
								}
						}
						
						Logger.info(context, "Trying detection for: SeparateTM3MultiSimReader");
						if (multiReader == null && Tm3MultiSimReader.isTm3Supported(context)) {
								try {
										Logger.info(context, "Detection success!");
										multiReader = new Tm3MultiSimReader(context);
										List list = multiReader.getSubscriptions();
										if (list.size() > 1) {
												multiClassName = "SeparateTM3MultiSimReader";
										} else {
												if (list.size() == 1 && simReader == null) 
														{ simReader = multiReader; className = "SeparateTM3MultiSimReader"; }
												multiReader = null;
										}
								} catch (Exception error) {
										Logger.info(context, "SeparateTM3MultiSimReader" + ": " + error, error);
								}
						}
				}
						
				// A SingleSimReader is built only when no multi-SIM reader was chosen. For
				// example, if the Gemini probe saw one SIM and the single reader sees none, the
				// Gemini reader is returned with className "StandardMultiSimReaderGemini".
				if (multiReader == null) {
						Logger.info(context, "Trying detection for: SingleSimReader");
						Logger.info(context, "Detection success!");									
						singleReader = new SingleSimReader(context);
						// Keep a reader that found one SIM when the single reader sees none
						if (singleReader.getSubscriptions().size() != 0 || simReader == null) { 
								simReader = singleReader; className = "SingleSimReader";
						}
				} else {
						// The multi-SIM reader wins over any one-SIM fallback found earlier.
						simReader = multiReader; className = multiClassName;
				}
						
				Logger.info(context, "Detected: " + simReader + " - " + className);
						
				// Salva o valor
				settings.setSimReaderClassName(className);
				settings.save();
						
				return simReader;
		}
				
		/**
		 * Rebuilds the reader named by a className saved by detect. On API 22 and above it always
		 * returns a StandardLollipop51MultiSimReader, whatever the name.
		 */
		public static SimReader create(Context context, String className) {
								
				SimReader simReader = null;

				if (Build.VERSION.SDK_INT >= 22) {
						return new StandardLollipop51MultiSimReader(context);
				}

				// An unknown name leaves simReader null. A null className throws inside the try,
				// so it also returns null, as does any constructor that throws.
				try {
                                
						if (className.equals("StandardLollipopMultiSimReader")) {
								simReader = new StandardLollipopMultiSimReader(context);
						} else if (className.equals("MSTMMultiSimReaderDs"))
								simReader = new MultiSimReader(context, "Ds");
						else if (className.equals("MSTMMultiSimReader"))
								simReader = new MultiSimReader(context, "");
						else if (className.equals("StandardMultiSimReaderGemini"))
								simReader = new StandardMultiSimReader(context, "Gemini");
						else if (className.equals("StandardMultiSimReaderDs"))
								simReader = new StandardMultiSimReader(context, "Ds");
						else if (className.equals("StandardMultiSimReaderExt"))
								simReader = new StandardMultiSimReader(context, "Ext");
						else if (className.equals("StandardMultiSimReader"))
								simReader = new StandardMultiSimReader(context, "");
						else if (className.equals("MSTM2MultiSimReader"))
								simReader = new DualSimReader(context);
						else if (className.equals("SamsungConstantsMultiSimReader"))
								simReader = new SamsungMultiSimReader(context);
						else if (className.equals("SeparateTMMultiSimReader"))
								simReader = new SeparateTmMultiSimReader(context);
						else if (className.equals("SeparateTM2MultiSimReader"))
								simReader = new Tm2MultiSimReader(context);
						else if (className.equals("SeparateTM3MultiSimReader"))
								simReader = new Tm3MultiSimReader(context);
						else if (className.equals("SingleSimReader"))
								simReader = new SingleSimReader(context);
				} catch (Exception e) { ; }
				
				return simReader;
		}
				
		/**
		 * Returns the SIMs currently seen. detect decides by this list's size alone.
		 */
		public abstract List getSubscriptions();

		/**
		 * Looks up one subscription by its id.
		 */
		public abstract SimInfo getSubscription(Integer subId);

		/**
		 * Gives the slot of a subscription. getSubscriptionId defaults to this value.
		 */
		public abstract Integer getSlotIndex(SimInfo subscription);

		public abstract List getCarriers(SimInfo subscription);

		public abstract String getCountryIso(SimInfo subscription);

		public abstract Integer getMcc(SimInfo subscription);

		public abstract Integer getMnc(SimInfo subscription);
                
		/**
		 * Re-reads the SIM state so that later getter calls see current data.
		 */
		public abstract void refresh();

		/**
		 * Subclasses may override this when subscription ids differ from slot indexes. getColor
		 * uses whichever value this returns.
		 */
		public Integer getSubscriptionId(SimInfo subscription) {
				return getSlotIndex(subscription);
		}
				
		/**
		 * Joins operator name and area code with " - ". A null subscription throws.
		 */
		public String getLabel(SimInfo subscription) {
				return subscription.getOperatorName()+" - "+subscription.getAreaCode();
		}
				
		/**
		 * Picks one of three fixed ARGB colours from the absolute subscription id modulo 3. For
		 * example, id -4 becomes 4, 4 % 3 = 1, and the second colour is chosen.
		 */
		public int getColor(SimInfo subscription) {
				int color;
				int subId = getSubscriptionId(subscription);
				// Negating Integer.MIN_VALUE overflows and leaves it negative, so its remainder is
				// -2. Only that case reaches the final else branch.
				if (subId < 0) subId = subId * -1;
				int index = subId;
				index = index % 3;
						
				if (index == 0) color = 0xFF009688;
				else if (index == 1) color = 0xFFF44336;
				else if (index == 2) color = 0xFF3F51B5;
				else color = 0xFF009688;
						
				return color;
		}				
				
}
