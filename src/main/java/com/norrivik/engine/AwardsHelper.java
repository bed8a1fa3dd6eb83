/*
 * Holds two string maps, achievements and leaderboards, filled from an XML stream by loadConfig
 * and then read by key. Until loadConfig has run, the getters return null or an empty collection.
 * The one instance is created when the class loads and is shared through getHelper.
 */
package com.norrivik.engine;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AwardsHelper {

	private static AwardsHelper mInstance = new AwardsHelper();
	
	private final Map<String, String> mAchievements = new HashMap<String, String>();
	private final Map<String, String> mLeaderboards = new HashMap<String, String>();
	
	private AwardsHelper() {
	}

	public static AwardsHelper getHelper() {
		return mInstance;
	}
	void loadConfig(InputStream file) {
		final DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
		try {
			Element el = df.newDocumentBuilder().parse(file)
					.getDocumentElement();
			NodeList nodeList = el.getChildNodes();
			// Only direct children of the root element are checked, and a section with any other
			// name is ignored. A repeated section replaces the earlier one because loadKeyValueMap
			// clears its map first.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeName().equals("achievements")) {
					loadAchievements(node);
				} else if (node.getNodeName().equals("leaderboards")) {
					loadLeaderboards(node);
				}
			}
		} catch (Exception e) {
			Error.processException(null, e);
		}
	}

	private void loadLeaderboards(Node node) {
		loadKeyValueMap(mLeaderboards, node);
	}

	private void loadAchievements(Node node) {
		loadKeyValueMap(mAchievements, node);
	}
	
	private static void loadKeyValueMap(final Map<String, String> map, final Node node) {
		map.clear();
		final NodeList nodes = node.getChildNodes(); 
		for (int j = 0; j < nodes.getLength(); j++) {
			final Node entryNode = nodes.item(j);
			final NamedNodeMap attributes = entryNode.getAttributes();
			// Text and comment children have null attributes and are skipped. An element that
			// lacks a key or value attribute throws, which ends the whole load in loadConfig's
			// catch and keeps the entries read so far.
			if (attributes != null) {
				map.put(attributes.getNamedItem("key").getNodeValue(), attributes.getNamedItem("value").getNodeValue());				
			}
		}
	}

	public String getAchievementId(String key) {
		return mAchievements.get(key);
	}

	public String getLeaderboardId(String key) {
		return mLeaderboards.get(key);
	}

	public Collection<String> getAchievementsIds() {
		// values() is a live view of the map, so a later loadConfig changes what a caller already
		// holds.
		return mAchievements.values();
	}
	
}
