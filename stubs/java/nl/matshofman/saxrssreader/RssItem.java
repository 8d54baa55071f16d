package nl.matshofman.saxrssreader;

import java.util.Date;
import java.util.HashMap;

/** Replacement for the SAX RSS reader's item: the fields of one RSS 2.0 item. */
public class RssItem {

	String title;
	String link;
	Date pubDate;
	String description;
	String content;
	String author;
	HashMap<String, String> enclosure;

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getAuthor() {
		return author;
	}

	public HashMap<String, String> getEnclosure() {
		return enclosure;
	}
}
