/*
 * Turns a feed stream into a list of Entry values, reading either RSS XML or a JSON object with a
 * posts array, as chosen by parse's flag. The RSS path collects fields from pull-parser events
 * between item tags; the JSON path hands each post to jsonPostToEntry. Optional fields with no
 * matching tag or key stay empty strings and pubDate stays 0, and the two date helpers turn date
 * strings into epoch milliseconds.
 */
package com.tormeto.android.widget;

import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Stopwatch;
import com.tormeto.android.classes.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser {

    /**
     * One parsed article held in immutable fields; pubDate is epoch milliseconds, 0 when no date
     * was read.
     */
    public static class Entry {
        public final String title;
        public final String content;
        public final String link;
        public final String articleImage;
        public final String guid;
        public final String category;
        public final long pubDate;

        public Entry(String guid, String title, String content, String link, String articleImage, String category, long pubDate) {
            this.title = title;
            this.content = content;
            this.link = link;
            this.articleImage = articleImage;
            this.guid = guid;
            this.category = category;
            this.pubDate = pubDate;
        }


        /**
         * Equal only when all seven fields match; the strings are compared by calling equals on
         * this entry's own fields, so those must be non-null.
         */
        @Override
        public boolean equals(Object entry) {
            return (this == entry || (entry instanceof Entry) && title.equals(((Entry) entry).title) && content.equals(((Entry) entry).content) && link.equals(((Entry) entry).link) &&
                    articleImage.equals(((Entry) entry).articleImage) && guid.equals(((Entry) entry).guid) && category.equals(((Entry) entry).category) && pubDate == ((Entry) entry).pubDate);
        }
    }
    private static final String TAG = "FeedParser";

    public static List<Entry> parse(InputStream in, boolean isJson) throws Exception, XmlPullParserException, IOException, ParseException {

            if(isJson == true) {

                // Read the whole stream into one string
                Scanner scanner = new Scanner(in).useDelimiter("\\A");
                // An empty stream yields no token, so it is rejected here instead of reaching the
                // JSON parser.
                if(scanner.hasNext()) {
                    return readJSONFeed(scanner.next());
                } else {
                    throw new Exception(TAG + ".parse() --> json inputStream hasNext() is false");
                }

            } else {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as content:encoded and
                // vmh:articleCategory stay literal tag names, which is what readRSSFeed compares
                // against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag, skipping leading whitespace, so readRSSFeed starts
                // on a START_TAG event.
                parser.nextTag();
                return readRSSFeed(parser);
            }
    }

    /**
     * Walks each pull-parser event once; fields are captured only between an item start tag and
     * its end tag, so channel-level title or link elements are ignored, and one Entry is appended
     * per closing item tag.
     */
    private static List<Entry> readRSSFeed(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        List<Entry> entries = new ArrayList<Entry>();

        boolean insideItem = false;

        String title = "";
        String content = "";
        String link = "";
        String articleImage = "";
        String guid = "";
        String category = "";
        long pubDate = 0;

        // Repeat until the XML file ends (XmlPullParser.END_DOCUMENT)
        int eventType = parser.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT) {

            if(eventType == XmlPullParser.START_TAG) {

                if(parser.getName().equalsIgnoreCase("item")) {
                    insideItem = true;
                    // each item starts empty, so a tag it lacks does not take the previous item's value
                    title = content = link = articleImage = guid = category = "";
                    pubDate = 0;

                } else if (insideItem) {

                    if (parser.getName().equalsIgnoreCase("title")) {
                        title = parser.nextText();
                    } else if (parser.getName().equalsIgnoreCase("link")) {
                        link = parser.nextText();
                    } else if (parser.getName().equalsIgnoreCase("content:encoded")) {
                        content = parser.nextText();
                        try {
                            // The markup is rendered to text by Html.fromHtml before
                            // Utils.trimTrailing; if either throws, content keeps the raw HTML
                            // string read just above.
                            content = Utils.trimTrailing(Html.fromHtml(content)).toString();
                        } catch (Exception e) {
                            Log.e(TAG, "readRSSFeed() threw on content from html + trimTrailing", e);
                        }
                    } else if (parser.getName().equalsIgnoreCase("guid")) {
                        guid = parser.nextText();
                    } else if (parser.getName().equalsIgnoreCase("enclosure")) {
                        // The image comes from the enclosure's url attribute, not its text;
                        // getAttributeValue returns null when that attribute is absent.
                        articleImage = parser.getAttributeValue(null, "url");
                    } else if (parser.getName().equalsIgnoreCase("vmh:articleCategory")) {
                        category = parser.nextText();
                        // Two category values are rewritten, ignoring case: uncategorized becomes
                        // an empty string and welt-news becomes Welt; any other value is kept as
                        // given.
                        if(category.equalsIgnoreCase("uncategorized")) {
                            category = "";
                        } else if(category.equalsIgnoreCase("welt-news")) {
                            category = "Welt";
                        }
                    } else if (parser.getName().equalsIgnoreCase("pubDate")) {
                        String feedDate = parser.nextText();
                        // A date not matching the RSS pattern throws ParseException out of the
                        // whole parse, unlike the content step, which only logs.
                        pubDate = getAsTimestamp(feedDate);
                    }

                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if(parser.getName().equalsIgnoreCase("item")) {
                    insideItem = false;

                    entries.add(new Entry(guid, title, content, link, articleImage, category, pubDate));
                }
            }
            eventType = parser.next();
        }

        return entries;
    }

    /**
     * Malformed JSON or a missing posts key throws out of this method, but a post that fails
     * conversion is only logged and skipped, so the result can be shorter than the array.
     */
    private static List<Entry> readJSONFeed(String jsonArrStr) throws Exception {

        if (jsonArrStr == null || (jsonArrStr.isEmpty() == true)) {
            throw new Exception("FeedPaser.readJSONFeed() jsonString is null or empty");
        }

        List<Entry> entries = new ArrayList<Entry>();

            // The stopwatch only feeds the two debug log lines; its second reading includes the
            // first, covering parsing plus conversion.
            Stopwatch w = Stopwatch.createStarted();
            JSONObject jObj = new JSONObject(jsonArrStr);
            JSONArray jArr = jObj.getJSONArray("posts");
            Log.d(TAG, "getJsonArray took ms: " + w.elapsed(TimeUnit.MILLISECONDS));
            int jArrCount = jArr.length();
            for (int i = 0; i < jArrCount; i++) {
                try {
                    JSONObject jPost = jArr.getJSONObject(i);
                    entries.add(jsonPostToEntry(jPost));
                } catch(Exception e) {
                    Log.e(TAG, "readJSONFeed() threw on add entry -> entry skipped", e);
                }
            }

            w.stop();
            Log.d(TAG, "get all entries + getJsonArr took ms: " + w.elapsed(TimeUnit.MILLISECONDS));


        return entries;
    }

    /**
     * title_plain and id are required: a missing one throws JSONException to readJSONFeed, which
     * skips the post. Image, date, excerpt and tags each sit in their own try block, so a failure
     * there leaves that field at its default and still yields an Entry.
     */
    private static Entry jsonPostToEntry(JSONObject jPost) throws JSONException {

        String content = "";
        String articleImage = "";
        String category = "";
        long pubDate = 0;

        String title = Html.fromHtml(jPost.getString("title_plain")).toString();
        String guid = jPost.getString("id");
        // JSON links are built from the post id rather than read from the post; an id of 42 gives
        // remote/42.
        String link = "remote/" + guid;

        try {
            JSONArray jAttachArr = jPost.getJSONArray("attachments");
            if(jAttachArr.length() > 0) {
                JSONObject jAttachment = jPost.getJSONArray("attachments").getJSONObject(0);
                JSONObject jImages = jAttachment.getJSONObject("images");
                JSONObject jImageFull = jImages.getJSONObject("full");
                // Either side above 1000 px switches to the medium version: full 1200 x 800 uses
                // medium, while 1000 x 1000 keeps full because the test is strict.
                if(jImageFull.getInt("width") > 1000 || jImageFull.getInt("height") > 1000) {
                    // Full image is larger than 1000 px on a side - use the medium image version instead:
                    JSONObject jImageMedium = jImages.getJSONObject("medium");
                    articleImage = jImageMedium.getString("url");
                } else {
                    articleImage = jImageFull.getString("url");
                }
            } else {
                Log.w(TAG, "jsonPostToEntry() attachments empty -> no image");
            }
        } catch (Exception e) {
            Log.w(TAG, "jsonPostToEntry() threw on attachments", e);
        }

        try {
            pubDate = getJsonTimeAsTimestamp(jPost.getString("date"));
        } catch (Exception e) {
            Log.e(TAG, "jsonPostToEntry() threw on pubDate", e);
        }

        try {
            String jsonContent = jPost.getString("excerpt");
            // The lazy pattern removes each anchor together with its link text, so "Read <a
            // href=x>more</a>" becomes "Read "; an anchor spanning a line break is not matched,
            // since . excludes newlines.
            jsonContent = jsonContent.replaceAll("<(a .*?)>(.*?)</a>", ""); // remove links, including their text, before Html.fromHtml is called
            content = Utils.trimTrailing(Html.fromHtml(jsonContent)).toString();
        } catch (Exception e) {
            Log.e(TAG, "jsonPostToEntry() threw on content", e);
        }

        try {
            JSONArray jTagArray = jPost.getJSONArray("tags");
            StringBuilder sb = new StringBuilder("");
            int jTagArrayCount = jTagArray.length();
            // Titles are joined in array order, so tags A and B give "A | B"; a tag without a
            // title is logged and left out.
            for (int i = 0; i < jTagArrayCount; i++) {
                try {
                    sb.append(jTagArray.getJSONObject(i).getString("title"));
                    if(i < jTagArrayCount - 1) { // separate tags with a " | " string except for last one...
                        sb.append(" | ");
                    }
                } catch(Exception e2) {
                    Log.e(TAG, "jsonPostToEntry() can't get title from tag; tags: " + jTagArray, e2);
                }
            }
            category = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "jsonPostToEntry() threw on tags/category", e);
        }

        return new Entry(guid, title, content, link, articleImage, category, pubDate);
    }

    // Parses RSS pubDate values, e.g. "EEE, dd MMM yyyy HH:mm:ss Z"
    private static long getAsTimestamp(String strCurrentDate) throws ParseException {
        String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
        // Locale.ENGLISH lets English day and month abbreviations such as Mon and Jan parse
        // whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date newDate = format.parse(strCurrentDate);
        return newDate.getTime();
    }

    // Parses JSON date values in the form "yyyy-MM-dd HH:mm:ss"
    private static long getJsonTimeAsTimestamp(String strCurrentDate) throws ParseException {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Locale.GERMANY only sets locale symbols; the time zone is the device default, so the
        // same string maps to different timestamps on devices in different zones.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMANY);
        Date newDate = format.parse(strCurrentDate);
        return newDate.getTime();
    }
}
