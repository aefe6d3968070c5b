/*
 * Turns a VAST XML stream into a VideoItem for one linear ad. It builds a DOM with DOCTYPE
 * declarations refused, then uses XPath to walk from the first Ad element through InLine to the
 * first Creative. From there it picks a media file and copies the title, duration, click URLs and
 * several tracking-URL lists into the item. extractTrackingURLs filters each list, and exceptions
 * raised inside the main try block are logged and reported to analytics instead of being thrown.
 */
package com.drarivex.contentbase.ui.utils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VASTFeedParser {

    public VideoItem parse(InputStream stream) {
        Meldelio.evaluateEvent(this, "parse", new Object[]{stream});
        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so external entities are never resolved
        try {
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // Entity references stay as reference nodes in the DOM instead of being replaced by their
        // text.
        builderFactory.setExpandEntityReferences(false);
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xPath = xPathFactory.newXPath();
        VideoItem videoItem = new VideoItem();

        try {
            final DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            final Document document = documentBuilder.parse(stream);

            videoItem.allowSeek = false;
            videoItem.isAd = true;
            // hasFailed is set here and cleared only after the last list is filled, so an
            // exception in any step below leaves it true, with the fields set so far kept.
            videoItem.hasFailed = true;

            // //Ad selects the first Ad element in document order, so any further Ad elements in
            // the response are ignored.
            final Node adNode = (Node) xPath.compile("//Ad").evaluate(document, XPathConstants.NODE);

            String adId = (String) xPath.compile("string(./@id)").evaluate(adNode, XPathConstants.STRING);
            // An id of "SKIPAD" in any letter case marks a skip ad, which is what lets a missing
            // MediaFile pass the check below.
            if (adId != null) videoItem.isSkipAd = adId.equalsIgnoreCase("SKIPAD");

            final Node inlineNode = (Node) xPath.compile("./InLine").evaluate(adNode, XPathConstants.NODE);
            videoItem.adTitle = xPath.compile("./AdTitle").evaluate(inlineNode);
            final Node creativeNode = (Node) xPath.compile("./Creatives/Creative").evaluate(inlineNode, XPathConstants.NODE);
            Node MediaFile = null;

            Node MediaFiles = (Node) xPath.compile("./Linear/MediaFiles").evaluate(creativeNode, XPathConstants.NODE);

            // On Wi-Fi the MediaFile with id MP4_H.264_BASELINE is preferred, otherwise the
            // 3GP_H.264_BASELINE one; if that id is absent, the next step takes the first
            // MediaFile of any id.
            if(Utils.hasWifi())
                MediaFile = (Node) xPath.compile("./MediaFile[@id='MP4_H.264_BASELINE']").evaluate(MediaFiles, XPathConstants.NODE);
            else
                MediaFile = (Node) xPath.compile("./MediaFile[@id='3GP_H.264_BASELINE']").evaluate(MediaFiles, XPathConstants.NODE);

            if(MediaFile==null)
                MediaFile = (Node) xPath.compile("./MediaFile").evaluate(MediaFiles, XPathConstants.NODE);
            // Throwing jumps to the catch block, so a non-skip ad without any MediaFile comes back
            // with hasFailed still true.
            if(MediaFile==null && !videoItem.isSkipAd)
                throw new IllegalStateException("No MediaFile in VAST response");

            videoItem.url = xPath.compile("./text()").evaluate(MediaFile).trim();

            // With STRING results, a missing element gives an empty string rather than null, so
            // these fields hold "" when the response omits them.
            videoItem.duration = (String)xPath.compile("./Linear/Duration/text()").evaluate(creativeNode, XPathConstants.STRING);
            videoItem.clickThruURL = (String)xPath.compile("./Linear/VideoClicks/ClickThrough/text()").evaluate(creativeNode, XPathConstants.STRING);
            videoItem.clickTrackingURL = (String)xPath.compile("./Linear/VideoClicks/ClickTracking/text()").evaluate(creativeNode, XPathConstants.STRING);

            // Only the start, midpoint, complete and fullscreen events are read; each replaces the
            // item's default list with a freshly filtered one.
            String trackString = "./Linear/TrackingEvents/Tracking[@event='start']";
            NodeList tracking = (NodeList) xPath.compile(trackString).evaluate(creativeNode, XPathConstants.NODESET);
            videoItem.trackStartURLs = extractTrackingURLs(tracking);

            trackString = "./Linear/TrackingEvents/Tracking[@event='midpoint']";
            tracking = (NodeList) xPath.compile(trackString).evaluate(creativeNode, XPathConstants.NODESET);
            videoItem.trackMidpointURLs = extractTrackingURLs(tracking);

            trackString = "./Linear/TrackingEvents/Tracking[@event='complete']";
            tracking = (NodeList) xPath.compile(trackString).evaluate(creativeNode, XPathConstants.NODESET);
            videoItem.trackCompleteURLs = extractTrackingURLs(tracking);

            trackString = "./Linear/TrackingEvents/Tracking[@event='fullscreen']";
            tracking = (NodeList) xPath.compile(trackString).evaluate(creativeNode, XPathConstants.NODESET);
            videoItem.trackFullScreenURLs = extractTrackingURLs(tracking);

            // Error and Impression are read from InLine itself, not from the Creative.
            trackString = "./Error";
            tracking = (NodeList) xPath.compile(trackString).evaluate(inlineNode, XPathConstants.NODESET);
            videoItem.trackFailedURLs = extractTrackingURLs(tracking);

            trackString = "./Impression";
            tracking = (NodeList) xPath.compile(trackString).evaluate(inlineNode, XPathConstants.NODESET);
            videoItem.impressionUrls = extractTrackingURLs(tracking);

            videoItem.hasFailed = false;
        }
        catch (Exception e) {
            Log.error(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
            // The localized message goes to both the error log and the parse-failure analytics
            // event.
            AppAnalytics.getInstance().advertVastParseFailed(e.getLocalizedMessage());
        }
        return videoItem;
    }

    /**
     * Returns a new list every time, empty for a null or empty node list, so the item's list
     * fields are never null.
     */
    private List<String> extractTrackingURLs(NodeList trackingNodes) {
        Meldelio.evaluateEvent(this, "extractTrackingURLs", new Object[]{trackingNodes});
        List<String> trackingURLs = new ArrayList<>();

        if (trackingNodes != null) {
            for (int i = 0; i < trackingNodes.getLength(); i++) {
                Node trackingNode = trackingNodes.item(i);
                String textUrl = trackingNode.getTextContent().trim();
                try {
                    // The text must be non-empty after trimming, contain "http" anywhere and be
                    // accepted by java.net.URL. For example, a bare relative path fails the first
                    // test and is only logged, while a string containing "http" with an unknown
                    // scheme reaches the catch and is also reported.
                    if (!textUrl.isEmpty() && textUrl.contains("http")) {
                        // validates the URL, throws if malformed
                        new URL(textUrl);
                        trackingURLs.add(textUrl);
                    }
                    else Log.error(getClass(), "Malformed tracking URL: " + textUrl);
                }
                catch (MalformedURLException e) {
                    Log.error(getClass(), "Malformed tracking URL: " + textUrl + " Exception: " + e.getLocalizedMessage());
                    AppAnalytics.getInstance().onHandledException(e);
                    AppAnalytics.getInstance().advertMalformedTrackingUrl(e.getLocalizedMessage(), textUrl);
                }
            }
        }
        return trackingURLs;
    }
}
