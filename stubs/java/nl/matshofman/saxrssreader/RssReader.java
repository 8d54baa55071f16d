package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Replacement for the SAX RSS reader: fetches an RSS 2.0 document and parses its items with SAX
 * (title, link, description, content:encoded, dc:creator or author, pubDate, enclosure).
 */
public class RssReader {

	private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	private static final String DC_NS = "http://purl.org/dc/elements/1.1/";

	public static RssFeed read(URL url) throws SAXException, IOException {
		final RssFeed feed = new RssFeed();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		InputStream in = url.openStream();
		try {
			factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
				private final StringBuilder text = new StringBuilder();
				private RssItem item;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					text.setLength(0);
					if (uri.isEmpty() && localName.equals("item")) {
						item = new RssItem();
					} else if (item != null && uri.isEmpty() && localName.equals("enclosure")) {
						item.enclosure = new HashMap<String, String>();
						for (String name : new String[] { "url", "type", "length" })
							if (attributes.getValue(name) != null)
								item.enclosure.put(name, attributes.getValue(name));
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// Elements outside an item are skipped, so the feed keeps no channel title or
					// link, which the real reader stores on its RssFeed.
					if (item == null)
						return;
					String value = text.toString().trim();
					if (uri.isEmpty()) {
						if (localName.equals("item")) {
							feed.getRssItems().add(item);
							item = null;
						} else if (localName.equals("title")) {
							item.title = value;
						} else if (localName.equals("link")) {
							item.link = value;
						} else if (localName.equals("description")) {
							item.description = value;
						} else if (localName.equals("author") && item.author == null) {
							item.author = value;
						} else if (localName.equals("pubDate")) {
							try {
								item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(value);
							} catch (ParseException e) {
								// A pubDate that fails to parse aborts the whole read here, while
								// the real reader only prints the ParseException and leaves that
								// item undated.
								throw new SAXException("bad pubDate: " + value);
							}
						}
					} else if (uri.equals(CONTENT_NS) && localName.equals("encoded")) {
						item.content = value;
					} else if (uri.equals(DC_NS) && localName.equals("creator")) {
						item.author = value;
					}
					text.setLength(0);
				}
			});
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			in.close();
		}
		return feed;
	}
}
