package net.alvetix.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the rows of the widget's list from the "today" feed at WidgetProvider.url. Loading runs in
 * onDataSetChanged, on a binder thread, so it may block. The last download is kept for a short
 * while and shared by every widget instance; invalidateCache drops it.
 */
public class ViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Long enough for all instances to share one download, short enough that a refresh a little
	 * later loads again.
	 */
	private static final long CACHE_MILLIS = 60 * 1000;
	/**
	 * Thumbnails are decoded at no less than this width and at most twice it.
	 */
	private static final int THUMBNAIL_WIDTH = 120;

	private static String cachedUrl;
	private static long cachedAt;
	private static List<Card> cachedCards;

	private final Context context;
	private List<Card> cards = new ArrayList<Card>();

	public ViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	/**
	 * Makes the next onDataSetChanged download again.
	 */
	public static synchronized void invalidateCache() {
		cachedUrl = null;
		cachedCards = null;
	}

	private static synchronized List<Card> getCached(String url) {
		if (url.equals(cachedUrl) && System.currentTimeMillis() - cachedAt < CACHE_MILLIS) {
			return cachedCards;
		}
		return null;
	}

	private static synchronized void putCached(String url, List<Card> cards) {
		cachedUrl = url;
		cachedAt = System.currentTimeMillis();
		cachedCards = cards;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		String url = WidgetProvider.url;
		if (url == null) {
			// The process was restarted since WidgetProvider last set it.
			url = buildUrl(context);
		}

		List<Card> loaded = getCached(url);
		if (loaded == null) {
			try {
				loaded = loadData(url);
				putCached(url, loaded);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (loaded == null) {
			showNetworkError();
			return;
		}
		cards = loaded;
		WidgetProvider.list = loaded;
		// Switches between the list and the empty label, and pushes the current tab's highlight.
		WidgetProvider.configureButtons(context, false);
	}

	/**
	 * The same URL WidgetProvider builds from the "NE_WIDGET" preferences.
	 */
	private static String buildUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NE_WIDGET", Context.MODE_PRIVATE);
		String user_id = prefs.getString("user_id", "1");
		String hash_key = prefs.getString("hash_key", "2");
		String dateOffset = prefs.getString("dayoffset", "0");
		return Main.ishttps + "://tvlistings.example/api/android/v45/services.php?"
				+ "service=today&user_id=" + user_id + "&hash_key=" + hash_key
				+ "&dayoffset=" + dateOffset + "&hourformat="
				+ (DateFormat.is24HourFormat(context) ? 0 : 1);
	}

	private static List<Card> loadData(String address)
			throws ParserConfigurationException, SAXException, IOException {
		URL url = new URL(address);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

		TodayXmlHandler handler = new TodayXmlHandler();
		xr.setContentHandler(handler);

		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		String data = "";
		// readLine drops line terminators, so the XML is parsed as a single joined line.
		while ((line = reader.readLine()) != null) {
			data = data + line;
		}
		reader.close();

		InputSource source = new InputSource();
		source.setCharacterStream(new StringReader(data));
		xr.parse(source);

		List<Card> cards = handler.getCards();
		for (Card card : cards) {
			card.setThumbnail(loadThumbnail(card.getImageUrl()));
		}
		Log.i("WidgetDebug", "loaded " + cards.size() + " cards");
		return cards;
	}

	/**
	 * Returns null for an empty URL or a failed download.
	 */
	private static Bitmap loadThumbnail(String imageUrl) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}
		byte[] bytes;
		try {
			InputStream is = new URL(imageUrl).openStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			UtilsWidget.CopyStream(is, os);
			is.close();
			bytes = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Each row's bitmap is sent to the home screen, so it is scaled down by a power of two.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= THUMBNAIL_WIDTH) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Shows the network error label instead of the list on every instance.
	 */
	private void showNetworkError() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setViewVisibility(R.id.networkerror, View.VISIBLE);
		views.setViewVisibility(R.id.initlabel, View.GONE);
		views.setViewVisibility(R.id.textlabel, View.GONE);
		views.setViewVisibility(R.id.words, View.GONE);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Card card = cards.get(position);
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);

		row.setTextViewText(R.id.seriesTitle, card.getTitle());
		row.setTextViewText(R.id.episodeName, card.getEpisodeName());
		// For example, season 3 and episode 7 show as "3x7".
		row.setTextViewText(R.id.seasonNumber, card.getSeasonNumber() + "x" + card.getEpisodeNumber());

		// Visibility is set on every row, because the home screen reuses row views.
		if (WidgetProvider.showhourGlobal == 1) {
			row.setTextViewText(R.id.episodeHour, card.getHour());
			row.setViewVisibility(R.id.episodeHour, View.VISIBLE);
		} else {
			row.setViewVisibility(R.id.episodeHour, View.GONE);
		}
		if (WidgetProvider.showchannelGlobal == 1 && card.getChannelName() != null) {
			row.setTextViewText(R.id.episodeChannel, card.getChannelName());
			row.setViewVisibility(R.id.episodeChannel, View.VISIBLE);
		} else {
			row.setViewVisibility(R.id.episodeChannel, View.GONE);
		}
		if (card.getThumbnail() != null) {
			row.setImageViewBitmap(R.id.imgPreview, card.getThumbnail());
			row.setViewVisibility(R.id.imgPreview, View.VISIBLE);
		} else {
			row.setViewVisibility(R.id.imgPreview, View.GONE);
		}

		// Merged into WidgetProvider's template intent to Main, which opens the show. Yesterday's
		// episodes open over the Recent tab (0), the other tabs' over Next (1).
		Intent fillIn = new Intent();
		fillIn.putExtra("show_id", card.getShowId());
		fillIn.putExtra("tab", "2".equals(WidgetProvider.currentTab) ? 0 : 1);
		row.setOnClickFillInIntent(R.id.widget_row, fillIn);
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * One Card per result element. Results may come inside date_period elements or straight under
	 * results; either way they are read in document order.
	 */
	private static class TodayXmlHandler extends DefaultHandler {
		private final List<Card> cardList = new ArrayList<Card>();
		private Card currentCard;
		private StringBuffer tempValue = new StringBuffer();

		List<Card> getCards() {
			return cardList;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			tempValue.setLength(0);
			if (localName.equals("result")) {
				currentCard = new Card();
				cardList.add(currentCard);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String tempVal = tempValue.toString();
			// Field elements before the first result hit a null currentCard.
			if (localName.equalsIgnoreCase("showid")) {
				currentCard.setShowId(Integer.valueOf(tempVal));
			} else if (localName.equalsIgnoreCase("title")) {
				currentCard.setTitle(tempVal);
			} else if (localName.equalsIgnoreCase("episodeName")) {
				currentCard.setEpisodeName(tempVal);
			} else if (localName.equalsIgnoreCase("seasonNumber")) {
				currentCard.setSeasonNumber(tempVal);
			} else if (localName.equalsIgnoreCase("episodeNumber")) {
				currentCard.setEpisodeNumber(tempVal);
			} else if (localName.equalsIgnoreCase("hour")) {
				currentCard.setHour(tempVal);
			} else if (localName.equalsIgnoreCase("channel_name")) {
				currentCard.setChannelName(tempVal);
			} else if (localName.equalsIgnoreCase("imageUrl")) {
				currentCard.setImageUrl(tempVal);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			tempValue.append(ch, start, length);
		}
	}
}
