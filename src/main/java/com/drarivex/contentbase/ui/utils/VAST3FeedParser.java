package com.drarivex.contentbase.ui.utils;

import android.content.Context;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a VAST 3 response: one VAST3VideoItem per InLine Ad, in document order, each with the
 * linear tracking events of its first Creative. A response that cannot be read gives one failed
 * item carrying XML_PARSING_ERROR. Each item reads the content play head for its tracking macros.
 */
public class VAST3FeedParser {

    private static final String[][] EVENTS = {
            {"start", "trackStartURLs"}, {"firstQuartile", "trackFirstQuartileURLs"},
            {"midpoint", "trackMidpointURLs"}, {"thirdQuartile", "trackThirdQuartileURLs"},
            {"complete", "trackCompleteURLs"}, {"fullscreen", "trackFullScreenURLs"},
            {"exitFullscreen", "trackExitFullscreenURLs"}, {"resume", "trackResumeURLs"},
            {"pause", "trackPauseURLs"}, {"mute", "trackMuteURLs"}, {"unmute", "trackUnmuteURLs"},
            {"close", "trackCloseURLs"}, {"closeLinear", "trackCloseLinearURLs"},
            {"skip", "trackSkipURLs"}, {"creativeView", "trackCreativeViewURLs"},
            {"rewind", "trackRewindURLs"}, {"expand", "trackExpandURLs"},
            {"collapse", "trackCollapseURLs"}, {"progress", "trackProgressURLs"},
            {"acceptInvitationLinear", "trackAcceptInvitationLinearURLs"}};

    private final VAST3VideoItem.ContentPlayHead mPlayHead;

    public VAST3FeedParser(Context context, VAST3VideoItem.ContentPlayHead playHead) {
        mPlayHead = playHead;
    }

    public List<VAST3VideoItem> parse(InputStream stream) {
        List<VAST3VideoItem> items = new ArrayList<>();
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so external entities are never resolved
            try {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            builderFactory.setExpandEntityReferences(false);
            Document document = builderFactory.newDocumentBuilder().parse(stream);
            XPath xPath = XPathFactory.newInstance().newXPath();

            NodeList inlines = (NodeList) xPath.compile("//Ad/InLine").evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < inlines.getLength(); i++) {
                items.add(parseInline(xPath, inlines.item(i)));
            }
        } catch (Exception e) {
            Log.error(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().advertVastParseFailed(e.getLocalizedMessage());
            items.clear();
            VAST3VideoItem failed = new VAST3VideoItem();
            failed.isAd = true;
            failed.hasFailed = true;
            failed.currentError = VAST3VideoItem.XML_PARSING_ERROR;
            items.add(failed);
        }
        return items;
    }

    private VAST3VideoItem parseInline(XPath xPath, Node inline) throws Exception {
        VAST3VideoItem item = new VAST3VideoItem();
        item.isAd = true;
        item.allowSeek = false;
        item.videoType = VAST3VideoItem.VideoType.UNSPECIFIED_AD;
        item.setContentPlayHead(mPlayHead);
        item.adTitle = xPath.compile("./AdTitle").evaluate(inline);
        item.trackFailedURLs = extractTrackingURLs((NodeList) xPath.compile("./Error").evaluate(inline, XPathConstants.NODESET));
        item.impressions = extractTrackingURLs((NodeList) xPath.compile("./Impression").evaluate(inline, XPathConstants.NODESET));

        Node linear = (Node) xPath.compile("./Creatives/Creative/Linear").evaluate(inline, XPathConstants.NODE);
        if (linear == null) {
            item.hasFailed = true;
            item.currentError = VAST3VideoItem.UNEXPECTED_LINEARITY;
            return item;
        }
        item.skipOffset = xPath.compile("./@skipoffset").evaluate(linear);
        item.duration = xPath.compile("./Duration").evaluate(linear).trim();
        item.clickThruURL = xPath.compile("./VideoClicks/ClickThrough").evaluate(linear).trim();
        item.clickTrackingURL = xPath.compile("./VideoClicks/ClickTracking").evaluate(linear).trim();

        // An mp4 file is preferred; any other file is the fallback.
        Node media = (Node) xPath.compile("./MediaFiles/MediaFile[@type='video/mp4']").evaluate(linear, XPathConstants.NODE);
        if (media == null) {
            media = (Node) xPath.compile("./MediaFiles/MediaFile").evaluate(linear, XPathConstants.NODE);
        }
        if (media == null) {
            item.hasFailed = true;
            item.currentError = VAST3VideoItem.FILE_NOT_FOUND;
            return item;
        }
        item.url = media.getTextContent().trim();

        for (String[] event : EVENTS) {
            NodeList nodes = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='" + event[0] + "']")
                    .evaluate(linear, XPathConstants.NODESET);
            VAST3VideoItem.class.getField(event[1]).set(item, extractTrackingURLs(nodes));
        }
        return item;
    }

    /**
     * The trimmed text of each node that is a well-formed http(s) URL, in document order.
     */
    private List<String> extractTrackingURLs(NodeList nodes) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            try {
                if (text.startsWith("http")) {
                    new URL(text);
                    urls.add(text);
                }
            } catch (MalformedURLException e) {
                AppAnalytics.getInstance().advertMalformedTrackingUrl(e.getLocalizedMessage(), text);
            }
        }
        return urls;
    }
}
