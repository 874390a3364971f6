/*
 * Checks a posted, URL-encoded body against an MD5 digest and turns it into one Flume event.
 * Request parameters become event headers. The body is read as UTF-8, URL-decoded, and searched
 * for the first logisticsEventsRequest element and a data_digest field. The element, with the
 * configured key appended, is hashed with MD5 and Base64-encoded, and only an exact match with the
 * sent digest yields an event. configure sets the key that getEvents uses.
 */
package com.jaltarix.flume;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.conf.LogPrivacyUtil;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.http.HTTPBadRequestException;
import org.apache.flume.source.http.HTTPSourceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts a logisticsEventsRequest posted over HTTP and checks its data_digest
 * (Base64 MD5 of the request element plus the configured hash key) before
 * turning the whole decoded body into a single event.
 */
public class ZebraHttpSourceHandler implements HTTPSourceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ZebraHttpSourceHandler.class);
    /**
     * Name of the configuration property the key is read from.
     */
    private final String HASH_KEY = "hashkey";

    private String hashKey ;

    /**
     * Reluctant and DOTALL, so the match spans newlines but stops at the first closing tag.
     */
    private Pattern bodyPattern = Pattern.compile("<logisticsEventsRequest>(.*?)</logisticsEventsRequest>", Pattern.DOTALL);
    //hashkey direction only support MD5
    private Pattern digestPattern = Pattern.compile("(?:^|&)data_digest=(.*?)(?:&|$)");

    @Override
    public List<Event> getEvents(HttpServletRequest request) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();

        ServletInputStream inputStream = request.getInputStream();
        Map<String, String[]> parameters = request.getParameterMap();
        for (String parameter : parameters.keySet()) {
            // Only the first value of a repeated parameter becomes a header.
            String value = parameters.get(parameter)[0];
            if (LOG.isDebugEnabled() && LogPrivacyUtil.allowLogRawData()) {
                LOG.debug("Setting Header [Key, Value] as [{},{}] ", parameter, value);
            }
            headers.put(parameter, value);
        }

        try {
            String origBody = IOUtils.toString(inputStream, "UTF-8");
            // Decoding comes before both searches, so the patterns see plain text rather than
            // percent-escapes.
            origBody = URLDecoder.decode(origBody, "UTF-8");
            Matcher bodyMatcher = bodyPattern.matcher(origBody);
            // The digest runs from after "data_digest=" to the next & or the end, so
            // "x=1&data_digest=abc&y=2" gives "abc".
            Matcher digestMatcher = digestPattern.matcher(origBody);
            if (bodyMatcher.find() && digestMatcher.find()) {
                // group(0) keeps the opening and closing tags, so they are part of the hashed
                // text.
                String bodyStr = bodyMatcher.group(0);

                bodyStr += hashKey;
                LOG.debug("------------->body: " + bodyMatcher.group(0));
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(bodyStr.getBytes(StandardCharsets.UTF_8));
                String computedDigest = Base64.getEncoder().encodeToString(md.digest());
                LOG.debug("------------->computedDigest: " + computedDigest);

                String receivedDigest = digestMatcher.group(1);
                LOG.debug("------------->receivedDigest: " + receivedDigest);

                // isEqual compares the byte arrays and returns false when their lengths differ.
                if (MessageDigest.isEqual(computedDigest.getBytes(StandardCharsets.UTF_8),
                        receivedDigest.getBytes(StandardCharsets.UTF_8))) {
                    // The event body is the whole decoded body, not just the matched element.
                    Event event = EventBuilder.withBody(origBody.getBytes(StandardCharsets.UTF_8), headers);
                    event.setHeaders(headers);
                    List<Event> eventList = new ArrayList<Event>();
                    eventList.add(event);
                    return eventList;
                } else {
                    throw new HTTPBadRequestException("computedDigest not equal receivedDigest");
                }
            }
            else {
                LOG.info("------------->origBody: " + origBody);
                throw new HTTPBadRequestException("NO  logisticsEventsRequest content or data_digest");
            }
        } catch (HTTPBadRequestException ex) {
            // A digest mismatch and missing content both surface as this one exception with the
            // cause attached. Other exceptions pass through unwrapped.
            throw new HTTPBadRequestException("received message not valid", ex);
        } finally {
            // Runs on every exit path, including thrown exceptions.
            inputStream.close();
        }
    }

    @Override
    public void configure(Context context) {
        // With no key configured, the empty default is appended, so the digest covers the element
        // alone.
        this.hashKey = context.getString(HASH_KEY, "");
    }

}
