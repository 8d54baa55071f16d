package nl.matshofman.saxrssreader;

import java.util.ArrayList;

/** Replacement for the SAX RSS reader's feed: the items of one RSS 2.0 channel. */
public class RssFeed {

	private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}
}
