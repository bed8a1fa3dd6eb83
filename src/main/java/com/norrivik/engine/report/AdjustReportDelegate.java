/*
 * Forwards engine analytics to the Adjust SDK, translating engine event names into Adjust event
 * tokens read from an XML raw resource. onCreate must run first: it fills m_config from that
 * resource, then starts Adjust with the app token and a deep link listener. logEvent and
 * logPurchase send only names that have an entry in m_config, so unmapped names are dropped
 * without error. logEventWithParameters derives extra events from level and mission parameters
 * before logging the original name, and onResume and onPause keep Adjust's session in step with
 * the activity.
 */
package com.norrivik.engine.report;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.NativeEngineCallbacks;
import com.norrivik.engine.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdjustReportDelegate implements iReportDelegate{

	private static final String PURCHASE_EVENT = "purchase_info";
	private static final String LEVEL_6_EVENT = "level6";
	private static final String VIDEO_SHOWN_EVENT = "video_shown";
	private static final String LOG_TAG = "AdjustReportDelegate";
	private static final String APP_TOKEN = "appToken";
	private static final String IS_DEBUG = "isDebug";

	/**
	 * Filled by loadConfig from key and value attributes: the appToken entry plus engine event
	 * names mapped to Adjust event tokens.
	 */
	private final Map<String, String> m_config = new HashMap<>();

	@Override
	public void onCreate(Context context) {

		try{
			loadConfig(context);

			String appToken = m_config.get(APP_TOKEN);
			AdjustConfig config = new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
			config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
				@Override
				public boolean launchReceivedDeeplink(final Uri deeplink) {
					// The deep link is passed to the engine on the GL thread, not on the SDK's
					// callback thread; setStartUrl receives the full URI string.
					EngineGlobals.runInGLThread(new Runnable() {
						@Override
						public void run() {
							Log.d(LOG_TAG, "Deep link received");
							String sdeeplink = deeplink.toString();
							if (sdeeplink != null) {
								Log.d(LOG_TAG, String.format("Deep link: %s", sdeeplink));

								NativeEngineCallbacks.setStartUrl(sdeeplink);
							}
						}
					});

					// Returning false tells Adjust not to open the link itself; the engine handles
					// it through the start URL set above.
					return false;
				}
			});

			String idx = context.getResources().getString(R.string.idx);
			String info1 = context.getResources().getString(R.string.info1);
			String info2 = context.getResources().getString(R.string.info2);
			String info3 = context.getResources().getString(R.string.info3);
			String info4 = context.getResources().getString(R.string.info4);

			// Each of the five string resources must parse as a long; a NumberFormatException
			// lands in the catch below, so Adjust.onCreate is skipped and no tracking starts.
			config.setAppSecret(Long.parseLong(idx), Long.parseLong(info1), Long.parseLong(info2), Long.parseLong(info3), Long.parseLong(info4));
			
			Adjust.onCreate(config);
			
			Log.d(LOG_TAG, String.format("Adjust id %s", Adjust.getAdid()));
		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Every child of the root element that has attributes adds one entry, key attribute to value
	 * attribute; for example an element with key level6 and value T maps the level6 event to token
	 * T.
	 */
	private void loadConfig(Context context) {
		try{
			// Cleared first so a repeated onCreate does not keep stale entries; after a parse
			// error the map keeps whatever was added before the failure.
			m_config.clear();
			InputStream input = context.getResources().openRawResource(
				R.raw.adjust
				);

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(input);
			input.close();
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			int cnt = list.getLength();
			for(int i = 0 ; i < cnt; i++){
				Node child = list.item(i);
				NamedNodeMap attrs = child.getAttributes();
				// Text and whitespace nodes have null attributes and are skipped; an element
				// lacking key or value throws and ends the load at that point.
				if (attrs != null) {
					String key = attrs.getNamedItem("key").getNodeValue();
					String value = attrs.getNamedItem("value").getNodeValue();
					m_config.put(key, value);
				}
			}

		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void onResume(Context context) {
		Adjust.onResume();
	}

	@Override
	public void onPause(Context context) {
		Adjust.onPause();
	}

	@Override
	public void onStart(Context context) {

	}

	@Override
	public void onStop(Context context) {

	}

	@Override
	public void init() {

	}

	@Override
	public void applicationDidBecomeActive() {

	}

	@Override
	public void applicationDidEnterBackground() {

	}

	@Override
	public void deinit() {

	}

	/**
	 * The engine name is only a lookup key: Adjust receives the mapped token, and eventType is not
	 * used.
	 */
	@Override
	public void logEvent(String eventName, int eventType) {
		try{
			if (m_config.containsKey(eventName)) {
				Adjust.trackEvent(new AdjustEvent(m_config.get(eventName)));
			}
		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void logEventWithParameters(String eventName, int eventType, Map<String, String> param) {
		try{
			// Purchases return early, so this method never passes purchase_info on to logEvent.
			if (eventName.equals(PURCHASE_EVENT)){
				logPurchase(param);
				return;
			}

			// Reaching level 6 also sends level6 if it is mapped; a level_number that does not
			// parse as an int sends the whole call into the catch, skipping the final logEvent
			// too.
			if (eventName.equals("level") && param != null && param.containsKey("level_number")) {
				int levelNumber = Integer.parseInt(param.get("level_number"));

				if (levelNumber == 6) {
					logEvent(LEVEL_6_EVENT, eventType);
				}
			}

			if (eventName.equals("play_mission") && param != null && param.containsKey("world_mission_id")) {
				String missionID = param.get("world_mission_id");
				// The world is the mission ID up to the first underscore: for 3_12 the events are
				// play_world_3 and, unless the reason is defeat or quit, win_level_3_12. An ID
				// without an underscore makes indexOf return -1, substring throws, and nothing
				// further is logged.
				int worldEnd = missionID.indexOf("_");

				logEvent(String.format(PLAY_WORLD_EVENT, missionID.substring(0, worldEnd)), eventType);

				/*
					We are not sending win event if level lost (defeat) or player quit
				 */

				boolean trackWinEvent = true;

				if (param.containsKey("reason")) {
					if (param.get("reason").equals("defeat") || param.get("reason").equals("quit")) {
						trackWinEvent = false;
					}
				}

				if (trackWinEvent) {
					logEvent(String.format(WIN_LEVEL_EVENT, missionID), eventType);
				}
			}

			// After any derived events, the original event name is logged as well if it has a
			// mapping.
			logEvent(eventName, eventType);
		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void logTimedEvent(String eventName, int eventType) {
		// do nothing
	}

	@Override
	public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> param) {
		// do nothing
	}

	@Override
	public void logEndTimedEvent(String eventName, int eventType) {
		// do nothing
	}

	@Override
	public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> param) {
		// Ending a timed event is reported as a plain parameterised event; starting one sends
		// nothing.
		logEventWithParameters(eventName, eventType, param);
	}

	@Override
	public void setUserProperty(String propertyName, String value) {
		// Only user_id is forwarded, as an Adjust session callback parameter; other properties are
		// ignored.
		if (propertyName.equals("user_id")) {
			Adjust.addSessionCallbackParameter(propertyName, value);
		}
	}

	@Override
	public void setGDPRConsent(boolean consent) {

	}

	@Override
	public void setScreen(String screenName) {

	}

	@Override
	public String delegateName() {
		return ms_delegate_name;
	}

	private void logPurchase(Map<String, String> param){
		try {
			if (!m_config.containsKey(PURCHASE_EVENT)) {
				return;
			}
			// price must parse as a double and currencyCode is passed through as given; a missing
			// or malformed price throws and only a generic message is logged.
			double price = Double.parseDouble(param.get("price"));
			AdjustEvent adjustEvent = new AdjustEvent(m_config.get(PURCHASE_EVENT));

			adjustEvent.setRevenue(price, param.get("currencyCode"));
			Adjust.trackEvent(adjustEvent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "logPurchase: Exception occurred");
		}
	}


	private static final String ms_delegate_name = "AdjustReportDelegate";

	private static final String WIN_LEVEL_EVENT = "win_level_%s";
	private static final String PLAY_WORLD_EVENT = "play_world_%s";

}
